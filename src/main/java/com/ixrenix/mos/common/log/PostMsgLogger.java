package com.ixrenix.mos.common.log;

import com.ixrenix.mos.config.ConfigControlCenter;

import java.util.logging.Logger;

/**
 * The client's log, through java.util.logging. Each line names the method and the account of the
 * latest call.
 */
public class PostMsgLogger {

	private static final Logger LOGGER = Logger.getLogger("com.ixrenix.mos");

	public static void logInfo(String message) {
		LOGGER.info(format("-", message));
	}

	/**
	 * 通讯错误
	 */
	public static void logCommError(String method, String message) {
		LOGGER.warning(format(method, "Communication error: " + message));
	}

	/**
	 * 业务错误
	 */
	public static void logBizError(String method, String message) {
		LOGGER.warning(format(method, "Business error: " + message));
	}

	private static String format(String method, String message) {
		return "[" + method + "][account:" + ConfigControlCenter.accountName + "] " + message;
	}
}
