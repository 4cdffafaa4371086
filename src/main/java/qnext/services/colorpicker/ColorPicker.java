/*
 * Builds a popup color chooser from a skin layout, fills its named slots with ColorPanel strips,
 * and reports a single result to a ColorPickerListener. show places the picker in a popup at a
 * point relative to a component, and mouse motion over the panels tracks the hovered cell and
 * panel, which ColorPanel reads back when painting. Pressing on a panel, hiding the popup window
 * and confirming the system color dialog all go through notifyListener, which drops the listener
 * after its first call, so only one result, possibly null, is delivered. PaletteMenu previews or
 * switches palettes by calling back into loadPalette, setPaletteIndex and resetPalette.
 */
package qnext.services.colorpicker;

import com.zalrelix.common.dialog.choosers.color.ColorChooserDialog;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.PopupListener;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.TranslucentPopup;
import com.zalrelix.skin.label.HyperlinkListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import qnext.services.api.SkinAPI;

public class ColorPicker extends JPanel implements MouseListener, MouseMotionListener, HyperlinkListener, ComponentListener {
	
	private Skin skin;
	private int activePaletteIndex = 0;
	private InstanceQuery hstrips[] = new InstancePanel [2];
	private InstanceQuery vstrips[] = new InstancePanel [10];
	/**
	 * Relies on activePaletteIndex being set just above, because field initializers run in
	 * declaration order.
	 */
	private Palette palette = new Palette (PaletteList.getEntry(activePaletteIndex).getColors());
	private Color initialColor;
	private Color hoveredColor;
	/**
	 * mouseMoved and clearHover keep this null exactly when hoveredColor is null.
	 */
	private ColorPanel hoveredPanel;
	private ColorPickerListener listener;
	private String title;
	private SkinAPI skinApi;
	private JFrame owner;
	private Popup popup;
	/**
	 * Non-null while a palette menu has been opened; this blocks a second menu, and only
	 * resetPalette(true) clears it.
	 */
	private PaletteMenu paletteMenu;
	
	public ColorPicker (ColorPickerListener listener, SkinAPI skinApi, JFrame owner, String title, Color initialColor) {
		
		super ();
		this.listener = listener;
		this.skinApi = skinApi;
		this.owner = owner;
		skin = skinApi.getSkin ();
		this.title = title;
		this.initialColor = initialColor;
		hoveredColor = null;
		
		try {
			buildUi ();
		}
		catch (Exception e) {
			// Exceptions from buildUi are only printed, so construction still completes when a
			// named skin component can't be found.
			e.printStackTrace ();
		}
		
	}
	
	private Window popupWindow () {

		// The cast needs the shared PopupFactory to hand back a TranslucentPopup, and show must
		// have assigned popup first.
		return ((TranslucentPopup) popup).getPopupWindow ();

	}

	public void show (JComponent baseComponent, int x, int y) {
		
		// convert the supplied x and y coordinates, relative to the specified component, to screen coordinates
		
		Point p = new Point (x, y);
		SwingUtilities.convertPointToScreen(p, baseComponent);
		
		// create a popup to display the supplied controls at the specified position
		
		popup = PopupFactory.getSharedInstance().getPopup(null, this, p.x, p.y);
				
		// if the component is visible, attach window monitors and show the popup
		
		if (baseComponent.isVisible()) {
			new MenuHost (baseComponent, popupWindow ());
			// Hiding the popup window later triggers componentHidden, which reports null when
			// nothing was picked.
			popupWindow ().addComponentListener (this);
			popup.show ();
			new PopupListener ().monitor (baseComponent, popupWindow ());
		}
		
	}
	
	public void componentResized (ComponentEvent event) {}
	public void componentMoved (ComponentEvent event) {}
	public void componentShown (ComponentEvent event) {}
	
	/**
	 * This also fires after mousePressed hides the popup, but notifyListener has already cleared
	 * the listener by then, so the picked color is not followed by a null.
	 */
	public void componentHidden (ComponentEvent event) {
		
		notifyListener (null);
		
	}
	
	public void mouseReleased (MouseEvent event) {}
	public void mouseClicked (MouseEvent event) {}
	public void mouseDragged (MouseEvent event) {}
	
	public void mousePressed (MouseEvent event) {

		// A press in a gap between cells leaves hoveredPanel null, so the press reports null and
		// still closes the popup.
		notifyListener (hoveredPanel != null ? hoveredColor : null);
		popup.hide ();
				
	}
	
	public void mouseEntered (MouseEvent event) {
		mouseMoved (event);
	}
		
	public void mouseMoved (MouseEvent event) {
		
		ColorPanel panel = (ColorPanel) event.getSource ();
		Color color = panel.colorAt (event.getPoint ());
				
		if (hoveredColor != null) {
			// The same panel and the same color mean nothing changed; otherwise the old panel
			// repaints to drop its highlight frame.
			if (hoveredPanel == panel && hoveredColor.equals (color)) return;
			hoveredPanel.repaint ();
		}
		
		// Keeps hoveredPanel and hoveredColor null together when the point falls in a gap.
		hoveredPanel = color == null ? null : panel;
		hoveredColor = color;
		
		if (hoveredPanel != null)
			hoveredPanel.repaint ();

	}
	
	private void clearHover (ColorPanel panel) {
		
		// Only the panel that holds the hover clears it, so an exit from a panel that is no longer
		// hovered leaves the current hover alone.
		if (hoveredPanel != null && hoveredPanel == panel) {
			hoveredPanel = null;
			hoveredColor = null;
			panel.repaint ();
		}
		
	}
	
	public void mouseExited (MouseEvent event) {
		
		clearHover ((ColorPanel) event.getSource ());
		
	}
	
	private void attachPanel (InstanceQuery query, ColorPanel panel) {
		
		query.getBaseComponent ().setLayout (new BorderLayout ());
		query.getBaseComponent ().add (panel, BorderLayout.CENTER);
		panel.addMouseListener (this);
		panel.addMouseMotionListener (this);
		
	}
	
	protected Palette getPalette () {
		
		return palette;
		
	}
	
	protected Color getInitialColor () {
		
		return initialColor;
		
	}
	
	protected Color getHoveredColor () {
		
		return hoveredColor;
		
	}
	
	protected ColorPanel getHoveredPanel () {
		
		return hoveredPanel;
		
	}
	
	public void setActivePalette (int index) {
		
		// Clamps the index to the list; with nine entries, 12 becomes 8 and -1 becomes 0.
		setPaletteIndex (Math.min (Math.max (0, index), PaletteList.getCount () - 1));
		
	}
	
	public int getActivePalette () {
		
		return activePaletteIndex;
		
	}
	
	/**
	 * Previews a palette without touching activePaletteIndex, so resetPalette(true) can restore
	 * the active one afterwards.
	 */
	protected void loadPalette (int paletteIndex) {
		
		palette = new Palette (PaletteList.getEntry(paletteIndex).getColors());
		repaint ();
		
	}
	
	/**
	 * Has no bounds check, so index must be valid for PaletteList.getEntry.
	 */
	protected void setPaletteIndex (int index) {
		
		activePaletteIndex = index;
		palette = new Palette (PaletteList.getEntry(activePaletteIndex).getColors());
		if (isVisible()) repaint ();
		
	}
	
	protected void resetPalette (boolean doReset) {
		
		// With false nothing changes; with true the menu reference is dropped, so the next hover
		// on the menu slot can open a new menu, and any preview is replaced by the active palette.
		if (doReset) {
			paletteMenu = null;
			palette = new Palette (PaletteList.getEntry(activePaletteIndex).getColors());
			repaint ();
		}
		
	}
	
	private void openPaletteMenu (MouseEvent event) {
		
		// Skips opening while a menu reference is held, so repeated mouse entries don't stack
		// menus.
		if (paletteMenu == null) {
			paletteMenu = new PaletteMenu (this, skin);
			paletteMenu.showMenu (event);
		}
		
	}
	
	private void notifyListener (Color color) {

		if (listener != null)
		{
			listener.colorSelected(this, color);
			// Clearing the listener makes the notification one-shot.
			listener = null;
		}
		
		
	}
	
	private void buildUi () throws Exception {
				
		/* create an SkinDialog shell so we can inspect the components in the dialog; it is made
		 * displayable first, so the labels inside the container can measure their text */
		
		SkinDialog shell = new SkinDialog ();
		try {
		shell.addNotify ();
		shell.initializeSkin (skin, null, "COLORPICKER", null);
		
		
		// The automatic slot is a single cell with no gap, and its color always comes from
		// Palette.automaticKind.
		attachPanel (shell.getSkinContentPane().findComponent ("COLORPICKER.automatic"), new ColorPanel (this, 1, 1, 0, Palette.automaticKind, 0));

		InstanceQuery menu = shell.getSkinContentPane().findComponent ("COLORPICKER.menu");
		
		for (int i = 1; i <= 2; i++) {
			hstrips [i - 1] = shell.getSkinContentPane().findComponent ("COLORPICKER.hstrip." + i);
			// The first strip shows white, black and the eight base colors; the second shows the
			// ten standard colors. Gap 4 gives each cell a frame.
			attachPanel (hstrips [i - 1], new ColorPanel (this, 1, 10, 4, i == 1 ? Palette.standardKind : Palette.standardColorsKind, 0));
		}
		
		for (int i = 1; i <= 10; i++) {
			vstrips [i - 1] = shell.getSkinContentPane().findComponent ("COLORPICKER.vstrip." + i);
			// Each vertical strip shows five derived shades; offsets 0, 5, up to 45 cover all
			// fifty derived colors, and the first two strips hold the greys.
			attachPanel (vstrips [i - 1], new ColorPanel (this, 5, 1, 0, Palette.themeKind, (i - 1) * 5));
		}
		
		((InstanceLabel) shell.getSkinContentPane().findComponent ("COLORPICKER.more", InstanceLabel.class)).addHyperlinkListener(this);
				
		menu.getBaseComponent().addMouseListener (new MouseAdapter () {
			
			public void mouseEntered (MouseEvent event) {
				openPaletteMenu (event);
			}
						
		});
		
		// The size is read while the content pane still sits in the laid-out shell, and is later
		// used as this picker's preferred size.
		Dimension size = shell.getSkinContentPane().getSize ();
		
		/* retrieve the container panel from the skin dialog shell */
		
		InstancePanel panel = (InstancePanel) shell.getSkinContentPane().findComponent ("Container", InstancePanel.class);
		
		/* remove the panel from the shell hierarchy */
		
		panel.getParent ().remove (panel);
		
		/* layout the panel and add it to this picker */
		
		setLayout (new BorderLayout ());
		add (panel, BorderLayout.CENTER);
		setPreferredSize (size);
		
		/* release the dialog shell */
		
		} finally {
			// Disposing in finally releases the shell even when a lookup throws; on success the
			// container has already been moved into this picker.
			shell.dispose ();
		}
				
	}

	public void hyperlinkPressed (String link) {
		
        if (link.equals ("system.color")) {
        	
			ColorChooserDialog dialog = new ColorChooserDialog (skinApi, owner, initialColor);
			dialog.setTitle (title);
			// The listener is parked so that any componentHidden fired while the dialog is open
			// notifies nobody. It is restored only when the dialog is confirmed, so cancelling
			// leaves the picker without a listener.
			ColorPickerListener savedListener = listener;
			listener = null;
			
			if (dialog.show ()) {
				listener = savedListener;
				notifyListener (dialog.getChooser().getSelectedColor());
			}
			
        }

	}
	
}
