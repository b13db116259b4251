/*
 * Downloads a static map image over HTTP on its own thread, buffers it in memory, and stores it in
 * the map screen's image cache under its MapKey. It then refreshes the screen's map commands and
 * makes the screen current again, replacing the wait alert. An IOException shows an error alert
 * that returns to the map screen.
 */
package de.zenredor.cachetrack.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;
import de.zenredor.cachetrack.MapKey;

final class MapLoaderThread extends Thread
{
	MapLoaderThread(CacheMapScreen caller, String url, MapKey mapRequest)
	{
		this.owner = caller;
		this.url = url;
		this.mapRequest = mapRequest;
	}

	public final void run()
	{
		DataInputStream in = null;
		HttpConnection connection = null;
		boolean success = true;
		try
		{
			Log.debug("loading map from url");
			connection = (HttpConnection) Connector.open(this.url);
			in = connection.openDataInputStream();
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true)
			{
				// Reads in chunks of up to 4096 bytes until read returns 0 or -1 at end of stream.
				int read = in.read(buffer, 0, buffer.length);
				if (read <= 0)
					break;
				baos.write(buffer, 0, read);
			}
			baos.flush();
			baos.close();
			byte[] data = baos.toByteArray();
			CacheMapScreen.getMapImageCache(owner).store(mapRequest, data);
			Log.debug("loaded map image from url");
			CacheMapScreen.refreshMapState(owner);
		} catch (IOException e)
		{
			success = false;
			Log.logException("Imageloading", e);
			Alert a = new Alert("Error loading map image", "An error occured while loading the map.", null,
					AlertType.ERROR);
			a.setTimeout(5000);
			CacheMapScreen.getCacheTrack(owner).getDisplay().setCurrent(a, owner);
		} catch (ChainedException ech)
		{
			// A storage failure is only logged; success stays true, so the map screen is still
			// made current.
			Log.logException("Imageloading", ech);
		} finally
		{
			try
			{
				// Both the stream and the connection are closed on every path, and a failure while
				// closing is only logged.
				if (in != null)
					in.close();
				if (connection != null)
					connection.close();
			} catch (IOException e)
			{
				Log.logException("Imageloading, closing stream.", e);
			}
			// On an IOException the error alert is already current, so the map screen is not shown
			// over it.
			if (success)
				CacheMapScreen.getCacheTrack(owner).getDisplay().setCurrent(owner);
		}
	}

	private final String url;
	private final MapKey mapRequest;
	private final CacheMapScreen owner;
}
