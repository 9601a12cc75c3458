/*
 * Extracts a zip archive into a directory, one entry at a time, creating folders and writing each
 * file's bytes. The path overload opens the archive and hands the stream to the stream overload.
 * The result is true only if every entry is read without an exception. Files already written stay
 * in place on failure.
 */
package Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

	public static boolean Extract(String zipFile, String outDir) {
		boolean rtn = false;
		try {
			FileInputStream is = new FileInputStream(zipFile);
			rtn = Extract(is, outDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
	
	public static boolean Extract(InputStream is, String outDir) {
		boolean ret = false;
		try {
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(is));
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[1024*4];
			
			// Appends '/' when missing, so "out" becomes "out/" and entry "a/b.txt" maps to
			// "out/a/b.txt". For "out/", lastIndexOf+1 equals the length, so nothing changes.
			if (outDir.lastIndexOf('/') + 1 < outDir.length()) {
				outDir += "/";
			}
			
			try {
				// The trailing separator keeps a sibling such as "out2" from matching the prefix
				// of "out".
				String sOutDirPath = new File(outDir).getCanonicalPath() + File.separator;
				while ((ze = zis.getNextEntry()) != null) {
					StringBuffer sbFileName = new StringBuffer();
					sbFileName.append(outDir);
					sbFileName.append(ze.getName());
					
					String sFile = sbFileName.toString();
					Util_2.Log_d("Unzip", sFile);
					// skip entries that would be written outside the output directory
					if (!new File(sFile).getCanonicalPath().startsWith(sOutDirPath)) {
						continue;
					}
					if (ze.isDirectory()) {
						File file = new File(sFile);
						file.mkdirs();
					} else {
						// Parent folders are made first, as an archive need not hold folder entries.
						Util_2.EnsureDirs(sFile);
						FileOutputStream fos = new FileOutputStream(sFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
						// read returns -1 at the end of the current entry, not the end of the
						// archive.
						while ((count = zis.read(buffer)) != -1) {
							bos.write(buffer, 0, count);
						}
						bos.flush();
						bos.close();
						fos.close();
					}
				}
				
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				zis.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
