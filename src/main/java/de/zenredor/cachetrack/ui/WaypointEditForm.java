/*
 * Edits a waypoint's latitude, longitude and name in a form of three text fields. edit() copies
 * the waypoint into the fields as degree-minute strings and shows the form. Ok parses the fields
 * back, writes them to the waypoint, tells the map canvas to update and goes back, while Waypoint
 * projection stores the same values and then opens the projection form for the waypoint.
 * bindServices must run first, since every screen change goes through the application it sets.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Coordinates;

import de.zenredor.cachetrack.Waypoint;
import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;

public class WaypointEditForm
extends Form
implements Injectable, CommandListener {
    
    private TextField latField = new TextField("Lat", "", 12, TextField.NON_PREDICTIVE);
    private TextField lonField = new TextField("Lon", "", 13, TextField.NON_PREDICTIVE);
    private TextField descriptionField = new TextField("Description", "", 255, TextField.NON_PREDICTIVE);
    private Command okCommand = new Command("Ok", Command.OK, 1);
    private Command projectCommand = new Command("Waypoint projection", Command.SCREEN, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    
    private Waypoint waypoint;
    private CacheTrack app;
    
    public WaypointEditForm() {
        super("Edit Waypoint");
        // The fields are 12 and 13 characters long, which is enough for DD_MM strings such as
        // "-52:31.12345" and "-122:31.12345".
        this.latField.setInitialInputMode("IS_LATIN_DIGITS");
        this.lonField.setInitialInputMode("IS_LATIN_DIGITS");
        this.append(latField);
        this.append(lonField);
        this.append(descriptionField);
        this.addCommand(this.backCommand);
        this.addCommand(okCommand);
        this.addCommand(projectCommand);
        this.setCommandListener(this);
  
    }
    
    public final void edit(Waypoint wp) {
            waypoint = wp;
            fillFields();
            app.getDisplay().setCurrent(this);
    }
    
    public final void fillFields() {
        // Reads the waypoint set by edit(), so it must not run before a waypoint has been set.
        Waypoint wp = this.waypoint;
        // Coordinates.DD_MM gives degrees and decimal minutes separated by a colon, the same form
        // that Coordinates.convert(String) reads back in commandAction.
        String latS = Coordinates.convert(wp.getCoordinates().getLatitude(), Coordinates.DD_MM);
        String lonS = Coordinates.convert(wp.getCoordinates().getLongitude(), Coordinates.DD_MM);
        String str = wp.getName();
        this.latField.setString(latS);
        this.lonField.setString(lonS);
        this.descriptionField.setString(str);
    }

    /* (non-Javadoc)
     * @see de.zenredor.inject.Injectable#bindServices(de.zenredor.inject.ServiceLocator)
     */
    public final void bindServices(ServiceLocator sl) {
        AppController controller = (AppController) sl.get(AppController.class);
        this.app = controller.getMidlet();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command c, Displayable displayable) {
        if (c == this.backCommand) {
            this.app.goBack();
            return;
        }
        
        if (c == this.okCommand) {
            try
            {
                // Both fields are parsed before anything is written, so a malformed latitude or
                // longitude makes convert throw and leaves the waypoint unchanged.
                double lat = Coordinates.convert(this.latField.getString());
                double lon = Coordinates.convert(this.lonField.getString());
                // The doubles are stored as strings, so 52.5 becomes "52.5".
                waypoint.setLatitude(""+lat);
                waypoint.setLongitude(""+lon);
                waypoint.setName(this.descriptionField.getString());
                TrackMapCanvas tmc = (TrackMapCanvas) ServiceLocator.getInstance().get(TrackMapCanvas.class);
                // The TrackMapCanvas is taken from the service locator rather than from a field,
                // and mapUpdated runs before going back.
                tmc.mapUpdated();
                this.app.goBack();
            } catch (Exception e) {
                Alert error = new Alert("Error", "Invalid coordinates.", null, AlertType.ERROR);
                // Without a next displayable the alert returns to the screen that was current,
                // this form, so the user can correct the input.
                this.app.getDisplay().setCurrent(error);
            }
            return;
        }
        
        if (c == this.projectCommand) {
            try
            {
                double lat= Coordinates.convert(this.latField.getString());
                double lon= Coordinates.convert(this.lonField.getString());
                this.waypoint.setLatitude(""+lat);
                this.waypoint.setLongitude(""+lon);
                this.waypoint.setName(this.descriptionField.getString());
            } catch (Exception e) {
                // Here a parse failure only plays the error sound; the projection form still opens
                // for the waypoint with whatever values it already held.
                AlertType.ERROR.playSound(this.app.getDisplay());
            }
            this.app.pushScreen(this);
            ((ProjectionForm) ServiceLocator.getInstance().get(ProjectionForm.class)).showFor(this.waypoint);
        }
    }

}
