/*
 * Builds a chain bar above a content panel. The chain starts with a home button, a home text item,
 * a separator image and a menu button whose listener is this Desktop. Pressing the menu button
 * shows a popup of the chain's hidden items. Choosing a popup entry forwards that item's ID to the
 * item's own listener with a null event. appendChain and setChain add text items and rebuild the
 * chain into chainPanel, while setContent replaces the single child of the content panel.
 */
package com.zalrelix.explorer;

import com.zalrelix.explorer.chain.Chain;
import com.zalrelix.explorer.chain.ChainItem;
import com.zalrelix.explorer.chain.ChainItemButton;
import com.zalrelix.explorer.chain.ChainItemImage;
import com.zalrelix.explorer.chain.ChainItemString;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class Desktop implements IChainItemListener, ActionListener {

	/**
	 * Client property key that links each popup menu item to its ChainItem; actionPerformed reads
	 * it back.
	 */
	private static final String clientItemKey = "PROPERTY_CLIENT_ITEM";
	public static final String NAME = "desktop";
	
	private Skin skin;
	private Chain chain;
	private InstancePanel rootPanel;
	private InstancePanel contentPanel;
	private InstancePanel chainPanel;
	
	public Desktop(Skin skin, ChainString home) {
		this.skin = skin;

		initChain(home);
		initPanels();
	}

	/**
	 * Passes a null event, and chainItemSelected on this Desktop ignores a null event, so choosing
	 * an entry never opens another popup here.
	 */
	public void actionPerformed(ActionEvent e) {
		JComponent comp = (JComponent)e.getSource();
		ChainItem  item = (ChainItem)comp.getClientProperty(clientItemKey);
		
		if (item.getListener() != null) {
			item.getListener().chainItemSelected(item.getID(), null);
		}
	}

	private InstanceMenuItem createMenuItem(SkinPopupMenu parent, String text, int id) {
		return skin.skinMenu.constructMenuItem(null, text, this, parent, id);		
	}
	
	/**
	 * Casts every item to ChainItemString, so the hidden items must all be text items. Each menu
	 * entry carries its item's text and ID.
	 */
	private SkinPopupMenu buildPopupMenu(ChainItem[] chainItems) 
	{
		SkinPopupMenu parentMenu = new SkinPopupMenu();
		skin.skinMenu.initializePopup(parentMenu);
		
		for (int idx = 0; idx < chainItems.length; idx++) 
		{
			InstanceMenuItem menu = createMenuItem(parentMenu, ((ChainItemString)chainItems[idx]).getText(), chainItems[idx].getID());
			menu.putClientProperty(clientItemKey, chainItems[idx]);
			parentMenu.add(menu);
			
		}
		
		return parentMenu;
	}
	
	/**
	 * Shows the popup just below the pressed component, starting at y = height - 1; for example, a
	 * 24-high button gives 23, overlapping it by one pixel. Any exception is printed and
	 * swallowed, so a failure just shows no menu.
	 */
	protected void showPopup(MouseEvent mouseEvent, ChainItem [] items) 
	{
	     try	
	     {
	    	SkinPopupMenu popup = buildPopupMenu(items);
	        if (popup != null) 
	        {
	        	if (mouseEvent.getComponent().isVisible() == true) 
	        	{
	        		Rectangle bounds = mouseEvent.getComponent().getBounds();
	        		new MenuHost((JComponent)mouseEvent.getComponent(), popup);
	        		popup.show(mouseEvent.getComponent(), 0, bounds.height - 1);
	        	}
	        }
	     } 
	     catch (Exception e) 
	     {
	    	 e.printStackTrace();
	     }
	  }
		
	
	
	@Override
	public void chainItemContext(int id, MouseEvent e) {
	}

	@Override
	public void chainItemSelected(int id, MouseEvent e) {
		// A null event comes from the popup path and is ignored. Hidden items are looked up by the
		// button's parent container, and the button's state is reset after the popup is shown.
		if (e != null) {
			Container parent = ((JComponent)e.getSource()).getParent();
			ChainItem [] items = 
			     chain.getHiddenItems(parent);
			showPopup(e, items);
			((InstanceButton)e.getSource()).resetState();
		}
	}

	private void initPanels() {
		chainPanel = skin.utility.createTemplatePanel();
		chainPanel.setOpaque(true);
		
		contentPanel = skin.utility.createTemplatePanel();
		rootPanel = skin.utility.createTemplatePanel();
		
		rootPanel.setLayout(new BorderLayout());
		rootPanel.getBaseComponent().add(chainPanel, BorderLayout.NORTH);
		rootPanel.getBaseComponent().add(contentPanel, BorderLayout.CENTER);
		
	}

	private void initChain(ChainString home)
	{
		int [] homeRegion = {0, 1, 0, 0};
		
		ChainItemButton 	bHome = new ChainItemButton(home.getListener(), 
				    ChainItem.HOME, 
				    "Contact.Chain.Home", 
				    Skin.findImage("Image.Chain.Home"), 
				    2, 
				    homeRegion, 
				    home.getTooltip());
						
		// Uses the same listener and ID as the home button, so selecting either reports the same
		// thing.
		ChainItemString 	sText = new ChainItemString(home.getListener(), 
				   ChainItem.HOME, 
				   "Contact.Chain.Button", 
				   home.getText(), 
				   home.getTooltip());
		
		
		ChainItemButton 	sMenu = new ChainItemButton(this,
				    ChainItem.MENU, 
				    "Contact.Chain.Button", 
				    Skin.findImage("Image.Chain.Menu"), 
				    2, 
					new int[]  {0, 0, 0, 1}, 
				    null);
		
		ChainItemImage      iSeperator = new ChainItemImage(Skin.findImage("Image.Chain.Seperator")); 
		
		
		chain = new Chain(skin, bHome,sText,iSeperator, sMenu);
		
	}
	
	public String getName() {
		return NAME;
	}

	/**
	 * A null array adds nothing but still rebuilds and repaints the chain.
	 */
	public void appendChain(ChainString[] items) 
	{
		
		if(null != items)
		{
			for(int itemIndex =0; itemIndex<items.length; itemIndex++)
			{
				ChainItemString text = new ChainItemString(items[itemIndex].getListener(), 
						items[itemIndex].getID(), 
						"Contact.Chain.Button", 
						items[itemIndex].getText(), 
						items[itemIndex].getTooltip());
				
				chain.append(text);
			}
		}
		
		chain.build(chainPanel);		
		chainPanel.revalidate();
		chainPanel.repaint();
	}
	
	/**
	 * Clears the chain out of chainPanel before appending, so the given items are appended to
	 * whatever the clear left.
	 */
	public void setChain(ChainString [] items) 
	{
		chain.clear(chainPanel);
		appendChain(items);
	}
	
	/**
	 * An unknown ID does nothing. Unlike appendChain, this method does not revalidate or repaint
	 * chainPanel.
	 */
	public void truncateChain(int id, boolean fullTrim) 
	{
		ChainItem handle = chain.getChainItem(id);
		if (handle != null) 
		{
			chain.truncate(handle, fullTrim);
		}
	}
	
	

	public void setContent(JComponent content) 
	{
		// removeAll keeps exactly one content component in the panel.
		contentPanel.setLayout(new BorderLayout());
		contentPanel.removeAll();
		contentPanel.add(content, BorderLayout.CENTER);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	public JComponent getComponent() 
	{
		return rootPanel;
	}
}
