package com.pelvaro.sdk.security.socks;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.Socks5RedirectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This class implements the Java Socket interface but allows a socks5-compliant
 * proxy to be used in front of the client socket to perform an action first.
 * The only allowed action is a connection.
 *
 */
public class Socks5Socket extends Socket {

    /** Stores the socket object being redirected. */
    protected Socket impl = null;

    /** Host to connect the proxy to. */
    private String destinationHost;

    /** Port corresponding to the destination host. */
    private int destinationPort;

    /** Stores the name that the proxy is bound to. */
    private String boundHostName;

    /** Stores the port that the proxy is bound to. */
    private int boundPort;

    /** Overridden constructor with default implementation. */
    protected Socks5Socket() {
    }

    /**
     * Create a stream socket and connect it to the specified port on the
     * named host.
     */
    public Socks5Socket (String host, int port)
            throws UnknownHostException, IOException {
        // This constructor and the next three only connect impl directly. No SOCKS handshake
        // happens, and the destination fields stay null and 0.
        this.impl = new Socket (host, port);
    }

    /**
     * Create a stream socket and connect to a specified port at the specified
     * address.
     */
    public Socks5Socket (InetAddress addr, int port) throws IOException {
        this.impl = new Socket (addr, port);
    }

    /**
     * Create a stream socket and connect it to the specified port
     * on the named host, or raise an exception if connection is
     * unsuccessful.  Passing port zero means to assign some available
     * local port.
     */
    public Socks5Socket (String host, int port, InetAddress localAddr,
            int localPort) throws IOException {
        this.impl = new Socket (host,port, localAddr, localPort);
    }

    /**
     * Create a stream socket and connect it to the specified address on the
     * specified port, or raise an exception if connection is unsuccessful.
     */
    public Socks5Socket (InetAddress addr, int port, InetAddress localAddr,
            int localPort) throws IOException {
        this.impl = new Socket (addr, port, localAddr, localPort);
    }

    /**
     * Returns the address to which the socket is connected.
     */
    public InetAddress getInetAddress() {
        // Only the methods overridden here reach impl. Any other Socket method runs on this
        // object's own base socket, which is unconnected.
        return impl.getInetAddress();
    }

    /**
     * Returns the local address to which the socket is bound.
     */
    public InetAddress getLocalAddress() {
        return impl.getLocalAddress();
    }

    /**
     * Returns the remote port to which this socket is bound.
     */
    public int getPort() {
        return impl.getPort();
    }

    /**
     * Returns the local port to which this socket is bound.
     */
    public int getLocalPort() {
        return impl.getLocalPort();
    }

    /**
     * Returns an input stream for this socket.
     */
    public InputStream getInputStream() throws IOException {
        return impl.getInputStream();
    }

    /**
     * Returns an output stream for this socket.
     */
    public OutputStream getOutputStream() throws IOException {
        return impl.getOutputStream();
    }

    /**
     * Enable/disable TCP_NODELAY (disable/enable Nagle's algorithm).
     */
    public void setTcpNoDelay(boolean on) throws SocketException {
        impl.setTcpNoDelay(on);
    }

    /**
     * Retrieve whether TCP_NODELAY is enabled.
     */
    public boolean getTcpNoDelay() throws SocketException {
        return impl.getTcpNoDelay();
    }

    /**
     * Sets SO_LINGER with the specified linger time in seconds. The maximum
     * timeout value is platform specific.
     */
    public void setSoLinger(boolean on, int linger) throws SocketException {
        impl.setSoLinger(on, linger);
    }

    /**
     * Returns the current SO_LINGER timeout in
     * seconds, or -1 if SO_LINGER is disabled.
     */
    public int getSoLinger() throws SocketException {
        return impl.getSoLinger();
    }

    /**
     * Enable/disable SO_TIMEOUT with the specified timeout, in
     * milliseconds.  With this option set to a non-zero timeout,
     * a read() call on the InputStream associated with this Socket
     * will block for only this amount of time.  If the timeout expires,
     * a java.io.InterruptedIOException is raised, though the Socket is still
     * valid. The option <B>must</B> be enabled prior to entering the
     * blocking operation to have effect.  A timeout of zero is interpreted
     * as an infinite timeout.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        impl.setSoTimeout(timeout);
    }

    /**
     * Returns setting for SO_TIMEOUT.  0 is returned if disabled.
     */
    public int getSoTimeout() throws SocketException {
        return impl.getSoTimeout();
    }

    /**
     * Close the socket.
     */
    public void close() throws IOException {
        // Closing this socket closes impl, including a socket the caller passed in.
        impl.close();
    }

    /** Returns a description for this connection in human-readable format.
     @return this connection as a string */
    public String toString() {
        return impl.toString();
    }

    /**
     * Constructor used to create and redirect a stream socket to the
     * specified host through a Socks server proxy.
     * @param proxyHost host on which the redirection occurs
     * @param proxyPort port on which the redirection occurs
     * @param destinationHost final host of destination to connect to
     * @param destinationPort port of the destination host
     */
    public Socks5Socket(String proxyHost, int proxyPort,
            String destinationHost, int destinationPort)
            throws UnknownHostException, IOException, Socks5Exception {
        // The TCP connection goes to the proxy. The destination is only sent during the handshake
        // that connect starts.
        impl = new Socket (proxyHost,proxyPort);
        // The socket to the proxy is this constructor's own, so a failed handshake closes it.
        try {
            connect(destinationHost, destinationPort);
        } catch (IOException ex) {
            impl.close();
            throw ex;
        }
    }

    /**
     * Create a stream socket to the proxy at the specified address and port,
     * and redirect it to the destination host.
     */
    public Socks5Socket (InetAddress addr, int port,
            String destinationHost, int destinationPort)
            throws IOException, Socks5Exception {
        this.impl = new Socket (addr, port);
        try {
            connect(destinationHost, destinationPort);
        } catch (IOException ex) {
            impl.close();
            throw ex;
        }
    }

    /**
     * This constructor allows clients to pass in their own networking
     * implementation.  Thus, subclasses of java.net.Socket (like SSL
     * sockets) can be used with SOCKS.
     */
    public Socks5Socket (Socket internalSocket,
            String destinationHost, int destinationPort)
            throws IOException, Socks5Exception {
        // The caller's socket is used as is, with no setup. It may already be an SSL socket, and
        // the handshake then runs inside it.
        this.impl = internalSocket;
        connect(destinationHost, destinationPort);
    }

    /**
     * Constructor used to instantiate Socks5Socket objects with a
     * pre-existing underlying connection to build off of.  No SOCKS
     * handshake is performed.
     *
     * @param internalSocket the socket to wrap
     */
    public Socks5Socket(Socket internalSocket)  {
        // No handshake is performed, so getDestinationHost returns null until setDestination or
        // connect is called.
        this.impl = internalSocket;
    }

    /** This method allows the client to specify the host and port to
        connect to.
        @param dest              host of the destination
        @param destPort                port of the destination*/
    public void setDestination(String dest, int destPort) {
        // Only records the destination. Unlike connect, it sends nothing to the proxy.
        this.destinationHost = dest;
        this.destinationPort = destPort;
    }

    /** This method provides the caller access to the destination host that
      this object is trying to connect the proxy to.
      @return                                  The destination host.*/

    public String getDestinationHost() {
        return destinationHost;
    }

    /**
     * This method provides the caller access to the destination port that
     * this object is trying to forward the proxy to.
     * @return The destination port.
     */
    public int getDestinationPort() {
        return destinationPort;
    }

    /** This method allows the client to specify the host and port to connect
        to and then starts the handshake.
        @param dest              host of the destination
        @param destPort                 port of the destination
        @exception Socks5Exception       An error occurred during Socks5
                                         processing.*/
    public void connect (String dest, int destPort)
            throws IOException, Socks5Exception {
        // These fields must be set before the handshake. The connect request and the redirection
        // exceptions both read them.
        destinationHost = dest;
        destinationPort = destPort;
        beginSocks5Handshake();
    }

    /** This method is the starting point for SOCKS negotiation.  It sends an
      "Auth neg" request to the proxy.*/
    private void beginSocks5Handshake()
            throws IOException, Socks5Exception {
        // SOCKS version 5 greeting. The only method listed is 0, no authentication, so the proxy
        // must pick 0 or receiveMethodSelection rejects the reply.
        byte[] negotiationPacket = { 5, 2, 0, 0 } ;

        impl.getOutputStream().write(negotiationPacket);
        // Flushing here makes sure the greeting has left before the blocking read of the proxy's
        // answer.
        impl.getOutputStream().flush ();
        receiveMethodSelection();
    }

    /** Once the proxy has been sent an "Auth neg" request, it responds with the
        type of authentication that it has chosen from the ones that were
        passed to it.  This method processes that response.
        @exception Socks5RedirectionException            Proxy disconnected the
      client without giving reply code.
        @exception Socks5Exception                       The proxy sent an
      unexpected reply.*/
    private void receiveMethodSelection()
            throws IOException, Socks5Exception  {
        // Read two bytes.
        byte [] buff = new byte[2];
        // A short read means the proxy closed the connection before answering in full. This is
        // reported as a policy refusal, not as PREMATURE_EOF.
        if (impl.getInputStream().readNBytes (buff, 0, buff.length) == buff.length) {
            // The reply must echo version 5 and select method 0. Anything else, including 0xFF (no
            // acceptable method), becomes PROXY_UNABLE_TO_COMPLY.
            if ((buff[0] != 5) || (buff[1] != 0)) {
                // The server just sent us something that makes no sense.
                throw new Socks5Exception (
                        Socks5Exception.PROXY_UNABLE_TO_COMPLY);
            } else {
                sendConnectRequest();
            }
        } else {
            // The connection to the proxy was broken.
            throw new Socks5RedirectionException(getDestinationHost(),
                    getDestinationPort(),
                    Socks5Exception.RULESET_PROHIBITS);
        }
    }

    /** Once the auth method has been chosen, we need to send the proxy a
        connect request.*/
    private void sendConnectRequest()
            throws IOException, Socks5Exception {

        // Encoded with the platform default charset. Its byte length is what the length byte in
        // the request carries.
        byte[] destBuff = destinationHost.getBytes ();

        // VERSION 0x05, CMD 0x01, RSV 0x00, ATYP 0x03 (domain name)
        byte[] request = { 5, 1, 0, 3, (byte)destBuff.length };
        // Big-endian, and only the low 16 bits are sent. For example, 8080 is sent as 0x1F then
        // 0x90.
        byte[] port = {
            (byte)((destinationPort >> 8) & 0xff),
            (byte)((destinationPort) & 0xff) };

        // The header, name and port are written as separate pieces but flushed once, so the proxy
        // sees one request.
        impl.getOutputStream().write(request);
        impl.getOutputStream().write(destBuff);
        impl.getOutputStream().write(port);
        impl.getOutputStream().flush();
        receiveConnectReply();
    }

    /** This method processes the proxy's response to the "Connect" request.
        @exception Socks5Exception                  Connection reset while
      listening for response, or an unsupported reply.
        @exception Socks5RedirectionException                        Received an
      error code from the proxy.*/
    private void receiveConnectReply () throws IOException, Socks5Exception {
        // The fixed reply header is VER, REP, RSV, ATYP. The bound address follows, in the form
        // that ATYP gives.
        byte[] replyHeaderBuff = new byte[4];

        // The reply may arrive in pieces (TCP segments or SSL records), so this read and the
        // ones below go on until the field is whole or the stream ends.
        // The destination is attached so callers can report which target failed.
        if (impl.getInputStream().readNBytes (replyHeaderBuff, 0, replyHeaderBuff.length)
                < replyHeaderBuff.length) {
            throw new Socks5RedirectionException(getDestinationHost (),
                    getDestinationPort (),
                    Socks5Exception.PREMATURE_EOF);
        }

        if (replyHeaderBuff[0] != 5) {
            throw new Socks5Exception (Socks5Exception.PROXY_UNABLE_TO_COMPLY);
        }

        // Reply codes 2 to 6 concern reaching the destination and carry the host and port. Codes 7
        // and 8 concern the request itself. Code 1 and anything unknown become
        // GENERAL_SERVER_FAILURE.
        if (replyHeaderBuff[1] != 0) {
            switch (replyHeaderBuff[1]) {
                case Socks5Exception.RULESET_PROHIBITS:
                    throw new Socks5RedirectionException(getDestinationHost (),
                            getDestinationPort (),
                            Socks5Exception.RULESET_PROHIBITS);
                case Socks5Exception.NETWORK_UNREACHABLE:
                    throw new Socks5RedirectionException(getDestinationHost (),
                            getDestinationPort (),
                            Socks5Exception.NETWORK_UNREACHABLE);
                case Socks5Exception.HOST_UNREACHABLE:
                    throw new Socks5RedirectionException(getDestinationHost (),
                            getDestinationPort (),
                            Socks5Exception.HOST_UNREACHABLE);
                case Socks5Exception.CONNECTION_REFUSED:
                    throw new Socks5RedirectionException(getDestinationHost (),
                            getDestinationPort (),
                            Socks5Exception.CONNECTION_REFUSED);
                case Socks5Exception.TTL_EXPIRED:
                    throw new Socks5RedirectionException(getDestinationHost (),
                            getDestinationPort (),
                            Socks5Exception.TTL_EXPIRED);
                case Socks5Exception.UNSUPPORTED_COMMAND:
                    throw new Socks5Exception(
                            Socks5Exception.UNSUPPORTED_COMMAND);
                case Socks5Exception.UNSUPPORTED_ADDRESS_TYPE:
                    throw new Socks5Exception(
                            Socks5Exception.UNSUPPORTED_ADDRESS_TYPE);
                default:
                    throw new Socks5Exception(
                            Socks5Exception.GENERAL_SERVER_FAILURE);
            }
        }

        // Only IPv4 (0x01) and domain name (0x03) bound addresses are read. Any other type,
        // including 0x04, ends in UNSUPPORTED_ADDRESS_TYPE.
        switch (replyHeaderBuff[3]) {
            // With IP address
            case 0x01:
                byte[] boundHostBuff = new byte[4];
                if (impl.getInputStream().readNBytes (boundHostBuff, 0, boundHostBuff.length)
                        == boundHostBuff.length) {
                    // This builds dotted-decimal text. Masking with 0xff turns a signed byte such
                    // as -1 into 255, so each part is 0 to 255, and no dot follows the last part.
                    boundHostName = "";
                    for (int i = 0; i < boundHostBuff.length; i++) {
                        boundHostName +=
                                ((i < boundHostBuff.length-1)
                                        ? String.valueOf (boundHostBuff[i] & 0xff) + "."
                                        : String.valueOf (boundHostBuff[i] & 0xff));
                    }
                } else {
                    throw new Socks5Exception (
                            Socks5Exception.PREMATURE_EOF);
                }
                break;

                // With host name
            case 0x03:
                // The single-byte read() returns 0 to 255, or -1 at end of stream. A length of 0
                // yields an empty name.
                int boundHostSize = impl.getInputStream().read ();
                if (boundHostSize == -1) {
                    throw new Socks5Exception (
                            Socks5Exception.PREMATURE_EOF);
                } else {
                    byte[] boundHost = new byte[boundHostSize];

                    if (impl.getInputStream().readNBytes (boundHost, 0, boundHostSize)
                            == boundHostSize) {
                        // Decoded with the platform default charset, matching how the destination
                        // name was encoded.
                        boundHostName = new String (boundHost);
                    } else {
                        throw new Socks5Exception (
                                Socks5Exception.PREMATURE_EOF);
                    }
                }
                break;
            default:
                throw new Socks5Exception (
                        Socks5Exception.UNSUPPORTED_ADDRESS_TYPE);
        }

        // Let us now retrieve the actual port number
        byte[] boundPortBuff = new byte[2];
        if (impl.getInputStream().readNBytes (boundPortBuff, 0, boundPortBuff.length)
                == boundPortBuff.length) {
            // Big-endian, masked because Java bytes are signed. For example, 0x1F and 0x90 (that
            // is, -112) give 31*256 + 144 = 8080.
            boundPort = ((boundPortBuff[0] & 255) << 8)
                    + (boundPortBuff[1] & 255);
        } else {
            throw new Socks5Exception (
                    Socks5Exception.PREMATURE_EOF);
        }
        // NOTE: boundHostName and boundPort are not used past this point.
    }
}
