package com.raldabex;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives one IO server: monitor() reads "command=value" requests from that server's tx queue and
 * writes results under "<serverName>.<key>" in SystemState.
 */
public class SSH {
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int COMMAND_POLL_INTERVAL = 30000;
	// connection parameters
	private int serverPort = 22; // SSH default port
	private String serverHost;
	private String serverUser = null;
	private String serverPassword = null;
	// Extended command parameters
	private boolean suppressstdout = false;
	private boolean persistentconnection = true;
	// process related
	private ArrayBlockingQueue<String> ioqtx;
	// SSH class variables
	private Connection connection = null;
	private Session session = null;
	private InputStreamReader stdout = null;
	private InputStreamReader stderr = null;
	// Variables to keep a connection to the IO system
	private String serverName;
	private int ioIndex;
	ioMonitor me;

	// Authentication callback - used internally by the SSH connection method.
	private class authenticationCallback implements InteractiveCallback
	{
		@Override
		public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
		    // Only a single-prompt challenge gets the password; with several prompts every reply
		    // stays null.
		    String [] ret = new String[numPrompts];

		    if (numPrompts == 1) {
		        ret[0]=serverPassword;
		    }
		    return ret;
		}
	}
	
	// Main function that processes SSH IO requests
	void monitor(int ioIndex, ioMonitor me) {

		// Prevent premature access
		SystemState.ioServersInitializedSet(ioIndex,false);

		this.me=me;
		this.ioIndex=ioIndex;
		this.serverName=Configuration.ioServersName.elementAt(ioIndex);
		this.ioqtx=Configuration.ioQueueTx.elementAt(ioIndex);

		raldabex.messageLog("ioMonitor - started ["+this.serverName+"]");
		
		// Parse the Options string into individual options, each option separated by commas ","
		String[] options=Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Parse each option entry to see what options are to be applied
		for (int i=0;i<options.length;i++) {
			String[] option=options[i].split("=");
			if (option.length>=1) {
				String param=option[0].trim().toLowerCase();
				// An option with no "=" counts as "true"; in "a=b=c" only "b" is used as the
				// value.
				String value=(option.length==1 ? "true" : option[1].trim());
				
				if (param.equalsIgnoreCase("stdout")) {
					// Inverted flag: "stdout=false" suppresses output. parseBoolean treats
					// anything but "true" (any case) as false, so "stdout=yes" also suppresses.
					this.suppressstdout=!Boolean.parseBoolean(value);
				} else if (param.equalsIgnoreCase("persistentconnection")) {
					this.persistentconnection=Boolean.parseBoolean(value);
				}
			}
		}
		
		try {
			// Get the IP address - port based on the hostname provided
			InetSocketAddress address=Configuration.ioServersTCPAddress.elementAt(ioIndex);
			this.serverHost=address.getAddress().getHostAddress();
			this.serverPort=address.getPort();
			// obtain the username-password
			this.serverUser=Configuration.ioServersUser.elementAt(ioIndex);
			this.serverPassword=Configuration.ioServersPassword.elementAt(ioIndex);

			// If using a persistent connection then obtain the connection now. 
			// On the first initialisation failure quit.
			if (this.persistentconnection && !connect()) {
				// Only persistent mode connects here; otherwise a connection is opened per command
				// inside the loop.
				raldabex.errorLog("ioMonitor - quit ["+this.serverName+"]");
				return;
			}
			
			// Launch initialization
			initialize();
		} catch (Exception e) {
			// Also reached when an IOSTART event throws, since initialize() runs inside this try.
			raldabex.errorLog("ioMonitor - initialization error ["+this.serverName+"] : "+e.getLocalizedMessage());
			disconnect();
			SystemState.ioServersInitializedSet(ioIndex,false);
			raldabex.errorLog("ioMonitor - quit ["+this.serverName+"]");
			return;
		}

		// Update the heatbeat now (start fresh)
		heartbeat();
		
		// Main processing loop
		try {
			String cmd;
			// Each pass waits up to COMMAND_POLL_INTERVAL (30 s) for a command; a null poll counts
			// as idle time.
			while (!me.quit) {
				// Get a message within a timeout to allow to check also if the monitor has quit 
				// or connection is again established etc.
				if ((cmd=this.ioqtx.poll(COMMAND_POLL_INTERVAL,TimeUnit.MILLISECONDS))==null) {
					// Check the connection to detect errors
					if (this.persistentconnection) {
						// The heartbeat is refreshed only when the echo round trip succeeds, so a
						// dead persistent connection lets it go stale.
						if (echo()) heartbeat();
					} else {
						// Non-persistent mode drops the connection after 30 s without commands; a
						// later command reconnects.
						disconnect();
						heartbeat();
					}
					continue;
				}

				// Obtain a new connection within if necessary
				if (!this.persistentconnection) connect();

				// Process the command
				if (commandExecutor(cmd)) heartbeat();
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - main loop exception ["+this.serverName+"] : "+e.getLocalizedMessage());
		}

		disconnect(); // ensure connection is closed upon finishing

		SystemState.ioServersInitializedSet(ioIndex,false);
		raldabex.errorLog("ioMonitor - quit ["+this.serverName+"]");
	}
	
	// Parses a "command=value" request and dispatches it
	private boolean commandExecutor(String cmd) throws Exception {
		// Any exception, including a null from splitFileNames, becomes false.
		try { 
			// Syntax [command=options]
			int equalidx=cmd.indexOf('=');
			// Rejects both a missing "=" (-1) and an empty command name such as "=x" (0).
			if (equalidx<=0) {
				// As valid command-options string starts with the command name
				// and comprises an equal sign, reject it
				return false;
			} else {
				// Parse the command and value
				String command=cmd.substring(0, equalidx).toLowerCase();
				String value=cmd.substring(equalidx+1).trim();

				if (command.equals("exec")) {
					// exec "command" subsystem
					return exec(value);
				} else if (command.equals("get")) {
					// get the file from remote host
					String[] files=splitFileNames(value);
					return get(files[0],files[1]);
				}
				else if (command.equals("put")) {
					// Put a file into the remote host (SCP)
					String[] files=splitFileNames(value);
					return put(files[0],files[1]);
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	// Method to download a file from a remote host to the application host.
	boolean get(String source,String dest) {
		// Result goes to "<serverName>.get": the byte count, or "error", which is also written
		// when dest is outside the working directory.
		SCPClient scp=null;
		InputStream is=null;
		OutputStream os=null;
		try {
			// Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name
			// elements, so "/app2/x" is not inside "/app".
			File df=new File(dest);
			// Disallow the download of any file to outside of the raldabex directory
			if (df.getCanonicalFile().toPath().startsWith(new File(".").getCanonicalFile().toPath()))
			{
				int counter=0;
				int total=0;
				byte[] buffer;
				// Allocate buffer
				buffer= new byte[8096];

				// Download the file
				scp=connection.createSCPClient();
				os=new BufferedOutputStream(new FileOutputStream(df));
				is=new BufferedInputStream(scp.get(source));
				do {
					counter=is.read(buffer);
					if (counter>0) {
						// Write the incremental data to the output file
						os.write(buffer,0,counter);
						// Heartbeat per chunk keeps a long transfer from looking like a stalled
						// monitor.
						total+=counter;
						// Update the heartbeat
						heartbeat();
					}
				} while (counter!=-1); // a negative read value signals then end of stream
				os.flush();
				SystemState.ioWriteForced(this.serverName+".get", Integer.toString(total));
				return true;
			}
		} catch (Exception e) {
			if (Configuration.verboseLog) raldabex.errorLog("SSH get exception ["+this.serverName+"]: "+e.getMessage());
		} finally {
			// is and os are still null when the failure came before they were opened; the
			// resulting exception is swallowed here.
			try { is.close(); } catch (Exception e) {};
			try { os.close(); } catch (Exception e) {};;
		}
		SystemState.ioWriteForced(this.serverName+".get", "error");
		return false;
	}
	
	// Method to upload a file from a the application host to a remote host.
	boolean put(String source,String dest) {
		// Result goes to "<serverName>.put": the byte count, or "error".
		SCPClient scp=null;
		InputStream is=null;
		OutputStream os=null;
		SCPOutputStream scpos=null;
		try {
			// Only the local source is confined to the working directory; dest is a remote path.
			File sf=new File(source);
			// Disallow the upload of any file from outside of the raldabex directory
			if (sf.getCanonicalFile().toPath().startsWith(new File(".").getCanonicalFile().toPath()))
			{
				// dest "dir/a.txt" gives name "a.txt" in "dir"; "a.txt" (sep -1) and "/a.txt" (sep
				// 0) both give directory "".
				int sep=dest.lastIndexOf('/');
				int counter=0;
				int total=0;
				byte[] buffer;
				// Allocate buffer
				buffer= new byte[8096];

				// Upload the file
				scp=connection.createSCPClient();
				// SCP needs the size up front, so sf.length() is read before any byte is sent.
				scpos=scp.put(dest.substring(sep+1),sf.length(),dest.substring(0, Math.max(sep,0)),null);
				os=new BufferedOutputStream(scpos);
				is=new BufferedInputStream(new FileInputStream(sf));
				do {
					counter=is.read(buffer);
					if (counter>0) {
						// Write the incremental data to the output file
						os.write(buffer,0,counter);
						total+=counter;
						// Update the heartbeat
						heartbeat();
					}
				} while (counter!=-1); // a negative read value signals then end of stream
				os.flush();
				SystemState.ioWriteForced(this.serverName+".put", Integer.toString(total));
				return true;
			}
		} catch (Exception e) {
			if (Configuration.verboseLog) raldabex.errorLog("SSH put exception ["+this.serverName+"]: "+e.getMessage());
		} finally {
			try { is.close(); } catch (Exception e) {};;
			try { os.close(); } catch (Exception e) {};;
			// BufferedOutputStream.close already closes scpos; the second close is caught.
			try { scpos.close(); } catch (Exception e) {};;
		}
		SystemState.ioWriteForced(this.serverName+".put", "error");
		return false;
	}
	
	// Method to split a string into two source and destination strings.
	String[] splitFileNames(String data) {
		// Splits on unescaped spaces into {source, dest}; backslash takes the next char literally.
		// Example: "my\ file.txt out/x" gives ["my file.txt", "out/x"]. Leading spaces are
		// skipped, a single word leaves dest "", text after a second space is dropped (status -2
		// has no case), and null input returns null.
		StringBuffer source=new StringBuffer();
		StringBuffer dest=new StringBuffer();
		// status = 0 : nothing parsed yet
		// status = 1 : parsing source
		// status = 2 : parsing dest.
		// status = -1 / -2 : space after source / dest
		int status=0;
		boolean esc=false;
		try { 
			// Process each character in the string
			for (int i=0;i<data.length();i++) {
				// Get the next char
				char ch=data.charAt(i);
				// if previous char was an escape char then add the new char to
				// the existing buffer
				if (esc) {
					esc=false;
					switch(status) {
					// Intentional fall-through: an escaped first char starts the source and is
					// appended.
					case 0: status=1;
					case 1: source.append(ch); break;
					// Same fall-through for the first char of dest.
					case -1: status=2;
					case 2: dest.append(ch); break;
					}
				}
				// otherwise process the char 
				else switch (ch) {
					// Space character
					case ' ': 
						switch(status) {
						case 1: status=-1; break;
						case 2: status=-2; break;
						} break;
					// Escape char
					case '\\': esc=true; break;
					// Any other char
					default:
						// If a space was seen then status was set to -1 or -2
						// which indicate an words re-starts
						switch(status) {
						case -1: status=2; dest.append(ch); break;
						case 0: status=1; // set status to source and continue to insert the char
						case 1: source.append(ch); break;
						case 2: dest.append(ch); break;
						}
				}
			}
			String[] result={ source.toString(),dest.toString() };
			return result;
		} catch (Exception e) { }
		return null;
	}

	// Method to check the connection to determine if it is still alive.
	boolean echo() {
		// The liveness check is a remote "echo"; non-persistent mode always reports true.
		if (this.persistentconnection) {
			boolean status;
			try {
				// Open a session to check the connection
				session=connection.openSession();
				session.execCommand("echo");
				// Wait until the command exits, true unless timed out
				status=(session.waitForCondition(ChannelCondition.EXIT_STATUS, 30000) &
						ChannelCondition.TIMEOUT)==0;
			} catch (Exception e) {
				return false;
			} finally { 
				try { session.close(); } catch (Exception e) {};
			}
			// waitForCondition returns a bitmask; the TIMEOUT bit is set when no exit status
			// arrived within 30 s.
			return status;
		} else return true;
	}

	// Method to execute a system command remotely.
	boolean exec(String command) {
		// Uses the shared session/stdout/stderr fields; the single monitor loop runs one command
		// at a time.
		try {
			
			// Open a session, attach readers to the output/error streams
			// and then execute the command passed
			session=connection.openSession();
			stdout=new InputStreamReader(session.getStdout(),"UTF-8");
			stderr=new InputStreamReader(session.getStderr(),"UTF-8");
			session.execCommand(command);

			// Read stdout & stderr, set system vars
			if (!this.suppressstdout) {
				// stdout is read to the end before stderr; lines are joined with "<br>". When
				// output is suppressed it is still drained.
				StringBuffer out=new StringBuffer();
				StringBuffer err=new StringBuffer();
				String line;
				while ((line=readOutLine())!=null) {
					if (out.length()>0) out.append("<br>");
					out.append(line);
					heartbeat();
				}
				SystemState.ioWriteForced(this.serverName+".out", out.toString());
				while ((line=readErrLine())!=null) {
					if (err.length()>0) err.append("<br>");
					err.append(line);
					heartbeat();
				}
				SystemState.ioWriteForced(this.serverName+".err", err.toString());
			} else {
				// clear input streams
				while (readOutLine()!=null) ;
				while (readErrLine()!=null) ;
			}
				
			// Check the exit status for the session
			session.waitForCondition(ChannelCondition.EXIT_STATUS, 30000);
			// The exit status can still be null after the 30 s wait; "null" is then written. A
			// nonzero status still returns true.
			Integer status=session.getExitStatus();
			// Update the system status
			SystemState.ioWriteForced(this.serverName+".exec", status!=null ? Integer.toString(status) : "null");
		} catch (Exception e) {
			if (Configuration.verboseLog) raldabex.errorLog("SSH exec exception ["+this.serverName+"]: "+e.getMessage());
			SystemState.ioWriteForced(this.serverName+".exec", "error");
			return false;
		} finally {
			try { session.close(); } catch (Exception e) {};
			try { stdout.close(); } catch (Exception e) {};
			try { stderr.close(); } catch (Exception e) {};
		}

		return true;
	}
	
	// Method to read the output result of a remote command
	private String readOutLine() {
		// Returns "" for an empty line and null only when nothing was buffered and no data came
		// within 3 s or the stream ended, so a pause over 3 s ends the read.
		StringBuffer sb=new StringBuffer();
		try {
			// Read one line at a time - read all available characters.
			while (true) {
				// If there are no characters available, wait for more
				if (!stdout.ready()) {
					// Wait for more data for 3 seconds max. 
					int e=session.waitForCondition(ChannelCondition.STDOUT_DATA, 3000);
					// If no data arrived then exit.
					if ((e & ChannelCondition.STDOUT_DATA)==0) return sb.length()==0 ? null : sb.toString();
				}
				int ch1=stdout.read();
				switch (ch1) {
					case 10: return sb.toString(); // exit on a new line
					// "\r\n" endings therefore yield the same line as "\n".
					case 13: break; // remove cr's
					case -1: return sb.length()==0 ? null : sb.toString(); // exit on stream end
					default: sb.append((char)ch1);
				}
			}
		} catch (Exception e) {
		}
		// An exception gives null, which ends the caller's read loop.
		return null;
	}
	
	// Method to read the error result of a remote command
	private String readErrLine() {
		StringBuffer sb=new StringBuffer();
		try {
			// Read one line at a time - read all available characters.
			while (true) {
				// If there are no characters available, wait for more
				if (!stderr.ready()) {
					// Wait for more data for 3 seconds max. 
					int e=session.waitForCondition(ChannelCondition.STDERR_DATA, 3000);
					// If no data arrived then exit.
					if ((e & ChannelCondition.STDERR_DATA)==0) return sb.length()==0 ? null : sb.toString();
				}
				int ch1=stderr.read();
				switch (ch1) {
					case 10: return sb.toString(); // exit on a new line
					case 13: break; // remove cr's
					case -1: return sb.length()==0 ? null : sb.toString(); // exit on stream end
					default: sb.append((char)ch1);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	// Private method to establish a connection to the remote server.
	private boolean connect() throws Exception {
		// An existing connection is reused and reported as success without any check.
		try {

				// Attempt to establish a connection if no connection exist
				if (connection==null) {
					connection = new Connection(serverHost,serverPort);
					// Host key must match ~/.ssh/known_hosts via SSHutil.knownHosts; 30 s for both
					// connect and key exchange.
					connection.connect(SSHutil.knownHosts,CONNECTION_TIMEOUT,CONNECTION_TIMEOUT);

					// Query the authentication methods offered for the user
					String[] methods= connection.getRemainingAuthMethods(serverUser);
					// An empty method list is tried as "none" authentication.
					if (methods.length==0) {
						// no methods offered, try authenticating as none
						if (!connection.authenticateWithNone(serverUser)){
							raldabex.errorLog("ioMonitor - SSH password authentication failed ["+this.serverName+"]");
							try { connection.close(); } catch(Exception e) {}
							connection = null;
							return false;
						} else {
							SystemState.ioWrite(this.serverName+".connection", "online");
							return true;
						}
					} else {
						// Check all supported authentication methods one at a time
						for (int i=0;i<methods.length;i++) {
							// Methods are taken in the server's order; the first password or
							// keyboard-interactive entry decides, with no fallback to the other.
							// Other methods are skipped.
							if (methods[i].equalsIgnoreCase("password")) {
								if (!connection.authenticateWithPassword(serverUser, serverPassword)) {
									raldabex.errorLog("ioMonitor - SSH password authentication failed ["+this.serverName+"]");
									try { connection.close(); } catch(Exception e) {}
									connection = null;
									return false;
								} else {
									SystemState.ioWrite(this.serverName+".connection", "online");
									return true;
								}
							} else if (methods[i].equalsIgnoreCase("keyboard-interactive")) {
								authenticationCallback cb=new authenticationCallback();
								if (!connection.authenticateWithKeyboardInteractive(serverUser, cb)) {
									raldabex.errorLog("ioMonitor - SSH keyboard-interactive authentication failed ["+this.serverName+"]");
									try { connection.close(); } catch(Exception e) {}
									connection = null;
									return false;
								} else {
									SystemState.ioWrite(this.serverName+".connection", "online");
									return true;
								}
							}
						}

						raldabex.errorLog("ioMonitor - SSH authentication failed ["+this.serverName+"]");
						try { connection.close(); } catch(Exception e) {}
						connection = null;
						return false;
					}
				}

			return true;
		} catch (Exception e) {
			// connection may be null if the constructor threw; the close is caught.
			try { connection.close(); } catch(Exception f) {}
			raldabex.errorLog("ioMonitor - connection exception ["+this.serverName+"] - "+e.getLocalizedMessage());
			connection = null;
			return false;
		}
	}

	// Method to close a connection to the remote server.
	private void disconnect() {
		// "offline" is written only when a connection existed.
		if (connection!=null) {
			try { connection.close(); } catch (Exception e) {}
			connection=null;
			SystemState.ioWrite(this.serverName+".connection", "offline");
		}
	}
	
	// Method to initialize IO server monitor
	private void initialize() throws Exception {	
		// Enable system access
		SystemState.ioServersInitializedSet(ioIndex,true);
		// Call the user exit if defined
		try {
			// Call the user event exit 
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) { raldabex.errorLog("ioMonitor - exception in user event call: IOStartupEvent("+ioIndex+") - "+e); }
		// IOSTART[index][name]
		if (ioIndex>0) events.eventsExec("IOSTART"+(ioIndex),0,0,null);
		else events.eventsExec("IOSTART",0,0,null);
		// For ioIndex 2 and name "srv" the events are "IOSTART2" and "IOSTARTsrv"; index 0 uses
		// plain "IOSTART". The initialized flag is set before these run.
		events.eventsExec("IOSTART"+this.serverName,0,0,null);
	}

	// Method to update a heartbeat pulse
	private void heartbeat() {
		// Wall-clock milliseconds, read by whoever watches ioMonitor.heartbeat.
		me.heartbeat=System.currentTimeMillis();
	}
}
