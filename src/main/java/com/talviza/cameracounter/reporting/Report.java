/*
 * Appends count entries as CSV lines to a report file in flash storage, and creates the file with
 * a header row when none exists. The file handle is static and guarded by REPORT_LOCK, which
 * ReportDeliveryTask also holds while it emails and uploads the file. A successful delivery
 * deletes the file, so the next entry starts a new one. With a send interval of 0, every entry
 * triggers delivery at once.
 */
package com.talviza.cameracounter.reporting;

import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.FileUtils;
import com.talviza.cameracounter.Config;

import java.io.File;
import java.io.IOException;
import java.text.QuickDateFormat;

/**
 * Handles log file creation and log entries.
 */
public class Report {
    // regular log
    protected static final Logger REPORT_LOG = BakFileLog.getLogger(Application.getAppName() + "_Report.log");
    public static final QuickDateFormat FILENAME_DATE_FORMAT = new QuickDateFormat("yyyyMMdd_HHmmss");
    public static final QuickDateFormat ENTRY_DATE_FORMAT = new QuickDateFormat("yyyy-MM-dd");
    public static final QuickDateFormat ENTRY_TIME_FORMAT = new QuickDateFormat("HH:mm:ss.fff");
    public static final File STORAGE_LOCATION = new File("flash/talviza/" + Application.getAppName().toLowerCase());
    public static final Object REPORT_LOCK = new Object();
    /**
     * Current report file: null until the first entry, and null again after removeFile.
     */
    private static File _file = null;

    /**
     * Creates an entry in the report file
     */
    public static void makeEntry(long timestamp,
                                 int count,
                                 int type,
                                 String returnCode) {
        STORAGE_LOCATION.mkdir();
        synchronized (REPORT_LOCK) {
            String entry = String.format("%s, %s, %s, %d, %d, %s\r\n",
                    Config.getCameraId(),
                    ENTRY_DATE_FORMAT.format(timestamp),
                    ENTRY_TIME_FORMAT.format(timestamp),
                    count,
                    type,
                    returnCode);
            try {
                // A new file is started when none is tracked or the tracked one is gone from disk.
                // Its name uses this entry's timestamp, as report_<camera id>_yyyyMMdd_HHmmss.csv,
                // and the header row is put before this first line only.
                if (null == _file || !_file.exists()) {
                    String filename = String.format("%s/report_%s_%s.csv", STORAGE_LOCATION.getPath(), Config.getCameraId(), FILENAME_DATE_FORMAT.format(timestamp));
                    _file = new File(filename);
                    REPORT_LOG.info("create report file: " + _file);
                    entry = String.format("CameraID, Date, Time, Quantity, Type, Return Code\r\n%s", entry);
                }
                if (null != _file) {
                    FileUtils.appendAllBytes(_file.getPath(), entry.getBytes());
                } else {
                    throw new RuntimeException("report file is null");
                }
            } catch (IOException ex) {
                // A failed write is only logged, so this entry is lost, but the delivery below
                // still runs.
                REPORT_LOG.error("error making transmission log entry", ex);
            }
            // if send interval is set to 0
            // then send report immediately after an entry is made
            if (0 == Config.getReportSendInterval()) {
                // REPORT_LOCK is still held here; getFilename and removeFile take it again, which
                // Java's reentrant monitors allow from the same thread.
                ReportDeliveryTask.emailEngineeringReport();
                ReportDeliveryTask.emailProductionReport();
                // Makes at most two FTP attempts, and the file is removed only once ftpReport
                // returns true.
                for (int i = 0; i < 2; i++) {
                    if (0 != i)
                        REPORT_LOG.warn("retrying report delivery");
                    if (ReportDeliveryTask.ftpReport()) {
                        removeFile();
                        break;
                    }
                }
            }
        }
    }

    public static String getFilename() {
        synchronized (REPORT_LOCK) {
            REPORT_LOG.info("report file: " + _file);
            if (null != _file)
                return _file.getPath();
            else
                return null;
        }
    }

    public static void removeFile() {
        synchronized (REPORT_LOCK) {
            if (null != _file) {
                REPORT_LOG.info("removing report file");
                _file.delete();
                _file = null;
            }
        }
    }
}
