/*
 * Plain holder of the gateway's account details, filled through setters. The balance is a long
 * count of cents, so 1250 means 12.50. toString prints bizNames element by element through
 * Arrays.toString, which gives "null" while the array is unset.
 */
package com.ixrenix.mos.common.entity;

import java.util.Arrays;

/**
 * Account details from the gateway. The balance is kept in cents.
 */
public class AccountInfo {
	// 账号
	private String account;
	// 名称
	private String name;
	// 标识
	private String identify;
	// 签名
	private String userBrief;
	// 业务名称
	private String[] bizNames;
	// 余额(分)
	private long balance;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentify() {
		return identify;
	}

	public void setIdentify(String identify) {
		this.identify = identify;
	}

	public String getUserBrief() {
		return userBrief;
	}

	public void setUserBrief(String userBrief) {
		this.userBrief = userBrief;
	}

	public String[] getBizNames() {
		return bizNames;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later changes to it show here.
	 */
	public void setBizNames(String[] bizNames) {
		this.bizNames = bizNames;
	}

	public long getBalance() {
		return balance;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

	@Override
	public String toString() {
		return "AccountInfo [account=" + account + ", name=" + name + ", identify=" + identify
				+ ", userBrief=" + userBrief + ", bizNames=" + Arrays.toString(bizNames)
				+ ", balance=" + balance + "]";
	}
}
