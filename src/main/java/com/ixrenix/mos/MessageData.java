package com.ixrenix.mos;

import com.ixrenix.mos.common.entity.MediaItem;

import java.util.List;

/**
 * One message of an MTPack: the phone it goes to and, for GROUP packs, its own content and media.
 */
public class MessageData {
	// 手机号码
	private String phone;
	// 短信内容
	private String content;
	// 自定义消息ID
	private String customMsgID;
	// 用户自定义扩展号
	private String customNum;
	// VIP标识
	private boolean vipFlag;
	// 多媒体内容
	private List<MediaItem> medias;

	public MessageData() {
	}

	public MessageData(String phone, String content) {
		this.phone = phone;
		this.content = content;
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

	public String getCustomMsgID() {
		return customMsgID;
	}

	public void setCustomMsgID(String customMsgID) {
		this.customMsgID = customMsgID;
	}

	public String getCustomNum() {
		return customNum;
	}

	public void setCustomNum(String customNum) {
		this.customNum = customNum;
	}

	public boolean isVipFlag() {
		return vipFlag;
	}

	public void setVipFlag(boolean vipFlag) {
		this.vipFlag = vipFlag;
	}

	public List<MediaItem> getMedias() {
		return medias;
	}

	public void setMedias(List<MediaItem> medias) {
		this.medias = medias;
	}
}
