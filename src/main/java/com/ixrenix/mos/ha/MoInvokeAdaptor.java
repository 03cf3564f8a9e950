package com.ixrenix.mos.ha;

import com.ixrenix.mos.HostInfo;
import com.ixrenix.mos.common.log.PostMsgLogger;

import java.io.EOFException;

/**
 * One call to the gateway, retried inside one server before PostMsg switches servers.
 */
public abstract class MoInvokeAdaptor<T> {

	public abstract T invoke() throws Exception;

	/**
	 * Runs invoke, then up to host.getRetryTimes() more times after a failure, waiting
	 * host.getRetryInterval() ms between tries (-1 means no retry and no wait). An EOFException, a
	 * pooled connection the gateway has closed, earns one more try at once. The last failure is
	 * thrown.
	 */
	public T invokeWithInternalRetry(HostInfo host, String method) throws Exception {
		int tries = Math.max(host.getRetryTimes(), 0) + 1;
		boolean eofRetry = retryWhenEOF();
		for (int i = 1; ; i++) {
			try {
				return invoke();
			}
			catch (Exception e) {
				PostMsgLogger.logCommError(method, "Invoke error on server:" + host
						+ ", try:" + i + ", caused by:" + e);
				if (eofRetry && e instanceof EOFException) {
					eofRetry = false;
					tries++;
					continue;
				}
				if (i >= tries) {
					throw e;
				}
				if (host.getRetryInterval() > 0) {
					Thread.sleep(host.getRetryInterval());
				}
			}
		}
	}

	protected boolean retryWhenEOF() {
		return true;
	}
}
