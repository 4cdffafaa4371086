/*
 * Stand-in for the outside com.zalrelix.eim library (see com.zalrelix.eim.IClient): the one client
 * behind EIMFactoryClient for every protocol. It speaks the line format of standin.eim.Wire over TCP
 * to the stand-in IM network (standin.eim.ImNetwork), whose address is the setting
 * qnext.eim.network (host:port; default localhost:8081).
 */
package com.zalrelix.eim.model;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.picture.IEIMPictureData;

import standin.eim.Wire;

class StandinClient implements IClient, IEIMCaps {
	private static final int TIMEOUT = 10000;
	private static final String DEFAULT_GROUP = "General";

	private final int protocol;
	private final EIMPropertiesIdent ident;
	private final IClientListener listener;
	private final List<Object> fileListeners = new ArrayList<Object>();

	private Socket socket;
	private OutputStream out;
	private volatile boolean online;
	private boolean closing;
	private int status;
	private int nextId;
	private int loginId = -1;
	private final Map<Integer, String[]> replies = new HashMap<Integer, String[]>();

	/** Friend list: group names in order, and contacts keyed by group and name. */
	private final List<String> groups = new ArrayList<String>();
	private final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
	private final Map<String, Contact> denied = new LinkedHashMap<String, Contact>();
	private byte[] picture;

	StandinClient(int protocol, EIMPropertiesIdent ident, IClientListener listener) {
		this.protocol = protocol;
		this.ident = ident;
		this.listener = listener;
	}

	// ---- connection

	public PropertiesConnection getPropertiesConnectDefault() {
		String net = System.getProperty("qnext.eim.network", "localhost:8081");
		int colon = net.lastIndexOf(':');
		String host = net.substring(0, colon);
		int port = Integer.parseInt(net.substring(colon + 1));
		if (protocol == 50 || protocol == 51) {
			return new com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection(host, port);
		}
		return new PropertiesConnection(host, port);
	}

	/**
	 * The setting qnext.eim.network, when given, wins over the host an account names (a Jabber
	 * account's server), as the stand-in network is the only one here.
	 */
	public boolean connect(PropertiesConnection prop) {
		PropertiesConnection target = prop;
		if (System.getProperty("qnext.eim.network") != null || prop == null || prop.getHostName() == null || prop.getHostName().length() == 0) {
			target = getPropertiesConnectDefault();
		}
		try {
			synchronized (this) {
				if (online) {
					return true;
				}
				socket = new Socket();
				socket.connect(new InetSocketAddress(target.getHostName(), target.getPort()), TIMEOUT);
				out = socket.getOutputStream();
				closing = false;
				replies.clear();
				loginId = nextId;
				groups.clear();
				contacts.clear();
				denied.clear();
			}
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread("Stand-in IM network reader " + ident.getUser()) {
				public void run() {
					read(in);
				}
			};
			reader.setDaemon(true);
			reader.start();
			String[] r = request("LOGIN", ident.getUser(), ident.getPassword(), protocol, ident.getClientName());
			if (r == null || !"1".equals(Wire.at(r, 2))) {
				if (r != null) {
					listener.adminMessage(this, new EIMMessage(99, Wire.at(r, 3)));
				}
				close();
				return false;
			}
			return true;
		} catch (IOException e) {
			listener.adminMessage(this, new EIMMessage(99, "The IM network cannot be reached."));
			close();
			return false;
		}
	}

	public void disconnect() {
		synchronized (this) {
			closing = true;
		}
		send("LOGOUT", 0);
		close();
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
		}
	}

	public boolean isOnline() {
		return online;
	}

	private void read(BufferedReader in) {
		IClientListener.ReasonClose reason = IClientListener.ReasonClose.CONNECTION_LOST;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = Wire.split(line);
				if ("CLOSE".equals(f[0])) {
					reason = IClientListener.ReasonClose.valueOf(Wire.at(f, 1));
				} else {
					handle(f);
				}
			}
		} catch (IOException ignored) {
		}
		boolean was;
		synchronized (this) {
			was = online;
			online = false;
			if (closing) {
				reason = IClientListener.ReasonClose.ON_PURPOSE;
			}
			replies.put(-1, new String[0]);
			notifyAll();
		}
		close();
		if (was) {
			listener.connectionLost(this, reason);
		}
	}

	private void handle(String[] f) {
		String kind = f[0];
		if ("R".equals(kind)) {
			synchronized (this) {
				if (Wire.num(f, 1) == loginId && "1".equals(Wire.at(f, 2))) {
					online = true;
					// the network logs an account on as online (1)
					status = 1;
				}
				replies.put(Wire.num(f, 1), f);
				notifyAll();
			}
		} else if ("GROUP".equals(kind)) {
			int type = Wire.num(f, 1);
			final String name = Wire.at(f, 2);
			final String newName = Wire.at(f, 3);
			synchronized (this) {
				if (type == 10) {
					groups.add(name);
				} else if (type == 11) {
					groups.set(groups.indexOf(name), newName);
					for (Contact c : new ArrayList<Contact>(contacts.values())) {
						if (c.group.equals(name)) {
							contacts.remove(key(c.name, name));
							c.group = newName;
							contacts.put(key(c.name, newName), c);
						}
					}
				} else {
					groups.remove(name);
				}
			}
			listener.incomingGroupNotification(this, type, new IGroup() {
				public String getName() {
					return name;
				}

				public String getNewName() {
					return newName;
				}
			});
		} else if ("CONTACT".equals(kind)) {
			Contact c = new Contact(f);
			synchronized (this) {
				contacts.put(key(c.name, c.group), c);
			}
			listener.incomingContact(this, c);
		} else if ("REMOVED".equals(kind)) {
			Contact c;
			synchronized (this) {
				c = contacts.remove(key(Wire.at(f, 1), Wire.at(f, 2)));
			}
			if (c != null) {
				listener.removedContact(this, c);
			}
		} else if ("DENY".equals(kind)) {
			synchronized (this) {
				if ("1".equals(Wire.at(f, 2))) {
					denied.put(Wire.at(f, 1), new Contact(new String[] { "", Wire.at(f, 1), Wire.at(f, 1), "", "0" }));
				} else {
					denied.remove(Wire.at(f, 1));
				}
			}
		} else if ("MSG".equals(kind)) {
			IMessage msg = new EIMMessage(Wire.num(f, 1), Wire.at(f, 2), Wire.at(f, 3), Wire.at(f, 5), new Date(Long.parseLong(Wire.at(f, 4))));
			listener.incomingMessage(this, msg);
		} else if ("ADMIN".equals(kind)) {
			listener.adminMessage(this, new EIMMessage(Wire.num(f, 1), Wire.at(f, 2)));
		} else if ("OWNER".equals(kind)) {
			listener.incomingOwnerNotification(this, Wire.num(f, 1));
		}
	}

	private static String key(String name, String group) {
		return group.toLowerCase() + "\t" + name.toLowerCase();
	}

	private synchronized int send(Object... fields) {
		int id = nextId++;
		if (out == null) {
			return -1;
		}
		Object[] line = new Object[fields.length + 1];
		line[0] = fields[0];
		line[1] = id;
		System.arraycopy(fields, 1, line, 2, fields.length - 1);
		try {
			out.write((Wire.join(line) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			close();
			return -1;
		}
		return id;
	}

	/** Sends a command and waits for its reply ("R", id, ok, data...); null when none came. */
	private String[] request(Object... fields) {
		int id = send(fields);
		if (id < 0) {
			return null;
		}
		long end = System.currentTimeMillis() + TIMEOUT;
		synchronized (this) {
			while (!replies.containsKey(id) && !replies.containsKey(-1) && System.currentTimeMillis() < end) {
				try {
					wait(500);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return replies.remove(id);
		}
	}

	private boolean ok(Object... fields) {
		String[] r = request(fields);
		return r != null && "1".equals(Wire.at(r, 2));
	}

	// ---- account

	public String getName() {
		return ident.getUser();
	}

	public String getNickName() {
		return ident.getUser();
	}

	public int getStatus() {
		return online ? status : 0;
	}

	public void setStatus(int status, String message) {
		if (status != 0 && ok("STATUS", status, message)) {
			this.status = status;
		}
	}

	public void setPermitMode(int mode) {
		send("PERMIT", mode);
	}

	public boolean sendMessage(IMessage msg) {
		return ok("MSG", msg.getType(), msg.getRecipient(), msg.getMessage());
	}

	public IEIMCaps getCaps() {
		return this;
	}

	public void addFileTransferInvitationListener(Object listener) {
		fileListeners.add(listener);
	}

	// ---- contact lists

	public synchronized IContactList getContactList() {
		return new ContactList(new ArrayList<String>(groups), new ArrayList<Contact>(contacts.values()));
	}

	public synchronized IContactList getDenyList() {
		return new ContactList(new ArrayList<String>(), new ArrayList<Contact>(denied.values()));
	}

	public synchronized IContact getContact(int list, String name) {
		for (Contact c : (list == 3 ? denied : contacts).values()) {
			if (c.name.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public IManipulatorContact getManipulatorContact(final int list) {
		return new IManipulatorContact() {
			public void addContactToList(String name, String alias, String group) {
				send("ADD", list, name, alias, group);
			}

			public void removeContact(String name, String group) {
				send("REMOVE", list, name, group);
			}

			public void moveContact(String name, String fromGroup, String toGroup) {
				send("MOVE", name, fromGroup, toGroup);
			}

			public void copyContact(String name, String toGroup) {
				send("COPY", name, toGroup);
			}

			public void addGroup(String group) {
				send("GROUPADD", group);
			}

			public void renameGroup(String group, String newName) {
				send("GROUPRENAME", group, newName);
			}

			public void removeGroup(String group) {
				send("GROUPREMOVE", group);
			}
		};
	}

	public void changePropertiesUser(String name, Map<String, String> properties, int list) {
		send("ALIAS", name, properties.get("StrNameAlias"));
	}

	// ---- pictures

	public IEIMPictureData getPictureData(boolean load) {
		return new Picture(picture);
	}

	public boolean isValidPictureChecksum(String checksum) {
		return Wire.md5(picture).equals(checksum);
	}

	public void setAvatar(Icon icon) {
		if (icon == null) {
			return;
		}
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			return;
		}
		if (ok("AVATAR", Wire.hex(png.toByteArray()))) {
			picture = png.toByteArray();
			listener.incomingOwnerNotification(this, 2);
		}
	}

	// ---- capabilities: what the stand-in network carries (no conferences, no files)

	public boolean isSupported(Cap cap) {
		return cap != Cap.Conference && cap != Cap.FTMain;
	}

	public boolean isSupportedStatus(int status) {
		return status > 0 && status <= 17;
	}

	public boolean isSupportedPropKey(int kind, String key) {
		return "StrNameAlias".equals(key);
	}

	public int getLengthTextMax() {
		return 4000;
	}

	// ---- data

	private static class Picture implements IEIMPictureData {
		private final byte[] data;

		Picture(byte[] data) {
			this.data = data;
		}

		public Icon getIcon() {
			return data == null || data.length == 0 ? null : new ImageIcon(data);
		}

		public IChecksum getChecksum() {
			return new IChecksum() {
				public String getChecksum() {
					return Wire.md5(data);
				}
			};
		}
	}

	/** CONTACT, name, alias, group, status, away message, idle seconds, picture checksum. */
	private class Contact implements IContact {
		final String name;
		final String nick;
		String group;
		final int status;
		final String away;
		final int idle;
		final String checksum;

		Contact(String[] f) {
			name = Wire.at(f, 1);
			nick = Wire.at(f, 2).length() > 0 ? Wire.at(f, 2) : name;
			group = Wire.at(f, 3);
			status = Wire.num(f, 4);
			away = Wire.at(f, 5);
			idle = Wire.num(f, 6);
			checksum = Wire.at(f, 7);
		}

		public String getName() {
			return name;
		}

		public String getNickName() {
			return nick;
		}

		public String getGroup() {
			return group;
		}

		public int getStatus() {
			return status;
		}

		public String getCustomAwayMessage() {
			return away;
		}

		public int getIdleTime() {
			return idle;
		}

		public boolean isMobile() {
			return false;
		}

		public String getProperty(String key) {
			return getProperties().get(key);
		}

		public Map<String, String> getProperties() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("StrNameAlias", nick);
			return map;
		}

		/** Fetches the picture from the network when asked to load it. */
		public IEIMPictureData getPictureData(boolean load) {
			byte[] data = null;
			if (load && checksum.length() > 0) {
				String[] r = request("PICTURE", name);
				if (r != null && "1".equals(Wire.at(r, 2))) {
					data = Wire.unhex(Wire.at(r, 3));
				}
			}
			return new Picture(data);
		}

		public boolean isValidPictureChecksum(String sum) {
			return checksum.equals(sum);
		}
	}

	private class ContactList implements IContactList {
		private final List<String> groupNames;
		private final List<Contact> list;

		ContactList(List<String> groupNames, List<Contact> list) {
			this.groupNames = groupNames;
			this.list = list;
		}

		public IContact[] getContacts() {
			return list.toArray(new IContact[list.size()]);
		}

		public IContact getContactInGroup(String name, String group) {
			for (Contact c : list) {
				if (c.name.equalsIgnoreCase(name) && c.group.equalsIgnoreCase(group)) {
					return c;
				}
			}
			return null;
		}

		public Enumeration getAllGroupsForContact(String name) {
			Vector<String> v = new Vector<String>();
			for (Contact c : list) {
				if (c.name.equalsIgnoreCase(name)) {
					v.add(c.group);
				}
			}
			return v.elements();
		}

		public Enumeration getGroups() {
			return Collections.enumeration(groupNames);
		}

		public boolean isGroupDefault(String group) {
			return DEFAULT_GROUP.equalsIgnoreCase(group);
		}
	}
}
