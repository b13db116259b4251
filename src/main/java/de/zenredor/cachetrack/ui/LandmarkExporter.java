/*
 * Copies the current geocache and its waypoints into the device's default landmark store on a
 * background thread, filing them under a category named by the cache code. Landmark and security
 * errors are logged, wrapped in IOException and caught by the outer handler, which logs them
 * again. success is set only after every landmark has been added, and it picks which of the
 * owner's two alerts is shown.
 */
package de.zenredor.cachetrack.ui;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.QualifiedCoordinates;

import de.zenredor.support.Log;
import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.Waypoint;

final class LandmarkExporter
extends Thread {

    private final TrackMapCanvas owner;
    
    LandmarkExporter(TrackMapCanvas owner) {
        this.owner = owner;
    }
    
    public final void run() {
        boolean success = false;
    
        try
        {
            Geocache gc;
            gc = TrackMapCanvas.getController(this.owner).getCurrentCache();
            LandmarkStore store;
            try
            {
                // Passing null opens the default landmark store of the Location API.
                store = LandmarkStore.getInstance(null);
                final String categoryName = gc.getCode();
                Landmark lm;
                if (store == null) {
                    throw new IOException("Cannot open landmark store.");
                }
                
                // replace the landmarks of an earlier export of this cache
                Enumeration e = null;
                // The enumeration may be null when the category holds no landmarks, which the loop
                // condition covers.
                e = store.getLandmarks(categoryName, null);
                while (e != null && e.hasMoreElements()) {
                    lm = (Landmark) e.nextElement();
                    store.deleteLandmark(lm);
                }
                // Deleting and re-adding the category leaves it empty before the fresh landmarks
                // are added, so exporting the same cache twice gives no duplicates.
                store.deleteCategory(categoryName);
                store.addCategory(categoryName);
                
                Coordinates cc = gc.getCoordinates();
                // Altitude and both accuracies are NaN, which the Location API reads as unknown.
                QualifiedCoordinates qc = new QualifiedCoordinates(cc.getLatitude(), cc.getLongitude(), Float.NaN, Float.NaN, Float.NaN);

                Landmark x = new Landmark(gc.getName(), null, qc, null);
                store.addLandmark(x, categoryName);

                Waypoint[] waypoints;
                waypoints = gc.getWaypoints();
                
                // One landmark per waypoint, named after it, is added to the same category as the
                // cache itself.
                for (int i = 0; i < waypoints.length; i++){
                    cc = waypoints[i].getCoordinates();
                    qc = new QualifiedCoordinates(cc.getLatitude(), cc.getLongitude(), Float.NaN, Float.NaN, Float.NaN);
                   
                    x = new Landmark(waypoints[i].getName(), null, qc, null);
                    store.addLandmark(x, categoryName);
                }

            }
            catch (LandmarkException e)
            {
                Log.logException("Problem exporting landmarks", e);
                throw new IOException(e.toString());
            }
            catch (SecurityException e)
            {
                Log.logException("Problem exporting landmarks", e);
                throw new IOException(e.toString());
            }
            success = true;
        } catch (Exception e) {
        	Log.logException("Problem exporting to landmarks", e);
        }
        if (success) {
            TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(TrackMapCanvas.getLandmarkSuccessAlert(this.owner), this.owner);
        } else {
            TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(TrackMapCanvas.getLandmarkErrorAlert(this.owner), this.owner);
        }
    }
}
