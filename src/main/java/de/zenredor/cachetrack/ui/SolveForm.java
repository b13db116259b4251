package de.zenredor.cachetrack.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Coordinates;

import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;
import de.zenredor.cachetrack.Stage;
import de.zenredor.cachetrack.Projection;
import de.zenredor.cachetrack.Variables;
import de.zenredor.cachetrack.Waypoint;
import de.zenredor.cachetrack.AppController;

/**
 * Shows a puzzle and input fields to resolve the correct coordinates.
 * The solver uses the fields to resolve the correct coordinates.
 */
public class SolveForm extends Form implements Injectable, CommandListener, ItemCommandListener {

	private Command okCommand = new Command("Ok", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private AppController controller;
	private CacheTrack midlet;
	private Hashtable letterFields = null;
	private Stage stage;
	private Command enterLetterCommand = new Command("Enter as letter", Command.ITEM, 1);

	public SolveForm() {
		super("Solve");
		addCommand(this.okCommand);
		addCommand(this.backCommand);
		setCommandListener(this);
	}

	/**
	 * Injects the used services.
	 * 
	 * @param serviceLocator a service locator containing the required services.
	 */
	public final void bindServices(ServiceLocator serviceLocator) {
		this.controller = (AppController)serviceLocator.get(AppController.class);
		this.midlet = this.controller.getMidlet();
	}

	/**
	 * Displays the puzzle an creates the necessary input fields.
	 * 
	 * @param stage the puzzle to display.
	 */
	public final void showPuzzle(Stage stage) {
		this.stage = stage;
		deleteAll();
		// A fresh table on every call, so fields from an earlier puzzle are never looked up by
		// getLetter.
		this.letterFields = new Hashtable();
		setTitle(stage.getStatus());
		StringItem puzzleLabel = new StringItem("", stage.getUrl());
		puzzleLabel.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		append(puzzleLabel);
		Vector variableNames = stage.getVariableNames();
		for (int i = 0; i < variableNames.size(); i++) {
			String currentVarName = (String)variableNames.elementAt(i);
			// Only unresolved variables get an input field; getLetter on any other name finds no
			// entry and throws a NullPointerException.
			if (stage.isUnresolved(currentVarName)) {
				String currentVarValue = (String)stage.getVariables().get(currentVarName);
				String currentTextboxLabel = new StringBuffer().append("[").append(currentVarName).append("] ").append(currentVarValue).toString();
				// A DECIMAL field, so a letter can only be typed through the "Enter as letter"
				// command; the field holds at most 3 characters.
				TextField currentTextbox = new TextField(currentTextboxLabel, null, 3, TextField.DECIMAL);
				currentTextbox.addCommand(this.enterLetterCommand);
				currentTextbox.setItemCommandListener(this);
				append(currentTextbox);
				// Keyed by the variable name, which is the key getLetter receives from
				// resolveVariables.
				this.letterFields.put(currentVarName, currentTextbox);
			}
		}
		this.midlet.getDisplay().setCurrent(this);
	}

	/**
	 * Handles the action of the command buttons.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			this.midlet.goBack();

		} else if (command == this.okCommand){
			// calculate and show the result
			Variables mergedVariables = this.controller.getVariables();
			// Reads every input field through getLetter before any coordinate is resolved, so the
			// fields must stay in place until this returns.
			this.stage.resolveVariables(mergedVariables, this);
			
			String solvedLatitude = null;
			String solvedLongitude = null;
			
			// The current position is only a fallback; it is replaced below when the stage
			// has its own latitude and longitude.
			if (((TrackMapCanvas)ServiceLocator.getInstance().get(TrackMapCanvas.class)).getPosition() != null) {
				Coordinates position = ((TrackMapCanvas)ServiceLocator.getInstance().get(TrackMapCanvas.class)).getPosition();
				// DD_MM is a degrees and decimal minutes string that convert(String) parses back
				// below.
				solvedLatitude = Coordinates.convert(position.getLatitude(), Coordinates.DD_MM);
				solvedLongitude = Coordinates.convert(position.getLongitude(), Coordinates.DD_MM);
			}
			
			if (this.stage.getLatitude() != null && this.stage.getLongitude() != null) {
				// actual coordinates
				solvedLatitude = this.stage.resolveLatitude(mergedVariables);
				solvedLongitude = this.stage.resolveLongitude(mergedVariables);
			} 
				
			Waypoint waypoint = new Waypoint();
			waypoint.setName(this.stage.getName());
			waypoint.setType("Waypoint");
			try {
				// Converting to a double and back checks the resolved text; a null or malformed
				// value throws and ends in the error sound, so no waypoint is added.
				solvedLatitude = new StringBuffer().append("").append(Coordinates.convert(solvedLatitude)).toString();
				solvedLongitude = new StringBuffer().append("").append(Coordinates.convert(solvedLongitude)).toString();
				waypoint.setLatitude(solvedLatitude);
				waypoint.setLongitude(solvedLongitude);
				
				if (this.stage.getCorrectedLatitude() != null && this.stage.getCorrectedLongitude() != null) {
					// project the waypoint by the resolved bearing and distance
					String correctedLatitude = this.stage.resolveCorrectedLatitude(mergedVariables);
					String correctedLongitude = this.stage.resolveCorrectedLongitude(mergedVariables);
					// The corrected values are used as bearing and distance for the projection,
					// not as a position.
					double bearing = Double.parseDouble(correctedLatitude);
					double distance = Double.parseDouble(correctedLongitude);
					waypoint.setCoordinates(Projection.project(waypoint.getCoordinates(), bearing, distance));
				}
				this.controller.getCurrentCache().addWaypoint(waypoint);
				
				((TrackMapCanvas)ServiceLocator.getInstance().get(TrackMapCanvas.class)).mapUpdated();
				
				// go back two screens
				this.midlet.goBack();
				this.midlet.goBack();
			} catch (Exception exception) {
				// Any failure only plays a sound; the form stays open and nothing is stored.
				AlertType.ERROR.playSound(this.midlet.getDisplay());
			}
		}
		
	}

	/**
	 * Handles the action buttons shown right besides the input boxes.
	 */
	public void commandAction(Command command, Item item) {
		if (command == this.enterLetterCommand) {
			String currentLabel = item.getLabel();
			// The box takes a single character and hands it to LetterIndexConverter.
			TextInputBox numbox = new TextInputBox(currentLabel, "", 1, TextField.INITIAL_CAPS_WORD, this, this.midlet.getDisplay(), new LetterIndexConverter(this, item));
			numbox.show();
		}
		
	}

	/**
	 * Callback method to determine the value of a letter, if a letter is used in one of the calculated values.
	 * 
	 * @param key the letter which value is requested.
	 * @return the text entered in the field for that letter.
	 */
	public final String getLetter(String key) {
		String letter = null;
		TextField letterTextfield = (TextField)this.letterFields.get(key);
		letter = letterTextfield.getString();
		return letter;
	}
}
