/*
 * Keeps a shared stack of up to 40 non-opaque BorderLayout panels created ahead of use. takePanel
 * pops the top panel under the array's lock, or returns null when none are free, so callers need a
 * fallback. When fewer than 20 remain, it hands fillPool to Toolbox.invokeLater; fillPool checks
 * its thread through Skin.validateThread.
 */
package qnext.client.zone;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PanelPool {

	private static final int POOL_SIZE = 40;
	private static final int MIN_FREE = 20;
	
	private final JPanel panels[] = new JPanel[POOL_SIZE];
	private int freeCount = 0;
	
	private static PanelPool instance = new PanelPool();
	
	public static PanelPool getInstance() {
		return instance;
	}
	
	public void fillPool() {
		Skin.validateThread();
		
		synchronized (panels) {
			// Only the slots from freeCount upward are refilled, since the slots below still hold
			// untaken panels.
			for (int i = freeCount; i < panels.length; i++) {
				
				panels[i] = new JPanel(new BorderLayout());
				panels[i].setOpaque(false);
				
			}
			freeCount = panels.length;
		}
		
	}
	
	/*
	 * Schedules a refill on the UI thread once fewer than MIN_FREE
	 * panels remain in the pool.
	 */
	
	private void scheduleFill() {
		if (freeCount < MIN_FREE) {
			Toolbox.invokeLater(new Runnable() {
				public void run() {
					fillPool();
				}
			});
		}
	}
	
	public JPanel takePanel() {
		synchronized (panels) {
			if (freeCount == 0) {
				return null;
			} else {
				--freeCount;
				JPanel panel = panels[freeCount];
				panels[freeCount] = null;
				scheduleFill();
				return panel;
			}
		}
	}
	

	
}
