/*
 * Stand-in for the voice server https://voice-cdn.example, an outside server that can't be
 * reached here. It serves the files of one folder over HTTPS on 127.0.0.1: GET /<name> answers the
 * file <folder>/<name> with its length, or 404. Clients reach it as their HTTPS proxy (CONNECT
 * voice-cdn.example:443, then TLS), set with the JVM settings https.proxyHost=127.0.0.1 and
 * https.proxyPort=<port>; the app's URL stays as it is. Its certificate for voice-cdn.example is
 * made at start by the JDK's keytool. A client trusts it with trustingSocketFactory() (the tests)
 * or with the JVM settings javax.net.ssl.trustStore=<trust store> and
 * javax.net.ssl.trustStorePassword=voice-server.
 *
 * Start: java stubs/voice-server/voiceserver/VoiceServer.java <folder> [port]
 */
package voiceserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class VoiceServer {
    private static final String HOST = "voice-cdn.example";
    private static final String PASSWORD = "voice-server";

    private final File folder;
    private final KeyStore trusted;
    private final File trustStore;
    private final SSLContext serverContext;
    private final ServerSocket listener;

    /** Serves folder on 127.0.0.1; port 0 takes a free one. */
    public VoiceServer(File folder, int port) throws Exception {
        this.folder = folder.getCanonicalFile();
        File dir = Files.createTempDirectory("voice-server").toFile();
        File keyStore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(HOST, keys.getCertificate(HOST));
        trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
        }

        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptAll, "voice-server").start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Sockets for clients that trust this server's certificate, as a device trusts the real one. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustManagers.getTrustManagers(), null);
        return client.getSocketFactory();
    }

    public void stop() throws IOException {
        listener.close();
    }

    private void acceptAll() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                new Thread(() -> serve(client), "voice-server-connection").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            OutputStream proxyReply = plain.getOutputStream();
            if (!readHead(plain.getInputStream()).startsWith("CONNECT " + HOST + ":443 ")) {
                proxyReply.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            proxyReply.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            proxyReply.flush();

            try (SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(plain, HOST, 443, true)) {
                tls.setUseClientMode(false);
                String[] request = readHead(tls.getInputStream()).split(" ");
                File file = new File(folder, request.length > 1 ? request[1] : "").getCanonicalFile();
                boolean found = "GET".equals(request[0]) && file.isFile()
                        && file.getPath().startsWith(folder.getPath() + File.separator);
                String head = found
                        ? "HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\nContent-Length: " + file.length()
                        : "HTTP/1.1 404 Not Found\r\nContent-Length: 0";
                OutputStream out = tls.getOutputStream();
                out.write((head + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (found) Files.copy(file.toPath(), out);
                out.flush();
            }
        } catch (IOException gone) {
            // The client closed the connection.
        }
    }

    /** Reads a head up to its blank line, a byte at a time so that nothing after it is taken; returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            head.append((char) b);
            if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) break;
        }
        int end = head.indexOf("\r\n");
        return end < 0 ? head.toString() : head.substring(0, end);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: VoiceServer <folder> [port]");
            System.exit(2);
        }
        VoiceServer voiceServer = new VoiceServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on 127.0.0.1:" + voiceServer.getPort()
                + "; trust store " + voiceServer.trustStore.getAbsolutePath());
    }
}
