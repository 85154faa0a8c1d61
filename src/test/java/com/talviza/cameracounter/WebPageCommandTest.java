/*
 * Checks how the program answers two web page commands sent over the message pump. Once the
 * program logs that it reads the serial port, "state.get" must bring a state update with a
 * SelectedType and RebootNeeded false. "config.updated" must then bring one with RebootNeeded
 * true.
 */
package com.talviza.cameracounter;

import com.dallelor.system.MessagePump;

import org.junit.jupiter.api.Test;

import java.util.Json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebPageCommandTest {

    @Test
    void stateGetAndConfigUpdatedAnswerWithTheState() throws Exception {
        MessagePump webPage = new MessagePump();
        // Opened before the program starts because a pump receives only messages posted while it
        // is open, so the program's replies would otherwise be missed.
        webPage.open();
        ControllerFixture.startProgram(ControllerFixture.config("A"), "");
        assertTrue(ControllerFixture.waitFor(
                () -> ControllerFixture.read(ControllerFixture.APP_LOG).contains("start reading from serial port")));

        ControllerFixture.post(webPage, "state.get");
        Json state = ControllerFixture.nextStateUpdate(webPage);
        assertNotNull(state.get("SelectedType"));
        assertEquals(Boolean.FALSE, state.get("RebootNeeded"));

        ControllerFixture.post(webPage, "config.updated");
        assertEquals(Boolean.TRUE, ControllerFixture.nextStateUpdate(webPage).get("RebootNeeded"));
    }
}
