/*
 * Stand-in for the map servers the MIDlet asks over HTTP, which can't be had here. The emulator's
 * JVM reaches it as its HTTP proxy (http.proxyHost, http.proxyPort). It answers a static map
 * request with a plain image of the requested size, and an OSM API map?bbox= request with the
 * nodes inside the box and the ways that use them (with all their nodes) from a local .osm file.
 * Every other request gets 404.
 */
package de.zenredor.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Parses the .osm file once in start and answers every request from that one in-memory document,
 * so changes to the file take effect only after a restart.
 */
public final class StandInServer {

    private final Document osm;

    private StandInServer(Document osm) {
        this.osm = osm;
    }

    /**
     * Starts the server on the port (0 for any free one) and returns the port.
     */
    public static int start(int port, File osmFile) throws Exception {
        final StandInServer handler = new StandInServer(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osmFile));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handler.handle(exchange));
        server.start();
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in map server on port " + start(Integer.parseInt(args[0]), new File(args[1])));
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        byte[] body = null;
        String type = null;
        if (uri.getPath().endsWith("/staticmap") && query.containsKey("size")) {
            String[] size = query.get("size").split("x");
            body = plainImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            type = "image/png";
        } else if (uri.getPath().endsWith("/map") && query.containsKey("bbox")) {
            body = osmInside(query.get("bbox").split(",")).getBytes("UTF-8");
            type = "text/xml; charset=utf-8";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int p = pair.indexOf('=');
                if (p > 0) {
                    result.put(pair.substring(0, p), pair.substring(p + 1));
                }
            }
        }
        return result;
    }

    private static byte[] plainImage(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0xd8e8c8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The ways with a node inside the box (west, south, east, north), and the nodes inside the box
     * or used by those ways.
     */
    private String osmInside(String[] bbox) {
        // Unlike the OSM API, which rejects a box that is too large or holds too many nodes, this
        // stub enforces no limit on box size or node count.
        double west = Double.parseDouble(bbox[0]);
        double south = Double.parseDouble(bbox[1]);
        double east = Double.parseDouble(bbox[2]);
        double north = Double.parseDouble(bbox[3]);
        Set<String> nodeIds = new LinkedHashSet<String>();
        Map<String, Element> nodes = new HashMap<String, Element>();
        NodeList nodeList = osm.getElementsByTagName("node");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element node = (Element) nodeList.item(i);
            nodes.put(node.getAttribute("id"), node);
            double lat = Double.parseDouble(node.getAttribute("lat"));
            double lon = Double.parseDouble(node.getAttribute("lon"));
            if (lat >= south && lat <= north && lon >= west && lon <= east) {
                nodeIds.add(node.getAttribute("id"));
            }
        }
        StringBuilder ways = new StringBuilder();
        Set<String> used = new LinkedHashSet<String>();
        NodeList wayList = osm.getElementsByTagName("way");
        for (int i = 0; i < wayList.getLength(); i++) {
            Element way = (Element) wayList.item(i);
            NodeList refs = way.getElementsByTagName("nd");
            boolean inside = false;
            for (int j = 0; j < refs.getLength(); j++) {
                inside |= nodeIds.contains(((Element) refs.item(j)).getAttribute("ref"));
            }
            if (inside) {
                ways.append("<way id=\"").append(way.getAttribute("id")).append("\">");
                for (int j = 0; j < refs.getLength(); j++) {
                    String ref = ((Element) refs.item(j)).getAttribute("ref");
                    used.add(ref);
                    ways.append("<nd ref=\"").append(ref).append("\"/>");
                }
                NodeList tags = way.getElementsByTagName("tag");
                for (int j = 0; j < tags.getLength(); j++) {
                    Element tag = (Element) tags.item(j);
                    ways.append("<tag k=\"").append(tag.getAttribute("k")).append("\" v=\"")
                            .append(tag.getAttribute("v")).append("\"/>");
                }
                ways.append("</way>\n");
            }
        }
        nodeIds.addAll(used);
        // Unlike the OSM API, this reply has no bounds element, no relations and no node tags or
        // version attributes; each way keeps only its id, node refs and tags.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n");
        for (String id : nodeIds) {
            Element node = nodes.get(id);
            if (node != null) {
                xml.append("<node id=\"").append(id).append("\" lat=\"").append(node.getAttribute("lat"))
                        .append("\" lon=\"").append(node.getAttribute("lon")).append("\"/>\n");
            }
        }
        return xml.append(ways).append("</osm>\n").toString();
    }
}
