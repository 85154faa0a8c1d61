/*
 * Stand-in for the controller runtime's com.dallelor.comm.PortInUseException.
 */
package com.dallelor.comm;

public class PortInUseException extends Exception {
    public PortInUseException(String message) {
        super(message);
    }
}
