package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
  * A frame template.  It holds the template ID, source location, dimensions,
  * a list of instance components and further frame settings.
  *
  * When a template is realized, its instance components are realized based on the attributes.
  */
public class FrameTemplate implements Cloneable
{
	// Attributes
	private String		name						= "";

	/**
	 * Margins are indexed left, top, right, bottom (0 to 3). setMargin with any other side index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int[]		margins						= { 0, 0, 0, 0 };

	private int			componentWidth				= 100;
	private int			componentHeight				= 100;
	private String		border						= null;

	private Color		background					= Color.GRAY;
	private Color		frameBackground				= Color.GRAY;
	private String		title						= null;
	private String		titleText					= null;

	private boolean		sizeable					= false;
	/**
	 * Min and max sizes are mutated in place by their setters, so every clone that shares these
	 * objects sees the change.
	 */
	private Dimension	minSize						= new Dimension(32, 32);
	private Dimension	maxSize						= new Dimension(10000, 10000);

	private SkinRegion	skinRegion					= null;

	private boolean		dynamicSizing				= true;
	private boolean		singleton					= true;
	private boolean		popup						= false;
	private boolean		decorated					= true;

	private boolean		controlPane					= false;
	private int			accessible					= 0xffff;
	private String		controlPath					= null;
	private ImageIcon	controlImage				= null;

	// The list of links
	private ArrayList<String>	links	= new ArrayList<String>();

	// The list of components
	protected ArrayList<FrameComponent>	components	= new ArrayList<FrameComponent>();

	// The template ID, location, source and repeat flag
	protected String	templateId					= null;
	protected String	location					= null;
	protected String	source						= null;
	protected boolean	repeatable					= false;

	// Our template resource loader
	protected SkinResourceLoader resourceLoader		= null;

	// Background image additions
	private ImageIcon backgroundImage				= null;
	private boolean backgroundImageTiled			= false;

	// Auto size settings
	private String autoSizeWidth					= null;
	private String autoSizeHeight					= null;

	/**
	  * Creates a frame template holding the constructional settings.
	  *
	  * @param id The ID for this template
	  * @param loader The template resource loader for this frame
	  * @param location The template location
	  * @param src The template source
	  * @param repeatable If true, this frame template can be copied per index
	  */
	public FrameTemplate(String id, SkinResourceLoader loader, String location, String src, boolean repeatable)
	{
		this.templateId = id;
		this.resourceLoader = loader;
		this.location = location;
		this.source = src;
		this.repeatable = repeatable;
	}

	/**
	  * Returns the ID of this frame template
	  *
	  * @return The String ID of the frame template
	  */
	public String getName()
	{
		// The name starts as "" and is kept apart from templateId. Only setName and copyForIndex
		// change it.
		return name;
	}

	/**
	  * Creates a copy of this template that includes copies of all the components
	  *
	  * @return The copy of this frame template
	  */
	protected FrameTemplate copy()
	{
		FrameTemplate ret;

		try
		{
			// The clone is shallow. The margins array, size objects, links list and images stay
			// shared with this template, and only the component list is rebuilt below.
			ret = (FrameTemplate) super.clone();
		}
		catch (Exception e)
		{
			// If cloning fails, this returns null, so callers must handle a null copy.
			e.printStackTrace();
			return null;
		}

		ret.components = new ArrayList<FrameComponent>();

		for (int i = 0; i < this.components.size(); i++)
		{
			FrameComponent fc = this.components.get(i);

			// Each component is replaced by a detached copy, so realizing the copy leaves this
			// template's components alone.
			ret.components.add(fc.detachedCopy());
		}

		return ret;
	}

	/**
	  * When the template is marked as repeatable, this function creates a copy of the frame
	  * with each of the components copied for the given index.  The name of the copy
	  * also gets a ".index" appended to it.
	  *
	  * @param idx The index into the component bank being referenced
	  * @return The copy of this template, or null if it wasn't repeatable.
	  */
	protected FrameTemplate copyForIndex(int idx)
	{
		// Returns null for non-repeatable templates without copying anything.
		if (this.repeatable == false)
			return null;

		FrameTemplate ret;

		try
		{
			ret = (FrameTemplate) super.clone();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		// Tag the index onto this frame's id
		ret.name = this.name + '.' + idx;

		// A fresh list, so adding to the copy's components never affects this template.
		ret.components = new ArrayList<FrameComponent>();

		for (int i = 0; i < this.components.size(); i++)
		{
			FrameComponent fc = this.components.get(i);

			// Every component is copied for the same index as the frame.
			ret.components.add(fc.copyWithIndex(idx));
		}

		return ret;
	}

	/**
	  * Generates formatted console output for this frame template
	  */
	public void output()
	{
		System.out.println("	Frame ID: " + name);
		System.out.println("	Frame Sizable: " + this.sizeable);
		System.out.println("	Frame Min Size: " + this.minSize);
		System.out.println("	Frame Max Size: " + this.maxSize);
		System.out.println("	Margins: " + "\n" + "		L-" + margins[SkinBorder.EDGE_LEFT] + "\n" + "		T-" + margins[SkinBorder.EDGE_TOP] + "\n" + "		R-" + margins[SkinBorder.EDGE_RIGHT] + "\n"
			+ "		B-" + margins[SkinBorder.EDGE_BOTTOM]);
		System.out.println("	Frame Component Width: " + componentWidth);
		System.out.println("	Frame Component Height: " + componentHeight);
		System.out.println("	Frame Border: " + this.border);
		System.out.println("	Frame Title: " + this.title);
		System.out.println("	Frame Text: " + this.titleText);
		System.out.println("	Background: " + this.background.getRed() + "." + this.background.getGreen() + "." + this.background.getBlue());
		System.out.println("");
		System.out.println("	Control Pane: " + this.controlPane);
		System.out.println("	Control Path: " + this.controlPath);
		System.out.println("	Control Pane Image: " + this.controlImage);
		System.out.println("	Control Pane Accessibility: " + this.accessible);

		if (links.size() > 0)
		{
			System.out.println("");
			System.out.println("	" + links.size() + " links found");
			System.out.println("");

			for (int i = 0; i < links.size(); i++)
				System.out.println("	Control Pane Link: " + links.get(i));
		}

		System.out.println("");
		System.out.println("	" + components.size() + " instance components found");
		System.out.println("");

		for (int i = 0; i < components.size(); i++)
		{
			FrameComponent fc = components.get(i);
			fc.output();
		}

		System.out.println("");
	}

	/**
	  * Returns the auto size width
	  *
	  * @return The auto size width
	  */
	public String getAutoSizeWidth()
	{
		return autoSizeWidth;
	}

	protected void setAutoSizeWidth(String w)
	{
		this.autoSizeWidth = w;
	}

	/**
	  * Returns the auto size height
	  *
	  * @return The auto size height
	  */
	public String getAutoSizeHeight()
	{
		return autoSizeHeight;
	}

	protected void setAutoSizeHeight(String h)
	{
		this.autoSizeHeight = h;
	}

	/**
	  * Returns the dynamic sizing property
	  *
	  * @return The dynamic sizing property
	  */
	public boolean getDynamicSizing()
	{
		return dynamicSizing;
	}

	protected void setDynamicSizing(boolean dynamicSizing)
	{
		this.dynamicSizing = dynamicSizing;
	}

	/**
	  * Returns the popup property
	  *
	  * @return The popup property
	  */
	public boolean getPopup()
	{
		return popup;
	}

	protected void setPopup(boolean popup)
	{
		this.popup = popup;
	}

	/**
	  * Returns the decorated property
	  *
	  * @return The decorated property
	  */
	public boolean getDecorated()
	{
		return decorated;
	}

	protected void setDecorated(boolean decorated)
	{
		this.decorated = decorated;
	}

	/**
	  * Returns the given skin region for this frame
	  *
	  * @return The given skin region for this frame
	  */
	public SkinRegion getSkinRegion()
	{
		return this.skinRegion;
	}

	protected void setSkinRegion(SkinRegion region)
	{
		this.skinRegion = region;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	/**
	  * Returns the sizable property
	  *
	  * @return The sizable property
	  */
	public boolean getSizeable()
	{
		return this.sizeable;
	}

	protected void setSizeable(boolean sizable)
	{
		this.sizeable = sizable;
	}

	/**
	  * Returns the singleton property
	  *
	  * @return The singleton property
	  */
	public boolean getSingleton()
	{
		return this.singleton;
	}

	protected void setSingleton(boolean singleton)
	{
		this.singleton = singleton;
	}

	/**
	  * Returns the template min width.
	  *
	  * @return The minimum width of this frame.
	  */
	public int getMinWidth()
	{
		return minSize.width;
	}

	protected void setMinWidth(int minWidth)
	{
		this.minSize.width = minWidth;
	}

	/**
	  * Returns the template min height.
	  *
	  * @return The minimum height of this frame.
	  */
	public int getMinHeight()
	{
		return minSize.height;
	}

	protected void setMinHeight(int minHeight)
	{
		minSize.height = minHeight;
	}

	/**
	  * Returns the template max width.
	  *
	  * @return The maximum width of this frame.
	  */
	public int getMaxWidth()
	{
		return maxSize.width;
	}

	protected void setMaxWidth(int maxWidth)
	{
		this.maxSize.width = maxWidth;
	}

	/**
	  * Returns the template max height.
	  *
	  * @return The maximum height of this frame.
	  */
	public int getMaxHeight()
	{
		return maxSize.height;
	}

	protected void setMaxHeight(int maxHeight)
	{
		maxSize.height = maxHeight;
	}

	/**
	  * Returns the margin array
	  *
	  * @return The margin array
	  */
	public int[] getMargins()
	{
		// Returns the live array, not a copy. Changes made through it alter this template and any
		// clone sharing it.
		return margins;
	}

	protected void setMargin(int side, int value)
	{
		this.margins[side] = value;
	}

	/**
	  * Returns the width of this instance component
	  *
	  * @return The value of width
	  */
	public int getComponentWidth()
	{
		return this.componentWidth;
	}

	/**
	  * Sets the width of this instance component
	  *
	  * @param w The integer width of this instance component
	  */
	protected void setComponentWidth(int w)
	{
		this.componentWidth = w;
	}

	/**
	  * Returns the height of this instance component
	  *
	  * @return The value of height
	  */
	public int getComponentHeight()
	{
		return this.componentHeight;
	}

	/**
	  * Sets the height of this instance component
	  *
	  * @param h The integer height of this instance component
	  */
	protected void setComponentHeight(int h)
	{
		this.componentHeight = h;
	}

	/**
	  * Returns the accessible value of this component
	  *
	  * @return The value of accessible
	  */
	public int getAccessible()
	{
		return this.accessible;
	}

	/**
	  * Sets the accessible value of this component
	  *
	  * @param acc The value of accessible
	  */
	protected void setAccessible(int acc)
	{
		this.accessible = acc;
	}

	/**
	  * Returns the control pane value of this frame
	  *
	  * @return The value of control pane
	  */
	public boolean getControlPane()
	{
		return this.controlPane;
	}

	/**
	  * Sets the value of control pane
	  *
	  * @param c The boolean value of control pane
	  */
	protected void setControlPane(boolean c)
	{
		this.controlPane = c;
	}

	/**
	  * Returns the border string for this template
	  *
	  * @return The Template border
	  */
	public String getBorder()
	{
		return border;
	}

	protected void setBorder(String bdr)
	{
		this.border = bdr;
	}

	/**
	  * Returns the control pane path inside this frame
	  *
	  * @return The control pane path
	  */
	public String getControlPath()
	{
		return this.controlPath;
	}

	/**
	  * Set the control pane path
	  *
	  * @param c The control pane path
	  */
	protected void setControlPath(String c)
	{
		this.controlPath = c;
	}

	/**
	  * Returns the image for this specified control location
	  *
	  * @return The image for the control path
	  */
	public ImageIcon getControlImage()
	{
		return this.controlImage;
	}

	/**
	  * Sets the image for the current control path
	  */
	protected void setControlImage(byte[] img)
	{
		if (img != null)
			this.controlImage = Skin.findImage(img);
	}

	/**
	  * Returns the title string for this template
	  *
	  * @return The Template title
	  */
	public String getTitle()
	{
		return this.title;
	}

	protected void setTitle(String s)
	{
		this.title = s;
	}

	/**
	  * Returns the title text string for this template
	  *
	  * @return The Template title text
	  */
	public String getTitleText()
	{
		return this.titleText;
	}

	protected void setTitleText(String s)
	{
		this.titleText = s;
	}

	/**
	  * Returns the background color for this template
	  *
	  * @return The Template background color
	  */
	public Color getBackground()
	{
		return background;
	}

	protected void setBackground(Color bg)
	{
		this.background = bg;
	}


	/**
	  * Returns the frame background color for this template
	  *
	  * @return The frame template background color
	  */
	public Color getFrameBackground()
	{
		return frameBackground;
	}

	protected void setFrameBackground(Color bg)
	{
		this.frameBackground = bg;
	}

	/**
	  * Returns the frame background image for this template
	  *
	  * @return The frame template background image
	  */
	public ImageIcon getBackgroundImage()
	{
		return backgroundImage;
	}

	protected void setBackgroundImage(byte[] img)
	{
		if (img != null)
			this.backgroundImage = Skin.findImage(img);
	}

	/**
	  * Returns if the frame background image for this template is tiled
	  *
	  * @return If tiled
	  */
	public boolean getBackgroundImageTiled()
	{
		return backgroundImageTiled;
	}

	protected void setBackgroundImageTiled(boolean tiled)
	{
		backgroundImageTiled = tiled;
	}

	/**
	  * Allows the caller to add a link to this template
	  *
	  * @param id The single id to add to the linked array
	  */
	protected void addLink(String id)
	{
		// Duplicate IDs are ignored. Links keep the order in which they were first added.
		if (links.contains(id) != true)
			links.add(id);
	}

	/**
	  * Gets the value of links
	  *
	  * @return The array of link ID strings
	  */
	public ArrayList getLinks()
	{
		// Returns the live list of link IDs.
		return links;
	}

	/**
	  * Adds an instance component to the array
	  *
	  * @param fc The instance component to add
	  */
	protected void addComponent(FrameComponent fc)
	{
		components.add(fc);
	}

	/**
	  * Returns the component whose tag matches the parameter
	  *
	  * @param tag The tag to search for
	  * @return The component selected
	  */
	protected FrameComponent findComponentByTag(String tag)
	{
		// A null tag matches nothing. Components without a tag are skipped, and the first match in
		// list order wins.
		if (tag == null)
			return null;

		for (int i = 0; i < components.size(); i++)
		{
			FrameComponent fc = components.get(i);

			if (fc.getTag() != null && fc.getTag().equals(tag))
				return fc;
		}

		return null;
	}

	protected FrameComponent findComponentById(String id)
	{
		// The first component whose ID equals the given ID wins. Null is returned when none
		// matches.
		for (int i = 0; i < components.size(); i++)
		{
			FrameComponent fc = components.get(i);

			if (fc.getID().equals(id))
				return fc;
		}

		return null;
	}

	/**
	  * Returns the components whose ssids match the parameter
	  *
	  * @param ssid The ssid to search for
	  * @param r An array for results
	  * @return The number of elements matched and loaded
	  */
	protected int collectComponents(String ssid, FrameComponent[] r)
	{
		// ssid must not be null. Filling stops once r is full: with 5 matches and an r of length
		// 3, the first 3 are stored and 3 is returned.
		int idx = 0;

		for (int i = 0; i < components.size(); i++)
		{
			FrameComponent fc = components.get(i);

			if (ssid.equals(fc.getSSID()))
			{
				r[idx++] = fc;
				if (idx == r.length)
					return idx;
			}
		}

		return idx;
	}

	/**
	  * Used when realizing a template to store a temporary component
	  */
	private class ParentRealize
	{
		/**
		 * Parent null with canRealize true means the component is realized on the caller's default
		 * parent. canRealize false means its parent exists but has not been realized yet.
		 */
		public JComponent parent	= null;
		public boolean canRealize	= false;
	}

	/**
	  * Loops thru all components and nulls the base component
	  */
	private void resetRealized(FrameTemplate ft)
	{
		// A non-null baseComponent marks a component as realized. Clearing it makes every
		// component realize again.
		for (int i = 0; i < ft.components.size(); i++)
			ft.components.get(i).baseComponent = null;
	}

	/**
	  * Figures if the component can be realized depending on parent - and what the parent is
	  *
	  * @return An instance of a temporary class with the result and parent returned
	  */
	protected ParentRealize resolveParent(FrameComponent fc)
	{
		// If the parent tag matches no component, the tag is cleared permanently on the component,
		// so later passes treat it as a root.
		ParentRealize ret = new ParentRealize();

		// Components without a parent can be realized directly
		if (fc.getParent() == null)
		{
			ret.canRealize = true;
			return ret;
		}
		else
		{
			// See that the parent tag exists - if not clear the parent and move on
			FrameComponent pt = findComponentByTag(fc.getParent());
			if (pt == null)
			{
				fc.setParent(null);

				// No longer has a parent, realize directly
				ret.canRealize = true;
				return ret;
			}
			else
			{
				// If null then parent hasn't realized and this one can't either
				ret.canRealize = pt.baseComponent != null;
				ret.parent = pt.baseComponent;

				return ret;
			}
		}
	}

	/**
	  * Realize the list of components on the parent component
	  */
	private void realizeComponents(SkinFrame frame, FrameTemplate ft, JPanel parent) throws SkinException
	{
		// Realize the components
		if (ft == null)
			return;

		// Clear any previous realization
		resetRealized(ft);

		// Loop till all components realized
		boolean finished = false;
		// Repeats passes over the list until one pass finds nothing waiting. A child listed before
		// its parent waits: with child at 0 and parent at 1, pass 1 realizes the parent and pass 2
		// the child. Ending requires each realize call to leave baseComponent set and every parent
		// to become realizable.
		while (finished == false)
		{
			finished = true;

			for (int i = 0; i < ft.components.size(); i++)
			{
				FrameComponent fc = ft.components.get(i);

				if (fc.baseComponent == null)
				{
					ParentRealize pr = resolveParent(fc);
					if (pr.canRealize)
					{
						if (pr.parent != null)
							fc.realize(frame, pr.parent);
						else
							fc.realize(frame, parent);
					}
					else
					{
						finished = false;
					}
				}
			}
		}
	}

	/**
	  * Realizes the given frame template in a title panel and this template in a content panel
	  *
	  * @param frame The parent skin frame
	  * @param ft The frame template to add
	  * @param m Not used
	  * @param parent The parent panel to add to
	  */
	protected synchronized void realizeTemplate(SkinFrame frame, FrameTemplate ft, int[] m, JPanel parent) throws SkinException
	{
		// No margins unless a frame template is given
		int[] margins = { 0, 0, 0, 0 };

		// Components go on the given panel unless it is a SkinWindow. In that case a content panel
		// is built, and also a title panel when ft is given.
		JPanel owner = parent;

		// Padded title bar for a dialog/window?
		if (ft != null && parent instanceof SkinWindow)
		{
			// ft's live margins array is used, not a copy. It places the content panel inside the
			// title panel.
			margins = ft.getMargins();

			// Create a compound component with title bar content
			ComponentTemplate ct = new ComponentTemplate();
			ct.getAttributes().setOpaque(false);

			// Add title insert panel
			Insets i = new Insets(0, 0, 0, 0);

			// Use the insets of the skin border if there is one
			Border bdr = parent.getBorder();
			// The title panel is inset by the window's SkinBorder, or placed at 0,0 when the
			// border is of another kind.
			if (bdr instanceof SkinBorder)
				i = bdr.getBorderInsets(parent);

			FramePanel fc = new FramePanel();
			fc.getBounds().setX("" + i.left);
			fc.getBounds().setY("" + i.top);
			fc.getBounds().setWidth("parent.width-frame.inset.width");
			fc.getBounds().setHeight("parent.height-frame.inset.height");

			InstancePanel ip = new InstancePanel(frame, ct, fc, new Insets(0, 0, 0, 0));

			((SkinWindow) parent).setTitlePanel(ip);

			// The content panel below is attached to the title panel instead of directly to the
			// window.
			owner = ip;

			fc.setSkinBounded(true);

			fc.realizeParent(parent, ip);
			fc.realizeComponent(frame.getSkin(), ip, ct);

			// Realize the components
			realizeComponents(frame, ft, ip);
		}

		// Add to self
		if (parent instanceof SkinWindow)
		{
			ComponentTemplate ct = new ComponentTemplate();
			ct.getAttributes().setOpaque(false);

			// Add content field
			FramePanel fc = new FramePanel();
			// With margins {4, 20, 4, 6}, x is 4, y is 20, width is "parent.width-8" and height is
			// "parent.height-26".
			fc.getBounds().setX("" + margins[SkinBorder.EDGE_LEFT]);
			fc.getBounds().setY("" + margins[SkinBorder.EDGE_TOP]);
			fc.getBounds().setWidth("parent.width-" + (margins[SkinBorder.EDGE_LEFT] + margins[SkinBorder.EDGE_RIGHT]));
			fc.getBounds().setHeight("parent.height-" + (margins[SkinBorder.EDGE_TOP] + margins[SkinBorder.EDGE_BOTTOM]));

			InstancePanel ip = new InstancePanel(frame, ct, fc, new Insets(0, 0, 0, 0));

			// Register the content panel
			((SkinWindow) parent).setContentPanel(ip);

			fc.setSkinBounded(true);

			// This template's components are then realized in this content panel, not in the
			// window.
			fc.realizeParent(owner, ip);
			fc.realizeComponent(frame.getSkin(), ip, ct);

			// Realize this template's components in the content panel
			parent = ip;
		}

		// Realize the components
		realizeComponents(frame, this, parent);
	}
}
