/*
 * Wraps one gateway socket with buffered data streams made once in the constructor, plus a login
 * flag. SocketObjectFactory makes, validates and destroys these for the pool.
 */
package com.ixrenix.mos.common.pool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A pooled connection to the gateway and whether it has logged in.
 */
public class SocketObject {

	private final Socket socket;
	private final DataInputStream dis;
	private final DataOutputStream dos;
	// 是否已登录
	private volatile boolean login = false;

	public SocketObject(Socket socket) throws IOException {
		this.socket = socket;
		this.dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// Writes are buffered, so a frame reaches the socket only when the stream is flushed.
		this.dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public DataInputStream getDis() {
		return dis;
	}

	public DataOutputStream getDos() {
		return dos;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isValid() {
		// isConnected stays true after close, so the isClosed check is what makes a destroyed
		// object fail validation.
		return socket.isConnected() && !socket.isClosed();
	}

	/**
	 * 关闭连接
	 */
	public void destory() {
		// Login is cleared before closing, so the object reads as logged out even if close throws.
		login = false;
		try {
			socket.close();
		}
		catch (IOException e) {
			// already unusable
		}
	}
}
