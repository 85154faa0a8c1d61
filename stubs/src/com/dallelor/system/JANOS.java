/*
 * Stand-in for the controller runtime's com.dallelor.system.JANOS, holding only the members the
 * project calls. The registry lives in registry.properties and the system log in jniorsys.log, both
 * in the working directory.
 */
package com.dallelor.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class JANOS {

    private static final File REGISTRY_FILE = new File("registry.properties");
    private static final File SYSLOG_FILE = new File("jniorsys.log");
    private static final int PROCESS_ID = (int) ProcessHandle.current().pid();

    private static synchronized Properties loadRegistry() {
        Properties registry = new Properties();
        if (REGISTRY_FILE.exists()) {
            try (InputStream in = new FileInputStream(REGISTRY_FILE)) {
                registry.load(in);
            } catch (IOException ex) {
                throw new RuntimeException("unable to read " + REGISTRY_FILE, ex);
            }
        }
        return registry;
    }

    public static synchronized String getRegistryString(String key, String defaultValue) {
        return loadRegistry().getProperty(key, defaultValue);
    }

    /**
     * The default when the key is absent or empty.
     */
    public static synchronized int getRegistryInt(String key, int defaultValue) {
        String value = loadRegistry().getProperty(key, "").trim();
        return value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    public static synchronized void setRegistryString(String key, String value) {
        Properties registry = loadRegistry();
        registry.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(REGISTRY_FILE)) {
            registry.store(out, "registry");
        } catch (IOException ex) {
            throw new RuntimeException("unable to write " + REGISTRY_FILE, ex);
        }
    }

    public static void syslog(String message) {
        syslog(message, 6, 0);
    }

    public static synchronized void syslog(String message, int level, int facility) {
        try (PrintWriter out = new PrintWriter(new FileWriter(SYSLOG_FILE, true))) {
            out.printf("%s, %d, %s%n", new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS").format(new Date()), level, message);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static int getProcessID() {
        return PROCESS_ID;
    }

    /**
     * "Command_<pid>/<main class>" for this process, as a program started from the command line.
     */
    public static String getProcessName(int processId) {
        if (processId != PROCESS_ID)
            return "";
        String command = System.getProperty("sun.java.command", "java").split(" ")[0];
        return "Command_" + PROCESS_ID + "/" + command;
    }

    public static int[] getProcessIDs() {
        return new int[] { PROCESS_ID };
    }

    public static String getVersion() {
        return "stand-in on Java " + Runtime.version();
    }

    /**
     * CRC-16 (polynomial 0x8005, bit-reversed as 0xA001) over length bytes from offset, starting
     * from seed.
     */
    public static int CRC16(byte[] data, int offset, int length, int seed) {
        int crc = seed & 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (0 != (crc & 1)) ? ((crc >>> 1) ^ 0xA001) : (crc >>> 1);
        }
        return crc;
    }
}
