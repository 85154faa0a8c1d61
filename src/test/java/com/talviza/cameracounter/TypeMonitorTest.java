package com.talviza.cameracounter;

import com.lanlarex.common.system.Application;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Json;

import standin.TypeHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeMonitorTest {

    private TypeHost _first;
    private TypeHost _second;
    private TypeHost _third;
    /**
     * MIN_VALUE is never an expected type, so a match needs the listener to have fired; volatile
     * lets the polling thread see the listener's writes.
     */
    private volatile int _type = Integer.MIN_VALUE;

    private void expect(int type) throws InterruptedException {
        // The result of waitFor is ignored; if the wait times out, the assert right after it
        // reports the value that was seen.
        ControllerFixture.waitFor(() -> type == _type);
        assertEquals(type, _type);
        assertEquals(type, TypeMonitor.CurrentSelectedType);
    }

    @Test
    void theSingleActiveInputOfAllHostsSelectsTheType() throws Exception {
        Application.init(new AssemblyInfo());
        _first = new TypeHost("127.0.0.1", "410");
        _second = new TypeHost("127.0.0.2", "414");
        _third = new TypeHost("127.0.0.3", "414");
        _first.start();
        _second.start();
        _third.start();
        // overall inputs 1-4 are the first host's 1-4, overall 5-12 the second host's 3-10, 13-24
        // and 25-36 the third host's 1-12 twice, and 37 the second host's 1
        Json config = ControllerFixture.config("A");
        config.put("TypeHosts", new Json[] {
                ControllerFixture.typeHost("127.0.0.1", 1, 4), ControllerFixture.typeHost("127.0.0.2", 3, 8),
                ControllerFixture.typeHost("127.0.0.3", 1, 12), ControllerFixture.typeHost("127.0.0.3", 1, 12),
                ControllerFixture.typeHost("127.0.0.2", 1, 1) });
        ControllerFixture.configure(config);

        TypeMonitor typeMonitor = new TypeMonitor();
        typeMonitor.setTypeChangedListener(type -> _type = type);
        typeMonitor.init();
        expect(0);

        _first.setInputs(2);
        expect(2);
        _second.setInputs(3);
        // The first host's input 2 and the second host's input 3 are both active, which gives -1.
        expect(-1);
        _first.setInputs();
        // The second host's input 3 alone is overall input 5, the first of its slot.
        expect(5);
        _second.setInputs(10);     // through the extended monitor
        expect(12);
        _second.setInputs(11);     // past StartingInput + InputCount - 1
        expect(0);
        _first.setInputs(1);
        expect(1);
        _first.setInputs(5);       // past the first host's InputCount
        expect(0);
        _second.setInputs(3);
        expect(5);
        _second.setInputs(2);      // below StartingInput
        expect(0);
        _second.setInputs(1);      // past overall input 32
        expect(37);
        _third.setInputs(1);
        // The second host's input 1 is still set, and the third host's input 1 adds overall inputs
        // 13 and 25, so more than one input is active.
        expect(-1);
        _third.setInputs();
        expect(37);

        // a dropped connection is reported lost, and the type follows the host again once it is back
        File log = new File("/cameracounter_typemonitor.log");
        log.delete();
        _first.dropClients();
        assertTrue(ControllerFixture.waitFor(() -> ControllerFixture.read(log).contains("typemonitor_1 disconnected")));
        // Clearing the second host's input 37 lets the first host's input 3 alone select type 3
        // after the reconnect.
        _second.setInputs();
        _first.setInputs(3);
        expect(3);
    }

    @AfterEach
    void closeHosts() throws Exception {
        if (null != _first)
            _first.close();
        if (null != _second)
            _second.close();
        if (null != _third)
            _third.close();
    }
}
