/*
 * Form that moves a waypoint by a bearing and a distance. showFor must be called first: it stores
 * the waypoint, resets both fields to 0 and shows the form. On Ok both fields are parsed, an
 * imperial distance is converted from feet to metres, and Projection replaces the waypoint's
 * coordinates; the waypoint edit form and track map are then refreshed before going back. Any
 * failure only plays the error sound and keeps the form open.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Coordinates;

import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;
import de.zenredor.cachetrack.Projection;
import de.zenredor.cachetrack.Waypoint;
import de.zenredor.cachetrack.AppController;

/**
 * Displays a form to enter a bearing and a distance to calculate a projection.
 * 
 * The result is a coordinate pair.
 *
 */
public class ProjectionForm extends Form implements Injectable, CommandListener {

	/**
	 * Max 12 characters.
	 */
	private TextField angleField = new TextField("Angle", "", 12, TextField.DECIMAL);
	/**
	 * DECIMAL input, up to 12 characters, like the angle field.
	 */
	private TextField distanceField = new TextField("Distance", "", 12, TextField.DECIMAL);
	private Command okCommand = new Command("Ok", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private CacheTrack midlet;
	private Waypoint waypoint;

	public ProjectionForm() {
		super("Waypoint projection");
		append(this.angleField);
		append(this.distanceField);
		addCommand(this.backCommand);
		addCommand(this.okCommand);
		setCommandListener(this);
	}

	public final void showFor(Waypoint waypoint) {
		this.waypoint = waypoint;
		// With both defaults at 0, pressing Ok unchanged projects the waypoint by zero distance.
		String angle = "0";
		String distance = "0";
		this.angleField.setString(angle);
		this.distanceField.setString(distance);
		this.midlet.getDisplay().setCurrent(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			this.midlet.goBack();
			
		} else if (command == this.okCommand){
			try {
				// An empty or malformed field makes parseDouble throw, which the catch below turns
				// into the error sound.
				double angle = Double.parseDouble(this.angleField.getString());
				double distance = Double.parseDouble(this.distanceField.getString());
				if (!midlet.isMetric()) {
					// There are 3.2808399 feet in a metre, so dividing turns feet into metres,
					// e.g. 328.08399 ft becomes 100 m.
					distance /= 3.2808399;
				}
				Coordinates startCoordinates = Projection.project(this.waypoint.getCoordinates(), angle, distance);
				// The waypoint is changed in place; its previous coordinates are not kept.
				this.waypoint.setCoordinates(startCoordinates);
				((WaypointEditForm)ServiceLocator.getInstance().get(WaypointEditForm.class)).fillFields();
				((TrackMapCanvas)ServiceLocator.getInstance().get(TrackMapCanvas.class)).mapUpdated();
				// Only reached when parsing and projection both succeed.
				this.midlet.goBack();
			} catch (Exception exception) {
				AlertType.ERROR.playSound(this.midlet.getDisplay());
			}
		}
		
	}

	public final void bindServices(ServiceLocator serviceLocator) {
		this.midlet = ((AppController)serviceLocator.get(AppController.class)).getMidlet();
	}
}
