/*
 * Checks the rules the jobs rest on: the order and messages of pack checks, the phone cap, and
 * HostInfo and Account validation. It also covers the message of a refused MO login, requests that
 * are answered without any call, and how MASS and GROUP packs pick their contents.
 */
package com.ixrenix.mos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrenix.mos.common.MTSupport;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.MTPack;
import com.ixrenix.mos.common.entity.Ticket;
import com.ixrenix.mos.common.util.AesCryptoTool;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends GatewayTestBase {

	@Test
	public void verifyPackChecksInOrderAndCapsThePhones() {
		// Each case fixes only the field the previous case complained about, so the checks must
		// run in this order: pack, msgs, sendType, msgType.
		refused(null, NullPointerException.class, "pack");
		MTPack empty = new MTPack();
		empty.setMsgs(Collections.<MessageData>emptyList());
		refused(empty, IllegalArgumentException.class, "msgs is empty");
		MTPack bare = new MTPack();
		bare.setMsgs(Arrays.asList(new MessageData("13800000001", "hi")));
		refused(bare, NullPointerException.class, "sendType");
		bare.setSendType(MTPack.SendType.MASS);
		refused(bare, NullPointerException.class, "msgType");

		try {
			// 100001 is over the allowed cap. With the cap at 2, two phones pass and three are
			// refused, and stopGateway puts the cap back to 20000.
			PostMsgBuilder.getInstance().setMaxPhoneSize(100001);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		PostMsgBuilder.getInstance().setMaxPhoneSize(2);
		MTSupport.verifyPack(mass("hi", "13800000001", "13800000002"));
		refused(mass("hi", "13800000001", "13800000002", "13800000003"), IllegalArgumentException.class,
				"phone size must be less than(or equal) 2");
	}

	private static void refused(MTPack pack, Class<? extends RuntimeException> type, String message) {
		try {
			MTSupport.verifyPack(pack);
			fail("refused: " + message);
		}
		catch (RuntimeException e) {
			// Compares exact classes, so a subclass of the expected type also fails.
			assertEquals(type, e.getClass());
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void hostInfoChecksPortsAndIp() {
		// The constructor accepts a host name and port 0. setHost refuses ports -1 and 65536 and a
		// blank host, setBindLocalPort refuses 0, and setIp wants four dotted parts, each at most
		// 255.
		HostInfo host = new HostInfo("gateway.example", 0);
		host.setPort(65535);
		for (int port : new int[] { -1, 65536 }) {
			try {
				host.setHost("127.0.0.1", port);
				fail();
			}
			catch (IllegalArgumentException expected) {
			}
		}
		try {
			host.setHost(" ", 1);
			fail("an empty host is refused");
		}
		catch (IllegalArgumentException expected) {
		}
		try {
			host.setBindLocalPort(0);
			fail("a local port starts at 1");
		}
		catch (IllegalArgumentException expected) {
		}
		for (String ip : new String[] { "gateway.example", "127.0.0.256", "127.0.0" }) {
			try {
				host.setIp(ip);
				fail(ip);
			}
			catch (IllegalArgumentException expected) {
			}
		}
		host.setIp("127.0.0.1");
		assertEquals("127.0.0.1:65535", host.toString());
	}

	@Test
	public void accountKeepsTheMd5AndFitsTheKeyTo16Bytes() throws Exception {
		Account account = new Account("demo", "secret");
		// The account keeps the MD5 hex of the password rather than the password itself.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", account.getPassword());
		byte[] data = "data".getBytes(StandardCharsets.UTF_8);
		// A short key is padded with '0' characters to 16 bytes and a long one is cut to its first
		// 16. A blank key turns session encryption off.
		account.setSessionKey("abc");
		assertTrue(account.isSessionEncrypt());
		assertEquals(new AesCryptoTool("abc0000000000000".getBytes(StandardCharsets.UTF_8)).encrypt("data"),
				account.getSessionCryptoTool().encrypt("data"));
		account.setSessionKey("0123456789abcdefXYZW");
		assertArrayEquals(new AesCryptoTool("0123456789abcdef".getBytes(StandardCharsets.UTF_8)).encrypt(data),
				account.getSessionCryptoTool().encrypt(data));
		account.setSessionKey(" ");
		assertFalse(account.isSessionEncrypt());
	}

	@Test
	public void moLoginRefusedThrowsWithCodeAndMessage() throws Exception {
		try {
			postMsg.getAccountInfo(new Account("demo", "wrong"));
			fail();
		}
		catch (RuntimeException e) {
			// The refused login surfaces as the code, name and gateway text joined by commas.
			assertEquals("1, LOGIN_REFUSED, invalid account or password", e.getMessage());
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void emptyRequestsMakeNoCall() throws Exception {
		// The stub is closed first, so each result below shows that no connection was tried. A
		// blank ID gives false, and a count or page of 0 gives null or an empty list.
		gateway.close();
		assertFalse(postMsg.confirmRespRequest(demo, " "));
		assertTrue(postMsg.getMOMsgs(demo, 0).isEmpty());
		assertNull(postMsg.getResps(demo, 0));
		assertTrue(postMsg.getReports(demo, 0).isEmpty());
		assertNull(postMsg.findResps(demo, 0, UUID.randomUUID(), null, 1));
		assertTrue(postMsg.findReports(demo, 0, null, "13800000001", 1).isEmpty());
		assertNull(postMsg.findTickets(demo, null, null, null, null, 0));
		try {
			// A blank phone with no batch ID is refused before any call is made.
			postMsg.findResps(demo, 1, null, " ", 1);
			fail("a batch ID or a phone is needed");
		}
		catch (IllegalArgumentException expected) {
		}
		try {
			postMsg.findReports(demo, 1, null, null, 1);
			fail("a batch ID or a phone is needed");
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void massSendsTheFirstContentAndGroupEachItsOwn() throws Exception {
		// MASS sends the first message's content to every phone, while GROUP sends each phone its
		// own. So 13800000001 gets first twice, and 13800000002 gets first, then second.
		List<MessageData> msgs = Arrays.asList(new MessageData("13800000001", "first"),
				new MessageData("13800000002", "second"));
		postMsg.post(demo, pack(MTPack.SendType.MASS, msgs));
		postMsg.post(demo, pack(MTPack.SendType.GROUP, msgs));
		assertEquals(Arrays.asList("first", "first"), contents("13800000001"));
		assertEquals(Arrays.asList("first", "second"), contents("13800000002"));
	}

	@SuppressWarnings("deprecation")
	private List<String> contents(String phone) throws Exception {
		List<String> contents = new ArrayList<String>();
		for (Ticket ticket : postMsg.findTickets(demo, phone, null, null, null, 1).getTickets()) {
			contents.add(ticket.getContent());
		}
		return contents;
	}
}
