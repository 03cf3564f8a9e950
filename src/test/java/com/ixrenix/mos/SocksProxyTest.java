package com.ixrenix.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.ixrenix.mos.common.entity.Account;

import org.junit.Test;

import java.net.ConnectException;

/**
 * Connecting through a SOCKS proxy (J16), and what a refused MT login does to its connection.
 */
public class SocksProxyTest extends GatewayTestBase {

	@Test
	public void j16ConnectsThroughSocks4AndSocks5() throws Exception {
		SocksRelay socks4 = new SocksRelay(null, null);
		HostInfo proxyHost = postMsg.getProxy().getProxyHost();
		proxyHost.setHost("127.0.0.1", socks4.getPort());
		proxyHost.setType(HostInfo.ConnectionType.SOCKET4);
		assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());
		assertEquals(9995, postMsg.getAccountInfo(demo).getBalance());
		assertEquals("MT and MO went through it", 2, socks4.connections.get());
		socks4.close();

		SocksRelay socks5 = new SocksRelay("user", "pass");
		postMsg = connect(gateway, false);
		proxyHost = postMsg.getProxy().getProxyHost();
		proxyHost.setHost("127.0.0.1", socks5.getPort());
		proxyHost.setType(HostInfo.ConnectionType.SOCKET5);
		proxyHost.setUsername("user");
		proxyHost.setPassword("wrong");
		try {
			postMsg.post(demo, mass("hi", "13800000001"));
			fail("the proxy refuses a wrong password");
		}
		catch (ConnectException expected) {
		}
		proxyHost.setPassword("pass");
		assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());
		assertEquals(1, socks5.connections.get());
		socks5.close();
	}

	@Test
	public void mtLoginRefusedComesBackAndDropsTheConnection() throws Exception {
		SocksRelay relay = new SocksRelay(null, null);
		postMsg.getProxy().getProxyHost().setHost("127.0.0.1", relay.getPort());
		postMsg.getProxy().getProxyHost().setType(HostInfo.ConnectionType.SOCKET5);
		Account wrong = new Account("demo", "wrong");
		assertNotEquals(0, postMsg.post(wrong, mass("hi", "13800000001")).getResult());
		assertNotEquals(0, postMsg.post(wrong, mass("hi", "13800000001")).getResult());
		assertEquals("not reused", 2, relay.connections.get());
		relay.close();
	}
}
