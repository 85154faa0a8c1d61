/*
 * Logs fixed-width lines until the application log rolls over to its .bak file, then checks that
 * the .bak holds just under 32 KB and that the new log is nearly empty.
 */
package com.lanlarex.common.logging;

import com.lanlarex.common.system.Application;
import com.talviza.cameracounter.AssemblyInfo;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertTrue;

class BakLogTest {

    @Test
    void aLogMovesToItsBakBeforeAWriteWouldTakeItPastItsSize() {
        File log = new File("/cameracounter.log");
        File bak = new File("/cameracounter.log.bak");
        log.delete();
        bak.delete();
        Application.init(new AssemblyInfo());

        String line = String.format("%0100d", 0);
        // The 40000-byte cap ends the loop even if the log never rolls over, and the asserts then
        // fail.
        while (!bak.exists() && log.length() < 40000)
            AppLog.info(line);

        assertTrue(bak.exists());
        assertTrue(bak.length() <= 32 * 1024 && bak.length() > 32 * 1024 - 200, "bak size " + bak.length());
        assertTrue(log.length() < 200, "log size " + log.length());
    }
}
