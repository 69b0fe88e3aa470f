/*
 * Stand-in for the project's content server (which can't be had here): serves the sample project
 * from files on localhost, as the app asks for it. GET / answers 200; GET /app/<id> (any query,
 * e.g. ?versionID=) gives <folder>/app/<id>.xml; any other path gives the file at that path under
 * the folder (tour XML, media), or 404. The XML names sources as http://localhost:8080/...; when
 * the server runs on another port, served XML says that port instead.
 */
package com.aldenor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentServer {

    public static final String BASE_URI = "http://localhost:8080/";

    private final HttpServer server;
    private final File folder;

    /**
     * @param port 0 for a free port
     * @param folder the content folder (stubs/content)
     */
    public ContentServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the base URI of this server, ending with "/"
     */
    public String getUri() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/")) {
            body = "content server".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path.startsWith("/app/") ? path + ".xml" : path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".xml")) {
                    body = new String(body, StandardCharsets.UTF_8).replace(BASE_URI, getUri()).getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        System.out.println("ContentServer: GET " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Usage: ContentServer [port, default 8080] [folder, default stubs/content]
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        ContentServer server = new ContentServer(port, folder).start();
        System.out.println("ContentServer: serving " + folder.getAbsolutePath() + " on " + server.getUri());
    }
}
