package com.pelvaro.sdk.security;

import com.pelvaro.sdk.jsse.CitrixSSLException;
import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.socks.Socks5Socket;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class is used to create specialized sockets.  These include SSL sockets
 * and sockets that redirect the client to another address/port.  The sockets
 * this class creates are completely compatible with standard java.net.Socket
 * objects.  This class is merely a way to organize the creation of specialized
 * sockets.
 */
public class SocketFactory {

    /**
     * There is no need to construct an instance of this class, since it is
     * stateless.
     */
    private SocketFactory() {}

    /**
     * Closes this socket.
     *
     * @param socket The Socket to destroy
     *
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to close the socket.
     * @see Socket
     */
    public static void destroySocket(Socket socket) throws IOException {
        // Throws NullPointerException when socket is null; there is no guard here.
        socket.close();
    }

    /**
     * Creates a java.net.Socket.  This method is just a consistently-named
     * wrapper for the Socket constructor.
     * @param destinationHost The destination address to connect to.  This can
     *                   be either an IP address or a domain name.
     * @param destinationPort The port to connect to.
     * @return The newly-created socket.
     *
     * @exception UnknownHostException If the host could not be identified
     *            through DNS.
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to open a socket.
     * @see Socket
     */
    public static Socket createSocket(String destinationHost,
                                      int destinationPort)
            throws UnknownHostException, IOException {

        // Connects as soon as it is constructed, so the call blocks until the TCP connection is
        // made or fails.
        return new Socket(destinationHost, destinationPort);
    }

    /**
     * Creates a Socks5Socket that connects to another host after connecting to
     * the proxy.  Using this method to create a specialized socket results in
     * the proxy performing all DNS resolution.
     * @param proxyHost The host to connect with.  This can be either an IP
     *                   address or a domain name.
     * @param proxyPort The port to connect to.
     * @param destinationHost The host to connect to.
     * @param destinationPort The port of the destination host.
     * @return The newly created socket.
     *
     * @exception UnknownHostException If the host could not be identified
     *            through DNS.
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to open a socket.
     * @see Socks5Socket
     */
    public static Socket createSocks5Socket(String proxyHost, int proxyPort,
                                            String destinationHost,
                                            int destinationPort)
            throws UnknownHostException, IOException, Socks5Exception {
        // The proxy gets the destination as a domain name, never a resolved address. That is why
        // DNS for destinationHost happens at the proxy, not here.
        return new Socks5Socket(proxyHost, proxyPort, destinationHost,
                destinationPort);
    }

    /**
     * Creates an SSL socket, which encapsulates all SSL-related communication.
     *
     * @param serverName The domain name or IP address of the server to connect
     *                   to.
     * @param serverPort The port to connect to.
     * @param details The connection details.
     * @return The newly created socket.
     * @exception UnknownHostException If the host could not be identified
     *            through DNS.
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to open a or set up an SSL socket.
     * @exception SslException
     *                   Thrown if the connection details contained invalid
     *                   values.
     */
    public static Socket createSslSocket(String serverName, int serverPort,
                                         ConnectionModel details)
            throws UnknownHostException, IOException, SslException {
        // Checked before any connection is opened, so a bad argument never leaves a half-made
        // socket behind.
        if (serverName == null || details == null) {
            throw new IllegalArgumentException();
        }
        // This changes the caller's ConnectionModel: its common name becomes serverName. It is set
        // before the SSL layer is built from details, and it is overwritten on every call with the
        // same details object.
        details.setCommonName(serverName);
        // The plain TCP connection to serverName is made first. The SSL layer is then built on top
        // of it, and where that fails the plain connection is closed.
        Socket socket = createSocket(serverName, serverPort);
        try {
            return createSslSocket(socket, details);
        } catch (IOException ex) {
            socket.close();
            throw ex;
        }
    }

    /**
     * Creates a SOCKS5 socket over SSL, which allows multiple other channels
     * to be tunneled over an SSL layer.
     *
     * @param serverName         The domain name or IP address of the server to
     *                           connect to.
     * @param serverPort         The port to connect to.
     * @param serviceName        The domain name or IP address of the service to
     *                           connect to.  Note that this information is
     *                           encrypted along with the rest of the channel
     *                           by SSL.
     * @param servicePort        The port to connect to.
     * @param connectionDetails  The connection details.
     * @return The newly created socket.
     * @exception UnknownHostException If the host could not be identified
     *            through DNS.
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to open a or set up an SSL socket.
     * @exception SslException
     *                   Thrown if the connection details contained invalid
     *                   values.
     * @see Socks5Socket
     */
    public static Socket createMultiplexedSslSocket(String serverName,
                                                    int serverPort,
                                                    String serviceName,
                                                    int servicePort,
                                                    ConnectionModel connectionDetails)
            throws UnknownHostException, IOException,
                   Socks5Exception, SslException {
        // The order matters. SSL to the server comes first, and the SOCKS5 handshake then runs
        // inside that SSL channel. That is why serviceName and servicePort cross the network
        // encrypted. Where the SOCKS5 handshake fails, the SSL connection is closed.
        Socket sslSocket = createSslSocket(serverName, serverPort, connectionDetails);
        try {
            return createSocks5Socket(sslSocket, serviceName, servicePort);
        } catch (IOException ex) {
            sslSocket.close();
            throw ex;
        }
    }

    /**
     * Creates a SocksSocket that connects to another host on top of a
     * pre-created Socket.  This utility method is useful when a Socket needs to
     * be created with a specific configuration, or when an instance of a
     * subclass must be created.
     * @param enclosingSocket The pre-created socket
     * @param destinationHost The host to connect to.
     * @param destinationPort The port of the destination host.
     * @return The newly created socket.
     *
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to configure the socket.
     * @exception Socks5Exception
     *                   Thrown if the Socks5 proxy encounters an error
     * @see Socks5Socket
     */
    public static Socket createSocks5Socket(Socket enclosingSocket,
                                            String destinationHost,
                                            int destinationPort)
            throws IOException, Socks5Exception {
        // The handshake runs over enclosingSocket during construction. The returned socket then
        // owns it: closing the result closes enclosingSocket.
        return new Socks5Socket(enclosingSocket, destinationHost,
                destinationPort);
    }

    /**
     * Creates an SSL socket on top of a pre-created Socket.  This utility method
     * is useful when a Socket needs to be created with a specific
     * configuration, or when an instance of a subclass must be created.
     *
     * @param enclosingSocket The pre-created socket.
     * @return The newly created socket.
     * @param details The connection details.
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to configure the socket.
     */
    public static Socket createSslSocket(Socket enclosingSocket,
                                         ConnectionModel details)
            throws IOException, SslException {
        try {
            // This check is inside the try, but IllegalArgumentException is not caught below, so
            // it reaches the caller unwrapped.
            if (enclosingSocket == null || details == null) {
                throw new IllegalArgumentException();
            }
            // Only the inner model is passed on. Any field held only by the outer ConnectionModel
            // plays no part in the SSL setup.
            return com.pelvaro.sdk.jsse.SocketFactory.createSslSocket(
                    enclosingSocket,
                    details.getInnerConnectionModel());
        } catch (CitrixSSLException ex) {
            // The library exception is rewrapped so callers only see IOException subtypes. The
            // SslException constructor rejects null, but a caught exception is never null.
            throw new SslException(ex);
        }
    }

    /**
     * Creates a SOCKS5 socket over SSL on top of a pre-created Socket.  This
     * utility method is useful when a Socket needs to be created with a
     * specific configuration, or when an instance of a subclass must be created.
     *
     * @param enclosingSocket The pre-created socket.
     * @param destinationHost The domain name or IP address of the service to
     *                   connect to.  Note that this information is encrypted
     *                   along with the rest of the channel by SSL.
     * @param destinationPort The port to connect to.  Note that this
     *                   information is encrypted along with the rest of the
     *                   channel by SSL.
     * @param details The connection details.
     * @return The newly created socket.
     * @see Socks5Socket
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to configure the socket.
     * @exception Socks5Exception
     *                   Thrown if the Socks5 proxy encounters an error
     * @exception SslException
     *                   Thrown when a low-level I/O error occurs while
     *                   attempting to set up SSL socket.
     */
    public static Socket createMultiplexedSslSocket(Socket enclosingSocket,
                                                    String destinationHost,
                                                    int destinationPort,
                                                    ConnectionModel details)
            throws IOException, Socks5Exception, SslException {
        // Same layering as the host-based overload: the SSL layer wraps enclosingSocket, then the
        // SOCKS5 handshake for the destination runs inside it.
        return createSocks5Socket(createSslSocket(enclosingSocket, details),
                destinationHost,
                destinationPort);
    }
}
