/*
 * Holds a server address (ip and port) with optional login credentials, a connection type, a local
 * bind port and retry settings. The constructor and setHost require a non-blank ip, while setIp
 * requires CommonUtil.isIP to accept it, and each port setter checks its range. equals and
 * hashCode look only at ip and port, so hosts that differ only in credentials, type or retry
 * settings are equal.
 */
package com.ixrenix.mos;

import com.ixrenix.mos.common.util.CommonUtil;
import com.ixrenix.mos.common.util.StringUtils;

/**
 * 服务节点信息表示类
 */
public class HostInfo {

	/**
	 * 连接类型 
	 */
	public enum ConnectionType {
		DIRECT(0), SOCKET4(1), SOCKET5(2);

		private final int index;

		private ConnectionType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		// 未知的值按DIRECT处理
		public static ConnectionType getType(int index) {
			// Maps each index back to its constant, so getType(x.getIndex()) returns x for all
			// three; any other value, such as 5 or -1, yields DIRECT.
			switch (index) {
			case 0:
				return DIRECT;
			case 1:
				return SOCKET4;
			case 2:
				return SOCKET5;
			}
			return DIRECT;
		}

	}

	// 服务器信息
	private String ip;

	private int port;

	// 设置了用户名时需要登录
	private String username;
	private String password;

	private ConnectionType type = ConnectionType.DIRECT;

	// 本地绑定端口
	private int bindLocalPort = -1; // -1表示不指定

	private int retryTimes = -1; // -1表示不指定

	/**
	 * Starts at -1 like retryTimes; setRetryTimes and setRetryInterval store any value with no
	 * range check.
	 */
	private int retryInterval = -1;

	public HostInfo(String ip, int port) {
		this.setHost(ip, port);
	}

	/**
	 * 验证ip非空及端口范围后设置地址和端口
	 * @param ip
	 * @param port
	 */
	public void setHost(String ip, int port) {

		if (StringUtils.isBlank(ip)) {
			throw new IllegalArgumentException("IP can't be empty");
		}

		// Port 0 passes here, while setBindLocalPort requires at least 1.
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("port out of range:" + port);
		}
		this.ip = ip;
		this.port = port;

	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return ip + ":" + port;
	}

	@Override
	public final boolean equals(Object anotherObj) {
		if (anotherObj == null || !(anotherObj instanceof HostInfo)) {
			return false;
		}

		HostInfo anotherHost = (HostInfo) anotherObj;
		// 比较IP与 端口即可
		boolean sameIP = false;
		if (ip != null) {
			sameIP = ip.equals(anotherHost.ip);
		} else {
			sameIP = ip == null && anotherHost.ip == null;
		}

		return sameIP && port == anotherHost.port;
	}
	
	public boolean needLogin(){
		// Only username decides this; a null or blank username means no login even when a password
		// is set.
		if(CommonUtil.isNotBlank(username)){
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		if (ip != null) {
			// Adds the port to the ip hash, so hosts that are equal under equals (same ip string,
			// same port) always get the same hash; with a null ip the hash is just the port.
			return ip.hashCode() + port;
		}
		return port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ConnectionType getType() {
		return type;
	}

	public void setType(ConnectionType type) {
		this.type = type;
	}

	/**
	 * 设置IP，必须是IP的格式，若不是请调用setHost
	 * 
	 * @param ip
	 */
	public void setIp(String ip) {
		// Unlike setHost, a host name is rejected here, and the port is left unchanged.
		if (!CommonUtil.isIP(ip)) {
			throw new IllegalArgumentException("Invalid IP Address");
		}
		this.ip = ip;
		
	}

	public void setPort(int port) {
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("port out of range:" + port);
		}
		this.port = port;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public int getBindLocalPort() {
		return bindLocalPort;
	}

	public void setBindLocalPort(int bindLocalPort) {
		// The range is 1..65535, so 0 throws, and the -1 default meaning unspecified cannot be set
		// again through this setter.
		if (bindLocalPort < 1 || bindLocalPort > 65535) {
			throw new IllegalArgumentException("bindLocalPort out of range:"
					+ bindLocalPort);
		}
		this.bindLocalPort = bindLocalPort;
	}

}
