/*
 * Holds one status report for a sent message. It links the report to its batch through a java
 * UUID, the same type MTSupport sets as a pack's batch id. It also keeps the phone, the message
 * and custom ids, the state code, submit and done times as longs, the original error code and the
 * protobuf response id. Fields are only set and read, with no checks.
 */
package com.ixrenix.mos.common.entity;

import com.ixrenix.mos.common.util.UUIDUtil;
import com.ixrenix.mos.msggate.protobuf.CommonItem;

import java.util.UUID;

public class MTReport {
	// 批次ID
	private UUID batchID;
	// 手机号码
	private String phone;
	// 短信ID
	private String msgID;
	// 自定义消息ID
	private String customMsgID;
	// 状态报告
	private int state;
	// 提交时间
	private long submitTime;
	// 用户接收时间
	private long doneTime;
	// 错误码
	private String originResult;
	// 专属通道号
	private String sepcNumber;
	// 保留字段
	private String reserve;
	// 响应ID
	private CommonItem.UUID respId;


	/**
	 * The batch id is a java.util.UUID, while respId keeps the protobuf UUID form.
	 */
	public UUID getBatchID() {
		return batchID;
	}

	public void setBatchID(UUID batchID) {
		this.batchID = batchID;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public String getCustomMsgID() {
		return customMsgID;
	}

	public void setCustomMsgID(String customMsgID) {
		this.customMsgID = customMsgID;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(long submitTime) {
		this.submitTime = submitTime;
	}

	public long getDoneTime() {
		return doneTime;
	}

	public void setDoneTime(long doneTime) {
		this.doneTime = doneTime;
	}

	public String getOriginResult() {
		return originResult;
	}

	public void setOriginResult(String originResult) {
		this.originResult = originResult;
	}

	public String getSepcNumber() {
		return sepcNumber;
	}

	public void setSepcNumber(String sepcNumber) {
		this.sepcNumber = sepcNumber;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public CommonItem.UUID getRespId() {
		return respId;
	}

	public void setRespId(CommonItem.UUID respId) {
		this.respId = respId;
	}

	@Override
	public String toString() {
		// sepcNumber is left out of this text, and respId is converted through UUIDUtil.
		return "MTReport [batchID=" + batchID + ", phone=" + phone
				+ ", msgID=" + msgID + ", customMsgID=" + customMsgID
				+ ", state=" + state + ", submitTime=" + submitTime
				+ ", doneTime=" + doneTime + ", originResult=" + originResult
				+ ", reserve=" + reserve + ", respId=" + UUIDUtil.tranUUID2String(respId) + "]";
	}

}
