package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Creates skinned menus and menu items and aligns their columns.
 * 
 */
public class SkinMenu implements PopupMenuListener
{
    protected static final int TYPE_INT = 0;
    protected static final int TYPE_DOUBLE = 1;
    protected static final int TYPE_FLOAT = 2;
    protected static final int TYPE_BOOLEAN = 3;
    protected static final int TYPE_CHAR = 4;
    protected static final int TYPE_SHORT = 5;
    protected static final int TYPE_STRING = 6;
    protected static final int TYPE_OBJECT = 7;
    protected static final int TYPE_VOID = 8;
    protected static final int TYPE_LONG = 9;
    protected static final int TYPE_BYTE = 10;
    protected static final int TYPE_CHAR_ARRAY = 11;
    
    /**
     * Client property key under which createMenuItem stores the item ID and getMenuItemID reads it
     * back.
     */
    private static final String menuItemIdKey = "MIID";

    // Skin reference.
    private Skin skin = null;
    
    // Popup menu border.
    private SkinBorder border = null;
    /**
     * Set once the border lookup has run, even if it found nothing or failed, so the lookup is not
     * repeated for every popup.
     */
    private boolean borderLoaded = false;
    
    // Menu seperator image.
    private ImageIcon separatorIcon = null;

	/**
	 * Static, so it is shared by all SkinMenu instances and the last initializePopup to load it
	 * wins. While null, paintItemBorder draws nothing.
	 */
	private static Color blendColor = null;

	public SkinMenu(Skin skin)
	{
		this.skin = skin;
	}

	/**
	 * A listener that is informed when a popup menu is canceled.
	 * 
	 * @param event
	 *            A <code>PopupMenuEvent</code>.
	 */
	public void popupMenuCanceled(PopupMenuEvent event)
	{
	}

	/**
	 * A listener that is informed when a popup menu is about to disappear.
	 * 
	 * @param event
	 *            A <code>PopupMenuEvent</code>.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
	{
	}

	/**
	 * A listener that is informed when a popup menu is about to appear. The
	 * column widths of all skinned items of the popup menu are made uniform.
	 * 
	 * @param event
	 *            A <code>PopupMenuEvent</code>.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent event)
	{
		// Get the affected popup menu.
		JPopupMenu popupMenu = (JPopupMenu)event.getSource();
		
		// Get the sub-elements (i.e. menu items) of the popup menu.
		MenuElement[] item = popupMenu.getSubElements();
		
		// Set the column widths to zero.
		Dimension[] columnSize = new Dimension[11];
		// Eleven column slots; an item that reports more than eleven sizes would throw
		// ArrayIndexOutOfBoundsException. Only widths are merged, so heights stay zero.
		// getGraphics returns null until the popup is displayable, which is why the application
		// frame is tried next. Without any graphics handle no sizes are changed.
		for(int index=0;index<columnSize.length;index++)
			columnSize[index] = new Dimension();
		
		// Attempt to get a graphics handle from the popup menu itself.
		Graphics graphics = popupMenu.getGraphics();
		
		// If that did not work, a graphics handle from the associated
		// application frame.
		if(graphics==null && skin.getBridge().getApplicationFrame()!=null)
			graphics = skin.getBridge().getApplicationFrame().getGraphics();

		// Proceed if we have a graphics handle.
		if(graphics!=null)
		{
			// Go through all sub-elements (the popup menu items).
			for(int index=0;index<item.length;index++)
			{
				// Check if element is a skinned menu item.
				if(item[index] instanceof InstanceMenuItem)
				{
					// Get the dimensions of each column.
					Dimension[] imageSize = ((InstanceMenuItem)item[index]).getSizes(graphics);
					
					// Set the column widths to the max.
					for(int imageIndex=0;imageIndex<imageSize.length;imageIndex++)
						columnSize[imageIndex].width = Math.max(imageSize[imageIndex].width,columnSize[imageIndex].width);
				}
				// Check if element is a skinned menu.
				else if(item[index] instanceof InstanceMenu)
				{
					// Get the dimensions of each column.
					Dimension[] imageSize = ((InstanceMenu)item[index]).computeSizes(graphics);
					
					// Set the column widths to the max.		
					for(int imageIndex=0;imageIndex<imageSize.length;imageIndex++)
						columnSize[imageIndex].width = Math.max(imageSize[imageIndex].width,columnSize[imageIndex].width);
				}
			}
		
			// Set the column dimensions of all menu items
			// to the column dimensions so that the text lines up uniformly.
			for(int index=0;index<item.length;index++)
			{
				// Check if element is a skinned menu item.
				if(item[index] instanceof InstanceMenuItem)
					((InstanceMenuItem)item[index]).setResolvedSizes(columnSize);

				// Check if element is a skinned menu.
				else if(item[index] instanceof InstanceMenu)
					((InstanceMenu)item[index]).setPaintSizes(columnSize);
			}
			
			// Dispose of the graphics context.
			graphics.dispose();
		}
	}

	/**
	 * Returns the ID stored when the item was created, or -1 if the property is absent. A caller
	 * cannot tell this from an item created with ID -1.
	 */
	public int getMenuItemID(InstanceMenuItem item)
	{
		Integer id = (Integer)item.getClientProperty(menuItemIdKey);
		if(id!=null)
			return(id.intValue());
		return(-1);
	}

	/**
	 * Uses the length of getSubElements for a popup menu or menu. Any other component, including
	 * null, gives 0.
	 */
	public int countMenuItems(JComponent component)
	{
		MenuElement[] item = null;
		
		if(component instanceof JPopupMenu)
			item = ((JPopupMenu)component).getSubElements();
		else if(component instanceof JMenu)
			item = ((JMenu)component).getSubElements();
		if(item==null)
			return(0);
		return(item.length);
	}

	/**
	 * Tries the item's own template, then "Default.MenuItem". Returns null if neither exists or
	 * the template is not a ComponentMenuItem. An owner that is neither a JMenu nor a JPopupMenu,
	 * including null, leaves the item unattached, but it is still returned.
	 */
	private InstanceMenuItem createMenuItem(FrameMenuItem frameMenuItem,
		ActionListener actionListener,
		JComponent menuOwner,
		int menuItemID)
	{
		ComponentTemplate componentTemplate = null;

		// Find a menu item template to use.
		componentTemplate = skin.findTemplate(frameMenuItem.getTemplate());

		// Fall back to the default menu item template if none was found.
		if(componentTemplate==null)
		{
			componentTemplate = skin.findTemplate("Default.MenuItem");
			if(componentTemplate==null)
				return(null);
		}
		
		// Validate the template.
		if(!(componentTemplate instanceof ComponentMenuItem))
			return(null);

		// Create an instance menu item.
		InstanceMenuItem instanceMenuItem = new InstanceMenuItem(
			skin,
			(ComponentMenuItem)componentTemplate,
			frameMenuItem,
			frameMenuItem.getBorderInsets(skin,componentTemplate));

		// The int is autoboxed to Integer, which getMenuItemID casts back.
		instanceMenuItem.putClientProperty(menuItemIdKey,menuItemID);
		
		// Set the action listener if one was provided.
		if(actionListener!=null)
			instanceMenuItem.addActionListener(actionListener);

		// Add the menu item to the menu owner.
		if(menuOwner instanceof JMenu)
			((JMenu)menuOwner).add(instanceMenuItem);
		else if(menuOwner instanceof JPopupMenu)
			((JPopupMenu)menuOwner).add(instanceMenuItem);

		// Return success.
		return(instanceMenuItem);
	}

	/**
	 * A named definition found in the skin wins, and its own text is kept: menuItemText is used
	 * only for the default definition.
	 */
	public InstanceMenuItem constructMenuItem(String menuItemName,
		String menuItemText,
		ActionListener actionListener,
		JComponent menuOwner,
		int menuItemID)
	{
		FrameMenuItem frameMenuItem = null;
		
		// Look for user defined menu item.
		if(menuItemName!=null)
		{
			FrameMenuItem frameComponent = skin.findMenuItem(menuItemName);
			if(frameComponent!=null && frameComponent instanceof FrameMenuItem)
				frameMenuItem = frameComponent;
		}

		// Create default menu item if the user defined one was not found.
		if(frameMenuItem==null)
		{
			frameMenuItem = new FrameMenuItem();
			frameMenuItem.setTemplate("Default.MenuItem");
			frameMenuItem.setText(menuItemText);
		}

		return(createMenuItem(frameMenuItem,actionListener,menuOwner,menuItemID));
	}
	
	/**
	 * Same template rules as createMenuItem, but the menu is not added to any owner.
	 */
	private InstanceMenu createMenu(FrameMenuItem frameMenuItem)
	{
		ComponentTemplate componentTemplate = null;

		// Find a menu item template to use.
		componentTemplate = skin.findTemplate(frameMenuItem.getTemplate());

		// Fall back to the default menu item template if none was found.
		if(componentTemplate==null)
		{
			componentTemplate = skin.findTemplate("Default.MenuItem");
			if(componentTemplate==null)
				return(null);
		}

		// Validate the template.
		if(!(componentTemplate instanceof ComponentMenuItem))
			return(null);

		// Create an instance menu item.
		InstanceMenu instanceMenu = new InstanceMenu(
			skin,
			(ComponentMenuItem)componentTemplate,
			frameMenuItem,
			frameMenuItem.getBorderInsets(skin,componentTemplate));

		// Return success.
		return(instanceMenu);
	}
	
	/**
	 * menuTitle is used only when no named definition exists. Listeners are attached only if the
	 * menu was created; null is returned when no usable template exists.
	 */
	public InstanceMenu constructMenu(String menuName, String menuTitle,
		MenuListener menuListener, PopupMenuListener popupMenuListener)
	{
		FrameMenuItem frameMenuItem = null;

		// Look into skin resource for menu item definition.
		if(menuName!=null)
		{
			FrameMenuItem frameComponent = skin.findMenuItem(menuName);
			if(frameComponent!=null && frameComponent instanceof FrameMenuItem)
				frameMenuItem = frameComponent;
		}

		// Use default menu item definition if an entry was not found.
		if(frameMenuItem==null)
		{
			frameMenuItem = new FrameMenuItem();
			frameMenuItem.setTemplate("Default.MenuItem");
			frameMenuItem.setText(menuTitle);
		}
		
		// Create the menu.
		InstanceMenu menu = createMenu(frameMenuItem);
		
		// Add menu listener if so desired.
		if(menuListener!=null && menu!=null)
			menu.addMenuListener(menuListener);

		// Add popup menu listener if so desired.
		if(popupMenuListener!=null && menu!=null)
			menu.getPopupMenu().addPopupMenuListener(popupMenuListener);

		// Return success.
		return(menu);
	}

	/**
	 * Same as the four-argument form with no listeners.
	 */
	public InstanceMenu constructMenu(String menuName, String menuTitle)
	{
		return(constructMenu(menuName,menuTitle,null,null));
	}

	/**
	 * Method initializePopup.
	 * 
	 * @param popupMenu
	 *            A <code>JPopupMenu</code> to be initialized.
	 */
	public void initializePopup(JPopupMenu popupMenu)
	{
		// Add this as popup menu listener to the popup menu.
		popupMenu.addPopupMenuListener(this);
		
		// Load popup menu border if it was not loaded before.
		if(border==null && !borderLoaded)
		{
			// Loaded together with the border, so it is read at most once per SkinMenu instance.
			blendColor = skin.resolveColor("MenuBar.Blend.Color",null);
			String borderName = skin.getProperty("Menu.Border");
			if(borderName!=null)
			{
				// Any failure leaves border null, and popups then get no skin border.
				try/* Load border definition. */
				{
					border = new SkinBorder(skin.findBorder(borderName));
				}
				catch(Exception exception)
				{
					// Ignored.
				}
			}
			// Below, a plain popup always has its border replaced, even by null, while a
			// SkinPopupMenu keeps its own empty border unless a skin border was loaded.
			borderLoaded = true;
		}

		// Set popup menu border (skin popup menus only if the border was loaded).
		if(!(popupMenu instanceof SkinPopupMenu) || border!=null)
			popupMenu.setBorder(border);
	}
	
	/**
	 * Method insertSeperator.
	 * 
	 * @param menu
	 *            A <code>JPopupMenu</code> at which a separator will be
	 *            inserted, if an image was defined for the separator in the
	 *            skin resource. Other objects are ignored.
	 * @param position
	 *            An <code>integer</code> position at which the seperator
	 *            will be inserted.
	 */
	public void insertSeperator(Object menu, int position)
	{
		// Extract separator image from skin.
		if(separatorIcon==null)
			separatorIcon = Skin.findImage("Menu.Seperator");
		
		// Only popup menus are handled here. JPopupMenu.insert throws IllegalArgumentException for
		// a negative position. While no separator image exists the lookup is repeated on each call
		// and nothing is inserted.
		if(menu instanceof JPopupMenu)
		{
			// Add separator to popup menu.
			JPopupMenu popupMenu = (JPopupMenu)menu;
			
			// Add separator to menu.
			if(separatorIcon!=null)
				popupMenu.insert(new InstanceMenuSeperator(separatorIcon),position);
		}
	}

	/**
	 * Method addSeparator.
	 * 
	 * @param menu
	 *            Can be either a <code>JPopupMenu</code> or a
	 *            <code>JMenu</code> to which a separator will be added, if
	 *            an image was defined for the separator in the skin resource.
	 */
	public void addSeparator(Object menu)
	{
        // Extract separator image from skin.
        if(separatorIcon==null)
            separatorIcon = Skin.findImage("Menu.Seperator");

		// Objects that are neither a JPopupMenu nor a JMenu, and any call made while no separator
		// image exists, add nothing.
		if(menu instanceof JPopupMenu)
		{
			// Add separator to popup menu.
			JPopupMenu popupMenu = (JPopupMenu)menu;
			
			// Add separator to menu.
			if(separatorIcon!=null)
				popupMenu.add(new InstanceMenuSeperator(separatorIcon));
		}
		else if(menu instanceof JMenu)
		{
			// Add separator to menu.
			JMenu jMenu = (JMenu)menu;

			// Add separator to menu.
			if(separatorIcon!=null)
				jMenu.add(new InstanceMenuSeperator(separatorIcon));
		}
	}

	/**
	 * Determine if a component is contained within a popup menu and a blend
	 * color is defined.
	 */
	protected static boolean isInPopupMenu(Component component)
	{
		// A missing blend color turns off item border painting everywhere.
		if(blendColor==null)
			return(false);
		else
			return(component.getParent() instanceof JPopupMenu);
	}

	/**
	 * Paint the border of a component contained within a popup menu.
	 */
	protected static void paintItemBorder(Graphics g,
		Component component)
	{
		// Make sure the component is contained within a popup menu.
		if(!isInPopupMenu(component))
			return;

		// Get handle to popup menu and determine if the component being
		// painted is the first or last component drawn in the popup menu.
		JPopupMenu popupMenu = (JPopupMenu)component.getParent();
		// An item that is the only one in the popup is both first and last and gets both top and
		// bottom lines.
		boolean isFirst = popupMenu.getComponentIndex(component)==0;
		boolean isLast = popupMenu.getComponentIndex(component)==popupMenu.getComponentCount()-1;

		// Check if the popup menu is attached to a menu bar.
		boolean	isAttachedToMenuBar = false;
		Rectangle invokerRect = null;
		// Only an InstanceMenu sitting in a menu bar leaves a gap in the top line. For the first
		// item, the invoker's origin is carried into this item's coordinates through screen
		// coordinates.
		if(popupMenu.getInvoker() instanceof InstanceMenu)
		{
			InstanceMenu instanceMenu = (InstanceMenu)popupMenu.getInvoker();
			isAttachedToMenuBar = instanceMenu.getParent() instanceof JMenuBar;
			if(isAttachedToMenuBar && isFirst)
			{
				// Transform the (0,0) point of the invoker to the
				// current item.
				Point point = new Point(0,0);
				SwingUtilities.convertPointToScreen(point,instanceMenu);
				SwingUtilities.convertPointFromScreen(point,component);
				// Keeps the invoker's width; x and y are replaced by its origin relative to the
				// item.
				invokerRect = instanceMenu.getBounds();
				invokerRect.x = point.x;
				invokerRect.y = point.y;
			}
		}

		// Paint border.
		Rectangle rectangle = component.getBounds();
		// The whole outline is cleared in the background color first, then both sides are redrawn
		// in the blend color.
		g.setColor(component.getBackground());
		g.drawRect(0,0,rectangle.width-1,rectangle.height-1);
		g.setColor(blendColor);
		g.drawLine(0,0,0,rectangle.height-1);
		g.drawLine(rectangle.width-1,0,rectangle.width-1,rectangle.height-1);
		if(isFirst)
		{
			if(isAttachedToMenuBar)
			{
				// Get integer border ends of menu bar instance menu and
				// first menu item.
				int invokerStart = invokerRect.x;
				int invokerEnd = invokerRect.x+invokerRect.width-1;
				int lineStart = 0;
				int lineEnd = rectangle.width-1;
				
				// Blend start and end point of attachment to create
				// an integer blend region. If the end-points are equal
				// after clipping, a single line is drawn across the item.
				// Otherwise, two line segments have to be drawn, one from
				// lineStart to clippedStart and another from clippedEnd
				// to lineEnd.
				int clippedStart = Math.max(lineStart,invokerStart);
				// Worked example: item at x=0, width 100, invoker at x=10, width 40 gives
				// clippedStart 10 and clippedEnd 49. Lines 0..10 and 49..99 are drawn, leaving the
				// top open under the menu title.
				int clippedEnd = Math.min(lineEnd,invokerEnd);
				if(clippedStart==clippedEnd)
					g.drawLine(lineStart,0,lineEnd,0);
				else
				{
					g.drawLine(lineStart,0,clippedStart,0);
					g.drawLine(clippedEnd,0,lineEnd,0);
				}
			}
			else
				g.drawLine(1,0,rectangle.width-2,0);
		}
		// The bottom line is inset one pixel at each end because the side lines already cover the
		// corners.
		if(isLast)
			g.drawLine(1,rectangle.height-1,rectangle.width-2,rectangle.height-1);
	}
}
