/*
 * Reads counts from the AUX serial port and records each one as a report entry tagged with the
 * current type. main runs Application.init, then init registers web page command handlers, starts
 * the message pump, loads configuration, checks the camera type, opens the port and starts the
 * type monitor and the report delivery task. run then reads messages until end of stream or a read
 * error. The type monitor calls onTypeChanged to set the type stamped on later entries, and any
 * throwable escaping init or run flags that a reboot is needed.
 */
package com.talviza.cameracounter;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.messagepump.MessagePumpAppHandler;
import com.lanlarex.common.messagepump.MessagePumpEngine;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.StringUtils;
import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.talviza.cameracounter.messagehandlers.ConfigUpdatedEventHandler;
import com.talviza.cameracounter.messagehandlers.CurrentStateMessage;
import com.talviza.cameracounter.messagehandlers.GetStateEventHandler;
import com.talviza.cameracounter.messagehandlers.RebootEventHandler;
import com.talviza.cameracounter.reporting.Report;
import com.talviza.cameracounter.reporting.ReportDeliveryTask;

import java.io.IOException;
import java.io.InputStream;

public class CameraCounterMain implements TypeChangedListener {

    public final static AssemblyInfo ASSEMBLY_INFO = new AssemblyInfo();

    /**
     * The single instance that main drives; it also receives type change callbacks.
     */
    private final static CameraCounterMain INSTANCE = new CameraCounterMain();

    private SerialPort _serialPort;
    private InputStream _inputStream;
    private String _cameraType;

    /**
     * The latest type from the type monitor; it is 0 until the first callback and is read for
     * every report entry.
     */
    private int _loafType;
    
    
    
    public static void main(String[] args) {
        
        Application.init(ASSEMBLY_INFO);
        
        try {
            INSTANCE.init(args);
            INSTANCE.run();
            
        } catch (Throwable ex) {
            AppLog.error(ex);
            
            try {
                AppLog.info("Sleeping forever.  The JNIOR must be rebooted");
                CurrentStateMessage.setRebootNeeded(true);
                CurrentStateMessage currentStateMessage = new CurrentStateMessage();
                MessagePumpEngine.postMessage(currentStateMessage.build());
                // Integer.MAX_VALUE milliseconds is about 24.8 days, after which main returns.
                Thread.sleep(Integer.MAX_VALUE);
            } catch (Exception ex1) {
                AppLog.error(ex1);
            }
        }
    }
    
    
    public void init(String[] args) throws Throwable {
        
        AppLog.info("add web page listeners");
        // Handlers are attached before the engine starts, so config, state and reboot commands are
        // handled as soon as messages flow.
        MessagePumpAppHandler webPageHandler = new MessagePumpAppHandler(AssemblyInfo.APP_ID)
            .addCommandListener("config.updated", new ConfigUpdatedEventHandler())
            .addCommandListener("state.get", new GetStateEventHandler())
            .addCommandListener("reboot.execute", new RebootEventHandler()) 
            ;
        
        MessagePumpEngine.addListener(webPageHandler);
        
        AppLog.info("start message pump engine");
        MessagePumpEngine.start();

        AppLog.info("initialize configuration");
        // Configuration must be loaded before the camera type and the termination string are read.
        Config.init();
        
        _cameraType = Config.getCameraType();
        System.out.println("cameraType " + _cameraType);
        
        // The check ignores case, so a or B passes; anything else, including null, throws and
        // sends main into its reboot-needed path.
        if (!("A".equalsIgnoreCase(_cameraType) || "B".equalsIgnoreCase(_cameraType))) {
            throw new RuntimeException("Camera Type must be A or B.  Please set the Type and reboot.");
        }
        
        AppLog.info("acquire serial port");
        openSerialPort();
        
        AppLog.info("start type monitors");
        TypeMonitor typeMonitor = new TypeMonitor();
        typeMonitor.setTypeChangedListener(this);
        typeMonitor.init();
        
        AppLog.info("start report delivery task");
        ReportDeliveryTask reportDeliveryTask = new ReportDeliveryTask();
        reportDeliveryTask.start();
        
    }
    
    
    @Override
    public void onTypeChanged(int newType) {
        _loafType = newType;
    }
    
    
    private void openSerialPort() throws Throwable {
        
        try {
            _serialPort = new AUXSerialPort();
            _serialPort.open();
            // 115200 baud, 8 data bits, 1 stop bit, no parity
            _serialPort.setSerialPortParams(115200,
                            8,
                            1,
                            0);

            _inputStream = _serialPort.getInputStream();
            
        } catch (UnsupportedCommOperationException | PortInUseException | IOException ex) {
            // Open or parameter failures are rethrown as one Exception that carries the original
            // as its cause and reaches main's handler.
            throw new Exception("There was an error gaining access to the AUX Serial Port.  This application cannot function and will be shut down.").initCause(ex);
        }
        
    }
    
    public void run() throws Throwable {
        
        AppLog.info("start reading from serial port");
        StringBuilder sb = new StringBuilder();
        boolean endOfStream = false;
        
        while (!endOfStream) {
            // Read once per message, so a changed termination string applies from the next message
            // on.
            String terminationString = Config.getTerminationString();
            try {
                
                sb.setLength(0);

                // read raw bytes from the serial port until the termination string arrives
                int terminationPos;
                do {
                    // Each byte is appended as a char from 0 to 255, and after every byte the
                    // whole buffer is searched for the terminator.
                    int b = _inputStream.read();

                    // At end of stream the loop stops with a partial buffer and no terminator, and
                    // that partial text is still parsed below before the main loop ends.
                    if (-1 == b) {
                        endOfStream = true;
                        break;
                    }

                    sb.append((char)b);
                    terminationPos = sb.indexOf(terminationString);

                } while (-1 == terminationPos);

            } catch (IOException ex) {
                AppLog.error("error getting message from the serial port");
                // A read error ends the loop; run logs and returns.
                break;
            }
            
            if (0 != sb.length()) {
                try {
                    
                    // first take just the content preceding the termination string
                    int terminationPos = sb.indexOf(terminationString);
                    // Drops the terminator, which always ends the buffer when it was found.
                    sb.setLength(terminationPos);
                    
                    long timestamp = System.currentTimeMillis();
                    String s = sb.toString();
                    
                    System.out.println(String.format("read %s from serial port", s)); 
                    
                    // Example: with a carriage return and line feed terminator, input 12,OK yields
                    // quantity 12 and return code OK, and input 7 yields quantity 7 and an empty
                    // return code.
                    String[] parts = StringUtils.split(s, ",");
                    
                    int quantity = Integer.parseInt(parts[0]);
                    String returnCode = "";
                    
                    if (1 < parts.length)
                        returnCode = parts[1];

                    // The timestamp is taken once the message is complete, and the type is
                    // whatever onTypeChanged last stored.
                    Report.makeEntry(timestamp, quantity, _loafType, returnCode);
                    
                } catch(Exception ex) {
                    // A bad number or any other parse error is logged, and the loop goes on to the
                    // next message.
                    AppLog.error("error parsing serial data", ex);
                    
                }
            }
        }
        
        // Reached only after end of stream or a read error; run then returns to main without
        // taking the reboot-needed path.
        AppLog.error("main loop done");
        
    }
    
}
