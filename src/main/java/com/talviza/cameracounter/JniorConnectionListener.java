package com.talviza.cameracounter;

/**
 * Callbacks run on the connection's own thread; the event source is the JniorConnection.
 */
public interface JniorConnectionListener {
	/**
	 * connectionAttempt; attempting to open a connection with the Jnior controller
	 */
	public void connectionAttempt(java.util.EventObject event);

	/**
	 * connectionEstablished; initial connection with Jnior controller established
	 */
	public void connectionEstablished(java.util.EventObject event);
	
	/**
	 * connectionLost; connection with Jnior controller closed
	 */
	public void connectionLost(java.util.EventObject event);
	
	/**
	 * monitorReceived; new status message received from Jnior controller
	 */
	public void monitorReceived(java.util.EventObject event);

}
