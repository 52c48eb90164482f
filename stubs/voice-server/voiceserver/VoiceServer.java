/*
 * Stand-in for the voice server http://voice-cdn.example, an outside server that can't be
 * reached here. It serves the files of one folder over HTTP on 127.0.0.1: GET /<name> answers the
 * file <folder>/<name> with its length, or 404. Runs and tests point the server's name at it with
 * the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>; the app's URL stays as it is.
 *
 * Start: java stubs/voice-server/voiceserver/VoiceServer.java <folder> [port]
 */
package voiceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VoiceServer {
    private final HttpServer server;

    /** Serves folder on 127.0.0.1; port 0 takes a free one. */
    public VoiceServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (!found || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: VoiceServer <folder> [port]");
            System.exit(2);
        }
        VoiceServer voiceServer = new VoiceServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on 127.0.0.1:" + voiceServer.getPort());
    }
}
