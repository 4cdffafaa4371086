/*
 * Shows the IM account frame at startup when EIM is enabled, hiding the splash first through
 * Toolbox.invokeAndWait; otherwise it finishes application startup directly.
 */
package qnext.client.explorer.eim;

import com.zalrelix.utility.Toolbox;

import qnext.client.AppProperties;
import qnext.client.server.QnextServerCore;

public class EIMCheck {

	public void initializeEIM(final QnextServerCore server) {
		if (isEimEnabled(server)) {
			showEIMFrame(server);
		} else {
			server.qnextApp.finalizeStartup();
		}
	}
	
    private boolean isEimEnabled(QnextServerCore server) {
        // Setting eim_test to true, in any letter case, shows the frame even when the current
        // account entry has EIM disabled.
        if(AppProperties.getProperty("eim_test","false").equalsIgnoreCase("true")) return true;
        return server.getAccountManager().getCurrentEntry().isEimEnabled();
    }
    
	private void showEIMFrame(final QnextServerCore server) {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				server.qnextApp.hideSplash();
				new EIMFrame(server).show();
			}
		});
	}
}
