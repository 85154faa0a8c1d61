package com.lanlarex.janoslib;

import com.lanlarex.janoslib.exceptions.FatalException;

public abstract class JniorApplication {

    /**
     * Shared static slot with no assignment here; null until some code sets it.
     */
    public static JniorApplication INSTANCE;

    /**
     * Subclasses throw FatalException for errors they cannot recover from.
     */
    public abstract void init(String[] args) throws FatalException;
    public abstract void loop() throws FatalException;

}
