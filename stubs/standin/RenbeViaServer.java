// Stand-in for the RenbeVia server (bootstrap "cluster" listener and node): a small working replacement,
// written from the client code in src/main/java/com/renbevia/android (framing, commands and replies as it speaks them).
// It keeps users, friendships, invites, show sessions, picture slots and a Notify log in memory, and
// listens on this machine only.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class RenbeViaServer
{
	private static final int CHUNK = 8192;				// largest picture chunk the clients send and take
	private static final int BATCH = 50;				// objects per FriendInfo / ChannelInfo message
	private static final double RADIUS_KM = 50;			// "nearby" for GeoLocation
	private static final byte[] CLOSE = new byte[0];	// tells a writer thread to end
	// Status code a failing command gets (the codes the client knows, TCPConnectionController 1944-2194)
	private static final Map<String, Integer> FAIL = new HashMap<String, Integer>();
	// Commands that need no signed-in user on the connection
	private static final Set<String> FREE = new HashSet<String>(Arrays.asList("Nodestat", "SignRequest", "SignIn",
			"GetAvailableChannels", "RegisterWatcher", "GetBuffer", "GetNumPictures", "GetPicture"));
	static
	{
		String[] codes = {"SignRequest:1005", "SignIn:1007", "ListAll:1009", "Invite:1011", "Accept:1012", "Block:1013",
				"Unblock:1013", "Delete:1015", "Credentials:1016", "ShowStart:1017", "ShowStop:1017", "Display:1017",
				"WatchStart:1027", "WatchStop:1027", "AllowWatch:1027", "DisallowWatch:1027", "SetFriendName:1024",
				"Notify:1024", "RegisterWatcher:1024", "GetBuffer:1024", "GetNumPictures:1024", "GetPicture:1024",
				"GeoLocation:1037"};
		for (String c : codes) FAIL.put(c.substring(0, c.indexOf(':')), Integer.valueOf(c.substring(c.indexOf(':') + 1)));
	}

	private static class User
	{
		final String id;
		String password, name, email = "", token = "";
		int status;										// 0 offline, 10 online, 33 showing
		double longitude = Double.NaN, latitude = Double.NaN;
		Conn main;										// the connection that signed in
		final byte[][] slots = new byte[3][];
		int display = -1;								// slot last displayed
		final Set<String> viewers = new LinkedHashSet<String>();
		final Map<String, Friend> friends = new LinkedHashMap<String, Friend>();

		User(String id, String name, String password) { this.id = id; this.name = name; this.password = password; }
	}

	private static class Friend
	{
		String alias;
		boolean blocked;

		Friend(String alias) { this.alias = alias; }
	}

	private static class Channel
	{
		final String id, name;
		final List<byte[]> pictures;

		Channel(String id, String name, List<byte[]> pictures) { this.id = id; this.name = name; this.pictures = pictures; }
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String[]> invites = new HashMap<String, String[]>();	// temp id -> {inviter id, name}
	private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	private final List<Map<String, String>> notifyLog = new ArrayList<Map<String, String>>();
	private final Set<Conn> conns = Collections.synchronizedSet(new HashSet<Conn>());
	private ServerSocket bootstrap, node;
	private int nodePort;

	/** Starts both listeners on this machine's loopback address; all threads are daemons. */
	public static RenbeViaServer start(int bootstrapPort, int nodePort) throws IOException
	{
		RenbeViaServer server = new RenbeViaServer();
		server.bootstrap = listen(bootstrapPort);
		server.node = listen(nodePort);
		server.nodePort = server.node.getLocalPort();
		server.acceptOn(server.bootstrap, true);
		server.acceptOn(server.node, false);
		return server;
	}

	public void stop()
	{
		try
		{
			bootstrap.close();
			node.close();
		}
		catch (IOException e)
		{
		}
		for (Conn c : new ArrayList<Conn>(conns)) c.close();
	}

	public int nodePort()
	{
		return nodePort;
	}

	public synchronized String findUserId(String screenName)
	{
		for (User u : users.values()) if (u.name.equals(screenName)) return u.id;
		return null;
	}

	/** ScreenName, UserEmail, UserPassword, Status, Longitude, Latitude, PNToken of a user, or null. */
	public synchronized Map<String, String> user(String userId)
	{
		User u = users.get(userId);
		if (u == null) return null;
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ScreenName", u.name);
		m.put("UserEmail", u.email);
		m.put("UserPassword", u.password);
		m.put("Status", "" + u.status);
		m.put("Longitude", "" + u.longitude);
		m.put("Latitude", "" + u.latitude);
		m.put("PNToken", u.token);
		return Collections.unmodifiableMap(m);
	}

	/** FriendName (the user's alias for the friend) and Blocked ("0" / "255"), or null when not friends. */
	public synchronized Map<String, String> friendship(String userId, String friendId)
	{
		User u = users.get(userId);
		Friend f = u == null ? null : u.friends.get(friendId);
		if (f == null) return null;
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("FriendName", f.alias);
		m.put("Blocked", f.blocked ? "255" : "0");
		return Collections.unmodifiableMap(m);
	}

	/** The id of the user who sent an invite with this temporary id, or null. */
	public synchronized String inviter(String tempId)
	{
		String[] invite = invites.get(normalize(tempId));
		return invite == null ? null : invite[0];
	}

	public synchronized List<String> viewers(String showerId)
	{
		User u = users.get(showerId);
		return u == null ? Collections.<String>emptyList() : new ArrayList<String>(u.viewers);
	}

	public synchronized List<Map<String, String>> notifyLog()
	{
		return new ArrayList<Map<String, String>>(notifyLog);
	}

	/** The picture a shower uploaded into a slot (0..2), or null. */
	public synchronized byte[] slot(String userId, int slot)
	{
		User u = users.get(userId);
		return u == null || u.slots[slot] == null ? null : u.slots[slot].clone();
	}

	/** Drops a user's main connection with a reset, as a server does when it goes down or times a client out. */
	public synchronized void drop(String userId) throws IOException
	{
		User u = users.get(userId);
		if (u == null || u.main == null) return;
		u.main.socket.setSoLinger(true, 0);
		u.main.close();
	}

	/** Closes the picture connections (the node's connections nobody signed in on), as a server does when it goes down. */
	public void dropPictureConnections()
	{
		for (Conn c : new ArrayList<Conn>(conns)) if (!c.isBootstrap && c.user == null) c.close();
	}

	/** Adds a channel (what GetAvailableChannels lists); returns its id, which is also its directory. */
	public synchronized String addChannel(String name, byte[]... pictures)
	{
		Channel ch = new Channel(newId(), name, new ArrayList<byte[]>(Arrays.asList(pictures)));
		channels.put(ch.id, ch);
		return ch.id;
	}

	public static void main(String[] args) throws Exception
	{
		int bootstrapPort = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		int nodePort = args.length > 1 ? Integer.parseInt(args[1]) : 5050;
		start(bootstrapPort, nodePort);
		System.out.println("RenbeVia server stand-in: bootstrap port " + bootstrapPort + ", node port " + nodePort);
		new CountDownLatch(1).await();
	}

	/***************************************** connections *****************************************/

	private static ServerSocket listen(int port) throws IOException
	{
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		return s;
	}

	private void acceptOn(final ServerSocket listener, final boolean isBootstrap)
	{
		daemon(new Runnable()
		{
			public void run()
			{
				while (!listener.isClosed())
				{
					try
					{
						new Conn(listener.accept(), isBootstrap);
					}
					catch (IOException e)
					{
					}
				}
			}
		});
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private class Conn implements Runnable
	{
		final Socket socket;
		final boolean isBootstrap;
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		User user;
		byte[] upload;
		int uploadOffset, uploadSlot;

		Conn(Socket socket, boolean isBootstrap) throws IOException
		{
			this.socket = socket;
			this.isBootstrap = isBootstrap;
			socket.setTcpNoDelay(true);
			if (isBootstrap) socket.setSoTimeout(30000);
			conns.add(this);
			daemon(this);
			daemon(new Runnable()
			{
				public void run()
				{
					write();
				}
			});
		}

		String host()
		{
			return socket.getLocalAddress().getHostAddress();
		}

		void send(byte[] bytes)
		{
			queue.add(bytes);
		}

		/** A text message as the clients read it: 00, the JSON text, a blank line. */
		void text(String json)
		{
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			byte[] frame = new byte[body.length + 3];
			System.arraycopy(body, 0, frame, 1, body.length);
			frame[frame.length - 2] = '\n';
			frame[frame.length - 1] = '\n';
			send(frame);
		}

		/** A picture: header FF 01 length slot, then chunks FF 02 n data (lengths least significant byte first). */
		void picture(byte[] pic, int slot)
		{
			byte[] header = new byte[7];
			header[0] = (byte) 0xFF;
			header[1] = 1;
			putLength(header, 2, pic.length);
			header[6] = (byte) slot;
			send(header);
			for (int off = 0; off < pic.length; off += CHUNK)
			{
				int n = Math.min(CHUNK, pic.length - off);
				byte[] chunk = new byte[n + 6];
				chunk[0] = (byte) 0xFF;
				chunk[1] = 2;
				putLength(chunk, 2, n);
				System.arraycopy(pic, off, chunk, 6, n);
				send(chunk);
			}
		}

		void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			queue.add(CLOSE);
		}

		private void write()
		{
			try
			{
				OutputStream out = socket.getOutputStream();
				for (byte[] bytes = queue.take(); bytes != CLOSE; bytes = queue.take())
				{
					out.write(bytes);
					out.flush();
				}
			}
			catch (Exception e)
			{
				close();
			}
		}

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				if (isBootstrap) send("{\"Redirect\":\"NO\"}\n\n".getBytes(StandardCharsets.UTF_8));
				while (true)
				{
					int b = in.readUnsignedByte();
					if (0 == b)
					{
						Map<String, String> cmd = parse(readText(in));
						if (cmd != null && cmd.containsKey("Command")) handle(this, cmd);
					}
					else if (0xFF == b)
					{
						int type = in.readUnsignedByte();
						if (1 == type)
						{
							int length = readLength(in);
							uploadSlot = in.readUnsignedByte();
							upload = length >= 0 && length <= (64 << 20) ? new byte[length] : null;
							uploadOffset = 0;
						}
						else if (2 == type)
						{
							byte[] data = new byte[readLength(in)];
							in.readFully(data);
							received(data);
						}
						// 3 is a keep-alive: nothing follows it
					}
					// anything else (the clients' raw acks of pictures) is skipped up to the next 00 or FF
				}
			}
			catch (Exception e)
			{
			}
			close();
			conns.remove(this);
			synchronized (RenbeViaServer.this)
			{
				if (user != null && user.main == this) signOut(user);
			}
		}

		private void received(byte[] data)
		{
			if (upload == null) return;
			int n = Math.min(data.length, upload.length - uploadOffset);
			System.arraycopy(data, 0, upload, uploadOffset, n);
			uploadOffset += n;
			if (uploadOffset == upload.length)
			{
				synchronized (RenbeViaServer.this)
				{
					if (user != null && uploadSlot < 3) user.slots[uploadSlot] = upload;
				}
				upload = null;
			}
		}
	}

	private static String readText(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int prev = -1;
		for (int c = in.readUnsignedByte(); !(c == '\n' && prev == '\n'); c = in.readUnsignedByte())
		{
			if (text.size() > (1 << 20)) throw new IOException("text frame too long");
			text.write(c);
			prev = c;
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	private static int readLength(DataInputStream in) throws IOException
	{
		int n = 0;
		for (int i = 0; i < 4; i++) n |= in.readUnsignedByte() << (8 * i);
		return n;
	}

	private static void putLength(byte[] frame, int at, int n)
	{
		for (int i = 0; i < 4; i++) frame[at + i] = (byte) (n >> (8 * i));
	}

	/***************************************** commands *****************************************/

	private synchronized void handle(Conn c, Map<String, String> m)
	{
		String cmd = m.get("Command");
		int status;
		if (c.isBootstrap && !"Nodestat".equals(cmd)) status = 1018;
		else if (!FREE.contains(cmd) && c.user == null) status = FAIL.containsKey(cmd) ? FAIL.get(cmd) : 1018;
		else status = run(c, cmd, m);
		if (status >= 0) c.text(json("Status", "" + status));
	}

	/** Carries out a command; returns the Status to answer with, or -1 when it has answered itself. */
	private int run(Conn c, String cmd, Map<String, String> m)
	{
		User u = c.user;
		int fail = FAIL.containsKey(cmd) ? FAIL.get(cmd) : 1018;
		if ("Nodestat".equals(cmd))
		{
			c.text(json("Status", 0, "Node", c.host(), "Port", nodePort));
			return -1;
		}
		if ("SignRequest".equals(cmd))
		{
			String name = str(m, "ScreenName");
			if (name.isEmpty()) return fail;
			User n = new User(newId(), name, newId().substring(0, 10));
			users.put(n.id, n);
			c.text(json("Status", "0", "UserID", n.id, "UserPassword", n.password));
			return -1;
		}
		if ("SignIn".equals(cmd))
		{
			String id = str(m, "UserID"), mail = str(m, "UserEmail");
			User s = users.get(id);
			for (User x : users.values()) if (id.isEmpty() && !mail.isEmpty() && mail.equalsIgnoreCase(x.email)) s = x;
			if (s == null || !s.password.equals(str(m, "UserPassword"))) return fail;
			if (u != null && u != s && u.main == c) signOut(u);
			if (s.main != null && s.main != c) s.main.user = null;
			c.user = s;
			s.main = c;
			s.token = str(m, "PNToken");
			if (0 == s.status) s.status = 10;
			c.text(json("Status", "0", "UserID", s.id));
			tellFriends(s);
			return -1;
		}
		if ("SignOut".equals(cmd))
		{
			signOut(u);
			c.user = null;
			return 0;
		}
		if ("ListAll".equals(cmd))
		{
			List<String> objects = new ArrayList<String>();
			for (String id : u.friends.keySet()) if (users.containsKey(id)) objects.add(info(u, users.get(id)));
			c.text(json("Status", "0"));
			batch(c, "FriendInfo", objects);
			return -1;
		}
		if ("GeoLocation".equals(cmd))
		{
			double longitude = num(m, "Longitude"), latitude = num(m, "Latitude");
			if (Double.isNaN(longitude) || Double.isNaN(latitude)) return fail;
			u.longitude = longitude;
			u.latitude = latitude;
			List<String> objects = new ArrayList<String>();
			for (User x : users.values())
			{
				if (x != u && x.main != null && !u.friends.containsKey(x.id) && !Double.isNaN(x.latitude)
						&& distanceKm(u, x) <= RADIUS_KM) objects.add(info(u, x));
			}
			c.text(json("Status", "0"));
			batch(c, "FriendInfo", objects);
			return -1;
		}
		if ("GetAvailableChannels".equals(cmd))
		{
			List<String> objects = new ArrayList<String>();
			for (Channel ch : channels.values())
			{
				objects.add(json("ChannelID", ch.id, "ChannelName", clean(ch.name), "Status", "33", "Directory", ch.id));
			}
			c.text(json("Status", "0"));
			batch(c, "ChannelInfo", objects);
			return -1;
		}
		if ("ShowStart".equals(cmd))
		{
			u.status = 33;
			tellFriends(u);
			return 0;
		}
		if ("ShowStop".equals(cmd))
		{
			stopShow(u);
			u.status = 10;
			tellFriends(u);
			return 0;
		}
		if ("Display".equals(cmd))
		{
			int slot = (int) num(m, "Buffer");
			if (slot < 0 || slot > 2) return fail;
			u.display = slot;
			for (String v : u.viewers) toMain(v, display(u));
			return 0;
		}
		if ("WatchStart".equals(cmd))
		{
			User a = users.get(str(m, "FriendID"));
			if (a == null || a.main == null || a.status != 33) return fail;
			a.main.text(json("Command", "WatchStart", "UserID", u.id));
			return 0;
		}
		if ("AllowWatch".equals(cmd))
		{
			User b = users.get(str(m, "FriendID"));
			if (b == null || b.main == null) return fail;
			leaveShows(b, u);
			u.viewers.add(b.id);
			String host = b.main.host() + ":" + nodePort;
			b.main.text(json("Command", "AccessGranted", "UserID", u.id, "Host", host, "URL", u.id));
			if (u.display >= 0) b.main.text(display(u));
			return 0;
		}
		if ("DisallowWatch".equals(cmd))
		{
			User b = users.get(str(m, "FriendID"));
			if (b == null) return fail;
			u.viewers.remove(b.id);
			toMain(b.id, json("Command", "AccessDenied", "UserID", u.id));
			return 0;
		}
		if ("WatchStop".equals(cmd))
		{
			User a = users.get(str(m, "FriendID"));
			if (a != null && a.viewers.remove(u.id)) toMain(a.id, json("Command", "WatchStop", "UserID", u.id));
			return 0;
		}
		if ("Chat".equals(cmd))
		{
			Set<String> members = new LinkedHashSet<String>(u.viewers);
			for (User x : users.values())
			{
				if (x.viewers.contains(u.id))
				{
					members.add(x.id);
					members.addAll(x.viewers);
				}
			}
			members.remove(u.id);
			for (String id : members) toMain(id, json("Command", "Chat", "UserID", u.id, "Message", str(m, "Message")));
			return 0;
		}
		if ("Invite".equals(cmd))
		{
			String temp = normalize(str(m, "TempFriendID"));
			if (temp.isEmpty()) return fail;
			invites.put(temp, new String[] {u.id, str(m, "FriendName")});
			return 0;
		}
		if ("Accept".equals(cmd))
		{
			String[] invite = invites.get(normalize(str(m, "TempID")));
			User a = invite == null ? null : users.get(invite[0]);
			if (a == null || a == u || !a.id.equals(str(m, "FriendID"))) return fail;
			invites.remove(normalize(str(m, "TempID")));
			u.friends.put(a.id, new Friend(str(m, "FriendName").isEmpty() ? a.name : str(m, "FriendName")));
			a.friends.put(u.id, new Friend(invite[1].isEmpty() ? u.name : invite[1]));
			c.text(json("Status", "0"));
			c.text(info(u, a));
			if (a.main != null) a.main.text(info(a, u));
			return -1;
		}
		if ("Notify".equals(cmd))
		{
			Map<String, String> entry = new LinkedHashMap<String, String>(m);
			entry.remove("Command");
			notifyLog.add(Collections.unmodifiableMap(entry));
			return 0;
		}
		if ("SetFriendName".equals(cmd))
		{
			Friend f = u.friends.get(str(m, "FriendID"));
			if (f == null || str(m, "FriendName").isEmpty()) return fail;
			f.alias = str(m, "FriendName");
			return 0;
		}
		if ("Delete".equals(cmd))
		{
			User x = users.get(str(m, "FriendID"));
			if (u.friends.remove(str(m, "FriendID")) == null) return fail;
			if (x != null && x.friends.remove(u.id) != null && x.main != null)
			{
				x.main.text(json("FriendID", u.id, "FriendName", clean(u.name), "Type", "1", "Blocked", "0", "Status", "0"));
			}
			return 0;
		}
		if ("Block".equals(cmd) || "Unblock".equals(cmd))
		{
			Friend f = u.friends.get(str(m, "FriendID"));
			if (f == null || !users.containsKey(str(m, "FriendID"))) return fail;
			f.blocked = "Block".equals(cmd);
			c.text(json("Status", "0"));
			c.text(info(u, users.get(str(m, "FriendID"))));
			return -1;
		}
		if ("Credentials".equals(cmd))
		{
			String mail = str(m, "UserEmail"), password = str(m, "NewPassword");
			if (!u.password.equals(str(m, "UserPassword")) || password.isEmpty()) return fail;
			for (User x : users.values()) if (x != u && !mail.isEmpty() && mail.equalsIgnoreCase(x.email)) return fail;
			if (!str(m, "ScreenName").isEmpty()) u.name = str(m, "ScreenName");
			u.email = mail;
			u.password = password;
			return 0;
		}
		if ("Unregister".equals(cmd))
		{
			signOut(u);
			users.remove(u.id);
			for (User x : users.values()) x.friends.remove(u.id);
			invites.values().removeIf(invite -> invite[0].equals(u.id));
			c.user = null;
			return 0;
		}
		// the picture connection
		if ("RegisterWatcher".equals(cmd))
		{
			String dir = str(m, "FriendDir");
			return channels.containsKey(dir) || users.containsKey(dir) ? 0 : fail;
		}
		if ("GetBuffer".equals(cmd))
		{
			User a = users.get(str(m, "FriendID"));
			int slot = (int) num(m, "Buffer");
			String who = str(m, "UserID");
			if (a == null || slot < 0 || slot > 2 || !(a.id.equals(who) || a.viewers.contains(who))) return fail;
			c.text(json("Status", "0"));
			if (a.slots[slot] != null) c.picture(a.slots[slot], slot);
			return -1;
		}
		if ("GetNumPictures".equals(cmd))
		{
			Channel ch = channels.get(str(m, "FriendDir"));
			if (ch == null) return fail;
			c.text(json("Status", "0", "NumPictures", ch.pictures.size()));
			return -1;
		}
		if ("GetPicture".equals(cmd))
		{
			Channel ch = channels.get(str(m, "FriendDir"));
			int number = (int) num(m, "Buffer");	// counted from 1
			if (ch == null || ch.pictures.isEmpty() || number < 1) return fail;
			c.text(json("Status", "0"));
			c.picture(ch.pictures.get((number - 1) % ch.pictures.size()), 0);
			return -1;
		}
		return fail;
	}

	/** A user's details as another user sees them (Type 1 for a friend, 0 for a nearby user). */
	private static String info(User viewer, User x)
	{
		Friend f = viewer.friends.get(x.id);
		return json("FriendID", x.id, "FriendName", clean(f == null ? x.name : f.alias), "Type", f == null ? "0" : "1",
				"Blocked", f != null && f.blocked ? "255" : "0", "Status", "" + x.status);
	}

	private static String display(User u)
	{
		return json("Command", "Display", "Buffer", u.display, "UserID", u.id);
	}

	private static void batch(Conn c, String key, List<String> objects)
	{
		for (int i = 0; i < objects.size(); i += BATCH)
		{
			StringBuilder sb = new StringBuilder("{\"").append(key).append("\":[");
			for (int j = i; j < Math.min(objects.size(), i + BATCH); j++) sb.append(j > i ? "," : "").append(objects.get(j));
			c.text(sb.append("]}").toString());
		}
	}

	private void toMain(String userId, String json)
	{
		User x = users.get(userId);
		if (x != null && x.main != null) x.main.text(json);
	}

	/** Tells the online friends of u how u stands now. */
	private void tellFriends(User u)
	{
		for (String id : u.friends.keySet())
		{
			User x = users.get(id);
			if (x != null && x.main != null && x.friends.containsKey(u.id)) x.main.text(info(x, u));
		}
	}

	private void stopShow(User u)
	{
		for (String v : u.viewers) toMain(v, json("Command", "ShowStop", "UserID", u.id));
		u.viewers.clear();
		u.display = -1;
	}

	/** Takes a viewer out of every show but one, telling those showers WatchStop. */
	private void leaveShows(User viewer, User except)
	{
		for (User x : users.values())
		{
			if (x != except && x.viewers.remove(viewer.id)) toMain(x.id, json("Command", "WatchStop", "UserID", viewer.id));
		}
	}

	private void signOut(User u)
	{
		if (u == null) return;
		stopShow(u);
		leaveShows(u, null);
		u.status = 0;
		u.main = null;
		tellFriends(u);
	}

	private static double distanceKm(User a, User b)
	{
		double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static String newId()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Temporary ids are phone numbers; the client strips spaces and '+' from them. */
	private static String normalize(String tempId)
	{
		return tempId == null ? "" : tempId.replace(" ", "").replace("+", "");
	}

	/** Batched objects are split at '{' by the client, so values must hold no braces. */
	private static String clean(String value)
	{
		return value.replace("{", "").replace("}", "");
	}

	private static String str(Map<String, String> m, String key)
	{
		return m.containsKey(key) ? m.get(key) : "";
	}

	private static double num(Map<String, String> m, String key)
	{
		try
		{
			return Double.parseDouble(str(m, key));
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}

	/***************************************** flat JSON *****************************************/

	/** Writes an object from key, value pairs: String values quoted, numbers as they are. */
	private static String json(Object... pairs)
	{
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (i > 0) sb.append(',');
			quote(sb, (String) pairs[i]).append(':');
			if (pairs[i + 1] instanceof String) quote(sb, (String) pairs[i + 1]);
			else sb.append(pairs[i + 1]);
		}
		return sb.append('}').toString();
	}

	private static StringBuilder quote(StringBuilder sb, String s)
	{
		sb.append('"');
		for (char ch : s.toCharArray())
		{
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"');
	}

	/** Reads a flat object into key -> value text (strings unescaped, null as ""); null when it is no object. */
	private static Map<String, String> parse(String s)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		int[] p = {s.indexOf('{') + 1};
		if (p[0] == 0) return null;
		try
		{
			while (true)
			{
				char ch = next(s, p);
				if (ch == '}') return m;
				if (ch == ',')
				{
					p[0]++;
					continue;
				}
				String key = string(s, p);
				if (next(s, p) != ':') return null;
				p[0]++;
				if (next(s, p) == '"')
				{
					m.put(key, string(s, p));
					continue;
				}
				int start = p[0], depth = 0;
				for (; depth > 0 || (s.charAt(p[0]) != ',' && s.charAt(p[0]) != '}'); p[0]++)
				{
					if (s.charAt(p[0]) == '{' || s.charAt(p[0]) == '[') depth++;
					if (s.charAt(p[0]) == '}' || s.charAt(p[0]) == ']') depth--;
				}
				String value = s.substring(start, p[0]).trim();
				m.put(key, "null".equals(value) ? "" : value);
			}
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static char next(String s, int[] p)
	{
		while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
		return s.charAt(p[0]);
	}

	private static String string(String s, int[] p)
	{
		if (next(s, p) != '"') throw new IllegalArgumentException("string expected");
		StringBuilder sb = new StringBuilder();
		for (char ch = s.charAt(++p[0]); ch != '"'; ch = s.charAt(++p[0]))
		{
			if (ch != '\\')
			{
				sb.append(ch);
				continue;
			}
			ch = s.charAt(++p[0]);
			switch (ch)
			{
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16));
				p[0] += 4;
				break;
			default: sb.append(ch);
			}
		}
		p[0]++;
		return sb.toString();
	}
}
