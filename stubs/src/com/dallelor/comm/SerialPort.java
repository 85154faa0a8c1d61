/*
 * Stand-in for the controller runtime's com.dallelor.comm.SerialPort, holding only the members the
 * project calls. A port is opened once, takes settings a UART can do, and then gives its stream.
 */
package com.dallelor.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public abstract class SerialPort {

    private static final HashSet<String> OPEN_PORTS = new HashSet<>();

    private final String _name;
    private boolean _open = false;

    protected SerialPort(String name) {
        _name = name;
    }

    /**
     * The line's incoming bytes.
     */
    protected abstract InputStream lineInput();

    public void open() throws PortInUseException {
        synchronized (OPEN_PORTS) {
            if (!OPEN_PORTS.add(_name))
                throw new PortInUseException(_name + " is in use");
        }
        _open = true;
    }

    /**
     * parity: 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
        if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 2 || parity < 0 || parity > 4)
            throw new UnsupportedCommOperationException(String.format("%s cannot run at %d baud, %d data bits, %d stop bits, parity %d",
                    _name, baudRate, dataBits, stopBits, parity));
    }

    public InputStream getInputStream() throws IOException {
        if (!_open)
            throw new IOException(_name + " is not open");
        return lineInput();
    }
}
