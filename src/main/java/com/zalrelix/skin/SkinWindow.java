package com.zalrelix.skin;

import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public final
class SkinWindow extends JPanel
	implements WindowFocusListener, ComponentListener
	{
    private static final boolean debugEnabled = false;

    private static final String SKIN_PREFIX = "$SKIN/";

    //  Private data members
    //
    // Top-level window template.
    private FrameTemplate template = null;

    // The skin that "owns" this window.
    protected Skin skin = null;

    // The parent of this window.
    protected ApplicationCallback parent = null;

    // The top-level frame or dialog to which this window is attached.
    private SkinFrame skinFrame = null;

    // Title template.
    private FrameTemplate titleTemplate = null;

    // Maps child JPanels to their ApplicationCallbacks.
    private final Hashtable<JPanel, ApplicationCallback> childCallbacks = new Hashtable<JPanel, ApplicationCallback>();

    // The child panels added to this window.
    private final ArrayList<JPanel> children = new ArrayList<JPanel>();

    // Native window handle, 0 if none.
    private int nativeWindowHandle;

    // Size math fields:

    // The extra space taken by the title template's margins.
    private Dimension titleMargin = new Dimension(0, 0);

    // The extra space allocated to the frame border.
    private Dimension frameExtra = new Dimension(0, 0);

    // The size passed to the constructor.
    private Dimension initialSize = new Dimension(0, 0);

    // The inside border of the window (distance from window edge to content
    // area), in the order left, top, right, bottom:
    private int[] borderInsets = { 0, 0, 0, 0 };

    // The offset added to instance sizes to obtain frame sizes.
    private Dimension baseSize = new Dimension(0, 0);

    // The minimum and maximum frame (not window) sizes.
    private Dimension minFrameSize = null;
    private Dimension maxFrameSize = null;

    // The potentially resizeable Swing container.
    private Container sizedContainer = null;

    // List of ExtendLoader objects.
    private ArrayList<ExtendLoader> loaders = new ArrayList<ExtendLoader>();

    // Guards the loader list.
    private LockObject lock = new LockObject();

    // Standard constructor
    public SkinWindow(SkinFrame skinFrame, Skin skin, ApplicationCallback parent,
					  String templateName,
					  final String titleName,
					  Dimension minSize)
		throws SkinException
		{
		Skin.validateThread();
		// Locate the skin.
		if (skin == null)
			throw new SkinException("No skin active: skin==null");

		// Load the top-level window template into memory.
		template = skin.loadFrameTemplate(templateName);
		if (template == null)
			throw new SkinException("Template for '" + templateName + "' not found");

		// Assign the skin, parent and frame.
		this.skin = skin;
		this.parent = parent;
		this.skinFrame = skinFrame;

		// Both fields start from minSize. frameExtra then grows by the border's edge clip in
		// applyTemplate, and initialSize keeps the original value so setSizeable can subtract it
		// out again. That only works if these assignments run before applyTemplate.
		if (minSize != null)
			{
			frameExtra.width  = minSize.width;
			frameExtra.height = minSize.height;
			initialSize.width  = minSize.width;
			initialSize.height = minSize.height;
			}

		// Use a private copy of the template unless it is a singleton.
		if (template.getSingleton() == false)
			template = template.copy();

		// This runs before applyTemplate, which packs the window. AWT refuses setUndecorated once
		// a Frame or Dialog is displayable.
		if (template.getDecorated() == false)
			{
			if (skinFrame instanceof SkinDialog)
				((SkinDialog) skinFrame).setUndecorated(true);
			else if (skinFrame instanceof SkinApplication)
				((SkinApplication) skinFrame).setUndecorated(true);
			}

		// Apply the template.
		final Exception[] failure = new Exception[1];
		AccessController.doPrivileged
			(new PrivilegedAction<Object>()
			{
			public Object run()
				{
				try
					{
					applyTemplate(titleName);
					}
				catch (Exception e)
					{
					e.printStackTrace();
					failure[0] = e;
					}
				return null;
				}
			});
		if (failure[0] != null)
			throw new SkinException("Template '" + templateName + "' could not be applied: " + failure[0]);

		// Listen for size changes of the real window.
		skinFrame.getWindow().addComponentListener(this);

		// Add a focus listener.
		skinFrame.getWindow().addWindowFocusListener(this);
		}

    // Constructor without a title template name.
    public SkinWindow(SkinFrame skinFrame, Skin skin, ApplicationCallback parent, String templateName, Dimension minSize) throws SkinException
	{
    	this(skinFrame, skin, parent, templateName, null, minSize);
	}

    ///////////////////////////////////////////////////////////////////////////
    //  ComponentListener implementation:
    ///////////////////////////////////////////////////////////////////////////

    // Called when the Java window moves:
    public void componentMoved(ComponentEvent e)
    	{
    	}

    // Called when the Java window is made visible:
    public void componentShown(ComponentEvent e)
    	{
    	}

    // Called when the Java window is hidden or closed:
    public void componentHidden(ComponentEvent e)
    	{
    	}

	// Callback fired when the size of the window changes.
    public void componentResized(ComponentEvent e)
    	{
    	updateWindowBounds();
    	}

	///////////////////////////////////////////////////////////////////////////
    //  WindowFocusListener implementation:
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Called when the window gains focus.
     *
     * @param e WindowEvent
     */
    public void windowGainedFocus(WindowEvent e)
    	{
    	if (skin == null)
    		return;
    	skin.performStateAction(skinFrame, "window.focus.gain");
    	repaintButtons(getComponents());
    	}

    /**
     * Called when the window loses focus.  If the focus went to another
     * SkinFrame or to no window at all, the popups of this window are closed,
     * and a popup window is hidden together with its popup parents up to the
     * frame that received the focus.
     *
     * @param e WindowEvent
     */
    public void windowLostFocus(WindowEvent e)
		{
		if (skin == null)
			return;

		// Denote the fact that the window has lost focus, in case any state
		// triggers are monitoring it:
		skin.performStateAction(skinFrame, "window.focus.lose");

		// Determine if the focus went to another SkinFrame or to no window:
		boolean fromSkin = ((e.getOppositeWindow() != null) && !(e.getOppositeWindow() instanceof SkinFrame)) ? false : true;
		if (fromSkin)
			{
			// Close any drop down panes associated with this frame:
			closeAllPopups();

			// If this frame is a popup, close it:
			if ((template != null) && (template.getPopup() == true))
				{
				// Keep this popup open if the focus went to one of its own
				// popups:
				SkinFrame oppositeParent = null;

				// Focus moving to a frame whose popup parent is this frame means a nested popup
				// opened. This window then stays visible, and the button repaint at the end is
				// skipped too.
				if (e.getOppositeWindow() instanceof SkinFrame)
					{
					oppositeParent = (SkinFrame) e.getOppositeWindow();
					if (oppositeParent.getPopupParent() == skinFrame)
						return;
					}

				// Close this window:
				skinFrame.getWindow().setVisible(false);

				// Hide the popup parents up to the frame that received the
				// focus.
				SkinFrame parent = skinFrame.getPopupParent();
				// The walk hides each popup ancestor up to, but not including, the frame that took
				// focus. If that frame is not in the chain, or focus went nowhere, every ancestor
				// is hidden.
				while ((parent != null) && (parent != oppositeParent))
					{
					parent.getWindow().setVisible(false);
					parent = parent.getPopupParent();
					}
				}
			}

		// Repaint the buttons of a dialog:
		repaintButtons(getComponents());
		}

	/**
	 * Update the dimensions of the dialog's invisible pseudo-root pane when
	 * the dialog is resized.
	 */
	private
	void updateWindowBounds()
		{
		// Make one last check for safety:
		if (skinFrame != null)
			{
			// Adjust the size of the resizable window:
			Rectangle bounds = skinFrame.getWindow().getBounds();
			Rectangle adjusted = new Rectangle(bounds);

			// Impose the declared size limits:
			adjusted.width  = Math.max(adjusted.width, minFrameSize.width);
			adjusted.height = Math.max(adjusted.height, minFrameSize.height);
			adjusted.width  = Math.min(adjusted.width, maxFrameSize.width);
			adjusted.height = Math.min(adjusted.height, maxFrameSize.height);

			// Apply the limited bounds if they differ:
			if (!bounds.equals(adjusted))
                sizedContainer.setBounds(adjusted);

			// Make every one of our components aware of the frame size change:
			updateSizedWindow(skinFrame, true, false);

			// Repaint the old bounds immediately:
			paintImmediately(bounds);
			}
		}

	// Returns true if a native window handle has been set.
    public
	boolean hasNativeWindowHandle()
		{
		// Zero marks "no handle", so a real handle of 0 cannot be stored.
		return (nativeWindowHandle != 0);
		}

	public
	int getNativeWindowHandle()
		{
		return nativeWindowHandle;
		}

	public
	void setNativeWindowHandle(int nativeHandle)
		{
		nativeWindowHandle = nativeHandle;
		}

	public
	void clearNativeWindowHandle()
		{
		nativeWindowHandle = 0;
		}

	private
	int evaluateBound(String text, int defBound)
		{
		if (text == null)
			return defBound;
		ComponentBoundsValue adjusted = new ComponentBoundsValue();
		adjusted.setExpression(text);
		return adjusted.computeValue(null, skinFrame, null, false);
		}

	protected
	boolean applyAutoSize()
		{
		Skin.validateThread();
		// -1 means "no auto size". A result of zero or less on one axis keeps the current size on
		// that axis.
		int autoWidth  = evaluateBound(template.getAutoSizeWidth(),  -1);
		int autoHeight = evaluateBound(template.getAutoSizeHeight(), -1);
		if ((autoWidth > 0) || (autoHeight > 0))
			{
			Dimension old = getSize();
			autoWidth  = (autoWidth  > 0) ? autoWidth  : old.width;
			autoHeight = (autoHeight > 0) ? autoHeight : old.height;
			setSize(autoWidth, autoHeight);
			}
		// Returns true if either axis was auto-sized, even when the resulting size equals the old
		// one.
		return ((autoWidth > 0) || (autoHeight > 0));
		}

	public
	Dimension getDefaultFrameSize()
		{
		return new Dimension
			(template.getComponentWidth() + frameExtra.width + titleMargin.width,
			 template.getComponentHeight() + frameExtra.height + titleMargin.height);
		}

	public
	Dimension getMinFrameSize()
		{
		return minFrameSize;
		}

	public
	Dimension getMaxFrameSize()
		{
		return maxFrameSize;
		}

	protected
	Dimension getBaseSize()
		{
		return baseSize;
		}

	public
	void setInstanceSize(String minMaxSet, String size, boolean axis)
		{
		Skin.validateThread();
		try
			{
			// A non-numeric size, or an unrecognised minMaxSet, changes nothing. The axis flag
			// selects width when true and height when false.
			int basic = Integer.parseInt(size);
			if (minMaxSet.equalsIgnoreCase("minimum"))
				{
				if (axis)
					minFrameSize.width  = basic + getBaseSize().width;
				else
					minFrameSize.height = basic + getBaseSize().height;
				}
			else if (minMaxSet.equalsIgnoreCase("maximum"))
				{
				if (axis)
					maxFrameSize.width  = basic + getBaseSize().width;
				else
					maxFrameSize.height = basic + getBaseSize().height;
				}
			else if (minMaxSet.equalsIgnoreCase("set") || minMaxSet.equalsIgnoreCase("grow"))
				{
				// "set" replaces the container dimension and "grow" adds to it. Example: width 400
				// with "grow" 50 gives 450, while "set" 50 gives 50. Unlike minimum and maximum,
				// neither adds baseSize.
				final boolean set = minMaxSet.equalsIgnoreCase("set");
				// Set or grow the bounds of the resizable container.
				Rectangle draftBounds = sizedContainer.getBounds();
				if (axis)
					draftBounds.width  = set ? basic : draftBounds.width  + basic;
				else
					draftBounds.height = set ? basic : draftBounds.height + basic;
				sizedContainer.setBounds(draftBounds);
				// Notify our components and their library objects that the
				// size has changed.
				updateSizedWindow(getSkinFrame(this), true, false);
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	// The instance panel for the component that holds the custom title
	// label.
	private InstancePanel titleContainer = null;

	protected
	void setTitlePanel(InstancePanel pane)
		{
		titleContainer = pane;
		}

	public
	Container getTitleContainer()
		{
		return titleContainer;
		}

	// The instance panel that holds the content.
	private InstancePanel contentPanel = null;

	protected
	void setContentPanel(InstancePanel pane)
		{
		contentPanel = pane;
		}

	public
	Container getContentContainer()
		{
		return contentPanel;
		}

	// Applies a skinned border to this window.
	public
	void setFrameBorder(FrameBorder border)
		{
		Skin.validateThread();
		if (border != null)
			setBorder(new SkinBorder(border));
		}

	public
	void addLoader(String prefix, SkinParser parser)
		{
		try
			{
			// The lock is held during loader registration, and loadBytes holds it for the whole
			// lookup, parser calls included.
			lock.waitForLock();
			loaders.add(new ExtendLoader(prefix, parser));
			}
		finally
			{
			lock.releaseLock();
			}
		}

	public
	byte[] loadBytes(String resourceName)
		{
		try
			{
			lock.waitForLock();
			byte[] bytes = null;
			// Names starting with "$SKIN/" lose the prefix and skip both the extension loaders and
			// the template lookup. They go straight to the skin's own resources.
			if (resourceName.startsWith(SKIN_PREFIX))
				{
				resourceName = resourceName.substring(SKIN_PREFIX.length());
				}
			else
				{
				for (int i = 0; i < loaders.size(); i++)
					{
					ExtendLoader loader = loaders.get(i);
					// A loader matches only on its prefix followed by a dot, and receives the rest
					// of the name. For example, prefix "chat" turns "chat.icon.png" into
					// "icon.png". Loaders are tried in registration order, and the first non-null
					// result wins.
					if (resourceName.startsWith(loader.prefix + "."))
						{
						bytes = loader.parser.loadInstanceBytes(resourceName.substring(loader.prefix.length() + 1));
						if (bytes != null)
							break; // from for()
						}
					}
				// The template's own resources are consulted only if no loader produced bytes.
				if ((bytes == null) && (template != null))
					{
					bytes = SkinParser.loadBytes(template.templateId, template.resourceLoader, resourceName);
					}
				}
			// Fall back to the skin's own resources:
			if (bytes == null)
				{
				// This is the last resort for every name, prefixed or not. A null result here is
				// returned to the caller as is.
				bytes = SkinParser.loadBytes(skin.getJarFile(), null, skin.buildResourcePath(resourceName));
				}
			return bytes;
			}
		finally
			{
			lock.releaseLock();
			}
		}

	@Override
	public
	boolean isOptimizedDrawingEnabled()
		{
		return false;
		}

	protected
	void clipToContent(InstanceQuery reference, Graphics g)
		{
		Skin.validateThread();
		Insets insets = getInsets();
		if (skinFrame == null)
			return;
		int width  = skinFrame.getWindow().getSize().width;
		int height = skinFrame.getWindow().getSize().height;
		Rectangle clip = new Rectangle(insets.left, insets.top,
									   width  - (insets.left + insets.right),
									   height - (insets.top  + insets.bottom));
		// The clip is widened by frameExtra, so painting can reach into the frame border beyond
		// the insets.
		if (frameExtra != null)
			{
			clip.width  += frameExtra.width;
			clip.height += frameExtra.height;
			}
		Rectangle relativeClip = SwingUtilities.convertRectangle(this, clip, reference.getBaseComponent());
		g.clipRect(relativeClip.x, relativeClip.y,
				   relativeClip.width, relativeClip.height);
		}

    /**
     * Perform the simplest substitution possible, searching for the literal
     * string "DIALOG_TITLE" and replacing it with a title provided by the
     * calling program.
     *
     * @param title String
     */
    public
	void setTitle(String title)
		{
		Skin.validateThread();
		if (titleContainer != null)
			{
			Component[] components = titleContainer.getComponents();
			for (int i = 0; i < components.length; i++)
				{
				if (components[i] instanceof InstanceQuery)
					{
					InstanceQuery query = (InstanceQuery) components[i];
					if (query instanceof InstanceLabel)
						{
						InstanceLabel titleLabel = (InstanceLabel) query;
						String newText = Toolbox.replaceAll(titleLabel.getFrameComponent().getText(),
															"DIALOG_TITLE", title);
						// The label is updated only when the substitution actually changed its
						// text.
						if (!newText.equals(titleLabel.getFrameComponent().getText()))
							titleLabel.setText(newText);
						}
					}
				}
			}
		this.skinFrame.setTitle(title);
		}

    public
	void output()
	{
		if (template != null)
			template.output();
	}

	// Helper fired on lookup failure if and only if a valid component was
	// expected.
    private
	void checkFound(Object result, String componentName)
		throws SkinException
		{
		if (result == null)
			throw new SkinException("Component not found: " + componentName);
		}


	// Template search routine.  Returns the FrameComponent describing the
	// indicated component.
	public
	FrameComponent findTemplateComponent(String componentName, boolean required)
		throws SkinException
		{
		FrameComponent result = template.findComponentById(componentName);
		if (required)
			checkFound(result, componentName);
		return result;
		}

	// Template search routine overload: Unsafe (no exception generator).
	public
	FrameComponent findTemplateComponent(String componentName)
		{
		try
			{
			return findTemplateComponent(componentName, false);
			}
		catch (SkinException e)
			{
			return null;
			}
		}

	// Recursive search routine.  Returns the root Java control describing the
	// indicated root component.  Returns null only if the component could not
	// be found.
	private
	InstanceQuery findById(Component[] components, String componentName, boolean required)
		throws SkinException
		{
		Skin.validateThread();
		// Search through all components at the current depth for a match:
		InstanceQuery lower = null;
		for (int i = 0; i < components.length; i++)
			{
			// Does this component wrap a library object?
			if (components[i] instanceof InstanceQuery)
				{
				// Grab the object, producing a pointer to an object that
				// implements the InstanceQuery interface.
				InstanceQuery object = (InstanceQuery) components[i];
				// Special case:  If this is a Scroll Pane, don't use that instance; return
				// the actual viewport object:
				if (object instanceof InstanceScrollPane)
					{
					InstanceScrollPane scroller = (InstanceScrollPane) object;
					// Scroll panes are matched by their view, not by themselves. The loop still
					// recurses into the scroll pane as a container afterwards.
					if ((scroller.getViewport().getView() != null) &&
					   (scroller.getViewport().getView() instanceof InstanceQuery))
						object = (InstanceQuery) (scroller.getViewport().getView());
					}
				// Does this component wrap the indicated object?
				String objectName = object.getFrameComponent().getID();
				if ((objectName != null) && objectName.equals(componentName))
					return object;
				}
			// This component shouldn't be examined further, unless it's a
			// container.
			if (components[i] instanceof Container)
				{
				// Nested searches never throw, so a required lookup fails once, at the outermost
				// level, after the whole tree is searched.
				lower = findById(((Container) components[i]).getComponents(), componentName, false);
				if (lower != null)
					return lower;
				}
			}
		// Not found in this subtree; if a target was required, trigger an
		// exception:
		if (required)
			checkFound(null, componentName);
		return null;
		}

	/**
     * Attempts to retrieve the named instance object.  Does not throw a fault
     * if the object cannot be found.
     *
     * @param components Component[]
     * @param componentName String
     * @return InstanceQuery
     */
    protected
	InstanceQuery findByIdQuiet(Component[] components, String componentName)
		{
		try
			{
			return findById(components, componentName, false);
			}
		catch (SkinException e)
			{
			return null;
			}
		}

	//  Recursive search routine --- Locate a child Swing component by name, and require
	//                               the object found to be of the class indicated.
	public
	<T> T findComponent(String componentName, Class<T> instanceClass, boolean required)
		throws SkinException
		{
		InstanceQuery result = findComponent(componentName, required);
		// This is an exact class match, so subclasses of instanceClass are rejected. A required
		// lookup throws both when nothing is found and when the class differs.
		if ((result != null) && (result.getClass() == instanceClass))
			return instanceClass.cast(result);
		else
			if (required)
				checkFound(null, componentName);
		return null;
		}

	// Recursive search routine --- Locate a child Swing component by name, and
	// require the object found to be of the class indicated.  Does not
	// trigger an exception.
	public
	<T> T findComponent(String componentName, Class<T> instanceClass)
		{
		try
			{
			return findComponent(componentName, instanceClass, false);
			}
		catch (SkinException e)
			{
			return null;
			}
		}

	//	Recursive search routine --- Locate a child Swing component by name.
	public
	InstanceQuery findComponent(String componentName, boolean required)
		throws SkinException
		{
		return findById(getComponents(), componentName, required);
		}

	//	Recursive search routine --- Locate a child Swing component by name.  Do
	//  not generate a fault.
	public
	InstanceQuery findComponent(String componentName)
		{
		try
			{
			return findById(getComponents(), componentName, false);
			}
		catch (SkinException e)
			{
			return null;
			}
		}

	//	Recursive search routine.  Collects every InstanceQuery with the given
	//  subskin id into the list passed by the caller.
	private
	void collectBySsid(Component[] components, String ssid, ArrayList<InstanceQuery> collection)
		{
		Skin.validateThread();
		// Search through all components at the current depth for a match:
		for (int i = 0; i < components.length; i++)
			{
			// Does this component wrap a library object?
			if (components[i] instanceof InstanceQuery)
				{
				// Grab the object, producing a pointer to an object that
				// implements the InstanceQuery interface.
				InstanceQuery object = (InstanceQuery) components[i];
				// Special case:  If this is a Scroll Pane, don't use that instance; return
				// the actual viewport object:
				if (object instanceof InstanceScrollPane)
					{
					InstanceScrollPane scroller = (InstanceScrollPane) object;
					if ((scroller.getViewport().getView() != null) &&
					   (scroller.getViewport().getView() instanceof InstanceQuery))
						{
						object = (InstanceQuery) (scroller.getViewport().getView());
						}
					}
				// Does this component wrap the indicated object?
				String objectSSID = object.getFrameComponent().getSSID();
				if ((objectSSID != null) && objectSSID.equals(ssid))
					collection.add(object);
				}
			// This component shouldn't be examined, unless it's a container.
			if (components[i] instanceof Container)
				collectBySsid(((Container) components[i]).getComponents(), ssid, collection);
			}
		}

	// Special purpose method that uses the subskin name to locate a list of
	// InstanceQuery objects.
	public
	void findSubskinComponent(String ssid, ArrayList<InstanceQuery> collection)
		{
		collectBySsid(getComponents(), ssid, collection);
		}

	// Recursive search routine--find a component by its tag.
	private
	InstanceQuery findByTag(Component[] components, String tag)
		{
		Skin.validateThread();
		// Search through all components at the current depth for a match:
		for (int i = 0; i < components.length; i++)
			{
			// Does this component wrap a library object?
			if (components[i] instanceof InstanceQuery)
				{
				// Grab the object, producing a pointer to an object that
				// implements the InstanceQuery interface.
				InstanceQuery object = (InstanceQuery) components[i];
				// Special case:  If this is a Scroll Pane, don't use that instance; return
				// the actual viewport object:
				if (object instanceof InstanceScrollPane)
					{
					InstanceScrollPane scroller = (InstanceScrollPane) object;
					if ((scroller.getViewport().getView() != null) &&
					   (scroller.getViewport().getView() instanceof InstanceQuery))
						object = (InstanceQuery) (scroller.getViewport().getView());
					}
				// Does this component wrap the indicated object?
				String objectTag = object.getFrameComponent().getTag();
				if ((objectTag != null) && objectTag.equals(tag))
					return object;
				}
			// This component shouldn't be examined, unless it's a container:
			if (components[i] instanceof Container)
				{
				InstanceQuery result = findByTag(((Container) components[i]).getComponents(), tag);
				if (result != null)
					return result;
				}
			}
		return null;
		}

	public
	InstanceQuery findTaggedComponent(String tag)
		{
		return findByTag(getComponents(), tag);
		}

	public static
	SkinFrame getSkinFrame(Component component)
		{
		Skin.validateThread();
		Container parent = component.getParent();
		while (parent != null)
			{
			if (parent instanceof SkinFrame)
				return (SkinFrame) parent;
			else
				parent = parent.getParent();
			}
		return null;
		}

	// Optionally closes all instance components in the given tree and removes
	// their state triggers.
	protected
	void releaseComponents(Component[] components, boolean sendReset)
		{
		Skin.validateThread();
		for (int i = 0; (components != null) && (i < components.length); i++)
			{
			if (components[i] instanceof InstanceQuery)
				{
				InstanceQuery query = (InstanceQuery) components[i];
				if (sendReset)
					query.close();
				skin.removeStateTriggers(query);
				}
			if (components[i] instanceof Container)
				releaseComponents(((Container) components[i]).getComponents(), sendReset);
			}
		}

	//	Close and dispose callback, notifying the Java peers that the Java
	//  panel is about to be destroyed.
	public
	void dispose()
		{
		// Nulling skin and skinFrame at the end makes a second dispose do nothing.
		if ((skin != null) && (skinFrame != null))
			{
			// Issue a close action:
			skin.performStateAction(skinFrame, "window.close");

			// Traverse the component tree, closing the components and
			// removing their state triggers.
			releaseComponents(getComponents(), true);
			// Runs after every component's triggers are removed, so triggers left without an owner
			// are also cleared.
			skin.removeOrphanTriggers();

			// Unregister the window from the Skin Windows bridge:
			if (skinFrame instanceof SkinDialog)
				{
				SkinDialog dialog = (SkinDialog) skinFrame;
				skin.getBridge().unregisterWindow(dialog, this);
				}
			else if (skinFrame instanceof SkinApplication)
				{
				skin.getBridge().unregisterWindow(skinFrame.getFrame(), this);
				}

			skinFrame.getWindow().removeComponentListener(this);
			skinFrame.getWindow().removeWindowFocusListener(this);

			childCallbacks.clear();
			children.clear();
			parent = null;
			template = null;
			skin = null;
			skinFrame = null;
			titleTemplate = null;
			nativeWindowHandle = 0;
			}
		}

	//	Resets the state of all instance components in the given tree.
	protected
	void resetComponents(Component[] components)
		{
		Skin.validateThread();
		for (int i = 0; i < components.length; i++)
			{
			if (components[i] instanceof InstanceQuery)
				((InstanceQuery) components[i]).resetState();
			if (components[i] instanceof Container)
				resetComponents(((Container) components[i]).getComponents());
			}
		}

	public
	void resetState()
		{
		resetComponents(getComponents());
		}

	//	Recursive search routine, looking for the first focusable Java object
	//  at this depth before descending into the children.
	protected
	Component findFocusable(Component[] components)
		{
		// Every component at one depth is checked before any is descended into, so a focusable
		// sibling wins over a deeper component.
		Skin.validateThread();
		for (int i = 0; i < components.length; i++)
			if (components[i].isFocusable() == true)
				return components[i];
		for (int i = 0; i < components.length; i++)
			{
			if (!(components[i] instanceof Container))
				continue;
			Component result = findFocusable(((Container) components[i]).getComponents());
			if (result != null)
				return result;
			}
		return null;
		}

    // Recursive search routine, looking for the button marked as default and
    // designating it the default button of the root pane.
    protected static
	boolean bindDefaultButton(JRootPane root, Component[] components)
		{
		Skin.validateThread();
		for (int i = 0; i < components.length; i++)
			{
			if (components[i] instanceof InstanceQuery)
				{
				InstanceQuery query = (InstanceQuery) components[i];
				// The first default button in depth-first order becomes the root pane's default,
				// and the search stops there.
				if ((query instanceof InstanceButton) &&
					 ((InstanceButton) query).getDefault())
					{
					root.setDefaultButton((JButton) query.getBaseComponent());
					return true;
					}
				}
			if ((components[i] instanceof Container) &&
			   (bindDefaultButton(root, ((Container) components[i]).getComponents()) == true))
				return true;
			}
		return false;
		}



	//	Adds the state triggers of all instance components in the given tree
	//  to the skin.
	protected
	void bindComponents(Component[] components)
		throws SkinException
		{
		Skin.validateThread();
		for (int i = 0; i < components.length; i++)
			{
			if (components[i] instanceof InstanceQuery)
				{
				// Add the state triggers for this component:
				InstanceQuery query = (InstanceQuery) components[i];
				query.getFrameComponent().addStateTriggers(skin, query);
				}
			if (components[i] instanceof Container)
				bindComponents(((Container) components[i]).getComponents());
			}
		}

	// Template initialization callback, creating all of the Swing objects and
	// initializing them.
	protected
	void initialize()
		throws SkinException
		{
		Skin.validateThread();
		// Realize the top-level template.
		template.realizeTemplate(skinFrame, titleTemplate, borderInsets, this);
		// This follows realizeTemplate so the components exist for setTitle and bindComponents to
		// walk.
		if (template.getTitleText() != null)
			setTitle(template.getTitleText());
		// Run a binder routine that links each component to its state
		// triggers.
		bindComponents(getComponents());

		// Sync up the frame state:
		skin.synchronizeFrameState(skinFrame);

		// Dispatch a generic window initialization event:
		skin.performStateAction(skinFrame, "window.initialize");
		}


	//	Returns a list of all child ApplicationCallback objects aggregated by this
	//  library window.  If this host has no child panels registered, a valid list
	//  of size 0 is always returned.  This list always represents a snapshot
	//  of the state of the list of child objects.  If a child is added or
	//  subtracted after this call returns, the data must be re-queried.
	public
	ApplicationCallback[] getChildCallbacks()
		{
		// The result is a snapshot. Later additions or removals of children do not change the
		// returned array.
		ApplicationCallback[] result;
		int index = 0;
		synchronized (childCallbacks)
			{
			result = new ApplicationCallback[childCallbacks.size()];
			Enumeration resultEnum = childCallbacks.elements();
			while (resultEnum.hasMoreElements())
				{
				result[index++] = (ApplicationCallback) resultEnum.nextElement();
				}
			}
		return result;
		}

	//  Reverse query routine, finding the application callbacks associated
	//  with the panel that contains this widget.
	public
	ApplicationCallback findInstanceCallback(InstanceQuery query)
		{
		// Search the child panel that contains the component.
		if (query != null)
			{
			synchronized (childCallbacks)
				{
				Enumeration panels = childCallbacks.keys();
				while (panels.hasMoreElements())
					{
					JPanel panel = (JPanel) panels.nextElement();
					// Returns the first panel that contains the component, in the Hashtable's
					// enumeration order, which is not insertion order.
					if (panel.isAncestorOf(query.getBaseComponent()) == true)
						return childCallbacks.get(panel);
					}
				}
			}
		return null;
		}

    // Determines if the component lies inside any SkinWindow.
    private
	boolean isInsideSkinWindow(Component start)
		{
		Component current = start;
		while (current != null)
			{
			if (current instanceof SkinWindow)
				return true;
			current = current.getParent();
			}
		return false;
		}

    // Dispose all children that no longer lie inside any SkinWindow.
    private
	void disposeOrphanChildren()
		{
		// The children are copied to an array first, because disposeChild removes entries from the
		// list while this loop runs.
		JPanel[] preScanChildren = new JPanel[children.size()];
		children.toArray(preScanChildren);

		for (int i = 0; i < preScanChildren.length; i++)
			if (isInsideSkinWindow(preScanChildren[i]) == false)
				disposeChild(preScanChildren[i]);
                    }

	// Worker routine.
	private
	void removeChildPanel(JPanel child)
		{
		Skin.validateThread();
		try
			{
			// Components are closed and their triggers removed before the panel leaves the tree,
			// while they can still be reached through it.
			releaseComponents(child.getComponents(), true);

			// Detach the panel from the parent:
			if (child.getParent() != null)
				child.getParent().remove(child);

			// Remove this child Swing container from list(s):
			children.remove(child);
			childCallbacks.remove(child);
			skin.removeOrphanTriggers();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	// Disposes the child panel and any children left outside a SkinWindow.
	public
	void disposeChild(JPanel panel)
		{
		// Dispose this panel and all of its children.
		removeChildPanel(panel);
		// Find all children that no longer lie inside a SkinWindow and
		// dispose them.
		disposeOrphanChildren();
		}

	//  Releases the components of a child panel and either detaches the panel
	//  or empties it.
	public
	boolean removeChild(JPanel child, boolean detach)
		{
		Skin.validateThread();
		try
			{
			// With detach false, the panel is emptied but stays in the children list. Only its
			// callback mapping is removed.
			releaseComponents(child.getComponents(), true);
			// Detach the panel from the parent:
			if (detach)
				{
				if (child.getParent() != null)
					child.getParent().remove(child);
                // Remove this child Swing container from list(s):
				children.remove(child);
				}
			else
				child.removeAll();
			childCallbacks.remove(child);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return false;
			}
		return true;
		}

	/**
	 * An instance field, so the result set by the runner is still readable after invokeAndWait
	 * returns. Each run resets it to true first.
	 */
	private boolean addSucceeded = true;

	//	Adds a child Swing application panel to the instance panel indicated,
	//  registering its callback if one is given.
	public
	boolean addChild(final String templateName, final ApplicationCallback callback,
					 final JPanel child, final int index)
		throws SkinException
		{
		// The template is realized on the Swing thread; the caller waits for
		// it to finish.
		final class addRunner implements Runnable
			{
			public
			void run()
				{
				try
					{
					// Load the child template.
					addSucceeded = true;

					FrameTemplate childTemplate = skin.loadFrameTemplate(templateName);
					// Each index gets its own copy of the child template.
					if (childTemplate != null)
						childTemplate = childTemplate.copyForIndex(index);
					if (childTemplate == null)
						throw new SkinException("Template for '" + templateName + "' not found");

					// Remove the old layout and accept the new one: The new
					// component is laid out within the area reserved for it:
					child.setLayout(null);

					// Realize the template.
					childTemplate.realizeTemplate(skinFrame, null, null, child);

					// Run a binder routine that links each component to its
					// state triggers.
					bindComponents(child.getComponents());

					// Set the correct height, width, and position on the host
					// parent.
					updateSizedWindow(getSkinFrame(SkinWindow.this), false, false);

					// Sync up the frame state:
					skin.synchronizeFrameState(skinFrame);

					// Record the child panel and its callback:
					if (children.contains(child) == false)
						children.add(child);
					// contains() searches the values, so a callback already registered for another
					// panel is not registered again. Each callback maps to at most one panel.
					if ((callback != null && childCallbacks.contains(callback) == false))
						childCallbacks.put(child, callback);
					}
				catch (Throwable t)
					{
					t.printStackTrace();
					addSucceeded = false;
					}
				}
			}

		// Run the handler on the Swing thread and wait for it:
		Toolbox.invokeAndWait(new addRunner());

		return addSucceeded;
		}

	//	Lays out all instance components in the given tree.
	private
	void layoutComponents(Component[] components)
		{
		for (int i = 0; i < components.length; i++)
			{
			if (components[i] instanceof InstanceQuery)
				{
				InstanceQuery query = (InstanceQuery) components[i];
				// Skin-bounded components are positioned by the skin.
				if ((query.getFrameComponent()).isSkinBounded() == true)
					query.setInstanceBounds(skinFrame);
				else
					query.getBaseComponent().invalidate();
				}
			if (components[i] instanceof Container)
				{
				Container container = (Container) components[i];
				// This is a resizable component.
				if (container.getLayout() != null)
					container.validate(); // Force another validate() cycle.
				layoutComponents(((Container) components[i]).getComponents());
				if (container.getLayout() != null)
					container.validate();
				}
			}
		}

	/**
     * Lays out the components of this container, validating it first if
     * requested.
     */
    public
	void resizeComponents(Container parent, boolean reset)
		{
		Skin.validateThread();
		if (reset)
			parent.validate();
		layoutComponents(parent.getComponents());
		}

	public
	void resizeComponents(Container parent)
		{
		resizeComponents(parent, true);
		}

	// Component callback, fired to invoke relayout when a top-level frame
	// entity is resized.
	public
	void resizeComponents()
		{
		Skin.validateThread();
		// (1) Get a pointer to the current top-level component, and update
		//     the size instantly:
		if (skinFrame == null)
			return; // Leaking event.
		Dimension size = skinFrame.getWindow().getSize();
		// (2) If this component is a moving pseudo-root component, reduce the
		//     size of it to correct for the border:
		if (getRootPane() != null)
			{
			Insets insets = getRootPane().getInsets();
			size.width  -= (insets.left + insets.right);
			size.height -= (insets.top  + insets.bottom);
			}
		// (3) Walk upwards from the branch point in the subtree, adjusting the
		//     actual bounds of the branch component as we go:
		Container current = this;
		while (current != null && current != skinFrame)
			{
			// The root pane is given the full window size. Every other container between here and
			// the frame gets the size reduced by the root pane's insets.
			current.setSize((current == getRootPane() ? skinFrame.getWindow().getSize() : size));
			current.invalidate();
			current = current.getParent();
			}
		// (4) At this point, the size of this branch is known.  Force all
		//     instances to alter their positions and margins relative to the
		//     new extent (without forcing a revalidation).
		resizeComponents(this, false);
		}


	// Repaints all instance buttons in the given tree if this window is a
	// dialog.
	private
	void repaintButtons(Component[] components)
		{
		Skin.validateThread();
		if (skinFrame instanceof SkinDialog)
	  		{
			for (int i = 0; i < components.length; i++)
				{
				// Is is a button?
				if (components[i] instanceof InstanceButton)
					components[i].repaint();
				// Is it a container?
				if (components[i] instanceof Container)
					repaintButtons(((Container) components[i]).getComponents());
				}
			}
		}

	// Hides all visible combo box popups and stops all tree editing in this
	// window.
	public
	boolean closeAllPopups()
		{
		return hidePopups(getComponents());
		}

	private
	boolean hidePopups(Component[] components)
		{
		Skin.validateThread();
		boolean acting = false;
		for (int i = 0; i < components.length; i++)
			{
			// Hide visible combo box popups:
			if (components[i] instanceof InstanceComboBox)
				{
				InstanceComboBox combo = (InstanceComboBox) components[i];
				if (combo.isPopupVisible())
					{
					combo.hidePopup();
					acting = true;
					}
				}
			// Or, scan for in-place editors:
			if (components[i] instanceof InstanceTree)
				{
				InstanceTree tree = (InstanceTree) components[i];
				if (tree.isEditing())
					{
					tree.stopEditing();
					acting = true;
					}
				}
			// Recurse into containers:
			if (components[i] instanceof Container)
				if (hidePopups(((Container) components[i]).getComponents()))
					acting = true;
			}
		// True if any combo box popup was hidden or any tree edit was stopped, anywhere in the
		// tree.
		return acting;
		}

	//	Compute the inside border of the window (distance from window edge to
	//  content area), in the order left, top, right, bottom:
	private
	void computeBorderInsets(Window window, Container contentPane, int[] insets)
		{
		// Pack the window so that the content area reports its real bounds:
		Rectangle originalBounds = window.getBounds();
		// pack() resizes the window so the content pane reports its real position. The original
		// bounds are saved first and restored afterwards. Without the restore, the window would
		// keep its packed size.
		window.pack();

		Rectangle newBounds = window.getBounds();
		Rectangle contentBounds = SwingUtilities.convertRectangle
			(contentPane, contentPane.getBounds(), window);

		insets[SkinBorder.EDGE_LEFT] = contentBounds.x;
		insets[SkinBorder.EDGE_TOP] = contentBounds.y;
		// The right and bottom insets are whatever the window has left over past the content area.
		// Example: window width 400, content x 5 and content width 388 give a right inset of 400 -
		// 393 = 7.
		insets[SkinBorder.EDGE_RIGHT] = (newBounds.width  - (contentBounds.x + contentBounds.width ));
		insets[SkinBorder.EDGE_BOTTOM] = (newBounds.height - (contentBounds.y + contentBounds.height));

		// Restore the dialog's correct size.
		window.setBounds(originalBounds);
		}

	 // Applies the template to all sections of the frame, including the
	 // top-level frame and any of its subentities.
	 private
	 void applyTemplate(String styleName)
		throws Exception
		{
		Skin.validateThread();
		// Start from the top-level template's border, background and region.
		FrameBorder border = null;
		String borderName  = template.getBorder();
		Color background   = template.getBackground();
		SkinRegion region  = template.getSkinRegion();

		// If the user claims a custom nonclient area, load the title template.
		if (styleName == null)
			styleName = template.getTitle();

		if (styleName != null)
			{
			titleTemplate = skin.loadFrameTemplate(styleName);
			if (titleTemplate == null)
				{
				// If the named title template is missing, "Default.Title" is tried before failing.
				titleTemplate = skin.loadFrameTemplate("Default.Title");
				if (titleTemplate == null)
					throw new SkinException("Template for '" + template.getTitle() + "' not found");
				}

			// If the parent did not define a customized region, use the
			// title template's region:
			if (region == null)
				template.setSkinRegion(titleTemplate.getSkinRegion());

			// ...so do the same job for the background colors and window
			// frame:
			borderName = titleTemplate.getBorder();
			background = titleTemplate.getBackground();
			int[] margins = titleTemplate.getMargins();
			// Margins come in the order left, top, right, bottom. The left and right margins add
			// to the width, the top and bottom to the height.
			titleMargin.width  = margins[SkinBorder.EDGE_LEFT] + margins[SkinBorder.EDGE_RIGHT];
			titleMargin.height = margins[SkinBorder.EDGE_TOP] + margins[SkinBorder.EDGE_BOTTOM];
			}

		// Calculate the frame resize insets.
		border = skin.findBorder(borderName);
		if (border != null)
			{
			int[] edgeClip = border.getEdgeClip();
			// This adds to the minSize already stored in frameExtra. Running applyTemplate twice
			// would count the edge clip twice.
			frameExtra.width  += (edgeClip[SkinBorder.EDGE_LEFT] + edgeClip[SkinBorder.EDGE_RIGHT]);
			frameExtra.height += (edgeClip[SkinBorder.EDGE_TOP] + edgeClip[SkinBorder.EDGE_BOTTOM]);
			}


		// Set the top-level frame size initially.
		setSize(new Dimension((template.getComponentWidth() + frameExtra.width + titleMargin.width),
							   (template.getComponentHeight() + frameExtra.height + titleMargin.height)));

		// Adjust for the size the containers will occupy:
		setFrameBorder(border);
		setBackground(background);
		setOpaque(true);
		setLayout(null);
		if (skinFrame instanceof SkinDialog)
			{
			SkinDialog dialog = (SkinDialog) skinFrame;
			skin.getBridge().registerWindow(dialog, this);
			((SkinDialog) skinFrame).setBackground(background);
			}
		else if (skinFrame instanceof SkinApplication)
			{
			JFrame frame = skinFrame.getFrame();
			skin.getBridge().registerWindow(frame, this);
			((SkinApplication) skinFrame).setBackground(background);
			}
		setSizeable((template.getSizeable()),
					template.getMinWidth(), template.getMinHeight(),
					template.getMaxWidth(), template.getMaxHeight());

		}

	//  Sets whether the user can resize the dialog's dimensions.  Calculates and sets the minimum and
	//  maximum frame sizes from the template.
    public
	void setSizeable(boolean sizeable)
		{
		setSizeable(sizeable,
					template.getMinWidth(), template.getMinHeight(),
				    template.getMaxWidth(), template.getMaxHeight());
		}

    //  Sets whether the user can resize the dialog's dimensions.  Calculates and sets the minimum and
	//  maximum frame sizes.
    public
    void setSizeable(boolean sizeable, int minWidth, int minHeight, int maxWidth, int maxHeight)
		{
		// Set relevant sizing attributes:
		if (skinFrame instanceof SkinDialog)
			{
			SkinDialog dialog = (SkinDialog) skinFrame;
			dialog.setResizable(sizeable);
			computeBorderInsets(dialog, dialog.getContentPane(), borderInsets);
			}
		else if (skinFrame instanceof SkinApplication)
			{
			JFrame frame = skinFrame.getFrame();
			frame.setResizable(sizeable);
			computeBorderInsets(frame, frame.getContentPane(), borderInsets);
			}

		// Start from the requested minimum and maximum sizes:
		Dimension maxSize = new Dimension(maxWidth, maxHeight);
		Dimension minSize = new Dimension(minWidth, minHeight);

		// baseSize is the offset from an instance (content) size to a frame size. It is the
		// frame's edge clip plus the title margins plus the native border insets. frameExtra was
		// seeded with the constructor's minSize, so subtracting initialSize leaves only the edge
		// clip. Example: minSize width 20 and edge clip 4+4 give frameExtra.width 28. Title
		// margins 3+3 add 6, and initialSize takes away 20, leaving 14. Border insets of 3+3 bring
		// baseSize.width to 20.
		baseSize = new Dimension((frameExtra.width  + titleMargin.width - initialSize.width),
								 (frameExtra.height + titleMargin.height - initialSize.height));

		// The requested limits are instance sizes, so they get the same offset as baseSize. With
		// the example above, a template minimum width of 300 becomes a minFrameSize width of 320.
		minSize.width  += (frameExtra.width  + titleMargin.width - initialSize.width);
		maxSize.width  += (frameExtra.width  + titleMargin.width - initialSize.width);
		minSize.height += (frameExtra.height + titleMargin.height - initialSize.height);
		maxSize.height += (frameExtra.height + titleMargin.height - initialSize.height);

		int newWidth  = borderInsets[SkinBorder.EDGE_LEFT] + borderInsets[SkinBorder.EDGE_RIGHT];
		int newHeight = borderInsets[SkinBorder.EDGE_TOP] + borderInsets[SkinBorder.EDGE_BOTTOM];

		minSize.width  += newWidth;
		maxSize.width  += newWidth;
		minSize.height += newHeight;
		maxSize.height += newHeight;

		baseSize.width  += newWidth;
		baseSize.height += newHeight;

		// Finally, set the absolute sizing bounds into place:
		this.minFrameSize = minSize;
		this.maxFrameSize = maxSize;

		// Set the saved container reference that can be resized:
		sizedContainer = (skinFrame instanceof SkinDialog ?
										((Container) skinFrame) :
										skinFrame.getFrame());

		// Apply the window region for the current size.
		applyRegion(getSize().width, getSize().height);

		}

	// Draw a background image if this window was themed with one.
    @Override
    protected
	void paintComponent(Graphics g)
		{
		Skin.validateThread();
		ImageIcon background = null;

		// Prefer the title template's background over the window template's:
		FrameTemplate parentTemplate = (titleTemplate != null ? titleTemplate : template);

		// Apply a background image if this frame has one.
		if (parentTemplate != null)
			{
			background = parentTemplate.getBackgroundImage();
			if (background != null)
				{
				Rectangle bounds = getBounds();
				if (!parentTemplate.getBackgroundImageTiled())
					{
					// Paint the image stretched across the container's area.
					g.drawImage(background.getImage(),
								0, 0, bounds.width, bounds.height,
								0, 0, background.getIconWidth(), background.getIconHeight(), null);
					}
				else
					{
					// Tiles start at the origin and repeat until they cover the bounds. The last
					// row and column may extend past the edge. Example: a 100x40 area with a 32x32
					// image gives 4 columns and 2 rows.
					for (int y = 0; y < bounds.height; y += background.getIconHeight())
						{
						for (int x = 0; x < bounds.width; x += background.getIconWidth())
							{
							// Tile the image across the container's area.
							g.drawImage(background.getImage(),
									    x, y, x + background.getIconWidth(), y + background.getIconHeight(),
									    0, 0, background.getIconWidth(), background.getIconHeight(), null);
							}
						}
					}
				}
			}
		// When an image was drawn, the default background fill is skipped, so the image alone
		// covers the area.
		if (background == null)
			super.paintComponent(g);
		}

    /** Applies the template's window region, if any, calculated for the given size. */
	private
	void applyRegion(int newWidth, int newHeight)
		{
		// If this is a style with a custom region, update it:
		if (template != null)
			{
			SkinRegion region     = template.getSkinRegion();
			// An empty region is not applied, so the window keeps its current shape.
			if ((region != null) && (!region.isEmpty()))
				{
				// Calculate and set the region for this window:
				skin.
				 getBridge().
					setWindowRegion(this, region.calculate(newWidth, newHeight));
				}
			}
		}

	// Set the screen region for this window, if any.
	public
	void updateRegion()
		{
		Skin.validateThread();
		if (skinFrame != null)
			{
			Window window = skinFrame.getWindow();
			applyRegion(window.getSize().width, window.getSize().height);
			}
		}

	public static
	void updateSizedWindow(SkinFrame root, boolean queueAWTEvent, boolean redrawAll)
		{
		Skin.validateThread();
		// (0) Prevent accidental operation:
		if (root == null)
			return;

		// (1) Dispatch a recursive resize operation down the container tree:
		if (root.getSkinContentPane() == null)
			return;
		// Components are resized before the region is recalculated, because the region depends on
		// the new window size.
		root.getSkinContentPane().resizeComponents();
		// (2) Update the window region if requested:
		if (queueAWTEvent)
			root.getSkinContentPane().updateRegion();
		// The whole window is repainted only on request, with no repaint otherwise.
		if (redrawAll)
			root.getWindow().repaint();
		}

	// Inner class: Extension loader:
    private class ExtendLoader
		{
		private String prefix;
		private SkinParser parser;

	public
	ExtendLoader(String aName, SkinParser aParser)
		{
		prefix = aName;
		parser = aParser;
		}
		}
	}
