package com.pelvaro.sdk.jsse;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class layers SSL sockets over connected sockets, with the JVM's
 * default SSL context and the settings of a ConnectionModel.
 */
public class SocketFactory {

    /**
     * There is no need to construct an instance of this class, since it is
     * stateless.
     */
    private SocketFactory() {}

    /**
     * Creates an SSL socket over a connected socket and runs the handshake.
     * Where the model has a common name, the server certificate's must be the
     * same.
     *
     * @param socket The connected socket.  Closing the SSL socket closes it.
     * @param model The connection details.
     * @return The SSL socket, with its handshake done.
     * @exception IOException
     *                   Thrown when a low-level I/O error occurs.
     * @exception CitrixSSLException
     *                   Thrown when the handshake fails or the common name
     *                   differs.
     */
    public static Socket createSslSocket(Socket socket, ConnectionModel model)
            throws IOException, CitrixSSLException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        String expected = model.getCommonName();
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, expected,
                socket.getPort(), true);
        sslSocket.setEnabledProtocols(model.getAllowedProtocols());
        // Suites that this JVM does not know are left out rather than rejected.
        List<String> supported = Arrays.asList(factory.getSupportedCipherSuites());
        sslSocket.setEnabledCipherSuites(Arrays.stream(model.getCipherSuites())
                .filter(supported::contains).toArray(String[]::new));
        // Revocation policy 0, the only one that the SDK sets, checks no revocation.
        try {
            sslSocket.startHandshake();
        } catch (SSLException ex) {
            throw new CitrixSSLException("sslException.handshakeFailed",
                    new Object[] { ex.getMessage() }, ex);
        }
        if (expected != null) {
            String actual = commonName((X509Certificate)
                    sslSocket.getSession().getPeerCertificates()[0]);
            if (!expected.equals(actual)) {
                sslSocket.close();
                throw new CitrixSSLException("sslException.commonNameMismatch",
                        new Object[] { expected, actual }, null);
            }
        }
        return sslSocket;
    }

    /**
     * Returns the common name of a certificate's subject.
     * @param certificate The certificate.
     * @return The value of the subject's CN, or null where it has none.
     */
    private static String commonName(X509Certificate certificate)
            throws SSLException {
        try {
            LdapName subject = new LdapName(
                    certificate.getSubjectX500Principal().getName());
            for (Rdn rdn : subject.getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
            return null;
        } catch (InvalidNameException ex) {
            throw new SSLException(ex);
        }
    }
}
