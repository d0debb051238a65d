/*
 * Stand-in for the hosts that the app reaches over plain http and that can't be had here: the
 * control server (control.example: the schedules and the upload form) and the download hosts
 * (dl-b.example, dl-c.example). It listens on 127.0.0.1 and is reached as the JVM's http proxy
 * (useAsProxy), so it receives absolute-URI requests and routes them by path:
 *   GET  /remote_control/mperfjson/<device id>  the device's schedule, <schedules>/<device id>.json
 *   GET  /dumbupload                            sets a fresh csrftoken cookie
 *   POST /dumbupload                            takes the multipart Uploadfile when its csrfmiddlewaretoken matches the cookie
 *                                               and the body ends with the closing delimiter
 *   GET  .../file_<N>M                          N MiB of data
 */
package control;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class ControlServer implements Closeable {
    private final ServerSocket serverSocket;
    private final Path schedules;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    // Uploads taken, as "<file name>:<bytes>", and downloads served, by URL
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    public ControlServer(Path schedules) throws IOException {
        this.schedules = schedules;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "control-server");
        thread.setDaemon(true);
        thread.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverSocket.getLocalPort()));
    }

    public List<String> uploads() {
        return uploads;
    }

    public int downloads(String url) {
        return downloads.getOrDefault(url, 0);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            if (request.length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String path = URI.create(request[1]).getPath();
            OutputStream out = socket.getOutputStream();

            if (path.startsWith("/remote_control/mperfjson/")) {
                Path schedule = schedules.resolve(path.substring(path.lastIndexOf('/') + 1) + ".json");
                if (Files.isRegularFile(schedule)) {
                    respond(out, 200, "", Files.readAllBytes(schedule));
                } else {
                    respond(out, 404, "", new byte[0]);
                }
            } else if (path.equals("/dumbupload") && request[0].equals("GET")) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                respond(out, 200, "Set-Cookie: csrftoken=" + token + "; Path=/\r\n", new byte[0]);
            } else if (path.equals("/dumbupload")) {
                respond(out, takeUpload(headers, body) ? 200 : 403, "", new byte[0]);
            } else if (path.matches(".*/file_\\d+M")) {
                downloads.merge(request[1], 1, Integer::sum);
                long size = Long.parseLong(path.replaceAll(".*/file_(\\d+)M", "$1")) << 20;
                writeHead(out, 200, size, "");
                byte[] chunk = new byte[64 * 1024];
                for (long left = size; left > 0; left -= chunk.length) {
                    out.write(chunk, 0, (int) Math.min(left, chunk.length));
                }
            } else {
                respond(out, 404, "", new byte[0]);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private boolean takeUpload(Map<String, String> headers, byte[] body) {
        String cookieToken = headers.getOrDefault("cookie", "").replaceAll(".*csrftoken=([^;]*).*", "$1");
        String contentType = headers.getOrDefault("content-type", "");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String formToken = null;
        String upload = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String partHeaders = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            if (partHeaders.contains("name=\"csrfmiddlewaretoken\"")) {
                formToken = value;
            } else if (partHeaders.contains("name=\"Uploadfile\"")) {
                upload = partHeaders.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") + ":" + value.length();
            }
        }
        if (upload == null || !tokens.contains(cookieToken) || !cookieToken.equals(formToken)
                || !text.startsWith(boundary + "--", text.lastIndexOf(boundary))) {
            return false;
        }
        uploads.add(upload);
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void respond(OutputStream out, int code, String headers, byte[] body) throws IOException {
        writeHead(out, code, body.length, headers);
        out.write(body);
    }

    private static void writeHead(OutputStream out, int code, long length, String headers) throws IOException {
        String status = code == 200 ? "OK" : code == 403 ? "Forbidden" : "Not Found";
        out.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }
}
