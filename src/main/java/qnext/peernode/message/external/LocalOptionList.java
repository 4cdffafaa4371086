package qnext.peernode.message.external;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.peernode.message.base.SubscriberFactory;

/**
 * The options of every external contact, stored as instance data; the store saves
 * getProxyObject() and hands the bytes back on the next start.
 */
public class LocalOptionList {
	private final List<LocalOptions> list = Collections.synchronizedList(new ArrayList<LocalOptions>());

	public Object getProxyObject() {
		return Toolbox.objectToBytes(list.toArray());
	}

	/**
	 * Takes what the store kept: the saved bytes, or a list still held this session. Anything else
	 * adds nothing.
	 */
	public void add(Object stored) {
		Object[] items = null;
		if (stored instanceof byte[]) {
			items = (Object[]) SubscriberFactory.bytesToObject((byte[]) stored);
		} else if (stored instanceof LocalOptionList) {
			items = ((LocalOptionList) stored).list.toArray();
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] instanceof LocalOptions) {
					list.add((LocalOptions) items[i]);
				}
			}
		}
	}

	protected void add(LocalOptions options) {
		list.add(options);
	}

	protected LocalOptions find(int protocol, String account, String friend) {
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				LocalOptions lo = list.get(i);
				if (lo.matches(protocol, account) && lo.friend.equalsIgnoreCase(friend)) {
					return lo;
				}
			}
			return null;
		}
	}

	protected void remove(LocalOptions options) {
		list.remove(options);
	}

	/**
	 * Drops the options of every contact of the account.
	 */
	protected void remove(int protocol, String account) {
		synchronized (list) {
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).matches(protocol, account)) {
					list.remove(i);
				}
			}
		}
	}
}
