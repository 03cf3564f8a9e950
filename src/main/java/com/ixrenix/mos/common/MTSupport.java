/*
 * Builds the protobuf request bytes sent to the message gateway and reads the gateway's replies.
 * getLoginBytes makes a login request carrying the account name and its MD5-hex password, which is
 * AES-encrypted when session encryption is on. getSendBytes turns an MTPack into a MESSAGE_SENT
 * request whose recipient payload is serialized, zipped and optionally encrypted. getResponse and
 * isLoginSuc parse reply bytes. verifyPack should run before getSendBytes, which reads the first
 * message and the send and message types without null checks, and maxPhoneSize is static state
 * shared by every caller in the JVM.
 */
package com.ixrenix.mos.common;

import com.ixrenix.mos.MessageData;
import com.ixrenix.mos.ProxyServer;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.GsmsResponse;
import com.ixrenix.mos.common.entity.MTPack;
import com.ixrenix.mos.common.entity.MediaItem;
import com.ixrenix.mos.common.util.AesCryptoTool;
import com.ixrenix.mos.common.util.CommonUtil;
import com.ixrenix.mos.common.util.StringUtils;
import com.ixrenix.mos.common.util.UUIDUtil;
import com.ixrenix.mos.common.util.XmlUtil;
import com.ixrenix.mos.common.util.ZipUtil;
import com.ixrenix.mos.msggate.protobuf.CommonItem;
import com.ixrenix.mos.msggate.protobuf.mt.MTRequest;
import com.ixrenix.mos.msggate.protobuf.mt.MTResponse;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class MTSupport {

	/**
	 * METHOD and VERSION go into every request's attributes and are joined into FROM_CODE, e.g.
	 * "SDK_JAVA_5.1", which send requests carry in their from field.
	 */
	public static final String METHOD = "SDK_JAVA";
	public static final String VERSION = "5.1";
	public static final String FROM_CODE = METHOD + "_" + VERSION;

	/**
	 * Keys of the attribute map that XmlUtil.toXML serializes into each request's attributes
	 * field.
	 */
	public static final String ACCESS_METHOD = "ACCESS_METHOD";
	public static final String ACCESS_VERSION = "ACCESS_VERSION";
	public static final String ACCESS_EXT_MSG = "ACCESS_EXT_MSG";
	
	/**
	 * Upper bound on messages per pack, checked by verifyPack: 200 * 100 = 20000. It is static and
	 * mutable, so a change applies to every pack verified afterwards.
	 */
	private static int maxPhoneSize = 200 * 100;
	/**
	 * 获取登录认证的byte包
	 * 
	 * @param account
	 * @return
	 */
	public static byte[] getLoginBytes(Account account) {

		MTRequest.TRequest.Builder builder = MTRequest.TRequest.newBuilder();

		// Each login gets a fresh random UUID, unlike send requests, which reuse the pack's batch
		// id.
		builder.setUuid(UUIDUtil.tranUUID2Builder(UUID.randomUUID()));
		builder.setType(MTRequest.TRequestType.LOGIN);

		// 登陆的帐号密码设置
		CommonItem.Account.Builder acc = CommonItem.Account.newBuilder();
		acc.setName(account.getName());

		// With session encryption, the already hashed password is encrypted with the AES tool
		// built from the 16-byte session key, and the flag tells the server to decrypt it. A
		// failure is rethrown unchecked, keeping only the message.
		if (account.isSessionEncrypt()) {
			try {
				acc.setPassword(account.getSessionCryptoTool().encrypt(account.getPassword()));
			}
			catch (Exception e) {
				throw new RuntimeException("Encrypt password error: " + e.getMessage());
			}
			acc.setSessionEncrypt(true);
		}
		else {
			acc.setPassword(account.getPassword());
		}

		builder.setUser(acc);

		// The node send id is "C1_" plus VERSION, e.g. "C1_5.1", sent with the current time in
		// milliseconds.
		builder.setNodeSendId("C1_" + VERSION);
		builder.setNodeSendTime(System.currentTimeMillis());
		
		//设置接入方式、版本等属性值
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(ACCESS_METHOD, METHOD);
		attributes.put(ACCESS_VERSION, VERSION);
		// ACCESS_EXT_MSG is added only when the account's from value is not blank, so the map
		// holds two or three entries.
		if (CommonUtil.isNotBlank(account.getFrom()))
			attributes.put(ACCESS_EXT_MSG, account.getFrom());
		
		builder.setAttributes(XmlUtil.toXML(attributes));
		
		return builder.build().toByteArray();
	}

	/**
	 * 获取发信请求包的byte
	 * 
	 * @param account
	 * @param pack
	 * @return
	 * @throws Exception 
	 */
	public static byte[] getSendBytes(Account account, MTPack pack) throws Exception {

		MTRequest.TRequest.Builder builder = MTRequest.TRequest.newBuilder();

		builder.setType(MTRequest.TRequestType.MESSAGE_SENT);
		// A pack without a batch id gets one here. It is written back into the pack, so the caller
		// can match it with the response uuid.
		if (pack.getBatchID() == null)
			pack.setBatchID(UUID.randomUUID());
		builder.setUuid(UUIDUtil.tranUUID2Builder(pack.getBatchID()));

		if (pack.getCustomNum() != null)
			builder.setCustomNum(pack.getCustomNum());

		CommonItem.BizMeta.Builder biz = CommonItem.BizMeta.newBuilder();

		// Level and priority are always zero. The message type is sent as the enum's own index,
		// while the send type is sent as its ordinal.
		biz.setLevel(0);
		biz.setPriority(0);
		biz.setMsgType(pack.getMsgType().getIndex());
		biz.setSendType(pack.getSendType().ordinal());

		// Schedule time and deadline are sent only when positive, so zero or a negative value
		// means unset.
		if (pack.getScheduleTime() > 0)
			biz.setScheduleTime(pack.getScheduleTime());
		if (pack.getDeadline() > 0)
			biz.setDeadline(pack.getDeadline());
		if (pack.getRemark() != null)
			builder.setRemark(pack.getRemark());
		biz.setBizType(pack.getBizType());

		builder.setInfo(biz);
		builder.setFrom(FROM_CODE);
		if (pack.getBatchName() != null)
			builder.setBatchName(pack.getBatchName());
		builder.setDistinctFlag(pack.isDistinctFlag());
		// 多媒体信息
		if (pack.getMedias() != null) {
			for (MediaItem mItem : pack.getMedias()) {
				CommonItem.MediaItem.Builder temp = CommonItem.MediaItem.newBuilder();
				temp.setMediaType(mItem.getMediaType());
				temp.setMeta(mItem.getMeta());
				temp.setData(ByteString.copyFrom(mItem.getData()));
				builder.addMmsAttachment(temp);
			}
		}

		// Only MASS and GROUP fill a payload. Any other send type leaves both the mass and the
		// group message unset.
		switch (pack.getSendType()) {
			case MASS:
				CommonItem.MassPack.Builder massmsg = CommonItem.MassPack.newBuilder();

				// A mass pack sends one shared content taken from the first message. Later
				// messages contribute only their phone, custom ids and VIP flag. get(0) needs a
				// non-empty list, which verifyPack enforces.
				MessageData msg0 = pack.getMsgs().get(0);
				
				CommonItem.MsgContent.Builder contentMass = CommonItem.MsgContent.newBuilder();
				contentMass.setContent(msg0.getContent());
				massmsg.setContent(contentMass);
				
				for (MessageData msg : pack.getMsgs()) {

					CommonItem.MsgItem.Builder item = CommonItem.MsgItem.newBuilder();

					item.setPhone(msg.getPhone());

					if (msg.getCustomMsgID() != null)
						item.setCustomMsgID(msg.getCustomMsgID());

					if (msg.getCustomNum() != null)
						item.setCustomNum(msg.getCustomNum());

					item.setVipFlag(msg.isVipFlag());
					massmsg.addItems(item);
				}

				// The serialized MassPack is zipped and then encrypted, so the receiver must
				// decrypt before unzipping. If encryption is on but the account has no key bytes,
				// the zipped bytes go out unencrypted.
				byte[] zipMassMsgBytes = ZipUtil.zipByteArray(massmsg.build().toByteArray());
				
				if (account.isSessionEncrypt()) {

					AesCryptoTool sessionCryptoTool = account.getSessionCryptoTool();
					if (sessionCryptoTool != null) {
						zipMassMsgBytes = sessionCryptoTool.encrypt(zipMassMsgBytes);
					}
				}
				builder.setMassMsg(ByteString.copyFrom(zipMassMsgBytes));
				break;
			case GROUP:

				// In a group pack, each recipient item carries its own content and per-message
				// media.
				CommonItem.GroupPack.Builder groupmsg = CommonItem.GroupPack.newBuilder();

				for (MessageData msg : pack.getMsgs()) {

					CommonItem.MsgItem.Builder item = CommonItem.MsgItem.newBuilder();
					CommonItem.MsgContent.Builder contentGroup = CommonItem.MsgContent.newBuilder();

					item.setPhone(msg.getPhone());
					contentGroup.setContent(msg.getContent());

					if (msg.getMedias() != null) {
						for (MediaItem mItem : msg.getMedias()) {
							CommonItem.MediaItem.Builder temp = CommonItem.MediaItem.newBuilder();
							temp.setMediaType(mItem.getMediaType());
							temp.setMeta(mItem.getMeta());
							temp.setData(ByteString.copyFrom(mItem.getData()));
							contentGroup.addMedias(temp);
						}
					}
					if (msg.getCustomMsgID() != null)
						item.setCustomMsgID(msg.getCustomMsgID());

					if (msg.getCustomNum() != null)
						item.setCustomNum(msg.getCustomNum());

					item.setVipFlag(msg.isVipFlag());
					item.setContent(contentGroup);
					groupmsg.addItems(item);
				}

				// The group payload is zipped and encrypted in the same order as the mass branch.
				byte[] zipGroupMsgBytes = ZipUtil.zipByteArray(groupmsg.build().toByteArray());
				
				if (account.isSessionEncrypt()) {
					
					AesCryptoTool sessionCryptoTool = account.getSessionCryptoTool();
					if (sessionCryptoTool != null) {
						zipGroupMsgBytes = sessionCryptoTool.encrypt(zipGroupMsgBytes);
					}
				}
				
				builder.setGroupMsg(ByteString.copyFrom(zipGroupMsgBytes));
				break;
		}

		// Send attributes never include ACCESS_EXT_MSG, unlike login. TEMPLATE_NO is added,
		// trimmed, only for a non-blank template number.
		Map<String, Object> attributes = new HashMap<String, Object>(3);
		attributes.put(ACCESS_METHOD, METHOD);
		attributes.put(ACCESS_VERSION, VERSION);

		String templateNo = pack.getTemplateNo();
		if (StringUtils.isNotBlank(templateNo)) {
			attributes.put("TEMPLATE_NO", templateNo.trim());
		}
		builder.setAttributes(XmlUtil.toXML(attributes));

		builder.setNodeSendId("C1_" + VERSION);
		builder.setNodeSendTime(System.currentTimeMillis());

		return builder.build().toByteArray();
	}

	/**
	 * 判断登陆是否成功
	 * 
	 * @param srcBytes
	 * @return
	 * @throws IOException
	 */
	public static boolean isLoginSuc(byte[] srcBytes) throws IOException {
		// Parsing goes through getResponse, so malformed bytes raise IOException rather than
		// returning false.
		GsmsResponse resp = getResponse(srcBytes);
		// Every code other than SUCCESS_FLAG counts as failure.
		if (resp.getResult() == ProxyServer.SUCCESS_FLAG) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 获取发信返回结果
	 * 
	 * @param srcBytes
	 * @return
	 * @throws IOException
	 */
	public static GsmsResponse getResponse(byte[] srcBytes) throws IOException {
		// The reply is parsed by merging the bytes into a fresh builder. The result is kept as the
		// enum's number, so callers compare it with ProxyServer.SUCCESS_FLAG, as isLoginSuc does.
		MTResponse.TResponse.Builder builder = MTResponse.TResponse.newBuilder();
		builder.mergeFrom(srcBytes);
		GsmsResponse resp = new GsmsResponse();

		resp.setMessage(builder.getMessage());
		resp.setResult(builder.getResult().getNumber());
		resp.setUuid(UUIDUtil.tranBuilder2UUID(builder.getUuid()));
		resp.setAttributes(builder.getAttributes());
		resp.setInnerCostTime(builder.getInnerCostTime());
		return resp;
	}

	/**
	 * 基础校验
	 * 
	 * @param pack
	 */
	public static void verifyPack(MTPack pack) {

		// The checks stop at the first failure, in this order: null pack, null or empty messages,
		// too many messages, missing send type, missing message type. With the default limit,
		// 20000 messages pass and 20001 fail.
		if (pack == null)
			throw new NullPointerException("pack");

		if (pack.getMsgs() == null || pack.getMsgs().size() < 1) {
			throw new IllegalArgumentException("msgs is empty");
		}

		if (pack.getMsgs().size() > maxPhoneSize) {
			throw new IllegalArgumentException("phone size must be less than(or equal) " + maxPhoneSize);
		}

		if (pack.getSendType() == null) {
			throw new NullPointerException("sendType");
		}

		if (pack.getMsgType() == null) {
			throw new NullPointerException("msgType");
		}
	}
	
	/**
	 * 允许设置的最大单次提交条数，默认值20000
	 * @param maxPhoneSize
	 */
	public static void setMaxPhoneSize(int maxPhoneSize) {
		
		// No range check is made, so zero or a negative value makes every non-empty pack fail
		// verifyPack.
		MTSupport.maxPhoneSize = maxPhoneSize;
	}
}
