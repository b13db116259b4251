/*
 * Lets the user check one or more GPX files and hands the checked names, with the path list, to
 * the cache list screen. loadFileList shows a wait alert, clears the list and the names, and
 * schedules a FileListLoader through callSerially and ThreadStartTask. That loader fills names,
 * paths and the current file through the static accessors. The load command reads the check flags
 * in list order, so names must stay aligned with the list entries.
 */
package de.zenredor.cachetrack.ui;

import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;

public class GpxFileListScreen extends List implements Injectable, CommandListener
{
	private CacheTrack cacheTrack;
	private Command loadCommand = new Command("Load Selected", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private WaitAlert progressAlert = null;
	private final Vector names = new Vector();
	private Vector paths = new Vector();
	private FileConnection currentFile = null;

	public GpxFileListScreen()
	{
		// MULTIPLE lets several files be checked at once.
		super("Choose GPX file", List.MULTIPLE);
		this.progressAlert = new WaitAlert();
		addCommand(this.backCommand);
		addCommand(this.loadCommand);
		// The device select key runs the load command as well.
		setSelectCommand(this.loadCommand);
		setCommandListener(this);
	}

	public final void bindServices(ServiceLocator serviceLocator)
	{
		cacheTrack = ((AppController) serviceLocator.get(AppController.class)).getMidlet();
	}

	public final void loadFileList()
	{
		this.progressAlert.showMessage("Please wait while getting the file list.",
				Display.getDisplay(this.cacheTrack));
		deleteAll();
		this.names.removeAllElements();
		FileListLoader loader = new FileListLoader(this);
		this.cacheTrack.getDisplay().callSerially(new ThreadStartTask(loader));
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == this.backCommand)
		{
			this.cacheTrack.goBack();
			return;
		}
		if (c != this.loadCommand)
		{
			return;
		}
		CacheListScreen listScreen = (CacheListScreen) ServiceLocator.getInstance().get(CacheListScreen.class);
		// This screen is pushed before the cache list screen loads, whatever the number of checked
		// files.
		this.cacheTrack.pushScreen(this);
		boolean[] selected = new boolean[this.names.size()];
		// For example, with names a, b and c and the last two checked, the count is 2 and result
		// becomes {b, c}.
		int selectedCount = getSelectedFlags(selected);
		if (selectedCount >= 1)
		{
			String[] result = new String[selectedCount];
			int resultIndex = 0;
			for (int i = 0; i < selected.length; i++)
			{
				if (!selected[i])
					continue;
				result[(resultIndex++)] = ((String) this.names.elementAt(i));
			}
			listScreen.setCaches(result, this.paths);
		}
	}

	// accessors used by the file list loading jobs
	static FileConnection getCurrentFile(GpxFileListScreen screen)
	{
		return screen.currentFile;
	}

	static CacheTrack getCacheTrack(GpxFileListScreen screen)
	{
		return screen.cacheTrack;
	}

	static FileConnection setCurrentFile(GpxFileListScreen screen, FileConnection file)
	{
		screen.currentFile = file;
		return file;
	}

	static Vector getPaths(GpxFileListScreen screen)
	{
		return screen.paths;
	}

	static Vector getNames(GpxFileListScreen screen)
	{
		return screen.names;
	}

}
