/*
 * Stand-in for the hosts the app talks to over HTTP: its own host (the app config URL, player
 * data), the station web-admin, the weather service, the cover-art search, feeds and images. It
 * is a small HTTP server on the loopback that serves the files of a data folder (stubs/data), and
 * a JVM-wide redirect that sends those hosts' http/https requests to it.
 */
package com.talvarex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Request mapping: a request for the app's host (localhost:8642) reads data/&lt;path&gt;; a request
 * for any other host (but the loopback) reads data/&lt;host&gt;&lt;path&gt;. A path naming a file serves
 * it. A path naming a folder serves the file of that folder named after the first query parameter
 * that has one ("name=value" plus an extension, e.g. callsign=KTGOFM.xml), else its "index" file.
 * A path naming nothing serves the "index" file of its parent folder. Anything else is a 404.
 */
public final class StandInServer {

    /** The app's own host, named by the app config URL. */
    public static final String APP_HOST = "localhost";
    public static final int APP_PORT = 8642;
    /** Set once the server runs in this JVM: its real port. */
    public static final String PROPERTY_PORT = "com.talvarex.standin.port";
    /** The data folder; stubs/data (from the working directory) when not set. */
    public static final String PROPERTY_DATA_DIR = "com.talvarex.standin.data";

    private static URL sHttpBase;
    private static URL sHttpsBase;
    private static String sLoopbackAddress;

    private StandInServer() {
    }

    /**
     * Starts the server on a free loopback port and installs the redirect; once per JVM, later
     * calls return the running server's port.
     */
    public static synchronized int start() throws IOException {
        String runningPort = System.getProperty(PROPERTY_PORT);
        if (runningPort != null) {
            return Integer.parseInt(runningPort);
        }

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", StandInServer::serve);
        server.start();
        int port = server.getAddress().getPort();

        // Made before the factory is installed, these URLs keep the JVM's own handlers; URLs made
        // relative to them inherit those.
        sLoopbackAddress = loopback.getHostAddress();
        sHttpBase = new URL("http", sLoopbackAddress, port, "/");
        sHttpsBase = new URL("https", APP_HOST, "/");
        URL.setURLStreamHandlerFactory(protocol ->
                ("http".equals(protocol) || "https".equals(protocol)) ? new RedirectHandler() : null);

        System.setProperty(PROPERTY_PORT, String.valueOf(port));
        return port;
    }

    private static class RedirectHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = url.getHost();
            boolean appHost = APP_HOST.equalsIgnoreCase(host) && url.getPort() == APP_PORT;
            boolean loopback = APP_HOST.equalsIgnoreCase(host) || host.equals(sLoopbackAddress);

            URL target;
            if (!appHost && loopback) {
                target = new URL("https".equals(url.getProtocol()) ? sHttpsBase : sHttpBase, url.toString());
            } else {
                String file = (appHost ? "" : "/" + host) + url.getFile();
                target = new URL(sHttpBase, file.startsWith("/") ? file : "/" + file);
            }
            return target.openConnection();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            // Read on each request, so that a run can switch the data folder
            File dataDir = new File(System.getProperty(PROPERTY_DATA_DIR, "stubs/data")).getCanonicalFile();
            File file = new File(dataDir, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(dataDir.toPath())) {
                file = null;
            } else if (file.isDirectory()) {
                file = selectFile(file, exchange.getRequestURI().getRawQuery());
            } else if (!file.isFile()) {
                file = findFile(file.getParentFile(), "index");
            }

            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            byte[] content = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        } finally {
            exchange.close();
        }
    }

    private static File selectFile(File dir, String rawQuery) {
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                File file = findFile(dir, URLDecoder.decode(param, StandardCharsets.UTF_8));
                if (file != null) {
                    return file;
                }
            }
        }
        return findFile(dir, "index");
    }

    /**
     * The file of the folder whose name less its extension is the given name.
     */
    private static File findFile(File dir, String name) {
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');
                if (file.isFile() && (dot > 0 ? fileName.substring(0, dot) : fileName).equals(name)) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String contentType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        switch (extension) {
            case "json":
                return "application/json; charset=utf-8";
            case "xml":
            case "rss":
                return "text/xml; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }
}
