import com.pelvaro.sdk.security.SocketFactory;
import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A caller of the SDK: opens a socket of the kind that MODE names, sends each
 * line of standard input and prints the line that comes back.
 */
public class Connect {

    private static final String USAGE = "usage: Connect plain HOST PORT | socks5 PROXY_HOST PROXY_PORT HOST PORT"
            + " | ssl SERVER PORT | multiplexed SERVER PORT SERVICE SERVICE_PORT";

    public static void main(String[] args) throws IOException {
        Socket socket;
        try {
            socket = open(args);
        } catch (Socks5Exception | SslException ex) {
            System.out.println(ex.getMessage());
            System.exit(1);
            return;
        } catch (IllegalArgumentException ex) {
            System.out.println(USAGE);
            System.exit(2);
            return;
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        BufferedReader replies = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter output = new PrintWriter(socket.getOutputStream(), true);
        for (String line; (line = input.readLine()) != null; ) {
            output.println(line);
            System.out.println(replies.readLine());
        }
        SocketFactory.destroySocket(socket);
    }

    /** Opens the socket that the arguments ask for. */
    private static Socket open(String[] args) throws IOException {
        // The mode and the count of arguments pick the call; a port that is no number is refused
        // as IllegalArgumentException too.
        switch (args.length == 0 ? "" : args[0] + args.length) {
            case "plain3":
                return SocketFactory.createSocket(args[1], Integer.parseInt(args[2]));
            case "socks55":
                return SocketFactory.createSocks5Socket(args[1], Integer.parseInt(args[2]),
                        args[3], Integer.parseInt(args[4]));
            case "ssl3":
                return SocketFactory.createSslSocket(args[1], Integer.parseInt(args[2]),
                        new ConnectionModel());
            case "multiplexed5":
                return SocketFactory.createMultiplexedSslSocket(args[1], Integer.parseInt(args[2]),
                        args[3], Integer.parseInt(args[4]), new ConnectionModel());
            default:
                throw new IllegalArgumentException();
        }
    }
}
