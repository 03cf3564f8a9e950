/*
 * Runs each public job once against the stub. The jobs are posting, pulling responses, reports and
 * inbound messages, confirming by hand, account and business-type queries, password change,
 * look-ups, the interceptor, link checks and short connections. The expected numbers rest on the
 * stub's behaviour as these tests show it: an account starts at 10000 cents and pays 5 per
 * message. Every posted phone yields one response and one DELIVRD report, and each account has two
 * business types.
 */
package com.ixrenix.mos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrenix.mos.common.MTSupport;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.AccountInfo;
import com.ixrenix.mos.common.entity.BusinessType;
import com.ixrenix.mos.common.entity.GsmsResponse;
import com.ixrenix.mos.common.entity.MOMsg;
import com.ixrenix.mos.common.entity.MTPack;
import com.ixrenix.mos.common.entity.MTReport;
import com.ixrenix.mos.common.entity.MTResponse;
import com.ixrenix.mos.common.entity.MediaItem;
import com.ixrenix.mos.common.entity.TicketInfo;
import com.ixrenix.mos.common.util.Interceptor;
import com.ixrenix.mos.common.util.UUIDUtil;
import com.ixrenix.mos.msggate.protobuf.CommonItem;
import com.ixrenix.mos.msggate.protobuf.mt.MTResponse.TResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One short test for each job the library offers, through PostMsg as a caller uses it.
 */
public class JobsTest extends GatewayTestBase {

	@Test
	public void buildsFromTheSettings() throws Exception {
		System.setProperty("postmsg.mt.servers", "127.0.0.1:" + gateway.getMtPort());
		System.setProperty("postmsg.mo.servers", "127.0.0.1:" + gateway.getMoPort());
		try {
			PostMsg built = PostMsgBuilder.getInstance().setShortConnMode(false).setSoTimeout(5000)
					.setMaxConnForMT(3).setMaxConnForMO(3).setMaxPhoneSize(500).build();
			// A second build from getInstance returns the same client, even without settings.
			assertSame(built, PostMsgBuilder.getInstance().build());
			assertEquals("127.0.0.1:" + gateway.getMtPort(), built.getGwHost().toString());
			assertEquals(0, built.post(demo, mass("hi", "13800000001")).getResult());
			assertEquals("demo", built.getAccountInfo(demo).getAccount());
		}
		finally {
			System.clearProperty("postmsg.mt.servers");
			System.clearProperty("postmsg.mo.servers");
		}
	}

	@Test
	public void postsMassAndGroupPacks() throws Exception {
		// A refused login comes back as a nonzero result, not as an exception.
		GsmsResponse refused = postMsg.post(new Account("demo", "wrong"), mass("hello", "13800000001"));
		assertNotEquals(0, refused.getResult());

		MTPack mass = mass("hello", "13800000001", "13800000002");
		GsmsResponse resp = postMsg.post(demo, mass);
		assertEquals(0, resp.getResult());
		// post gave the pack the batch ID it lacked, and the response carries that ID.
		assertNotNull(mass.getBatchID());
		assertEquals(mass.getBatchID(), resp.getUuid());

		MediaItem picture = new MediaItem();
		picture.setMediaType(1);
		picture.setMeta("a.png");
		picture.setData(new byte[] { 1, 2, 3 });
		MessageData first = new MessageData("13800000003", "one");
		first.setMedias(Collections.singletonList(picture));
		MTPack group = pack(MTPack.SendType.GROUP, Arrays.asList(first, new MessageData("13800000004", "two")));
		group.setMsgType(MTPack.MsgType.MMS);
		UUID batchID = UUID.randomUUID();
		// A batch ID set beforehand is kept and echoed in the response.
		group.setBatchID(batchID);
		assertEquals(batchID, postMsg.post(demo, group).getUuid());
		// Four responses: two for the mass pack and two for the group pack. The refused post made
		// none.
		assertEquals(4, postMsg.getResps(demo, 10).length);
	}

	@Test
	public void encryptsTheSession() throws Exception {
		// corp matches the stub account that carries the session key, so every job below runs
		// encrypted.
		Account corp = new Account("corp", "secret2");
		corp.setSessionKey("key123");
		assertEquals(0, postMsg.post(corp, mass("secret text", "13800000001")).getResult());
		assertEquals("13800000001", postMsg.getResps(corp, 10)[0].getPhone());
		assertEquals("DELIVRD", postMsg.getReports(corp, 10).get(0).getOriginResult());
		gateway.receiveMo("corp", "13900000000", "106900001", "reply");
		assertEquals("reply", postMsg.getMOMsgs(corp, 10).get(0).getContent());
		// One message charged: 10000 less 5.
		assertEquals(9995, postMsg.getAccountInfo(corp).getBalance());
		assertEquals(2, postMsg.getBizTypes(corp).size());
		assertEquals(1, postMsg.findReports(corp, 1, null, "13800000001", 1).size());
		assertEquals(0, postMsg.modifyPassword(corp, "changed"));
		Account changed = new Account("corp", "changed");
		changed.setSessionKey("key123");
		// A new client logs in with the changed password and the same key.
		assertEquals(0, connect(gateway, false).post(changed, mass("again", "13800000001")).getResult());
	}

	@Test
	public void fetchesSubmitResponses() throws Exception {
		postMsg.post(demo, mass("hi", "13800000001", "13800000002", "13800000003"));
		// A limit of 2 splits the three responses into 2 and then 1. Once none are left, getResps
		// gives null rather than an empty array.
		assertEquals(2, postMsg.getResps(demo, 2).length);
		MTResponse[] rest = postMsg.getResps(demo, 2);
		assertEquals(1, rest.length);
		assertEquals("13800000003", rest[0].getPhone());
		assertNull(postMsg.getResps(demo, 2));
	}

	@Test
	public void fetchesStatusReports() throws Exception {
		MTPack pack = mass("hi", "13800000001");
		postMsg.post(demo, pack);
		List<MTReport> reports = postMsg.getReports(demo, 10);
		assertEquals(1, reports.size());
		assertEquals(pack.getBatchID(), reports.get(0).getBatchID());
		assertEquals("DELIVRD", reports.get(0).getOriginResult());
		// Reports, unlike responses, come back as an empty list when none remain.
		assertTrue(postMsg.getReports(demo, 10).isEmpty());
	}

	@Test
	public void fetchesInboundMessages() throws Exception {
		gateway.receiveMo("demo", "13900000000", "106900001", "hello back");
		List<MOMsg> mos = postMsg.getMOMsgs(demo, 10);
		assertEquals(1, mos.size());
		assertEquals("13900000000", mos.get(0).getPhone());
		assertEquals("106900001", mos.get(0).getSepcNumber());
		assertEquals("hello back", mos.get(0).getContent());
		assertTrue(postMsg.getMOMsgs(demo, 10).isEmpty());
	}

	@Test
	public void confirmsByHand() throws Exception {
		// With auto-confirm off, items handed out wait for a confirm. The setting is static, so
		// stopGateway turns it back on.
		postMsg.setAutoConfirm(false);
		postMsg.post(demo, mass("hi", "13800000001"));
		gateway.receiveMo("demo", "13900000000", "106900001", "mo");
		// Converts the UUID ID to the string form that the confirm calls take.
		String respId = UUIDUtil.tranUUID2String(postMsg.getResps(demo, 10)[0].getRespId());
		String reportId = UUIDUtil.tranUUID2String(postMsg.getReports(demo, 10).get(0).getRespId());
		String moId = UUIDUtil.tranUUID2String(postMsg.getMOMsgs(demo, 10).get(0).getRespId());
		assertNull("waiting items are not handed out again", postMsg.getResps(demo, 10));
		assertTrue(postMsg.confirmRespRequest(demo, respId));
		assertTrue(postMsg.confirmReportRequest(demo, reportId));
		assertTrue(postMsg.confirmMoRequest(demo, moId));
		// A second confirm of the same ID finds nothing waiting and returns false.
		assertFalse("nothing waits any more", postMsg.confirmRespRequest(demo, respId));
	}

	@Test
	public void getsAccountInfo() throws Exception {
		// 363 phones, from 13800000000 to 13800000362, well under the 20000-phone cap that
		// stopGateway restores.
		String[] phones = new String[363];
		for (int i = 0; i < phones.length; i++) {
			phones[i] = String.valueOf(13800000000L + i);
		}
		postMsg.post(demo, mass("hi", phones));
		AccountInfo info = postMsg.getAccountInfo(demo);
		assertEquals("demo", info.getName());
		// 100.00 less 363 * 0.05 is 81.85, in cents
		assertEquals(8185, info.getBalance());
		assertArrayEquals(new String[] { "notice", "marketing" }, info.getBizNames());
	}

	@Test
	public void getsBusinessTypes() throws Exception {
		List<BusinessType> types = postMsg.getBizTypes(demo);
		assertEquals(2, types.size());
		assertEquals("notice", types.get(0).getName());
		assertEquals("106900001", types.get(0).getBindChs().get(0).getSpecNumber());
	}

	@Test
	public void changesThePassword() throws Exception {
		try {
			postMsg.modifyPassword(demo, " ");
			fail("a blank password is refused");
		}
		catch (IllegalArgumentException expected) {
		}
		assertEquals(0, postMsg.modifyPassword(demo, "newpwd"));
		// A fresh client, so the next posts log in again with the passwords given.
		PostMsg fresh = connect(gateway, false);
		assertNotEquals(0, fresh.post(new Account("demo", "secret"), mass("hi", "13800000001")).getResult());
		assertEquals(0, fresh.post(new Account("demo", "newpwd"), mass("hi", "13800000001")).getResult());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void looksUpResponsesAndReports() throws Exception {
		// The first pack sends a to two phones and the second sends b to 13800000001. The batch
		// look-up finds 2 and the phone look-up finds one from each pack. The report look-up by
		// batch and phone finds only 13800000002.
		MTPack first = mass("a", "13800000001", "13800000002");
		postMsg.post(demo, first);
		postMsg.post(demo, mass("b", "13800000001"));
		assertEquals(2, postMsg.findResps(demo, 1, first.getBatchID(), null, 1).length);
		assertEquals(2, postMsg.findResps(demo, 1, null, "13800000001", 1).length);
		List<MTReport> reports = postMsg.findReports(demo, 1, first.getBatchID(), "13800000002", 0);
		assertEquals(1, reports.size());
		assertEquals("13800000002", reports.get(0).getPhone());
		// Page 2 of the batch look-up holds nothing and comes back as null.
		assertNull("past the last page", postMsg.findResps(demo, 2, first.getBatchID(), null, 1));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void looksUpTickets() throws Exception {
		// The window runs one minute either side of the post, so its ticket for 13800000002 falls
		// inside.
		Date start = new Date(System.currentTimeMillis() - 60000);
		postMsg.post(demo, mass("ticket text", "13800000001", "13800000002"));
		Date end = new Date(System.currentTimeMillis() + 60000);
		TicketInfo info = postMsg.findTickets(demo, "13800000002", start, end, "demo", 1);
		assertEquals(1, info.getTotal());
		assertTrue(info.isFlag());
		assertEquals("ticket text", info.getTickets().get(0).getContent());
		// Starting the window at end leaves the post before it, so nothing is found.
		assertNull("none before the start", postMsg.findTickets(demo, null, end, null, null, 1));
	}

	@Test
	public void callsTheInterceptorBeforeSending() throws Exception {
		final List<Object[]> seen = new ArrayList<Object[]>();
		postMsg.setInterceptor(new Interceptor() {
			@Override
			public void beforeMtSend(long borrowTime, long loginTime, MTPack pack) {
				seen.add(new Object[] { borrowTime, loginTime, pack });
			}
		});
		// The refused post never reaches a send, so the interceptor is not called.
		postMsg.post(new Account("demo", "wrong"), mass("hi", "13800000001"));
		assertTrue("not called after a refused login", seen.isEmpty());
		MTPack pack = mass("hi", "13800000001");
		postMsg.post(demo, pack);
		assertEquals(1, seen.size());
		// The interceptor receives the very pack object passed to post.
		assertSame(pack, seen.get(0)[2]);
		assertTrue((Long) seen.get(0)[0] >= 0 && (Long) seen.get(0)[1] >= 0);
	}

	@Test
	public void checksTheMtLinkAndTriesALogin() throws Exception {
		// checkMTSocketIsValid and innerTryMTLogin work on the MT link directly. isLoginSuc reads
		// a serialized TResponse; SUCCESS gives true and LOGIN_REFUSED gives false.
		assertTrue(postMsg.getProxy().checkMTSocketIsValid(demo));
		assertEquals(0, postMsg.getProxy().innerTryMTLogin(demo).getResult());
		assertNotEquals(0, postMsg.getProxy().innerTryMTLogin(new Account("demo", "wrong")).getResult());
		assertTrue(MTSupport.isLoginSuc(TResponse.newBuilder().setResult(CommonItem.Result.SUCCESS).build().toByteArray()));
		assertFalse(MTSupport.isLoginSuc(TResponse.newBuilder().setResult(CommonItem.Result.LOGIN_REFUSED).build().toByteArray()));
		gateway.close();
		// With the stub closed, a new client's link check returns false instead of throwing.
		assertFalse(connect(gateway, false).getProxy().checkMTSocketIsValid(demo));
	}

	@Test
	public void shortConnectionsLogInEveryCall() throws Exception {
		// Short mode opens a connection and logs in for each call, so each call leaves a new
		// monitor token on the account.
		PostMsg shortConn = connect(gateway, true);
		shortConn.getAccountInfo(demo);
		String token = demo.getMonitorToken();
		shortConn.getAccountInfo(demo);
		assertNotEquals("a new connection logged in", token, demo.getMonitorToken());

		token = demo.getMonitorToken();
		// The pooled client's first call logs in and replaces the token. Its second call reuses
		// the logged-in connection and keeps the token.
		postMsg.getAccountInfo(demo);
		assertNotEquals(token, demo.getMonitorToken());
		token = demo.getMonitorToken();
		postMsg.getAccountInfo(demo);
		assertEquals("a pooled connection stays logged in", token, demo.getMonitorToken());
	}
}
