package qnext.services.cpanel;

import com.zalrelix.skin.InstanceTab;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Timer;

import qnext.client.PeerConstants;

/**** This repeatedly flashes the icon of a tab in a tab container.
 ****/
public final class TabFlasher implements ActionListener {
	private InstanceTab tabContainer;
	private JComponent component;
	private Icon normalIcon = null;
	private Timer flashTimer = null;
	private ImageIcon flashIcon = null;
	
	protected TabFlasher(InstanceTab tabContainer, JComponent component) {
		this.tabContainer = tabContainer;
		this.component = component;
	}
	
	/**
	 * A timer event already queued when stopFlashing ran can still arrive, and the null check
	 * drops it.
	 */
	public void actionPerformed(ActionEvent ae) {
		/**** If the timer has already been stopped, throw the request out. ****/
		if (flashTimer == null) {
			return;
		}
		
		/**** Toggle the icon. ****/
		int tabIndex = tabContainer.indexOfComponent(component);
		if (tabIndex >= 0) {
			Icon icon = tabContainer.getIconAt(tabIndex);
			// When the tab had no icon, both icons are null, so the toggle changes nothing.
			tabContainer.setIconAt(tabIndex, (icon == flashIcon ? normalIcon : flashIcon));
		}
	}
	
	protected void stopFlashing() {
        /**** Run on the UI thread and wait. ****/
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
                // Only a running flasher is stopped. The tab gets back the icon saved when
                // flashing started.
                if (flashTimer != null) {
					flashTimer.stop();
					flashTimer = null;
					
					int tabIndex = tabContainer.indexOfComponent(component);
					if (tabIndex >= 0) {
						tabContainer.setIconAt(tabIndex, normalIcon);
					}
				}
			}
		});
	}
	
	protected void startFlashing() {
        /**** Run on the UI thread and wait. ****/
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                /**** Remember the normal icon and build a blank icon of the same size. ****/
                int tabIndex = tabContainer.indexOfComponent(component);
                if (tabIndex >= 0 && flashTimer == null) {
                    normalIcon = tabContainer.getIconAt(tabIndex);
                    // The flash icon is a fully transparent image of the same size, so the tab
                    // keeps its size while blinking.
                    if (normalIcon != null)
                        flashIcon = new ImageIcon(new BufferedImage(normalIcon.getIconWidth(), normalIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR));
                }
                
                /**** Start the flashing. ****/
                if (flashTimer == null) {
                    // The icon toggles every 660 ms, giving one full on/off cycle every 1320 ms.
                    // The null check keeps a repeated start from adding a second timer.
                    flashTimer = new Timer(PeerConstants.EVENT_FLASH_TIME, TabFlasher.this);
                    flashTimer.setRepeats(true);
                    flashTimer.start();
                }
            }
        });
	}
}
