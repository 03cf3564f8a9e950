package com.ixrenix.mos.ha;

import com.ixrenix.mos.common.entity.GsmsResponse;

/**
 * An MT send, retried like an MO call. Its retry on EOFException can be switched off through
 * PostMsg.disableRetryWhenEOFException.
 */
public abstract class MtInvokeAdaptor extends MoInvokeAdaptor<GsmsResponse> {

	public static volatile boolean retryWhenEOFException = true;

	@Override
	protected boolean retryWhenEOF() {
		return retryWhenEOFException;
	}
}
