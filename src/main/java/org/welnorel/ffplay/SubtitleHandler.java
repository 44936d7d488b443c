/*
 * Process-wide singleton that takes parsed subtitle lines with a type code and passes both to
 * EventHandler.setSubtitle, while also recording a line in the static mLocalLine.
 */
package org.welnorel.ffplay;

import android.widget.TextView;

public class SubtitleHandler {


    private static TextView mLocalTextView;
    private static String mLocalLine;

    private static SubtitleHandler sInstance;

    private SubtitleHandler() {
    }

    public static SubtitleHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SubtitleHandler();
        }
        return sInstance;
    }

    public void onParse(int subType,String line){
        if (mLocalLine == null || mLocalLine.equals(line)) {
            mLocalLine = line;
        }

        EventHandler.getInstance().setSubtitle(subType, line);
    }
    
}
