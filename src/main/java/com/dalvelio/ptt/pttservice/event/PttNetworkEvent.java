package com.dalvelio.ptt.pttservice.event;

/***
 * Network 状态相关事件 
 *
 */

public enum PttNetworkEvent {
	/**
	 * NONE is the empty value, separate from DISABLE.
	 */
	NONE,                              		//空类型
	DISABLE,                				//Network Disable
	ABLE,									//Network Able
}
