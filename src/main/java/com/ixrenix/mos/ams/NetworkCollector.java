package com.ixrenix.mos.ams;

import com.ixrenix.mos.common.entity.Account;

/**
 * Per-account bytes written and read and I/O errors, apart for login frames (sent on a socket not
 * yet logged in).
 */
public class NetworkCollector {

	public static void writeCount(boolean isLogin, Account account, long bytes) {
		ApiInvokeCollector.add(account, counter(isLogin, "write"), bytes);
	}

	public static void readCount(boolean isLogin, Account account, long bytes) {
		ApiInvokeCollector.add(account, counter(isLogin, "read"), bytes);
	}

	public static void errorCount(boolean isLogin, Account account, long count) {
		ApiInvokeCollector.add(account, counter(isLogin, "error"), count);
	}

	private static String counter(boolean isLogin, String what) {
		return (isLogin ? "net." : "net.login.") + what;
	}
}
