/*
 * Stand-in for the radio station behind IMyRadiosConstants.URL_ROOT_STREAM, served on this machine
 * (stubs/hosts points the station's host name here): a small ICY server that answers GET /live with
 * silent MP3 frames at the pace of real audio and, to a listener that asks for them, a metadata
 * block every icy-metaint bytes. Its StreamTitle takes each title given on the command line in
 * turn. Settings: -Dstation.port (9286), -Dstation.name (the icy-name), -Dstation.seconds a title.
 *
 *   java stubs/station/station/IcyStation.java "Artist - Song" "Another Artist - Another Song"
 */
package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class IcyStation implements Runnable {

    /** One silent MPEG-1 Layer III frame, 32 kbit/s, 44.1 kHz, mono: 104 bytes, 26.1 ms of sound. */
    private static final byte[] FRAME = new byte[104];
    private static final int FRAMES_A_BLOCK = 40;
    private static final long BLOCK_MILLIS = FRAMES_A_BLOCK * 1152 * 1000L / 44100;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x10;
        FRAME[3] = (byte) 0xC0;
    }

    public final AtomicInteger requests = new AtomicInteger();
    private final ServerSocket server;
    private final String name;
    private final List<String> titles;
    private final long titleMillis;

    public IcyStation(int port, String name, long titleSeconds, List<String> titles) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.name = name;
        this.titleMillis = titleSeconds * 1000;
        this.titles = titles;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: IcyStation TITLE [TITLE ...]");
            System.exit(2);
        }
        new IcyStation(Integer.getInteger("station.port", 9286), System.getProperty("station.name", "Trucking Today TV"),
                Long.getLong("station.seconds", 3), List.of(args)).run();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            boolean metadata = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                metadata |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            requests.incrementAndGet();
            OutputStream out = socket.getOutputStream();
            if (requestLine == null || !requestLine.startsWith("GET /live ")) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name + "\r\n"
                    + (metadata ? "icy-metaint: " + FRAME.length * FRAMES_A_BLOCK + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            long start = System.currentTimeMillis();
            String sent = null;
            for (long block = 1; ; block++) {
                for (int i = 0; i < FRAMES_A_BLOCK; i++) {
                    out.write(FRAME);
                }
                if (metadata) {
                    String title = titles.get((int) ((System.currentTimeMillis() - start) / titleMillis % titles.size()));
                    out.write(title.equals(sent) ? new byte[1] : metadataBlock(title));
                    sent = title;
                }
                out.flush();
                Thread.sleep(Math.max(0, start + block * BLOCK_MILLIS - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException gone) {
            // The listener hung up.
        }
    }

    /** A length byte in units of 16, then StreamTitle='...'; padded with zeros. */
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
