/*
 * Writes the recorded track and the current geocache as a KML file into the current directory on a
 * background thread, then shows the owner's success or error alert with the map canvas as the
 * screen to return to.
 */
package de.zenredor.cachetrack.ui;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import de.zenredor.support.Log;
import de.zenredor.cachetrack.KmlWriter;

final class KmlExporter
extends Thread {

    private final TrackMapCanvas owner;
    
    KmlExporter(TrackMapCanvas owner) {
        this.owner = owner;
    }
    
    public final void run() {
        FileConnection con = null;
        OutputStream os = null;
        String fileName;
        boolean success = false;

        // The name joins the current directory, the cache code, a timestamp from TrackMapCanvas
        // and the .kml suffix.
        fileName = TrackMapCanvas.getCacheTrack(this.owner).getCurrentDirectory() + TrackMapCanvas.getController(this.owner).getCurrentCache().getCode() + 
            TrackMapCanvas.buildTimestamp() + ".kml";
        
        try {
            con = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
            // FileConnection.create throws IOException if the file already exists, so an export
            // only succeeds under a name not yet used.
            con.create();
            os = con.openDataOutputStream();
            KmlWriter.write(os, TrackMapCanvas.getRecorder(this.owner).getPoints(), TrackMapCanvas.getController(this.owner).getCurrentCache());
            // Flushed before success is set, so a failure here turns the export into a failure.
            os.flush();
            success = true;
        } catch (IOException e) {
            Log.logException("Problem exporting file " + fileName, e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException e) {
                    // A failure while closing the output stream can leave the written data
                    // incomplete, so it also counts as a failed export; a failing connection close
                    // is only logged.
                    success = false;
                    Log.logException("Problem closing file " + fileName, e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                }
                catch (IOException e) {
                    Log.logException("Problem closing file " + fileName, e);
                }
            }
        }
        if (success) {
            TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(TrackMapCanvas.getExportSuccessAlert(this.owner), this.owner);
        }
        else {
            TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(TrackMapCanvas.getExportErrorAlert(this.owner), this.owner);
        }
    }
}
