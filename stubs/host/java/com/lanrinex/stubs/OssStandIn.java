// Stand-in for OSS object storage: an HTTP server on 127.0.0.1 at the port of the settings'
// ossEndpoint, serving the settings' ossBucket. It keeps in memory each object the OSS SDK PUTs
// (path style, /bucket/key, as the SDK addresses an IP endpoint) and answers as OSS does: 200 with
// ETag and x-oss-request-id, or an OSS XML error for what it cannot store. It speaks HTTP over a
// plain socket because the SDK reads "ETag" case-sensitively and com.sun.net.httpserver would
// send it as "Etag".
package com.lanrinex.stubs;

import com.lanrinex.tyusbsdk.pulse.LanrinexManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssStandIn {
    private final String bucket = LanrinexManager.getConfig().ossBucket;
    private final int port = URI.create(LanrinexManager.getConfig().ossEndpoint).getPort();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private volatile ServerSocket server;
    private Thread acceptor;

    public void start() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        server = socket;
        acceptor = new Thread(() -> serve(socket), "oss-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closes the port. An accept still blocked on it holds the socket until it returns, so this
     * waits for the acceptor to end; a stand-in started next can then bind the port at once.
     */
    public void stop() {
        try {
            if (server != null) {
                server.close();
                acceptor.join(1000);
            }
        } catch (IOException ignored) {
            // closing anyway
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
    }

    /** The stored object, or null if none was put under bucket/key. */
    public byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    private void serve(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                handle(connection);
            } catch (IOException e) {
                // a closed server ends the loop; a broken connection only ends itself
            }
        }
    }

    /** One request per connection: "PUT /bucket/key HTTP/1.1", headers, Content-Length body. */
    private void handle(Socket connection) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                // Only Content-Length sizes the body here, so a chunked upload, which OSS accepts,
                // is stored as an empty object.
                length = Integer.parseInt(line.substring("content-length:".length()).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);

        String path = URI.create(requestLine[1]).getPath();
        int slash = path.indexOf('/', 1);
        String bucketName = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        OutputStream out = connection.getOutputStream();
        // Any method but PUT gets 405 here, unlike OSS, which also serves GET, HEAD and DELETE on
        // objects; the Authorization signature and any Content-MD5 header are never checked, where
        // OSS rejects a request whose signature or digest does not match.
        if (!"PUT".equals(requestLine[0])) {
            error(out, "405 Method Not Allowed", "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId);
        } else if (!bucket.equals(bucketName)) {
            error(out, "404 Not Found", "NoSuchBucket", "The specified bucket does not exist.", requestId);
        } else if (key.isEmpty()) {
            error(out, "400 Bad Request", "InvalidObjectName", "The specified object is not valid.", requestId);
        } else {
            objects.put(bucketName + "/" + key, body);
            respond(out, "200 OK", "ETag: \"" + md5Hex(body) + "\"\r\n", requestId, new byte[0]);
        }
    }

    private static void error(OutputStream out, String status, String code, String message, String requestId)
            throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n"
                + "  <Code>" + code + "</Code>\n"
                + "  <Message>" + message + "</Message>\n"
                + "  <RequestId>" + requestId + "</RequestId>\n"
                + "  <HostId>127.0.0.1</HostId>\n"
                + "</Error>\n").getBytes(StandardCharsets.UTF_8);
        respond(out, status, "Content-Type: application/xml\r\n", requestId, xml);
    }

    private static void respond(OutputStream out, String status, String headers, String requestId, byte[] body)
            throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Server: AliyunOSS\r\n"
                + "x-oss-request-id: " + requestId + "\r\n"
                + headers
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed mid-request");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
