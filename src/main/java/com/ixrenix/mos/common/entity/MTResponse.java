/*
 * Holds the submit result for one message of a batch: batch and message ids, phone, state, the raw
 * error code string, the submit response time, and the split total and sequence number. respId
 * stays in the protobuf CommonItem.UUID form. toString omits total, number and reserve.
 */
package com.ixrenix.mos.common.entity;

import com.ixrenix.mos.common.util.UUIDUtil;
import com.ixrenix.mos.msggate.protobuf.CommonItem;

import java.util.UUID;

/**
 * The submit response for one sent message.
 */
public class MTResponse {
	// 批次ID
	private UUID batchID;
	// 手机号码
	private String phone;
	// 短信ID
	private String msgID;
	// 自定义消息ID
	private String customMsgID;
	// 状态
	private int state;
	// 错误码
	private String originResult;
	// 提交响应时间
	private long submitRespTime;
	// 拆分总条数
	private int total;
	// 拆分序号
	private int number;
	// 保留字段
	private String reserve;
	// 响应ID
	private CommonItem.UUID respId;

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

	public String getOriginResult() {
		return originResult;
	}

	public void setOriginResult(String originResult) {
		this.originResult = originResult;
	}

	public long getSubmitRespTime() {
		return submitRespTime;
	}

	public void setSubmitRespTime(long submitRespTime) {
		this.submitRespTime = submitRespTime;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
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
		// UUIDUtil.tranUUID2String rebuilds a java.util.UUID from the two halves, so respId prints
		// in the same text form as batchID, and as null when unset.
		return "MTResponse [batchID=" + batchID + ", phone=" + phone + ", msgID=" + msgID
				+ ", customMsgID=" + customMsgID + ", state=" + state
				+ ", originResult=" + originResult + ", submitRespTime=" + submitRespTime
				+ ", respId=" + UUIDUtil.tranUUID2String(respId) + "]";
	}
}
