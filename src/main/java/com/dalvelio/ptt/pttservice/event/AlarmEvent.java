package com.dalvelio.ptt.pttservice.event;

/***
 *  Alarm 事件类型
 *
 */

public enum AlarmEvent {
	/**
	 * NONE is the empty value, and ALARM_HEARTBEAT is the only real alarm type.
	 */
	NONE,                                   //空类型

	ALARM_HEARTBEAT,						//Alarm 到期通知心跳
}
