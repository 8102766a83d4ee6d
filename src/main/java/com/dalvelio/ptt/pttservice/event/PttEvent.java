package com.dalvelio.ptt.pttservice.event;

/***
 * PTT 相关事件 , UI通过进度条 返回处理结果
 *
 */

public enum PttEvent {
	/**
	 * Constants are grouped by phase. Inserting one in the middle shifts ordinal() of every later
	 * constant.
	 */
	NONE,                              		//空类型


	//Initial Status
	PTT_SYS_ERROR,							//PTT客户端服务异常

	PTT_INIT_SUCCESS,						//PTT客户端初始化成功

	PTT_INIT_FAILURE,                       //PTT客户端初始化失败

	PTT_SHUTDOWN,


	//Register  Status
	PTT_REGISTING, 							//PTT启动中

	PTT_REGIST_SUCCESS,						//PTT启动成功

	PTT_REGIST_FAILURE ,      				//PTT启动失败

	PTT_REGIST_TIMEOUT,

	PTT_REGIST_HEARTBEAT_FAILURE,			//心跳上报失败

	PTT_UNREGISTING,						//PTT关闭中

	PTT_UNREGIST_FINISH, 					//PTT关闭完成

	PTT_UNAUTHORIZED,                       //未授权



	//Setting Status
	PTT_POCSETTING_OPEN,

	PTT_POCSETTING_CLOSE,


	//Presence   状态  (暂留)
	PTT_PRESENCE_ONLINE,

	PTT_PRESENCE_OFFLINE,

	PTT_PRESENCE_SUBING ,

	PTT_PRESENCE_SUB_SUCCESS ,

	PTT_PRESENCE_SUB_FAILURE,

	PTT_PRESENCE_UNSUBING 	,

	PTT_PRESENCE_UNSUB_FINISH,

	PTT_PRESENCE_STATUS,


	//callid change ,clear the call's verify flag:confrimed
	PTT_ATTACH_CALLID_CHANGE,

	//Ptt Button: ptt-button clicked state
	PTT_BUTTON_DOWN,

	/**
	 * Button and Bluetooth connection states come as down/up or connect/disconnect pairs.
	 */
	PTT_BUTTON_UP,

	PTT_BLUETOOTH_BUTTON_DOWN,

	PTT_BLUETOOTH_BUTTON_UP,

	PTT_BLUETOOTH_SCO_CONNECT,     //control whether player AUDIO from bluetooth device

	PTT_BLUETOOTH_SCO_DISCONNECT,

	PTT_BLUETOOTH_SPP_CONNECT,     //control whether RES of ptt button

	PTT_BLUETOOTH_SPP_DISCONNECT

}
