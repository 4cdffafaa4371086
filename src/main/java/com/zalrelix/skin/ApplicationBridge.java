/*
 * Declares what the skin needs from the host application: registry setup, state evaluation and
 * sync, expression tokens, control-pane bridges, window registration, window shape and maximize
 * bounds, folder and file dialogs, and the close, restart, browser and resource commands that
 * SkinSystemAction forwards.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.Border;

/**
 * The services the application gives to the skin: registry setup, state, windows, file
 * choosers and the system commands.
 */
public interface ApplicationBridge
{
	public void initializeRegistry(SkinRegistry registry);
	public boolean evaluateState(SkinFrame frame, String state);
	public void synchronizeState(SkinFrame frame, ArrayList codeRecords);
	public JFrame getApplicationFrame();
	public Double evaluateExpressionToken(String token, JComponent javaComponent, Border border);
	public SkinControlPaneBridge getControlPaneBridge(String name);

	public void registerWindow(Component javaWindow, SkinWindow window);
	public void unregisterWindow(Component javaWindow, SkinWindow window);
	public void setWindowRegion(SkinWindow window, int[][] rects);
	public boolean getMaximizeRect(Rectangle rect);

	public String browseForFolder(int mode, JFrame parent, String title, String startDir);
	public String[] getOpenFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx, boolean createFile, boolean extendedBrowsing);
	public String getSaveFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx);

	// System commands ("system:close", "system:restart", "system:browser:url", "system:resource:path")
	public void applicationClose();
	public void applicationRestart();
	/**
	 * SkinSystemAction passes the whole split command with its count, so args[1] is "browser", the
	 * url tokens start at args[2], and nargs rather than args.length bounds the valid tokens.
	 */
	public void applicationBrowser(String[] args, int nargs);
	public void applicationResource(String[] args, int nargs);
}
