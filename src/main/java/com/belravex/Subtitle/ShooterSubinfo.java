/*
 * Holds one subtitle search result: a description, a delay, the preferred extension, a file hash
 * and the candidate files, each an extension with its download link. SubtitleManager compares
 * getExt with each FileInfo's ext to choose the link to fetch.
 */
package com.belravex.Subtitle;

import java.util.ArrayList;

class ShooterSubinfo {

	private String desctribe;
	private int delay;
	private String ext;
	private String fileHash;
	/**
	 * Starts empty so addFile works without setFiles; getFiles hands out this same list object,
	 * not a copy.
	 */
	private ArrayList<FileInfo> files =  new ArrayList<FileInfo>();

	static public class FileInfo{
		public  String ext;
		public  String link;	
		
		FileInfo(String ext, String link)
		{
			this.ext = ext;
			this.link = link;
		}
		
		public String toString()
		{
			return  "ext: " + ext + " link: " + link;
		}
	}
	
	public String getDesctribe() {
		return desctribe;
	}
	public void setDesctribe(String desctribe) {
		this.desctribe = desctribe;
	}
	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public ArrayList<FileInfo> getFiles() {
		return files;
	}
	
	public void addFile(String ext, String link) {
		this.files.add(new FileInfo(ext, link));
	}

	public void setFiles(ArrayList<FileInfo> files) {
		this.files = files;
	}
	
	public String toString()
	{
		return "desctribe: " + desctribe + " delay: " + delay + " files: " + files;
	}

	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public String getFileHash() {
		return fileHash;
	}
	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}


}
