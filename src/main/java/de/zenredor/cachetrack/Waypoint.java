/*
 * Describes a geocache or extra waypoint: coordinate strings, descriptive texts, flags and a list
 * of log entries. A Coordinates object is built lazily from the two strings and cached. Each
 * latitude or longitude setter clears the cache, so the next getCoordinates call reparses. write
 * and read serialize all fields and then the logs in one fixed order that both methods must share.
 * Fields are protected, and assigning latitude or longitude directly does not clear the cache.
 */
package de.zenredor.cachetrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.location.Coordinates;

import de.zenredor.support.DataUtil;

public class Waypoint {
    protected String latitude;
    protected String longitude;
    protected String code;
    protected String name;
    protected String type;
    protected String size;
    protected boolean available;
    protected String owner;
    protected String hint;
    protected String difficulty;
    protected String terrain;
    protected boolean longDescriptionHtml;
    protected String shortDescription;
    protected String placedBy;
    protected String longDescription;
    /**
     * LogEntry objects in the order added.
     */
    protected Vector logs = new Vector();
    protected boolean shortDescriptionHtml;
    protected String time;
    
    /**
     * Built from latitude and longitude on demand. Null means it must be rebuilt.
     */
    private Coordinates coordinates = null;

    public Waypoint() {
    }
    
    /**
     * Stores the degree values as decimal text, e.g. 52.5 becomes "52.5". It goes through the
     * setters, so the cache is cleared and the given object is not kept.
     */
    public final void setCoordinates(final Coordinates coordinates) {
        setLatitude("" + coordinates.getLatitude());
        setLongitude("" + coordinates.getLongitude());
    }

    public final void setName(final String name) {
        this.name = name;
    }
    
    public final void setLatitude(final String latitude) {
        this.latitude = latitude;
        // Clearing the cache makes getCoordinates rebuild from the new text.
        this.coordinates = null;
    }

    public final void setLongitude(final String longitude) {
        this.longitude = longitude;
        this.coordinates = null;
    }

    public final void setCode(final String code) {
        this.code = code;
    }

    public final void setOwner(final String owner) {
        this.owner = owner;
    }

    public final void setHint(final String hint) {
        this.hint = hint;
    }

    public final void setDifficulty(final String difficulty) {
        this.difficulty = difficulty;
    }

    public final void setPlacedBy(final String placedBy) {
        this.placedBy = placedBy;
    }

    public final void setLongDescriptionHtml(final boolean longDescriptionHtml) {
        this.longDescriptionHtml = longDescriptionHtml;
    }

    public final void setShortDescription(final String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public final void setType(final String type) {
        this.type = type;
    }

    public final void setTerrain(final String terrain) {
        this.terrain = terrain;
    }

    public final void setLongDescription(final String longDescription) {
        this.longDescription = longDescription;
    }

    public final void setSize(final String size) {
        this.size = size;
    }


    public final void setAvailable(final boolean available) {
        this.available = available;
    }

    public final boolean isAvailable() {
        return available;
    }
    
    public final String getOwner() {
        return owner;
    }

    public final String getHint() {
        return hint;
    }

    public final String getName() {
        return name;
    }

    public final String getDifficulty() {
        return difficulty;
    }

    public final String getPlacedBy() {
        return placedBy;
    }

    public final String getLatitude() {
        return latitude;
    }

    public final String getLongitude() {
        return longitude;
    }

    public final boolean isLongDescriptionHtml() {
        return longDescriptionHtml;
    }

    public final String getShortDescription() {
        return shortDescription;
    }

    public final String getCode() {
        return code;
    }

    public final String getType() {
        return type;
    }

    public final String getTerrain() {
        return terrain;
    }

    public final String getLongDescription() {
        return longDescription;
    }

    /**
     * The container size, such as "Micro" or "Regular".
     */
    public final String getSize() {
        return size;
    }

    public final void addLog(final LogEntry log) {
        logs.addElement(log);            
    }

    /**
     * Returns a new array each call. The LogEntry objects themselves are shared.
     */
    public final LogEntry[] getLogs() {
        LogEntry[] l = new LogEntry[logs.size()];
        logs.copyInto(l);
        return l;
    }

    public final void setShortDescriptionHtml(final boolean shortDescriptionHtml) {
        this.shortDescriptionHtml = shortDescriptionHtml;
    }

    public final void setTime(final String time) {
        this.time = time;
    }
    
    public final String getTime() {
        return time;
    }

    public final boolean isShortDescriptionHtml() {
        return shortDescriptionHtml;
    }
    
    /**
     * Shows code rather than name. Unset fields print as "null".
     */
    public String toString() {
        return "WP " + code + "(" + latitude + "," + longitude + ")";
    }
    
    /**
     * Parses both strings as decimal degrees with altitude 0. A null string or degree-minute text
     * such as "52:30" makes parseDouble throw.
     */
    public final Coordinates getCoordinates() {
        if (coordinates == null) {
            coordinates = new Coordinates(Double.parseDouble(latitude), 
                    Double.parseDouble(longitude), 0);
        }
        return coordinates;
    }
    
    /**
     * Coordinates.distance gives the distance in meters.
     */
    public final float distanceTo(final Coordinates from) {
        return getCoordinates().distance(from);
    }

    /**
     * This order defines the stored layout: strings and flags as listed, then a log count and each
     * log's own record.
     */
    public void write(final OutputStream out) throws IOException {
    	DataUtil.writeString(latitude, out);
    	DataUtil.writeString(longitude, out);    	
    	DataUtil.writeString(code, out);
    	DataUtil.writeString(name, out);
    	DataUtil.writeString(type, out);
    	DataUtil.writeString(size, out);
    	// Booleans sit between the strings, so read must take them at exactly the same points.
    	DataUtil.writeBoolean(available, out);
    	DataUtil.writeString(owner, out);
    	DataUtil.writeString(hint, out);
    	DataUtil.writeString(difficulty, out);
    	DataUtil.writeString(terrain, out);
    	DataUtil.writeBoolean(longDescriptionHtml, out);
    	DataUtil.writeString(shortDescription, out);
    	DataUtil.writeString(placedBy, out);
    	DataUtil.writeString(longDescription, out);    	
    	DataUtil.writeBoolean(shortDescriptionHtml, out);
    	DataUtil.writeString(time, out);
    	final int nlogs = logs.size();
    	DataUtil.writeInt(nlogs, out);
    	for (int i = 0; i < nlogs; i++) {
    		((LogEntry) logs.elementAt(i)).write(out);
    	}
    }
    
    /**
     * Fields are assigned directly, so the cache starts null and is built on first use.
     */
    public static Waypoint read(final InputStream in) throws IOException {
    	Waypoint w = new Waypoint();
    	w.latitude = DataUtil.readString(in);
    	w.longitude = DataUtil.readString(in);    	
    	w.code = DataUtil.readString(in);
    	w.name = DataUtil.readString(in);
    	w.type = DataUtil.readString(in);
    	w.size = DataUtil.readString(in);
    	w.available = DataUtil.readBoolean(in); 
    	w.owner = DataUtil.readString(in);
    	w.hint = DataUtil.readString(in);
    	w.difficulty = DataUtil.readString(in);
    	w.terrain = DataUtil.readString(in);
    	w.longDescriptionHtml = DataUtil.readBoolean(in);
    	w.shortDescription = DataUtil.readString(in);    	 
    	w.placedBy = DataUtil.readString(in);
    	w.longDescription = DataUtil.readString(in);
    	w.shortDescriptionHtml = DataUtil.readBoolean(in);
    	w.time = DataUtil.readString(in);
    	// The count written by write decides how many LogEntry records follow.
    	final int nlogs = DataUtil.readInt(in);
    	for (int i = 0; i < nlogs; i++) {
    		LogEntry log = LogEntry.read(in);
    		w.logs.addElement(log);
    	}
    	return w;
    }
    	
}
