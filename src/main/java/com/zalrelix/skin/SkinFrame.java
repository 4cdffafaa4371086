package com.zalrelix.skin;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Provides necessary interface
 * methods for embedding an SkinWindow
 * object into a standard UI frame.
 */
public interface SkinFrame
{
	/**
	 * SkinDialog acts only on WINDOW_CLOSE and always reports WINDOW_NORMAL.
	 */
	int WINDOW_CLOSE				= 0;
	int WINDOW_MINIMIZE				= 1;
	int WINDOW_MAXIMIZE				= 2;
	int WINDOW_NORMAL				= 3;

	void performAction(InstanceQuery source,String action);
	void performAction(InstanceQuery source,String action,MouseEvent mouse);
	void performAction(InstanceQuery source,String action,MouseEvent mouse,boolean componentActionsOnly);

	SkinWindow getSkinContentPane();
	Skin getSkin();
	JFrame getFrame();
	Window getWindow();
	void setTitle(String title);

	Hashtable<String,String> getStateTable();
	SkinFrame getPopupParent();
	void setWindowState(int state);
	int getWindowState();

	void addSkinFrameListener(SkinFrameListener listener);
	void removeSkinFrameListener(SkinFrameListener listener);

	/**
	 * Returns a state that indicates whether the
	 * focus indicator should be painted.
	 */
	boolean showFocus();
}
