// Stand-in for the local script service that another app runs on the device: it listens on
// 127.0.0.1:9434, answers GET /native/script/state and /native/script/run with 200, and keeps and
// prints each request it is sent, in order.
package com.zalrezo.startapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptService {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ScriptService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9434), 0);
        for (String path : new String[] {"/native/script/state", "/native/script/run"}) {
            server.createContext(path, exchange -> {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                requests.add(request);
                System.out.println("ScriptService: " + request);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
