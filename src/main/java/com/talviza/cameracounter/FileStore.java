package com.talviza.cameracounter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

//
// FileStore object
//
class FileStore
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
	private final CountDownLatch answered = new CountDownLatch(1);


	/**
	 * Active mode: accepts the server's data connection on the listener.
	 */
	FileStore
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
	 * Passive mode: connects out to the address and port from the PASV reply.
	 */
	FileStore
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
		// The file is sent unchanged, in chunks of up to 1400 bytes, each flushed so it goes out
		// immediately.
		byte[] bufr = new byte[1400];
		FileInputStream file = null;
		OutputStream out = null;
		try
			{
			file = new FileInputStream(this.filename);
			if (this.socket == null)
				this.data = new Socket(this.address, this.port);
			else
				this.data = this.socket.accept();
			if (this.secure) this.data = FTPClient.layerTls(this.data);
			// The file goes out only once the server has answered STOR; a server that sees the
			// connection close before then loses the file.
			this.answered.await();
			out = this.data.getOutputStream();
            while((nread = file.read(bufr)) > 0) {
				out.write(bufr, 0, nread);
				out.flush();
				}
			// Closing the data connection tells the server the file has ended.
			out.close();
			file.close();
			this.data.close();
			if (this.socket != null)
				this.socket.close();
			}
		catch(IOException | InterruptedException ioe)
			{
			// The server cannot tell a broken upload from a short file, so store asks for this.
			this.failed = true;
			logprintln(ioe);
			}
		finally
			{
			try
				{
				if (file != null)
					file.close();
				if (out != null)
					out.close();
				if (this.data != null)
					this.data.close();
				if (this.socket != null)
					this.socket.close();
				}
			catch (IOException ex)
				{
				logprintln(ex);
				}
			}
		this.running = false;
		}


	void send()
		{
		this.answered.countDown();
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
