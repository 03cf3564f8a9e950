/*
 * Holds the gateway credentials and optional transport key that MTSupport reads when building
 * requests. The password is kept only as the MD5 hex digest of the given value. A non-blank
 * session key turns on session encryption and yields the 16-byte AES key whose tool encrypts the
 * password and message payloads.
 */
package com.ixrenix.mos.common.entity;

import com.ixrenix.mos.common.util.AesCryptoTool;
import com.ixrenix.mos.common.util.CommonUtil;
import com.ixrenix.mos.common.util.DigestUtils;
import com.ixrenix.mos.common.util.StringUtils;

import java.util.Arrays;

public class Account {
	// 用户名
	private String name;
	// 密码
	private String password;
	// 传输密钥
	private String sessionKey;
	/**
	 * Key bytes normalized to exactly 16 by setSessionKey; they stay null until a non-blank key is
	 * set.
	 */
	private byte[] sessionKeyInBytes;
	// 传输加密
	private boolean sessionEncrypt = false;
	//来源
	private String from;
	//监控token
	private String monitorToken;

	/**
	 * Both setters validate, so construction fails on a blank name or a null password.
	 */
	public Account(String name, String password){
		
		setName(name);
		setPassword(password);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		
		if (CommonUtil.isBlank(name))
			throw new IllegalArgumentException("name is blank");
		
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * 来源
	 * 
	 * @param from
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * 设置密码 32位小写MD5,通讯密码
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		
		if (password == null)
			throw new NullPointerException("password");
		
		// Only the MD5 hex digest is stored, so getPassword never returns the text passed in, and
		// passing a digest hashes it again.
		this.password = DigestUtils.md5Hex(password);
	}

	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * 设置传输密钥</br>
	 * 用于加密传输密码和下行内容 密钥长度16位，不足以'0'补齐，超出部分截断
	 * 
	 * @param sessionKey
	 */
	public void setSessionKey(String sessionKey) {
		if (StringUtils.isNotBlank(sessionKey)) {	
			sessionEncrypt = true;
			// getBytes uses the platform default charset, so the 16-byte length counts encoded
			// bytes, not characters. Shorter keys are right-padded with '0', e.g. "abc" becomes
			// abc plus thirteen '0' bytes. Longer keys keep only their first 16 bytes.
			byte[] sessionKeyBytes = sessionKey.getBytes();
			if (sessionKeyBytes.length != 16) {
				byte[] temp = new byte[16];
				Arrays.fill(temp, (byte) '0');
				int length = Math.min(temp.length, sessionKeyBytes.length);
				System.arraycopy(sessionKeyBytes, 0, temp, 0, length);
				sessionKeyBytes = temp;
			}
			sessionKeyInBytes = sessionKeyBytes;
		}
		else {
			// A null or blank key turns encryption off. The raw key string is stored either way.
			sessionEncrypt = false;
		}
		
		this.sessionKey = sessionKey;
	}

	public AesCryptoTool getSessionCryptoTool() {
		if (sessionKeyInBytes == null) {
			return null;
		}
		// A new AES tool is built from the normalized key bytes on each call. It returns null when
		// no key was set, which MTSupport checks before encrypting payloads.
		return new AesCryptoTool(sessionKeyInBytes);
	}

	public boolean isSessionEncrypt() {
		return sessionEncrypt;
	}
	
	public String getMonitorToken() {
		
		return monitorToken;
	}

	public void setMonitorToken(String monitorToken) {
		
		this.monitorToken = monitorToken;
	}

	@Override
	public String toString() {
		return name + ":" + password;
	}
}
