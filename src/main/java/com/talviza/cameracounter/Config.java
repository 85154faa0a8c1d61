package com.talviza.cameracounter;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.FileUtils;
import com.lanlarex.common.utils.StringUtils;
import com.dallelor.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Json;

/**
 * Holds the application configuration in memory as one JSON object. init() must run before any
 * getter, because before that the object is empty.
 */
public class Config {
    private final static String TALVIZA_PATH = "/flash/talviza";
    private final static String APPLICATION_PATH = String.format("%s/%s", TALVIZA_PATH, Application.getAppName().toLowerCase());
    private final static String JSON_CONFIG_PATH = String.format("%s/%s", APPLICATION_PATH, "config.json");
    private static Json JSON_CONFIG = new Json();

    static void init() {
        // Create the parent folder first so the application folder beneath it can be created. Both
        // calls are harmless when the folder already exists.
        new File(TALVIZA_PATH).mkdir();
        new File(APPLICATION_PATH).mkdir();

        // An existing config.json means the registry was already migrated, so the registry is not
        // read again. If the read fails, the error is logged and JSON_CONFIG stays empty.
        if (new File(JSON_CONFIG_PATH).exists()) {
            try {
                // The presense of a config.json file indicates that
                // we've already migrated the configuration data of this
                // installation over to json config mode.  So read the
                // json configuration now.
                String jsonConfigFileContents = FileUtils.readAllText(JSON_CONFIG_PATH);
                JSON_CONFIG = new Json(jsonConfigFileContents);
                // The configuration holds the FTP password, so only report where it came from.
                System.out.println("JSON_CONFIG loaded from " + JSON_CONFIG_PATH);
            } catch (IOException ex) {
                AppLog.error("error reading configuration json file", ex);
            }
        }
        else {
            // There's no config.json file, so the configuration still lives in
            // the registry.  Transfer its data to a JSON config file, erasing
            // the registry entries as they are read.
            JSON_CONFIG.put("CameraType", getAndEraseRegistryString(String.format("%s/CameraType", APPDATA_ROOT), "A/B"));
            JSON_CONFIG.put("CameraId", getAndEraseRegistryString(String.format("%s/CameraId", APPDATA_ROOT), "ID"));
            JSON_CONFIG.put("TerminationString", getAndEraseRegistryString(String.format("%s/TerminationString", APPDATA_ROOT), "\n"));
            JSON_CONFIG.put("ReportSendIntervalInMinutes", getAndEraseRegistryInt(String.format("%s/ReportSendIntervalInMinutes", APPDATA_ROOT), 60));
            JSON_CONFIG.put("EngineeringEmailRecipients", getAndEraseRegistryString(String.format("%s/EngineeringEmailRecipients", APPDATA_ROOT), ""));
            JSON_CONFIG.put("ProductionEmailRecipients", getAndEraseRegistryString(String.format("%s/ProductionEmailRecipients", APPDATA_ROOT), ""));
            JSON_CONFIG.put("FtpServer", getAndEraseRegistryString(String.format("%s/FtpServer", APPDATA_ROOT), ""));
            JSON_CONFIG.put("FtpRemoteDirectory", getAndEraseRegistryString(String.format("%s/FtpRemoteDirectory", APPDATA_ROOT), ""));
            JSON_CONFIG.put("FtpUsername", getAndEraseRegistryString(String.format("%s/FtpUsername", APPDATA_ROOT), ""));
            JSON_CONFIG.put("FtpPassword", getAndEraseRegistryString(String.format("%s/FtpPassword", APPDATA_ROOT), ""));

            // The TypeHosts field is a little trickier.  Here we need to create an
            // array of objects to contain the regestry entries.
            ArrayList<Json> typeHostsList = new ArrayList<>();

            // Get the first regestry type host/input number values.
            String hostIpAddress = getAndEraseRegistryString(String.format("%s/TypeHost1", APPDATA_ROOT), "none");
            // A host entry is added unless the registry holds "none", compared without regard to
            // case, or has no such key. Its starting input and input count default to 1 when
            // absent.
            if (!"none".equalsIgnoreCase(hostIpAddress)) {
                Json hostJson = new Json();
                hostJson.put("IpAddress", hostIpAddress);
                hostJson.put("StartingInput", getAndEraseRegistryInt(String.format("%s/TypeStartingInput1", APPDATA_ROOT), 1));
                hostJson.put("InputCount", getAndEraseRegistryInt(String.format("%s/TypeInputCount1", APPDATA_ROOT), 1));
                typeHostsList.add(hostJson);
            }

            // Get the second regestry type host/input number values.
            hostIpAddress = getAndEraseRegistryString(String.format("%s/TypeHost2", APPDATA_ROOT), "none");
            if (!"none".equalsIgnoreCase(hostIpAddress)) {
                Json hostJson = new Json();
                hostJson.put("IpAddress", hostIpAddress);
                hostJson.put("StartingInput", getAndEraseRegistryInt(String.format("%s/TypeStartingInput2", APPDATA_ROOT), 1));
                hostJson.put("InputCount", getAndEraseRegistryInt(String.format("%s/TypeInputCount2", APPDATA_ROOT), 1));
                typeHostsList.add(hostJson);
            }

            // Get the third regestry type host/input number values.
            hostIpAddress = getAndEraseRegistryString(String.format("%s/TypeHost3", APPDATA_ROOT), "none");
            if (!"none".equalsIgnoreCase(hostIpAddress)) {
                Json hostJson = new Json();
                hostJson.put("IpAddress", hostIpAddress);
                hostJson.put("StartingInput", getAndEraseRegistryInt(String.format("%s/TypeStartingInput3", APPDATA_ROOT), 1));
                hostJson.put("InputCount", getAndEraseRegistryInt(String.format("%s/TypeInputCount3", APPDATA_ROOT), 1));
                typeHostsList.add(hostJson);
            }

            // Now save this data to the TypeHosts field of the json configuration object.
            JSON_CONFIG.put("TypeHosts", typeHostsList.toArray(new Json[0]));

            // Almost finally, let's write our JSON_CONFIG object to
            // a configuration file so we don't have to pick up this data
            // from the regestry again.
            JSON_CONFIG.save(JSON_CONFIG_PATH);
        }
    }

    /**
     * Registry keys for this application all live under this root. The root keeps the application
     * name's case, while the flash folder uses the lower-case name.
     */
    private static final String APPDATA_ROOT= "AppData/" + Application.getAppName();

    /**
     * Reads a registry value and then overwrites it with an empty string. A second call for the
     * same key returns that empty string rather than the default.
     */
    public static String getAndEraseRegistryString(String keyName, String defaultValue) {
        String value = JANOS.getRegistryString(keyName, defaultValue);
        JANOS.setRegistryString(keyName, "");
        return value;
    }

    /**
     * The key is overwritten with an empty string after the integer is read, so a later read goes
     * through the registry's own handling of an empty value.
     */
    public static int getAndEraseRegistryInt(String keyName, int defaultValue) {
        int value = JANOS.getRegistryInt(keyName, defaultValue);
        JANOS.setRegistryString(keyName, "");
        return value;
    }

    public static String getCameraType() {
        return JSON_CONFIG.getString("CameraType");
    }

    public static String getCameraId() {
        return JSON_CONFIG.getString("CameraId");
    }

    public static String getTerminationString() {
        String terminationString = JSON_CONFIG.getString("TerminationString");
        return getTerminationString(terminationString);
    }

    /**
     * Turns escape sequences written as plain text in the configuration into the control
     * characters they name, and copies all other characters unchanged.
     */
    private static String getTerminationString(String terminationString) {
        // Fix up the termination string to ensure that special characters are
        // properly being used to create the string.  We will be reading in this
        // string as a string, so something like \n will be read in as the string
        // "\n" and not the character '\n'.  We will need to parse this string
        // to ensure that we're able to find any special characters that may be
        // used in our serial port commands.
        String newTermString = "";
        boolean backslashFound = false;

        for (int i = 0; i < terminationString.length(); ++i)
        {
            // If we see a backslash character...
            if (terminationString.charAt(i) == '\\' && !backslashFound)
            {
                // Set that we found one...
                backslashFound = true;
            }
            else // If we didn't find a backslash character, let's check to see if we found one last time...
            {
                // If we found a backslash last time...
                if (backslashFound)
                {
                    // Add the right character to the new termination string...
                    switch (terminationString.charAt(i))
                    {
                        case '0': newTermString += '\0'; break;
                        case 't': newTermString += '\t'; break;
                        case 'n': newTermString += '\n'; break;
                        case 'r': newTermString += '\r'; break;
                        case 'b': newTermString += '\b'; break;
                        case 'f': newTermString += '\f'; break;
                    }
                }
                else
                {
                    newTermString += terminationString.charAt(i);
                }
                // Reset after every non-opening character so the escape covers exactly one
                // character. For example, the stored text "\r\n" becomes the two characters
                // carriage return and line feed.
                backslashFound = false;
            }
        }
        return newTermString;
    }

    public static int getReportSendInterval() {
        int minutes = JSON_CONFIG.getInt("ReportSendIntervalInMinutes");
        // The value is stored in minutes and returned in milliseconds. For example, the default of
        // 60 minutes becomes 3,600,000 ms.
        return minutes * 60000;
    }

    public static String[] getEngineeringEmailRecipients() {
        String emailRecipients = JSON_CONFIG.getString("EngineeringEmailRecipients");
        // The stored value is a single comma-separated list, which is split into one entry per
        // recipient.
        return StringUtils.split(emailRecipients, ",");
    }

    public static String[] getProductionEmailRecipients() {
        String emailRecipients = JSON_CONFIG.getString("ProductionEmailRecipients");
        return StringUtils.split(emailRecipients, ",");
    }

    public static String getFtpServer() {
        return JSON_CONFIG.getString("FtpServer");
    }

    public static String getFtpRemoteDirectory() {
        return JSON_CONFIG.getString("FtpRemoteDirectory");
    }

    public static String getFtpUsername() {
        return JSON_CONFIG.getString("FtpUsername");
    }

    public static String getFtpPassword() {
        return JSON_CONFIG.getString("FtpPassword");
    }

    public static int getTypeHostCount() {
        // The cast relies on TypeHosts being stored as an array of Json objects, as the migration
        // branch does.
        Json[] typeHostJsonArray = (Json[])JSON_CONFIG.get("TypeHosts");
        return typeHostJsonArray.length;
    }

    public static String getTypeHostIpAddress(int index) {
        Json[] typeHostJsonArray = (Json[])JSON_CONFIG.get("TypeHosts");
        // An index past the end returns null instead of throwing.
        if (index < typeHostJsonArray.length) {
            Json typeHostJson = typeHostJsonArray[index];
            return typeHostJson.getString("IpAddress");
        }
        return null;
    }

    public static int getTypeStartingInput(int index) {
        Json[] typeHostJsonArray = (Json[])JSON_CONFIG.get("TypeHosts");
        // An index past the end returns -1, which can never be a stored starting input.
        if (index < typeHostJsonArray.length) {
            Json typeHostJson = typeHostJsonArray[index];
            return typeHostJson.getInt("StartingInput");
        }
        return -1;
    }

    public static int getTypeInputCount(int index) {
        Json[] typeHostJsonArray = (Json[])JSON_CONFIG.get("TypeHosts");
        // An index past the end returns -1, matching the handling in getTypeStartingInput.
        if (index < typeHostJsonArray.length) {
            Json typeHostJson = typeHostJsonArray[index];
            return typeHostJson.getInt("InputCount");
        }
        return -1;
    }


}
