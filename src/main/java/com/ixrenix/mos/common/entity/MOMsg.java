/*
 * Holds a received short message: the calling phone, the content, the special number it arrived
 * at, the channel, the receive time and the protobuf response id. The deprecated getters expose
 * the same data under older names, with the receive time formatted as text.
 */
package com.ixrenix.mos.common.entity;

import com.ixrenix.mos.common.util.UUIDUtil;
import com.ixrenix.mos.msggate.protobuf.CommonItem;

import java.text.SimpleDateFormat;

public class MOMsg {
	
	//主叫手机号码
	private String phone;
	//短信内容
	private String content;
	//消息类型
	private int msgType;
	//接收短信的专用号码
	private String sepcNumber;
	//通道标识
	private String serviceType;
	//接收短信的时间
	private long recevieTime;
	//保留字段
	private String reserve;
	//用户自定义扩展号
	private String customNum;
	//响应的ID
	private CommonItem.UUID respId;

	//短信ID
	@Deprecated
	public String getId(){
		
		// No message id is stored in this class, so this always returns an empty string.
		return "";
	}
	
	//主叫手机号码
	@Deprecated
	public String getSrcterminalid() {
		
		return phone;
	}
	
	//短信内容
	@Deprecated
	public String getMsgcontent(){
		 
		return content;
	}
	
	//接收短信的专用号码
	@Deprecated
	public String getDestid(){
		
		return sepcNumber;
	}
	
	@Deprecated
	public String getReceivetime(){
		
		// recevieTime is read as epoch milliseconds and formatted in the JVM default time zone,
		// with a new formatter on each call. For example, 0 gives "1970-01-01 00:00:00.000" when
		// the zone is UTC.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(recevieTime);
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
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public String getSepcNumber() {
		return sepcNumber;
	}
	public void setSepcNumber(String sepcNumber) {
		this.sepcNumber = sepcNumber;
	}
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public long getRecevieTime() {
		return recevieTime;
	}
	public void setRecevieTime(long recevieTime) {
		this.recevieTime = recevieTime;
	}
	public String getReserve() {
		return reserve;
	}
	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	public String getCustomNum() {
		return customNum;
	}
	public void setCustomNum(String customNum) {
		this.customNum = customNum;
	}
	public CommonItem.UUID getRespId() {
		return respId;
	}
	public void setRespId(CommonItem.UUID respId) {
		this.respId = respId;
	}
	@Override
	public String toString() {
		// customNum is left out of this text, and respId is rendered through UUIDUtil.
		return "MOMsg [phone=" + phone + ", content=" + content + ", msgType=" + msgType
				+ ", sepcNumber=" + sepcNumber + ", serviceType=" + serviceType
				+ ", recevieTime=" + recevieTime + ", reserve=" + reserve
				+ ", respId=" + UUIDUtil.tranUUID2String(respId) + "]";
	}


}
