/*
 * Checks that Application.init writes the assembly version and the common library version to the
 * registry. It also checks that init writes a release notes JSON with the current version and one
 * entry per release, and adds one line to the boot log.
 */
package com.talviza.cameracounter;

import com.dallelor.system.JANOS;
import com.lanlarex.common.system.Application;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Json;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartupTest {

    @Test
    void initRecordsTheVersionsAndWritesTheReleaseNotes() {
        // Both keys are blanked first, so the asserts can pass only if init writes them.
        JANOS.setRegistryString("AppData/CameraCounter/$Version", "");
        JANOS.setRegistryString("AppData/CameraCounter/$CommonLibraryVersion", "");
        File releaseNotesFile = new File("cameracounter_releasenotes.json");
        releaseNotesFile.delete();
        // The -1 limit keeps trailing empty pieces, so the count grows by exactly one for each
        // CRLF-ended line added.
        int bootLogLines = ControllerFixture.read(new File("cameracounter_boot.log")).split("\r\n", -1).length;

        AssemblyInfo assemblyInfo = new AssemblyInfo();
        Application.init(assemblyInfo);

        assertEquals("4.4.99", JANOS.getRegistryString("AppData/CameraCounter/$Version", null));
        assertEquals("2.1.226", JANOS.getRegistryString("AppData/CameraCounter/$CommonLibraryVersion", null));
        Json releaseNotes = new Json(ControllerFixture.read(releaseNotesFile));
        assertEquals("4.4.99", releaseNotes.getString("CurrentVersion"));
        Json[] releases = (Json[]) releaseNotes.get("ReleaseNotes");
        assertEquals(assemblyInfo.getReleaseNotes().length, releases.length);
        // The last release listed is expected to be 4.4, the one that matches version 4.4.99.
        assertEquals("4.4", releases[releases.length - 1].getString("Version"));
        assertEquals(bootLogLines + 1, ControllerFixture.read(new File("cameracounter_boot.log")).split("\r\n", -1).length);
    }
}
