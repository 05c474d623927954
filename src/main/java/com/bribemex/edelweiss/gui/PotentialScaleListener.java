package com.bribemex.edelweiss.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Package-local class handling Edelweiss potential scale selection 
 * events within a {@link Calculator}.
 * <br><br>
 * As opposed to its sister class {@link PotentialTextListener}, this listener reacts to 
 * selection events and switches the calculator to its scale number.
 *
 */
class PotentialScaleListener extends SelectionAdapter {

	private Calculator calculator;
	/**
	 * Fixed per listener, so each scale control gets its own listener.
	 */
	private int scaleNo;
	
	protected PotentialScaleListener(Calculator calculator, int scaleNo) {
		this.calculator = calculator;
		this.scaleNo = scaleNo;
	}
	
	@Override public void widgetSelected(SelectionEvent event) {
		try {
			// Exceptions are logged and never reach SWT's event dispatch.
			calculator.changePotentialScale(scaleNo);
		} catch(Exception e) {
			Message.logError(e, "Error modifying potential scale.");
		}
	}
}
