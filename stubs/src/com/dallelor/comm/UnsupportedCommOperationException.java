/*
 * Stand-in for the controller runtime's com.dallelor.comm.UnsupportedCommOperationException.
 */
package com.dallelor.comm;

public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
