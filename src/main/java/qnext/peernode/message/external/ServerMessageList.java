package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Timer;

import qnext.peernode.message.base.SubscriberFactory;

/**
 * The server messages of one ExternalClient waiting for the user, oldest first. While any wait,
 * the account's tool icon flashes; a click on it opens the oldest (ToolEventHandler). Stored as
 * instance data through getProxyObject().
 */
public class ServerMessageList implements ActionListener {
	private static final int FLASH_RATE = 500;

	private final List<ServerMessage> list = Collections.synchronizedList(new ArrayList<ServerMessage>());
	private ExternalClient client;
	private Timer flasher = null;
	private boolean flashOn = false;
	private boolean closed = false;

	protected ServerMessageList(ExternalClient client) {
		this.client = client;
	}

	public Object getProxyObject() {
		ArrayList<Object> data = new ArrayList<Object>();
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				data.add(list.get(i).getPersistentObject());
			}
		}
		return Toolbox.objectToBytes(data.toArray());
	}

	/**
	 * Restores the messages saved by getProxyObject.
	 */
	protected void add(byte[] blist) {
		Object[] nlist = (Object[]) SubscriberFactory.bytesToObject(blist);
		if (nlist != null) {
			for (int i = 0; i < nlist.length; i++) {
				ServerMessage msg = AuthorizeMessage.restorePersistentObject(client, nlist[i]);
				if (msg != null) {
					list.add(msg);
				}
			}
		}
		updateFlash();
	}

	protected void add(ServerMessage msg) {
		list.add(msg);
		client.getAPI().markInstanceDataDirty();
		updateFlash();
	}

	/**
	 * Drops every waiting message of the given class.
	 */
	protected void clear(Class type) {
		synchronized (list) {
			for (int i = list.size() - 1; i >= 0; i--) {
				if (type.isInstance(list.get(i))) {
					list.remove(i);
				}
			}
		}
		client.getAPI().markInstanceDataDirty();
		updateFlash();
	}

	protected int size() {
		return list.size();
	}

	/**
	 * Takes the oldest message off the list and shows it; false when none waits.
	 */
	protected boolean processNext() {
		ServerMessage msg = null;
		synchronized (list) {
			if (list.size() > 0) {
				msg = list.remove(0);
			}
		}
		updateFlash();
		if (msg == null) {
			return false;
		}
		client.getAPI().markInstanceDataDirty();
		msg.process();
		return true;
	}

	/**
	 * Stops the flashing for good; the messages stay for saving.
	 */
	protected void close() {
		closed = true;
		updateFlash();
	}

	private void updateFlash() {
		final boolean flash = !closed && list.size() > 0;
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				if (flash && flasher == null) {
					flasher = new Timer(FLASH_RATE, ServerMessageList.this);
					flasher.start();
				} else if (!flash && flasher != null) {
					flasher.stop();
					flasher = null;
					flashOn = false;
					client.getManager().setClientConnection(client);
				}
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		InstanceToolIcon icon = client.getToolButton();
		if (icon != null) {
			flashOn = !flashOn;
			icon.setIcon(flashOn ? null : client.getServerStateIcon());
		}
	}
}
