/*
 * Runs FTPClient against a fake FTP server on loopback port 21. The test covers a failed login
 * followed by a good one, mkdir, cwd and pwd, text and binary store and retrieve, and parsing of
 * directory listings. It also covers a download onto a full device, and calls made after the
 * server stops, which must fail quickly and leave no transfer thread behind.
 */
package com.talviza.cameracounter;

import com.dallelor.net.FileEntry;

import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FTPClientTest {

    @Test
    void mkdirPassiveStoreRetrieveAndDirectoryListing() throws Exception {
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/data"));
        FakeFtpServer server = new FakeFtpServer();
        server.setFileSystem(files);
        // The account's home is /data, so pwd after cwd into "in" gives /data/in.
        server.addUserAccount(new UserAccount("user", "pass", "/data"));
        server.setServerControlPort(21);
        server.start();
        File sent = File.createTempFile("ftpclient", ".txt");
        File received = File.createTempFile("ftpclient", ".back");
        FTPClient ftp = new FTPClient();
        try {
            Files.writeString(sent.toPath(), "line one\r\nline two\r\n");
            ftp.enableLog(true);
            ftp.setPassive(true);
            assertTrue(ftp.connect("127.0.0.1"));
            // A wrong password must return false; the test connects again before it logs in with
            // the right password.
            assertFalse(ftp.login("user", "nope"));
            assertTrue(ftp.connect("127.0.0.1"));
            assertTrue(ftp.login("user", "pass"));
            assertTrue(ftp.mkdir("in"));
            ftp.cwd("in");
            assertEquals("/data/in", ftp.pwd());

            assertTrue(ftp.store(sent.getPath(), "sample.txt"));
            assertTrue(ftp.retrieve(received.getPath(), "sample.txt"));
            assertEquals("line one\r\nline two\r\n", Files.readString(received.toPath()));

            FileEntry[] entries = ftp.parseDir(ftp.dir(false));
            assertEquals(1, entries.length, ftp.getLog());
            assertEquals("sample.txt", entries[0].name);
            // 20 is the byte length of the two CRLF-ended lines written above, 10 bytes each.
            assertEquals(20, entries[0].size);
            assertFalse(entries[0].directory);
            // a time in place of the year is never a date ahead: the last day of the year is last year's
            long lastDay = ftp.parseDir("-rw-r--r-- 1 none none 20 Dec 31 23:59 late.txt")[0].modified;
            assertTrue(lastDay <= System.currentTimeMillis() + 86400000L);

            // Bytes 0 to 255 include CR and LF, so any transfer that changed line ends would
            // change the file.
            byte[] image = new byte[256];
            for (int i = 0; i < image.length; i++)
                image[i] = (byte) i;
            Files.write(sent.toPath(), image);
            // Binary type is set before the store so that the bytes go through unchanged.
            ftp.type("I");
            assertTrue(ftp.store(sent.getPath(), "image.bin"));
            // Reads the server's copy straight from the fake file system, so the upload is checked
            // apart from retrieve.
            assertArrayEquals(image, ((org.mockftpserver.fake.filesystem.FileEntry) files.getEntry("/data/in/image.bin")).createInputStream().readAllBytes());
            assertTrue(ftp.retrieve(received.getPath(), "image.bin"));
            assertArrayEquals(image, Files.readAllBytes(received.toPath()));
            // Every write to /dev/full fails, so retrieve must report the local write failure.
            assertFalse(ftp.retrieve("/dev/full", "image.bin"));   // a download onto a full disk

            // The server goes away: every call fails, and none waits for a transfer.
            server.stop();
            // In active mode the client waits for the server to connect back, so this mode tests
            // that a missing server does not leave it waiting.
            ftp.setPassive(false);
            // All three calls must fail within 20 seconds. Afterwards the test polls until no
            // thread has a stack frame from a class whose name ends in .FileStore or
            // .FileRetrieve.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                assertFalse(ftp.mkdir("gone"));
                assertFalse(ftp.store(sent.getPath(), "gone.bin"));
                assertFalse(ftp.retrieve(received.getPath(), "image.bin"));
            });
            // and no transfer worker is left waiting on its listener
            assertTrue(ControllerFixture.waitFor(() -> Thread.getAllStackTraces().values().stream()
                    .flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().matches(".*\\.File(Store|Retrieve)"))));
        } finally {
            // Runs whether or not the asserts pass, so the client, server and temp files are
            // released.
            ftp.close();
            server.stop();
            sent.delete();
            received.delete();
        }
    }
}
