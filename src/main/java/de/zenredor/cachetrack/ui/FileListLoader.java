/*
 * Background thread that lists the current directory and fills the GPX file list screen. It keeps
 * the screen's open FileConnection while that connection's URL still equals the current directory;
 * otherwise it closes the old one and opens a new read-only one. Every entry goes into the
 * screen's paths and only track files into its names. The names are then appended as list items
 * and the screen is shown.
 */
package de.zenredor.cachetrack.ui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import de.zenredor.support.Log;

final class FileListLoader extends Thread {
    private final GpxFileListScreen browser;

    FileListLoader(GpxFileListScreen browser) {
        this.browser = browser;
    }

    public final void run() {
        try {
            if (GpxFileListScreen.getCurrentFile(browser) == null || !GpxFileListScreen.getCurrentFile(browser).getURL().equals(GpxFileListScreen.getCacheTrack(browser).getCurrentDirectory())) {
                Log.debug("get new fileconnection");
                if (GpxFileListScreen.getCurrentFile(browser) != null) {
                    GpxFileListScreen.getCurrentFile(browser).close();
                }
                GpxFileListScreen.setCurrentFile(browser, (FileConnection) Connector.open(GpxFileListScreen.getCacheTrack(browser).getCurrentDirectory(), Connector.READ));
            }
            Enumeration e;
            if ((e = GpxFileListScreen.getCurrentFile(browser).list()) != null) {
                while (e.hasMoreElements()) {
                    String filename = (String) e.nextElement();
                    GpxFileListScreen.getPaths(browser).addElement(filename);
                    String lcfilename = filename.toLowerCase();
                    // The match ignores case and leaves out names ending in -wpts.gpx: "Trip.GPX"
                    // is listed, while "trip-wpts.gpx" and "notes.txt" only reach paths.
                    if (lcfilename.endsWith(".gpx") && !lcfilename.endsWith("-wpts.gpx")) {
                        GpxFileListScreen.getNames(browser).addElement(filename);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs after the try, so after an exception the screen still shows whatever names
        // were collected.
        for (int i = 0; i < GpxFileListScreen.getNames(browser).size(); i++) {
            browser.append(GpxFileListScreen.getNames(browser).elementAt(i).toString(), null);
        }
        GpxFileListScreen.getCacheTrack(browser).getDisplay().setCurrent(browser);
    }
}
