/*
 * Callback for dirty-region notices, with one overload each for a Swing component, a window and an
 * applet, plus the rectangle.
 */
package com.zalrelix.skin;

import java.applet.Applet;
import java.awt.Window;

import javax.swing.JComponent;

public interface SkinRepaintListener
{
	public void addDirtyRegion(JComponent component, int x, int y, int width, int height);
	public void addDirtyRegion(Window window, int x, int y, int width, int height);
	public void addDirtyRegion(Applet applet, int x, int y, int width, int height);
}
