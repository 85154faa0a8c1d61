/*
 * Records the running application's identity and startup context on JANOS. init stores the
 * assembly description and optional instance name, writes version and build details under a
 * registry node, decides whether the process runs in the background, logs a banner, appends a boot
 * log entry and may write a release-notes JSON file. All state lives in static fields that init
 * sets, so init must run before any getter. Before that, getters that read the assembly object
 * throw NullPointerException, and getRegistryRoot returns an empty string.
 */
package com.lanlarex.common.system;

import com.lanlarex.common.CommonLib;
import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.utils.FileUtils;
import com.dallelor.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.text.QuickDateFormat;
import java.util.ArrayList;
import java.util.Json;

public class Application {
    
    /**
     * Shared library descriptor whose version and build time go into the registry, the banner and
     * the boot log.
     */
    private final static CommonLib COMMON_LIB = new CommonLib();
    /**
     * Set only by init; every name, version and build-time getter reads through it.
     */
    private static AssemblyBase _assemblyBase;
    private static String _instanceName = null;
    private static String _registryRoot = "";
    /**
     * Cached result of determineIsBackground, taken during init; false until then.
     */
    private static boolean _isBackground = false;
    
    
    public static void init(AssemblyBase assemblyInfo) {
        // Delegates with no instance name, so the registry root and the instance name get no
        // instance segment.
        init(assemblyInfo, null);
    }

    
    public static void init(AssemblyBase assemblyInfo, String instanceName) {
        
        _assemblyBase = assemblyInfo;
        _instanceName = instanceName;
        
        
        // put the App  info into the registry
        _registryRoot = "AppData/" + _assemblyBase.getName() + "/";
        // Example: name X with instance 2 gives root AppData/X/2/; without an instance it stays
        // AppData/X/.
        if (null != _instanceName)
            _registryRoot += _instanceName + "/";
        
        // Each key is the root plus a $-prefixed name, for example AppData/X/$Version.
        JANOS.setRegistryString(_registryRoot + "$Version", _assemblyBase.getVersion());
        JANOS.setRegistryString(_registryRoot + "$BuildTime", _assemblyBase.getBuildTime());
        JANOS.setRegistryString(_registryRoot + "$CommonLibraryVersion", COMMON_LIB.getVersion());
        JANOS.setRegistryString(_registryRoot + "$CommonLibraryBuildTime", COMMON_LIB.getBuildTime());
        
        // determineIsBackground() will check our Janos process info and determine
        //  if we're running in the background
        _isBackground = determineIsBackground();
        
        // Runs after the background check because the banner and the syslog line report whether
        // the process is in the foreground.
        logBanner();

        // see if we should write the release notes json file
        try {
            // Null when the assembly has no release notes, and then no file is written; any
            // failure while building or writing is only logged, and init continues.
            Json releaseNotesJson = getReleaseNotesJson(assemblyInfo);
            if (null != releaseNotesJson) {
                // Example: app name X writes the JSON text to x_releasenotes.json.
                FileUtils.writeAllBytes(getAppName().toLowerCase() + "_releasenotes.json", releaseNotesJson.toString().getBytes());
            }
        } catch (Exception ex) {
            AppLog.warn("error writing release notes");
            ex.printStackTrace();
        }

        
        // if we're running in the foreground, delay a couple seconds before
        //  continuing.
        if (!_isBackground)
            try { Thread.sleep(2000); } catch (InterruptedException ex) { }
        
        
    }
    
    public static String getAppName() {
        return _assemblyBase.getName();
    }
    
    public static String getAppInstanceName() {
        String name = _assemblyBase.getName();
        // Example: name X with instance 2 gives X-2; with no instance it gives just X.
        if (null != _instanceName)
            name += "-" + _instanceName;
        
        return name;
    }
    
    public static String getAppVersion() {
        return _assemblyBase.getVersion();
    }
    
    public static String getInstanceName() {
        // Null when init was called without an instance name.
        return _instanceName;
    }
    
    public static String getUuid() {
        return _assemblyBase.getUUID();
    }
    
    
    // Application (this ) will store general application information
    //  in this registry node.  specifics for your app should be
    //  placed in a subnode
    public static String getRegistryRoot() {
        return _registryRoot;
    }
    
    
    public static boolean isBackground() {
        return _isBackground;
    }
    
    
    /**
     * Only computes and returns the flag; init stores it.
     */
    private static boolean determineIsBackground() {
        
        // this locates this process
        int thisProcessId = JANOS.getProcessID();
        String thisProcessName = JANOS.getProcessName(thisProcessId);
        
        // a process whose name starts with Run is running in the background
        boolean isBackground = thisProcessName.startsWith("Run");
        
        // A name not starting with Run is examined further: if its part before the first slash at
        // or after index 8 does not start with Command, it counts as background.
        if (!isBackground) {
            // see if we were started from the Command line (or from the command line in the background)
            int lastSlashPos = thisProcessName.indexOf("/", 8);
            String thisProcessParent = thisProcessName.substring(0, lastSlashPos);
            
            if (!thisProcessParent.startsWith("Command")) {
                isBackground = true;
            } else {
                
                // find our parent
                int[] processIds = JANOS.getProcessIDs();
                // Otherwise the other processes are scanned, and the result becomes true as soon
                // as one has a name exactly equal to that prefix; the loop stops at the first
                // match.
                for (int i = 0; i < processIds.length && !isBackground; i++) {
                    int processId = processIds[i];
                    if (thisProcessId != processId) {
                        String processName = JANOS.getProcessName(processId);
                        // Names shorter than the prefix are skipped, since they cannot equal it.
                        if (processName.length() >= lastSlashPos) {
                            isBackground = thisProcessParent.equals(processName);
                        }
                    }
                }
            }
        }
        
        // False only when the name lacks the Run prefix, its prefix starts with Command, and no
        // other process is named exactly that prefix.
        return isBackground;
    }
    
    private static Json getReleaseNotesJson(AssemblyBase assemblyBase) {
        // Returns null only when the notes array is null; an empty array still yields an object
        // with an empty ReleaseNotes list.
        if (null != assemblyBase.getReleaseNotes()) {
            Json json = new Json();
            json.put("CurrentVersion", assemblyBase.getVersion());
            json.put("BuildTime", assemblyBase.getBuildTime());
            
            ArrayList<Json> releaseInfoJsonArray = new ArrayList<>();
            
            // Entries keep the array's order, and each note list becomes a String array in the
            // Notes field.
            for (ReleaseInfo releaseInfo : assemblyBase.getReleaseNotes()) {
                Json releaseInfoJson = new Json();
                releaseInfoJson.put("Version", releaseInfo.getVersion());
                releaseInfoJson.put("Date", releaseInfo.getDate());
                releaseInfoJson.put("Notes", releaseInfo.getReleaseNotes().toArray(new String[0]));
                releaseInfoJsonArray.add(releaseInfoJson);
            }
            
            json.put("ReleaseNotes", releaseInfoJsonArray.toArray(new Json[0]));
            
            return json;
        }
        
        return null;
    }
    
    private static void logBanner() {
        
        // Example: instance name X-2 and version 1.0 give X-2 v1.0, which the syslog line reuses.
        String versionString = getAppInstanceName() + " v" + _assemblyBase.getVersion();
        boolean isForeground = !_isBackground;
        
        AppLog.vital(versionString);
        // The build-time line is skipped when getBuildTime returns an empty string, as it does for
        // the base default value build-time:.
        if (!_assemblyBase.getBuildTime().equals(""))
            AppLog.vital(" build-time: " + _assemblyBase.getBuildTime());
        AppLog.vital(" using INTEG Common Library v" + COMMON_LIB.getVersion());
        AppLog.vital(" running on JANOS " + JANOS.getVersion());
        // Only foreground runs are marked; background runs show just the process id.
        AppLog.vital(String.format(" run as process %d%s", JANOS.getProcessID(), isForeground ? " in FOREGROUND" : ""));
        AppLog.vital("Serial Number: " + UnitConfig.SERIAL_NUMBER + ", Model: " + UnitConfig.MODEL);
        
        // log a startup message to the JANOS system logs in the form:
        //  -- [APP_NAME] v[APP_VERSION] (foreground) built [APP_BUILD_TIME]
        JANOS.syslog(String.format("-- %s%s built %s", versionString, isForeground ? " (foreground)" : "", _assemblyBase.getBuildTime()));
        
        // The boot log entry is written last, after the banner and the syslog line.
        updateBootLog();
        
    }
    
    private static void updateBootLog() {
        
        try {
            QuickDateFormat quickDateFormat = new QuickDateFormat("MM/dd/yy HH:mm:ss zzz");
            String entry = String.format("%s, %s v%s (built %s) using INTEG Common Library v%s (built %s) running on JANOS %s\r\n", 
                    quickDateFormat.format(System.currentTimeMillis()),
                    getAppInstanceName(),
                    _assemblyBase.getVersion(),
                    _assemblyBase.getBuildTime(),
                    COMMON_LIB.getVersion(),
                    COMMON_LIB.getBuildTime(),
                    JANOS.getVersion()
                    );

            File bootlogFile = new File(getAppName().toLowerCase() + "_boot.log");
            // Rotation: when the current length plus the new entry exceeds 16384, the existing log
            // replaces any earlier .bak copy and a fresh file starts. A 16300-byte log plus a
            // 100-character entry rotates; plus an 80-character entry it does not.
            if (16384 < (bootlogFile.length() + entry.length())) {
                File bakFile = new File(bootlogFile.getPath() + ".bak");
                if (bakFile.exists())
                    bakFile.delete();
                bootlogFile.renameTo(bakFile);
            }
            
            // Only IOException is caught here; it is printed to standard error, and init goes on.
            FileUtils.appendAllBytes(bootlogFile.getPath(), entry.getBytes());
            
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }
}
