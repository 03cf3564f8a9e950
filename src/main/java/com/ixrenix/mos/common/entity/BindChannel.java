/*
 * Plain holder for a channel binding: carrier, special number and send type, all free-form strings
 * filled through setters with no validation.
 */
package com.ixrenix.mos.common.entity;

public class BindChannel {//String运营商, String对应行业通道,String发送类型
	
	public BindChannel(){
		
	}
	private String carrier; 
	private String specNumber;
	private String sendType;
	
	public String getCarrier() {
		return carrier;
	}
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	public String getSpecNumber() {
		return specNumber;
	}
	public void setSpecNumber(String specNumber) {
		this.specNumber = specNumber;
	}
	public String getSendType() {
		return sendType;
	}
	public void setSendType(String sendType) {
		this.sendType = sendType;
	}
	@Override
	public String toString() {
		return "BindChannel [carrier=" + carrier + ", specNumber="
				+ specNumber + ", sendType=" + sendType + "]";
	}

	
	
}
