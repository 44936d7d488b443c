/*
 * Mutable cue record that a decoder fills through its setters. index has a setter but no getter,
 * so readers see only the times and the text.
 */
package com.belravex.Subtitle;

/**
 * One timed cue of a subtitle: index, begin and end in ms, and its text.
 */
class TextItem {
	private int index;
	private long beginTime;
	private long endTime;
	private String textBody;

	public void setIndex(int index) {
		this.index = index;
	}
	public long getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public String getTextBody() {
		return textBody;
	}
	public void setTextBody(String textBody) {
		this.textBody = textBody;
	}
}
