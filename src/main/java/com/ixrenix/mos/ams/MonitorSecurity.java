/*
 * Pulls MONITOR_TOKEN out of the XStream XML attributes of an MT or MO login reply and stores it
 * on the Account. Both entry points share processToken.
 */
package com.ixrenix.mos.ams;

import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.GsmsResponse;
import com.ixrenix.mos.common.entity.MOLoginResponse;
import com.ixrenix.mos.common.util.CommonUtil;
import com.ixrenix.mos.common.util.XmlUtil;

import java.util.Map;

/**
 * Takes the monitor token from a login reply's attributes and keeps it on the Account.
 */
public class MonitorSecurity {

	public static final String MONITOR_TOKEN = "MONITOR_TOKEN";

	public static void processMtAccountToken(Account account, GsmsResponse resp) {
		processToken(account, resp.getAttributes());
	}

	public static void processMoAccountToken(Account account, MOLoginResponse resp) {
		processToken(account, resp.getAttributes());
	}

	private static void processToken(Account account, String attributes) {
		// Null or blank attributes leave any token already on the account unchanged.
		if (CommonUtil.isBlank(attributes)) {
			return;
		}
		// The XML must decode to a Map, or the cast throws ClassCastException; a missing key also
		// keeps the old token.
		Object token = ((Map<?, ?>) XmlUtil.fromXML(attributes)).get(MONITOR_TOKEN);
		if (token != null) {
			account.setMonitorToken(String.valueOf(token));
		}
	}
}
