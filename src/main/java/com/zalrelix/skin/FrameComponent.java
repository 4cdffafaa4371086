package com.zalrelix.skin;

import com.zalrelix.sax.SAXHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * A Subcomponent of a frame.
 */
public class FrameComponent implements Cloneable
{
	//Constants

	//Border band locations
	protected static final int EDGE_LEFT = 0;
	protected static final int EDGE_TOP = 1;
	protected static final int EDGE_RIGHT = 2;
	protected static final int EDGE_BOTTOM = 3;

	//Member Data

	private	String template = "";
	/**
	 * Bound values are strings; copyWithIndex rewrites the tag references inside them.
	 */
	private	ComponentBounds bounds = new ComponentBounds();
	private	Dimension minimumSize = null;
	private	Dimension maximumSize = null;
	private	String text = "";
	private	boolean focusable = false;
	private	boolean enabled = true;
	private	boolean visible = true;
	/**
	 * setID never replaces this with an empty string.
	 */
	private	String systemId = "Anonymous";
	private	Hashtable<String, String> actions = null;
	private	Hashtable<String, String> properties = null;
	private ArrayList<SkinStateTrigger> stateActions = null;
	private	String tag = null;
	private	String themeWindowId = null;
	private	String parent = null;
	private	String toolTip = null;

	protected JComponent baseComponent = null;
	private	String cursor = null;
	private	String ssid = null;

	//Property Overrides
	private Font font = null;
	/**
	 * Null means no override, so the template's value applies.
	 */
	private Boolean opaque = null;
	private	Color foreground = null;
	private	Color background = null;
	private	String border = null;
	/**
	 * Indexed by the EDGE_* constants; a false entry drops that side's clip from the insets and
	 * from the border.
	 */
	private	boolean edgesEnabled[] =
	{
		true,
		true,
		true,
		true
	};
	private BackgroundImageSettings backgroundImageSettings = new BackgroundImageSettings();
	private boolean skinBounded = false;

	/**
	 * Debug dump; table entries print in Hashtable order, not insertion order.
	 */
	public void output()
	{
		System.out.println("\t\tIdentity Tag: " + tag);
		System.out.println("\t\tSystem ID: " + systemId);
		System.out.println("\t\tParent Tag: " + parent);
		System.out.println("\t\tTool Tip: " + toolTip);

		System.out.println("\t\tUses Template: " + template);
		System.out.println("\t\tFrame Component: " + getClass());
		System.out.println("\t\tBounds: " + bounds);
		System.out.println("\t\tText: " + text);
		System.out.println("\t\tFocusable: " + focusable);
		System.out.println("\t\tEnabled: " + enabled);
		System.out.println("\t\tVisible: " + visible);

		if (font != null)
			System.out.println("\t\tFont Override: '" + font.getName() + "' Style: " + font.getStyle() + " Size: " + font.getSize());
		if (border != null)
			System.out.println("\t\tBorder Override: " + border);
		if (foreground != null)
			System.out.println("\t\tForeground Override: " + foreground.getRed() + "." + foreground.getGreen() + "." + foreground.getBlue());
		if (background != null)
			System.out.println("\t\tBackground Override: " + background.getRed() + "." + background.getGreen() + "." + background.getBlue());
		if (opaque != null)
			System.out.println("\t\tOpaque Override: " + opaque);

		if (properties != null)
		{
			System.out.println("\t\tComponent Properties");
			Enumeration enumeration = properties.keys();
			while (enumeration.hasMoreElements())
			{
				String key = (String) enumeration.nextElement();
				String value = properties.get(key);

				System.out.println("\t\t\tName: " + key);
				System.out.println("\t\t\tValue: " + value);
			}
		}

		if (actions != null)
		{
			System.out.println("\t\tComponent Actions");
			Enumeration enumeration = actions.keys();
			while (enumeration.hasMoreElements())
			{
				String key = (String) enumeration.nextElement();
				String value = actions.get(key);

				System.out.println("\t\t\tTrigger: " + key);
				System.out.println("\t\t\tResponse: " + value);
			}
		}

		if (stateActions != null)
		{
			System.out.println("\t\tComponent State Actions");
			for (int i = 0; i < stateActions.size(); ++i)
			{
				SkinStateTrigger trigger = stateActions.get(i);

				System.out.println("\t\t\tTrigger: " + trigger.getTrigger());
				System.out.println("\t\t\tResponse: " + trigger.getResponse());
			}
		}
	}

	public BackgroundImageSettings getBackgroundImageSettings()
	{
		return backgroundImageSettings;
	}

	public String getTemplate()
	{
		return template;
	}

	/**
	 * Copies trueSource, and for each searchTag followed (after optional whitespace) by terminator
	 * and then a {name} block, rewrites name as alter + name + "." + append; {this} is left as is.
	 * For example, "component:{btn}" with searchTag "component", terminator ":" and append 2 gives
	 * "component:{btn.2}". An empty terminator maps any brace block right after the tag.
	 */
	public String massageTags(String trueSource, int append, String searchTag, String terminator, String alter)
	{
		String adjusted = "";
		String raw = trueSource;

		// searchTag must be non-empty: an empty tag matches at index 0 and consumes nothing, so
		// the loop would never end.
		while (true)
		{
			//Scan for next occurance
			int found = raw.indexOf(searchTag);
			if (found < 0)
			{
				adjusted += raw;
				return adjusted;
			}

			//Copy to and including the base tag name.
			adjusted += raw.substring(0, found + searchTag.length());
			// raw keeps only the text after the match, so an occurrence skipped by continue below
			// is not found again.
			raw = raw.substring(found + searchTag.length());

			//If a separator is defined, only tags followed by it are handled.
			if (terminator.length() > 0)
			{
				//Skip this occurrence when the separator does not follow.
				if (raw.trim().startsWith(terminator) == false)
					continue;

				//Pass everything through and including the terminator.
				found = raw.indexOf(terminator);
				// Whitespace before the terminator passes through untouched.
				adjusted += raw.substring(0, found + terminator.length());

				//Throw out the raw data and terminator.
				raw = raw.substring(found + terminator.length());
			}

			//Watch for brace delimiters beginning a terminator syntax.
			if (raw.trim().startsWith("{"))
			{
				//End of terminator?
				found = raw.indexOf("}");
				// With no closing brace the block stays in raw and is copied through unchanged by
				// the later scans.
				if (found > 0)
				{
					//Grab terminator syntax.
					String string = raw.substring(0, found + 1).trim();

					//Continue with next scan.
					raw = raw.substring(found + 1);

					//Strip the braces.
					string = string.trim().substring(1, string.length() - 1).trim();

					//Pass through 'This' tag unmodified.
					if (string.equalsIgnoreCase("this") == false)
					{
						//Prepend the prefix, if any
						string = alter + string;

						//Append instance applicable to the terminator data.
						string += "." + append;
					}

					//Preserve terminator syntax with adjusted data.
					adjusted += "{" + string + "}";
				}
			}
		}
	}

	/**
	 * Shallow copy: bounds, the action and property tables, stateActions and edgesEnabled stay
	 * shared with this object; only the Swing component link is cleared. Returns null if cloning
	 * fails.
	 */
	protected FrameComponent detachedCopy()
	{
		FrameComponent component = null;

		try
		{
			//Clone ourself.
			component = (FrameComponent) clone();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return null;
		}

		//Clear references to any mapping component.
		component.baseComponent = null;

		return component;
	}

	/**
	 * Builds instance number append of a repeated component: ids and tag references get "." +
	 * append, e.g. tag "row" with append 3 becomes "row.3".
	 */
	protected FrameComponent copyWithIndex(int append)
	{
		FrameComponent component = null;

		try
		{
			//Clone ourself.
			component = (FrameComponent) clone();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return null;
		}

		//Append a reference to the repeated object.
		String postfix = "." + append;
		if (component.systemId != null)
			component.systemId += postfix;
		if (component.tag != null)
			component.tag += postfix;
		if (component.parent != null)
			component.parent += postfix;

		//Copy the bounds, mapping their tags to this instance.
		component.bounds = new ComponentBounds();
		// clone() is shallow, so bounds and every table below are rebuilt; editing them in place
		// would rewrite the source too. edgesEnabled and backgroundImageSettings are still shared.
		component.bounds.copy(bounds);
		// Bound expressions only have their tag references mapped.
		component.bounds.setX(massageTags(component.bounds.getX(), append, "tag", "", ""));
		component.bounds.setY(massageTags(component.bounds.getY(), append, "tag", "", ""));
		component.bounds.setWidth(massageTags(component.bounds.getWidth(), append, "tag", "", ""));
		component.bounds.setHeight(massageTags(component.bounds.getHeight(), append, "tag", "", ""));

		//Clear references to any mapping component.
		component.baseComponent = null;

		//Map the component/action tags to include the repeated instance number.
		if (actions != null)
		{
			component.actions = new Hashtable<String, String>();

			//Scan/re-add each action, with the component id appended.
			Enumeration identifiers = actions.keys();
			// Walks keys() and elements() side by side, relying on both enumerating the unchanged
			// table in the same order.
			Enumeration responses = actions.elements();
			while (responses.hasMoreElements())
			{
				//Grab define tags
				String tag = (String) identifiers.nextElement();
				String response = (String) responses.nextElement();

				//Map the tags for this particular instance
				tag = massageTags(tag, append, "component", ":", "");
				// Each pass maps only braces right after its own separator, so references mapped
				// by the ':' pass are skipped here and not suffixed twice.
				tag = massageTags(tag, append, "component", ".", "");
				tag = massageTags(tag, append, "property", ".value", "");
				response = massageTags(response, append, "component", ":", "");
				response = massageTags(response, append, "component", ".", "");
				response = massageTags(response, append, "property", ".value", "");
				// Only responses get the tag pass; trigger keys and state triggers do not.
				response = massageTags(response, append, "tag", "", "");

				//Save the mapped tags.
				component.actions.put(tag, response);
			}
		}

		//Map the component/action tags to include the repeated instance number.
		if (stateActions != null)
		{
			component.stateActions = new ArrayList<SkinStateTrigger>();

			//Scan/re-add each action, with the component id appended.
			for (int i = 0; i < stateActions.size(); ++i)
			{
				//Grab define tags
				SkinStateTrigger trigger = stateActions.get(i);
				String stag = trigger.getTrigger();
				String resp = trigger.getResponse();

				//Map the tags for this particular instance
				stag = massageTags(stag, append, "component", ":", "");
				stag = massageTags(stag, append, "component", ".", "");
				stag = massageTags(stag, append, "property", ".value", "");
				resp = massageTags(resp, append, "component", ":", "");
				resp = massageTags(resp, append, "component", ".", "");
				resp = massageTags(resp, append, "property", ".value", "");

				//Save the mapped tags.
				component.stateActions.add(new SkinStateTrigger(stag, resp));
			}
		}

		//Scan/copy any repeat properties.
		if (properties != null)
		{
			// Properties are copied without mapping.
			component.properties = new Hashtable<String, String>();

			Enumeration identifiers = properties.keys();
			Enumeration values = properties.elements();
			while (values.hasMoreElements())
			{
				String identifier = (String) identifiers.nextElement();
				String value = (String) values.nextElement();

				component.properties.put(identifier, value);
			}
		}

		return component;
	}

	public void setSkinBounded(boolean state)
	{
		//Advise the baser class that it is controlled through the skin.
		skinBounded = state;
	}

	public boolean isSkinBounded()
	{
		return skinBounded;
	}

	/**
	 * Does nothing here; subclasses build their Swing instance and attach it to base.
	 */
	protected void realize(SkinFrame frame, JComponent base) throws SkinException
	{
		//Override for anything thats real.
	}

	/**
	 * Sums the border's edge clip for enabled edges only; e.g. clip {4, 2, 4, 6} with the top edge
	 * disabled gives left 4, top 0, right 4, bottom 6. No border found gives all zeros.
	 */
	public Insets getBorderInsets(Skin skin, ComponentTemplate template)
	{
		//Compute the border insets
		Insets insets = new Insets(0, 0, 0, 0);

		//Add border dimensions.
		FrameBorder frameBorder = skin.findBorder(getBorder(template));
		if (frameBorder != null)
		{
			//Add edge clip to insets.
			int clip[] = frameBorder.getEdgeClip();
			insets.left += edgesEnabled[EDGE_LEFT] ? clip[EDGE_LEFT] : 0;
			insets.top += edgesEnabled[EDGE_TOP] ? clip[EDGE_TOP] : 0;
			insets.right += edgesEnabled[EDGE_RIGHT] ? clip[EDGE_RIGHT] : 0;
			insets.bottom += edgesEnabled[EDGE_BOTTOM] ? clip[EDGE_BOTTOM] : 0;
		}

		return insets;
	}

	private void applyCursor(Skin skin, JComponent base)
	{
		//Set the cursor.
		if (cursor != null)
			base.setCursor(skin.findCursor(cursor));
	}

	/**
	 * Applies the cursor, then a border built from the resolved border name, the enabled edges and
	 * the template margins.
	 */
	public void realizeComponent(Skin skin, InstanceQuery query, ComponentTemplate template)
	{
		applyCursor(skin, query.getBaseComponent());

		//Link to border, if any is defined
		FrameBorder frameBorder = skin.findBorder(getBorder(template));
		SkinBorder skinBorder = new SkinBorder(frameBorder);

		//Update the used edges of the clip frame.
		skinBorder.setEdges(edgesEnabled);
		skinBorder.addMargin(template.getAttributes().getMargins());

		//Apply the border.
		query.getBaseComponent().setBorder(skinBorder);
	}

	/**
	 * Scroll-pane variant: the border goes on the viewport, not on the pane itself.
	 */
	public void realizeComponent(Skin skin, JScrollPane scrollPane, ComponentTemplate template)
	{
		//Apply any user cursor to the attached component.
		applyCursor(skin, scrollPane);

		//Link to border, if any is defined
		FrameBorder frameBorder = skin.findBorder(getBorder(template));
		SkinBorder skinBorder = new SkinBorder(frameBorder);

		//Update the used edges of the clip frame.
		skinBorder.setEdges(edgesEnabled);
		skinBorder.addMargin(template.getAttributes().getMargins());

		//Apply the border to the viewport.
		scrollPane.setViewportBorder(skinBorder);
	}

	/**
	 * Adds the instance to base as a tab titled with its text, a split-pane side, or a plain
	 * child. Tab and split-pane parents lay the child out themselves, so the skin-bounded flag is
	 * cleared for them.
	 */
	public void realizeParent(JComponent base, InstanceQuery query)
	{
		//Add it to the skin component, relocate it.
		if (base instanceof JTabbedPane)
		{
			//Define the new tab.
			JTabbedPane pane = (JTabbedPane) base;
			pane.addTab(query.getFrameComponent().getText(), query.getBaseComponent());

			//Override the default merge geometry tagging.
			query.getFrameComponent().setSkinBounded(false);
		}
		else if (base instanceof JSplitPane)
		{
			//Define the component(s) in the split pane
			JSplitPane pane = (JSplitPane) base;
			// The first side not yet holding an InstanceQuery is filled, left or top first; once
			// both do, further components are not added. The divider moves to the first
			// component's size only when that size is above zero.
			if (pane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT)
			{
				//Add to the left side, unless already defined.
				if ((pane.getLeftComponent() instanceof InstanceQuery) == false)
				{
					pane.setLeftComponent(query.getBaseComponent());

					//Adjust the location of the divider, if defined
					if (query.getBaseComponent().getSize().width > 0)
						pane.setDividerLocation(query.getBaseComponent().getSize().width);
				}
				//Add to the right side, unless already defined.
				else if ((pane.getRightComponent() instanceof InstanceQuery) == false)
					pane.setRightComponent(query.getBaseComponent());
			}
			else
			{
				//Add to the top side, unless already defined.
				if ((pane.getTopComponent() instanceof InstanceQuery) == false)
				{
					pane.setTopComponent(query.getBaseComponent());

					//Adjust the location of the divider, if defined
					if (query.getBaseComponent().getSize().height > 0)
						pane.setDividerLocation(query.getBaseComponent().getSize().height);
				}
				//Add to the bottom side, unless already defined.
				else if ((pane.getBottomComponent() instanceof InstanceQuery) == false)
					pane.setBottomComponent(query.getBaseComponent());
			}

			//Override the default merge geometry tagging.
			query.getFrameComponent().setSkinBounded(false);
		}
		else
			//Add it to the skin component, relocate it.
			base.add(query.getBaseComponent());

		//Anchor the new object.
		baseComponent = query.getBaseComponent();

		//If possible, use null layout manager
		if (InstanceToolBox.needsValidate(query) == false)
			query.getBaseComponent().setLayout(null);
	}

	protected void setTemplate(String source)
	{
		template = source;
	}

	public ComponentBounds getBounds()
	{
		return bounds;
	}

	public void setMinimumSize(Dimension source)
	{
		minimumSize = source;
	}

	/**
	 * A locally set size wins over the template's.
	 */
	public Dimension getMinimumSize(ComponentTemplate template)
	{
		//Locally defined?
		if (this.minimumSize != null)
			return minimumSize;

		return template.getAttributes().getMinimumSize();
	}

	public void setMaximumSize(Dimension source)
	{
		maximumSize = source;
	}

	public Dimension getMaximumSize(ComponentTemplate template)
	{
		//Locally defined?
		if (this.maximumSize != null)
			return maximumSize;

		return template.getAttributes().getMaximumSize();
	}

	public String getText()
	{
		return text;
	}

	public void setText(String source)
	{
		text = source;
	}

	public String getCursor()
	{
		return cursor;
	}

	public void setCursor(String cursor)
	{
		this.cursor = cursor;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean source)
	{
		enabled = source;
	}

	public boolean getVisible()
	{
		return visible;
	}

	public void setVisible(boolean source)
	{
		visible = source;
	}

	public boolean getFocusable()
	{
		return focusable;
	}

	public void setFocusable(boolean source)
	{
		focusable = source;
	}

	public String getID()
	{
		return systemId;
	}

	public void setID(String source)
	{
		// An empty id is ignored, keeping the previous one.
		if (source.length() > 0)
			systemId = source;
	}

	public String getSSID()
	{
		return ssid;
	}

	public void setSSID(String source)
	{
		ssid = source;
	}

	public String getProperty(String identifier)
	{
		if (properties == null)
			return null;

		return properties.get(identifier);
	}

	public void putProperty(String identifier, String value)
	{
		// Null names or values are dropped, since Hashtable rejects nulls.
		if ((identifier == null) || (value == null))
			return;

		if (properties == null)
			properties = new Hashtable<String, String>();

		properties.put(identifier, value);
	}

	protected String getAction(String identifier)
	{
		if (actions == null)
			return null;

		return actions.get(identifier);
	}

	/**
	 * identifier may list several triggers separated by ';', all bound to the same action; empty
	 * tokens are skipped. Triggers prefixed "state." go to an ordered list with the prefix
	 * stripped and keep duplicates; others go to the table, where a repeated trigger replaces the
	 * earlier action.
	 */
	protected void addActions(String identifier, String action)
	{
		if ((identifier == null) || (action == null))
			return;

		//Decompose the definition
		StringTokenizer cracker = new StringTokenizer(identifier, ";");
		while (cracker.hasMoreTokens())
		{
			identifier = cracker.nextToken();

			//Trim any 'state' header, if any.
			if (identifier.startsWith("state."))
			{
				//Allocate set as needed
				if (stateActions == null)
					stateActions = new ArrayList<SkinStateTrigger>();

				//Save the fork
				stateActions.add(new SkinStateTrigger(identifier.substring(6), action));
			}
			else
			{
				//Allocate set as needed
				if (actions == null)
					actions = new Hashtable<String, String>();

				//Save the fork
				actions.put(identifier, action);
			}
		}
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String source)
	{
		tag = source;
	}

	public String getThemeWindowID()
	{
		return themeWindowId;
	}

	public void setThemeWindowID(String source)
	{
		themeWindowId = source;
	}

	public String getToolTip()
	{
		return toolTip;
	}

	public void setToolTip(String source)
	{
		toolTip = source;
	}

	public String getParent()
	{
		return parent;
	}

	public void setParent(String source)
	{
		parent = source;
	}

	public Font getFont()
	{
		return font;
	}

	public void setFont(Font source)
	{
		font = source;
	}

	public Boolean getOpaque()
	{
		return opaque;
	}

	public void setOpaque(boolean source)
	{
		opaque = source;
	}

	public Color getForeground()
	{
		return foreground;
	}

	public void setForeground(Color source)
	{
		foreground = source;
	}

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color source)
	{
		background = source;
	}

	/**
	 * A local border name wins over the template's.
	 */
	public String getBorder(ComponentTemplate template)
	{
		return (getBorderOverride() != null) ? getBorderOverride() : template.getAttributes().getBorder();
	}

	private String getBorderOverride()
	{
		return border;
	}

	public void setBorder(String source)
	{
		border = source;
	}

	/**
	 * edge must be one of the EDGE_* constants.
	 */
	protected void setEdgeEnabled(int edge, boolean enable)
	{
		//Save state.
		edgesEnabled[edge] = enable;
	}

	/**
	 * Registers each stored state trigger with the skin, bound to the realized instance
	 * queryTarget.
	 */
	protected void addStateTriggers(Skin skin, InstanceQuery queryTarget)
	{
		if (stateActions == null)
			return;

		//Add the properties.
		for (int i = 0; i < stateActions.size(); ++i)
		{
			//Grab the source
			SkinStateTrigger trigger = stateActions.get(i);

			//Add the instance marker.
			skin.addStateTrigger(new SkinStateTrigger(queryTarget, trigger.getTrigger(), trigger.getResponse()));
		}
	}

	/**
	 * Any text other than "true", ignoring case, yields false rather than the default; the default
	 * applies only when the property is absent.
	 */
	public boolean resolveBoolean(String identifier, boolean defaultValue)
	{
		//Grab the property.
		String boolText = getProperty(identifier);
		if (boolText != null)
			defaultValue = boolText.equalsIgnoreCase("true");

		return defaultValue;
	}

	/**
	 * Returns null when the property is absent or its bytes cannot be loaded; only the second case
	 * is logged.
	 */
	public ImageIcon resolveImage(SkinFrame frame, String identifier)
	{
		//Grab resource identifier
		String imageId = getProperty(identifier);
		if (imageId != null)
		{
			//Attempt to load the requested data.
			byte[] data = frame.getSkinContentPane().loadBytes(imageId);
			if (data != null)
				return Skin.findImage(data);

			System.err.println("resolveImage() - data not found: " + imageId);
			return null;
		}

		return null;
	}

	/**
	 * Text that fails to parse leaves the default in place.
	 */
	public Color resolveColor(String identifier, Color defaultValue)
	{
		//Grab the property.
		String value = getProperty(identifier);
		if (value != null)
		{
			try
			{
				defaultValue = SAXHandler.parseEncodedColor(value);
			}
			catch (Exception exception)
			{
			}
		}

		return defaultValue;
	}
}
