/*
 * Opens one TCP socket to a printer given as host:port and passes the socket, its two streams and
 * the address to StreamPort through opened. getInstance lazily creates a single shared instance.
 * connect is synchronized on that instance, so two connects never run at once.
 */
package connection;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.port.StreamPort;

/**
 * TCP port: one socket to a network printer, addressed as "host:port".
 */
public class TcpApi extends StreamPort {
    private static TcpApi instance;

    public static synchronized TcpApi getInstance(Context context) {
        if (instance == null) {
            instance = new TcpApi();
        }
        return instance;
    }

    @Override
    public synchronized boolean connect(String address) {
        closeConnection();
        // The last colon splits host from port, so "printer.local:9100" gives host "printer.local"
        // and port 9100. With no colon, no connection is tried.
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            return false;
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), 5000);
            opened(s, s.getInputStream(), s.getOutputStream(), address);
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            closeConnection();
            return false;
        }
    }

    @Override
    public boolean isOpen() {
        Socket s = (Socket) socket;
        return s != null && s.isConnected() && !s.isClosed();
    }
}
