/*
 * Supplies the CameraCounter application's identity to the shared AssemblyBase getters: its name,
 * raw version and build-time strings, and the release-notes history that Application turns into a
 * JSON file at startup.
 */
package com.talviza.cameracounter;

import com.lanlarex.common.system.AssemblyBase;
import com.lanlarex.common.system.ReleaseInfo;

public class AssemblyInfo extends AssemblyBase {
    
    /**
     * Given to MessagePumpAppHandler in CameraCounterMain when the web page command listeners are
     * registered.
     */
    public final static int APP_ID = 10510;
    
    /**
     * UUID is not assigned, so getUUID returns the base class's empty string.
     */
    public AssemblyInfo() {
        NAME = "CameraCounter";
        // The raw value keeps placeholder characters; getVersion strips + / * and the letters d,
        // a, t and e, returning 4.4.99, which is what the banner, the registry and the
        // release-notes CurrentVersion report.
        VERSION = "4.4./*//*/99";
        // getBuildTime returns everything after the first colon, so only the build-time: prefix is
        // dropped and the colon inside the time is kept.
        BUILD_TIME = "build-time:11/24/20 09:48 -05:00";
        // Listed oldest first; Application writes them in this order into the ReleaseNotes JSON
        // array, each with its version, date and notes. Each addNote call yields the ReleaseInfo,
        // so notes chain onto the constructor, and an entry may carry one or several notes.
        RELEASE_NOTES = new ReleaseInfo[] {
            new ReleaseInfo("1.0", "28 aug 2019")
                .addNote("initial implementation")
                .addNote("open serial port and receive messages")
                .addNote("build and email reports"),
            new ReleaseInfo("1.1", "28 aug 2019")
                .addNote("changed to allow a ZERO report interval to send after every report entry."),
            new ReleaseInfo("1.2", "28 aug 2019")
                .addNote("add date and camera id to filename")
                .addNote("camera id to file"),
            new ReleaseInfo("1.3", "02 sep 2019")
                .addNote("fixed issue that caused app to not run when report interval time is set to zero"),
            new ReleaseInfo("2.0", "10 oct 2019")
                .addNote("fixed the incorrect csv file header")
                .addNote("added the camera return code to the csv file")
                .addNote("added an ftp destination for the csv files in addition to the email delivery")
                ,
            new ReleaseInfo("2.1", "15 oct 2019")
                .addNote("addressed possible bug in getMsg from JniorConnection")
                ,
            new ReleaseInfo("2.2", "17 oct 2019")
                .addNote("! fixed issue where ftpclient log was not enabled")
                .addNote("* change the time column from 1 column 2019-09-12 02:25:23.680 to 2 columns 2019-09-12, 02:25:23.680")
                ,
            new ReleaseInfo("2.3", "19 oct 2019")
                .addNote("! fixed issue caused by not closing ftp client.  was incorrectly assuming finalize would cleanup connection")
                ,
            new ReleaseInfo("2.4", "21 oct 2019")
                .addNote("+ adding an EOF.txt ftp transfer after each file transfer batch")
                ,
            new ReleaseInfo("3.0", "21 oct 2019")
                .addNote("+ adding config.json instead of using the registry.  making a web page for user configuration")
            ,
            new ReleaseInfo("3.1", "30 oct 2019")
                .addNote("! realized logging issue with reporting ftp server")
                .addNote("! fixed issue getting model in jnior connection")
                ,
            new ReleaseInfo("3.2", "30 oct 2019")
                .addNote("+ adding delete EOF.TXT to ftp session")
            ,
            new ReleaseInfo("3.3", "04 nov 2019")
                .addNote("- removing the removal of the EOF.TXT at start of ftp session")
                ,
            new ReleaseInfo("3.4", "06 nov 2019")
                .addNote("! fixed issue where type listener callback was not being called")
                ,
            new ReleaseInfo("3.5", "06 nov 2019")
                .addNote("! fixed issue where application crashes when configuration is bad")
                ,
            new ReleaseInfo("3.6", "19 nov 2019")
                .addNote("! a few minor bug fixes in checking for 'none'")
                
            ,
            new ReleaseInfo("4.0", "19 dec 2019")
                .addNote("! fixing issue with jnior connection timing out")
                ,
            new ReleaseInfo("4.2", "29 apr 2020")
                .addNote("! fixing issue with unable to ftp report file")
                .addNote("~ changing the logging to use .bak files.  the addition of the logarchiver application will commpress the .bak files into zip archives")
                ,
            new ReleaseInfo("4.3", "01 jun 2020")
                .addNote("! still having ftp issue where sockets stay open on failed stores")
                ,
            new ReleaseInfo("4.4", "24 nov 2020")
                .addNote("! fixed an issue where the report file was getting removed even when the ftp delivery failed")
        };
    }
    
}
