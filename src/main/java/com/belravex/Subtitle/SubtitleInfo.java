/*
 * Plain holder handed to setSubtitleOne and setSubtitleTwo. Every field is public and is read and
 * written directly, with no checks.
 */
package com.belravex.Subtitle;

/**
 * One subtitle found for a cloud file: its place in the search result, delay in ms, extension,
 * description, the cloud path and hash it was found for, the local file and where it is fetched from.
 */
public class SubtitleInfo {
	public int index;
	public int delay;
	public String ext;
	public String description;
	public String bcsPath;
	public String bcsFileHash;
	public String fileName;
	public String downloadUrl;
	/** true once fileName holds the downloaded file */
	public boolean isReady;
}
