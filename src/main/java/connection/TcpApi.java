package connection;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.port.ConnectionApi;

/**
 * TCP port: one socket to a network printer, addressed as "host:port".
 */
public class TcpApi implements ConnectionApi {
    private static TcpApi instance;

    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private String address;

    public static synchronized TcpApi getInstance(Context context) {
        if (instance == null) {
            instance = new TcpApi();
        }
        return instance;
    }

    @Override
    public synchronized boolean connect(String address) {
        closeConnection();
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            return false;
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), 5000);
            socket = s;
            input = s.getInputStream();
            output = s.getOutputStream();
            this.address = address;
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            closeConnection();
            return false;
        }
    }

    @Override
    public synchronized boolean closeConnection() {
        Socket s = socket;
        socket = null;
        input = null;
        output = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isOpen() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public boolean clearInput() {
        InputStream in = input;
        if (in == null) {
            return false;
        }
        try {
            int n;
            while ((n = in.available()) > 0) {
                in.skip(n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean write(byte[] b, int off, int len) {
        OutputStream out = output;
        if (out == null) {
            return false;
        }
        try {
            out.write(b, off, len);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean read(byte[] b, int off, int len, int timeoutMs) {
        return ConnectionApi.readFully(input, b, off, len, timeoutMs);
    }

    @Override
    public boolean reconnect(int ms) {
        String a = address;
        closeConnection();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            return false;
        }
        return a != null && connect(a);
    }
}
