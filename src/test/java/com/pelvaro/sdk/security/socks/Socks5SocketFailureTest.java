/*
 * Runs SocketFactory's SOCKS5 handshake against proxies scripted by Servers.socks5 and checks
 * which Socks5Exception each reply or dropped connection turns into. It then checks the texts that
 * the resource bundle gives these exceptions, including a wrapped cause and a key the bundle
 * lacks.
 */
package com.pelvaro.sdk.security.socks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.sdk.security.Servers;
import com.pelvaro.sdk.security.SocketFactory;
import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.Socks5RedirectionException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Locale;
import org.junit.Test;

public class Socks5SocketFailureTest {

    private static final byte[] NO_AUTH = { 5, 0 };

    /** Runs the handshake against a scripted proxy and returns what it threw. */
    private static Socks5Exception handshake(byte[] methodReply, byte[] connectReply) throws IOException {
        // The proxy accepts only the greeting it expects and a CONNECT request by name, so the
        // client must send both before any scripted reply is heard; a null reply makes the proxy
        // close at that step.
        try (ServerSocket proxy = Servers.plain(Servers.socks5(methodReply, connectReply))) {
            SocketFactory.createSocks5Socket("127.0.0.1", proxy.getLocalPort(), "service.example", 8080);
        } catch (Socks5Exception ex) {
            return ex;
        }
        // Reached only when the factory returned a socket instead of throwing.
        throw new AssertionError("the handshake succeeded");
    }

    /**
     * Only the second byte varies; Servers.socks5 relays only when it is 0, so every code passed
     * here ends the exchange after the reply.
     */
    private static byte[] reply(int code) {
        return new byte[] { 5, (byte) code, 0, 1, 127, 0, 0, 1, 0x1f, (byte) 0x90 };
    }

    @Test
    public void replyCodesBecomeTheirExceptions() throws IOException {
        // Codes 2 to 6 all become Socks5RedirectionException carrying the code and the requested
        // destination, and only code 2 counts as a policy violation.
        for (int code = 2; code <= 6; code++) {
            Socks5RedirectionException ex = (Socks5RedirectionException) handshake(NO_AUTH, reply(code));
            assertEquals(code, ex.getError());
            assertEquals("service.example", ex.getDestinationUrl());
            assertEquals(8080, ex.getDestinationPort());
            assertEquals(code == 2, ex.isPolicyViolation());
        }
        assertEquals(Socks5Exception.UNSUPPORTED_COMMAND, handshake(NO_AUTH, reply(7)).getError());
        assertEquals(Socks5Exception.UNSUPPORTED_ADDRESS_TYPE, handshake(NO_AUTH, reply(8)).getError());
        assertEquals(Socks5Exception.GENERAL_SERVER_FAILURE, handshake(NO_AUTH, reply(1)).getError());
    }

    @Test
    public void brokenRepliesBecomeTheirExceptions() throws IOException {
        // The proxy closes right after the greeting, which the client reports as a policy
        // violation rather than an end-of-stream error.
        Socks5Exception dropped = handshake(null, null);
        assertTrue(((Socks5RedirectionException) dropped).isPolicyViolation());
        // Each case stops the script later: a method answer of 2, a close after the request, and a
        // reply with the ipv6 bound address.
        assertEquals(Socks5Exception.PROXY_UNABLE_TO_COMPLY, handshake(new byte[] { 5, 2 }, null).getError());
        assertEquals(Socks5Exception.PREMATURE_EOF, handshake(NO_AUTH, null).getError());
        byte[] ipv6 = { 5, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x1f, (byte) 0x90 };
        assertEquals(Socks5Exception.UNSUPPORTED_ADDRESS_TYPE, handshake(NO_AUTH, ipv6).getError());
    }

    @Test
    public void messagesComeFromTheBundle() {
        // Formatting in Locale.ENGLISH keeps these texts the same whatever the default locale is.
        String refused = new Socks5RedirectionException("service.example", 8080,
                Socks5Exception.CONNECTION_REFUSED).getLocalizedMessage(Locale.ENGLISH);
        assertEquals("The SOCKS5 proxy could not connect to service.example on port 8080.", refused);
        String policy = new Socks5RedirectionException("service.example", 8080,
                Socks5Exception.RULESET_PROHIBITS).getLocalizedMessage(Locale.ENGLISH);
        assertTrue(policy, policy.contains("proxy's rules don't allow"));

        Socks5Exception failed = new Socks5Exception(Socks5Exception.TTL_EXPIRED);
        assertEquals("The SOCKS5 connection failed: 6", failed.getLocalizedMessage(Locale.ENGLISH));
        // Setting a wrapped exception puts its message into the text and makes it the cause
        // printed in the trace.
        failed.setWrappedException(new IOException("reset by peer"));
        assertEquals("The SOCKS5 connection failed: reset by peer", failed.getLocalizedMessage(Locale.ENGLISH));
        StringWriter trace = new StringWriter();
        failed.printStackTrace(new PrintWriter(trace));
        assertTrue(trace.toString(), trace.toString().contains("Caused by: java.io.IOException: reset by peer"));

        // CitrixSSLException formats its messages by this same override; a key missing from the
        // bundle yields a message naming the key instead of an exception.
        Socks5Exception unknown = new Socks5Exception(Socks5Exception.UNKNOWN_ERROR) {
            public String getErrorMessageCode() {
                return "no.such.key";
            }
        };
        assertEquals("There is no message for \"no.such.key\".", unknown.getLocalizedMessage(Locale.ENGLISH));
    }
}
