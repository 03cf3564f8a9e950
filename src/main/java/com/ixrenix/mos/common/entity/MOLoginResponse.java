/*
 * Result of an MO login. Type and result are CommonItem types rather than ints. Its attributes
 * string is the XML that MonitorSecurity.processMoAccountToken reads, and innerCostTime is the
 * server-side time. It has no toString override.
 */
package com.ixrenix.mos.common.entity;

import com.ixrenix.mos.msggate.protobuf.CommonItem;

/**
 * The gateway's answer to an MO login.
 */
public class MOLoginResponse {
	private CommonItem.OMsgType type;
	private CommonItem.Result result;
	private String message;
	// 扩展属性(XML)
	private String attributes;
	private long innerCostTime;

	public CommonItem.OMsgType getType() {
		return type;
	}

	public void setType(CommonItem.OMsgType type) {
		this.type = type;
	}

	public CommonItem.Result getResult() {
		return result;
	}

	public void setResult(CommonItem.Result result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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
}
