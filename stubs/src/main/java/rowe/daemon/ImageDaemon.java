/*
 * Serves an image over XML-RPC (POST) and three plain HTTP paths on loopback port 8888, keeping
 * one Session per id ("s1", "s2", … from open). Both execute and handle are synchronized on the
 * daemon, so they take turns on the sessions map and the counters. A session draws the posted
 * file, or else the startup scan, at image.loadImage. Every HTTP reply is sent with status 200,
 * and a failure comes back as a "Status:" or "STATUS:" text line.
 */
package rowe.daemon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the rowe-core image daemon, the scanner's image server that the rowe viewer
 * (rowe.ImageInterface) talks to: XML-RPC and the HTTP data URLs on port 8888 of this machine.
 * A new session shows the image the daemon was started with (the scanner's last scan) until a
 * file is posted to it; print jobs are written as files into the output folder.
 * <p>
 * Start: {@code rowe.daemon.ImageDaemon <image file> [output folder]}
 */
public class ImageDaemon implements XmlRpcHandler {
    public static final int PORT = 8888;

    private final byte[] scan;
    private final File outDir;
    private final Map sessions = new HashMap();
    private int sessionCount = 0;
    private int jobCount = 0;
    private final XmlRpcServer xmlrpc = new XmlRpcServer();

    public ImageDaemon(File scanFile, File outDir) throws IOException {
        this.scan = Files.readAllBytes(scanFile.toPath());
        this.outDir = outDir;
        outDir.mkdirs();
        xmlrpc.addHandler("$default", this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: rowe.daemon.ImageDaemon <image file> [output folder]");
            System.exit(2);
        }
        ImageDaemon d = new ImageDaemon(new File(args[0]), new File(args.length > 1 ? args[1] : "rowe-jobs"));
        d.start();
        System.out.println("image daemon on localhost:" + PORT + ", jobs go to " + d.outDir.getAbsolutePath());
    }

    /** Serves XML-RPC (POST /) and the data URLs on the loopback address. */
    public HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private Session session(Object id) throws Exception {
        Session s = (Session)sessions.get(id);
        if (s == null) throw new Exception("404 unknown session " + id);
        return s;
    }

    /** The XML-RPC methods. */
    public synchronized Object execute(String method, Vector p) throws Exception {
        if (method.equals("open")) {
            String id = "s" + (++sessionCount);
            sessions.put(id, new Session());
            return id;
        }
        Session s = session(p.get(0));
        switch (method) {
        case "close":
            sessions.remove(p.get(0));
            return Boolean.TRUE;
        case "image.setActiveFilters":
            s.activeFilters = (Vector)p.get(1);
            return Boolean.TRUE;
        case "image.setFilterParams":
            s.filterParams.put(p.get(1), p.get(2));
            return Boolean.TRUE;
        case "image.getFilterParams":
            Hashtable fp = (Hashtable)s.filterParams.get(p.get(1));
            return fp != null ? fp : new Hashtable();
        case "image.loadImage":
            if (s.image == null) s.load(s.posted != null ? s.posted : scan);
            return Boolean.TRUE;
        case "image.getInfo":
            if (s.image == null) throw new Exception("409 no image loaded");
            return s.info();
        case "image.resetImage":
            s.posted = null;
            s.image = null;
            return Boolean.TRUE;
        case "print.getParam":
            Hashtable param = (Hashtable)s.printParams.get(p.get(1));
            if (param == null) throw new Exception("unknown parameter " + p.get(1));
            return param;
        case "print.setParam":
            param = (Hashtable)s.printParams.get(p.get(1));
            if (param == null) throw new Exception("unknown parameter " + p.get(1));
            param.put("value", p.get(2));
            return Boolean.TRUE;
        case "print.start":
            File job = new File(outDir, s.value("printer") + "-" + (++jobCount) + s.extension());
            try (OutputStream os = new FileOutputStream(job)) {
                os.write(s.render());
            }
            return job.getPath();
        default:
            throw new Exception("unknown method " + method);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = "text/plain";
        byte[] reply;
        try {
            if (path.equals("/image.setImage")) {
                Session s = session(ex.getRequestHeaders().getFirst("Id"));
                s.posted = body;
                s.image = null;
                reply = "STATUS: OK\n".getBytes();
            } else if (path.equals("/image.getFilteredData")) {
                Session s = session(q.get("id"));
                if (s.image == null) throw new Exception("409 no image loaded");
                java.awt.image.BufferedImage img = Session.scale(s.section(num(q, "x"), num(q, "y"), num(q, "w"), num(q, "h")),
                        num(q, "w_out"), num(q, "highquality") == 1);
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                ImageIO.write(img, "png", bos);
                reply = bos.toByteArray();
                type = "image/png";
            } else if (path.equals("/print.getFile")) {
                Session s = session(q.get("id"));
                if (s.image == null) throw new Exception("409 no image loaded");
                reply = s.render();
                type = s.mimeType();
            } else if (ex.getRequestMethod().equals("POST")) {
                reply = xmlrpc.execute(new ByteArrayInputStream(body));
                type = "text/xml";
            } else {
                throw new Exception("404 not found");
            }
        } catch (Exception e) {
            String status = path.equals("/image.setImage") ? "STATUS: " : "Status: ";
            reply = (status + e.getMessage() + "\n").getBytes();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private static int num(Map q, String key) throws Exception {
        String v = (String)q.get(key);
        if (v == null) throw new Exception("400 missing " + key);
        return Integer.parseInt(v);
    }

    private static Map query(String raw) {
        Map q = new HashMap();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
