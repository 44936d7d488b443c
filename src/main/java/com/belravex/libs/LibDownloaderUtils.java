/*
 * Static helpers for the library download: one unpacks a zip file into a folder, and the other
 * compares a file's MD5 with an expected value.
 */
package com.belravex.libs;

import com.belravex.player.utils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibDownloaderUtils {

	public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
		// The target folder is created first. Files already there with the same entry names are
		// overwritten.
		new File(outPathString).mkdirs();
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = inZip.getNextEntry()) != null) {
				File file = new File(outPathString, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are created for each file, since the zip may list a file without
				// its folder entry, or before it.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// ZipInputStream.read stops at the end of the current entry, so each output
					// file gets only its own bytes.
					while ((len = inZip.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			inZip.close();
		}
	}

	/**
	 * 空的md5视为校验失败
	 */
	public static boolean checkMd5(String md5, String filePath) {
		if (md5 == null || md5.length() == 0) {
			return false;
		}
		try {
			InputStream in = new FileInputStream(filePath);
			// The whole file is held in memory before it is hashed.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The comparison is case-sensitive, so md5 must use the same letter case as MD5Util's
			// output.
			return md5.equals(MD5Util.getMD5String(bytes.toByteArray()));
		} catch (Exception e) {
			return false;
		}
	}
}
