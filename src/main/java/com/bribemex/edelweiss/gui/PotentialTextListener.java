package com.bribemex.edelweiss.gui;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Package-local class handling Edelweiss potential scale text 
 * modification events within a {@link Calculator}.
 * <br><br>
 * Handles the editing of the potential text field of the given {@link #type}, see 
 * {@link Calculator#recalculatePotential(Text, com.bribemex.edelweiss.gui.PotentialTextListener.Type, int)}.
 *
 */
class PotentialTextListener implements ModifyListener {
	
	private Calculator calculator;
	private int scaleNo;
	
	enum Type {LOW, CENTER, HIGH};
	private Type type;
	/**
	 * Flag preventing recursive calculation by setting {@link Text#setText(String)},
	 * which triggers another call of the listener.
	 */
	private static boolean updating = false;
	
	protected PotentialTextListener(Calculator calculator, Type type, int scaleNo) {
		this.calculator = calculator;
		this.type = type;
		this.scaleNo = scaleNo;
	}

	/**
	 * Recalculates the potentials from the modified {@link Text} widget for this listener's {@link Type},
	 * e.g. {@link Type#CENTER}, unless an update is already in progress.
	 * @param event The modify event of the edited {@link Text} widget. 
	 */	
	@Override public void modifyText(ModifyEvent event) {
		try {
			// The flag is static and shared by all listeners, so setText calls on any field during
			// a recalculation are ignored. This early return leaves the outer call's flag set.
			if(updating) return;
			updating = true;
			calculator.recalculatePotential((Text) event.widget, type, scaleNo);
		} catch(Exception e) {
			Message.logError(e, "Error modifying potential scale text.");
		}
		// Cleared after the catch, so an exception in recalculatePotential doesn't leave all
		// listeners blocked.
		updating = false;
	}
}
