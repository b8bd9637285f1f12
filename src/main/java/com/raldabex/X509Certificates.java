/*
 * checkCert reports whether the keystore file holds a key for a server name.
 * generateSelfSignedCert adds one by running the JDK's keytool on the same file with the same
 * password.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

// the server's certificates, kept in one keystore file
public class X509Certificates
{
	/**
	 * Relative path, resolved against the working directory.
	 */
	static final File KEYSTORE = new File("raldabex.keystore");
	static final char[] PASSWORD = "raldabex".toCharArray();

	static KeyStore load() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE))
		{
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	public static boolean checkCert(String serverName)
	{
		try
		{
			// The alias is lowercased here and in generateSelfSignedCert, so the two agree. Any
			// load error, such as a missing or unreadable store, gives false.
			return KEYSTORE.isFile() && load().isKeyEntry(serverName.toLowerCase());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static void generateSelfSignedCert(String serverName)
	{
		try
		{
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			String pw = new String(PASSWORD);
			// RSA 2048-bit key valid for 3650 days, with the name as CN and as DNS subject
			// alternative name; keytool creates the store when it is absent and fails when the
			// alias already exists.
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", serverName.toLowerCase(), "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=" + serverName, "-ext", "SAN=dns:" + serverName, "-storetype", "PKCS12",
					"-keystore", KEYSTORE.getPath(), "-storepass", pw, "-keypass", pw).redirectErrorStream(true).start();
			// Draining the merged output keeps keytool from stalling on a full pipe before
			// waitFor.
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0)
			{
				raldabex.errorLog("Self-signed SSL certificate not generated for server name:[" + serverName + "]");
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("Self-signed SSL certificate not generated for server name:[" + serverName + "] - " + e);
		}
	}
}
