/*
 * Splits a list of stages into those that become extra waypoints of the geocache and those that
 * remain stages. Each stage whose needsAutoWaypoint check passes becomes a Waypoint of type
 * "Waypoint" added to the geocache. Every other stage is returned, in its original order, in a new
 * array.
 */
package de.zenredor.cachetrack;

import java.util.Vector;

import javax.microedition.location.Coordinates;

import de.zenredor.support.Log;

/**
 * Liest Stage Eintrage auf der Suche nach Spotlist Wegpunkten 
 * und erzeugt daraus fuer die Hauptklasse Waypoint Eintraege.
 *
 */
public final class AutoWaypointExtractor {
    
    /**
     * The geocache is changed as a side effect. The result has spotlist.length minus the number of
     * added waypoints entries, and is empty when every stage converts.
     */
    public static Stage[] extractAutoWaypoints(final Stage[] spotlist, final Geocache geocache) {
        Vector remaining = new Vector();
        for (int i = 0; i < spotlist.length; i++) {
            Stage s = spotlist[i];
            if (s.needsAutoWaypoint()) {
                Waypoint w = new Waypoint();
                Log.debug("Create autowaypoint from <" + s.getLatitude() + " " + s.getLongitude() + ">");
                // Coordinates.convert parses the degree-minute text into decimal degrees, e.g.
                // "52:30.0" becomes 52.5, which is then stored back as the text "52.5".
                w.setLatitude(Coordinates.convert(s.getLatitude()) + "");
                w.setLongitude(Coordinates.convert(s.getLongitude()) + "");
                w.setName(s.getName());
                w.setType("Waypoint");              
                geocache.addWaypoint(w);
            } else {
                remaining.addElement(s);
            }
        }
        Stage[] stages = new Stage[remaining.size()];
        remaining.copyInto(stages);
        return stages;
    }
}
