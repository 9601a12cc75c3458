/*
 * Packs one file or a whole folder tree into a new zip archive. Compact splits the source into its
 * parent folder and name. ZipFiles then recurses, naming each entry relative to that parent, so
 * the archive's top level is the source's own name. The result is false if the target's folders
 * can't be made or an exception occurs.
 */
package Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {

	public static boolean Compact(String sSrcFile, String sZipFile) {
		
		Util_2.Log_d("Compact", sSrcFile);
		boolean rtn = false;
		try {
			if (Util_2.EnsureDirs(sZipFile)) {
				ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(sZipFile));
				File file = new File(sSrcFile);
				
				// For "/data/logs", folderPath is "/data/" and the name is "logs", so
				// "/data/logs/a.txt" becomes the entry "logs/a.txt".
				ZipFiles(file.getParent() + File.separator, file.getName(), outZip);
				outZip.finish();
				outZip.close();
				rtn = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	private static void ZipFiles(String folderPath, String filePath, ZipOutputStream zipOutputSteam) throws Exception {
		
		if (zipOutputSteam == null) {
			return;
		}
		
		File file = new File(folderPath + filePath);
		if (file.isFile()) {
			ZipEntry zipEntry = new ZipEntry(filePath);
			FileInputStream inputStream = new FileInputStream(file);
			zipOutputSteam.putNextEntry(zipEntry);
			int len;
			byte[] buffer = new byte[4096];
			
			while ((len = inputStream.read(buffer)) != -1) {
				zipOutputSteam.write(buffer, 0, len);
			}
			inputStream.close();
			
			zipOutputSteam.closeEntry();
		} else {
			String fileList[] = file.list();
			
			//添加是否为空文件夹
			if (fileList.length <= 0) {
				// A name ending in the separator marks a directory entry, which keeps an empty
				// folder in the archive.
				ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
				zipOutputSteam.putNextEntry(zipEntry);
				zipOutputSteam.closeEntry();			
			}
			
			for (int i = 0; i < fileList.length; i++) {
				ZipFiles(folderPath, filePath + File.separator + fileList[i], zipOutputSteam);
			}
		}
	}

}
