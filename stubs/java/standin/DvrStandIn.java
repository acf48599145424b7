/*
 * Runs a loopback server for the tests. The constructor binds the socket and starts a daemon
 * thread that accepts connections, and each connection is served on its own daemon thread until it
 * is answered or the stream breaks. Video streams loop with one frame every 100 ms until close or
 * a broken connection ends them. Encoded clips are made once per channel and cached under the
 * object's lock, while the PTZ commands and keep-alive count are shared with test threads that
 * read them through commands and acks.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the DVR device, which can't be had: a small server on 127.0.0.1 that answers what
 * the app sends, with HTTP Basic authorization (401 on wrong credentials).
 * <ul>
 * <li>X11 and X11Z series: H.264 frames behind a magic and a 64-byte header
 * ({@code /cgi-bin/net_video.cgi?chbits=}), one JPEG a request ({@code /cgi-bin/net_jpeg.cgi?ch=});
 * <li>Moai series: multipart streams of H.264 records ({@code /cgi-bin/net_video.cgi?iframe=})
 * and of JPEGs with a 44-byte trailer ({@code /cgi-bin/net_jpeg.cgi?push=1&ch=});
 * <li>its own control protocol for the robot library (stubs/native/litedvrobot.c):
 * {@code /robot/info}, {@code /robot/ptz}, {@code /robot/ack}; the PTZ commands and keep-alives
 * it receives are kept for a test to read.
 * </ul>
 * Each channel shows a solid picture of its own colour: JPEG through the JDK, H.264 through
 * Debian's ffmpeg (libx264).
 */
public class DvrStandIn implements Closeable {
    public static final int X11 = 1, X11Z = 2, MOAI = 3;
    static final int WIDTH = 320, HEIGHT = 240, FRAMES = 10, FRAME_MILLIS = 100;
    private static final String BOUNDARY = "--dvrstandinboundary";

    private final ServerSocket m_server;
    private final int m_series;
    private final String m_authorization;
    private final String[] m_names;
    private final int m_presets;
    private final List<String> m_commands = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger m_acks = new AtomicInteger();
    private final Map<Integer, List<byte[]>> m_clips = new HashMap<>();
    private final List<Socket> m_clients = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param port     0 for any free port
     * @param presets  the preset count of every channel's PTZ; 0 for a DVR without PTZ
     */
    public DvrStandIn(int port, int series, String user, String password, int channels, int presets)
            throws IOException {
        m_series = series;
        m_authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        m_names = new String[channels];
        for (int i = 0; i < channels; i++) {
            m_names[i] = "Camera " + (i + 1);
        }
        m_presets = presets;
        m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "dvr-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return m_server.getLocalPort();
    }

    /** The PTZ commands received, each as "name channel args". */
    public List<String> commands() {
        synchronized (m_commands) {
            return new ArrayList<>(m_commands);
        }
    }

    public int acks() {
        return m_acks.get();
    }

    /** The solid colour of a channel's pictures. */
    public static Color colour(int channel) {
        return Color.getHSBColor((channel * 0.27f) % 1f, 1f, 1f);
    }

    /** Stops listening and ends every connection. */
    @Override
    public void close() throws IOException {
        m_server.close();
        synchronized (m_clients) {
            for (Socket client : m_clients) {
                client.close();
            }
        }
    }

    private void accept() {
        while (!m_server.isClosed()) {
            try {
                Socket socket = m_server.accept();
                m_clients.add(socket);
                Thread serve = new Thread(() -> serve(socket), "dvr-stand-in-client");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void reply(OutputStream out, String status, String body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    reply(out, "400 Bad Request", "");
                    return;
                }
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            if (request.length != 3 || !(request[0].equals("GET") || request[0].equals("DVRGET"))) {
                reply(out, "400 Bad Request", "");
                return;
            }
            if (!m_authorization.equals(headers.get("authorization"))) {
                reply(out, "401 Unauthorized", "");
                return;
            }
            String[] target = request[1].split("\\?", 2);
            Map<String, String> query = new HashMap<>();
            if (target.length > 1) {
                for (String pair : target[1].split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            route(target[0], query, out);
        } catch (IOException | InterruptedException e) {
            // the app closed the connection
        } finally {
            m_clients.remove(socket);
        }
    }

    private void route(String path, Map<String, String> query, OutputStream out)
            throws IOException, InterruptedException {
        boolean moai = m_series == MOAI;
        if (path.equals("/robot/info")) {
            StringBuilder info = new StringBuilder("series=" + m_series + "\nmethod=1\nchannels="
                    + m_names.length + "\n");
            for (int i = 0; i < m_names.length; i++) {
                info.append("name").append(i).append('=').append(m_names[i]).append('\n');
                if (m_presets > 0) {
                    info.append("ptz").append(i).append('=').append(m_presets).append('\n');
                }
            }
            reply(out, "200 OK", info.toString());
        } else if (path.equals("/robot/ptz")) {
            m_commands.add(query.get("cmd") + " " + query.get("ch") + " " + query.get("args"));
            reply(out, "200 OK", "");
        } else if (path.equals("/robot/ack")) {
            m_acks.incrementAndGet();
            reply(out, "200 OK", "");
        } else if (path.equals("/cgi-bin/net_video.cgi") && !moai && query.containsKey("chbits")) {
            x11Video(out, channels(Integer.parseInt(query.get("chbits"))));
        } else if (path.equals("/cgi-bin/net_jpeg.cgi") && !moai && query.containsKey("ch")) {
            Thread.sleep(FRAME_MILLIS);
            out.write("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(jpeg(Integer.parseInt(query.get("ch"))));
            out.flush();
        } else if (path.equals("/cgi-bin/net_video.cgi") && moai && query.containsKey("iframe")) {
            moaiStream(out, channels(Integer.parseInt(query.get("iframe"))), true);
        } else if (path.equals("/cgi-bin/net_jpeg.cgi") && moai && "1".equals(query.get("push"))) {
            moaiStream(out, channels(Integer.parseInt(query.get("ch"))), false);
        } else {
            reply(out, "404 Not Found", "");
        }
    }

    /** The channels of a bit mask that this DVR has. */
    private List<Integer> channels(int mask) {
        List<Integer> channels = new ArrayList<>();
        for (int i = 0; i < m_names.length && i < 31; i++) {
            if ((mask & (1 << i)) != 0) {
                channels.add(i);
            }
        }
        if (channels.isEmpty()) {
            throw new IllegalArgumentException("no channel in " + mask);
        }
        return channels;
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean isKeyFrame(byte[] unit) {
        for (int i = 0; i + 3 < unit.length; i++) {
            if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1 && (unit[i + 3] & 0x1F) == 5) {
                return true;
            }
        }
        return false;
    }

    private void x11Video(OutputStream out, List<Integer> channels) throws IOException, InterruptedException {
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        for (int frame = 0; ; frame++) {
            for (int ch : channels) {
                byte[] unit = clip(ch).get(frame % FRAMES);
                ByteBuffer packet = littleEndian(4 + 64 + unit.length);
                packet.put(new byte[]{(byte) 0xE4, (byte) 0xF6, 0x4E, 0x03});
                packet.putInt(4 + 16, unit.length).putInt(4 + 36, isKeyFrame(unit) ? 1 : 2).putInt(4 + 40, ch);
                packet.position(4 + 64);
                packet.put(unit);
                out.write(packet.array());
            }
            out.flush();
            Thread.sleep(FRAME_MILLIS);
        }
    }

    /** A multipart stream: H.264 records in the Moai layout, or JPEGs with their trailer. */
    private void moaiStream(OutputStream out, List<Integer> channels, boolean h264)
            throws IOException, InterruptedException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY
                + "\r\n\r\n" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (int frame = 0; ; frame++) {
            int ch = channels.get(frame % channels.size());
            ByteBuffer part;
            if (h264) {
                byte[] unit = clip(ch).get(frame / channels.size() % FRAMES);
                part = littleEndian(288 + 44 + unit.length);
                part.putInt(28, 1);
                part.position(288);
                part.putInt(isKeyFrame(unit) ? 0 : 1).putInt(ch).putInt(WIDTH).putInt(HEIGHT);
                part.putInt(288 + 36, unit.length).putInt(288 + 40, unit.length);
                part.position(288 + 44);
                part.put(unit);
            } else {
                byte[] jpeg = jpeg(ch);
                part = littleEndian(jpeg.length + 44);
                part.put(jpeg).putInt(3).putInt(ch).putInt(WIDTH).putInt(HEIGHT);
            }
            out.write(("Content-Type: " + (h264 ? "application/octet-stream" : "image/jpeg") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(part.array());
            out.write(("\r\n" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(FRAME_MILLIS);
        }
    }

    private static BufferedImage picture(int channel) {
        BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = colour(channel).getRGB();
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                picture.setRGB(x, y, rgb);
            }
        }
        return picture;
    }

    static byte[] jpeg(int channel) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture(channel), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** The channel's clip: FRAMES access units, the first one an IDR picture with its SPS and PPS. */
    private synchronized List<byte[]> clip(int channel) throws IOException {
        List<byte[]> clip = m_clips.get(channel);
        if (clip == null) {
            clip = encode(picture(channel));
            m_clips.put(channel, clip);
        }
        return clip;
    }

    private static List<byte[]> encode(BufferedImage picture) throws IOException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-s", WIDTH + "x" + HEIGHT, "-r", "10", "-i", "-",
                "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-g", "" + FRAMES,
                "-bf", "0", "-x264-params", "aud=1:repeat-headers=1", "-pix_fmt", "yuv420p",
                "-f", "h264", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] rgb = new byte[WIDTH * HEIGHT * 3];
        for (int i = 0, p = 0; i < WIDTH * HEIGHT; i++) {
            int c = picture.getRGB(i % WIDTH, i / WIDTH);
            rgb[p++] = (byte) (c >> 16);
            rgb[p++] = (byte) (c >> 8);
            rgb[p++] = (byte) c;
        }
        Thread feed = new Thread(() -> {
            try (OutputStream in = ffmpeg.getOutputStream()) {
                for (int i = 0; i < FRAMES; i++) {
                    in.write(rgb);
                }
            } catch (IOException e) {
                // ffmpeg failed: its message is on stderr
            }
        });
        feed.start();
        byte[] stream = ffmpeg.getInputStream().readAllBytes();
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 < stream.length; i++) {
            // every access unit begins with a delimiter, NAL unit type 9
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1 && (stream[i + 3] & 0x1F) == 9) {
                int at = i > 0 && stream[i - 1] == 0 ? i - 1 : i;
                if (start >= 0) {
                    units.add(java.util.Arrays.copyOfRange(stream, start, at));
                }
                start = at;
            }
        }
        if (start >= 0) {
            units.add(java.util.Arrays.copyOfRange(stream, start, stream.length));
        }
        if (units.size() != FRAMES || !isKeyFrame(units.get(0))) {
            throw new IOException("ffmpeg gave " + units.size() + " access units");
        }
        return units;
    }

    /**
     * Runs the stand-in until it is stopped:
     * {@code --port 8080 --series x11|x11z|moai --user admin --password admin --channels 4 --presets 8}
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "8080", "--series", "x11",
                "--user", "admin", "--password", "admin", "--channels", "4", "--presets", "8"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        int series = List.of("x11", "x11z", "moai").indexOf(options.get("--series")) + 1;
        DvrStandIn dvr = new DvrStandIn(Integer.parseInt(options.get("--port")), series,
                options.get("--user"), options.get("--password"),
                Integer.parseInt(options.get("--channels")), Integer.parseInt(options.get("--presets")));
        System.out.println("DVR stand-in, series " + options.get("--series") + ", listening on 127.0.0.1:"
                + dvr.port());
        Thread.currentThread().join();
    }
}
