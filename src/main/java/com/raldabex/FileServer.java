package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileServer
{
	// adds root (a file or a folder, recursively) to zout; names are relative to base, or to root when base is null
	// (a lone file then keeps its own name);
	// paths in exclude ("./logs") and the .tmp folder are skipped
	public static void zip(ZipOutputStream zout, File root, File base, String[] exclude) throws Exception
	{
		zip(zout, root, base == null ? root : base, exclude, root);
	}

	private static void zip(ZipOutputStream zout, File file, File base, String[] exclude, File root) throws Exception
	{
		// rel is taken from root, not base. It is empty only for root itself, so root is never
		// excluded.
		String rel = root.toPath().normalize().relativize(file.toPath().normalize()).toString().replace(File.separatorChar, '/');
		if (rel.length() > 0)
		{
			if (file.getCanonicalFile().equals(raldabex.TMPDIR.getCanonicalFile()))
			{
				return;
			}
			for (String x : exclude)
			{
				String path = x.trim().replace(File.separatorChar, '/');
				// An exclude entry matches with or without a leading "./".
				if (path.equals("./" + rel) || path.equals(rel))
				{
					return;
				}
			}
		}
		String name = base.toPath().normalize().relativize(file.toPath().normalize()).toString().replace(File.separatorChar, '/');
		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				zip(zout, files[i], base, exclude, root);
			}
		}
		else if (file.isFile())
		{
			// The name is empty when base is the file itself, and the file then keeps its own
			// name.
			zout.putNextEntry(new ZipEntry(name.length() > 0 ? name : file.getName()));
			Files.copy(file.toPath(), zout);
			zout.closeEntry();
		}
	}

	// bytes copied, or -1 on failure
	public static long copy(File from, File to)
	{
		try
		{
			File dir = to.getAbsoluteFile().getParentFile();
			if (dir != null)
			{
				dir.mkdirs();
			}
			try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to))
			{
				// transferTo returns the byte count. A failed mkdirs shows up as a failed open and
				// gives -1.
				return in.transferTo(out);
			}
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
