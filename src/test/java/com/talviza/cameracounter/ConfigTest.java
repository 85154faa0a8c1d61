/*
 * Checks how the configuration moves from registry keys to config.json. The first Config.init, run
 * with no config.json, reads the CameraCounter keys, writes config.json and blanks the keys. A
 * later init reads config.json as it stands.
 */
package com.talviza.cameracounter;

import com.dallelor.system.JANOS;
import com.lanlarex.common.system.Application;

import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Json;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    private static final String ROOT = "AppData/CameraCounter/";

    @Test
    void firstStartMovesTheRegistryIntoConfigJsonAndLaterStartsReadIt() throws IOException {
        Application.init(new AssemblyInfo());
        // With config.json deleted, the next init counts as a first start.
        ControllerFixture.CONFIG_FILE.delete();
        JANOS.setRegistryString(ROOT + "CameraType", "B");
        // The registry holds the four characters backslash, r, backslash, n; Config is expected to
        // turn them into a real CR LF.
        JANOS.setRegistryString(ROOT + "TerminationString", "\\r\\n");
        JANOS.setRegistryString(ROOT + "ReportSendIntervalInMinutes", "5");
        JANOS.setRegistryString(ROOT + "TypeHost1", "10.0.0.5");
        JANOS.setRegistryString(ROOT + "TypeStartingInput1", "3");
        JANOS.setRegistryString(ROOT + "TypeInputCount1", "2");
        // NONE marks the second host slot as unused, so only host 1 is counted.
        JANOS.setRegistryString(ROOT + "TypeHost2", "NONE");
        // a unit with no TypeHost3 key at all
        Properties registry = new Properties();
        // Rewrites registry.properties without the TypeHost3 key, so the migration has to cope
        // with a key that is missing and not only with one that is empty.
        try (FileInputStream in = new FileInputStream("registry.properties")) {
            registry.load(in);
        }
        registry.remove(ROOT + "TypeHost3");
        try (FileOutputStream out = new FileOutputStream("registry.properties")) {
            registry.store(out, "registry");
        }

        Config.init();

        assertTrue(ControllerFixture.CONFIG_FILE.exists());
        assertEquals("", JANOS.getRegistryString(ROOT + "CameraType", null));
        assertEquals("", JANOS.getRegistryString(ROOT + "TypeHost1", null));
        assertEquals("B", Config.getCameraType());
        assertEquals("\r\n", Config.getTerminationString());
        // Five minutes in the registry become 5 * 60000 = 300000 ms.
        assertEquals(5 * 60000, Config.getReportSendInterval());
        assertEquals(1, Config.getTypeHostCount());
        assertEquals("10.0.0.5", Config.getTypeHostIpAddress(0));
        assertEquals(3, Config.getTypeStartingInput(0));
        assertEquals(2, Config.getTypeInputCount(0));

        // a later start takes config.json as it stands, with the registry left alone
        Json saved = new Json(ControllerFixture.read(ControllerFixture.CONFIG_FILE));
        saved.put("CameraType", "A");
        saved.save(ControllerFixture.CONFIG_FILE.getPath());
        // Writing B back into the registry shows that the later init takes A from config.json and
        // neither reads nor blanks the key.
        JANOS.setRegistryString(ROOT + "CameraType", "B");

        Config.init();

        assertEquals("A", Config.getCameraType());
        assertEquals("B", JANOS.getRegistryString(ROOT + "CameraType", null));
        assertEquals("10.0.0.5", Config.getTypeHostIpAddress(0));
        // Puts back the blank value that the migration left.
        JANOS.setRegistryString(ROOT + "CameraType", "");
    }
}
