// Stand-in for the SHOUTcast server that the audio screens' live streams, remote files and remote
// playlists come from; it is no part of the app. A small HTTP server on this machine (loopback):
//   /stream        an endless audio stream (a WAV file of the folder, sent over and over); each
//                  client counts as a listener while it is connected
//   /files/<path>  the files of the folder, e.g. the tracks a screen downloads, sent at the stream's
//                  bitrate as a slow link would (so a running download can be seen and cancelled)
//   /<dir>/playlist.m3u  a remote playlist: the audio files of that subfolder (/playlist.m3u: of
//                  the whole folder) and the stream
//   /7.html        the SHOUTcast status line, computed from the server's own state: current
//                  listeners, stream status, peak listeners, max listeners, unique listeners,
//                  bitrate, song title
// Start (after mvn compile): java -cp target/classes com.mivorio.dev710560.app822050.ShoutcastServer [port [folder [stream file]]]
// The port is 8000 by default (the content arrays point at http://localhost:8000/), the folder
// src/main/assets, the stream file the first WAV found in it. Tests start their own on port 0.
package com.mivorio.dev710560.app822050;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoutcastServer implements Runnable {
    public static final int MAX_LISTENERS = 32;

    private final File folder;
    private final File streamFile;
    private final ServerSocket serverSocket;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public ShoutcastServer(int port, File folder, File streamFile) throws IOException {
        this.folder = folder;
        this.streamFile = streamFile != null ? streamFile : firstWav(folder);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "src/main/assets");
        ShoutcastServer server = new ShoutcastServer(port, folder, args.length > 2 ? new File(args[2]) : null);
        System.out.println("SHOUTcast stand-in on http://localhost:" + server.getPort() + "/ serving " + folder);
        server.run();
    }

    /** Serves on a background thread; returns this server. */
    public ShoutcastServer start() {
        Thread thread = new Thread(this, "ShoutcastServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The status line of 7.html: current, status, peak, max, unique, bitrate, song title. */
    public synchronized String statusLine() {
        boolean online = streamFile != null && streamFile.isFile();
        return currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate() + "," + (online ? songTitle() : "");
    }

    private String songTitle() {
        String name = streamFile.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** kbit/s from the WAV header's byte rate; 128 when the file has none. */
    private int bitrate() {
        byte[] header = new byte[32];
        try (InputStream in = new FileInputStream(streamFile)) {
            if (in.read(header) == 32) {
                int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
                return Math.max(1, byteRate * 8 / 1000);
            }
        } catch (IOException e) {
            // no header
        }
        return 128;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = reader.readLine();
            String host = "localhost:" + getPort();
            for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
                if (line.toLowerCase().startsWith("host:")) {
                    host = line.substring(5).trim();
                }
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            // A request through a proxy names the whole address ("absolute form"): its path is what counts.
            String target = parts.length > 1 ? parts[1].replaceFirst("^[a-zA-Z]+://[^/]*", "") : "";
            String path = URLDecoder.decode(target.split("\\?")[0], "UTF-8");
            OutputStream out = s.getOutputStream();
            if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/playlist.m3u") && !path.contains("..")) {
                String dir = path.substring(1, path.length() - "playlist.m3u".length());
                send(out, "200 OK", "audio/x-mpegurl", playlist(host, dir).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") && streamFile != null && streamFile.isFile()) {
                stream(s, out);
            } else if (path.startsWith("/files/") && !path.contains("..") && new File(folder, path.substring(7)).isFile()) {
                File file = new File(folder, path.substring(7));
                byte[] body = Files.readAllBytes(file.toPath());
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(file.getName()) + "\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                sendPaced(out, body, false);
            } else {
                send(out, "404 Not Found", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private String playlist(String host, String dir) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        List<String> files = new ArrayList<>();
        listAudio(new File(folder, dir), dir, files);
        for (String file : files) {
            m3u.append("#EXTINF:-1,").append(file.substring(file.lastIndexOf('/') + 1)).append('\n')
                    .append("http://").append(host).append("/files/").append(file).append('\n');
        }
        m3u.append("#EXTINF:-1,Live stream\nhttp://").append(host).append("/stream\n");
        return m3u.toString();
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        String listener = socket.getInetAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(streamFile.getName()) + "\r\nicy-name: Live stream\r\nicy-br: "
                    + bitrate() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            sendPaced(out, Files.readAllBytes(streamFile.toPath()), true);
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** Sends the data at the stream's bitrate, a quarter second's worth at a time; endlessly when repeating. */
    private void sendPaced(OutputStream out, byte[] data, boolean repeat) throws IOException {
        int chunk = Math.max(512, bitrate() * 1000 / 8 / 4);
        try {
            do {
                for (int offset = 0; offset < data.length; offset += chunk) {
                    out.write(data, offset, Math.min(chunk, data.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            } while (repeat);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    private static boolean isAudio(String name) {
        return contentType(name).startsWith("audio/") && !contentType(name).equals("audio/x-mpegurl");
    }

    private static void listAudio(File dir, String prefix, List<String> into) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                listAudio(file, prefix + file.getName() + "/", into);
            } else if (isAudio(file.getName())) {
                into.add(prefix + file.getName());
            }
        }
    }

    private static File firstWav(File dir) {
        List<String> files = new ArrayList<>();
        listAudio(dir, "", files);
        for (String file : files) {
            if (file.endsWith(".wav")) {
                return new File(dir, file);
            }
        }
        return null;
    }
}
