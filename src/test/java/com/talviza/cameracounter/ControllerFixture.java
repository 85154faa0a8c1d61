package com.talviza.cameracounter;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;
import com.lanlarex.common.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Json;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Sets the controller's files up for a start of the program and watches what it does. Methods
 * that take or give a Json stay here: Surefire lists the test classes in Maven's own JVM, which has
 * no java.util.Json, and a test class with Json in a method signature cannot be listed there.
 */
final class ControllerFixture {
    static final File APP_DIR = new File("/flash/talviza/cameracounter");
    static final File CONFIG_FILE = new File(APP_DIR, "config.json");
    static final File APP_LOG = new File("/cameracounter.log");

    /**
     * A configuration with no type hosts and no delivery, in the form the program migrates to.
     */
    static Json config(String cameraType) {
        Json config = new Json();
        config.put("CameraType", cameraType);
        config.put("CameraId", "cam3");
        // Stored in escaped form; the program turns "\\n" into a newline.
        config.put("TerminationString", "\\n");
        config.put("ReportSendIntervalInMinutes", 60);
        config.put("EngineeringEmailRecipients", "");
        config.put("ProductionEmailRecipients", "");
        config.put("FtpServer", "");
        config.put("FtpRemoteDirectory", "");
        config.put("FtpUsername", "");
        config.put("FtpPassword", "");
        // An empty array, not a missing key, means no type hosts.
        config.put("TypeHosts", new Json[0]);
        return config;
    }

    static Json typeHost(String address, int startingInput, int inputCount) {
        Json host = new Json();
        host.put("IpAddress", address);
        host.put("StartingInput", startingInput);
        host.put("InputCount", inputCount);
        return host;
    }

    /**
     * Saves the configuration and reads it as a start of the program does.
     */
    static void configure(Json config) {
        APP_DIR.mkdirs();
        config.save(CONFIG_FILE.getPath());
        Config.init();
    }

    /**
     * Saves the configuration, clears the application log and the reports, and starts the program
     * as its README does, with the given text on the AUX line.
     */
    static void startProgram(Json config, String auxLine) {
        APP_DIR.mkdirs();
        config.save(CONFIG_FILE.getPath());
        APP_LOG.delete();
        // Only report_ files are removed, so config.json stays in place.
        File[] reports = APP_DIR.listFiles((dir, name) -> name.startsWith("report_"));
        for (File report : reports)
            report.delete();
        // System.in plays the AUX line, so it must be set before the program starts reading.
        System.setIn(new ByteArrayInputStream(auxLine.getBytes()));
        Thread program = new Thread(() -> CameraCounterMain.main(new String[0]));
        // A daemon thread, so a program that is still running does not keep the test JVM from
        // exiting.
        program.setDaemon(true);
        program.start();
    }

    static String read(File file) {
        try {
            // A missing file reads as empty text, so callers can poll before the file exists.
            return file.exists() ? FileUtils.readAllText(file.getPath()) : "";
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Whether the condition came true within 20 seconds.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        // Checked once more after the deadline, so a success at the last moment still counts.
        return condition.getAsBoolean();
    }

    /**
     * The next state.update the program posts to the given pump.
     */
    static Json nextStateUpdate(MessagePump pump) {
        // assertTimeoutPreemptively runs the loop on another thread and abandons it after 20
        // seconds, since getMessage may block.
        return assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            while (true) {
                SystemMsg msg = pump.getMessage();
                // Messages of other types, and other commands of this application, are skipped.
                if (AssemblyInfo.APP_ID == msg.type) {
                    Json json = new Json(new String(msg.msg));
                    if ("state.update".equals(json.getString("Message")))
                        return json;
                }
            }
        });
    }

    static void post(MessagePump pump, String command) {
        SystemMsg msg = new SystemMsg();
        msg.type = AssemblyInfo.APP_ID;
        // The command goes into the JSON unescaped, so it must hold no quote or backslash.
        msg.msg = ("{\"Message\":\"" + command + "\"}").getBytes();
        pump.postMessage(msg);
    }
}
