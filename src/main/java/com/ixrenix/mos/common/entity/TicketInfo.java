package com.ixrenix.mos.common.entity;

import java.util.List;

/**
 * One page of findTickets: the tickets, their total count and whether this page holds the rest.
 */
public class TicketInfo {
	// 总数
	private int total;
	// 是否已全部返回
	private boolean flag;
	private List<Ticket> tickets;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	public void setTickets(List<Ticket> tickets) {
		this.tickets = tickets;
	}
}
