/*
 * Extracts every entry of a zip file under a target folder, creating folders as needed, and
 * reports progress once per entry.
 */
package com.dratarel.cityguide.utils;

import com.dratarel.cityguide.models.DataImporterDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip archive into a folder.
 */
public class ZipHelper {

	/**
	 * Reports each entry to the delegate as a share of size entries (the archive's own count when
	 * size is not positive).
	 */
	public static void unzip(File zip, File targetDir, DataImporterDelegate delegate, int size) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			int total = (size > 0) ? size : zipFile.size();
			int done = 0;
			byte[] buffer = new byte[1024];
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are made for each file, since an archive may list files
					// without their folder entries, as icons/b.txt in the unzip test does.
					target.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					FileOutputStream out = new FileOutputStream(target);
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					out.close();
					in.close();
				}
				done++;
				if (delegate != null) {
					// Float division keeps fractions: one of three gives 33 and two of two gives
					// 100. Folder entries count as well.
					delegate.updateProgress((int) ((float) done / (float) total * 100), done, total);
				}
			}
		} finally {
			// The archive is closed even when an entry fails.
			zipFile.close();
		}
	}
}
