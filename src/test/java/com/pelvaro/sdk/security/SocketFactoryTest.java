/*
 * Exercises each socket kind that SocketFactory makes against local servers from Servers: a plain
 * echo server shared by all tests, scripted SOCKS5 proxies that relay to it, and SSL servers that
 * present the localhost test certificate. Every working socket is proved by a round trip through
 * assertEchoes, and the failure cases check the SslException's code, message, cause and what it
 * closes.
 */
package com.pelvaro.sdk.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.socks.Socks5Socket;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocketFactoryTest {

    private static final byte[] NO_AUTH = { 5, 0 };
    /**
     * Both connect replies have 0 as their second byte, the case in which Servers.socks5 goes on
     * to relay to the destination, so either lets the handshake through to the echo server.
     */
    private static final byte[] BOUND_IPV4 = { 5, 0, 0, 1, 127, 0, 0, 1, 0x1f, (byte) 0x90 };
    private static final byte[] BOUND_NAME =
            { 5, 0, 0, 3, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0x1f, (byte) 0x90 };

    /**
     * Started once for the whole class; the proxies relay to it, and the handshake failure case
     * connects to it directly.
     */
    private static ServerSocket echo;

    @BeforeClass
    public static void startEcho() throws IOException {
        echo = Servers.plain(Servers.ECHO);
    }

    @AfterClass
    public static void stopEcho() throws IOException {
        echo.close();
    }

    /** Writes a line and expects the same bytes back. */
    static void assertEchoes(Socket socket) throws IOException {
        // The 13 bytes come back through readNBytes, which keeps reading until all of them arrive
        // or the stream ends, so an echo that stops early fails the comparison.
        byte[] sent = "hello, world\n".getBytes();
        socket.getOutputStream().write(sent);
        socket.getOutputStream().flush();
        assertArrayEquals(sent, socket.getInputStream().readNBytes(sent.length));
    }

    @Test
    public void plainSocketTalksAndIsDestroyed() throws IOException {
        Socket socket = SocketFactory.createSocket("127.0.0.1", echo.getLocalPort());
        assertEchoes(socket);
        SocketFactory.destroySocket(socket);
        assertTrue(socket.isClosed());
    }

    @Test
    public void socks5ReachesTheDestinationThroughTheProxy() throws IOException {
        try (ServerSocket proxy = Servers.plain(Servers.socks5(NO_AUTH, BOUND_IPV4))) {
            // The proxy is named by host and port here; the second block reaches the same server
            // through the Socks5Socket constructor, whose proxy answers with BOUND_NAME.
            Socket socket = SocketFactory.createSocks5Socket("127.0.0.1", proxy.getLocalPort(),
                    "localhost", echo.getLocalPort());
            assertEchoes(socket);
            socket.close();
        }
        try (ServerSocket proxy = Servers.plain(Servers.socks5(NO_AUTH, BOUND_NAME));
             Socket socket = new Socks5Socket(InetAddress.getLoopbackAddress(), proxy.getLocalPort(),
                     "localhost", echo.getLocalPort())) {
            assertEchoes(socket);
        }
    }

    @Test
    public void socks5OverTheCallersSocket() throws IOException {
        try (ServerSocket proxy = Servers.plain(Servers.socks5(NO_AUTH, BOUND_IPV4))) {
            Socket socket = SocketFactory.createSocks5Socket(
                    new Socket("127.0.0.1", proxy.getLocalPort()), "localhost", echo.getLocalPort());
            assertEchoes(socket);
            socket.close();

            // Wrapping the socket runs no handshake; connect runs it later, and the socket then
            // reports the destination it was given.
            Socks5Socket later = new Socks5Socket(new Socket("127.0.0.1", proxy.getLocalPort()));
            later.connect("localhost", echo.getLocalPort());
            assertEquals("localhost", later.getDestinationHost());
            assertEquals(echo.getLocalPort(), later.getDestinationPort());
            assertEchoes(later);
            later.close();
        }
    }

    @Test
    public void sslSocketByServerNameChecksTheCommonName() throws Exception {
        ConnectionModel model = new ConnectionModel();
        // The model starts with no common name and afterwards equals one built with localhost, so
        // connecting by server name stores that name in the caller's model as the name to check.
        try (ServerSocket server = Servers.ssl(Servers.ECHO);
             Socket socket = SocketFactory.createSslSocket("localhost", server.getLocalPort(), model)) {
            assertEquals("TLSv1.3", ((SSLSocket) socket).getSession().getProtocol());
            assertEquals(new ConnectionModel("localhost"), model);
            assertEchoes(socket);
        }
    }

    @Test
    public void sslOverTheCallersSocketAndItsFailures() throws Exception {
        try (ServerSocket server = Servers.ssl(Servers.ECHO)) {
            Socket socket = SocketFactory.createSslSocket(
                    new Socket("127.0.0.1", server.getLocalPort()), new ConnectionModel("localhost"));
            assertEchoes(socket);
            socket.close();

            Socket raw = new Socket("127.0.0.1", server.getLocalPort());
            try {
                // The handshake itself succeeds; only the name check fails, and it closes the
                // caller's raw socket as well as the SSL socket.
                SocketFactory.createSslSocket(raw, new ConnectionModel("127.0.0.1"));
                fail("the certificate names localhost");
            } catch (SslException ex) {
                assertEquals("sslException.commonNameMismatch", ex.getErrorMessageCode());
                assertEquals("The server certificate's common name is localhost, but 127.0.0.1 was expected.",
                        ex.getMessage());
                assertTrue(raw.isClosed());
            }
        }
        // A server that is no SSL server echoes the client's hello: the handshake fails.
        try {
            SocketFactory.createSslSocket(new Socket("127.0.0.1", echo.getLocalPort()),
                    new ConnectionModel());
            fail("the echo server speaks no SSL");
        } catch (SslException ex) {
            // The JSSE exception must remain attached as the cause, which the printed trace shows.
            assertEquals("sslException.handshakeFailed", ex.getErrorMessageCode());
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            assertTrue(trace.toString(), trace.toString().contains("Caused by: javax.net.ssl.SSL"));
        }
    }

    @Test
    public void socks5RunsInsideSsl() throws Exception {
        // The gateway runs the SOCKS5 script inside SSL, so the multiplexed socket completes the
        // SSL handshake first and then the SOCKS5 handshake over the encrypted stream.
        try (ServerSocket gateway = Servers.ssl(Servers.socks5(NO_AUTH, BOUND_IPV4))) {
            Socket socket = SocketFactory.createMultiplexedSslSocket("localhost",
                    gateway.getLocalPort(), "localhost", echo.getLocalPort(), new ConnectionModel());
            assertEchoes(socket);
            socket.close();

            socket = SocketFactory.createMultiplexedSslSocket(
                    new Socket("127.0.0.1", gateway.getLocalPort()), "localhost", echo.getLocalPort(),
                    new ConnectionModel("localhost"));
            assertEchoes(socket);
            socket.close();
        }
    }
}
