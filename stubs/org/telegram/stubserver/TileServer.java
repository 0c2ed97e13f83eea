// Stand-in for the OpenStreetMap tile servers that the nearby map (osmdroid MAPNIK) loads from, for runs and tests on this machine.
package org.telegram.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Plain map tiles over HTTP on 127.0.0.1: every {@code /z/x/y.png} gets the same solid 256-pixel
 * PNG; other paths get 404. It keeps the paths it served.
 */
public class TileServer {
    private static final Pattern TILE = Pattern.compile("/\\d+/\\d+/\\d+\\.png");
    private final int requestedPort;
    private final byte[] tile;
    private final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public TileServer(int port) {
        requestedPort = port;
        // Every tile gets this one solid colour, unlike the OpenStreetMap tile servers, which
        // return a rendered map image for each zoom and position.
        tile = png(256, 0xE8E4D8);
    }

    public static void main(String[] args) throws Exception {
        TileServer server = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088).start();
        System.out.println("TileServer on " + server.baseUrl());
    }

    public synchronized TileServer start() throws IOException {
        // It serves plain HTTP on loopback only, while osmdroid's MAPNIK source points at HTTPS
        // OpenStreetMap hosts until mapnik() overwrites its base URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 16);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized int port() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    /** What a tile source puts before "z/x/y.png". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * Points osmdroid's MAPNIK source at this server: the nearby map names that source and has no
     * setting for another.
     */
    public TileServer mapnik() throws ReflectiveOperationException {
        Field urls = OnlineTileSourceBase.class.getDeclaredField("mBaseUrls");
        urls.setAccessible(true);
        Arrays.fill((String[]) urls.get(TileSourceFactory.MAPNIK), baseUrl());
        return this;
    }

    /** The tile paths served so far, as "/z/x/y.png". */
    public List<String> served() {
        return new ArrayList<>(served);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (!TILE.matcher(path).matches()) {
                byte[] body = "not a tile".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, body.length);
                out.write(body);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, tile.length);
            out.write(tile);
            served.add(path);
        }
    }

    /** A size x size PNG of one RGB colour. */
    static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + size * 3];
                for (int x = 0; x < size; x++) {
                    row[1 + x * 3] = (byte) (rgb >> 16);
                    row[2 + x * 3] = (byte) (rgb >> 8);
                    row[3 + x * 3] = (byte) rgb;
                }
                for (int y = 0; y < size; y++) deflate.write(row);
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(file);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(size);
            ihdr.writeInt(size);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return file.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
