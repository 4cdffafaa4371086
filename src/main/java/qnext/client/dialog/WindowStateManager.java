/*
 * Tracks and drives the state of the main application window. The constructor registers the
 * instance as a state listener on the frame; leaving the maximized or normal state resizes the
 * window and shows it again. setWindowState, getWindowState and windowStateName share the codes 1,
 * 2 and 3 for minimized, maximized and restored. installFocusListener forwards focus gain and loss
 * to the skin as state actions under a key given by the caller.
 */
package qnext.client.dialog;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;

import qnext.client.Qnext;
import qnext.client.server.QnextServerCore;

public class WindowStateManager implements WindowStateListener
{
	private QnextServerCore app = null;
	private Qnext qnextApp = null;
	private String focusStateKey = null;

	public WindowStateManager(Qnext qnextApp, QnextServerCore app, String focusStateKey)
	{
		this.qnextApp = qnextApp;
		this.app = app;
		this.focusStateKey = focusStateKey;
		// The listener is attached in the constructor, so each new instance adds another listener
		// to the frame.
		qnextApp.getFrame().addWindowStateListener(this);
	}

	public void windowStateChanged(WindowEvent event)
	{
		// Both old-state branches resize and re-show in the same way; leaving any other state,
		// such as iconified, does nothing here.
		if (event.getOldState() == Frame.MAXIMIZED_BOTH)
		{
			SkinWindow.updateSizedWindow(qnextApp, true, true);
			if (qnextApp.getWindow().isVisible() == false)
				qnextApp.getWindow().setVisible(true);
		}
		else if (event.getOldState() == Frame.NORMAL)
		{
			SkinWindow.updateSizedWindow(qnextApp, true, true);
			if (qnextApp.getWindow().isVisible() == false)
				qnextApp.getWindow().setVisible(true);
		}
	}

	public void installFocusListener()
	{
		qnextApp.getWindow().addWindowFocusListener(new WindowFocusListener()
		{
			public void windowGainedFocus(WindowEvent event)
			{
				// Example: the key main produces the action main=focus.gain.
				app.skin.performStateAction(focusStateKey + "=focus.gain");
			}

			public void windowLostFocus(WindowEvent event)
			{
				app.skin.performStateAction(focusStateKey + "=focus.lose");
			}
		});
	}

	// 1 = minimized, 2 = maximized, 3 = restored
	public void setWindowState(int state)
	{
		Skin.validateThread();

		switch (state)
		{
			case 1:
				// Minimizing hides the window instead of iconifying the frame.
				qnextApp.getWindow().setVisible(false);
				break;

			case 2:
				// setExtendedState is skipped when the window already reports as maximized.
				if (getWindowState() != 2)
					qnextApp.getFrame().setExtendedState(Frame.MAXIMIZED_BOTH);
				break;

			case 3:
				qnextApp.getFrame().setExtendedState(Frame.NORMAL);
				if (qnextApp.getWindow().isVisible() == false)
					qnextApp.getWindow().setVisible(true);
				break;
		}
	}

	public int getWindowState()
	{
		// Order matters here. A null window or an iconified frame reports 1 before maximized is
		// tested, and a hidden window that is not maximized also reports 1, so code 1 covers both
		// hidden and iconified, while a hidden maximized window reports 2.
		if (qnextApp.getWindow() == null)
			return 1;
		else if (((qnextApp.getFrame().getExtendedState() & Frame.ICONIFIED) != 0))
			return 1;
		else if (((qnextApp.getFrame().getExtendedState() & Frame.MAXIMIZED_BOTH) != 0))
			return 2;
		else if (qnextApp.getWindow().isVisible() == false)
			return 1;
		else
			return 3;
	}

	public static String windowStateName(int state)
	{
		switch (state)
		{
			case 1:
				return "minimized";

			case 2:
				return "maximized";

			// Any code other than 1 or 2, including 0, is named restored.
			default:
				return "restored";
		}
	}
}
