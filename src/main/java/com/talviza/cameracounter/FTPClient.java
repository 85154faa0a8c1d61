/*
 * Speaks FTP over one control connection: each command goes out as a CRLF-ended line and the reply
 * is read back, with multi-line replies joined, and its leading digits decide success. Listings,
 * downloads and uploads each open a separate data connection, either passive (the PASV reply gives
 * the server's address and port) or active (a local listener announced with PORT). A worker thread
 * moves the bytes over that connection while this object reads the control replies, then polls
 * until the worker finishes and adds the worker's log to its own. The expected order is connect,
 * then optionally auth, then login, then commands, then close. auth switches the control socket to
 * TLS and sets a flag that makes each later worker do the same.
 */
package com.talviza.cameracounter;

import com.dallelor.net.FileEntry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.QuickDateFormat;
import java.text.SimpleDateFormat;
import javax.net.ssl.SSLSocketFactory;

/*
FTP session object
*/



public class FTPClient
	{
	/**
	 * Gives the timestamp that logprintln puts at the start of each log entry.
	 */
	private static final QuickDateFormat
		DATE_FORMAT = QuickDateFormat.getDefault();

	/**
	 * The control connection; null means not connected, and most commands then return "", null,
	 * false or 0 without sending anything.
	 */
	private Socket                 socket        = null;
	/**
	 * in and out wrap the control socket's streams; connect and auth rebuild both whenever the
	 * socket is replaced.
	 */
	private BufferedReader         in            = null;
	private PrintWriter            out           = null;
	/**
	 * Only dir passes this on, to its TextCollector; neither the control socket nor the file
	 * workers get it.
	 */
	private int                    so_timeout    = 10000;
	/**
	 * Null turns logging off, so logprint drops every entry.
	 */
	private StringBuffer           logb          = null;
	/**
	 * Chooses PASV (true) or PORT (false) for the data connection of dir, retrieve and store.
	 */
	private boolean                passive       = false;
	private boolean                secure        = false;



	/**
	 * Creates an unconnected client; connect must succeed before any command reaches a server.
	 */
	public FTPClient
		()
		{
		}


	/**
	 * Any earlier connection is closed before port 21 is opened. Success requires a 2xx greeting.
	 */
	public boolean connect
		( String server
		)
		{
		try
			{
			if (this.in != null)
				this.in.close();
			if (this.out != null)
				this.out.close();
			if (this.socket != null)
				this.socket.close();
			this.socket = new Socket(server, 21);
			this.out = new PrintWriter(this.socket.getOutputStream());
			this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			// A new plain connection starts without TLS until auth is called again.
			this.secure = false;
			String resp = getresponse();
			if (responseStatus(resp) != 2)
				return false;
			return true;
			}
		catch (java.io.IOException ioe)
			{
			logprintln(ioe);
			return false;
			}
		}


	/**
	 * The fields are set to null even when a close throws, so isConnected reports false
	 * afterwards.
	 */
	public void close
		()
		{
		try
			{
			if (this.in != null)
				this.in.close();
			if (this.out != null)
				this.out.close();
			if (this.socket != null)
				this.socket.close();
			}
		catch (java.io.IOException ioe)
			{
			logprintln(ioe);
			}
		this.in = null;
		this.out = null;
		this.socket = null;
		}


	public void setSoTimeout
		( int to
		)
		{
		this.so_timeout = to;
		}


	public void setPassive
		( boolean mode
		)
		{
		this.passive = mode;
		}


	public void resetLog
		()
		{
		// Creates a new empty buffer, which also turns logging on if it was off.
		this.logb = new StringBuffer(2048);
		}


	public void enableLog
		( boolean enable
		)
		{
		if (enable)
			this.logb = new StringBuffer(2048);
		else
			this.logb = null;
		}


	public String getLog
		()
		{
		return this.logb.toString();
		}



	/**
	 * Only a 331 reply to USER goes on to PASS; login then succeeds on any 2xx reply.
	 */
	public boolean login
		( String user
		, String pass
		)
		{
		try
			{
			if (this.socket == null)
				return false;
			String resp = command("USER " + user);
			if (responseCode(resp) != 331)
				return false;
			// The password is written straight to out rather than through command, so the log
			// shows only the mask.
			logprintln("PASS *****");
			this.out.print("PASS " + pass + "\r\n");
			this.out.flush();
			resp = getresponse();
			if (responseStatus(resp) != 2)
				return false;
			return true;
			}
		catch (java.io.IOException ioe)
			{
			logprintln(ioe);
			return false;
			}
		}


	public boolean auth
		()
		{
		try
			{
			// After a 2xx reply the TLS handshake runs over the same socket, and the streams must
			// be rebuilt on the new socket before anything else is sent.
			String resp = command("AUTH TLS");
			if (responseStatus(resp) != 2)
				return false;
			this.socket = layerTls(this.socket);
			this.out = new PrintWriter(this.socket.getOutputStream());
			this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			// Passed to every later data-transfer worker so it also layers TLS over its
			// connection.
			this.secure = true;
			// The replies to PBSZ and PROT are not checked; auth reports success once the
			// handshake is done.
			command("PBSZ 0");
			command("PROT P");
			return true;
			}
		catch (Exception ex)
			{
			logprintln(ex);
			return false;
			}
		}


	public String cdup
		()
		{
		return command("CDUP");
		}


	public String cwd
		( String dir
		)
		{
		return command("CWD " + dir);
		}


	public boolean delete
		( String file
		)
		{
		if (this.socket == null)
			return false;
		String resp = command("DELE " + file);
		// Only a 250 reply counts as deleted; rename and rmdir use the same test.
		return (responseCode(resp) == 250) ;
		}


	public String feat
		()
		{
		return command("FEAT");
		}


	public String list
		( boolean nlst
		)
		{
		return command(nlst ? "NLST" : "LIST");
		}


	public String mdtm
		( String file
		)
		{
		if (this.socket == null)
			return null;
		return command("MDTM " + file);
		}


	public String mfmt
		( String file
		, String filedate
		)
		{
		if (this.socket == null)
			return null;
		// MFMT takes the 14-digit stamp before the path, the reverse of this method's argument
		// order.
		return command("MFMT " + filedate + " " + file);
		}


	public boolean mkdir
		( String dir
		)
		{
		if (this.socket == null)
			return false;
		String resp = command("MKD " + dir);
		// MKD succeeds only with a 257 reply.
		return (responseCode(resp) == 257) ;
		}


	public String mlsd
		( String dir
		)
		{
		if (this.socket == null)
			return null;
		// A null dir sends the bare command, asking about the current directory; mlst treats a
		// null file the same way.
		return command((dir == null) ? "MLSD" : "MLSD " + dir);
		}


	public String mlst
		( String file
		)
		{
		if (this.socket == null)
			return null;
		return command((file == null) ? "MLST" : "MLST " + file);
		}


	public String noop
		()
		{
		return command("NOOP");
		}


	public String pwd
		()
		{
		if (this.socket == null)
			return null;
		String resp = command("PWD");
		int pos1 = resp.indexOf('"');
		int pos2 = resp.lastIndexOf('"');
		// pos1 > 3 requires the first quote after the reply code. For the reply 257 "/pub" is
		// current, the text between the first and last quote, /pub, is returned; a reply without
		// two such quotes gives "".
		if ((pos1 > 3) && (pos2 > pos1+1))
			return resp.substring(pos1+1, pos2);
		else
			return "";
		}


	/**
	 * Sends the first four address bytes, each masked to 0..255, then the port split into high and
	 * low bytes: port 5001 goes out as 19,137.
	 */
	public String port
		( InetAddress addr
		, int portnum
		)
		{
		byte[] ip = addr.getAddress();
		return command("PORT "
                              + Integer.toString(ip[0] & 0x0ff) + ","
                              + Integer.toString(ip[1] & 0x0ff) + ","
                              + Integer.toString(ip[2] & 0x0ff) + ","
                              + Integer.toString(ip[3] & 0x0ff) + ","
                              + Integer.toString(portnum / 256) + ","
                              + Integer.toString(portnum & 255)
			);
		}


	public String quit
		()
		{
		return command("QUIT");
		}


	public boolean rename
		( String from
		, String to
		)
		{
		if (this.socket == null)
			return false;
		// A rename needs 350 to RNFR, meaning the server waits for RNTO, and then 250 to RNTO.
		String resp = command("RNFR " + from);
		if( responseCode(resp) != 350 )
			return false;
		resp = command("RNTO " + to);
		return (responseCode(resp) == 250) ;
		}


	public boolean rmdir
		( String dir
		)
		{
		if (this.socket == null)
			return false;
		String resp = command("RMD " + dir);
		return (responseCode(resp) == 250) ;
		}


	public int size
		( String file
		)
		{
		if (this.socket == null)
			return 0;
		String resp = command("SIZE " + file);
		// The text after "213 " is read as the size; any other reply gives 0.
		return (responseCode(resp) == 213) ? Integer.parseInt(resp.substring(4)) : 0;
		}


	public String syst
		()
		{
		return command("SYST");
		}


	public String type
		( String stype
		)
		{
		if (this.socket == null)
			return null;
		return command("TYPE " + stype);
		}


	/**
	 * Returns the six numbers of a 227 reply, or null when not connected, when the reply is not
	 * 227, or when a number exceeds 255.
	 */
	public int[] pasv
		()
		{
		int[] params = new int[6];
		if (this.socket == null)
			return null;
		String resp = command("PASV");
		if (responseCode(resp) != 227)
			return null;
		int n = 0;
		char ch;
		int b;
		// Parsing starts after the code and its space, skips every non-digit, and the inner loop
		// also consumes the comma ending a number. If fewer than six numbers appear, the rest stay
		// 0.
		int p = 4;
		// parse the six comma separated numbers h1,h2,h3,h4,p1,p2
		while ((n < 6) && (p < resp.length()))
			{
			if (!Character.isDigit(resp.charAt(p)))
				{
				++p;
				continue;
				}
			b = 0;
J:			while ((p < resp.length()) && Character.isDigit(ch = resp.charAt(p++)))
				{
				b = 10 * b + (ch - '0') ;
				if (b >= 256)
					return null;
				}
			params[n++] = b;
			}
		return params;
		}


	public String dir
		( boolean nlst
		)
		{
		String content = "";
		ServerSocket port = null;
		try
			{
			TextCollector dc;
			if (this.passive)
				{
				int[] params = pasv();
				if (params == null)
					return content;
				// The four host numbers are packed most significant first, and the port is p1 *
				// 256 + p2, so 19 and 137 give 5001.
				int address = params[0] << 24 | params[1] << 16 | params[2] << 8 | params[3];
				InetAddress addr = inetAddress(address);
				int portnum = params[4] << 8 | params[5];
				dc = new TextCollector(addr, portnum, this.so_timeout, this.secure);
				}
			else
				{
				// Port 0 lets the system choose a free local port, which PORT then announces with
				// the local host address.
				port = new ServerSocket(0);
				InetAddress address = InetAddress.getLocalHost();
				int portnum = port.getLocalPort();
				port(address, portnum);
				dc = new TextCollector(port, this.so_timeout, this.secure);
				}
			// The collector starts before LIST is sent so it is ready when the server connects or
			// accepts.
			new Thread(dc).start();
			String resp = list(nlst);
			// 1xx replies are preliminary, so reading continues until a final reply arrives; the
			// collector is waited for only after a 2xx reply.
			while (responseStatus(resp) == 1)
				resp = getresponse();
			if (responseStatus(resp) == 2)
				{
				while (dc.isRunning())
					sleep(50);
				}
			if (dc.getLog() != null)
				{
				logprint(dc.getLog());
				}
			// Without a 2xx reply, whatever the collector has gathered so far is still returned.
			content = dc.getContent();
			}
		catch (java.io.IOException ioe)
			{
			logprintln(ioe);
			}
		finally
			{
			closeListener(port);
			}
		return content;
		}


	/**
	 * Each line is parsed as a Unix listing (format 1) or a listing that starts with a date
	 * (format 2). The format is fixed by the first line that fits either, and lines read before
	 * that are skipped.
	 */
	public FileEntry[] parseDir
		( String listing
		)
		{
		String line;
		int n;
		int len;
		int format = -1;
		int year = -1;
		FileEntry[] dirList = new FileEntry[0];
		BufferedReader reader = new BufferedReader(new StringReader(listing));
		try
			{
I:			while ((line = reader.readLine()) != null)
				{
				line = line.trim();
				len = tokenlen(line, 0);
				if (format == -1)
					{
					n = 0;
// A first token made only of -, d, r, w and x, such as -rw-r--r--, marks the Unix format, and the
// current year is kept for entries that show a time instead of a year.
O:				while (n < len && "-drwx".indexOf(line.charAt(n), 0) != -1)
					{
					++n;
					}
					if (n == len)
						{
						format = 1;
						java.util.Date dt = new java.util.Date();
						year = dt.getYear() + 1900;
						}
					else
						{
						n = 0;
// Otherwise a first token of digits, '-' and '/' marks the date-first format; a line such as
// "total 12" matches neither and is skipped.
E:					while(n < len && "-/0123456789".indexOf(line.charAt(n), 0) != -1)
							{
							++n;
							}
						if (n != len)
							continue;
						else
							format = 2;
						}
					}
				FileEntry fe = new FileEntry();
				if (format == 1)
					{
					if (line.charAt(0) == 'd')
						fe.directory = true;
					// Each nexttoken call moves to the start of the next space-separated field, so
					// after four calls n1 points at the size.
					int n1 = nexttoken(line, 0);  // permissions
					n1 = nexttoken(line, n1);     // number of users
					n1 = nexttoken(line, n1);     // owner
					n1 = nexttoken(line, n1);     // group
					fe.size = Integer.parseInt(line.substring(n1, n1+tokenlen(line, n1)));
					n1 = nexttoken(line, n1);     // month
					len = nexttoken(line, n1);    // day
					len = nexttoken(line, len);   // year or time
					len = len + tokenlen(line, len);
					// The date text spans month, day and year-or-time, for example Jan 05 12:30;
					// the name is the rest of the line, so spaces inside it are kept.
					String date = line.substring(n1, len);
					// A time in place of the year means the last six months: this year, or last year
					// where this year's date is still ahead (a December file listed in January).
					fe.modified = java.util.Date.parse(date.indexOf(':') >= 0 ? date + " " + year : date);
					if (date.indexOf(':') >= 0 && fe.modified > System.currentTimeMillis() + 86400000L)
						fe.modified = java.util.Date.parse(date + " " + (year - 1));
					n1 = nexttoken(line, len);
					fe.name = line.substring(n1);
					}
				else
					{
					len = nexttoken(line, 0);     // date
					len = len + tokenlen(line, len);    // time
					// In the date-first format the first two tokens, date and time, are parsed
					// together; the next token is either a size or a marker containing "dir".
					fe.modified = java.util.Date.parse(line.substring(0, len));
					n = nexttoken(line, len);     // size
					String ssize = line.substring(n, n + tokenlen(line, n));
					if (ssize.toLowerCase().indexOf("dir") >= 0)
						fe.directory = true;
					else
						fe.size = Integer.parseInt(ssize);
					n = nexttoken(line, n);
					fe.name = line.substring(n);
					}
				// The array grows by one entry for each parsed line, with the earlier entries
				// copied over.
				FileEntry[] copy = dirList;
				dirList = new FileEntry[copy.length + 1];
				for (n = 0; n < copy.length; ++n)
					dirList[n] = copy[n];
				dirList[n] = fe;
				}
			}
		catch (java.io.IOException ex)
			{
			logprintln(ex);
			}
		return dirList;
		}


	/**
	 * Skips the rest of the current token and the spaces after it, and returns the next token's
	 * start, or -1 when only spaces or nothing remain.
	 */
	private int nexttoken
		( String str
		, int pos
		)
		{
		int end = str.length();
O:	while ((pos < end) && (str.charAt(pos) != ' '))
			++pos;
I:	while ((pos < end) && (str.charAt(pos) == ' '))
			++pos;
		if (pos == end)
			pos = -1;
		return pos;
		}


	/**
	 * Counts characters from pos up to the next space or the end of the string; a position already
	 * on a space gives 0.
	 */
	private int tokenlen
		( String str
		, int pos
		)
		{
		int end = str.length();
		int ptr = pos;
O:	while ((ptr < end) && (str.charAt(ptr) != ' '))
			++ptr;
		return ptr - pos;
		}


	public boolean retrieve
		( String dstfile
		, String remotefile
		)
		{
		ServerSocket port = null;
		try
			{
			FileRetrieve fr;
			if (this.passive)
				{
				int[] params = pasv();
				if (params == null)
					return false;
				int address = params[0] << 24 | params[1] << 16 | params[2] << 8 | params[3];
				InetAddress addr = inetAddress(address);
				int portnum = params[4] << 8 | params[5];
				fr = new FileRetrieve(dstfile, addr, portnum, this.secure);
				}
			else
				{
				port = new ServerSocket(0);
				InetAddress address = InetAddress.getLocalHost();
				int portnum = port.getLocalPort();
				port(address, portnum);
				fr = new FileRetrieve(dstfile, port, this.secure);
				}
			new Thread(fr).start();
			String resp = command("RETR " + remotefile);
			// A 5xx reply to RETR ends the download at once, before the worker is waited for.
			if (responseStatus(resp) == 5)
				return false;
			while (responseStatus(resp) == 1)
				resp = getresponse();
			// Any final reply other than 2xx means the file did not arrive.
			if (responseStatus(resp) != 2)
				return false;
			// A 2xx reply can arrive before the worker has written everything, so polling waits
			// until the worker has finished and closed the file.
			while (fr.isRunning())
				sleep(50);
			if (fr.getLog() != null)
				logprint(fr.getLog());
			if (fr.hasFailed())
				return false;
			// An MDTM reply is "213 " followed by YYYYMMDDHHMMSS in UTC; the length check ensures
			// all 14 digits are present. The year is stored minus 1900 and the month minus 1, as
			// Date.UTC expects. The local copy then takes the remote modification time.
			resp = command("MDTM " + remotefile);
			if (responseCode(resp) == 213 && resp.length() >= 18)
				{
				int yr = Integer.parseInt(resp.substring(4, 8)) - 1900;
				int mon = Integer.parseInt(resp.substring(8, 10)) - 1;
				int day = Integer.parseInt(resp.substring(10, 12));
				int hr = Integer.parseInt(resp.substring(12, 14));
				int min = Integer.parseInt(resp.substring(14, 16));
				int sec = Integer.parseInt(resp.substring(16, 18));
				java.util.Date dt = new java.util.Date(java.util.Date.UTC(yr, mon, day, hr, min, sec));
				java.io.File file = new java.io.File(dstfile);
				file.setLastModified(dt.getTime());
				}
			}
		catch (java.io.IOException ioe)
			{
			logprintln(ioe);
			return false;
			}
		finally
			{
			closeListener(port);
			}
		return true;
		}


	public boolean store
		( String srcfile
		, String remotefile
		)
		{
		ServerSocket port = null;
		try
			{
			FileStore fs;
			if (this.passive)
				{
				int[] params = pasv();
				if (params == null)
					return false;
				int address = params[0] << 24 | params[1] << 16 | params[2] << 8 | params[3];
				InetAddress addr = inetAddress(address);
				int portnum = params[4] << 8 | params[5];
				fs = new FileStore(srcfile, addr, portnum, this.secure);
				}
			else
				{
				port = new ServerSocket(0);
				InetAddress address = InetAddress.getLocalHost();
				int portnum = port.getLocalPort();
				port(address, portnum);
				fs = new FileStore(srcfile, port, this.secure);
				}
			// The worker starts before STOR is sent, as a passive server answers STOR only once
			// the data connection is open. It sends the file after STOR's reply. A 5xx reply, a
			// final reply other than 2xx, or a failed send returns false.
			new Thread(fs).start();
			String resp = command("STOR " + remotefile);
			fs.send();
			if (responseStatus(resp) == 5)
				return false;
			while (responseStatus(resp) == 1)
				resp = getresponse();
			if (responseStatus(resp) != 2)
				return false;
			while (fs.isRunning())
				sleep(50);
			if (fs.getLog() != null)
				{
				logprint(fs.getLog());
				}
			if (fs.hasFailed())
				return false;
			java.io.File file = new java.io.File(srcfile);
			long timestamp = file.lastModified();
			java.util.Date dt = new java.util.Date(timestamp);
			// Sends the local file's modification time, formatted in UTC, as MFMT's 14-digit
			// stamp. The reply is not checked.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss") ;
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			command("MFMT " + format.format(dt) + " " + remotefile);
			}
		catch (java.io.IOException ioe)
			{
			ioe.printStackTrace(System.err);
			logprintln(ioe);
			return false;
			}
		finally
			{
			closeListener(port);
			}
		return true;
		}


	/**
	 * Returns "" when not connected or on an I/O error. responseCode and the similar helpers give 0
	 * for that empty string, which matches no reply.
	 */
	public String command
		( String cmd
		)
		{
		try
			{
			if (this.socket == null)
				return "";
			logprintln(cmd);
			this.out.print(cmd + "\r\n");
			this.out.flush();
			return getresponse();
			}
		catch (java.io.IOException ioe)
			{
			logprintln(ioe);
			return "";
			}
		}


	private String getresponse
		()
		throws java.io.IOException
		{
		// A closed connection gives null, which becomes an IOException, so command returns "".
		String response = this.in.readLine();
		if (response == null)
			throw new java.io.IOException("no response");
		// A fourth character other than a space, as in 211-Features:, starts a multi-line reply.
		// Lines are joined with CRLF until one begins with the same code and a space, such as 211
		// End.
		if ((response.length() >= 4) && (response.charAt(3) != ' '))
			{
			String str;
R:		while ((str = this.in.readLine()) != null)
				{
				response += "\r\n" + str;
				if ((str.length() >= 4)
					 && (str.substring(0, 3).compareTo(response.substring(0, 3)) == 0)
					 && (str.charAt(3) == ' '))
					break R;
				}
			logprintln(response);
			return response;
			}
		else
			{
			logprintln(response);
			return response;
			}
		}


	public int responseCode
		( String response
		)
		{
		// The first three digits give the full code, such as 331. A reply that starts with a
		// non-digit throws NumberFormatException.
		return (response.length() < 3) ? 0 : Integer.parseInt(response.substring(0,3));
		}


	public int responseStatus
		( String response
		)
		{
		// The first digit gives the reply class: 1 preliminary, 2 success, 3 more input needed, 4
		// and 5 failure.
		return (response.length() < 1) ? 0 : Integer.parseInt(response.substring(0,1));
		}


	public int responsePurpose
		( String response
		)
		{
		// The second digit gives the reply's category, such as 2 for connection replies.
		return (response.length() < 2) ? 0 : Integer.parseInt(response.substring(1,2));
		}


	private void logprintln
		( Object obj
		)
		{
		// Each entry is prefixed with a timestamp and ends with CRLF.
		logprint(String.format("%s, %s\r\n", DATE_FORMAT.format(), obj.toString()));
		}


	private void logprint
		( Object obj
		)
		{
		if (this.logb != null)
			this.logb.append(obj.toString());
		}


	private void sleep
		( int millis
		)
		{
		try
			{
			// An interrupt is swallowed, so the polling loops that call this keep waiting.
			Thread.sleep(millis);
			}
		catch (InterruptedException ie)
			{
			}
		}

	/**
	 * Closes an active-mode listener, if there is one, on every path of a transfer.
	 */
	private static void closeListener
		( ServerSocket port
		)
		{
		if (port != null)
			{
			try { port.close(); }
			catch (java.io.IOException ex) { ex.printStackTrace(System.err); }
			}
		}

	/**
	 * The IPv4 address whose most significant byte is the first of the four.
	 */
	private static InetAddress inetAddress
		( int address
		)
		throws java.io.IOException
		{
		return InetAddress.getByAddress(new byte[] {(byte)(address >> 24), (byte)(address >> 16), (byte)(address >> 8), (byte)address});
		}

	/**
	 * Layers a TLS client over the connected socket; closing the result closes the socket too.
	 */
	static Socket layerTls
		( Socket plain
		)
		throws java.io.IOException
		{
		return ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
		}

	public boolean isConnected()
	{
		// Reports only whether a control socket is held, not whether the server still answers.
		return ( this.socket != null );
	}
	}
