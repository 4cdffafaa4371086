package qnext.client.explorer.eim;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.utility.Toolbox;

import qnext.client.server.QnextServerCore;
import qnext.services.peernode.ClientSubscriber;

/**
 * Instant Message account entry
 */
public final class EIMEntry {
	
	private ClientSubscriber account;
	private DeskItem deskItem;
	
	/**
	 * Create a deskitem entry for an account
	 * @param account
	 * @param deskItemID
	 * @param listener
	 */
	protected EIMEntry(QnextServerCore server, ClientSubscriber account, int deskItemID, IDeskItemListener listener) {
		this.account = account;
		createDeskItem(server, deskItemID, listener);
	}
    
    ////////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Generate the deskitem entry
	 * @param listener
	 */
	private void createDeskItem(QnextServerCore server, int deskItemID, IDeskItemListener listener) {
		// In the tooltip, %1 becomes the protocol name and %2 the display name. The label is
		// "protocol, name". On any exception the trace is printed and deskItem stays null.
		try {
			String pattern = server.skin.findStringTableEntry("addeim.tooltip");
			pattern = Toolbox.replaceAll(pattern,"%1",account.getProtocolName());
			pattern = Toolbox.replaceAll(pattern,"%2",account.getDisplayName());
			deskItem = new DeskItem(deskItemID, account.getProtocolLargeIcon(),
					account.getProtocolName() + ", " + account.getDisplayName(),
					listener, pattern);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Retrieves the account for this entry
     */
    public ClientSubscriber getAccount() {
    	return account;
    }
	
	/**
	 * Retrieve the deskitem
	 */
	protected DeskItem getDeskItem() {
		// Null when createDeskItem failed.
		return deskItem;
	}
}
