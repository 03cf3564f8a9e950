/*
 * Stand-in for the SMS gateway that PostMsg talks to. The real gateway is the vendor's server and
 * cannot be had here; this one keeps its accounts, messages and queues in memory and computes every
 * reply from what it receives. Not a part of the library.
 */
package com.ixrenix.mos.stub;

import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.util.AesCryptoTool;
import com.ixrenix.mos.common.util.UUIDUtil;
import com.ixrenix.mos.common.util.XmlUtil;
import com.ixrenix.mos.common.util.ZipUtil;
import com.ixrenix.mos.msggate.protobuf.CommonItem;
import com.ixrenix.mos.msggate.protobuf.CommonItem.OMsgType;
import com.ixrenix.mos.msggate.protobuf.CommonItem.Result;
import com.ixrenix.mos.msggate.protobuf.mo.MORequest;
import com.ixrenix.mos.msggate.protobuf.mo.MOResponse;
import com.ixrenix.mos.msggate.protobuf.mt.MTRequest;
import com.ixrenix.mos.msggate.protobuf.mt.MTResponse;
import com.google.protobuf.ByteString;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage: GatewayStub MT_PORT MO_PORT NAME:PASSWORD[:SESSION_KEY]... ; inbound messages are typed
 * on standard input as "mo ACCOUNT PHONE SPECNUMBER CONTENT...".
 */
public class GatewayStub implements Closeable {

	static final int PAGE_SIZE = 100;
	static final long PRICE_IN_CENTS = 5;
	// The stand-in's own business types: id, name and the special number of its one channel.
	static final String[][] BIZ_TYPES = { { "1", "notice", "106900001" }, { "2", "marketing", "106900002" } };

	private final Map<String, Acct> accounts = new ConcurrentHashMap<String, Acct>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final AtomicLong msgIds = new AtomicLong();
	private final ServerSocket mtServer;
	private final ServerSocket moServer;
	private final List<Thread> listeners = new ArrayList<Thread>();

	/** Ports of 0 take free ones; getMtPort / getMoPort tell which. */
	public GatewayStub(int mtPort, int moPort, String... accountSpecs) throws IOException {
		for (String spec : accountSpecs) {
			String[] parts = spec.split(":", 3);
			Acct acct = new Acct(new Account(parts[0], parts[1]));
			if (parts.length > 2) {
				acct.account.setSessionKey(parts[2]);
			}
			accounts.put(parts[0], acct);
		}
		mtServer = new ServerSocket(mtPort, 50, InetAddress.getLoopbackAddress());
		moServer = new ServerSocket(moPort, 50, InetAddress.getLoopbackAddress());
		listeners.add(listen(mtServer, true));
		listeners.add(listen(moServer, false));
	}

	public int getMtPort() {
		return mtServer.getLocalPort();
	}

	public int getMoPort() {
		return moServer.getLocalPort();
	}

	/** Queues an inbound (MO) message for the account's MO fetches. */
	public void receiveMo(String account, String phone, String specNumber, String content) {
		Acct acct = accounts.get(account);
		synchronized (acct) {
			acct.queue(OMsgType.MO).add(CommonItem.MOTicket.newBuilder().setPhone(phone).setSpecNumber(specNumber)
					.setContent(content).setPostTime(System.currentTimeMillis()).build());
		}
	}

	/** Stops listening and drops every open connection. */
	@Override
	public void close() throws IOException {
		mtServer.close();
		moServer.close();
		// a thread blocked in accept holds the listening socket until it wakes up
		for (Thread listener : listeners) {
			try {
				listener.join(2000);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (Socket client : clients) {
			client.close();
		}
	}

	private Thread listen(final ServerSocket server, final boolean mt) {
		return daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = server.accept();
						clients.add(client);
						daemon(new Runnable() {
							@Override
							public void run() {
								serve(client, mt);
							}
						});
					}
				}
				catch (IOException e) {
					// closed
				}
			}
		});
	}

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task, "gateway-stub");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** One reply frame for each request frame: a 4-byte big-endian length, then the message. */
	private void serve(Socket client, boolean mt) {
		Session session = new Session();
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				byte[] reply = mt ? handleMt(session, frame) : handleMo(session, frame);
				out.writeInt(reply.length);
				out.write(reply);
				out.flush();
			}
		}
		catch (Exception e) {
			// the client went away, or sent what cannot be read
		}
		finally {
			clients.remove(client);
			try {
				client.close();
			}
			catch (IOException e) {
				// nothing to do
			}
		}
	}

	private byte[] handleMt(Session session, byte[] frame) throws Exception {
		MTRequest.TRequest req = MTRequest.TRequest.parseFrom(frame);
		MTResponse.TResponse.Builder resp = MTResponse.TResponse.newBuilder().setUuid(req.getUuid());
		if (req.getType() == MTRequest.TRequestType.LOGIN) {
			String token = login(session, req.getUser());
			if (token == null) {
				resp.setResult(Result.LOGIN_REFUSED).setMessage("invalid account or password");
			}
			else {
				resp.setResult(Result.SUCCESS).setAttributes(token);
			}
		}
		else if (session.acct == null) {
			resp.setResult(Result.NOT_LOGIN).setMessage("not logged in");
		}
		else {
			List<CommonItem.MsgItem> items;
			String massContent = null;
			if (req.hasMassMsg()) {
				CommonItem.MassPack mass = CommonItem.MassPack.parseFrom(open(session, req.getMassMsg()));
				massContent = mass.getContent().getContent();
				items = mass.getItemsList();
			}
			else {
				items = CommonItem.GroupPack.parseFrom(open(session, req.getGroupMsg())).getItemsList();
			}
			session.acct.keep(req.getUuid(), items, massContent, msgIds);
			resp.setResult(Result.SUCCESS).setMessage("accepted " + items.size());
		}
		return resp.build().toByteArray();
	}

	private byte[] handleMo(Session session, byte[] frame) throws Exception {
		MORequest.ORequest req = MORequest.ORequest.parseFrom(frame);
		MOResponse.OResponse.Builder resp = MOResponse.OResponse.newBuilder().setType(req.getType())
				.setUuid(req.getUuid()).setResult(Result.SUCCESS);
		if (req.getType() == OMsgType.LOGIN) {
			String token = login(session, req.getUser());
			if (token == null) {
				resp.setResult(Result.LOGIN_REFUSED).setMessage("invalid account or password");
			}
			else {
				resp.setAttributes(token);
			}
			return resp.build().toByteArray();
		}
		if (session.acct == null) {
			return resp.setResult(Result.NOT_LOGIN).setMessage("not logged in").build().toByteArray();
		}
		Map<?, ?> attrs = req.hasAttributes() ? (Map<?, ?>) XmlUtil.fromXML(req.getAttributes())
				: Collections.emptyMap();
		Acct acct = session.acct;
		synchronized (acct) {
			switch (req.getType()) {
			case RESP:
			case REPORT:
			case MO:
				Object confirmId = "1".equals(attrs.get("confirm")) ? UUIDUtil.tranUUID2String(req.getUuid())
						: attrs.get("confirmAsync");
				if (confirmId != null) {
					if (acct.waiting.remove(confirmId) == null) {
						resp.setResult(Result.NO_CONFIRM_DATA).setMessage("nothing waits under " + confirmId);
					}
					break;
				}
				Deque<Object> queue = acct.queue(req.getType());
				List<Object> items = new ArrayList<Object>();
				while (items.size() < req.getPageSize() && !queue.isEmpty()) {
					items.add(queue.poll());
				}
				UUID replyId = UUID.randomUUID();
				if (!items.isEmpty() && (attrs.containsKey("needConfirm") || attrs.containsKey("needConfirmAsync"))) {
					acct.waiting.put(replyId.toString(), items);
				}
				resp.setUuid(UUIDUtil.tranUUID2Builder(replyId)).setData(seal(session, pack(req.getType(), items)));
				break;
			case ACCOUNT_INFO:
				MOResponse.AccountInfo.Builder info = MOResponse.AccountInfo.newBuilder()
						.setAccount(acct.account.getName()).setName(acct.account.getName())
						.setBalance(acct.balanceInCents / 100.0);
				for (String[] biz : BIZ_TYPES) {
					info.addBizNames(biz[1]);
				}
				resp.setData(seal(session, info.build().toByteArray()));
				break;
			case BIZ_TYPE:
				MOResponse.BizTypePack.Builder bizPack = MOResponse.BizTypePack.newBuilder();
				for (String[] biz : BIZ_TYPES) {
					bizPack.addItems(MOResponse.BusinessType.newBuilder().setId(Integer.parseInt(biz[0]))
							.setName(biz[1]).setPriority(1).setStartTime("00:00").setEndTime("23:59").setState(1)
							.addBindChs(MOResponse.BindChannel.newBuilder().setCarrier("mobile")
									.setSpecNumber(biz[2]).setSendType("SMS")));
				}
				resp.setData(seal(session, bizPack.build().toByteArray()));
				break;
			case MODIFY_PWD:
				acct.md5Password = session.encrypted ? decryptText(acct, req.getNewPwd()) : req.getNewPwd();
				break;
			case FIND_RESP:
			case FIND_REPORT:
				List<Object> found = new ArrayList<Object>();
				for (Kept kept : page(acct.find(req.getBatchID(), req.getPhone(), null, null), req.getPageIndex())) {
					found.add(req.getType() == OMsgType.FIND_RESP ? kept.resp : kept.report);
				}
				resp.setData(seal(session, pack(req.getType(), found)));
				break;
			case FIND_TICKET:
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Object start = attrs.get("START_TIME");
				Object end = attrs.get("END_TIME");
				List<Kept> matches = acct.find("", req.getPhone(), start == null ? null : format.parse((String) start),
						end == null ? null : format.parse((String) end));
				CommonItem.TicketPack.Builder tickets = CommonItem.TicketPack.newBuilder();
				for (Kept kept : page(matches, req.getPageIndex())) {
					tickets.addTickets(CommonItem.Ticket.newBuilder().setId(kept.resp.getMsgID())
							.setPhone(kept.resp.getPhone()).setContent(kept.content).setTotal(1).setNumber(1)
							.setSpecNumer(kept.report.getSpecNumber()).setSubmitRespTime(kept.resp.getSubmitRespTime())
							.setOriginResult(kept.report.getOriginResult()));
				}
				HashMap<String, String> ticketAttrs = new HashMap<String, String>();
				ticketAttrs.put("TOTAL", String.valueOf(matches.size()));
				ticketAttrs.put("ALL", String.valueOf(req.getPageIndex() * PAGE_SIZE >= matches.size()));
				resp.setAttributes(XmlUtil.toXML(ticketAttrs)).setData(ByteString.copyFrom(
						ZipUtil.zipByteArray(tickets.build().toByteArray())));
				break;
			default:
				break;
			}
		}
		return resp.build().toByteArray();
	}

	/** Checks the MD5 password, decrypted first when the session is encrypted; the monitor token on success, else null. */
	private String login(Session session, CommonItem.Account user) {
		Acct acct = accounts.get(user.getName());
		if (acct == null) {
			return null;
		}
		String password = user.getSessionEncrypt() ? decryptText(acct, user.getPassword()) : user.getPassword();
		synchronized (acct) {
			if (!acct.md5Password.equals(password)) {
				return null;
			}
		}
		session.acct = acct;
		session.encrypted = user.getSessionEncrypt();
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("MONITOR_TOKEN", UUID.randomUUID().toString());
		return XmlUtil.toXML(attrs);
	}

	private static String decryptText(Acct acct, String text) {
		AesCryptoTool tool = acct.account.getSessionCryptoTool();
		try {
			return new String(tool.decrypt(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			// no key, or not this key
			return null;
		}
	}

	private static byte[] open(Session session, ByteString data) throws Exception {
		byte[] bytes = data.toByteArray();
		if (session.encrypted) {
			bytes = session.acct.account.getSessionCryptoTool().decrypt(bytes);
		}
		return ZipUtil.unzipByteArray(bytes);
	}

	private static ByteString seal(Session session, byte[] data) throws Exception {
		byte[] bytes = ZipUtil.zipByteArray(data);
		if (session.encrypted) {
			bytes = session.acct.account.getSessionCryptoTool().encrypt(bytes);
		}
		return ByteString.copyFrom(bytes);
	}

	@SuppressWarnings("unchecked")
	private static byte[] pack(OMsgType type, List<?> items) {
		switch (type) {
		case RESP:
		case FIND_RESP:
			return CommonItem.RespPack.newBuilder().addAllItems((List<CommonItem.RespItem>) items).build().toByteArray();
		case REPORT:
		case FIND_REPORT:
			return CommonItem.ReportPack.newBuilder().addAllStateItem((List<CommonItem.StateItem>) items).build()
					.toByteArray();
		default:
			return CommonItem.MOTicketPack.newBuilder().addAllItems((List<CommonItem.MOTicket>) items).build()
					.toByteArray();
		}
	}

	/** 1-based pages of PAGE_SIZE. */
	private static List<Kept> page(List<Kept> all, int pageIndex) {
		int from = Math.min(Math.max(pageIndex - 1, 0) * PAGE_SIZE, all.size());
		return all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
	}

	private static class Session {
		Acct acct;
		boolean encrypted;
	}

	/** A sent message as the gateway keeps it. */
	private static class Kept {
		final CommonItem.RespItem resp;
		final CommonItem.StateItem report;
		final String content;

		Kept(CommonItem.RespItem resp, CommonItem.StateItem report, String content) {
			this.resp = resp;
			this.report = report;
			this.content = content;
		}
	}

	/** An account's password, balance, sent messages, queues and items waiting for a confirm. */
	private static class Acct {
		final Account account;
		String md5Password;
		long balanceInCents = 100 * 100;
		final List<Kept> sent = new ArrayList<Kept>();
		final Map<OMsgType, Deque<Object>> queues = new EnumMap<OMsgType, Deque<Object>>(OMsgType.class);
		final Map<Object, List<Object>> waiting = new HashMap<Object, List<Object>>();

		Acct(Account account) {
			this.account = account;
			this.md5Password = account.getPassword();
		}

		Deque<Object> queue(OMsgType type) {
			if (!queues.containsKey(type)) {
				queues.put(type, new ArrayDeque<Object>());
			}
			return queues.get(type);
		}

		synchronized void keep(CommonItem.UUID batchID, List<CommonItem.MsgItem> items, String massContent,
				AtomicLong msgIds) {
			long now = System.currentTimeMillis();
			for (CommonItem.MsgItem item : items) {
				String msgID = String.valueOf(msgIds.incrementAndGet());
				CommonItem.RespItem resp = CommonItem.RespItem.newBuilder().setBatchID(batchID).setMsgID(msgID)
						.setCustomMsgID(item.getCustomMsgID()).setPhone(item.getPhone()).setState(0)
						.setSubmitRespTime(now).setTotal(1).setNumber(1).build();
				CommonItem.StateItem report = CommonItem.StateItem.newBuilder().setBatchID(batchID).setMsgID(msgID)
						.setCustomMsgID(item.getCustomMsgID()).setDestPhone(item.getPhone()).setState(0)
						.setSubmitTime(now).setDoneTime(now).setOriginResult("DELIVRD").setSpecNumber(BIZ_TYPES[0][2])
						.build();
				sent.add(new Kept(resp, report, massContent != null ? massContent : item.getContent().getContent()));
				queue(OMsgType.RESP).add(resp);
				queue(OMsgType.REPORT).add(report);
				balanceInCents -= PRICE_IN_CENTS;
			}
		}

		/** Kept messages matching each criterion that is given (blank or null: any). */
		List<Kept> find(String batchID, String phone, Date start, Date end) {
			List<Kept> found = new ArrayList<Kept>();
			for (Kept kept : sent) {
				long time = kept.resp.getSubmitRespTime() / 1000 * 1000;
				if ((batchID.isEmpty() || batchID.equals(UUIDUtil.tranUUID2String(kept.resp.getBatchID())))
						&& (phone.isEmpty() || phone.equals(kept.resp.getPhone()))
						&& (start == null || time >= start.getTime()) && (end == null || time <= end.getTime())) {
					found.add(kept);
				}
			}
			return found;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: GatewayStub MT_PORT MO_PORT NAME:PASSWORD[:SESSION_KEY]...");
			System.exit(2);
		}
		String[] specs = new String[args.length - 2];
		System.arraycopy(args, 2, specs, 0, specs.length);
		GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), specs);
		System.out.println("Gateway stand-in: MT on 127.0.0.1:" + stub.getMtPort() + ", MO on 127.0.0.1:"
				+ stub.getMoPort() + "; type \"mo ACCOUNT PHONE SPECNUMBER CONTENT...\" to queue an inbound message");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split("\\s+", 5);
			if (parts.length == 5 && parts[0].equals("mo") && stub.accounts.containsKey(parts[1])) {
				stub.receiveMo(parts[1], parts[2], parts[3], parts[4]);
				System.out.println("queued");
			}
			else if (!line.trim().isEmpty()) {
				System.out.println("unknown line; expected: mo ACCOUNT PHONE SPECNUMBER CONTENT...");
			}
		}
		// standard input closed (started in the background): keep serving
		Thread.sleep(Long.MAX_VALUE);
	}
}
