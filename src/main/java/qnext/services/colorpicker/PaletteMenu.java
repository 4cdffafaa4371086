/*
 * Builds a popup menu that lists every palette with its swatch icon, then previews or applies the
 * choice on a ColorPicker. Arming an item loads that palette as a preview, cancelling the menu
 * restores the active palette through resetPalette(true), and choosing an item commits it with
 * setPaletteIndex. A fresh menu is built on each showMenu, and the active entry's text is wrapped
 * in brackets.
 */
package qnext.services.colorpicker;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class PaletteMenu implements ActionListener, PopupMenuListener, ChangeListener {
	
	private ColorPicker picker;
	private Skin skin;
	
	protected PaletteMenu (ColorPicker picker, Skin skin) {
		
		this.picker = picker;
		this.skin = skin;
		
	}
	
	public void actionPerformed (ActionEvent event) {
		
		InstanceMenuItem menuItem = (InstanceMenuItem) event.getSource ();
		// The menu item ID is the palette index given to constructMenuItem in createPaletteItem.
		int paletteIndex = skin.skinMenu.getMenuItemID (menuItem);
		
		// Passing false leaves the picker's menu reference and palette untouched before the
		// commit.
		picker.resetPalette (false);
		picker.setPaletteIndex (paletteIndex);
		
	}
	
	private InstanceMenuItem createPaletteItem (JComponent popupMenu, String description, int paletteIndex) {
		
		InstanceMenuItem menuItem = skin.skinMenu.constructMenuItem ("Menu.Color.Palette", description, this, popupMenu, paletteIndex);
		
		boolean active = picker.getActivePalette() == paletteIndex;
		menuItem.addChangeListener (this);
		// The brackets mark the palette that is currently active.
		menuItem.setText (active ? "[" + description + "]" : description);
		menuItem.setIcon (PaletteList.getEntry(paletteIndex).getIcon ());
		
		return menuItem;
		
	}
	
	private SkinPopupMenu buildMenu () {
		
		SkinPopupMenu popupMenu = new SkinPopupMenu ();
		skin.skinMenu.initializePopup (popupMenu);
		
		for (int index = 0; index < PaletteList.getCount (); index++) {
			
			PaletteEntry entry = PaletteList.getEntry(index);
			String description = skin.findStringTableEntry (entry.getName ());
			createPaletteItem (popupMenu, description, index);
			
		}
		
		return popupMenu;
		
	}
	
	public void popupMenuCanceled (PopupMenuEvent event) {
		
		picker.resetPalette (true);
		
	}

	public void popupMenuWillBecomeInvisible (PopupMenuEvent event) {}

	public void popupMenuWillBecomeVisible (PopupMenuEvent event) {}
	
	public void stateChanged (ChangeEvent event) {
		
		InstanceMenuItem menuItem = (InstanceMenuItem) event.getSource ();
		int paletteIndex = skin.skinMenu.getMenuItemID (menuItem);
		
		// Only an armed item previews; change events for other states are ignored.
		if (menuItem.isArmed ()) {
			picker.loadPalette (paletteIndex);
		}
		
	}
	
	protected void showMenu (MouseEvent event) {
		
		SkinPopupMenu popupMenu = buildMenu ();
		popupMenu.addPopupMenuListener (this);
		JComponent component = (JComponent) event.getComponent ();
		new MenuHost (component, popupMenu);
		// Opens the menu at the right edge of the hovered component, aligned with its top.
		popupMenu.show (component, component.getWidth () - 1, 0);
		
	}

}
