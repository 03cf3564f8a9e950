/*
 * Holds shared string constants: the SDK name and version joined into USER_AGENT, a send-node ID,
 * the UTF-8 charset name, a date-time pattern, a time-zone ID and a group-name key.
 */
package com.ixrenix.mos;

/**
 * 系统的静态变量
 */
public class PostMsgConstants {
    /** 短信模块名称 */
    public static final String SDK_NAME = "SDK_JAVA";

    /** 模块的版本号 */
    public static final String SDK_VERSION = "5.1";

    /** User-Agent信息，格式为：SDK_NAME + SDK_VERSION */
    public static final String USER_AGENT = SDK_NAME + SDK_VERSION;

    /** 发送节点标识 */
    public static final String NODE_SEND_ID = "C1_5.1";

    /** 默认的字符编码 */
    public static final String CHARSET_UTF8 = "UTF-8";

    /**
     * 日期时间格式
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String DATE_TIMEZON = "GMT+8";
    
    /**
     * 分组名称
     */
    public static final String PRODUCT_GROUP_NAME = "groupName";
    
}
