/*
 * Opens a TCP socket to a destination host, either directly or through a SOCKS4 or SOCKS5 proxy,
 * and wraps the connected socket in a SocketObject. getValidSockObj connects to whichever host the
 * proxy type calls for, then runs the matching handshake on the same socket before returning it.
 * The handshake helpers write fixed request frames built with portToBytes, ipToBytes and
 * copyBytes, and turn any I/O failure or unexpected reply into a ConnectException. A socket is
 * handed back only once the connect and its handshake have both succeeded.
 */
package com.ixrenix.mos.common;

import com.ixrenix.mos.HostInfo;
import com.ixrenix.mos.common.pool.SocketObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectionSupport {
    /**
     * The read timeout is set before connecting, so it also bounds every read in the proxy
     * handshake. A ConnectException raised by a handshake is an IOException, so the catch below
     * closes the socket for handshake failures too.
     */
    public static SocketObject getValidSockObj(HostInfo proxyHost,
                                               HostInfo destHost, int timeoutInMillis) throws IOException {
        Socket socket = new Socket();

        try {
            socket.setSoTimeout(timeoutInMillis);
            socket.setTcpNoDelay(true);

            // A positive local port pins the outgoing socket to that port before connecting, and
            // zero or negative leaves the choice to the system; the bind must come before connect.
            if (destHost.getBindLocalPort() > 0) {
                socket.bind(new InetSocketAddress(destHost.getBindLocalPort()));
            }

            // Connect the real socket and do the proxying
            switch (proxyHost.getType()) {
            case SOCKET5:
                socket.connect(new InetSocketAddress(proxyHost.getIp(),
                        proxyHost.getPort()), timeoutInMillis);
                connectToSocks5(socket, proxyHost, destHost);
                break;
            case SOCKET4:
                socket.connect(new InetSocketAddress(proxyHost.getIp(),
                        proxyHost.getPort()), timeoutInMillis);
                connectToSocks4(socket, proxyHost, destHost);
                break;
            case DIRECT:
                socket.connect(new InetSocketAddress(destHost.getIp(),
                        destHost.getPort()), timeoutInMillis);
                break;
            // Any other proxy type connects straight to the destination, exactly like DIRECT.
            default:
                socket.connect(new InetSocketAddress(destHost.getIp(),
                        destHost.getPort()), timeoutInMillis);
                break;
            }
        }
        catch (IOException e) {
            // A failed connect or a refused proxy handshake closes the socket it opened.
            socket.close();
            throw e;
        }
        
        return new SocketObject(socket);
    }

    /**
     * Builds the 9-byte SOCKS4 CONNECT frame: version 4, command 1, the destination port in
     * big-endian order, the four IPv4 octets, and a trailing zero byte left from array
     * initialisation that ends an empty user id. The destination must be a dotted IPv4 literal,
     * because ipToBytes parses it directly.
     */
    private static void connectToSocks4(Socket socket, HostInfo proxyHost,
                                        HostInfo destHost) throws ConnectException {
        byte[] req = new byte[9];

        req[0] = 0x04;
        req[1] = 0x01;

        byte[] portBytes = portToBytes(destHost.getPort());
        req[2] = portBytes[0];
        req[3] = portBytes[1];

        byte[] ipBytes = ipToBytes(destHost.getIp());
        for (int i = 0; i < ipBytes.length; i++) {
            req[i + 4] = ipBytes[i];
        }

        try {
            // send request
            socket.getOutputStream().write(req);

            byte[] resp = new byte[8];
            int len = socket.getInputStream().read(resp);

            // A grant is accepted only if one read returns exactly the 8-byte reply with a zero
            // first byte and status 0x5a.
            if (len != 8 || resp[0] != 0x00 || resp[1] != 0x5a) {
                throw new ConnectException(
                        "Failed to connect to Socks4 proxy server");
            }
        } catch (IOException e) {
            throw new ConnectException(e.toString());
        }
    }

    private static void connectToSocks5(Socket socket, HostInfo proxyHost, HostInfo destHost)
            throws ConnectException {
        try {
            byte[] req = new byte[120];
            byte[] resp = new byte[100];
            int reqLen = 0;
            int respLen = 0;
            byte[] tempBytes;

            /*--------------------------------1、认证方法选择--------------------------------------------
             协商报文

             VER：SOCKS 协议的版本号，用 1 byte 表示。对于 SOCKS5 来说，该字段必须为0x05。
             NMETHODS：METHODS字段的长度。
             METHODS：SOCKS5 客户端支持的认证方式列表，该列表由客户端发起，每个方法用 1byte 表示。当前（RFC 1928）定义的值如下：0x00 不需要认证；0x01 通用安全服务应用程序编程接口（GSSAPI）；0x02 用户名/密码（USERNAME/PASSWORD）；0x03 至 0x7F 由IANA 分配（IANA ASSIGNED）；0x80 至 0xFE 为私人方法保留（RESERVED FOR PRIVATE-METHODS）；0xFF 无可接受方法（NO-ACCEPTABLE-METHODS）。

             协商结果

             VER：SOCKS 协议的版本号，当前是 0x05。
             METHOD：服务端选中的认证方式，如果是 0xFF 表示协商失败。

             --------------------------------------------------------------------------------------*/

            req[0] = 0x05;

            if (proxyHost.needLogin()) {

                // add method USERNAME/PASSWORD
                req[1] = 0x02;
                req[2] = 0x02;
                
                // Sends 4 bytes, 05 02 02 00: two methods are offered, username/password and no
                // authentication, where the last byte is still zero from initialisation. The proxy
                // must pick method 0x02.
                socket.getOutputStream().write(req, 0, 4);
                respLen = socket.getInputStream().read(resp);

                if (respLen != 2 || resp[1] != 0x02) {
                    throw new ConnectException(
                            "Failed to connect to Socks5 proxy server");
                }

                /*--------------------------------2、认证子协商--------------------------------------------
				  请求包

				  ver：子协商版本。当前版本是0x01。
				  ulen：用户名长度。
				  name：用户名。
				  plen：密码长度。
				  passwd：密码。
				  响应包

				  ver：子协商版本。当前版本是0x01。
				  status：认证结果。0x00表示成功，其它值表示失败。

				  --------------------------------------------------------------------------------------*/

                req[0] = 0x01;

                // The sub-negotiation frame is laid out as 01, ulen, user, plen, password. For
                // user "ab" and password "xyz" it is 01 02 a b 03 x y z, with reqLen ending at 8.
                // Lengths are cast to one byte, and 3 plus both lengths must fit the 120-byte
                // buffer.
                tempBytes = proxyHost.getUsername().getBytes();
                req[1] = (byte) tempBytes.length;

                reqLen = copyBytes(tempBytes, req, 2);

                tempBytes = proxyHost.getPassword().getBytes();
                req[reqLen] = (byte) tempBytes.length;

                reqLen = copyBytes(tempBytes, req, reqLen + 1);

                // send USERNAME/PASSWORD request
                socket.getOutputStream().write(req, 0, reqLen);

                respLen = socket.getInputStream().read(resp);

                if (respLen != 2 || resp[1] != 0x00) {
                    throw new ConnectException(
                            "Failed to connect to Socks5 proxy server");
                }
            } else {

                // NO AUTHENTICATION REQUIRED
                req[1] = 0x01;

                // send request
                socket.getOutputStream().write(req, 0, 3);
                respLen = socket.getInputStream().read(resp);

                if (respLen != 2 || resp[1] != 0x00) {
                    throw new ConnectException(
                            "Failed to connect to Socks5 proxy server");
                }

            }

            /*--------------------------------3、连接请求--------------------------------------------
             请求包

             VER：SOCKS 协议的版本号，用 1 byte 表示。对于 SOCKS5 来说，该字段必须为 0x05。
             CMD：TCP 连接请求命令（当前 SOCKS 服务端仅支持 TCP 转发）：0x01 正常连接；0x02 TCP 绑定；0x03 UDP 支持。
             RSV：保留字段，该字段必须为 0x00。
             ATYP：目标主机的地址类型（地址类型在 SOCKS5 下被扩展为两种，传入解析的地址和传入 IP）：0x01 IPV4；0x03 传入解析的域名；0x04 IPV6；
             DST.ADDR：目标主机地址。如果 ATYP=3，则第一个字节的值表示该地址的长度（传入域名时，由于长度值是 1 个字节，所以域名长度最大为 255 字节），剩余的字节用来表示域名。
             DST.PORT：目标主机端口，2 字节网络字节序（网络字节序 Big-Endian）。

             响应包

             几乎每个字段都与连接请求包一致，只是 CMD 字段变为服务端响应码（数值与请求码一致）。
             --------------------------------------------------------------------------------------*/

            req[0] = 0x05;
            // The CONNECT request is 05 01 00 01, then the four IPv4 bytes and the two port bytes,
            // so reqLen ends at 10.
            req[1] = 0x01;
            req[2] = 0x00;
            req[3] = 0x01;

            // dest host
            tempBytes = ipToBytes(destHost.getIp());
            reqLen = copyBytes(tempBytes, req, 4);

            // dest port
            tempBytes = portToBytes(destHost.getPort());
            reqLen = copyBytes(tempBytes, req, reqLen);

            // send connect request
            socket.getOutputStream().write(req, 0, reqLen);

            respLen = socket.getInputStream().read(resp);
            // Only the 10-byte IPv4 form of the reply with status 0 counts as success.
            if (respLen != 10 || resp[1] != 0x00) {
                throw new ConnectException(
                        "Failed to connect to Socks5 proxy server");
            }
        } catch (IOException e) {
            throw new ConnectException(e.toString());
        }
    }

    /**
     * Splits the port big-endian, for example 8080 gives 31 and 144. The cast keeps the low 8
     * bits.
     */
    private static byte[] portToBytes(int port) {
        byte[] result = new byte[2];
        result[0] = (byte) (port / 256);
        result[1] = (byte) (port % 256);

        return result;
    }

    private static byte[] ipToBytes(String ip) {
        int p1;
        int p2;
        int p3;
        int b0;
        int b1;
        int b2;
        int b3;

        p1 = ip.indexOf('.');
        b0 = Integer.parseInt(ip.substring(0, p1));
        p2 = ip.indexOf('.', ++p1);
        b1 = Integer.parseInt(ip.substring(p1, p2));
        p3 = ip.indexOf('.', ++p2);
        b2 = Integer.parseInt(ip.substring(p2, p3));
        b3 = Integer.parseInt(ip.substring(++p3));

        byte[] result = new byte[4];
        result[0] = (byte) b0;
        result[1] = (byte) b1;
        result[2] = (byte) b2;
        result[3] = (byte) b3;

        return result;
    }

    /**
     * Copies all of sour into dest starting at offset and returns the next free index, so calls
     * can be chained to append fields.
     */
    private static int copyBytes(byte[] sour, byte[] dest, int offset) {
        for (int i = 0; i < sour.length; i++) {
            dest[i + offset] = sour[i];
        }

        return offset + sour.length;
    }
}
