/*
 * One sent message as listed in a TicketInfo page from findTickets: id, phone, content, split
 * total and sequence number, a dedicated channel number, the submit response time and the raw
 * error code string. Unlike MTResponse, the time is a Date, and there is no toString.
 */
package com.ixrenix.mos.common.entity;

import java.util.Date;

/**
 * One sent message found by findTickets.
 */
public class Ticket {
	private String ticketId;
	private String phone;
	private String content;
	// 拆分总条数
	private int total;
	// 拆分序号
	private int number;
	// 专属通道号
	private String specNumber;
	private Date submitRespTime;
	// 错误码
	private String originResult;

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public String getSpecNumber() {
		return specNumber;
	}

	public void setSpecNumber(String specNumber) {
		this.specNumber = specNumber;
	}

	public Date getSubmitRespTime() {
		return submitRespTime;
	}

	/**
	 * Keeps the Date object given; Date is mutable, so changes through the caller's reference show
	 * here.
	 */
	public void setSubmitRespTime(Date submitRespTime) {
		this.submitRespTime = submitRespTime;
	}

	public String getOriginResult() {
		return originResult;
	}

	public void setOriginResult(String originResult) {
		this.originResult = originResult;
	}
}
