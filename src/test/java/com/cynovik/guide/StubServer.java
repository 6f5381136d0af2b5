package com.cynovik.guide;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Serves stubs/server/ at BuildConfig.SERVER_URL as the guide server; OVERRIDES replace files' contents. */
public final class StubServer {
    public static final Map<String, String> OVERRIDES = new HashMap<>();
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            URI uri = URI.create(BuildConfig.SERVER_URL);
            sServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            sServer.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath().substring(1);
                File file = new File("stubs/server", path);
                byte[] body = OVERRIDES.containsKey(path) ? OVERRIDES.get(path).getBytes() : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            sServer.start();
        }
    }

    public static synchronized void stop() {
        sServer.stop(0);
        sServer = null;
    }
}
