package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.border.Border;

/**
 * Implements a dialog object that embeds
 * the skin subsystem.
 */
public class SkinDialog extends JDialog
	implements
		SkinFrame
{
	/**
	 * Every constructor creates this handler, so performAction can use it without a null check.
	 */
	private SkinAction actionHandler = null;
	private JFrame applicationFrame = null;
	private SkinWindow skinWindow = null;
	/**
	 * Returned by reference from getStateTable, so callers change this table directly.
	 */
	private Hashtable<String,String> stateTable = new Hashtable<String,String>();
	/**
	 * Copied from centerWindow in setupSkin. Only initializeSkin and the owner-less constructor
	 * set it true.
	 */
	protected boolean fixedSize = false;
	/**
	 * Single calls lock internally. The loops below also hold the list's lock so that a listener
	 * added or removed mid-loop cannot shift the indexes.
	 */
	private final List<SkinFrameListener> skinFrameListeners =
		Collections.synchronizedList(new ArrayList<SkinFrameListener>());
	private SkinFrame popupParent = null;

	/**
	 * Creates a default skin windows for use
	 * in providing an embedded skin instance.
	 * The default object requires a number
	 * of initialization calls.
	 */
	public SkinDialog()
	{
		// Prepare the object.
		super();
		actionHandler = new SkinAction(this);

		// Track the window instance.
		WindowTracker.add(this);
	}

	/**
	 * Creates a default skin windows for use
	 * in providing an embedded skin instance.
	 * The default object requires a number
	 * of initialization calls.
	 */
	public SkinDialog(SkinWindow win)
	{
		// Prepare the object.
		super();
		actionHandler = new SkinAction(this);

		// Track the window instance.
		WindowTracker.add(this);

		// Bind to the window instance.
		skinWindow = win;
	}

	/**
	 * All owner-frame constructors funnel through here. super(owner,modal) must come first, so the
	 * owner cannot be built afterwards.
	 */
	private SkinDialog(Skin skin,ApplicationCallback parent,JFrame owner,String instance,String title,boolean modal,Dimension baseSize,boolean centerWindow)
		throws SkinException
	{
		// Prepare the object.
		super(owner,modal);
		actionHandler = new SkinAction(this);

		// Track the window instance.
		WindowTracker.add(this);

		// Initialize the skin content.
		setupSkin(skin,parent,instance,title,baseSize,centerWindow);
	}

	/**
	 * Creates an initialized instance of an SkinFrame
	 * using the specified Skin object as the source
	 * the parent frame as the data owner and the name
	 * of the initial instance to display.
	 */
	public SkinDialog(Skin skin,ApplicationCallback parent,JDialog owner,String instance,String title,boolean modal,Dimension baseSize)
		throws SkinException
	{
		// Prepare the object.
		super(owner,modal);
		actionHandler = new SkinAction(this);

		// Track the window instance.
		WindowTracker.add(this);

		// Initialize the skin content.
		setupSkin(skin,parent,instance,title,baseSize,false);
	}

	/**
	 * Creates an initialized instance of an SkinFrame
	 * using the specified Skin object as the source
	 * the parent frame as the data owner and the name
	 * of the initial instance to display.
	 */
	public SkinDialog(Skin skin,ApplicationCallback parent,JFrame owner,String instance,String title,boolean modal,Dimension baseSize)
		throws SkinException
	{
		this(skin,parent,owner,instance,title,modal,baseSize,false);
	}

	/**
	 * Creates an initialized instance of an SkinFrame
	 * using the specified Skin object as the source
	 * the parent frame as the data owner and the name
	 * of the initial instance to display.
	 */
	public SkinDialog(Skin skin,ApplicationCallback parent,JFrame owner,String instance,boolean modal,Dimension baseSize)
		throws SkinException
	{
		this(skin,parent,owner,instance,null,modal,baseSize,false);
	}

	/**
	 * Creates an initialized instance of an SkinFrame
	 * using the specified Skin object as the source
	 * the parent frame as the data owner and the name
	 * of the initial instance to display.
	 */
	public SkinDialog(Skin skin,ApplicationCallback parent,String instance,boolean modal,Dimension baseSize)
		throws SkinException
	{
		// A null owner lets Swing use its shared, never-shown owner frame. This is the only
		// constructor that passes centerWindow as true.
		this(skin,parent,null,instance,null,modal,baseSize,true);
	}

	/**
	 * If the dialog was created with <code>SkinDialog()</code>,
	 * this method initializes the skin content.
	 */
	public void initializeSkin(Skin skin,ApplicationCallback parent,String instance,Dimension baseSize)
		throws SkinException
	{
		// A dialog built with SkinDialog() has a null skinWindow until this runs. Calling
		// autoSize, setCallback or getSkin before then throws NullPointerException.
		setupSkin(skin,parent,instance,null,baseSize,true);
	}

	/**
	 * The order matters. The content pane must exist before resizeToContent reads its size, and
	 * centering comes last so it uses the size after autoSize.
	 */
	private void setupSkin(Skin skin,ApplicationCallback parent,String instance,String title,Dimension baseSize,boolean centerWindow)
		throws SkinException
	{
		// Insure that we can run.
		Skin.validateThread();

		// Track the window position mode.
		this.fixedSize = centerWindow;

		// Retrieve the application window.
			applicationFrame = skin.getBridge().getApplicationFrame();

		// Create the skin frame content.
		skinWindow = new SkinWindow(this,skin,parent,instance,title,baseSize);
		setContentPane(skinWindow);
		resizeToContent();

		// Initialize using the application window.
		skinWindow.initialize();

		// Match some values copied from the JFrame.
		getLayeredPane().setOpaque(false);
		getRootPane().setOpaque(false);
		// The window is updated once in non-auto mode here; autoSize below repeats the update in
		// auto mode only if applyAutoSize returns true.
		skinWindow.updateSizedWindow(SkinWindow.getSkinFrame(skinWindow),false,false);

		// Bind the initial compoenet into the window.
		skinWindow.bindDefaultButton(getRootPane(),getContentPane().getComponents());
		autoSize();

		// Center the window on the screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centering runs whatever centerWindow says. It centres horizontally and places the dialog
		// a third of the way down, plus 20 pixels. On a 1280x1024 screen, a 400x300 dialog lands
		// at x = (1280-400)/2 = 440 and y = (1024-300)/3 + 20 = 241 + 20 = 261.
		super.setLocation(				// Invoke parent method!
			(screenSize.width		-
			 super.getSize().width
			) / 2,
			((screenSize.height		-
			  super.getSize().height
			 ) / 3
			) + 20
		);

		// Setup the global key tracker.
		new GlobalKeyHandler(skinWindow,true);

		// Track change notifiers.
		skinWindow.skin.getThemeManager()
					  .registerWindow(this);
	}

	/**
	 * Indicates that the dialog displays
	 * a focus indicator.
	 */
	public boolean showFocus()		{ return true; }

	/**
	 * Relates the border to the content pane.
	 * Incrementally resizes the window to accommodate
	 * any changes created by this operation.
	 */
	public void attachRootBorder(Border border)
	{
		if (getRootPane() != null)
		{
			// Prepare the content.
			skinWindow.resizeComponents();

			// Attach the border.
			getRootPane().setBorder(border);

			// Refine the JDialog size.
			Dimension dialogSize = getSize();
			if ( getRootPane() != null)
			{
				// The dialog grows by the border's insets on top of its current size. With 5-pixel
				// insets on every side, a 400x300 dialog becomes 410x310.
				Insets drawInsets = getRootPane().getInsets();
				dialogSize.width += (drawInsets.left + drawInsets.right);
				dialogSize.height += (drawInsets.top + drawInsets.bottom);
			}

			// Resize the dialog.
			setSize(dialogSize);
		}
	}

	/**
	 * Attaches the shadowed border around the
	 * perimeter of the dialog and makes the
	 * window non-opaque.
	 */
	public void setShadowedBorder()
	{
		// The border is attached and the dialog resized before the window is made non-opaque.
		attachRootBorder(ShadowBorder.getInstance());
		TranslucentTools.getInstance().setWindowOpaque(getWindow(),false);
	}

	/**
	 * If the window has an automatic size,
	 * progressively resizes the content pane
	 * until stabilizing at the correct dimensions.
	 */
	public void autoSize()
	{
		Skin.validateThread();
		// Nothing happens unless applyAutoSize returns true. The second pass lets the layout
		// settle after the first resize. Its result is ignored, so there are never more than two
		// passes.
		if (skinWindow.applyAutoSize()) {
			resizeToContent();
			skinWindow.updateSizedWindow(SkinWindow.getSkinFrame(skinWindow),true,false);
			skinWindow.applyAutoSize();
			resizeToContent();
			skinWindow.updateSizedWindow(SkinWindow.getSkinFrame(skinWindow),true,false);
		}
	}

	/**
	 * Sizes the dialog to match the size
	 * of the current content.
	 */
	private void resizeToContent()
	{
		// Get the border size.
		Dimension borderSize = skinWindow.getBaseSize();
		// The base size is added to the content size. Content of 300x200 with a base of 10x30
		// gives a 310x230 dialog.
		setSize(
			new Dimension(
				skinWindow.getSize().width + borderSize.width,
				skinWindow.getSize().height + borderSize.height
			)
		);
	}

	/**
	 * Sets the current parent for subsidiary pop-up windows.
	 */
	public void setPopupParent(SkinFrame popupParent)		{ this.popupParent			= popupParent; }
	public SkinFrame getPopupParent()						{ return popupParent; }

	// Methods required by SkinFrame.
	public Hashtable<String,String> getStateTable()			{ return stateTable; }
	/**
	 * Equivalent to passing no mouse event, with componentActionsOnly false.
	 */
	public void performAction(InstanceQuery source,String action)		{ performAction(source,action,null,false); }
	public void performAction(InstanceQuery source,String action,MouseEvent mouse)
																{ performAction(source,action,mouse,false); }
	public void performAction(InstanceQuery source,String action,MouseEvent mouse,boolean componentActionsOnly)
	{
		// A null action is ignored. The mouse event is stored on the handler before parsing, so
		// parseAction sees the event for this call.
		if (action != null) {
			actionHandler.setMouseEvent(mouse);
			actionHandler.parseAction(source,action,componentActionsOnly);
		}
	}

	/**
	 * Replaces the parent callback binding
     * with the specified <code>ApplicationCallback</code> instance.
	 */
	protected void setCallback(ApplicationCallback parent)			{ skinWindow.parent = parent; }
	/**
	 * Needs a bound skinWindow; on an uninitialised SkinDialog() this throws NullPointerException.
	 */
	protected ApplicationCallback getCallback()						{ return skinWindow.parent; }

	/**
	 * Returns the SkinWindow object whose
	 * instances can be switched in current
	 * displays.
	 */
	public SkinWindow getSkinContentPane()
		{ return skinWindow; }

	/**
	 * returns the Skin from which this component draws.
	 */
	public Skin getSkin()
		{ return skinWindow.skin; }

	/**
	 * Returns the application frame.
	 */
	public JFrame getFrame()
		{ return applicationFrame; }

	/**
	 * Listeners are cleared first, so none of them hears about the teardown. skinWindow can still
	 * be null if SkinDialog() was never initialised.
	 */
	@Override
	public void dispose()
	{
		// Dispose all resources.
		Skin.validateThread();
		clearListeners();
		if (skinWindow != null) {
			if (skinWindow.skin != null) {
				skinWindow.skin.getThemeManager()
							   .unregisterWindow(this);
			}
			skinWindow.dispose();
		}
		WindowTracker.remove(this);
		super.dispose();
	}

	/**
	 * Returns the reference to this underlying dialog.
	 */
	public Window getWindow()				{ return this; }

	/**
	 * Validates the calling thread before
	 * changing the window title.
	 */
	@Override
	public void setTitle(String title)
	{
		Skin.validateThread();
		super.setTitle(title);
	}

	/**
	 * Sets the title of the dialog.
	 */
	public void setTitleAbsolute(String title)
		{ setTitle(title); }		// Standard title placement.

	/**
	 * Changes the state of the window.  Supports CLOSE only.
	 */
	public void setWindowState(int state)
	{
		Skin.validateThread();
		// Only WINDOW_CLOSE does anything. Every other state is ignored.
		switch (state)
		{
			case WINDOW_CLOSE	:								// Closing the window.
				setVisible(false);								// -> Perform visibility work.
			break;
		}
	}

	/**
	 * Returns the window state.
	 */
	public int getWindowState()
		{ return WINDOW_NORMAL; }

	/**
	 * Every show and hide goes through the listeners, and any of them can veto the change.
	 */
	@Override
	public void setVisible(boolean shown)
	{
		Skin.validateThread();
		if (shown) {
			showSkin();
		} else {
			hideSkin();
		}
	}
	protected void showSkin()
	{
		if (canShow()) {
			skinWindow.updateSizedWindow(
				SkinWindow.getSkinFrame(skinWindow),
				false,
				false
			);
			// Exceptions from the real show are printed and swallowed, so notifyShown still runs
			// even if showing failed.
			AccessController.doPrivileged(new PrivilegedAction<Object>()
				{
					public Object run()
					{
						try
						{
							// SkinDialog.super reaches JDialog's setVisible. Calling
							// this.setVisible would come back into showSkin and recurse.
							SkinDialog.super.setVisible(true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return null;
					}
				}
			);

			notifyShown();
		}
	}
	protected void hideSkin()
	{
		if (canHide()) {
			super.setVisible(false);
			notifyHidden();
		}
	}
	/**
	 * The first listener that returns false vetoes the change. Listeners after it are not asked.
	 */
	private boolean canHide()
	{
		synchronized (skinFrameListeners)
		{
			for (int i = 0; i < skinFrameListeners.size(); i++)
			{
				if (!skinFrameListeners.get(i).windowHide())
					{ return false; }
			}
			return true;
		}
	}
	private void notifyHidden()
	{
		synchronized (skinFrameListeners)
		{
			for (int i = 0; i < skinFrameListeners.size(); i++)
				{ skinFrameListeners.get(i).windowHidden(); }
		}
	}
	private boolean canShow()
	{
		synchronized (skinFrameListeners)
		{
			for (int i = 0; i < skinFrameListeners.size(); i++)
			{
				if (!skinFrameListeners.get(i).windowShow())
					{ return false; }
			}
			return true;
		}
	}
	private void notifyShown()
	{
		synchronized (skinFrameListeners)
		{
			for (int i = 0; i < skinFrameListeners.size(); i++)
				{ skinFrameListeners.get(i).windowShown(); }
		}
	}
	private void clearListeners()
	{
		skinFrameListeners.clear();
	}
	/**
	 * The same listener is never added twice, so no listener is told about the same event more
	 * than once.
	 */
	public void addSkinFrameListener(SkinFrameListener listener)
	{
		if (!skinFrameListeners.contains(listener))
			{ skinFrameListeners.add(listener); }
	}
	public void removeSkinFrameListener(SkinFrameListener listener)
	{
		if (skinFrameListeners.contains(listener))
			{ skinFrameListeners.remove(listener); }
	}
}
