package app.sdk.core;

/**
 * Ordinals are the integer results dispatchResult receives, so order matters.
 */
public enum ResultCode {
    SUCCESS,                  //成功
    FAIL_TASKING,             //正在获取中
    FAIL_EXPIRES,             //已过期
    FAIL_NET,                 //网络错误
    FAIL_CONNECT_ERROR,       //连接错误
    FAIL_CONFIG_ERROR,        //配置有误
    FAIL_APIGET,              //API获取失败
    FAIL_DEBUG,
    FAIL_ADFLAG
}
