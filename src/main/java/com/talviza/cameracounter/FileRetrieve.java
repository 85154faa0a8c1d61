package com.talviza.cameracounter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

//
// FileRetrieve - Class used to get files from remote server.
//
// This is a Runnable class.  A new thread gets started from start()
// then run() gets called.  This thread is active when running==true.
//
class FileRetrieve
	implements Runnable
	{
	private ServerSocket socket = null;
	private Socket       data = null;
	private InetAddress  address = null;
	private int          port = 0;
	private String       filename;
	private boolean      running = false;
	private boolean      failed = false;
	private String       log = "";
	private boolean      secure;



	/**
	 * Active mode: accepts one connection on the given listener and closes the listener when done.
	 */
	FileRetrieve
		( String file
		, ServerSocket port
		, boolean sec
		)
		{
		this.filename = file;
		this.socket = port;
		this.secure = sec;
		}


	/**
	 * Passive mode: connects out to the address and port taken from the PASV reply.
	 */
	FileRetrieve
		( String file
		, InetAddress addr
		, int portnum
		, boolean sec
		)
		{
		this.filename = file;
		this.address = addr;
		this.port = portnum;
		this.secure = sec;
		}


	@Override
	public void run
		()
		{
		this.running = true;
		int nread;
		byte[] bufr = new byte[8192];
		FileOutputStream file = null;
		InputStream in  = null;
		try
			{
			file = new FileOutputStream(this.filename);
			if (this.socket == null)
				this.data = new Socket(this.address, this.port);
			else
				this.data = this.socket.accept();

			// TLS is switched on before any read so protected transfers are decoded.
			if (this.secure) this.data = FTPClient.layerTls(this.data);

			// The bytes are copied as they come, so binary files arrive unchanged.
			in  = this.data.getInputStream();
			// A read or write error ends the copy without logging; whatever was already written
			// stays in the file, and retrieve reports the download as failed.
			try
				{
I:			while ((nread = in.read(bufr)) > 0)
					{
					file.write(bufr, 0, nread);
					}
				}
			catch (java.io.IOException ioe)
				{
				this.failed = true;
				}
			}
		catch (java.io.IOException ioe)
			{
			this.failed = true;
			logprintln(ioe);
			}
		finally
			{
			try
				{
				if (file != null)
					file.close();
				if (in != null)
					in.close();
				if (this.data != null)
					this.data.close();
				if (this.socket != null)
					this.socket.close();
				}
			catch (java.io.IOException ex)
				{
				ex.printStackTrace();
				}
			}
		this.running = false;
		}



	boolean isRunning()
		{
		return this.running;
		}


	boolean hasFailed()
		{
		return this.failed;
		}


	void resetLog()
		{
		this.log = "";
		}


	void disableLog()
		{
		this.log = null;
		}


	String getLog()
		{
		return this.log;
		}


	private void logprintln
		( Object obj
		)
		{
		logprint(obj);
		logprint("\r\n");
		}


	private void logprint
		( Object obj
		)
		{
		// While the log is disabled (null), messages go to standard output instead.
		if (this.log == null)
			System.out.print(obj);
		else
			this.log += obj.toString();
		}
	}
