/*
 * A plain holder of two fields, both null until set; getHeadMap returns the stored map itself, so
 * changes made through it show up in later calls.
 */
package com.belravex.videoParser.result;

import java.util.HashMap;

/**
 * The parser's result for a play URL: its extension (may be null) and the headers the origin wants.
 */
public class ParsedResultInfo {

	private String curext = null;
	private HashMap<String, String> headMap = null;

	public String getCurext() {
		return curext;
	}

	public void setCurext(String curext) {
		this.curext = curext;
	}

	public HashMap<String, String> getHeadMap() {
		return headMap;
	}

	public void setHeadMap(HashMap<String, String> headMap) {
		this.headMap = headMap;
	}
}
