/*
 * Checks that a Socks5Socket built from only a host and port runs no SOCKS5 handshake and acts as
 * the plain socket in its impl field. Its destination stays null, and address, port, text,
 * timeout, data and closing all pass through to impl.
 */
package com.pelvaro.sdk.security.socks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.sdk.security.Servers;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

public class Socks5SocketTest {

    @Test
    public void directConstructorWrapsAPlainSocket() throws Exception {
        try (ServerSocket echo = Servers.plain(Servers.ECHO)) {
            Socks5Socket socket = new Socks5Socket("127.0.0.1", echo.getLocalPort());
            assertNull(socket.getDestinationHost());
            assertEquals(echo.getLocalPort(), socket.getPort());
            assertEquals(InetAddress.getLoopbackAddress(), socket.getInetAddress());
            // The test can read impl directly because it shares Socks5Socket's package.
            assertEquals(socket.impl.toString(), socket.toString());
            socket.setSoTimeout(5000);
            assertEquals(5000, socket.impl.getSoTimeout());
            socket.getOutputStream().write(new byte[] { 1, 2, 3 });
            assertArrayEquals(new byte[] { 1, 2, 3 }, socket.getInputStream().readNBytes(3));
            socket.close();
            assertTrue(socket.impl.isClosed());
        }
    }
}
