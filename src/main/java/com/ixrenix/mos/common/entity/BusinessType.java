/*
 * Plain holder for one business type of the account: id, name, priority, a sending window kept as
 * startTime and endTime strings, integer extend and state flags, and the bound channels. toString
 * includes the channel list through the list's own toString.
 */
package com.ixrenix.mos.common.entity;

import java.util.List;

/**
 * One business type of the account, with the channels bound to it.
 */
public class BusinessType {
	private int id;
	private String name;
	// 优先级
	private int priority;
	// 可发送时段
	private String startTime;
	/**
	 * Ends the sending window that startTime begins; this class keeps both as text and neither
	 * parses nor checks them.
	 */
	private String endTime;
	// 是否可扩展
	private int extendFlag;
	// 状态
	private int state;
	// 绑定的通道
	private List<BindChannel> bindChs;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getExtendFlag() {
		return extendFlag;
	}

	public void setExtendFlag(int extendFlag) {
		this.extendFlag = extendFlag;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public List<BindChannel> getBindChs() {
		return bindChs;
	}

	/**
	 * Keeps the given list itself, so the caller's later edits to it show here.
	 */
	public void setBindChs(List<BindChannel> bindChs) {
		this.bindChs = bindChs;
	}

	@Override
	public String toString() {
		return "BusinessType [id=" + id + ", name=" + name + ", priority=" + priority
				+ ", startTime=" + startTime + ", endTime=" + endTime + ", extendFlag=" + extendFlag
				+ ", state=" + state + ", bindChs=" + bindChs + "]";
	}
}
