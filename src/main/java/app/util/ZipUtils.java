/*
 * Builds and extracts zip archives with java.util.zip. zipFiles adds each listed file or folder
 * through the recursive addToZip, naming entries relative to the item's own parent folder. unzip
 * walks an archive's entries and recreates files and folders under a target directory, resolving
 * each name through entryFile. The methods keep no state, and errors propagate as exceptions.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{

	public static void zipFiles(List<String> fileNames, String outZip) throws Exception
	{
		File zipFile = new File(outZip);
		// Creates missing folders above the archive so the FileOutputStream can open it.
		File parentDir = zipFile.getAbsoluteFile().getParentFile();
		if (!parentDir.exists())
		{
			parentDir.mkdirs();
		}
		ZipOutputStream zipOutputSteam = new ZipOutputStream(new FileOutputStream(outZip));
		Iterator<String> iterator = fileNames.iterator();
		while (iterator.hasNext())
		{
			String fileName = iterator.next();
			File tempFile = new File(fileName);
			// Entry names start at the item itself: /data/a/x.txt is stored as x.txt, and folder
			// /data/a/dir as dir followed by its relative contents.
			addToZip(tempFile.getParent() + File.separator, tempFile.getName(), zipOutputSteam);
		}
		zipOutputSteam.finish();
		zipOutputSteam.close();
	}

	public static void unzip(String zipFileName, String targetDir) throws Exception
	{
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileName));
		ZipEntry zipEntry;
		String szName = "";
		while ((zipEntry = inZip.getNextEntry()) != null)
		{
			szName = zipEntry.getName();
			// A trailing separator also marks a folder; its last character is cut before creating
			// it, so dir/ becomes dir.
			if (zipEntry.isDirectory() || szName.endsWith(File.separator))
			{
				szName = szName.substring(0, szName.length() - 1);
				File folder = entryFile(targetDir, szName);
				folder.mkdirs();
			} else
			{
				File newFile = entryFile(targetDir, szName);
				File parentDir = new File(newFile.getParent());
				if (!parentDir.exists())
				{
					parentDir.mkdirs();
				}
				newFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				byte[] buffer = new byte[1024];
				// read returns -1 at the end of the current entry, not of the archive, so each
				// file receives only its own bytes.
				while ((len = inZip.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
					fos.flush();
				}
				fos.close();
			}
		}
		inZip.close();
	}

	private static File entryFile(String targetDir, String name) throws IOException
	{
		// Both paths are canonicalized so .. segments are resolved before comparing; an entry such
		// as ../x lands outside the target and throws.
		File base = new File(targetDir + File.separator).getCanonicalFile();
		File out = new File(targetDir + File.separator + name);
		File canon = out.getCanonicalFile();
		String basePath = base.getPath();
		// The appended separator keeps a sibling folder such as target2 from passing as inside
		// target.
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		if (!canon.equals(base) && !canon.getPath().startsWith(basePath))
		{
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}
		return out;
	}

	private static void addToZip(String path, String srcFile, ZipOutputStream zipOutputSteam) throws Exception
	{
		if (zipOutputSteam == null)
			return;
		File file = new File(path + srcFile);
		if (!file.exists())
			return;
		if (file.isFile())
		{
			// The entry name is the path relative to the starting parent, joined with
			// File.separator through the recursion.
			ZipEntry zipEntry = new ZipEntry(srcFile);
			FileInputStream inputStream = new FileInputStream(file);
			zipOutputSteam.putNextEntry(zipEntry);
			int len;
			byte[] buffer = new byte[4096];
			while ((len = inputStream.read(buffer)) != -1)
			{
				zipOutputSteam.write(buffer, 0, len);
			}
			inputStream.close();
			zipOutputSteam.closeEntry();
		} else
		{
			String[] subFiles = file.list();
			// An empty folder gets its own entry ending in a separator, since otherwise it would
			// leave nothing in the archive.
			if (subFiles.length <= 0)
			{
				ZipEntry zipEntry = new ZipEntry(srcFile + File.separator);
				zipOutputSteam.putNextEntry(zipEntry);
				zipOutputSteam.closeEntry();
			}
			for (int i = 0; i < subFiles.length; i++)
			{
				addToZip(path, srcFile + File.separator + subFiles[i], zipOutputSteam);
			}
		}
	}
}
