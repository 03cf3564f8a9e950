package com.ixrenix.mos.common.util;

/**
 * Same checks as CommonUtil, under the name some callers use.
 */
public class StringUtils {

	public static boolean isBlank(String str) {
		return CommonUtil.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return CommonUtil.isNotBlank(str);
	}
}
