/*
 * Stand-in IM network: a small server that takes the place of the outside IM networks (AIM, ICQ,
 * MSN, Yahoo, Jabber, ...) that can't be reached here. The stand-in eim client
 * (com.zalrelix.eim.model.StandinClient) speaks to it in the line format of Wire, for every
 * protocol. Accounts are made by the stand-in from its data folder, <data>/eim/accounts.properties
 * (one "name=password" a line); each account's friend list, groups, deny list, granted
 * authorizations and pending requests are kept in <data>/eim/roster/, its picture in
 * <data>/eim/pictures/. Listens on localhost only.
 */
package standin.eim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ImNetwork {
	private static final String DEFAULT_GROUP = "General";
	/** The status an account sets to be seen as offline (the program's ExternalClientStatics.STATE_INVISIBLE). */
	private static final int INVISIBLE = 15;

	private final File dir;
	private final ServerSocket server;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> online = new HashMap<String, Session>();

	public ImNetwork(int port, File data) throws IOException {
		this.dir = new File(data, "eim");
		new File(dir, "roster").mkdirs();
		new File(dir, "pictures").mkdirs();
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread("Stand-in IM network") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread("Stand-in IM network session") {
							public void run() {
								new Session(s).run();
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		server.close();
		List<Session> list;
		synchronized (this) {
			list = new ArrayList<Session>(online.values());
		}
		for (Session s : list) {
			s.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 8081;
		File data = new File("standin-data");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--data")) {
				data = new File(args[i + 1]);
			}
		}
		ImNetwork net = new ImNetwork(port, data);
		net.start();
		System.out.println("Stand-in IM network on localhost:" + net.getPort());
	}

	// ---- accounts and their stored lists

	private String password(String name) throws IOException {
		Properties p = new Properties();
		File f = new File(dir, "accounts.properties");
		if (f.exists()) {
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.equalsIgnoreCase(name)) {
				return p.getProperty(key);
			}
		}
		return null;
	}

	private static String id(String name) {
		return name.toLowerCase();
	}

	/** The stored lists of an existing account; null for an unknown name. */
	private synchronized Account account(String name) throws IOException {
		Account a = accounts.get(id(name));
		if (a == null && password(name) != null) {
			a = new Account(id(name));
			a.load();
			accounts.put(a.name, a);
		}
		return a;
	}

	private class Entry {
		String name;
		String group;
		String alias;

		Entry(String name, String group, String alias) {
			this.name = name;
			this.group = group;
			this.alias = alias == null ? "" : alias;
		}
	}

	private class Account {
		final String name;
		final List<String> groups = new ArrayList<String>();
		final List<Entry> friends = new ArrayList<Entry>();
		final Set<String> denied = new LinkedHashSet<String>();
		/** Names allowed to see this account's presence. */
		final Set<String> allowed = new LinkedHashSet<String>();
		/** Authorization requests waiting for this account: name, message. */
		final Map<String, String> pending = new HashMap<String, String>();

		Account(String name) {
			this.name = name;
		}

		File file() {
			return new File(new File(dir, "roster"), name + ".txt");
		}

		File picture() {
			return new File(new File(dir, "pictures"), name + ".png");
		}

		byte[] pictureData() throws IOException {
			return picture().exists() ? Files.readAllBytes(picture().toPath()) : null;
		}

		void load() throws IOException {
			if (!file().exists()) {
				groups.add(DEFAULT_GROUP);
				return;
			}
			for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
				String[] f = Wire.split(line);
				if (f[0].equals("G")) {
					groups.add(Wire.at(f, 1));
				} else if (f[0].equals("F")) {
					friends.add(new Entry(id(Wire.at(f, 1)), Wire.at(f, 2), Wire.at(f, 3)));
				} else if (f[0].equals("D")) {
					denied.add(id(Wire.at(f, 1)));
				} else if (f[0].equals("A")) {
					allowed.add(id(Wire.at(f, 1)));
				} else if (f[0].equals("P")) {
					pending.put(id(Wire.at(f, 1)), Wire.at(f, 2));
				}
			}
		}

		void save() throws IOException {
			StringBuilder b = new StringBuilder();
			for (String g : groups) {
				b.append(Wire.join("G", g)).append('\n');
			}
			for (Entry e : friends) {
				b.append(Wire.join("F", e.name, e.group, e.alias)).append('\n');
			}
			for (String d : denied) {
				b.append(Wire.join("D", d)).append('\n');
			}
			for (String a : allowed) {
				b.append(Wire.join("A", a)).append('\n');
			}
			for (Map.Entry<String, String> p : pending.entrySet()) {
				b.append(Wire.join("P", p.getKey(), p.getValue())).append('\n');
			}
			Files.write(file().toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
		}

		String group(String g) {
			for (String s : groups) {
				if (s.equalsIgnoreCase(g)) {
					return s;
				}
			}
			return null;
		}

		Entry find(String friend, String g) {
			for (Entry e : friends) {
				if (e.name.equals(id(friend)) && (g == null || e.group.equalsIgnoreCase(g))) {
					return e;
				}
			}
			return null;
		}
	}

	// ---- presence

	/** What viewer sees of account a: its status, or 0 when a does not let viewer see it or is invisible. */
	private int visibleStatus(Account a, String viewer) {
		Session s = online.get(a.name);
		if (s == null || s.status == INVISIBLE || !a.allowed.contains(viewer) || a.denied.contains(viewer)) {
			return 0;
		}
		return s.status;
	}

	private String[] contactLine(Account owner, Entry e) throws IOException {
		Account friend = account(e.name);
		Session s = online.get(e.name);
		int status = friend == null ? 0 : visibleStatus(friend, owner.name);
		String sum = friend == null || status == 0 ? "" : Wire.md5(friend.pictureData());
		int idle = status == 0 ? 0 : (int) ((System.currentTimeMillis() - s.lastActive) / 1000);
		return new String[] { "CONTACT", e.name, e.alias, e.group, String.valueOf(status), status == 0 ? "" : s.message, String.valueOf(idle), sum };
	}

	/** Tells every online account that lists a its current presence. */
	private void broadcast(Account a) throws IOException {
		for (Session s : new ArrayList<Session>(online.values())) {
			Account viewer = s.account;
			if (viewer == a) {
				continue;
			}
			for (Entry e : viewer.friends) {
				if (e.name.equals(a.name)) {
					s.send((Object[]) contactLine(viewer, e));
				}
			}
		}
	}

	/** Sends to the account when it is online; false otherwise. */
	private boolean deliver(String name, Object... fields) {
		Session s = online.get(id(name));
		if (s == null) {
			return false;
		}
		s.send(fields);
		return true;
	}

	private class Session {
		final Socket socket;
		OutputStream out;
		Account account;
		int status = 1;
		String message = "";
		long lastActive = System.currentTimeMillis();

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(Object... fields) {
			try {
				out.write((Wire.join(fields) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		void run() {
			try {
				out = socket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					String[] f = Wire.split(line);
					synchronized (ImNetwork.this) {
						if (!command(f)) {
							break;
						}
					}
				}
			} catch (IOException ignored) {
			}
			synchronized (ImNetwork.this) {
				if (account != null && online.get(account.name) == this) {
					online.remove(account.name);
					try {
						broadcast(account);
					} catch (IOException ignored) {
					}
				}
			}
			close();
		}

		void reply(String id, boolean ok, Object... data) {
			Object[] line = new Object[data.length + 3];
			line[0] = "R";
			line[1] = id;
			line[2] = ok ? "1" : "0";
			System.arraycopy(data, 0, line, 3, data.length);
			send(line);
		}

		/** Runs one command; false ends the session. */
		boolean command(String[] f) throws IOException {
			String cmd = f[0];
			String rid = Wire.at(f, 1);
			lastActive = System.currentTimeMillis();
			if (cmd.equals("LOGIN")) {
				return login(rid, Wire.at(f, 2), Wire.at(f, 3));
			}
			if (account == null) {
				reply(rid, false, "Log on first.");
				return false;
			}
			if (cmd.equals("LOGOUT")) {
				return false;
			} else if (cmd.equals("STATUS")) {
				status = Wire.num(f, 2);
				message = Wire.at(f, 3);
				reply(rid, true);
				broadcast(account);
			} else if (cmd.equals("PERMIT")) {
				reply(rid, true);
			} else if (cmd.equals("MSG")) {
				reply(rid, message(Wire.num(f, 2), id(Wire.at(f, 3)), Wire.at(f, 4)));
			} else if (cmd.equals("ADD")) {
				reply(rid, add(Wire.num(f, 2), id(Wire.at(f, 3)), Wire.at(f, 4), Wire.at(f, 5)));
			} else if (cmd.equals("REMOVE")) {
				reply(rid, remove(Wire.num(f, 2), id(Wire.at(f, 3)), Wire.at(f, 4)));
			} else if (cmd.equals("MOVE") || cmd.equals("COPY")) {
				boolean move = cmd.equals("MOVE");
				reply(rid, move(id(Wire.at(f, 2)), move ? Wire.at(f, 3) : null, Wire.at(f, move ? 4 : 3)));
			} else if (cmd.equals("GROUPADD")) {
				boolean ok = Wire.at(f, 2).length() > 0 && account.group(Wire.at(f, 2)) == null;
				if (ok) {
					account.groups.add(Wire.at(f, 2));
					account.save();
					send("GROUP", 10, Wire.at(f, 2), "");
				}
				reply(rid, ok);
			} else if (cmd.equals("GROUPRENAME")) {
				reply(rid, renameGroup(Wire.at(f, 2), Wire.at(f, 3)));
			} else if (cmd.equals("GROUPREMOVE")) {
				reply(rid, removeGroup(Wire.at(f, 2)));
			} else if (cmd.equals("ALIAS")) {
				boolean ok = false;
				for (Entry e : account.friends) {
					if (e.name.equals(id(Wire.at(f, 2)))) {
						e.alias = Wire.at(f, 3);
						send((Object[]) contactLine(account, e));
						ok = true;
					}
				}
				account.save();
				reply(rid, ok);
			} else if (cmd.equals("AVATAR")) {
				Files.write(account.picture().toPath(), Wire.unhex(Wire.at(f, 2)));
				reply(rid, true);
				broadcast(account);
			} else if (cmd.equals("PICTURE")) {
				Account other = account(Wire.at(f, 2));
				byte[] pic = other == null || visibleStatus(other, account.name) == 0 ? null : other.pictureData();
				reply(rid, pic != null, pic == null ? "" : Wire.hex(pic));
			} else {
				reply(rid, false, "Unknown command: " + cmd);
			}
			return true;
		}

		boolean login(String rid, String name, String password) throws IOException {
			String stored = password(name);
			// A Yahoo or MSN client adds its mail domain to a bare name: "mira@yahoo.com" is the account "mira"
			String bare = name.replaceFirst("(?i)@(yahoo|hotmail)\\.com$", "");
			if (stored == null && password(bare) != null) {
				stored = password(bare);
				name = bare;
			}
			if (stored == null || !stored.equals(password)) {
				reply(rid, false, stored == null ? "There is no account " + name + " on this network." : "The password is wrong.");
				return false;
			}
			account = account(name);
			Session old = online.put(account.name, this);
			if (old != null) {
				old.send("CLOSE", "LOGGED_IN_ELSWHERE");
				old.close();
			}
			reply(rid, true);
			for (String g : account.groups) {
				send("GROUP", 10, g, "");
			}
			for (Entry e : account.friends) {
				send((Object[]) contactLine(account, e));
			}
			for (String d : account.denied) {
				send("DENY", d, 1);
			}
			for (Map.Entry<String, String> p : account.pending.entrySet()) {
				send("MSG", 7, p.getKey(), account.name, System.currentTimeMillis(), p.getValue());
			}
			send("OWNER", 1);
			broadcast(account);
			return true;
		}

		/** Text (0-2), typing (10/11) and nudges (12) need the recipient online; 5/6 answer a request. */
		boolean message(int type, String to, String text) throws IOException {
			Account target = account(to);
			if (target == null || target.denied.contains(account.name)) {
				return false;
			}
			if (type == 5 || type == 6) {
				account.pending.remove(to);
				if (type == 5) {
					account.allowed.add(to);
				} else {
					account.allowed.remove(to);
				}
				account.save();
				deliver(to, "MSG", type, account.name, to, System.currentTimeMillis(), "");
				broadcast(account);
				return true;
			}
			if (type == 7) {
				return requestAuthorization(target, text);
			}
			return deliver(to, "MSG", type, account.name, to, System.currentTimeMillis(), text);
		}

		boolean requestAuthorization(Account target, String text) throws IOException {
			if (target.allowed.contains(account.name)) {
				return true;
			}
			target.pending.put(account.name, text == null ? "" : text);
			target.save();
			deliver(target.name, "MSG", 7, account.name, target.name, System.currentTimeMillis(), text);
			return true;
		}

		boolean add(int list, String name, String alias, String group) throws IOException {
			Account target = account(name);
			if (target == null || name.equals(account.name)) {
				return false;
			}
			if (list == 3) {
				if (account.denied.add(name)) {
					account.save();
					send("DENY", name, 1);
					broadcast(account);
				}
				return true;
			}
			String g = account.group(group.length() > 0 ? group : DEFAULT_GROUP);
			if (g == null || account.find(name, g) != null) {
				return false;
			}
			Entry e = new Entry(name, g, alias);
			account.friends.add(e);
			account.save();
			send((Object[]) contactLine(account, e));
			requestAuthorization(target, "");
			return true;
		}

		boolean remove(int list, String name, String group) throws IOException {
			if (list == 3) {
				if (account.denied.remove(name)) {
					account.save();
					send("DENY", name, 0);
					broadcast(account);
				}
				return true;
			}
			boolean found = false;
			for (Entry e : new ArrayList<Entry>(account.friends)) {
				if (e.name.equals(name) && (group.length() == 0 || e.group.equalsIgnoreCase(group))) {
					account.friends.remove(e);
					send("REMOVED", e.name, e.group);
					found = true;
				}
			}
			account.save();
			return found;
		}

		/** Moves the contact from one group to another, or copies it when from is null. */
		boolean move(String name, String from, String to) throws IOException {
			String g = account.group(to);
			Entry e = account.find(name, from);
			if (g == null || e == null || account.find(name, g) != null) {
				return false;
			}
			if (from != null) {
				account.friends.remove(e);
				send("REMOVED", e.name, e.group);
			}
			Entry n = new Entry(name, g, e.alias);
			account.friends.add(n);
			account.save();
			send((Object[]) contactLine(account, n));
			return true;
		}

		boolean renameGroup(String group, String newName) throws IOException {
			String g = account.group(group);
			if (g == null || newName.length() == 0 || account.group(newName) != null) {
				return false;
			}
			account.groups.set(account.groups.indexOf(g), newName);
			for (Entry e : account.friends) {
				if (e.group.equals(g)) {
					e.group = newName;
				}
			}
			account.save();
			send("GROUP", 11, g, newName);
			return true;
		}

		boolean removeGroup(String group) throws IOException {
			String g = account.group(group);
			if (g == null) {
				return false;
			}
			for (Entry e : new ArrayList<Entry>(account.friends)) {
				if (e.group.equals(g)) {
					account.friends.remove(e);
					send("REMOVED", e.name, e.group);
				}
			}
			account.groups.remove(g);
			account.save();
			send("GROUP", 12, g, "");
			return true;
		}
	}
}
