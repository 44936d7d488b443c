/*
 * Builds a playlist as text, one line at a time with a CRLF terminator, alongside a few
 * descriptive fields; toString returns exactly the text added so far. The type starts as Unknown
 * and the live flag as true until a caller changes them.
 */
package com.belravex.agent.core;

public class M3u8File {
	
	public enum M3u8Type
	{
		Unknown,
		Index,
		Url
	}
	private String httpType = "";
	private M3u8Type m_type = M3u8Type.Unknown;
	private StringBuffer txtContent_ = new StringBuffer();
	private boolean m_bIsLive = true;
	private int retCode;
	
	public void sethttpType(String mType) {
		this.httpType = mType;
	}
	
	public String gethttpType(){
		return httpType;
	}

	public void setRetCode(int retCode){
		this.retCode = retCode;
	}
	
	public int getRetCode(){
		return retCode;
	}
	
	public void setType(M3u8Type mType)
	{
		this.m_type = mType;
	}
	
	public M3u8Type getType()
	{
		return this.m_type;
	}
	
	public void setIsLive(boolean bIsLive)
	{
		this.m_bIsLive = bIsLive;
	}
	
	public boolean isLive()
	{
		return this.m_bIsLive;
	}
	
	public void addLine(String line)
	{
		this.txtContent_.append(line + "\r\n");
	}
	
	@Override
	public String toString()
	{
		return this.txtContent_.toString();
	}
}
