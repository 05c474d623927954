package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeError;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * A {@link BrowserFunction} implementation offering Edelweiss features inside HTML pages shown in a {@link Browser},
 * e.g. opening external web links and saving/reading a tip index.
 * <br><br>
 * Registered functions are:
 * <br>
 * <ul>
 * <li>function {@code getTipIndex()}:<br> Reads the current {@link Settings#welcomeTipIndex} variable from the user settings.</li>
 * <li>function {@code saveTipIndex(int)}:<br> Stores an integer to the user settings, see {@link Settings#welcomeTipIndex}</li>
 * <li>function {@code openURL(String)}:<br> Opens an external web URL, see {@link GUIUtils#openExternalBrowser(String)}</li></ul>
 */
public class HTMLPageFunction extends BrowserFunction {

	/**
	 * Array position is the function type that selects the case in function(Object[]), so the
	 * order here must match the switch: 0 get, 1 save, 2 open.
	 */
	private static final String[] functionNames = {"getTipIndex", "saveTipIndex", "openURL"};
	private int functionType;
	
	public HTMLPageFunction(Browser browser, int idx) {
		super(browser, functionNames[idx]);
		functionType = idx;

	}
	
	/**
	 * Generates a set of HTML page functions and registers a {@link BrowserFunction} of each type.
	 */
	public static void initialize(Browser browser) {
		for(int i=0; i < functionNames.length; i++) {
			// Constructing a BrowserFunction registers it with the browser, so the instance need
			// not be kept.
			new HTMLPageFunction(browser, i);
		}
	}

	/**
	 * Executes HTML page function of the respective {@link #functionType}.
	 * <br><br> 
	 * If called as function {@code saveTipIndex(int)}, the given argument is stored as new 
	 * {@link Settings#welcomeTipIndex} value. This variable can be requested by the {@code getTipIndex()}
	 * function.
	 * <br><br>
	 * The function {@code openURL(String)} opens the given web link in the default web browser, 
	 * see {@link GUIUtils#openExternalBrowser(String)}.
	 */
	@Override public Object function(Object[] arguments) {
		try {
			switch(functionType) {
				case 0:
					// get current tip index
					return Settings.welcomeTipIndex;
				case 1:
					// set current tip index to new value
					int idx = ((Double)arguments[0]).intValue();
					// Zero is accepted as a valid tip index.
					if(idx < 0) throw new ParseException("Negative argument!");
					Settings.welcomeTipIndex = idx;
					break;
				case 2:
					// load URL in external browser
					String url = arguments[0].toString();
					Message.log(Message.Type.VERBOSE, "Opening url: " + url);
					GUIUtils.openExternalBrowser(url);
					break;
				default:
					throw new UnknownTypeError("Unknown function type: " + functionType);
			}
		} catch(Exception e) {
			// Errors are only logged, and the page gets the same null return as after a successful
			// call.
			Message.logError(e, "Error performing HTML page function.");
		}
		return null;
	}
}
