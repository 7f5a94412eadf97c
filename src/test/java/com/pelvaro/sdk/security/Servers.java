package com.pelvaro.sdk.security;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The servers of the tests: threads on 127.0.0.1 that serve each connection
 * with a handler.
 */
public class Servers {

    /** What a server does with one connection; the connection is closed after. */
    public interface Handler {
        void handle(Socket connection) throws Exception;
    }

    /** Echoes every byte back. */
    public static final Handler ECHO = c -> c.getInputStream().transferTo(c.getOutputStream());

    /**
     * Starts a plain server.
     * @param handler What to do with each connection.
     * @return The listening socket.
     */
    public static ServerSocket plain(Handler handler) throws IOException {
        return serve(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), handler);
    }

    /**
     * Starts an SSL server that presents the certificate of stubs/localhost.p12.
     * @param handler What to do with each connection.
     * @return The listening socket.
     */
    public static ServerSocket ssl(Handler handler) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return serve(context.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress()), handler);
    }

    /**
     * A scripted SOCKS5 proxy.  It checks the greeting 05 02 00 00 and a
     * CONNECT request by domain name, answers with the given replies, and on
     * success relays to the requested destination.  It closes the connection
     * instead of a reply that is null, and on any byte it did not expect.
     * @param methodReply The answer to the greeting.
     * @param connectReply The answer to the request.
     * @return The handler.
     */
    public static Handler socks5(byte[] methodReply, byte[] connectReply) {
        return client -> {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] greeting = new byte[4];
            in.readFully(greeting);
            if (!Arrays.equals(greeting, new byte[] { 5, 2, 0, 0 }) || methodReply == null) {
                return;
            }
            out.write(methodReply);
            byte[] request = new byte[4];
            in.readFully(request);
            if (!Arrays.equals(request, new byte[] { 5, 1, 0, 3 })) {
                return;
            }
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            int port = in.readUnsignedShort();
            if (connectReply == null) {
                return;
            }
            out.write(connectReply);
            if (connectReply[1] == 0) {
                try (Socket destination = new Socket(new String(name), port)) {
                    copy(destination.getInputStream(), out);
                    in.transferTo(destination.getOutputStream());
                }
            }
        };
    }

    /** Copies from one stream to the other in a thread of its own. */
    private static void copy(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException ex) {
                // The connection ended.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Accepts connections in a thread and serves each in a thread of its own. */
    private static ServerSocket serve(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = server.accept();
                    Thread worker = new Thread(() -> {
                        try (connection) {
                            handler.handle(connection);
                        } catch (Exception ex) {
                            // The client went away or broke the script: the connection closes.
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                }
            } catch (IOException ex) {
                // The server socket was closed.
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }
}
