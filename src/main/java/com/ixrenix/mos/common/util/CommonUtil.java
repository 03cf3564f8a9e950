package com.ixrenix.mos.common.util;

import java.util.regex.Pattern;

/**
 * String and address checks shared by the client.
 */
public class CommonUtil {

	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	// null, empty or only whitespace
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 是否为点分十进制的IPv4地址
	 */
	public static boolean isIP(String ip) {
		return ip != null && IPV4.matcher(ip).matches();
	}
}
