package com.raldabex;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.ServerHostKeyVerifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to open a connection to a remote SSH host
 * and upload files to it.
 */
 
class SSHutil {
	/**
	 * Unlike SSH this holds no queue; the caller keeps the returned Connection and calls
	 * put/disconnect.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	// Connection info
	private String serverPassword = null;
	private Connection connection = null;
	// Accepts only a host key listed for the host in ~/.ssh/known_hosts, the file that ssh reads ([host]:port off port 22)
	static final ServerHostKeyVerifier knownHosts=(host,port,algorithm,key) ->
		new KnownHosts(new File(System.getProperty("user.home"),".ssh/known_hosts")).verifyHostkey(port==22 ? host : "["+host+"]:"+port,algorithm,key)==KnownHosts.HOSTKEY_IS_OK;

	// Authentication callback - used internally by the SSH connection method.
	private class authenticationCallback implements InteractiveCallback
	{
		@Override
		public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
		    String [] ret = new String[numPrompts];

		    if (numPrompts == 1) {
		        ret[0]=serverPassword;
		    }
		    return ret;
		}
	}

	
	// Method to establish a connection to a remote server
	Connection connect(String host,int port,String user, String password) throws Exception {
		// Every failure returns null instead of throwing. The field keeps the connection, so
		// disconnect() closes it.
		try {
			// Create the connection object and specify the SSH port to connect to.
			connection = new Connection(host,port);
			// knownHosts reads known_hosts on every verification, so edits apply to the next
			// connect.
			connection.connect(knownHosts,CONNECTION_TIMEOUT,CONNECTION_TIMEOUT);

			// Query the authentication methods offered for the user
			String[] methods= connection.getRemainingAuthMethods(user);
			if (methods.length==0) {
				// no methods offered, try authenticating as none
				if (!connection.authenticateWithNone(user)){
					if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed ["+host+"]");
					try { connection.close(); } catch(Exception e) {}
					return null;
				} else return connection;
			} else {
				// Check all supported authentication methods one at a time
				for (int i=0;i<methods.length;i++) {
					if (methods[i].equalsIgnoreCase("password")) {
						if (!connection.authenticateWithPassword(user, password)) {
							if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed ["+host+"]");
							try { connection.close(); } catch(Exception e) {}
							return null;
						} else return connection;
					} else if (methods[i].equalsIgnoreCase("keyboard-interactive")) {
						// Set before authenticating because the callback reads the field; a null
						// password throws here and yields null.
						serverPassword=new String(password);
						authenticationCallback cb=new authenticationCallback();
						if (!connection.authenticateWithKeyboardInteractive(user, cb)) {
							if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH keyboard-interactive authentication failed ["+host+"]");
							try { connection.close(); } catch(Exception e) {}
							return null;
						} else return connection;
					}
				}

				if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH authentication failed ["+host+"]");
				try { connection.close(); } catch(Exception e) {}
				return null;
			}
		} catch (Exception e) {
			try { connection.close(); } catch(Exception f) {}
			if (Configuration.verboseLog) raldabex.errorLog("SSHutil - connection exception ["+host+"] - "+e.getLocalizedMessage());
			return null;
		} 
	}
	
	// Method to disconnect from a remote server
	void disconnect() {
		if (connection!=null) {
			try { connection.close(); } catch (Exception e) {}
			connection=null;
		}
	}
	
	// Uploads a local file to the remote host, true if all bytes were sent
	boolean put(String source,String dest) {
		// True only when the bytes sent equal the file length; a source outside the working
		// directory returns false without a log entry.
		SCPClient scp=null;
		InputStream is=null;
		OutputStream os=null;
		SCPOutputStream scpos=null;
		try {
			File sf=new File(source);
			// Disallow the upload of any file from outside of the raldabex directory
			if (sf.getCanonicalFile().toPath().startsWith(new File(".").getCanonicalFile().toPath()))
			{
				int sep=dest.lastIndexOf('/');
				int counter=0;
				int total=0;
				byte[] buffer;
				// Allocate buffer
				buffer= new byte[8096];

				// Upload the file
				scp=connection.createSCPClient();
				// "dir/a.txt" uploads "a.txt" into "dir"; a dest without "/" uses directory "".
				scpos=scp.put(dest.substring(sep+1),sf.length(),dest.substring(0, Math.max(sep,0)),null);
				os=new BufferedOutputStream(scpos);
				is=new BufferedInputStream(new FileInputStream(sf));
				do {
					counter=is.read(buffer);
					if (counter>0) {
						// Write the incremental data to the output file
						os.write(buffer,0,counter);
						total+=counter;
					}
				} while (counter!=-1); // a negative read value signals then end of stream
				os.flush();
				// sf.length() is read again here, so a file whose size changed during the upload
				// reports false.
				return (total==sf.length());
			} else return false;
		} catch (Exception e) {
			if (Configuration.verboseLog) raldabex.errorLog("SSHutil - put exception - "+e.getLocalizedMessage());
		} finally {
			try { is.close(); } catch (Exception e) {};;
			try { os.close(); } catch (Exception e) {};;
			try { scpos.close(); } catch (Exception e) {};;
		}
		return false;
	}

}
