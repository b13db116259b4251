/*
 * Builds a KML document in memory and writes it to the stream in one UTF-8 block. The document
 * name is the escaped cache code. Then comes one Point placemark for the cache and one for each of
 * its waypoints, in stored order. Last comes a single LineString placemark named Track, holding
 * the TrackPoints in Vector order. The placemarks and the track both use appendCoordinates for
 * their coordinate text.
 */
package de.zenredor.cachetrack;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.location.Coordinates;

import de.zenredor.support.DataUtil;

/**
 * Writes a KML document with the cache, its waypoints as placemarks and the track as a line.
 */
public final class KmlWriter {

    public static void write(final OutputStream out, final Vector points, final Geocache cache) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
        sb.append("<name>").append(DataUtil.escapeXml(cache.getCode())).append("</name>\n");
        appendPlacemark(sb, cache);
        Waypoint[] waypoints = cache.getWaypoints();
        for (int i = 0; i < waypoints.length; i++) {
            appendPlacemark(sb, waypoints[i]);
        }
        // With an empty points Vector the Track placemark is still written, with an empty
        // coordinates element.
        sb.append("<Placemark>\n<name>Track</name>\n<LineString>\n<coordinates>\n");
        for (int i = 0; i < points.size(); i++) {
            appendCoordinates(sb, ((TrackPoint) points.elementAt(i)).getCoordinates());
            sb.append("\n");
        }
        sb.append("</coordinates>\n</LineString>\n</Placemark>\n</Document>\n</kml>\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    private static void appendPlacemark(final StringBuffer sb, final Waypoint waypoint) {
        sb.append("<Placemark>\n<name>").append(DataUtil.escapeXml(waypoint.getName())).append("</name>\n");
        sb.append("<Point><coordinates>");
        appendCoordinates(sb, waypoint.getCoordinates());
        sb.append("</coordinates></Point>\n</Placemark>\n");
    }

    /**
     * KML wants longitude first.
     */
    private static void appendCoordinates(final StringBuffer sb, final Coordinates c) {
        // For latitude 52.5 and longitude 13.4 this gives "13.4,52.5,0"; the altitude is written
        // as 0 in every case.
        sb.append(c.getLongitude()).append(",").append(c.getLatitude()).append(",0");
    }
}
