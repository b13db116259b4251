/*
 * Form that edits the working directory and the distance unit. show() reloads both fields from the
 * midlet each time, so edits left unsaved by Back are dropped on the next visit. bindServices must
 * run before show() or any command, because both use the midlet. Ok does not store anything here;
 * it passes the form to a DirectoryValidator, and the static accessors at the end expose the
 * fields and midlet to code in this package.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;
import de.zenredor.cachetrack.AppController;

public class PreferencesForm extends Form implements Injectable, CommandListener {

	private CacheTrack midlet;
	/**
	 * Up to 255 characters.
	 */
	private TextField workingDirField = new TextField("Working directory", "", 255, TextField.ANY);
	private Command okCommand = new Command("Ok", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * Index 0 means metric, 1 imperial, matching show().
	 */
	private ChoiceGroup distanceChoice = new ChoiceGroup("Distance", Choice.EXCLUSIVE, new String[] {
		"metric", "imperial"
	}, new Image[] {
		null, null
	});

	/**
	 * Items are appended once, in display order: directory field first, then the unit choice.
	 */
	public PreferencesForm() {
		super("Preferences");
		append(this.workingDirField);
		append(this.distanceChoice);
		addCommand(this.backCommand);
		addCommand(this.okCommand);
		setCommandListener(this);
	}

	public final void show() {
		this.workingDirField.setString(this.midlet.getCurrentDirectory());
		// isMetric() true selects index 0 ("metric"), false selects index 1 ("imperial").
		this.distanceChoice.setSelectedIndex(this.midlet.isMetric() ? 0 : 1, true);
		this.midlet.getDisplay().setCurrent(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			this.midlet.goBack();
			
		} else if (command == this.okCommand){
			// The form itself is passed in, so the validator can read the entered values through
			// the accessors below.
			DirectoryValidator dirValidator = new DirectoryValidator(this);
			dirValidator.start();
		}
		
	}

	public final void bindServices(ServiceLocator serviceLocator) {
		this.midlet = ((AppController)serviceLocator.get(AppController.class)).getMidlet();
	}

	/**
	 * Package-level accessors used in place of direct field access from other classes.
	 */
	static TextField getWorkingDirField(PreferencesForm form) {
		return form.workingDirField;
	}

	static CacheTrack getMidlet(PreferencesForm form) {
		return form.midlet;
	}

	static ChoiceGroup getDistanceChoice(PreferencesForm form) {
		return form.distanceChoice;
	}
}
