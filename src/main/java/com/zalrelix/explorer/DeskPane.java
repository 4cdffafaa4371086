/*
 * Builds a pane with a banner title bar at the top, a sidebar on the left and a scrolling content
 * area, and swaps the content shown in the viewport, keyed by a path. setContent skips the swap
 * when the path equals the active one, compared ignoring case, unless forced. Around a swap it
 * tells the outgoing and the incoming DeskItemCollection's content listener. activePath holds the
 * path of the current content, and the PathRegistry is only created and handed out here.
 */
package com.zalrelix.explorer;

import com.zalrelix.explorer.sidebar.SideOptions;
import com.zalrelix.skin.InstanceContainer;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class DeskPane {

	private Skin skin;
	private InstancePanel panel;
	private InstanceContainer bar;
	private InstanceLabel label;
	private InstanceScrollPane scroll;
	private SideOptions options;
	private String[] activePath = null;
	private PathRegistry pathRegistry = new PathRegistry();

	public DeskPane(Skin skin) {
		this.skin = skin;
		
		doLayout();
	}

	private void doLayout() {
		
	    bar = skin.utility.createTemplateContainer("Toolbar.Stylized.Banner");
	    
	    InstancePanel base = skin.utility.createTemplatePanel();
	    
	    scroll = skin.utility.wrapInScrollPane(base, "Default.Table.ScrollPane");
	    
	    label = skin.utility.createTemplateLabel();
	    // The label's bounds are skin expressions over the parent and the label itself; the bar
	    // has a null layout, so these expressions alone place the label.
	    label.getComponentBounds().setX(skin.findConstant("Style.Zone.Title.Offset"));
	    label.getComponentBounds().setY("(parent.height-tag{this}.height)/2+1");
	    label.getComponentBounds().setWidth("parent.width-tag{this}.x");
	    label.getFrameComponent().setSkinBounded(true);
	    	    
	    bar.setLayout(null);
	    bar.add(label);
	    
	    options = new SideOptions(skin, "Image.Explorer.SideBar");
	    
	    
	    panel = skin.utility.createTemplatePanel();
	    panel.setLayout(new BorderLayout());
	    panel.getBaseComponent().add(bar, "North");
	    panel.getBaseComponent().add(scroll, "Center");
	    panel.getBaseComponent().add(options.getComponent(), "West");
	    
	    // A press on the viewport outside the content clears the collection's selection, passing
	    // null as the group.
	    scroll.getViewport().addMouseListener(new MouseAdapter(){
	    	public void mousePressed(MouseEvent e) {
	    		if (getDeskPaneContent() instanceof DeskItemCollectionView) {
	    			((DeskItemCollectionView)getDeskPaneContent()).clearSelection(null);
	    		}
	    	}
	    });
		
	}
	
	public SideOptions getSidebar() {
		return options;
	}

	public String[] getActivePath() {
		return activePath;
	}
	
	/**
	 * A null path on either side is never active, so setContent with a null path always swaps.
	 */
	public boolean isActivePath(String[] path) {
		return pathRegistry.comparePaths(activePath, path);
	}

	public PathRegistry getRegistry() {
		return pathRegistry;
	}

	public Component getDeskPaneContent() {
		return scroll.getViewport().getView();
	}
	
	public void setContent(JComponent content, String[] path, boolean force) {
		if (force || (isActivePath(path) == false)) {
			
			// Expects the current view to be a JComponent or null.
			JComponent old = (JComponent)scroll.getViewport().getView();
			if (old instanceof DeskItemCollectionView) {
				DeskItemCollectionView dic = (DeskItemCollectionView)old;
				IDeskItemContentListener listener = dic.getCollection().getListener();
				if (listener != null) {
					listener.contentRemoved(dic.getCollection());
				}
			}
			
			scroll.setViewportView(content);
			Rectangle bounds = scroll.getBounds();
			/* A resize will force an update */
			bounds.width -= 1;
			scroll.setBounds(bounds);	
			// Stores the caller's array as it is, not a copy.
			activePath = path;
					
			if (content instanceof DeskItemCollectionView) {
				DeskItemCollectionView dic = (DeskItemCollectionView)content;
				// Focus goes to the new collection so that it receives key events.
				dic.requestFocusInWindow();
				IDeskItemContentListener listener = dic.getCollection().getListener();
				if (listener != null) {
					listener.contentAdded(dic.getCollection());
				}
			}
		}

	}
	
	public InstanceContainer getToolbar() {
		return bar;
	}
	
	public void setTitle(String value) {
		label.setText(value);
	}
	public JComponent getComponent() {
		return panel;
	}
}
