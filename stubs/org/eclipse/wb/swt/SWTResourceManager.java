package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the resource helper of Eclipse WindowBuilder, which is not published in a package registry.
 * It has only the static members the program calls: it makes SWT colours, fonts and images on the current
 * display, keeps each under its key so it is made once, and frees them all in {@link #dispose()}.
 */
public class SWTResourceManager
{
	/** The colours, fonts and images made so far, by key. */
	private static final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	
	private SWTResourceManager() { }
	
	/**
	 * Returns a system colour, such as {@code SWT.COLOR_WHITE}. It belongs to the display and is never disposed here.
	 */
	public static Color getColor(int systemColorID)
	{
		return Display.getCurrent().getSystemColor(systemColorID);
	}
	
	/**
	 * Returns the colour with the given red, green and blue values (0-255).
	 */
	public static Color getColor(int r, int g, int b)
	{
		return (Color) resources.computeIfAbsent("color " + r + "," + g + "," + b, 
				k -> new Color(Display.getCurrent(), r, g, b));
	}
	
	/**
	 * Returns the font with the given name, height in points and style, such as {@code SWT.BOLD}.
	 */
	public static Font getFont(String name, int height, int style)
	{
		return (Font) resources.computeIfAbsent("font " + name + "|" + height + "|" + style, 
				k -> new Font(Display.getCurrent(), name, height, style));
	}
	
	/**
	 * Returns the image read from a class path resource, as found by {@code clazz.getResourceAsStream(path)},
	 * or null if there is no such resource.
	 */
	public static Image getImage(Class<?> clazz, String path)
	{
		return (Image) resources.computeIfAbsent("image " + clazz.getName() + "|" + path, k -> {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				return in == null ? null : new Image(Display.getCurrent(), in);  // null is not kept, so the next call looks again
			} catch (IOException e) {
				return null;
			}
		});
	}
	
	/**
	 * Disposes all colours, fonts and images made here.
	 */
	public static void dispose()
	{
		for (Resource resource : resources.values())
			resource.dispose();
		resources.clear();
	}
}
