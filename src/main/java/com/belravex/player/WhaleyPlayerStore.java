/*
 * Static factory and module-wide state for the player. getPlayer, getVrPlayer and getSohuPlayer
 * each construct a new MoreTvPlayerImpl. Static fields hold the preferred backend, the state
 * receiver, the ffplay update flag and the Context. initPlayerModule acts only on its first call:
 * it reads PlayerConfigure, starts an optional ffplay library check, and starts the local HTTP
 * agent on background threads. initSecurity configures the security module separately.
 */
package com.belravex.player;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.belravex.agent.HttpAgent;
import com.belravex.agent.utils.AgentLog;
import com.belravex.libs.FfplayLibManager;
import com.belravex.player.core.MediaEventCallback;
import com.belravex.player.core.MediaPlayerType;
import com.belravex.player.core.MoreTvPlayerImpl;
import com.belravex.security.Security;

public class WhaleyPlayerStore {
	
	// ----------------------------------------------------------------- Init Module
	private static boolean isPlayerInited = false;
	private static PlayerStateSyncInterface stateSyncReciver = null;
	/**
	 * Written by the update-check thread that initPlayerModule starts, so it reads false until
	 * that check finishes or the setter is called.
	 */
	public static boolean isFfplayPlayerUpdate = false;
	private static Context mContext = null;
    private static WhaleyPlayer.PlayerTypes mHighPriorityPlayer = WhaleyPlayer.PlayerTypes.NATIVE_PLAYER; //默认native播放器优先

    /** 获取播放器
     * 在获取播放器前请先调用initPlayerModule初始化
     * */
    
	public static WhaleyPlayer getPlayer(WhaleyPlayer.PlayerTypes pType, Context context,FrameLayout backgroundLayout, MediaEventCallback callback, Rect boundary)
	{
		return new MoreTvPlayerImpl(pType, context, backgroundLayout, callback, boundary);
	}
	
	public static WhaleyPlayer getVrPlayer(Context context,FrameLayout backgroundLayout, MediaEventCallback callback, Rect boundary)
	{
		// Also overwrites the global softwarePlayerType, which changes the INSTANCE_FFPLAY check
		// in any later first call to initPlayerModule.
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_SYS_VR;
		return new MoreTvPlayerImpl(MediaPlayerType.INSTANCE_SYS_VR, context, backgroundLayout, callback, boundary);
	}
	
	public static WhaleyPlayer getSohuPlayer(Context context,FrameLayout backgroundLayout, MediaEventCallback callback, Rect boundary)
	{
		return new MoreTvPlayerImpl(WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER, context, backgroundLayout, callback, boundary);
	}

  /**
   * Only stores the preference, and false selects THRID_PARTY_PLAYER. The factories here take an
   * explicit type and never read it.
   */
  public static void setNativePlayerPriorityHigher(boolean isNativePlayerPriorityHigher)
    {
        if(isNativePlayerPriorityHigher)
            mHighPriorityPlayer = WhaleyPlayer.PlayerTypes.NATIVE_PLAYER;
        else
            mHighPriorityPlayer = WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER;
    }

  public static WhaleyPlayer.PlayerTypes getHigherPriorityPlayer()
    {
        return mHighPriorityPlayer;
    }
	
	public static void setPlayerStateReciver(PlayerStateSyncInterface reciver)
	{
		stateSyncReciver = reciver;
	}
	
	public static PlayerStateSyncInterface getPlayerStateReciver()
	{
		return stateSyncReciver;
	}
	
	public static boolean isFfplayPlayerUpdate() { 
		return isFfplayPlayerUpdate;
	}
	
	public static void setFfplayPlayerUpdate(boolean isFfplayPlayerUpdate) { 
		WhaleyPlayerStore.isFfplayPlayerUpdate = isFfplayPlayerUpdate;
	}
	
	/**
	 * init agent & ffplay library update check.
	 * */
	public static void initPlayerModule(Context context) {
		// The flag is set before any work starts, so repeat calls return at once and ignore their
		// context.
		if (isPlayerInited)
		{
             return;
		}
         
         isPlayerInited = true;
         mContext = context;
         
         // Runs checkLibraryNeedUpdate off the calling thread and stores its result in
         // isFfplayPlayerUpdate.
         if( PlayerConfigure.softwarePlayerType == MediaPlayerType.INSTANCE_FFPLAY && !PlayerConfigure.forceFFplay)
         {
 			Thread t = new Thread() {
         		
         		@Override
         		public void run() {
         			isFfplayPlayerUpdate = FfplayLibManager.getInstance(mContext).checkLibraryNeedUpdate();
         		}
         	};
         	
         	t.start();
         }
         
         new Thread("agent_Thread") {
             public void run() {
                 // Starts the agent only when the local agent is enabled and not already open,
                 // listening on HTTPSERVER_PORT_AGENT (12581 by default).
                 if (PlayerConfigure.USE_LOCAL_AGENT) {
                     AgentLog.i("agent", "server not start background & use local agent");
                     if (!HttpAgent.getInstance().IsOpen()) {
                         AgentLog.i("agent", "Agent start");
                         HttpAgent.getInstance().Start(PlayerConfigure.HTTPSERVER_PORT_AGENT);
                     }
                 }
             }
         }.start();
	}
	
	/**
	 * Init the security module with the given user ID.
	 * @param userId User ID.
	 */
    public static void initSecurity(Context context, String userId) 
    {
        Security.GetInstance().InitModule(context, 0);
        Security.GetInstance().SetUserID(userId);
    }
}
