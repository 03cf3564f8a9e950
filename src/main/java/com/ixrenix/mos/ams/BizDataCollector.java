/*
 * Adds per-account message counts to the shared ApiInvokeCollector map under mt.msgs, mo.msgs and
 * report.msgs, taking the count exactly as given.
 */
package com.ixrenix.mos.ams;

import com.ixrenix.mos.common.entity.Account;

/**
 * Per-account counts of messages sent, received and reported.
 */
public class BizDataCollector {

	public static void mtMsgCount(Account account, int count) {
		ApiInvokeCollector.add(account, "mt.msgs", count);
	}

	public static void moMsgCount(Account account, int count) {
		ApiInvokeCollector.add(account, "mo.msgs", count);
	}

	public static void reportMsgCount(Account account, int count) {
		ApiInvokeCollector.add(account, "report.msgs", count);
	}
}
