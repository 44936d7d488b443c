/*
 * Carries the package URL and its expected MD5 from the library manager to the downloader.
 */
package com.belravex.libs;

public class LibInformation {
	public String url;
	/* 32位小写十六进制，由下载时的Content-MD5头给出 */
	public String md5;
}
