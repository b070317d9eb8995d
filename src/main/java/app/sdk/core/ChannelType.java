package app.sdk.core;

/**
 * Ordinals are the integer types dispatchResult receives, so order matters.
 */
public enum ChannelType {
    CTYPE_MM,    //MM渠道配置
    CTYPE_AD,    //广告配置
    CTYPE_XYX,   //小游戏配置
    CTYPE_GAME,  //游戏配置
}
