/*
 * One multimedia attachment with an int type code, descriptive meta text such as a file name, and
 * raw bytes; setData keeps the given array itself.
 */
package com.ixrenix.mos.common.entity;

/**
 * One MMS attachment.
 */
public class MediaItem {
	// 媒体类型
	private int mediaType;
	// 描述信息，如文件名
	private String meta;
	// 媒体数据
	private byte[] data;

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
