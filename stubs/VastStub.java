package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for a VAST ad server, which can't be had here. It serves, on 127.0.0.1:
 * <ul>
 * <li>{@code /vast/inline.xml[?skip=S]}: an InLine ad of {@link #DURATION} seconds, skippable after
 * S seconds (5 by default, none for 0), with a companion (HTML with a link) and an icon;
 * {@code ?skipoffset=V} writes V into its skipoffset as it is;</li>
 * <li>{@code /vast/wrapper.xml[?next=NAME]}: a Wrapper whose VASTAdTagURI is /vast/NAME.xml
 * (inline by default), with its own impression, error, tracking and click tracking;</li>
 * <li>{@code /vast/NAME.xml} for any other NAME: a VAST document with no ad;</li>
 * <li>{@code /media/ad.mp4}, {@code /img?w=&h=}, {@code /landing?ad=}: the media file, an image
 * of that size and the click-through page;</li>
 * <li>{@code /track?ad=AD&e=EVENT}: records "AD EVENT" (and the click area, if given).</li>
 * </ul>
 * Every URL in its documents points back at itself. Run alone: {@code java stubs/VastStub.java 8083}.
 */
public final class VastStub {
    /** The ad's own data: seconds of video and the media file's size. */
    public static final int DURATION = 20, WIDTH = 640, HEIGHT = 360;
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "pause", "resume", "skip"};

    private final HttpServer server;
    private final List<String> hits = new ArrayList<>();
    private volatile boolean print;

    private VastStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on port (0 for any free one). */
    public static VastStub start(int port) throws IOException {
        return new VastStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:PORT" + path. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The tracking hits so far, in order, each as "AD EVENT". */
    public synchronized List<String> hits() {
        return new ArrayList<>(hits);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String type = "text/xml";
        byte[] body;
        int status = 200;
        if (path.equals("/vast/inline.xml")) {
            int skip = Integer.parseInt(query.getOrDefault("skip", "5"));
            body = inline(query.getOrDefault("skipoffset", skip > 0 ? time(skip) : ""))
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/vast/wrapper.xml")) {
            body = wrapper(query.getOrDefault("next", "inline")).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/vast/") && path.endsWith(".xml")) {
            body = "<VAST version=\"3.0\"/>".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/track")) {
            String hit = query.get("ad") + " " + query.get("e")
                    + (query.containsKey("area") ? " area=" + query.get("area") : "");
            synchronized (this) {
                hits.add(hit);
            }
            if (print) {
                System.out.println("tracked: " + hit);
            }
            body = new byte[0];
        } else if (path.equals("/media/ad.mp4")) {
            type = "video/mp4";
            body = mp4();
        } else if (path.equals("/img")) {
            type = "image/png";
            body = png(Integer.parseInt(query.get("w")), Integer.parseInt(query.get("h")));
        } else if (path.equals("/landing")) {
            type = "text/html";
            body = ("<html><body><h1>" + query.get("ad") + " landing page</h1></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = ("no " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String track(String ad, String event) {
        return "<![CDATA[" + url("/track?ad=" + ad + "&e=" + event) + "]]>";
    }

    private String trackingEvents(String ad, String... events) {
        StringBuilder xml = new StringBuilder("<TrackingEvents>");
        for (String event : events) {
            xml.append("<Tracking event=\"").append(event).append("\">").append(track(ad, event))
                    .append("</Tracking>");
        }
        return xml.append("</TrackingEvents>").toString();
    }

    private static String time(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private String inline(String skipoffset) {
        String ad = "inline";
        return "<VAST version=\"3.0\"><Ad id=\"" + ad + "\"><InLine><AdSystem>VastStub</AdSystem>"
                + "<AdTitle>Stand-in ad</AdTitle>"
                + "<Impression>" + track(ad, "impression") + "</Impression>"
                + "<Error>" + track(ad, "error") + "</Error>"
                + "<Creatives><Creative><Linear" + (skipoffset.isEmpty() ? "" : " skipoffset=\"" + skipoffset + "\"") + ">"
                + "<Duration>" + time(DURATION) + "</Duration>"
                + trackingEvents(ad, EVENTS)
                + "<VideoClicks><ClickThrough><![CDATA[" + url("/landing?ad=video") + "]]></ClickThrough>"
                + "<ClickTracking>" + track(ad, "click&area={CLICKAREA}") + "</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"" + WIDTH
                + "\" height=\"" + HEIGHT + "\"><![CDATA[" + url("/media/ad.mp4") + "]]></MediaFile></MediaFiles>"
                + "<Icons><Icon program=\"stub\" width=\"60\" height=\"20\" xPosition=\"left\" yPosition=\"top\">"
                + "<StaticResource creativeType=\"image/png\"><![CDATA[" + url("/img?w=60&h=20")
                + "]]></StaticResource><IconClicks><IconClickThrough><![CDATA[" + url("/landing?ad=icon")
                + "]]></IconClickThrough><IconClickTracking>" + track(ad, "iconClick")
                + "</IconClickTracking></IconClicks></Icon></Icons></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"60\"><HTMLResource><![CDATA["
                + "<a href=\"" + url("/landing?ad=companion") + "\">Stand-in companion</a>]]></HTMLResource>"
                + trackingEvents(ad, "creativeView")
                + "<CompanionClickThrough><![CDATA[" + url("/landing?ad=companion") + "]]></CompanionClickThrough>"
                + "<CompanionClickTracking>" + track(ad, "companionClick") + "</CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    private String wrapper(String next) {
        String ad = "wrapper";
        return "<VAST version=\"3.0\"><Ad id=\"" + ad + "\"><Wrapper><AdSystem>VastStub</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + url("/vast/" + next + ".xml?next=" + next) + "]]></VASTAdTagURI>"
                + "<Impression>" + track(ad, "impression") + "</Impression>"
                + "<Error>" + track(ad, "error") + "</Error>"
                + "<Creatives><Creative><Linear>" + trackingEvents(ad, "start", "complete")
                + "<VideoClicks><ClickTracking>" + track(ad, "click") + "</ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    /** An MP4 header for a clip of DURATION seconds: ftyp, and moov with its mvhd (1000 units a second). */
    private static byte[] mp4() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(24);
        data.writeBytes("ftypisom");
        data.writeInt(0x200);
        data.writeBytes("isommp42");
        // The clip holds only ftyp and a moov with just its mvhd: there is no trak box and no
        // mdat, so unlike a real ad's media file it has no track and no frames for a player to
        // decode, though its header still gives a duration of DURATION seconds.
        data.writeInt(8 + 108);
        data.writeBytes("moov");
        data.writeInt(108);
        data.writeBytes("mvhd");
        // version and flags, creation and modification time, timescale, duration, rate, volume
        for (int value : new int[] {0, 0, 0, 1000, DURATION * 1000, 0x10000, 0x1000000, 0, 0}) {
            data.writeInt(value);
        }
        // identity matrix, pre-defined zeros, next track id
        for (int value : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 1}) {
            data.writeInt(value);
        }
        return out.toByteArray();
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, new Color(x * 255 / width, 120, y * 255 / height).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        VastStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
        stub.print = true;
        System.out.println("VAST stand-in on " + stub.url("/vast/wrapper.xml") + " and "
                + stub.url("/vast/inline.xml"));
    }
}
