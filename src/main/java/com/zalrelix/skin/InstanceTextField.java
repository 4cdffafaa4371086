/*
 * A single-line text field configured from a text template and a frame description, with focus
 * tracking, undo support and themed painting. The constructor sets selection and disabled colours
 * and editability. It installs a TemplateDocument from the frame's length, minimum and text
 * template, loads the frame's text, adds a focus listener and attaches an UndoListener; a skin
 * also adds context-menu mouse and key listeners. A separate background field lets setEnabled
 * switch between the enabled colour and the template's disabled one. Its preferred size never
 * checks for a viewport, and painting wraps the standard paint in theme setup without drawing a
 * background image.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.theme.ThemeGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.text.Document;

//////////////////////////////////////////////////////////////////////////

public class InstanceTextField extends JTextField implements InstanceQuery, InstanceFocusTracker, InstanceUndo
{
	private ComponentTextEdit textTemplate = null;
	private FrameTextEdit textFrame = null;
	/**
	 * Border insets used by theme setup and added to the computed height.
	 */
	private Insets borderInsets = null;
	private Skin skin = null;
	/**
	 * Fixed size from setPreferredSize. Null means it is computed or resolved.
	 */
	private Dimension preferredSize = null;
	/**
	 * Optional hit-test shape that replaces the rectangle in contains when it is non-null.
	 */
	private Area regionArea = null;
	/**
	 * Starts false. Here it is set and read only through setMouseEvent and getMouseEvent.
	 */
	private boolean mouseEvent = false;
	private ComponentBounds componentBounds = new ComponentBounds();
	private SkinTextEditContextMenu.ContextListener contextListener;
	/**
	 * Receives undoable edits. It is null until near the end of the constructor.
	 */
	private UndoListener undoListener = null;
	/**
	 * Enabled-state background, kept so setEnabled can restore it after disabling.
	 */
	private Color background;
	private String themeWindowId = null;

	//////////////////////////////////////////////////////////////////////////

	public InstanceTextField(SkinFrame skinFrame,
	                         ComponentTextEdit componentTextEdit,
	                         FrameTextEdit frameComponent, Insets componentInsets)
	{
		super();
		this.textTemplate = componentTextEdit;
		this.textFrame = frameComponent;
		this.borderInsets = componentInsets;

		// Only a frame supplies a skin here. The Skin constructor sets its skin after this
		// returns.
		if (skinFrame != null)
			this.skin = skinFrame.getSkin();

		//
		// Initialize the text state
		//

		InstanceToolBox.applyAttributes(frameComponent, textTemplate, this);

		// These run after applyAttributes, so where they touch the same property, these template
		// values are the ones that remain.
		setSelectionColor(textTemplate.getSelectBackground());
		setSelectedTextColor(textTemplate.getSelectForeground());
		setDisabledTextColor(textTemplate.getAttributes().getDisabledColor());
		setEditable(frameComponent.getEditable());

		// Goes through the overridden setDocument while undoListener is still null.
		setDocument(new TemplateDocument(frameComponent.getLength(),
		                                 frameComponent.getMinimum(),
		                                 frameComponent.getTextTemplate()));
		// The text is inserted into the TemplateDocument just installed.
		setText(frameComponent.getText());

		setInstanceBounds(skinFrame);

		//
		// Add listener code that tracks focus gains and loses
		//

		addFocusListener(new TextEditFocusListener());

		// Initial enabled background from the template attributes.
		background = textTemplate.getAttributes().getBackground();

		//
		// Set the component orientation
		//

		setComponentOrientation(Skin.getComponentOrientation());

		// No reference to the adapter is kept.
		new SkinAdapter(this, frameComponent);

		// This is skipped for the Skin constructor, because skin is still null at this point.
		if (skin != null)
		{
			//
			// Add the default edit context menu class
			//

			contextListener = (SkinTextEditContextMenu.ContextListener) skin.getEditContextMenu().getMenuListener(this);
			// The listener is stored so getContextListener can return it.
			addMouseListener(contextListener);
			addKeyListener(skin.getEditContextMenu().getKeyListener(this));
		}

		undoListener = new UndoListener();
		// Registered explicitly because the earlier setDocument call ran before the listener
		// existed.
		getDocument().addUndoableEditListener(undoListener);
	}

	//////////////////////////////////////////////////////////////////////////

	public InstanceTextField(Skin skinObject, ComponentTextEdit componentTextEdit,
	                         FrameTextEdit frameComponent, Insets componentInsets)
	{
		// The cast selects the frame constructor. The skin is assigned once it has finished.
		this((SkinFrame) null, componentTextEdit, frameComponent, componentInsets);

		this.skin = skinObject;
	}

	//////////////////////////////////////////////////////////////////////////

	public SkinTextEditContextMenu.ContextListener getContextListener()
	{ return contextListener; }

	//////////////////////////////////////////////////////////////////////////

	public void setThemeWindowID(String id)
	{  themeWindowId = id; }

	//////////////////////////////////////////////////////////////////////////

	public String getThemeWindowID()
	{  return themeWindowId; }

	//////////////////////////////////////////////////////////////////////////

  	public Insets getBorderInsets()
  	{
  		return borderInsets;
	}

	//////////////////////////////////////////////////////////////////////////

	public UndoListener getUndoListener()
	{ return undoListener; }

	//////////////////////////////////////////////////////////////////////////

	public void setUndoListener(UndoListener listener)
	{
		// The result of replaceListener becomes the listener used by paste and setDocument.
		undoListener = UndoListener.replaceListener(getDocument(), undoListener, listener);
	}

	//////////////////////////////////////////////////////////////////////////

	public void setBackground(Color color)
	{  background = color; super.setBackground(color); }

	//////////////////////////////////////////////////////////////////////////

	public void setEnabled(boolean enabled)
	{
		// The base enabled state is set first, then the colour. super.setBackground keeps the
		// stored enabled colour intact, so disabling and re-enabling brings back the last
		// setBackground colour.
		super.setEnabled(enabled);
		super.setBackground(enabled ? background : textTemplate.getDisabledBackground());
	}

	//////////////////////////////////////////////////////////////////////////

	public void paste()
	{
		//
		// Coalesce the edits made while pasting.
		//

		undoListener.setCoalesce(true); super.paste(); undoListener.setCoalesce(false);
	}

	//////////////////////////////////////////////////////////////////////////

	public void setDocument(Document document)
	{
		// Re-registers the current undoListener on a new document, but only when a skin is set.
		super.setDocument(document);

		if (skin != null)
			super.getDocument().addUndoableEditListener(undoListener);
	}

	//////////////////////////////////////////////////////////////////////////

	public void setMouseEvent(boolean value)
	{  mouseEvent = value; }

	//////////////////////////////////////////////////////////////////////////

	public boolean getMouseEvent()
	{  return mouseEvent; }

	//////////////////////////////////////////////////////////////////////////

	public boolean isDataValid()
	{
		// True when the text length reaches the frame's minimum. With minimum 2, "a" fails and
		// "ab" passes.
		return((getText().length() >= textFrame.getMinimum()) ? true : false);
	}

	//////////////////////////////////////////////////////////////////////////

	public ComponentBounds getComponentBounds()
	{ return componentBounds; }

	//////////////////////////////////////////////////////////////////////////

	public JToolTip createToolTip()
	{ return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this)); }

	//////////////////////////////////////////////////////////////////////////

	public void setRegionArea(Area areaObject)
	{ regionArea = areaObject; }

	//////////////////////////////////////////////////////////////////////////

	public boolean contains(int x, int y)
	{
		// The region Area, when set, replaces the rectangle for hit testing.
		if (regionArea == null)
			return super.contains(x, y);
		else
		    return regionArea.contains(x, y);
	}

	//////////////////////////////////////////////////////////////////////////

	public boolean contains(Point point)
	{ return contains(point.x, point.y); }

	//////////////////////////////////////////////////////////////////////////

	public void resetState()
	{

	}

	//////////////////////////////////////////////////////////////////////////

	public void setInstanceBounds(SkinFrame parentWindow)
	{
		InstanceToolBox.updateBounds(parentWindow, this);
	}

	//////////////////////////////////////////////////////////////////////////

	public Dimension getPreferredSize()
	{
		// With a skin, the stored size, which may be null, goes to resolvePreferredSize.
		if (skin == null)
			return super.getPreferredSize();
		else
	      return InstanceToolBox.resolvePreferredSize(skin, this, preferredSize);
	}

	//////////////////////////////////////////////////////////////////////////

	public void setPreferredSize(Dimension d)
	{
	    // Only stored. The base class's preferred size stays unchanged.
	    preferredSize = d;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setExpressionBounds(Rectangle boundsArea)
	{ }

	//////////////////////////////////////////////////////////////////////////

	public Dimension getPreferredSize(Graphics graphics)
	{
        //
        // If a preferred size has been pre-defined for this item just use it
        //

     	if (preferredSize != null)
     		return preferredSize;
     	else
 	    {
			// There is no viewport check here: a fixed size wins, otherwise width 90 and a
			// one-line height are computed.
			Skin.prepareGraphics(graphics);

			Dimension size = new Dimension(90, 0);
			Insets margins = textTemplate.getAttributes().getMargins();

			// For example, font height 14, insets 2 and 2 and margins 1 and 1 give 20 before
			// clampSize.
			size.height = graphics.getFontMetrics(this.getFont()).getHeight() +
						  borderInsets.top + borderInsets.bottom +
						  margins.top + margins.bottom;

            // clampSize has the last word on the computed size.
            return InstanceToolBox.clampSize(this, size);
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public void close()
	{

	}

	//////////////////////////////////////////////////////////////////////////

	public JComponent getBaseComponent()
	{
    	return this;
	}

	//////////////////////////////////////////////////////////////////////////

	public ComponentTemplate getComponentTemplate()
	{
		return textTemplate;
	}

	//////////////////////////////////////////////////////////////////////////

	public FrameComponent getFrameComponent()
	{
    	return textFrame;
	}

	//////////////////////////////////////////////////////////////////////////

	protected void paintComponent(Graphics painter)
	{
		// No background image is drawn; theme setup follows the thread check directly.
		Skin.validateThread();

    	SkinFrame skinFrame = SkinWindow.getSkinFrame(this);

    	// Needs a non-null skin. The returned state must be passed to restoreComponent.
    	ThemeGraphics themeGraphics = skin.getThemeManager()
    	                 .prepareComponent(skinFrame, this, painter, borderInsets);
		// Standard text field painting between theme setup and restore.
		super.paintComponent(painter);

		// Undoes the theme setup using the state it returned.
		skin.getThemeManager().restoreComponent(this, themeGraphics);
    }

	//////////////////////////////////////////////////////////////////////////

}

//////////////////////////////////////////////////////////////////////////
