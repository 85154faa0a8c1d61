package com.lanlarex.janoslib;

import com.lanlarex.janoslib.exceptions.FatalException;

/**
 * For library users to initialize and run their applications.
 */
public abstract class JniorApplication {
    
    /**
     * Call from against the instance an initialization.
     * 
     * @param args The passed in arguments.
     * @throws FatalException On a fatal exception.
     */
    public abstract void init( final String[] args ) throws FatalException;
    
    /**
     * Call from against the instance in a loop.
     * 
     * <p>
     *   If there's not any loop to do, then just have this method call {@link Thread#join()} to
     *   keep the application running.
     * </p>
     * 
     * @throws FatalException On a fatal exception.
     */
    public abstract void loop() throws FatalException;
    
    /**
     * Public, static and mutable with no initializer, so it stays null until something assigns it.
     * Any code reading it before then gets null, and a later assignment replaces the previous
     * instance.
     */
    public static JniorApplication INSTANCE;
    
}
