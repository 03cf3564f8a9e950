package com.ixrenix.mos.common.pool;

import com.ixrenix.mos.HostInfo;
import com.ixrenix.mos.common.ConnectionSupport;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

import java.util.concurrent.TimeUnit;

/**
 * Opens, checks and closes the pooled sockets of one gateway host. The pool key is the account name.
 */
public class SocketObjectFactory extends BaseKeyedPoolableObjectFactory<String, SocketObject> {

	/**
	 * 空闲连接的最长保留时间(毫秒)
	 */
	public static final long MAX_IDLE_TIME = TimeUnit.MINUTES.toMillis(3);

	private HostInfo proxyHost;
	private HostInfo host;
	private boolean shortConnMode = false;
	private int soTimeout;

	@Override
	public SocketObject makeObject(String key) throws Exception {
		return ConnectionSupport.getValidSockObj(proxyHost, host, soTimeout);
	}

	@Override
	public boolean validateObject(String key, SocketObject obj) {
		return obj.isValid();
	}

	@Override
	public void destroyObject(String key, SocketObject obj) throws Exception {
		obj.destory();
	}

	/**
	 * Runs when a socket goes back to the pool. In short connection mode it is closed there, so the
	 * next borrow fails validation on it and opens a new one.
	 */
	@Override
	public void passivateObject(String key, SocketObject obj) throws Exception {
		if (shortConnMode) {
			obj.destory();
		}
	}

	public void setProxyHost(HostInfo proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setHost(HostInfo host) {
		this.host = host;
	}

	public void setShortConnMode(boolean shortConnMode) {
		this.shortConnMode = shortConnMode;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
}
