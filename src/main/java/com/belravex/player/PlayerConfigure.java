package com.belravex.player;

import com.belravex.player.core.MediaPlayerType;

public class PlayerConfigure
{
    public static boolean USE_LOCAL_AGENT = true;
    /* local agent中缓存流大小，单位：字节，默认512KB */
    public static long LOCAL_AGENT_BUFFER_SIZE = 512 * 1024;
    public static int HTTPSERVER_PORT_AGENT = 12581;
    /**
     * initPlayerModule reads this once; getVrPlayer overwrites it with INSTANCE_SYS_VR.
     */
    public static MediaPlayerType softwarePlayerType = MediaPlayerType.INSTANCE_NONE;
    public static boolean forceFFplay = false;

}
