/*
 * Keeps per-account running totals in one process-wide map, keyed "accountName.counter", for
 * example "acct.mt.success". The other collectors in this package write through add. Each API has
 * a failure counter bumped by one, and a success path that adds one success, the wall time end -
 * begin and the server-reported inner time.
 */
package com.ixrenix.mos.ams;

import com.ixrenix.mos.common.entity.Account;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-account counters of the calls ProxyServer makes: successes, failures and time spent.
 */
public class ApiInvokeCollector {

	/**
	 * A concurrent map with AtomicLong values lets many threads add without a lock; entries are
	 * never removed.
	 */
	private static final ConcurrentHashMap<String, AtomicLong> COUNTERS = new ConcurrentHashMap<String, AtomicLong>();

	static void add(Account account, String counter, long delta) {
		// computeIfAbsent creates the counter at zero on first use, so two Account objects with
		// the same name share totals.
		COUNTERS.computeIfAbsent(account.getName() + "." + counter, k -> new AtomicLong()).addAndGet(delta);
	}

	public static void incrMtFailure(Account account) {
		add(account, "mt.failure", 1);
	}

	public static void incrMtSuccessAndCostTime(Account account, long begin, long end, long innerCostTime) {
		success(account, "mt", begin, end, innerCostTime);
	}

	public static void incrMoFailure(Account account) {
		add(account, "mo.failure", 1);
	}

	public static void incrMoSuccessAndCostTime(Account account, long begin, long end, long innerCostTime) {
		success(account, "mo", begin, end, innerCostTime);
	}

	public static void incrReportFailure(Account account) {
		add(account, "report.failure", 1);
	}

	public static void incrReportSuccessAndCostTime(Account account, long begin, long end, long innerCostTime) {
		success(account, "report", begin, end, innerCostTime);
	}

	private static void success(Account account, String api, long begin, long end, long innerCostTime) {
		add(account, api + ".success", 1);
		// Example: begin 1000 and end 1250 add 250 to mt.costTime.
		add(account, api + ".costTime", end - begin);
		add(account, api + ".innerCostTime", innerCostTime);
	}
}
