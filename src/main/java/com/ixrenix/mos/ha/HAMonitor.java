/*
 * Tracks which configured MT and MO servers are marked crashed, and hands out the first server in
 * configured order that is not. Callers mark servers through markCrashMtServer and
 * markCrashMoServer. A single daemon thread starts 5 seconds after construction and runs again 5
 * seconds after each pass ends; it tries a TCP connect with a 2-second timeout to each marked
 * server and unmarks those that accept. closeMonitor stops that thread. The crashed sets are
 * concurrent, so marking, taking and recovery can run at the same time.
 */
package com.ixrenix.mos.ha;

import com.ixrenix.mos.HostInfo;
import com.ixrenix.mos.common.log.PostMsgLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Holds the configured MT and MO servers and which of them are marked crashed. A daemon task
 * checks the crashed ones every few seconds and clears the mark of those that accept a connection.
 */
public class HAMonitor {

	private static final int CHECK_INTERVAL_SECONDS = 5;
	private static final int CONNECT_TIMEOUT = 2000;

	private final List<HostInfo> mtServers;
	private final List<HostInfo> moServers;
	/**
	 * Matching a marked host against the configured list uses HostInfo's equals and hashCode.
	 */
	private final Set<HostInfo> crashedMtServers = ConcurrentHashMap.newKeySet();
	private final Set<HostInfo> crashedMoServers = ConcurrentHashMap.newKeySet();
	private final ScheduledExecutorService checker;

	public HAMonitor(List<HostInfo> mtServers, List<HostInfo> moServers) {
		// Copies the lists, so later changes to the caller's lists have no effect here.
		this.mtServers = new ArrayList<HostInfo>(mtServers);
		this.moServers = new ArrayList<HostInfo>(moServers);
		checker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "postmsg-ha-monitor");
				// A daemon thread, so the checker by itself never keeps the JVM running.
				thread.setDaemon(true);
				return thread;
			}
		});
		// With a fixed delay, a slow pass of up to 2 seconds per unreachable host pushes the next
		// pass back instead of overlapping it.
		checker.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				recover(crashedMtServers);
				recover(crashedMoServers);
			}
		}, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	public void markCrashMtServer(HostInfo host) {
		crashedMtServers.add(host);
	}

	public void markCrashMoServer(HostInfo host) {
		crashedMoServers.add(host);
	}

	/**
	 * @return a configured MT server not marked crashed, or null
	 */
	public HostInfo takeOneMtServer() {
		return takeOne(mtServers, crashedMtServers);
	}

	public HostInfo takeOneMoServer() {
		return takeOne(moServers, crashedMoServers);
	}

	public int getMtTrySwitchTimes() {
		// One fewer than the number of servers, never below zero: 3 MT servers give 2, and 0 or 1
		// give 0.
		return Math.max(mtServers.size() - 1, 0);
	}

	public int getMoTrySwitchTimes() {
		return Math.max(moServers.size() - 1, 0);
	}

	public void closeMonitor() {
		// Stops further recovery passes; servers already marked stay marked.
		checker.shutdownNow();
	}

	/**
	 * Returns the first server in list order that is not marked; the result is null when every
	 * server is marked or the list is empty.
	 */
	private static HostInfo takeOne(List<HostInfo> servers, Set<HostInfo> crashed) {
		for (HostInfo server : servers) {
			if (!crashed.contains(server)) {
				return server;
			}
		}
		return null;
	}

	private static void recover(Set<HostInfo> crashed) {
		// Removing from a concurrent key set during iteration does not throw
		// ConcurrentModificationException; a host marked during the pass may or may not be checked
		// in it.
		for (HostInfo server : crashed) {
			try (Socket socket = new Socket()) {
				// A successful connect is the only test; try-with-resources closes the socket at
				// once.
				socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), CONNECT_TIMEOUT);
				crashed.remove(server);
				PostMsgLogger.logInfo("Server recovered: " + server);
			}
			catch (IOException e) {
				// still down
			}
		}
	}
}
