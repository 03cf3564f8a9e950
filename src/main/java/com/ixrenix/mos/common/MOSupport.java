/*
 * Encodes requests for the message gateway as protobuf ORequest bytes and decodes OResponse bytes
 * into the program's entity objects. Each request starts from getReq, which stamps the message
 * type, a fresh random UUID, the node send id and the current time. Responses go through
 * toRespBuilder, or arrive already parsed. Each unpacker then checks the type, takes the data
 * bytes, decrypts them when the account uses session encryption, unzips them and parses the
 * matching pack. The static autoConfirm flag is shared by every caller and decides whether fetch
 * requests ask the server for immediate or asynchronous confirmation.
 */
package com.ixrenix.mos.common;

import com.ixrenix.mos.PostMsgConstants;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.AccountInfo;
import com.ixrenix.mos.common.entity.BindChannel;
import com.ixrenix.mos.common.entity.BusinessType;
import com.ixrenix.mos.common.entity.MOLoginResponse;
import com.ixrenix.mos.common.entity.MOMsg;
import com.ixrenix.mos.common.entity.MTReport;
import com.ixrenix.mos.common.entity.MTResponse;
import com.ixrenix.mos.common.entity.Ticket;
import com.ixrenix.mos.common.entity.TicketInfo;
import com.ixrenix.mos.common.util.UUIDUtil;
import com.ixrenix.mos.common.util.XmlUtil;
import com.ixrenix.mos.common.util.ZipUtil;
import com.ixrenix.mos.msggate.protobuf.CommonItem;
import com.ixrenix.mos.msggate.protobuf.mo.MORequest;
import com.ixrenix.mos.msggate.protobuf.mo.MOResponse;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MOSupport {
	/**
	 * Shared by all threads and accounts: when true, MO, RESP and REPORT fetches send needConfirm;
	 * when false they send needConfirmAsync, and the caller is expected to confirm later through
	 * getConfirmBytes with a confirm id.
	 */
	private static boolean autoConfirm = true;
	public static void setAutoConfirm(boolean autoConfirm) {
		MOSupport.autoConfirm = autoConfirm;
	}

	/**
	 * With session encryption the password is encrypted with the account's session crypto tool and
	 * the sessionEncrypt flag is set; otherwise the plain password is sent and the flag is left
	 * unset. Any encryption failure becomes a RuntimeException carrying only the original message.
	 */
	public static byte[] getLoginBytes(Account account) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.LOGIN);
        CommonItem.Account.Builder acBuilder = CommonItem.Account.newBuilder();
        acBuilder.setName(account.getName());
        if(account.isSessionEncrypt()) {
            try {
                acBuilder.setPassword(account.getSessionCryptoTool().encrypt(account.getPassword()));
            } catch (Exception e) {
                throw new RuntimeException("Encrypt password error: " + e.getMessage());
            }
            acBuilder.setSessionEncrypt(true);
        }else {
            acBuilder.setPassword(account.getPassword());
        }
        builder.setUser(acBuilder.build());
        return builder.build().toByteArray();
    }

    /**
     * Unlike toRespBuilder, this does no null check before parsing, and it copies only the header
     * fields, not the data payload.
     */
    public static MOLoginResponse getMOLoginResponse(byte[] srcBytes) throws InvalidProtocolBufferException {
        MOResponse.OResponse.Builder builder = MOResponse.OResponse.newBuilder();
        builder.mergeFrom(srcBytes);
        MOLoginResponse resp = new MOLoginResponse();
        resp.setType(builder.getType());
        resp.setResult(builder.getResult());
        resp.setMessage(builder.getMessage());
        resp.setAttributes(builder.getAttributes());
        resp.setInnerCostTime(builder.getInnerCostTime());
        return resp;
    }

    public static byte[] getAcInfoReq() {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.ACCOUNT_INFO);
        return builder.build().toByteArray();
    }

    public static byte[] getBizTypeReq() {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.BIZ_TYPE);
        return builder.build().toByteArray();
    }

    /**
     * Mirrors getLoginBytes: the new password is encrypted only when the account uses session
     * encryption, and encryption errors propagate unchanged.
     */
    public static byte[] getModifyPwdReq(Account account, String newPwd) throws Exception {
         MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.MODIFY_PWD);
         if(account.isSessionEncrypt()){
             builder.setNewPwd(account.getSessionCryptoTool().encrypt(newPwd));
         }else {
             builder.setNewPwd(newPwd);
         }
         return builder.build().toByteArray();
      }

    /**
     * fetchSize becomes the page size. The attributes field is an XML map whose single entry is
     * chosen by autoConfirm.
     */
    public static byte[] getMOReq(int fetchSize) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.MO);
        builder.setPageSize(fetchSize);
        if(autoConfirm) {
        	builder.setAttributes("<map><entry><string>needConfirm</string><string>1</string></entry></map>");
        }else {
        	builder.setAttributes("<map><entry><string>needConfirmAsync</string><string>1</string></entry></map>");
        }
        return builder.build().toByteArray();
    }

    /**
     * Optional filters go into an XML map and are sent only when non-null, so passing all nulls
     * yields an empty map. Dates are formatted with the program's date-time pattern, and a new
     * formatter is created on each call.
     */
    public static byte[] findTicketReq(String phone, Date startTime, Date endTime, String userName, int pageIndex) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.FIND_TICKET);
        if(phone != null) {
            builder.setPhone(phone);
        }
        builder.setPageIndex(pageIndex);
        // region process extend params
        Map<String, Object> map =new HashMap<String, Object>();
        SimpleDateFormat sdf = new SimpleDateFormat(PostMsgConstants.DATE_TIME_FORMAT);
        if(startTime != null) {
            map.put("START_TIME", sdf.format(startTime));
        }
        if(endTime != null) {
            map.put("END_TIME", sdf.format(endTime));
        }
        if(userName != null) {
            map.put("USER_NAME", userName);
        }
        builder.setAttributes(XmlUtil.toXML(map));
        // endregion
        return builder.build().toByteArray();
    }

    /**
     * batchID and phone are optional filters and are sent only when non-null. isSimple and
     * pageIndex are always set.
     */
    public static byte[] getFindRespReq(UUID batchID, String phone, int pageIndex, boolean isSimple) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.FIND_RESP);
        if(batchID != null) {
            builder.setBatchID(batchID.toString());
        }
        if(phone != null) {
            builder.setPhone(phone);
        }
        builder.setIsSimple(isSimple);
        builder.setPageIndex(pageIndex);
        return builder.build().toByteArray();
    }

    /**
     * limitDays and fetchSize are passed through as the days window and page size, and the
     * confirmation mode follows autoConfirm, the same as getMOReq.
     */
    public static byte[] getRespReq(int limitDays, int fetchSize) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.RESP);
        builder.setDays(limitDays);
        builder.setPageSize(fetchSize);
        if(autoConfirm) {
        	builder.setAttributes("<map><entry><string>needConfirm</string><string>1</string></entry></map>");
        }else {
        	builder.setAttributes("<map><entry><string>needConfirmAsync</string><string>1</string></entry></map>");
        }
        return builder.build().toByteArray();
    }

    public static byte[] getFindReportReq(UUID batchID, String phone, int pageIndex, boolean isSimple) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.FIND_REPORT);
        if(batchID != null) {
            builder.setBatchID(batchID.toString());
        }
        if(phone != null) {
            builder.setPhone(phone);
        }
        builder.setIsSimple(isSimple);
        builder.setPageIndex(pageIndex);
        return builder.build().toByteArray();
    }

    public static byte[] getReportReq(int limitDays, int fetchSize) {
        MORequest.ORequest.Builder builder = getReq(CommonItem.OMsgType.REPORT);
        builder.setDays(limitDays);
        builder.setPageSize(fetchSize);
        if(autoConfirm) {
        	builder.setAttributes("<map><entry><string>needConfirm</string><string>1</string></entry></map>");
        }else {
        	builder.setAttributes("<map><entry><string>needConfirmAsync</string><string>1</string></entry></map>");
        }
        return builder.build().toByteArray();
    }

    // region Unpack Response

    @SuppressWarnings("unchecked")
    public static TicketInfo toTickets(MOResponse.OResponse.Builder builder) throws IOException{
        // Returns null for any other message type and when the pack holds no tickets. Ticket data
        // is unzipped without a decryption step, unlike the other unpackers.
        if(builder.getType() != CommonItem.OMsgType.FIND_TICKET){
            return null;
        }
        CommonItem.TicketPack.Builder ticketPack = CommonItem.TicketPack.newBuilder();
        Map<String, Object> map = (Map<String, Object>)XmlUtil.fromXML(builder.getAttributes());
        ticketPack.mergeFrom(ZipUtil.unzipByteArray(builder.getData().toByteArray()));
        List<CommonItem.Ticket> items = ticketPack.getTicketsList();
        if (items == null || items.size() == 0){
            return null;
        }
        TicketInfo ticketInfo = new TicketInfo();
        // TOTAL and ALL are read from the attributes map through their string form. A missing
        // TOTAL becomes "null" and throws NumberFormatException, while a missing ALL yields false.
        ticketInfo.setTotal(Integer.valueOf(String.valueOf(map.get("TOTAL"))));
        ticketInfo.setFlag(Boolean.valueOf(String.valueOf(map.get("ALL"))));
        List<Ticket> tickets = new ArrayList<Ticket>();
        for(CommonItem.Ticket t : items){
            Ticket ticket = new Ticket();
            ticket.setTicketId(t.getId());
            ticket.setPhone(t.getPhone());
            ticket.setContent(t.getContent());
            ticket.setTotal(t.getTotal());
            ticket.setNumber(t.getNumber());
            ticket.setSpecNumber(t.getSpecNumer());
            ticket.setSubmitRespTime(new Date(t.getSubmitRespTime()));
            ticket.setOriginResult(t.getOriginResult());
            tickets.add(ticket);
        }
        ticketInfo.setTickets(tickets);
        return ticketInfo;
    }

    /**
     * Accepts both RESP and FIND_RESP. It returns null for other types or an empty pack, whereas
     * toReports and toMos return an empty list in those cases.
     */
    public static MTResponse[] toResps(Account account, MOResponse.OResponse.Builder builder) throws Exception{
        if(builder.getType() != CommonItem.OMsgType.RESP && builder.getType() != CommonItem.OMsgType.FIND_RESP){
            return null;
        }
        CommonItem.RespPack.Builder respPack = CommonItem.RespPack.newBuilder();
        byte[] srcData = builder.getData().toByteArray();
        if(account.isSessionEncrypt()) {
            srcData = decryptData(account, srcData);
        }
        respPack.mergeFrom(ZipUtil.unzipByteArray(srcData));

        List<CommonItem.RespItem> items = respPack.getItemsList();
        if (items == null || items.size() == 0){
            return null;
        }
        List<MTResponse> resps = new ArrayList<MTResponse>();
        for(CommonItem.RespItem item : items){
            MTResponse resp = new MTResponse();
            resp.setBatchID(UUIDUtil.tranBuilder2UUID(item.getBatchID()));
            resp.setCustomMsgID(item.getCustomMsgID());
            resp.setMsgID(item.getMsgID());
            resp.setNumber(item.getNumber());
            resp.setOriginResult(item.getOriginResult());
            resp.setPhone(item.getPhone());
            resp.setState(item.getState());
            resp.setSubmitRespTime(item.getSubmitRespTime());
            resp.setTotal(item.getTotal());
            resp.setReserve(item.getReserve());
            // Every item carries the response UUID, so a caller can build the confirmation for the
            // whole batch from any one item.
            resp.setRespId(builder.getUuid());
            resps.add(resp);
        }
        return resps.toArray(new MTResponse[resps.size()]);
    }

    /**
     * Accepts REPORT and FIND_REPORT, and returns an empty immutable list for other types or when
     * the pack has no items. Decrypting comes before unzipping because the server's payload is
     * compressed and then encrypted.
     */
    public static List<MTReport> toReports(Account account, MOResponse.OResponse.Builder builder) throws Exception {
        if(builder.getType() != CommonItem.OMsgType.REPORT && builder.getType() != CommonItem.OMsgType.FIND_REPORT){
            return Collections.emptyList();
        }
        CommonItem.ReportPack.Builder reportPack = CommonItem.ReportPack.newBuilder();
        byte[] srcData = builder.getData().toByteArray();
        if(account.isSessionEncrypt()) {
            srcData = decryptData(account, srcData);
        }
        reportPack.mergeFrom(ZipUtil.unzipByteArray(srcData));

        List<CommonItem.StateItem> items = reportPack.getStateItemList();
        if (items == null || items.size() == 0){
            return Collections.emptyList();
        }
        List<MTReport> reportList = new ArrayList<MTReport>();
        for(CommonItem.StateItem item : items){
            MTReport report = new MTReport();
            report.setBatchID(UUIDUtil.tranBuilder2UUID(item.getBatchID()));
            report.setPhone(item.getDestPhone());
            report.setState(item.getState());
            report.setMsgID(item.getMsgID());
            report.setCustomMsgID(item.getCustomMsgID());
            report.setSubmitTime(item.getSubmitTime());
            report.setDoneTime(item.getDoneTime());
            report.setOriginResult(item.getOriginResult());
            report.setSepcNumber(item.getSpecNumber());
            report.setReserve(item.getReserve());
            report.setRespId(builder.getUuid());
            reportList.add(report);
        }
        return reportList;
    }

    /**
     * Decoding follows toReports: a type check, optional decryption, unzip, parse, then each item
     * is tagged with the response UUID. The returned empty list is immutable.
     */
    public static List<MOMsg> toMos(Account account, MOResponse.OResponse.Builder builder) throws Exception {
        if(builder.getType() != CommonItem.OMsgType.MO){
            return Collections.emptyList();
        }
        CommonItem.MOTicketPack.Builder moPack = CommonItem.MOTicketPack.newBuilder();
        byte[] srcData = builder.getData().toByteArray();
        if(account.isSessionEncrypt()) {
            srcData = decryptData(account, srcData);
        }
        moPack.mergeFrom(ZipUtil.unzipByteArray(srcData));
        List<CommonItem.MOTicket> items = moPack.getItemsList();
        if (items == null || items.size() == 0){
            return Collections.emptyList();
        }
        List<MOMsg> moList = new ArrayList<MOMsg>();
        for(CommonItem.MOTicket item : items){
            MOMsg mo = new MOMsg();
            mo.setPhone(item.getPhone());
            mo.setContent(item.getContent());
            mo.setMsgType(item.getType());
            mo.setSepcNumber(item.getSpecNumber());
            mo.setServiceType(item.getServiceType());
            mo.setRecevieTime(item.getPostTime());
            mo.setReserve(item.getReserve());
            mo.setCustomNum(item.getCustomNum());
            mo.setRespId(builder.getUuid());
            moList.add(mo);
        }
        return moList;
    }

    /**
     * Parses raw bytes itself and returns null when the type is not ACCOUNT_INFO.
     */
    public static AccountInfo toAcInfo(Account account, byte[] srcBytes) throws Exception {
        MOResponse.OResponse.Builder builder = toRespBuilder(srcBytes);
        if(builder.getType() != CommonItem.OMsgType.ACCOUNT_INFO){
            return null;
        }
        MOResponse.AccountInfo.Builder acInfoBuilder = MOResponse.AccountInfo.newBuilder();
        byte[] srcData = builder.getData().toByteArray();
        if(account.isSessionEncrypt()) {
            srcData = decryptData(account, srcData);
        }
        acInfoBuilder.mergeFrom(ZipUtil.unzipByteArray(srcData));
        AccountInfo acInfo = new AccountInfo();
        acInfo.setAccount(acInfoBuilder.getAccount());
        acInfo.setName(acInfoBuilder.getName());
        acInfo.setIdentify(acInfoBuilder.getIdentify());
        acInfo.setUserBrief(acInfoBuilder.getSignature());
        acInfo.setBizNames(acInfoBuilder.getBizNamesList().toArray(new String[0]));
        // The balance is scaled by 100 and rounded to a long, so 12.5 becomes 1250.
        acInfo.setBalance(Math.round(acInfoBuilder.getBalance() * 100.0));
        return acInfo;
    }

    /**
     * Each business type is copied together with its nested bound channels. An empty pack or the
     * wrong type returns an immutable empty list.
     */
    public static List<BusinessType> toBizType(Account account, byte[] srcBytes) throws Exception {
        MOResponse.OResponse.Builder builder = toRespBuilder(srcBytes);
        if(builder.getType() != CommonItem.OMsgType.BIZ_TYPE){
            return Collections.emptyList();
        }
        MOResponse.BizTypePack.Builder bizPack = MOResponse.BizTypePack.newBuilder();
        byte[] srcData = builder.getData().toByteArray();
        if(account.isSessionEncrypt()) {
            srcData = decryptData(account, srcData);
        }
        bizPack.mergeFrom(ZipUtil.unzipByteArray(srcData));
        List<BusinessType> bizTypeList = new ArrayList<BusinessType>();
        List<MOResponse.BusinessType> items = bizPack.getItemsList();
        if (items == null || items.size() == 0){
            return Collections.emptyList();
        }
        for(MOResponse.BusinessType biz : items){
            BusinessType bizType = new BusinessType();
            bizType.setId(biz.getId());
            bizType.setName(biz.getName());
            bizType.setPriority(biz.getPriority());
            bizType.setStartTime(biz.getStartTime());
            bizType.setEndTime(biz.getEndTime());
            bizType.setExtendFlag(biz.getExtendFlag());
            bizType.setState(biz.getState());
            List<BindChannel> bindChs = new ArrayList<BindChannel>();
            for(MOResponse.BindChannel chBuilder : biz.getBindChsList()){
                BindChannel bindCh = new BindChannel();
                bindCh.setCarrier(chBuilder.getCarrier());
                bindCh.setSpecNumber(chBuilder.getSpecNumber());
                bindCh.setSendType(chBuilder.getSendType());
                bindChs.add(bindCh);
            }
            bizType.setBindChs(bindChs);
            bizTypeList.add(bizType);
        }
        return bizTypeList;
    }

    /**
     * Returns -100 when the response is not MODIFY_PWD. Otherwise it returns the numeric value of
     * the result enum.
     */
    public static int toModifyPwdResult(byte[] srcBytes) throws IOException {
       MOResponse.OResponse.Builder builder = toRespBuilder(srcBytes);
       if(builder.getType() != CommonItem.OMsgType.MODIFY_PWD){
           return -100;
       }
       return builder.getResult().getNumber();
    }
    // endregion

    public static byte[] getConfirmBytes(MOResponse.OResponse.Builder resp){
        MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder();
        builder.setType(resp.getType());
        builder.setUuid(resp.getUuid());
        builder.setAttributes("<map><entry><string>confirm</string><string>1</string></entry></map>");
        return builder.build().toByteArray();
    }
    
    /**
     * Builds an asynchronous confirmation under a new random UUID. confirmId is inserted into the
     * XML text exactly as given.
     */
    public static byte[] getConfirmBytes(CommonItem.OMsgType msgType,String confirmId){
    	MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder();
        builder.setType(msgType);
        builder.setUuid(UUIDUtil.tranUUID2Builder(UUID.randomUUID()).build());
        builder.setAttributes("<map><entry><string>confirmAsync</string><string>"+confirmId+"</string></entry></map>");
        return builder.build().toByteArray();
    }

    /**
     * All regular requests go through here, so each one gets a unique random UUID.
     */
    private static MORequest.ORequest.Builder getReq(CommonItem.OMsgType type){
        return getReq(type, UUID.randomUUID());
    }

    private static MORequest.ORequest.Builder getReq(CommonItem.OMsgType type, UUID uuid){
        MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder();
        builder.setType(type);
        builder.setUuid(UUIDUtil.tranUUID2Builder(uuid));
        builder.setNodeSendId(PostMsgConstants.NODE_SEND_ID);
        builder.setNodeSendTime(System.currentTimeMillis());
        return builder;
    }

    /**
     * Throws NullPointerException on null input before parsing. Malformed bytes surface as the
     * protobuf IOException.
     */
    public static MOResponse.OResponse.Builder toRespBuilder(byte[] srcBytes) throws IOException{
        if(srcBytes == null){
            throw new NullPointerException("srcBytes");
        }
        MOResponse.OResponse.Builder builder = MOResponse.OResponse.newBuilder();
        builder.mergeFrom(srcBytes);
        return builder;
    }

    /**
     * The account must provide a session crypto tool whenever isSessionEncrypt is true. Any
     * decryption failure propagates to the unpacker's caller.
     */
    private static byte[] decryptData(Account account, byte[] srcData) throws Exception{
        return account.getSessionCryptoTool().decrypt(srcData);
    }
}
