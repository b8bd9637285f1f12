/*
 * Loads a file's whole contents into memory at construction, trying the file on disk first, then a
 * plugin's directory for paths under www, and finally the matching entry in raldabex.jar. Plugin
 * mappings sit in a static table filled by registerWwwDir, and the jar is opened once, lazily, and
 * shared by all instances. Callers read the cached bytes and the modification time of whichever
 * source supplied them.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

public class RaldabexFile {
	/**
	 * Stays null for directories, for paths no source could supply, and after any load failure.
	 */
	private byte[] theData = null;
	private File theFile;
	private long lastModified;
	private static File jf = new File("raldabex.jar");
	private static String basePath;
	private static JarFile jar = null;

	/**
	 * Maps the first path segment under www to a plugin directory name; null until the first
	 * registration.
	 */
	private static Hashtable<String,String> pluginsWwwDirs = null;

	private static String wwwCanonicalPath = null;

	public RaldabexFile(File root, String name) {
		File file;
		if (name == null)
			file = root;
		else
			file = new File(root, name);
		RaldabexFileInternal(root, file, name);
	}

	public RaldabexFile(String root, String name) {
		File rootFile = new File(root);
		File file;
		if (name == null)
			file = rootFile;
		else
			file = new File(rootFile, name);
		RaldabexFileInternal(rootFile, file, name);
	}

	/**
	 * Any exception while loading, including a name that has no jar entry, resets both the file
	 * and the data to null.
	 */
	private void RaldabexFileInternal(File root, File file, String name) {
		theFile = file;
		if (!theFile.isDirectory()) {
			try {
				if (theFile.canRead()) { 
					try (DataInputStream fis = new DataInputStream(
							new BufferedInputStream(new FileInputStream(theFile)))) {
						theData = new byte[(int) theFile.length()];
						fis.readFully(theData);
					}
					lastModified = theFile.lastModified();
					return;
				} else {
					// files under www/<key>/ may be provided by a plugin's www directory
					if (pluginsWwwDirs != null) {
						if (wwwCanonicalPath == null)
							wwwCanonicalPath = new File("www").getCanonicalPath();
						String fcp = file.getCanonicalPath();
						if (fcp.startsWith(wwwCanonicalPath)) {
							// The key is the first segment after www; a file lying directly in www
							// has no further separator and is skipped.
							int sep = fcp.indexOf(File.separatorChar, wwwCanonicalPath.length() +1);
							if (sep > 0) {
								String key = fcp.substring(wwwCanonicalPath.length() +1, sep);
								String to = pluginsWwwDirs.get(key);
								if (to != null) {
									StringBuffer sb = new StringBuffer(fcp);
									// When the www path ends in www, inserting three characters
									// before its end turns, for example, /app/www/img/a.png with
									// img mapped to p into /app/plugins/p/www/img/a.png.
									sb.insert(wwwCanonicalPath.length() -3, "plugins" + File.separatorChar + to + File.separatorChar);
									File redirectedFile = new File(sb.toString());
									if (redirectedFile.canRead()) { 
										try (DataInputStream fis = new DataInputStream(
												new BufferedInputStream(new FileInputStream(redirectedFile)))) {
											theData = new byte[(int) redirectedFile.length()];
											fis.readFully(theData);
										}
										lastModified = redirectedFile.lastModified();
										return;
									}
								}
							}
						}
					}

					// fall back to the copy packaged in the jar
					jarInit();
					// The entry name is the root's path relative to the jar's directory, plus the
					// name, with backslashes turned into slashes; roots outside that directory
					// leave the data null.
					if (root.getAbsolutePath().startsWith(basePath)) {
						StringBuffer sb = new StringBuffer(root.getAbsolutePath().substring(basePath.length()+1));
						if (name != null) {
							if (!name.startsWith("/"))
								sb.append("/");
							sb.append(name);
						}
						JarEntry e = jar.getJarEntry(sb.toString().replace('\\', '/'));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						byte[] buffer = new byte[4096];
						int read=0;
						try (InputStream is = jar.getInputStream(e)) {
							while((read = is.read(buffer)) != -1){
								baos.write(buffer, 0, read);
							}
						}

						if (baos.size() > 0)
							theData = baos.toByteArray();
						else
							theData = new byte[0];
						// Jar entries take the jar file's own modification time.
						lastModified = jf.lastModified();
						return;
					}
				}
			}

			catch(Exception e) { theFile = null; theData = null; }
		}
	}

	public byte[] getBytes() {

		return theData;

	}

	public File getFile() {
		return theFile;
	}

	public String getName() {
		return theFile.getName();
	}

	public long lastModified() {
		return lastModified;
	}

	static void registerWwwDir(String from, String to) {
		if (pluginsWwwDirs == null)
			pluginsWwwDirs = new Hashtable<String,String> ();
		pluginsWwwDirs.put(from,to);
	}

	/**
	 * Returns the registered plugin www directories that exist on disk, or null when none are
	 * registered or listing fails.
	 */
	static Vector<File> getPluginsWwwDirs () {
		try {
			if (pluginsWwwDirs != null) {
				Vector<File> v = new Vector<File>();
				for (Enumeration<String> e = pluginsWwwDirs.keys(); e.hasMoreElements() ;)  {
					String key = e.nextElement();
					File dir = new File("plugins" + File.separator + pluginsWwwDirs.get(key) + File.separator + "www" + File.separator + key);
					if (dir.isDirectory())
						v.add(dir);
				}
				return v;
			}
			return null;
		} catch (Exception e) { return null; }
	}
	
	/**
	 * Synchronized so concurrent first loads open the jar and set its base path only once.
	 */
	private static synchronized void jarInit() throws Exception{
		if (jar == null) {
			jar = new JarFile(jf, false, ZipFile.OPEN_READ);
			basePath = jf.getCanonicalFile().getParent();
		}
	}
}
