package com.dalvelio.ptt.pttservice.event;

/***
 * Xdm 相关事件 , UI通过进度条 返回处理结果
 *
 *
 */

public enum XdmEvent {
    /**
     * Inserting a constant in the middle shifts ordinal() of every later one.
     */
    NONE,                              		//空类型


    //Initial Status
    XDM_SYS_ERROR,							//Xdm客户端服务异常

    XDM_INIT_SUCCESS,						//Xdm客户端初始化成功

    XDM_INIT_FAILURE,                       //Xdm客户端初始化失败

    XDM_SHUTDOWN,

    //Xdm   Status
    XDM_REFRESH_DIRECTORY,                 //XDM启动以及各种refresh 前有个进度和成功
    XDM_REFRESH_PROCESSING,
    XDM_REFRESH_CANCEL,
    XDM_REFRESH_OK,
    XDM_REFRESH_FAILURE,
    XDM_CONTACT_SYNC_FINISH,
    XDM_CHANGE_NAME_SYNC,
    XDM_CHANGE_NAME_SUCCESS,
    XDM_CHANGE_NAME_FAILURE,
    XDM_CHANGE_PASSWD_SUCCESS,
    XDM_CHANGE_PASSWD_WRONG,
    XDM_CHANGE_PASSWD_FAILURE,
    /**
     * The trailing comma is allowed, so new constants can follow directly.
     */
    XDM_SYNC_OK,
}
