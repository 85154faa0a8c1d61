/*
 * Feeds three lines on the AUX input (System.in) to a started program and checks the single report
 * it writes: a header plus one row for each count it could parse, while the line it could not
 * parse only shows up in the log.
 */
package com.talviza.cameracounter;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CountRecordTest {

    @Test
    void recordsFromTheAuxLineBecomeReportRowsAndBadOnesAreSkipped() throws Exception {
        ControllerFixture.startProgram(ControllerFixture.config("A"), "12,OK\nnot a count\n7\n");

        File[] report = new File[1];
        assertTrue(ControllerFixture.waitFor(() -> {
            File[] reports = ControllerFixture.APP_DIR.listFiles((dir, name) -> name.matches("report_cam3_\\d{8}_\\d{6}\\.csv"));
            report[0] = (1 == reports.length) ? reports[0] : null;
            // Three CRLF-separated pieces mean the header and both rows are in the file.
            return null != report[0] && 3 == ControllerFixture.read(report[0]).split("\r\n").length;
        }), "a report with two rows");

        String[] rows = ControllerFixture.read(report[0]).split("\r\n");
        assertEquals("CameraID, Date, Time, Quantity, Type, Return Code", rows[0]);
        assertTrue(rows[1].matches("cam3, \\d{4}-\\d{2}-\\d{2}, \\d{2}:\\d{2}:\\d{2}\\.\\d{3}, 12, 0, OK"), rows[1]);
        // A record with no return code gives an empty last field after the final comma.
        assertTrue(rows[2].matches("cam3, [-0-9]+, [:.0-9]+, 7, 0, "), rows[2]);
        assertTrue(ControllerFixture.read(ControllerFixture.APP_LOG).contains("error parsing serial data"));
    }
}
