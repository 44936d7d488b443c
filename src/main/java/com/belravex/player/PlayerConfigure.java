/*
 * Mutable static settings shared across the player module. WhaleyPlayerStore.initPlayerModule
 * reads them during its first call, so assign them before calling it.
 */
package com.belravex.player;

import com.belravex.player.core.MediaPlayerType;

public class PlayerConfigure
{
    public static boolean USE_LOCAL_AGENT = true;
    /* local agent中缓存流大小，单位：字节，默认512KB */
    public static long LOCAL_AGENT_BUFFER_SIZE = 512 * 1024;
    public static int HTTPSERVER_PORT_AGENT = 12581;
    public static MediaPlayerType softwarePlayerType = MediaPlayerType.INSTANCE_NONE;
    /**
     * When true, initPlayerModule skips the background ffplay library update check even though
     * INSTANCE_FFPLAY is selected.
     */
    public static boolean forceFFplay = false;
    /* ffplay库升级包(zip, 内含libffmpeg.so与libffplay.so)的下载地址，由应用设置 */
    public static String FFPLAY_LIB_URL = null;
    /* 字幕搜索服务地址 (subtitle search service) */
    public static String SUBTITLE_SEARCH_URL = "https://www.shooter.cn/api/subapi.php";
    /* 云存储下载地址 (cloud download API, method/access_token/path are appended) */
    public static String CLOUD_DOWNLOAD_URL = "https://d.pcs.baidu.com/rest/2.0/pcs/file";

}
