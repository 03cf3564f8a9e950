package com.ixrenix.mos.common.util;

import com.ixrenix.mos.common.entity.MTPack;

/**
 * Implemented by the caller and set with PostMsg.setInterceptor; sees each pack before it is sent.
 */
public interface Interceptor {

	/**
	 * @param borrowTime 取连接耗时(毫秒)
	 * @param loginTime 登录耗时(毫秒)，已登录的连接为0
	 * @param pack 即将发送的短信包
	 */
	void beforeMtSend(long borrowTime, long loginTime, MTPack pack);
}
