/*
 * Runs a background daemon thread that periodically emails the report file to engineering and
 * production recipients and uploads it by FTP, followed by an EOF.TXT marker file. run writes the
 * marker once, then checks once per second whether the configured interval has passed since the
 * last boundary. Each delivery holds Report.REPORT_LOCK, so no entry is appended in the middle of
 * a send, and the report file is deleted once an FTP attempt reports success. Report.makeEntry
 * also calls the static send methods directly when the interval is 0.
 */
package com.talviza.cameracounter.reporting;

import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.FileUtils;
import com.dallelor.system.MailComposer;
import com.talviza.cameracounter.Config;
import com.talviza.cameracounter.FTPClient;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * if configured - emails the engineering and production reports to the configured recipients
 * if configured - sends the report via ftp to a configured ftp server
 */

public class ReportDeliveryTask implements Runnable{
    private static final Logger REPORT_DELIVERY_TASK_LOG = BakFileLog.getLogger(Application.getAppName() + "_ReportDeliveryTask.log");
    private static final Logger FTP_LOG = BakFileLog.getLogger(Application.getAppName() + "_ftp.log");
    private static final String EOF_FILE_PATH = "/temp/EOF.TXT";
    /**
     * Checked in start so that repeated calls create only one thread.
     */
    private Thread _thread = null;

    public void start() {
        if (null == _thread) {
            _thread = new Thread(this);
            _thread.setName(getClass().getName());
            // As a daemon, this loop does not keep the JVM alive.
            _thread.setDaemon(true);
            _thread.start();
        }
    }

    @Override
    public void run() {
        createEofTxtFile();

        int reportIntervalMillis = Config.getReportSendInterval();
        long previousReportSentTime = System.currentTimeMillis();
        // An interval of 0 skips the alignment, since % 0 would throw ArithmeticException;
        // delivery then happens per entry in Report.makeEntry.
        if (0 != reportIntervalMillis) {
            // The start time goes back to the last interval boundary, so sends fall on boundaries.
            previousReportSentTime -= previousReportSentTime % reportIntervalMillis;
        }

        REPORT_DELIVERY_TASK_LOG.info("report sent start time " + new Date(previousReportSentTime));

        try {
            while (true) {
                // Read again on every pass, so a config change takes effect without a restart, and
                // a change to 0 pauses the periodic sends.
                reportIntervalMillis = Config.getReportSendInterval();
                long nextReportSendTime = previousReportSentTime + reportIntervalMillis;
                // The test is strictly after the boundary, so a send lands up to about one second
                // past it.
                if ((0 != reportIntervalMillis) && (System.currentTimeMillis() > nextReportSendTime)) {
                    synchronized (Report.REPORT_LOCK) {
                        String reportFilename = Report.getFilename();
                        REPORT_DELIVERY_TASK_LOG.info("report file: " + reportFilename);
                        emailEngineeringReport();
                        emailProductionReport();
                        // This is the same two-try FTP loop as in Report.makeEntry; if neither try
                        // succeeds, the file is kept and keeps growing until a later interval
                        // delivers it.
                        for (int i = 0; i < 2; i++) {
                            if (0 != i)
                                REPORT_DELIVERY_TASK_LOG.warn("retrying report delivery");
                            // ftpReport also returns true when no server is set or no file exists,
                            // so without FTP the file is deleted right after emailing.
                            if (ftpReport()) {
                                Report.removeFile();
                                break;
                            }
                        }
                    }
                    // The time advances by exactly one interval, not to the current time, so after
                    // a long stall the missed intervals are sent on successive one-second passes.
                    previousReportSentTime = nextReportSendTime;
                    REPORT_DELIVERY_TASK_LOG.info("report sent at " + new Date(previousReportSentTime));
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            // An interruption ends the loop and the thread for good; start cannot restart it
            // because _thread stays set.
            REPORT_DELIVERY_TASK_LOG.error("error in report delivery task", ex);
        }
    }

    /**
     * Sends the engineering report to the configured recipients, if any.
     */
    public static void emailEngineeringReport() {
        emailReport(true);
    }

    /**
     * Sends the production report to the configured recipients, if any.
     */
    public static void emailProductionReport() {
        emailReport(false);
    }

    private static void emailReport(boolean engineering) {
        String logType = engineering ? "Engineering" : "Production";
        String[] emailRecipients = engineering ? Config.getEngineeringEmailRecipients() : Config.getProductionEmailRecipients();
        System.out.println(logType + " email recipient count: " + emailRecipients.length);
        for (String emailRecipient : emailRecipients) {
            // An entry of "none" or an empty entry is skipped with a log line; every other entry
            // gets its own mail.
            if (("none".equalsIgnoreCase(emailRecipient)) || ("".equalsIgnoreCase(emailRecipient))) {
                REPORT_DELIVERY_TASK_LOG.info("no " + logType.toLowerCase() + " email addresses configured");
                continue;
            }
            try {
                REPORT_DELIVERY_TASK_LOG.info("   email recipient: " + emailRecipient);
                MailComposer mailComposer = new MailComposer();
                // Each usable entry sends one mail addressed to that recipient alone.
                mailComposer.setToAddress(new String[] {emailRecipient});
                mailComposer.setSubject(String.format("%s Camera Counter Log Report", logType));
                mailComposer.setMessage(String.format("Attached is the %s Camera Counter Log that has just been updated.", logType));
                mailComposer.setAttachment(Report.getFilename());
                mailComposer.send();
            } catch (Exception ex) {
                // Errors are logged per recipient, and the loop moves on to the next address.
                REPORT_DELIVERY_TASK_LOG.error("Error emailing tranmission log", ex);
            }
        }
    }

    /**
     * uses FTPClient to send the report to the configured ftp server
     * @return true: if report was sent, ftpServer not set or no report file exists
     */
    public static boolean ftpReport() {
        // The result starts false and becomes true only on a successful report store or when there
        // is nothing to send.
        boolean result = false;
        String ftpServer = Config.getFtpServer();
        String reportFilename = Report.getFilename();
        if (("".equalsIgnoreCase(ftpServer)) || (null == reportFilename)) {
            if ("".equalsIgnoreCase(ftpServer)) {
                FTP_LOG.info("ftpServer not set");
            } else if (null == reportFilename) {
                FTP_LOG.info("report file is null");
            }
            result = true;
        } else {
            FTPClient ftpClient = new FTPClient();

            ftpClient.enableLog(true);

            try {
                FTP_LOG.info("connect to " + ftpServer) ;
                // Each step runs only if the one before it succeeded; a failed connect or login
                // logs an error and leaves the result false.
                if (ftpClient.connect(ftpServer)) {
                    String username = Config.getFtpUsername();
                    String password = Config.getFtpPassword();
                    FTP_LOG.info("log in to " + ftpServer);
                    if (ftpClient.login(username, password)) {
                        String ftpRemoteDirectory = Config.getFtpRemoteDirectory();
                        // The remote directory is changed only for a real path; "none" or an empty
                        // value keeps the login directory.
                        if (!("none".equalsIgnoreCase(ftpRemoteDirectory)) && !("".equalsIgnoreCase(ftpRemoteDirectory))) {
                            FTP_LOG.info("change working directory to " + ftpRemoteDirectory );
                            ftpClient.cwd(ftpRemoteDirectory);
                        }
                        if (null == reportFilename) {
                            throw new RuntimeException("Report filename is NULL");
                        } else {
                            File reportFile = new File(reportFilename);
                            FTP_LOG.info("send " + reportFile + " to " + ftpRemoteDirectory + " as " + reportFile.getName());
                            if (!ftpClient.store(reportFile.getPath(), reportFile.getName())) {
                                FTP_LOG.error("unable to send file to " + ftpServer);
                            } else {
                                result = true;
                            }
                            // EOF.TXT is sent after the report whether or not the report store
                            // succeeded, and a failure here does not change the result.
                            if (!ftpClient.store(EOF_FILE_PATH, "EOF.TXT")) {
                                FTP_LOG.error("unable to send EOF.TXT file to " + ftpServer);
                            }
                        }
                    } else {
                        FTP_LOG.error("unable to log in to " + ftpServer);
                    }
                } else {
                    FTP_LOG.error("unable to connect to " + ftpServer);
                }
                // The client's own log is copied into the FTP log whenever no exception was thrown
                // before this point.
                String ftpLog = ftpClient.getLog();
                FTP_LOG.info("ftpLog: " + ftpLog);
            } catch (Exception ex) {
                FTP_LOG.error("error sending file via ftp", ex);
            } finally {
                FTP_LOG.info("closing ftp client");
                // Closed in every case, including after exceptions.
                ftpClient.close();
            }
        }
        return result;
    }

    /**
     * Writes a one-byte marker file holding the character '0'; ftpReport uploads it after each
     * report store.
     */
    private void createEofTxtFile() {
        byte[] emptyFileBuf = {'0'};
        try {
            FileUtils.writeAllBytes(EOF_FILE_PATH, emptyFileBuf);
        } catch (IOException ex) {
            FTP_LOG.error("error creating EOF.TXT file", ex);
        }
    }
}
