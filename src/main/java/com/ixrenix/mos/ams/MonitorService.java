package com.ixrenix.mos.ams;

import com.ixrenix.mos.HostInfo;

/**
 * Keeps the MT host that the client sends to now.
 */
public class MonitorService {

	private static volatile HostInfo mtHost;

	public static void setMtHost(HostInfo host) {
		mtHost = host;
	}
}
