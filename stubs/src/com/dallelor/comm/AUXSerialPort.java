/*
 * Stand-in for the controller runtime's com.dallelor.comm.AUXSerialPort. The AUX line is this
 * process's standard input; past its end the stream blocks, as a quiet line does, and never
 * returns -1.
 */
package com.dallelor.comm;

import java.io.IOException;
import java.io.InputStream;

public class AUXSerialPort extends SerialPort {

    public AUXSerialPort() {
        super("AUX");
    }

    @Override
    protected InputStream lineInput() {
        final InputStream in = System.in;
        return new InputStream() {
            @Override
            public int read() throws IOException {
                int b = in.read();
                while (-1 == b) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException ex) {
                        // a quiet line stays quiet
                    }
                }
                return b;
            }
        };
    }
}
