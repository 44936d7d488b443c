/*
 * Defines the integer codes a player passes to onPlayEvent along with an optional Bundle, and the
 * error codes carried in that Bundle. Event codes fall into groups by hundreds, while error codes
 * build on ERROR_PARSER_NOERROR.
 */
package com.belravex.player.core;

import android.os.Bundle;

public interface MediaEventCallback {

	/**
	 * CyberMediaPlayer sends the buffering percent under "percent" with EVENT_MEDIA_BUFFERING, and
	 * passes null with every other event except errors.
	 */
	public static final int EVENT_MEDIA_BUFFERING_START = 103;
	public static final int EVENT_MEDIA_BUFFERING = 104;
	public static final int EVENT_MEDIA_BUFFERING_END = 105;
	public static final int EVENT_MEDIA_STARTPLAY = 106;
	public static final int EVENT_MEDIA_PLAY_PAUSED = 107; 
	public static final int EVENT_MEDIA_PLAY_STOP = 108;
	/**
	 * Comes with a Bundle whose "type" holds an ERROR_ code; CyberMediaPlayer always puts
	 * ERROR_PLAYER_IO there.
	 */
	public static final int EVENT_MEDIA_PLAY_ERROR = 109;
	public static final int EVENT_MEDIA_PLAY_COMPLETE = 110;
	public static final int EVENT_MEDIA_NOT_SEEKABLE = 111;
	public static final int EVENT_MEDIA_PREPARED = 112;
	public static final int EVENT_MEDIA_SEEK_COMPLETE = 113;
	
	public static final int EVENT_PARSE_SUCCESS = 200;
	public static final int EVENT_PARSE_ERROR = 201;
	
	/**
	 * 300 and 301 are event codes, kept apart from the error codes in the 300000 range below.
	 */
	public static final int EVENT_SKIP_TITLE = 300;
	public static final int EVENT_SKIP_TAIL = 301;
	
	public static final int EVENT_PRE_LOADING = 400;
	
	public static final int EVENT_MEDIA_SIZE_CHANGED = 500;
	

	/* error */
	public static final int ERROR_PARSER_NOERROR = 300100;			//prepare准备播放
	public static final int ERROR_PARSER_UNKOWN = ERROR_PARSER_NOERROR+1;				//解析模块未知错误
	public static final int ERROR_PARSER_TIMEOUT = ERROR_PARSER_NOERROR+2;				//解析epg超时
	public static final int ERROR_PARSER_RULE = ERROR_PARSER_NOERROR+3;				//播放源不存在，播控无此类型播放源
	public static final int ERROR_PARSER_IO = ERROR_PARSER_NOERROR+4;				//解析媒资模块输入输出错误
	public static final int ERROR_PARSER_FORBIDDEN = ERROR_PARSER_NOERROR+5;				//无观看权限
	public static final int ERROR_PARSER_UNSUPPORT = ERROR_PARSER_NOERROR+6;				//视频格式暂不支持
	public static final int ERROR_PARSER_INIT_FAIL = ERROR_PARSER_NOERROR+7;				//初始化playurl模块失败（lua等资源）
	public static final int ERROR_PARSER_LUA =ERROR_PARSER_NOERROR +8;    //初始化epg需要的lua脚本失败
	public static final int ERROR_PARSER_RUNTIME =ERROR_PARSER_NOERROR +9; //解析模块，运行异常
	
	/**
	 * Player errors sit 100 above the parser ones: ERROR_PLAYER_IO is 300100 + 102 = 300202.
	 */
	public static final int ERROR_PLAYER_UNKOWN = ERROR_PARSER_NOERROR+101;			//播放模块未知错误
	public static final int ERROR_PLAYER_IO = ERROR_PARSER_NOERROR+102;      //默认错误，服务器错误，播放器底层播放失败，http请求结果非法。
	public static final int ERROR_PLAYER_INTERNAL = ERROR_PARSER_NOERROR+103;			//播放错误其他错误
	public static final int ERROR_PLAYER_EGL_INIT_FAIL= ERROR_PARSER_NOERROR+104;	//EGL初始化失败
	
	/**
	 * Literal values just past the player range, giving 300301 to 300303 for the three custom
	 * timeouts.
	 */
	public final static int ERROR_CUSTOM_TIMEOUT_GENERAL = 300301;  //上层自定义的超时，非解析层，非播放器sdk的超时，通常是整体业务超时
	public final static int ERROR_CUSTOM_TIMEOUT_PREPARE = 300302;  //疑似媒资提供商服务出问题，导致prepare失败，业务层超时
	public final static int ERROR_CUSTOM_TIMEOUT_BUFFERING = 300303;  //疑似cdn问题，导致播放过程视频卡顿
	
	
	
	/**
	 * The Bundle may be null, so check the event code before reading any key.
	 */
	public void onPlayEvent(int eventType, Bundle b);
}
