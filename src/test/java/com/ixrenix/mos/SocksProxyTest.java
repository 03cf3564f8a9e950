/*
 * Routes the client through SOCKS proxies by setting the proxy host on its proxy. It then checks
 * three failures as seen on the connections: a wrong SOCKS5 password, a refused SOCKS4 request,
 * and a refused MT login.
 */
package com.ixrenix.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.ixrenix.mos.common.entity.Account;

import org.junit.Test;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Connecting through a SOCKS proxy, and what a refused MT login does to its connection.
 */
public class SocksProxyTest extends GatewayTestBase {

	@Test
	public void connectsThroughSocks4AndSocks5() throws Exception {
		SocksRelay socks4 = new SocksRelay(null, null);
		HostInfo proxyHost = postMsg.getProxy().getProxyHost();
		proxyHost.setHost("127.0.0.1", socks4.getPort());
		proxyHost.setType(HostInfo.ConnectionType.SOCKET4);
		assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());
		assertEquals(9995, postMsg.getAccountInfo(demo).getBalance());
		assertEquals("MT and MO went through it", 2, socks4.connections.get());
		socks4.close();

		SocksRelay socks5 = new SocksRelay("user", "pass");
		// A fresh client, so nothing opened through the SOCKS4 relay is reused.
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
		// The attempt with the wrong password is not counted; only the accepted connection is.
		assertEquals(1, socks5.connections.get());
		socks5.close();
	}

	@Test
	public void aRefusedHandshakeClosesItsSocket() throws Exception {
		final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		postMsg.getProxy().getProxyHost().setHost("127.0.0.1", proxy.getLocalPort());
		postMsg.getProxy().getProxyHost().setType(HostInfo.ConnectionType.SOCKET4);
		ExecutorService refuser = Executors.newSingleThreadExecutor();
		Future<Integer> afterRefusal = refuser.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				try (Socket client = proxy.accept()) {
					DataInputStream in = new DataInputStream(client.getInputStream());
					// Reads the 9-byte SOCKS4 request: version, command, two port bytes, four
					// address bytes, and the null that ends an empty user ID. It answers with
					// reply code 0x5b, request rejected.
					in.readFully(new byte[9]);
					client.getOutputStream().write(new byte[] { 0, 0x5b, 0, 0, 0, 0, 0, 0 });
					// The timeout keeps the read from hanging, and -1 means the client closed its
					// end after the refusal.
					client.setSoTimeout(5000);
					return in.read();
				}
			}
		});
		try {
			postMsg.post(demo, mass("hi", "13800000001"));
			fail("the proxy refuses the request");
		}
		catch (ConnectException expected) {
		}
		assertEquals("the client closed its socket", -1, afterRefusal.get().intValue());
		refuser.shutdown();
		proxy.close();
	}

	@Test
	public void mtLoginRefusedComesBackAndDropsTheConnection() throws Exception {
		SocksRelay relay = new SocksRelay(null, null);
		postMsg.getProxy().getProxyHost().setHost("127.0.0.1", relay.getPort());
		postMsg.getProxy().getProxyHost().setType(HostInfo.ConnectionType.SOCKET5);
		Account wrong = new Account("demo", "wrong");
		// A refused MT login returns a nonzero result. The two posts open two relay connections,
		// so the refused connection is not put back for reuse.
		assertNotEquals(0, postMsg.post(wrong, mass("hi", "13800000001")).getResult());
		assertNotEquals(0, postMsg.post(wrong, mass("hi", "13800000001")).getResult());
		assertEquals("not reused", 2, relay.connections.get());
		relay.close();
	}
}
