/*
 * Exercises how the client switches between gateway servers and how it retries within one server.
 * It uses GatewayStub instances, sockets that close every connection they accept, and a port with
 * no listener. Server lists reach the client in one of two ways: the postmsg.mt.servers and
 * postmsg.mo.servers properties, or a hand-built HAMonitor installed through PostMsg.setHaMonitor.
 * High availability and the monitor are both static, so stopFailover switches high availability
 * off after each test and closes every closing server.
 */
package com.ixrenix.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrenix.mos.common.entity.GsmsResponse;
import com.ixrenix.mos.common.entity.MTPack;
import com.ixrenix.mos.common.util.Interceptor;
import com.ixrenix.mos.ha.HAMonitor;
import com.ixrenix.mos.stub.GatewayStub;

import org.junit.After;
import org.junit.Test;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * High availability across servers and retries inside one server.
 */
public class FailoverTest extends GatewayTestBase {

	private final List<ServerSocket> deadServers = new ArrayList<ServerSocket>();

	/**
	 * JUnit runs this before the inherited stopGateway. Closing each recorded server makes its
	 * pending accept throw, which ends the closing thread's loop.
	 */
	@After
	public void stopFailover() throws IOException {
		postMsg.disableHighAvailability();
		for (ServerSocket server : deadServers) {
			server.close();
		}
	}

	@Test
	public void switchesToAnotherServerWhenOneFails() throws Exception {
		GatewayStub second = new GatewayStub(0, 0, "demo:secret");
		// With two servers in each list, building the client turns high availability on, as the
		// next assertion checks.
		System.setProperty("postmsg.mt.servers", "127.0.0.1:" + gateway.getMtPort() + ",127.0.0.1:" + second.getMtPort());
		System.setProperty("postmsg.mo.servers", "127.0.0.1:" + gateway.getMoPort() + ",127.0.0.1:" + second.getMoPort());
		try {
			postMsg = connect(gateway, false);
			assertTrue(PostMsg.isHighAvailability());
			assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());
			// Uses the MO side once against the first stub, so the later account query has to move
			// off it.
			postMsg.getAccountInfo(demo);
			gateway.close();
			assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());
			assertEquals(second.getMtPort(), postMsg.getGwHost().getPort());
			// A stub starts at 10000 cents and charges 5 per message. A balance of 9995 shows the
			// query reached the second stub, which saw only the one post sent after the switch.
			assertEquals(9995, postMsg.getAccountInfo(demo).getBalance());
			assertEquals(second.getMoPort(), postMsg.getWsHost().getPort());

			postMsg.disableHighAvailability();
			assertFalse(PostMsg.isHighAvailability());
			// With switching off, the first stub is restarted on its old ports and the second is
			// closed. The post must then fail rather than go back to the first.
			gateway = new GatewayStub(gateway.getMtPort(), gateway.getMoPort(), "demo:secret");
			second.close();
			try {
				postMsg.post(demo, mass("hi", "13800000001"));
				fail("no switch once disabled");
			}
			catch (IOException expected) {
				assertEquals(second.getMtPort(), postMsg.getGwHost().getPort());
			}
		}
		finally {
			// Cleared so that builders in later tests do not pick up this server list.
			System.clearProperty("postmsg.mt.servers");
			System.clearProperty("postmsg.mo.servers");
			second.close();
		}
	}

	/**
	 * The interceptor swaps in a new MT pool on the second stub while a socket from the old pool
	 * is still borrowed. Both posts still succeed, and the second stub is charged for one message
	 * only, leaving 10000 less 5.
	 */
	@Test
	public void aSocketBorrowedBeforeAPoolSwitchGoesBackToItsOwnPool() throws Exception {
		final GatewayStub second = new GatewayStub(0, 0, "demo:secret");
		try {
			postMsg.setInterceptor(new Interceptor() {
				@Override
				public void beforeMtSend(long borrowTime, long loginTime, MTPack pack) {
					postMsg.getProxy().createNewMtPool(new HostInfo("127.0.0.1", second.getMtPort()), false, 5000, 1);
				}
			});
			assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());
			assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());
			postMsg.getWsHost().setHost("127.0.0.1", second.getMoPort());
			assertEquals("the second post went to the new host", 9995, postMsg.getAccountInfo(demo).getBalance());
		}
		finally {
			second.close();
		}
	}

	@Test
	public void retriesAClosedPooledConnection() throws Exception {
		// Leaves a pooled connection behind. The restart drops it from the gateway side, so the
		// next post reads EOF on it and succeeds on the extra try.
		postMsg.post(demo, mass("hi", "13800000001"));
		restartGateway();
		assertEquals(0, postMsg.post(demo, mass("hi", "13800000001")).getResult());

		postMsg.disableRetryWhenEOFException();
		restartGateway();
		try {
			postMsg.post(demo, mass("hi", "13800000001"));
			fail("EOF is not retried once disabled");
		}
		catch (EOFException expected) {
		}
	}

	@Test
	public void retriesTheSetTimesAndOnceMoreAfterEOF() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// hold 0 closes each connection at once. With 2 retries, invokeWithInternalRetry allows 3
		// tries; the first EOF raises that to 4 with no wait, so there are 4 connections.
		postMsg.getGwHost().setHost("127.0.0.1", closingServer(tries, 0).getLocalPort());
		postMsg.getGwHost().setRetryTimes(2);
		postMsg.getGwHost().setRetryInterval(1);
		// The MO host uses the same closing port, so its tries land in the same counter.
		postMsg.getWsHost().setHost("127.0.0.1", postMsg.getGwHost().getPort());
		postMsg.getWsHost().setRetryTimes(2);
		postFails();
		assertEquals("three tries and one for EOF", 4, tries.getAndSet(0));
		try {
			postMsg.getAccountInfo(demo);
			fail();
		}
		catch (EOFException expected) {
			assertEquals("MO retries EOF too", 4, tries.getAndSet(0));
		}
		// Only MtInvokeAdaptor reads this switch, so the post now stops after 3 connections while
		// MO calls keep their EOF try.
		postMsg.disableRetryWhenEOFException();
		postFails();
		assertEquals(3, tries.get());
	}

	@Test
	public void throwsTheLatestFailureWhenNoServerIsLeft() throws Exception {
		HostInfo refusing = new HostInfo("127.0.0.1", refusingPort());
		HostInfo closing = new HostInfo("127.0.0.1", closingServer(new AtomicInteger(), 0).getLocalPort());
		HostInfo crashed = new HostInfo("127.0.0.1", gateway.getMtPort());
		// The crashed host is marked before the client uses the monitor, so only the refusing and
		// closing hosts remain to be tried.
		HAMonitor monitor = new HAMonitor(Arrays.asList(refusing, closing, crashed), Arrays.asList(crashed));
		monitor.markCrashMtServer(crashed);
		PostMsg.setHaMonitor(monitor);
		PostMsg.setHighAvailability(true);
		postMsg.getGwHost().setHost(refusing.getIp(), refusing.getPort());
		try {
			postMsg.post(demo, mass("hi", "13800000001"));
			fail();
		}
		catch (EOFException expected) {
			// the refused connect came first; the closed connection on the switched server is thrown
			assertEquals(closing, postMsg.getGwHost());
		}
	}

	/**
	 * Both posts fail on the same server at about the same moment, and takes counts calls to
	 * takeOneMtServer. A count of 1 shows that the second failing thread used the switch the first
	 * had made.
	 */
	@Test
	public void switchesOnceWhenTwoCallsFailTogether() throws Exception {
		final AtomicInteger takes = new AtomicInteger();
		// hold 2 keeps the first two connections open until both have arrived, then closes them
		// together, so neither post fails before the other has connected.
		HostInfo failing = new HostInfo("127.0.0.1", closingServer(new AtomicInteger(), 2).getLocalPort());
		HostInfo working = new HostInfo("127.0.0.1", gateway.getMtPort());
		PostMsg.setHaMonitor(new HAMonitor(Arrays.asList(failing, working), Arrays.asList(working)) {
			@Override
			public HostInfo takeOneMtServer() {
				takes.incrementAndGet();
				return super.takeOneMtServer();
			}
		});
		PostMsg.setHighAvailability(true);
		postMsg.getGwHost().setHost(failing.getIp(), failing.getPort());
		// No extra try follows the EOF, and the two threads let both posts run at once.
		postMsg.disableRetryWhenEOFException();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Callable<GsmsResponse> post = new Callable<GsmsResponse>() {
			@Override
			public GsmsResponse call() throws Exception {
				return postMsg.post(demo, mass("hi", "13800000001"));
			}
		};
		Future<GsmsResponse> a = pool.submit(post);
		Future<GsmsResponse> b = pool.submit(post);
		assertEquals(0, a.get().getResult());
		assertEquals(0, b.get().getResult());
		pool.shutdown();
		assertEquals(1, takes.get());
	}

	/**
	 * The new stub sits on the same two ports, so the client's host settings still match, but its
	 * pooled connections were made to the closed stub.
	 */
	private void restartGateway() throws IOException {
		gateway.close();
		gateway = new GatewayStub(gateway.getMtPort(), gateway.getMoPort(), "demo:secret");
	}

	/**
	 * Expects an EOFException in particular; any other failure, or a normal return, fails the
	 * test.
	 */
	private void postFails() throws Exception {
		try {
			postMsg.post(demo, mass("hi", "13800000001"));
			fail();
		}
		catch (EOFException expected) {
		}
	}

	/**
	 * Binds a free loopback port and closes it at once, so connects to the returned port are
	 * refused.
	 */
	private int refusingPort() throws IOException {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.close();
		return server.getLocalPort();
	}

	/**
	 * A server that closes each connection it accepts; with hold > 0, the first hold connections
	 * are closed together once all of them have come in.
	 */
	private ServerSocket closingServer(final AtomicInteger accepted, final int hold) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		deadServers.add(server);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Socket> held = new ArrayList<Socket>();
				try {
					while (true) {
						Socket socket = server.accept();
						accepted.incrementAndGet();
						held.add(socket);
						// With hold 0 this test is always true, so each socket is closed right
						// after accept. With hold 2, sockets are held until two have arrived.
						if (held.size() >= hold) {
							for (Socket s : held) {
								s.close();
							}
							held.clear();
						}
					}
				}
				catch (IOException e) {
					// closed
				}
			}
		});
		// Daemon, so a thread still blocked in accept cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}
}
