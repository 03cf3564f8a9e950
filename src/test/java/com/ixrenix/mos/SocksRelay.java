/*
 * Runs a SOCKS4 or SOCKS5 relay on the loopback address for tests. One daemon thread accepts
 * connections and hands each one to its own thread. That thread reads the handshake, grants it,
 * connects to the requested IPv4 address and port, then starts two threads that copy bytes each
 * way. The connections counter goes up once per handshake that is granted, just before the
 * outbound connect is tried. Closing the relay stops only the accept loop, and relays already
 * running go on until one side closes.
 */
package com.ixrenix.mos;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small SOCKS4 / SOCKS5 relay on 127.0.0.1 for the tests; SOCKS5 asks for username and password
 * when it is given them. It counts the connections it relays.
 */
class SocksRelay implements Closeable {

	final AtomicInteger connections = new AtomicInteger();
	private final ServerSocket server;
	private final String username;
	private final String password;

	SocksRelay(String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		// Port 0 lets the system choose a free port, which getPort reports.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		start(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = server.accept();
						start(new Runnable() {
							@Override
							public void run() {
								relay(client);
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

	int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void relay(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			byte[] ip = new byte[4];
			int port;
			// The first byte is the version: 4 takes the SOCKS4 path and any other value is read
			// as SOCKS5.
			if (in.readByte() == 4) {
				in.readByte();
				port = in.readUnsignedShort();
				in.readFully(ip);
				while (in.readByte() != 0) {
					// user id
				}
				// 0x5a grants the SOCKS4 request.
				out.write(new byte[] { 0, 0x5a, 0, 0, 0, 0, 0, 0 });
			}
			else {
				// The SOCKS5 greeting's method list is skipped unread. The reply picks method 2
				// (username/password) when credentials were given, else 0 (none).
				in.readFully(new byte[in.readUnsignedByte()]);
				if (username != null) {
					out.write(new byte[] { 5, 2 });
					// Skips the subnegotiation version byte.
					in.readByte();
					String user = new String(readBytes(in));
					String pass = new String(readBytes(in));
					boolean ok = username.equals(user) && password.equals(pass);
					out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
					if (!ok) {
						client.close();
						return;
					}
				}
				else {
					out.write(new byte[] { 5, 0 });
				}
				// Skips version, command, reserved and address-type bytes, then always reads four
				// address bytes.
				in.readFully(new byte[4]);
				in.readFully(ip);
				port = in.readUnsignedShort();
				out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			}
			connections.incrementAndGet();
			Socket target = new Socket(InetAddress.getByAddress(ip), port);
			// Whichever copy ends first closes both sockets, which makes the other copy's read
			// fail and stop.
			pipe(target.getInputStream(), out, target, client);
			pipe(in, target.getOutputStream(), target, client);
		}
		catch (IOException e) {
			// the client went away
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedByte()];
		in.readFully(bytes);
		return bytes;
	}

	private static void pipe(final InputStream from, final OutputStream to, final Socket a, final Socket b) {
		start(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] buf = new byte[8192];
					int len;
					while ((len = from.read(buf)) > 0) {
						to.write(buf, 0, len);
					}
				}
				catch (IOException e) {
					// one side closed
				}
				try {
					a.close();
					b.close();
				}
				catch (IOException e) {
					// nothing to do
				}
			}
		});
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task, "socks-relay");
		// Daemon threads do not keep the JVM running after the tests finish.
		thread.setDaemon(true);
		thread.start();
	}
}
