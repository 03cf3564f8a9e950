/*
 * Result of an MT login or send: a result code where 0 means success, a message, the batch uuid,
 * XML attributes that MonitorSecurity reads for the monitor token, and the server's inner time
 * that ApiInvokeCollector adds up. toString leaves out attributes and innerCostTime.
 */
package com.ixrenix.mos.common.entity;

import java.util.UUID;

/**
 * The gateway's answer to an MT login or send. A result of 0 is success.
 */
public class GsmsResponse {
	// 结果码
	private int result;
	// 结果描述
	private String message;
	// 批次ID
	private UUID uuid;
	// 扩展属性(XML)
	private String attributes;
	// 服务端内部耗时
	private long innerCostTime;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public long getInnerCostTime() {
		return innerCostTime;
	}

	public void setInnerCostTime(long innerCostTime) {
		this.innerCostTime = innerCostTime;
	}

	@Override
	public String toString() {
		return "GsmsResponse [result=" + result + ", message=" + message + ", uuid=" + uuid + "]";
	}
}
