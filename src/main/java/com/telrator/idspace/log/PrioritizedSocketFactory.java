/*
 * SocketFactory that builds sockets through the platform default factory and marks them with a
 * traffic class on Android 10 (API 29, Q) and later. VideoCacheDataSourceFactory passes it to
 * OkHttp for video requests.
 */
package com.telrator.idspace.log;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class PrioritizedSocketFactory extends SocketFactory {
    /**
     * Every real socket comes from the platform default factory, and this class only adjusts it.
     */
    private final SocketFactory delegate = SocketFactory.getDefault();




    @Override
    public Socket createSocket() throws IOException {
        Socket socket = delegate.createSocket();
        // setTrafficClass is applied only from Q upward. Older versions get the socket unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            socket.setTrafficClass(0x10); // IPTOS_LOWDELAY
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            socket.setTrafficClass(0x10);
        }
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return null;
    }
}
