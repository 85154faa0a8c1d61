/*
 * Checked exception holding only a message; the application's init and loop methods declare it.
 */
package com.lanlarex.janoslib.exceptions;

public class FatalException extends Exception {

    public FatalException(String msg) {
        super(msg);
    }

}
