package com.cmcc.poc.event;

/**
 * 文件描述：应用升级公共事件
 */

public enum UpdateEvent {
    /**
     * Each constant is a single upgrade state and carries no data.
     */
    NONE,
    UPDATE,
    UPDATE_CHECK,//检查升级
    ON_DOWNLOADING,//更新下载中
    DOWNLOAD_FINISH,//下载完成
    UPDATE_CHECK_ERROR, //检车更新失败
    NEWEAST_VERSION,//最新版本
    NETWORK_INVALID,
    DOWNLOAD_ERROR,
    ACTIVITY_FINISH //应用升级界面关闭
}
