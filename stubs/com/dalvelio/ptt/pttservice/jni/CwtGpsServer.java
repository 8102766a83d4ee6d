/*
 * Stand-in for the CWT GPS server, which cannot be had here: a loopback TCP server that keeps
 * every line a client sends, in the order received.
 */
package com.dalvelio.ptt.pttservice.jni;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CwtGpsServer {
    private static CwtGpsServer inst;
    private final List<String> lines = new ArrayList<String>();

    /** Starts the one server on the loopback port, or returns it when it runs. */
    public static synchronized CwtGpsServer start(int port) {
        if (inst == null) {
            inst = new CwtGpsServer(port);
        }
        return inst;
    }

    private CwtGpsServer(int port) {
        final ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the GPS stand-in", e);
        }
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = server.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                read(client);
                            }
                        }.start();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void read(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (this) {
                    lines.add(line);
                }
            }
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The lines received so far. */
    public synchronized List<String> getLines() {
        return new ArrayList<String>(lines);
    }
}
