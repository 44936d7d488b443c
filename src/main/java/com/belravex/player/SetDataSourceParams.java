/*
 * Mutable bundle of per-playback options passed with a media URL to
 * WhaleyPlayer.setDataSourceAndPlay: frame layout, start offset, end skip, parsed result info and
 * request headers. The defaults are VIDEOPATTERN_NONE, zero offsets and null references.
 * resetDataSourceParams restores four of the five, so one instance can be reused between sources.
 */
package com.belravex.player;

import com.belravex.videoParser.result.ParsedResultInfo;

import java.util.Map;

public class SetDataSourceParams {
    /**
     * Layout tags for the source frames. VIDEOPATTERN_NONE is the default and the value that
     * resetDataSourceParams restores.
     */
    public enum VideoPatterns {
        VIDEOPATTERN_NONE,
        VIDEOPATTERN_VR_SPHEROME,
        VIDEOPATTERN_VR_OCTAHEDRON,
        VIDEOPATTERN_VR_CUBE_3600V,
        VIDEOPATTERN_VR_8V,
        VIDEOPATTERN_VR_GEO_3600V,
        VIDEOPATTERN_2D,
        VIDEOPATTERN_3D_LR,
        VIDEOPATTERN_3D_UD
    }

    private VideoPatterns videoPattern = VideoPatterns.VIDEOPATTERN_NONE;
    private long startPositionMilSec = 0;
    private long skipEndMiSec = 0;
    private ParsedResultInfo resultInfo = null;
    private Map<String, String> headers = null;


    public VideoPatterns getVideoPattern() {
        return videoPattern;
    }

    public void setVideoPattern(VideoPatterns videoPattern) {
        this.videoPattern = videoPattern;
    }

    public long getStartPositionMilSec() {
        return startPositionMilSec;
    }

    public void setStartPositionMilSec(long startPositionMilSec) {
        this.startPositionMilSec = startPositionMilSec;
    }

    public long getSkipEndMiSec() {
        return skipEndMiSec;
    }

    public void setSkipEndMiSec(long skipEndMiSec) {
        this.skipEndMiSec = skipEndMiSec;
    }

    public ParsedResultInfo getResultInfo() {
        return resultInfo;
    }

    public void setResultInfo(ParsedResultInfo resultInfo) {
        this.resultInfo = resultInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Returns the pattern, both offsets and the result info to their defaults but leaves headers
     * as they were, so headers carry over when the instance is reused.
     */
    public void resetDataSourceParams() {
        videoPattern = VideoPatterns.VIDEOPATTERN_NONE;
        startPositionMilSec = 0;
        skipEndMiSec = 0;
        resultInfo = null;
    }
}
