/*
 * Keeps a TCP session open to a remote I/O controller on a background daemon thread, logs in, and
 * turns the framed status messages it receives into input and output bitmaps that listeners read
 * back through the getters. start() launches run(), which loops: connect, send a login frame, read
 * frames, and dispatch each by its first body byte. On end of stream or an I/O error it closes the
 * streams, reports a lost connection if a frame had arrived, waits a second and tries again.
 * Listeners are called on this connection's thread, and close() only sets a flag that the loops
 * poll.
 */
package com.talviza.cameracounter;

import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.logging.SystemOutLog;
import com.lanlarex.common.utils.HexUtils;
import com.dallelor.system.JANOS;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.EventObject;
import java.util.Vector;

public class JniorConnection implements Runnable {
    private String _ipAddress;
   	/**
   	 * Default port; run() also falls back to 9200 when the port has been set to 0.
   	 */
   	private int _port = 9200;
   	private String _username = "jnior";
   	private String _password = "jnior";
   	/**
   	 * Volatile because close() is called from other threads while run() polls this flag.
   	 */
   	private volatile boolean shutdown = false;
   	/**
   	 * Set only once a valid frame arrives, not on socket connect, so connectionLost fires only for
   	 * sessions that exchanged at least one frame.
   	 */
   	private boolean _goodConnection = false;
    /**
     * Decided once, from the first monitor message; while true, parseMonitor holds back the
     * listener call so listeners see a state only after the type-2 message has filled channels 9
     * and up.
     */
    private boolean _hasExtendedMonitorPacket = false; // Models with more than 8 inputs or outputs send status in two monitor packets
   	private String _model;
   	private String _version;
   	private int _inputCount;
   	private int _outputCount;
   	/**
   	 * Bit n is input channel n+1: bits 0 to 7 come from type-1 messages and bits 8 and up from
   	 * type-2 messages; _outputs follows the same layout.
   	 */
   	private int _inputs;
   	private int _outputs;
   	private long _time;
   	
   	private String _name = "<unknown>";
   	private Logger _log = SystemOutLog.getLogger();
 
   	/**
   	 * Listeners are called in the order added, on the connection thread, each time with a new
   	 * EventObject whose source is this connection.
   	 */
   	public Vector<JniorConnectionListener> _listeners = new Vector<>();

    public void setIpAddress(String ipAddress) {
        _ipAddress = ipAddress;
    }

    public void setLog(Logger log) {
        _log = log;
    }

    public void setPort(int port) {
        _port = port;
    }

    public void setUserName(String username) {
        _username = username;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getIPAddress() {
        return _ipAddress;
    }
    
    public boolean getConnectionState() {
    	return _goodConnection;
    }

    public void addConnectionListener(JniorConnectionListener listener) {
    	_listeners.addElement(listener);
    }
	
    public String getModel() {
    	return _model;
    }

    public String getVersion() {
    	return _version;
    }

    public int getInputCount() {
    	return _inputCount;
    }

    public int getOutputCount() {
    	return _outputCount;
    }

    private void alertConnectionAttempt() {
    	for (int i = 0; i < _listeners.size(); i++) {
    		JniorConnectionListener jcl = _listeners.elementAt(i);
    		jcl.connectionAttempt(new EventObject(this));
    	}
    }

    private void alertConnectionEstablished() {
    	for (int i = 0; i < _listeners.size(); i++) {
    		JniorConnectionListener jcl = _listeners.elementAt(i);
    		jcl.connectionEstablished(new EventObject(this));
    	}
    }

    private void alertConnectionLost() {
    	System.out.println("alerting connection lost");
    	for (int i = 0; i < _listeners.size(); i++) {
    		JniorConnectionListener jcl = _listeners.elementAt(i);
    		jcl.connectionLost(new EventObject(this));
    	}
    }
   	
    public int getInputStates() {
    	return _inputs;
    }

    public int getOutputStates() {
    	return _outputs;
    }

    public long getTime() {
    	return _time;
    }

    public void start() {
        // Cleared here rather than in run, so a close() between start and run is not lost.
        shutdown = false;
        Thread thd = new Thread(this);
        // Daemon, so this thread does not keep the JVM alive on its own.
        thd.setDaemon(true);
        // Gives names such as "com.talviza.cameracounter.JniorConnection:typemonitor_1", which
        // makes each connection's thread easy to spot in a thread dump.
        thd.setName(String.format("%s:%s", getClass().getName(), getName()));
        thd.start();
    }

    public void run() {
    	Socket jRemote = null;
    	DataInputStream jIn = null;
    	DataOutputStream jOut = null;
    	int MsgType;
    	long nextKeepAlive = 0;

    	// Run until shutdown
    	while (!shutdown) {
      		try {
    	  		// Fired on every pass, before the address check, so a listener can set the address
    	  		// and port here; TypeMonitor.connectionAttempt relies on this, because the
    	  		// connections it creates start with no address.
    	  		alertConnectionAttempt();
    	  		// Connect to Jnior
                if ((null != _ipAddress) && !"0.0.0.0".equals(_ipAddress)) {
    	    		// A port of 0 falls back to 9200.
    	    		int port = 0 != _port ? _port : 9200;
          			System.out.println(String.format("%s trying to connect to %s:%s", getName(), _ipAddress, port) ); 
                    jRemote = new Socket(InetAddress.getByName(_ipAddress), port);
              		// Each 60 s timeout wakes the read loop below so it can decide whether a
              		// keep-alive is due.
              		jRemote.setSoTimeout(60000); // One minute
              		// Fired as soon as TCP connects, before login and before _goodConnection is
              		// set.
              		alertConnectionEstablished();
              		jIn = new DataInputStream(jRemote.getInputStream());
              		// Output is buffered, so nothing is sent until a flush; sendMsg and the
              		// keep-alive path both flush.
              		jOut = new DataOutputStream(new BufferedOutputStream(jRemote.getOutputStream(), 4096));
              		ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
              		DataOutputStream data = new DataOutputStream(dataBytes);
              		// Login body is the type byte 0x7E followed by the username and the password
              		// as length-prefixed strings; sendMsg wraps it in a frame.
              		data.writeByte(0x7E);
              		writeString(_username, data);
              		writeString(_password, data);
              		System.out.println(_name + "   Remote UserName: " + _username);
              		System.out.println(_name + "   Remote Password: ********");
              		data.flush();
              		sendMsg(dataBytes.toByteArray(), jOut);
              		// First keep-alive is due five minutes (300000 ms) after login.
              		nextKeepAlive = System.currentTimeMillis() + (1000L * 60L * 5L);
              		_log.info("send login");

              		while (!shutdown) {
                		byte[] msg = null;
                		// Read from socket (auto retry on timeout)
                		while (!shutdown) {
      		      			try {
                    			// Discards bytes until the 0x01 start byte; readByte throws
                    			// EOFException at end of stream, which ends this session through
                    			// the EOF handler.
                    			while (jIn.readByte() != 0x1) {
                      				// skip until start of message
                    			}
                    			break;
      		      			} catch (SocketTimeoutException ex) {
                    			// With 60 s timeouts, a keep-alive goes out on about every fifth
                    			// timeout; it is the single byte 6, sent without framing.
                    			if (System.currentTimeMillis() >= nextKeepAlive) {
                      				nextKeepAlive = System.currentTimeMillis() + (1000L * 60L * 5L);
                      				_log.info("Send keep-alive");
                      				jOut.writeByte(6);
                      				jOut.flush();
                    			}
      		      			} catch (InterruptedIOException iioe) {
                    			// SocketTimeoutException is a subclass of InterruptedIOException,
                    			// which is why it is caught first; any other interrupted read
                    			// becomes EOF so it goes through the lost-connection cleanup.
                    			throw new EOFException();
                  			}
                		}

                		if (shutdown) {
                  			_log.info("shutdown");
                  			break;
                		}

                		msg = getMsg(jIn);
                		if ((msg == null) || (msg.length == 0)) {
                  			// close() sets shutdown, so the outer loop also exits and no reconnect
                  			// follows.
                  			close();
                  			break;
                		}
                        _goodConnection = true;
                		DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg));
          					// The first body byte is the message type; the stream is left on the
          					// payload for the parse methods.
          					MsgType = in.readByte();
          					_log.info(_name + "   MsgType: " + MsgType + "\r\n" + HexUtils.hexDump(msg, 0,msg.length));
                		// Types 125 and 126 are only logged or ignored, and unknown types are
                		// dropped without notice.
                		switch (MsgType) {
                  		case 125:
              					_log.info(_name + " login " + _ipAddress + ":" + _port);
                    		break;
                  		case 126:
                    		break;
                  		case 1:
              					parseMonitor(in);
                    		break;
                      case 2:
                        parseExtendedMonitor(in);
                        break;
      		        }
          			}
        			} else {
        	    	// Wait 5 seconds before attempting to retry connection
          			try { Thread.sleep(5000); } catch (InterruptedException ex) {
        	    			// ignored
        	    		}
        		}
	        } catch (EOFException ex) {
        		ex.printStackTrace();
	        	try {
                    // connectionLost is reported only if a valid frame had arrived in this
                    // session.
                    if( _goodConnection ) {
                        alertConnectionLost();
                    }
                    _goodConnection = false;
	          			if (jIn != null) jIn.close();
	          			if (jOut != null) jOut.close();
	          			if (jRemote != null) jRemote.close(); 
	        	} catch (IOException ioe4) {ioe4.printStackTrace();break;}
	        	// One-second pause before the next connection attempt; if closing a stream throws,
	        	// the thread exits instead.
	        	try { Thread.sleep(1000); } catch (InterruptedException ie) {}
	      	} catch (IOException ex) { 
		        Throwable t = new Exception("unable to connect to " + _ipAddress).initCause(ex);
		        t.printStackTrace();
		        try {
      				if (jIn != null) jIn.close();
      				if (jOut != null) jOut.close();
      				if (jRemote != null) jRemote.close(); 
		        } catch (IOException ioe3) {ioe3.printStackTrace();break;}
                if( _goodConnection ) {
                    alertConnectionLost();
                }
                _goodConnection = false;
                try { Thread.sleep(1000); } catch (InterruptedException ie) {}
		 	}
        }
		// A bad frame or close() ends the loops with the socket still open.
		try { if (jRemote != null) jRemote.close(); } catch (IOException ioe5) { ioe5.printStackTrace(); }
		_log.info(_name + " connection ended");
    }

    /**
     * On the first message only, the text before the first space becomes the model and the rest
     * becomes the version; for example, a model starting "414" gives 12 inputs and 4 outputs,
     * "412" the reverse, and anything else 8 and 8.
     */
    private void parseMonitor (DataInputStream in) throws IOException {
      int inputs = 0;
      int outputs = 0;
  		String modelAndVersion = readString(in);
  		if (null == _model) {
    			_model = modelAndVersion.substring(0,modelAndVersion.indexOf(" "));
    			System.out.println("model: " + _model);
    			_inputCount = (_model.startsWith("412") ? 4 : (_model.startsWith("414") ? 12 : 8));
    			_outputCount = (_model.startsWith("412") ? 12 : (_model.startsWith("414") ? 4 : 8));
    			_version = modelAndVersion.substring(modelAndVersion.indexOf(" ")+1);
            // Models with more than 8 inputs or outputs report status on two monitor messages, need to wait on the second message
            _hasExtendedMonitorPacket = (8 < _inputCount) || (8 < _outputCount);
  		}
  		// Each input record is 8 bytes: a state byte and 7 skipped bytes. States 1,0,1,0,0,0,0,0
  		// give inputs = 0b101 = 5.
  		for (int n = 0; n < 8; n++) {
    			int state = in.readByte();
    			inputs |=  (state << n);
    			in.skip(7); // skip the 7 bytes following each input state
  		}
      // Replaces the whole value, so bits 8 and up stay clear until the next type-2 message ORs
      // them back in.
      _inputs = inputs;

  		// Output states are one byte each with no padding, followed by an 8-byte time value.
  		for (int n = 0; n < 8; n++) {
    			int state = in.readByte();
    			outputs = outputs | (state << n);
  		}
  		_outputs = outputs;
  		_time = in.readLong();
      if( !_hasExtendedMonitorPacket ) {
    	    for (int i = 0; i < _listeners.size(); i++) {
    		      JniorConnectionListener jcl = _listeners.elementAt(i);
    		      jcl.monitorReceived(new EventObject(this));
    	    }
      }
    }

    /**
     * Starts from the values parseMonitor just stored and ORs channels 9 and up into them; OR
     * cannot clear a bit, so this depends on the type-1 reset. For example, count 4 with states
     * 0,1,0,0 sets bit 9, which is input 10.
     */
    private void parseExtendedMonitor(DataInputStream in) throws IOException {
        int inputs = _inputs;
        int outputs = _outputs;
        // Channel counts are read from the message, not taken from the model.
        int inputCount = in.readByte();
        for (int n = 0; n < inputCount; n++) {
            int channel = n+8;
            int state = in.readByte();
            inputs |=  (state << channel);
            in.skipBytes(7);
        }

        _inputs = inputs;
        int outputCount = in.readByte();
        for (int n = 0; n < outputCount; n++) {
            int state = in.readByte();
            outputs |= (state << (n + 8));
        }

        _outputs = outputs;
        // The trailing time value is read and discarded.
        in.readLong();

    	for (int i = 0; i < _listeners.size(); i++) {
    		JniorConnectionListener jcl = _listeners.elementAt(i);
    		jcl.monitorReceived(new EventObject(this));
    	}
    }
    
    /**
     * Length byte is masked to 0 to 255 before allocating.
     */
    private String readString(DataInputStream in) throws IOException {
    	byte[] bData = new byte[in.readByte() & 0xff];
    	in.read(bData);
    	return new String(bData);
  	}

  	/**
  	 * Writes a one-byte length; strings of 255 characters or more are cut to 255, and writeBytes
  	 * sends only the low byte of each char.
  	 */
  	private void writeString(String str, DataOutputStream out) throws IOException {
    	if (str.length() < 255) {
			out.writeByte(str.length());
			out.writeBytes(str);
    	} else {
			out.writeByte(255);
			out.writeBytes(str.substring(0, 255));
    	}
  	}

  	private byte[] getMsg(DataInputStream in) throws IOException {
    	// Reads the length and CRC that follow the start byte.
    	int len = in.readShort();
	    int crc = in.readShort() & 0xffff;
    	// Check for valid len
    	if ((0 >= len) || (1024 <= len)) { return null;	}
    	byte[] data = new byte[len];
    	in.readFully(data);
	    // The body's CRC16 with seed 0 must match the header; sendMsg computes it the same way.
	    if (crc != JANOS.CRC16(data, 0, len, 0)) {return null;}
    	return data;
  	}

    private void sendMsg(byte[] message, DataOutputStream out) throws IOException {
        if (message == null) {
            return;
        }
        out.writeByte(1);
        // Frame header is start byte 1, 16-bit length, then 16-bit CRC16 of the body.
        out.writeShort(message.length);
      	out.writeShort(JANOS.CRC16(message, 0, message.length, 0));
      	out.write(message);
      	out.flush();
  	}

  	/**
  	 * Only sets the flag: a read that is blocked notices it after its next timeout, within 60 s.
  	 */
  	public void close() {
        System.out.println("Close");
    	shutdown = true;
  	}

  	public void setName(String name) {
    	_name = name;
  	}

  	public String getName() {
   	 	return _name;
  	}
}
