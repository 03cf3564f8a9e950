package com.ixrenix.mos.config;

import com.ixrenix.mos.HostInfo;
import com.ixrenix.mos.PostMsg;
import com.ixrenix.mos.common.util.CommonUtil;
import com.ixrenix.mos.ha.HAMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the gateway addresses from the system properties postmsg.mt.servers and
 * postmsg.mo.servers, each a comma-separated list of ip:port. The first address of a list is used;
 * more than one address in either list turns high availability on.
 */
public class ConfigControlCenter {

	public static final String MT_SERVERS = "postmsg.mt.servers";
	public static final String MO_SERVERS = "postmsg.mo.servers";

	/**
	 * 最近一次调用的账号名，用于日志
	 */
	public static volatile String accountName;

	public static void initialize(PostMsg postMsg) {
		List<HostInfo> mtServers = parseServers(System.getProperty(MT_SERVERS));
		List<HostInfo> moServers = parseServers(System.getProperty(MO_SERVERS));
		if (!mtServers.isEmpty()) {
			postMsg.getGwHost().setHost(mtServers.get(0).getIp(), mtServers.get(0).getPort());
		}
		if (!moServers.isEmpty()) {
			postMsg.getWsHost().setHost(moServers.get(0).getIp(), moServers.get(0).getPort());
		}
		if (mtServers.size() > 1 || moServers.size() > 1) {
			// A list left unset keeps the one host PostMsg already has.
			if (mtServers.isEmpty()) {
				mtServers.add(postMsg.getGwHost());
			}
			if (moServers.isEmpty()) {
				moServers.add(postMsg.getWsHost());
			}
			PostMsg.setHaMonitor(new HAMonitor(mtServers, moServers));
			PostMsg.setHighAvailability(true);
		}
	}

	private static List<HostInfo> parseServers(String servers) {
		List<HostInfo> hosts = new ArrayList<HostInfo>();
		if (CommonUtil.isBlank(servers)) {
			return hosts;
		}
		for (String server : servers.split(",")) {
			if (CommonUtil.isBlank(server)) {
				continue;
			}
			int colon = server.lastIndexOf(':');
			hosts.add(new HostInfo(server.substring(0, colon).trim(),
					Integer.parseInt(server.substring(colon + 1).trim())));
		}
		return hosts;
	}
}
