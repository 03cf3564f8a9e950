/*
 * Request body for posting MT messages: the batch fields plus the list of MessageData, set through
 * setters before the pack is posted, as SendExample does with MASS, SMS and one MessageData per
 * phone. MASS sends one content to every phone, while GROUP gives each message its own content and
 * media. The pack holds the caller's lists themselves, not copies.
 */
package com.ixrenix.mos.common.entity;

import com.ixrenix.mos.MessageData;

import java.util.List;
import java.util.UUID;

/**
 * A batch of MT messages posted in one request.
 */
public class MTPack {

	/**
	 * 发送方式：MASS为群发（同一内容），GROUP为组发（每条各自内容）。序号即上送的值。
	 */
	public enum SendType {
		/**
		 * As declared, MASS has ordinal 0 and GROUP has 1; inserting or reordering constants
		 * changes those ordinals.
		 */
		MASS, GROUP
	}

	/**
	 * 消息类型
	 */
	public enum MsgType {
		/**
		 * Unlike SendType, each constant carries an explicit index, SMS 1 and MMS 2, read through
		 * getIndex, so the value does not depend on declaration order.
		 */
		SMS(1), MMS(2);

		private final int index;

		private MsgType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	// 批次ID
	private UUID batchID;
	// 批次名称
	private String batchName;
	// 用户自定义扩展号
	private String customNum;
	// 短信列表
	private List<MessageData> msgs;
	private SendType sendType;
	/**
	 * Both enum fields stay null until set; SendExample sets them before posting.
	 */
	private MsgType msgType;
	// 定时发送时间
	private long scheduleTime;
	// 截止时间
	private long deadline;
	// 备注
	private String remark;
	// 业务类型
	private int bizType;
	// 是否去重
	private boolean distinctFlag;
	// 多媒体内容
	private List<MediaItem> medias;
	// 模板编号
	private String templateNo;

	public UUID getBatchID() {
		return batchID;
	}

	public void setBatchID(UUID batchID) {
		this.batchID = batchID;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public String getCustomNum() {
		return customNum;
	}

	public void setCustomNum(String customNum) {
		this.customNum = customNum;
	}

	public List<MessageData> getMsgs() {
		return msgs;
	}

	/**
	 * Stores the caller's list itself, so adding to that list afterwards changes the pack.
	 */
	public void setMsgs(List<MessageData> msgs) {
		this.msgs = msgs;
	}

	public SendType getSendType() {
		return sendType;
	}

	public void setSendType(SendType sendType) {
		this.sendType = sendType;
	}

	public MsgType getMsgType() {
		return msgType;
	}

	public void setMsgType(MsgType msgType) {
		this.msgType = msgType;
	}

	public long getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getBizType() {
		return bizType;
	}

	public void setBizType(int bizType) {
		this.bizType = bizType;
	}

	public boolean isDistinctFlag() {
		return distinctFlag;
	}

	public void setDistinctFlag(boolean distinctFlag) {
		this.distinctFlag = distinctFlag;
	}

	public List<MediaItem> getMedias() {
		return medias;
	}

	public void setMedias(List<MediaItem> medias) {
		// Pack-level media, beside the per-message medias that MessageData carries for GROUP
		// packs.
		this.medias = medias;
	}

	public String getTemplateNo() {
		return templateNo;
	}

	public void setTemplateNo(String templateNo) {
		this.templateNo = templateNo;
	}
}
