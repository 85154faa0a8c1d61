/*
 * Reads every text line from one socket into a string on its own thread. It either connects out to
 * a given address and port, or accepts one connection on a supplied server socket, and optionally
 * wraps the socket in TLS through FTPClient.layerTls. Callers poll isRunning and then read
 * getContent, and errors go to a log string instead of being thrown.
 */
package com.talviza.cameracounter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

class TextCollector implements Runnable {
	private ServerSocket socket = null;
	private Socket data = null;
	private InetAddress address = null;
	private int port = 0;
	private String content = "";
	private boolean running = false;
	private int so_timeout;
	private String log = "";
	private boolean secure;
	
	TextCollector(ServerSocket port, int to, boolean sec) {
		socket = port;
		so_timeout = to;
		secure = sec;
	}
	TextCollector(InetAddress addr, int portnum, int to, boolean sec) {
		address = addr;
		port = portnum;
		so_timeout = to;
		secure = sec;
	}
	
	public void run() {
		// Set inside run, so a caller that checks before the thread starts sees false.
		running = true;
		try {
			if (socket == null)
				data = new Socket(address, port);
			else
				data = socket.accept();
			if (secure) data = FTPClient.layerTls(data);
			data.setSoTimeout(so_timeout);
			BufferedReader in = new BufferedReader(new InputStreamReader(data.getInputStream()));
			String str;
			try {
				// Each line is stored with CRLF appended; a read timeout ends collection and keeps
				// what was already read.
				while ((str = in.readLine()) != null)
					content += str + "\r\n";
			} catch (SocketTimeoutException ste) {
				logprintln(ste);
			}
		} catch (IOException ioe) {
			logprintln(ioe);
		} finally {
			// Closed on every path, failures included.
			try {
				if (data != null) data.close();
				if (socket != null) socket.close();
			} catch (IOException ex) { logprintln(ex); }
		}
		running = false;
	}
	String getContent() { return content; }
	boolean isRunning() { return running;}
	void resetLog() { log = ""; }
	/**
	 * With the log set to null, logprint writes to standard output instead of collecting text.
	 */
	void disableLog() { log = null; }
	String getLog() { return log; }
	private void logprintln(Object obj) { logprint(obj); logprint("\r\n"); }
	private void logprint(Object obj) {
		if (log == null) System.out.print(obj);
		else log += obj.toString();
	}
}
