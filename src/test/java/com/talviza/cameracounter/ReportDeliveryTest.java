package com.talviza.cameracounter;

import com.dallelor.system.JANOS;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanlarex.common.system.Application;
import com.talviza.cameracounter.reporting.Report;
import com.talviza.cameracounter.reporting.ReportDeliveryTask;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.util.Arrays;
import java.util.Json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Report delivery with the interval 0, so that Report.makeEntry delivers after every entry, to a
 * real SMTP server and a real FTP server on loopback.
 */
class ReportDeliveryTest {

    private static final GreenMail SMTP = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
    private static final FakeFtpServer FTP = new FakeFtpServer();
    private static final UnixFakeFileSystem FTP_FILES = new UnixFakeFileSystem();

    @BeforeAll
    static void startServers() throws Exception {
        Application.init(new AssemblyInfo());
        JANOS.setRegistryString("Email/MailHost", "127.0.0.1");
        JANOS.setRegistryString("Email/Port", "3025");
        JANOS.setRegistryString("Email/From", "camera@counter.test");
        SMTP.start();
        // The directory must exist, because the configuration names "reports" as the remote
        // directory under the account home /home/camera.
        FTP_FILES.add(new DirectoryEntry("/home/camera/reports"));
        FTP.setFileSystem(FTP_FILES);
        FTP.addUserAccount(new UserAccount("camera", "secret", "/home/camera"));
        FTP.setServerControlPort(21);
        FTP.start();
        // The task is expected to create /temp/EOF.TXT, which later goes up beside each report.
        // Deleting the file first means the wait below shows that the task has run.
        File eof = new File("/temp/EOF.TXT");
        eof.delete();
        new ReportDeliveryTask().start();
        assertTrue(ControllerFixture.waitFor(eof::exists));
    }

    @AfterAll
    static void stopServers() {
        SMTP.stop();
        FTP.stop();
    }

    @BeforeEach
    void noReport() {
        // Each test starts with no current report, so Report.getFilename reflects only that test's
        // own entries.
        Report.removeFile();
    }

    private static void configure(String recipients, String ftpServer, String ftpPassword) {
        Json config = ControllerFixture.config("A");
        config.put("ReportSendIntervalInMinutes", 0);
        config.put("EngineeringEmailRecipients", recipients);
        // The production list is one address with a trailing comma, or empty when there are no
        // engineering recipients; three mails rather than four mean the empty last piece is
        // skipped.
        config.put("ProductionEmailRecipients", recipients.isEmpty() ? "" : "production@counter.test,");
        config.put("FtpServer", ftpServer);
        config.put("FtpRemoteDirectory", "reports");
        config.put("FtpUsername", "camera");
        config.put("FtpPassword", ftpPassword);
        ControllerFixture.configure(config);
    }

    @Test
    void anEntryIsMailedToEachRecipientOnceAndUploadedThenRemoved() throws Exception {
        // The "none" among the addresses is expected to send no mail.
        configure("engineer1@counter.test,none,engineer2@counter.test", "127.0.0.1", "secret");

        Report.makeEntry(System.currentTimeMillis(), 12, 3, "OK");

        MimeMessage[] mails = SMTP.getReceivedMessages();
        // Each mail must have exactly one recipient and carry the report as its second body part;
        // sorting makes the order of sending irrelevant.
        String[] to = Arrays.stream(mails).map(mail -> {
            try {
                assertEquals(1, mail.getAllRecipients().length);
                MimeMultipart content = (MimeMultipart) mail.getContent();
                assertTrue(content.getBodyPart(1).getFileName().matches("report_cam3_\\d{8}_\\d{6}\\.csv"));
                return mail.getAllRecipients()[0].toString();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }).sorted().toArray(String[]::new);
        assertEquals(Arrays.asList("engineer1@counter.test", "engineer2@counter.test", "production@counter.test"), Arrays.asList(to));

        // Finds the uploaded report by its prefix among the names in the remote directory.
        String report = ((java.util.List<?>) FTP_FILES.listNames("/home/camera/reports")).stream()
                .map(Object::toString).filter(name -> name.startsWith("report_cam3_")).findFirst().orElseThrow();
        FileEntry uploaded = (FileEntry) FTP_FILES.getEntry("/home/camera/reports/" + report);
        String rows = new String(uploaded.createInputStream().readAllBytes());
        assertTrue(rows.startsWith("CameraID, Date, Time, Quantity, Type, Return Code\r\ncam3, "), rows);
        // The row ends with quantity 12, type 3 and return code OK, matching the arguments given
        // to makeEntry.
        assertTrue(rows.endsWith(", 12, 3, OK\r\n"), rows);
        assertTrue(FTP_FILES.exists("/home/camera/reports/EOF.TXT"));
        // Once delivery succeeds, no report is current and its local file is gone.
        assertNull(Report.getFilename());
        assertFalse(new File(Report.STORAGE_LOCATION, report).exists());
    }

    @Test
    void aRefusedUploadKeepsTheReportForTheNextEntry() {
        // The wrong FTP password makes the upload fail, and with no recipients no mail is sent.
        configure("", "127.0.0.1", "wrong");

        Report.makeEntry(System.currentTimeMillis(), 1, 0, "A");
        String report = Report.getFilename();
        Report.makeEntry(System.currentTimeMillis(), 2, 0, "B");

        // The second entry goes into the same file: the header plus two rows gives three pieces.
        assertEquals(report, Report.getFilename());
        assertEquals(3, ControllerFixture.read(new File(report)).split("\r\n").length);
    }

    @Test
    void withNoFtpServerTheReportCountsAsDelivered() {
        configure("", "", "");
        // The stored reports are listed before the entry so the test can show afterwards that no
        // file was left behind.
        String[] reports = Report.STORAGE_LOCATION.list();

        Report.makeEntry(System.currentTimeMillis(), 5, 0, "");

        // With an empty FtpServer the report is dropped as delivered, although nothing was sent
        // anywhere.
        assertNull(Report.getFilename());
        assertEquals(Arrays.stream(reports).sorted().toList(), Arrays.stream(Report.STORAGE_LOCATION.list()).sorted().toList());
    }
}
