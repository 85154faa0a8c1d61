/*
 * Starts the program with camera type "C" and checks the first state update it posts and the
 * application log: start-up must flag a reboot and stop before it tries to acquire the serial
 * port.
 */
package com.talviza.cameracounter;

import com.dallelor.system.MessagePump;

import org.junit.jupiter.api.Test;

import java.util.Json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BadConfigurationTest {

    @Test
    void aCameraTypeOtherThanAOrBStopsStartUpAndFlagsTheReboot() throws Exception {
        MessagePump webPage = new MessagePump();
        webPage.open();

        ControllerFixture.startProgram(ControllerFixture.config("C"), "");

        Json state = ControllerFixture.nextStateUpdate(webPage);
        assertEquals(Boolean.TRUE, state.get("RebootNeeded"));
        String log = ControllerFixture.read(ControllerFixture.APP_LOG);
        assertTrue(log.contains("Camera Type must be A or B"), log);
        assertFalse(log.contains("acquire serial port"), log);
    }
}
