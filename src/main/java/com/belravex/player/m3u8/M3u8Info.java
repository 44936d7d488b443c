/*
 * Parses playlist text into either a master playlist (M3u8Index) or a media segment list
 * (M3u8Url). It then sends counting, copying, resetting, removal and output to whichever list the
 * detected type selects. The tags seen decide the type: a #EXT-X-STREAM-INF line makes it an index
 * and an #EXTINF line a segment list, and the last such tag wins. Relative entry lines are
 * resolved against the location the text came from.
 */
package com.belravex.player.m3u8;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class M3u8Info {

    static final String TAG = "M3u8Info";
	
    public static final String M3u8_PreFix = "#EXTM3U";
    public static final int M3u8_Type_Unknown = -1;
    public static final int M3u8_Type_Index = 1;
    public static final int M3u8_Type_Url = 2;
    public static final String Content_Type = "application/octet-stream";
    //type 1:index   2: url
    public int M3u8_type = M3u8_Type_Unknown;

    public M3u8Index m3u8Index_ = null;
    public M3u8Url   m3u8Url_ = null;

    /**
     * Rebuilt on each parse from the lines seen, with a tag line joined straight to the URI line
     * that follows it, without a line break.
     */
    private StringBuffer txtContent_;

    public M3u8Info()
    {
        txtContent_ = new StringBuffer();
        M3u8_type = M3u8_Type_Unknown;
        m3u8Index_ = new M3u8Index();
        m3u8Url_ = new M3u8Url();
    }

    /**
     * Text that does not start with #EXTM3U is skipped, and the count for the earlier type is
     * returned. Parsed entries are appended to whatever the lists already hold, because nothing
     * here clears them. The return is the item count of the detected type, or 0 if neither tag
     * appeared.
     */
    public int ParserString(String m3u8Str,String location) throws IOException
    {
        Log.i(TAG,"ParserString =======>");
    	if ( m3u8Str.startsWith(M3u8_PreFix) ) {
    		txtContent_.delete(0, txtContent_.length());
            StringReader sr = new StringReader(m3u8Str);
            BufferedReader br = new BufferedReader(sr);

            String tmp = br.readLine();
            // Starts as live, and only an #EXT-X-ENDLIST line turns it off.
            m3u8Url_.bIsLive_ = true;
            M3u8_type = M3u8_Type_Unknown;

		    // -1 means no media sequence has been seen. Once set, each following segment takes the
		    // next number.
		    long seqTmp = -1;			
		    while (tmp != null)
		    {
			double t = 0;	
            Log.i(TAG," =======>tmp:" + tmp);

            	if ( tmp.startsWith("#EXT-X-TARGETDURATION") ) {
            		m3u8Url_.maxDuration = Utils.StringToInt(tmp.substring( tmp.indexOf("#EXT-X-TARGETDURATION") ));
            	} else if ( tmp.startsWith("#EXT-X-STREAM-INF") ) {
            		M3u8_type = M3u8_Type_Index;
            		// A STREAM-INF line without BANDWIDTH= makes indexOf return -1 and substring
            		// throw. Otherwise, the text from BANDWIDTH= to the end of the line goes to
            		// Utils.StringToInt.
            		int band = Utils.StringToInt(tmp.substring( tmp.indexOf("BANDWIDTH=") ));
            		txtContent_.append(tmp);
            		// The URI is read ahead here, so the readLine at the bottom of the loop moves
            		// past it. A blank, missing or '#' line in this place adds no variant, and a
            		// tag there is not interpreted.
            		tmp = br.readLine();
                    if ( !((tmp == null)||(tmp.equals(""))||(tmp.startsWith("#")))){
                        if (tmp.startsWith("http://") || tmp.startsWith("https://")) {
                        } else {
							if (tmp.startsWith("/")) {
								String preUrl = location.substring(0, location.indexOf("/", 8));
								tmp = preUrl + tmp;
							}else{
								String preUrl = location.substring(0, location.lastIndexOf("/") + 1);
								tmp = preUrl + tmp;
							}
                        }
                        m3u8Index_.AddItem(tmp,band);
					}

            	} else if ( tmp.startsWith("#EXTINF:") ) {
            		M3u8_type = M3u8_Type_Url;
                    // The text after the first colon, still with its comma and any title, goes to
                    // Utils.StringToDouble. A bare "#EXTINF:" splits into one part, adds no
                    // segment and leaves the next line for the loop.
                    String[] tList = tmp.split(":");

                    if ( tList.length > 1  ) {
                    	t = Utils.StringToDouble(tList[1]);
                    	txtContent_.append(tmp);
                		tmp = br.readLine();
                        if ( !((tmp == null)||(tmp.equals(""))||(tmp.startsWith("#")))){
                            if (tmp.startsWith("http://") || tmp.startsWith("https://")) {
                            } else {
								if (tmp.startsWith("/")) {
									String preUrl = location.substring(0, location.indexOf("/", 8));
									tmp = preUrl + tmp;
								} else {
									String preUrl = location.substring(0, location.lastIndexOf("/") + 1);
									tmp = preUrl + tmp;
								}
                            }
                		    // Once a media sequence has been seen, segments are numbered upward
                		    // from it, so 100 gives 100, 101, 102. Without one, items keep
                		    // sequence -1.
                		    if (seqTmp != -1) {
								m3u8Url_.AddItem(tmp, t, seqTmp);
								seqTmp++;
							    } else {
								m3u8Url_.AddItem(tmp, t);
                            }
                		} else {
							Log.i(TAG,"============ get err : " + tmp);
                        }		
                    }

            	} else if ( tmp.indexOf("#EXT-X-ENDLIST") != -1 ) {
            		m3u8Url_.bIsLive_ = false;
            	} else if ( tmp.indexOf("#EXT-X-MEDIA-SEQUENCE:") != -1 ){  //cdn切片状态
                    // seqTmp becomes 0 first. If no number follows the colon, or parsing throws
                    // NumberFormatException, numbering still starts, from 0.
                    seqTmp = 0;
					String[] tList = tmp.split(":");
			    if ( tList.length>1  ) {		
				    try {
                        seqTmp = Utils.StringToLong(tList[1]);
				    } catch (NumberFormatException e) {
                        e.printStackTrace();
				    }
                    }
               }

               // tmp can be null here when a tag was the last line, since the branches above read
               // ahead.
               if ( tmp != null ){
                 txtContent_.append(tmp+"\r\n");
    			}

		    tmp = br.readLine();
    		
    		}
    	}
        Log.i(TAG,"ParserString end=======>");

        if ( M3u8_type == M3u8_Type_Index ) {
        	return m3u8Index_.list_.size();
        }
        else if ( M3u8_type == M3u8_Type_Url ) {
        	// For a segment list, the total duration is rebuilt from the items before the count is
        	// returned.
        	m3u8Url_.ReCalcDuration();
        	return m3u8Url_.list_.size();
        }
        return 0;
    }
    
    public int ItemCount() 
    {
    	int ret = 0;
        if ( M3u8_type == M3u8_Type_Index ) {
        	ret = m3u8Index_.list_.size();
        }
        else if ( M3u8_type == M3u8_Type_Url ) {
        	ret = m3u8Url_.list_.size();
        }
        return ret;
    }
    
    public boolean IsLive()
    {
    	// A master playlist, like an unknown type, always reports not live.
    	boolean ret = false;
    	if ( M3u8_type == M3u8_Type_Url ) {
    		ret = m3u8Url_.bIsLive_;
    	}
    	return ret;
    }

    /**
     * Only the list of the current type is copied, and the other list and txtContent_ start empty
     * in the copy. maxDuration goes back to -1, because M3u8Url.Clone does not carry it.
     */
    public M3u8Info Clone()
    {
    	M3u8Info ret = new M3u8Info();
    	ret.M3u8_type = M3u8_type;
    	if ( M3u8_type == M3u8_Type_Index ) {
    		ret.m3u8Index_ = m3u8Index_.Clone();
    	} else if ( M3u8_type == M3u8_Type_Url ) {
    		ret.m3u8Url_ = m3u8Url_.Clone();
    	}
    	return ret;
    }
    
    public void Reset()
    {
        // Only the current type's list is cleared before the type becomes unknown, so an unknown
        // type clears nothing.
        if ( M3u8_type == M3u8_Type_Index ) {
    		m3u8Index_.Reset();
    	} else if ( M3u8_type == M3u8_Type_Url ) {
    		m3u8Url_.Reset();
    	}
    	M3u8_type = M3u8_Type_Unknown;
    }
    
    public void RemoveItem(String url)
    {
        if ( M3u8_type == M3u8_Type_Index ) {
    		m3u8Index_.RemoveItem(url);
    	} else if ( M3u8_type == M3u8_Type_Url ) {
    		m3u8Url_.RemoveItem(url);
    	}
    }

    @Override
    public String toString()
    {
    	String ret = "";
        if ( M3u8_type == M3u8_Type_Index ) {
    		ret = m3u8Index_.toString();
    	} else if ( M3u8_type == M3u8_Type_Url ) {
    		// Live and ended lists are written the same way here, and M3u8Url.toString decides
    		// whether to add ENDLIST.
    		if ( m3u8Url_.bIsLive_ == false ){
    			ret = m3u8Url_.toString();
    		}else {
    			ret = m3u8Url_.toString();
    		}
    	}
        return ret;
    }

    public void print()
    {
        if ( M3u8_type == M3u8_Type_Index ) {
    		m3u8Index_.print();
    	} else if ( M3u8_type == M3u8_Type_Url ) {
    		if ( m3u8Url_.bIsLive_ == false ){
    			m3u8Url_.print();
    		}else {
    			m3u8Url_.print();
    		}

        }
    }
}
