package com.ixtaro.copy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.copy.common.ASCUtils;
import com.ixtaro.copy.network.ASCSessionFileListMsg;
import com.ixtaro.copy.network.ASCSessionFileListMsg.ASCSessionFileListMsgDirectoryEntry;
import com.ixtaro.copy.network.ASCSessionReplyConfigMsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;

/**
 * ixtaro fast file copy, protocol 'asc': a server and a client process move the files of one
 * transfer process over a single TCP connection.
 * 
 * Wire: client hello (magic, version, nonce) / server nonce / client HMAC-SHA256(psk) proof and
 * direction / server proof and direction; then, AES-CTR encrypted if asked, the magic from both sides, the sender's file list
 * (ASCSessionFileListMsg), the receiver's reply (ASCSessionReplyConfigMsg: finished files, resumable
 * files and their bytes to skip), the file contents as length-prefixed chunks (0 ends a file, -1
 * aborts) and a final acknowledgement from the receiver.
 */
public class ASCCopy {

	public static final int PROTOCOL_VERSION = 14;
	private static final byte[] MAGIC = { 'I', 'X', 'A', 'S', 'C' };
	private static final int CHUNK_SIZE = 256 * 1024;
	private static final int HANDSHAKE_TIMEOUT_MS = 30000, TRANSFER_TIMEOUT_MS = 300000, CONNECT_TIMEOUT_MS = 5000;
	private static final long CONNECT_RETRY_MS = 60000, REPORT_INTERVAL_MS = 2000, LIMIT_WINDOW_MS = 5000;
	private static final int ERROR_CODE = 20;
	private static final String TMP_PREFIX = ".IXTARO_TMP.";
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
			"com.ixtaro.copy.network.*;java.util.ArrayList;java.util.UUID;java.lang.Object;!*");

	private static int session_num = -1;

	private JSONObject parameters;
	private boolean server, receiver;
	private String data_path, data_prefix, psk;
	// Task uri > absolute source (sender) or destination (receiver) path
	private LinkedHashMap<String, String> tasks = new LinkedHashMap<String, String>();

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private byte[] nonce_client, nonce_server;

	// Files in transfer order: {entry, local file, task uri}
	private ArrayList<Object[]> items = new ArrayList<Object[]>();
	// Task uri > {bytes total, bytes done}
	private HashMap<String, long[]> task_bytes = new HashMap<String, long[]>();

	// Speed limit in bytes/s (-1: none), re-read from <prefix>-livedata.json
	private long limit, limit_start_ms, limit_bytes, livedata_modified, livedata_check_ms;

	// Metrics
	private long bytes_total, bytes_done, bytes_moved, start_ms, sample_ms, sample_bytes, report_ms;
	private double speed;
	private String current_name, current_uri;

	public static void setSessionNum(int num) {
		session_num = num;
	}

	public static int getSessionNum() {
		return session_num;
	}

	/**
	 * Console line for the parent transfer engine ("!(date) message" on stdout).
	 */
	public static void log(String message) {
		log(Level.INFO, message, -1);
	}

	public static void log(Level level, String message) {
		log(level, message, -1);
	}

	/**
	 * Warnings and errors go to stderr, tagged "(W#code)" / "(E#code)" when a code is given.
	 */
	public static void log(Level level, String message, int code) {
		boolean severe = level.intValue() >= Level.SEVERE.intValue();
		boolean warning = level.intValue() >= Level.WARNING.intValue();
		String line = "!(" + ASUtil.strDate() + ") " + (severe ? "ERROR: " : warning ? "WARNING: " : "")
				+ String.valueOf(message).replace('\n', ' ').replace('\r', ' ')
				+ (warning && 0 <= code ? " (" + (severe ? "E" : "W") + "#" + code + ")" : "");
		PrintStream ps = warning ? System.err : System.out;
		ps.println(line);
		ps.flush();
	}

	/**
	 * One JSON line on stdout, parsed by the parent transfer engine.
	 */
	public static void logJSON(JSONObject data) {
		System.out.println(data.toJSONString());
		System.out.flush();
	}

	/**
	 * Run the 'asc' server (parameter allowed_hosts set) or client (hostname) until all files are
	 * transferred.
	 */
	public static void launch(JSONObject parameters) throws Exception {
		ASCCopy copy = null;
		try {
			copy = new ASCCopy(parameters);
			copy.run();
		} catch (Exception e) {
			if (!(e instanceof IxtaroException))
				ASCommon.warning(e);
			log(Level.SEVERE, "Transfer failed! Details: " + (e instanceof IxtaroException ? e.getMessage() : e.toString()), ERROR_CODE);
			throw e;
		} finally {
			if (copy != null && copy.socket != null) {
				try {
					copy.socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private ASCCopy(JSONObject parameters) throws Exception {
		this.parameters = parameters;
		server = parameters.containsKey("allowed_hosts");
		receiver = ASUtil.jsonGetBool(parameters, "download");
		data_path = ASUtil.jsonGetString(parameters, "data_path");
		data_prefix = ASUtil.jsonGetString(parameters, "data_prefix");
		psk = ASUtil.jsonGetString(parameters, "psk");
		if (psk == null || psk.length() == 0) {
			throw new IxtaroException("No pre-shared key given!");
		}
		limit = ASUtil.jsonGetLong(parameters, "limit", -1);
		// One task per line: <uri parent>|<uri local>|<absolute path>
		for (String line : Files.readAllLines(dataFile(ASUtil.jsonGetString(parameters, "filelist_path")).toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.split("\\|", 3);
			if (parts.length == 3) {
				tasks.put(parts[0].length() == 0 ? parts[1] : parts[0] + "/" + parts[1], parts[2]);
			}
		}
	}

	private File dataFile(String name) {
		File f = new File(name);
		return f.isAbsolute() || data_path == null ? f : new File(data_path, name);
	}

	private void run() throws Exception {
		if (server) {
			acceptPeer();
		} else {
			connectPeer();
		}
		socket.setSoTimeout(TRANSFER_TIMEOUT_MS);
		String enc = ASUtil.jsonGetString(parameters, "enc");
		if (enc != null && !enc.equalsIgnoreCase("none")) {
			byte[] key = Files.readAllBytes(dataFile(ASUtil.jsonGetString(parameters, "key")).toPath());
			byte[] iv = Files.readAllBytes(dataFile(ASUtil.jsonGetString(parameters, "iv")).toPath());
			in = new DataInputStream(new BufferedInputStream(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv, server ? "c2s" : "s2c")), CHUNK_SIZE));
			out = new DataOutputStream(new BufferedOutputStream(new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv, server ? "s2c" : "c2s")), CHUNK_SIZE));
			// Both sides open with the magic: a peer with another encryption key reads something else
			out.write(MAGIC);
			out.flush();
			byte[] magic = new byte[MAGIC.length];
			in.readFully(magic);
			if (!Arrays.equals(magic, MAGIC)) {
				throw new IxtaroException("Wrong encryption key: the peer's data could not be decrypted!");
			}
			log("Transfer is encrypted (" + enc + ").");
		}
		if (receiver) {
			receive();
		} else {
			send();
		}
		JSONObject data = new JSONObject();
		data.put("finished", true);
		logJSON(data);
	}

	/**
	 * Server: listen on the port until a client proves the pre-shared key.
	 */
	private void acceptPeer() throws Exception {
		int port = ASUtil.jsonGetInt(parameters, "port");
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		JSONObject data = new JSONObject();
		try {
			ss.bind(new InetSocketAddress(port));
		} catch (BindException e) {
			ss.close();
			data.put("portbindfailure", true);
			data.put("port", port);
			logJSON(data);
			throw new IxtaroException("Could not listen on port " + port + "! Details: " + e.getMessage());
		}
		try {
			log("Listening for the ixtaro copy client on port " + port + "...");
			data.put("ready", true);
			data.put("port", port);
			logJSON(data);
			while (socket == null) {
				Socket s = ss.accept();
				boolean ok = false;
				try {
					ok = handshake(s);
				} catch (IOException e) {
					log(Level.WARNING, "Connection from " + s.getInetAddress().getHostAddress() + " failed during handshake: " + e.toString());
				} finally {
					if (ok) {
						socket = s;
					} else {
						s.close();
					}
				}
			}
		} finally {
			ss.close();
		}
		data = new JSONObject();
		data.put("connected", true);
		data.put("ip", socket.getInetAddress().getHostAddress());
		data.put("port", socket.getPort());
		logJSON(data);
		log("Client " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " connected and authenticated.");
	}

	/**
	 * Client: connect to the server's hostname or LAN addresses, retrying for a while.
	 */
	private void connectPeer() throws Exception {
		int port = ASUtil.jsonGetInt(parameters, "port");
		ArrayList<String> hosts = new ArrayList<String>();
		String hostname = ASUtil.jsonGetString(parameters, "hostname");
		if (hostname != null && hostname.length() > 0) {
			hosts.add(hostname);
		}
		String lan_ips = ASUtil.jsonGetString(parameters, "lan_ips");
		if (lan_ips != null) {
			for (String ip : lan_ips.split(",")) {
				if (ip.trim().length() > 0 && !hosts.contains(ip.trim())) {
					hosts.add(ip.trim());
				}
			}
		}
		if ("lan".equalsIgnoreCase(ASUtil.jsonGetString(parameters, "connprio")) && hosts.remove(hostname)) {
			hosts.add(hostname);
		}
		if (hosts.isEmpty()) {
			throw new IxtaroException("No server hostname given!");
		}
		JSONObject data = new JSONObject();
		data.put("ready", true);
		logJSON(data);
		log("Connecting to ixtaro copy server " + hosts + " port " + port + "...");
		long deadline = System.currentTimeMillis() + CONNECT_RETRY_MS;
		String last_error = null;
		while (socket == null) {
			for (String host : hosts) {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
					if (handshake(s)) {
						socket = s;
						break;
					}
					last_error = host + ": authentication failed";
				} catch (IOException e) {
					last_error = host + ": " + e.toString();
				} finally {
					if (socket != s) {
						s.close();
					}
				}
			}
			if (socket == null) {
				if (deadline < System.currentTimeMillis()) {
					data = new JSONObject();
					data.put("connectionfailure", true);
					logJSON(data);
					throw new IxtaroException("Could not connect to server port " + port + " (" + last_error + ")!");
				}
				Thread.sleep(2000);
			}
		}
		log("Connected to " + socket.getInetAddress().getHostAddress() + ":" + port + " and authenticated.");
	}

	/**
	 * Mutual challenge-response on the pre-shared key (never sent), and direction check.
	 * 
	 * @return false if the peer could not prove the key
	 */
	private boolean handshake(Socket s) throws Exception {
		s.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
		s.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), CHUNK_SIZE));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), CHUNK_SIZE));
		String peer = s.getInetAddress().getHostAddress();
		byte[] psk_bytes = psk.getBytes(StandardCharsets.UTF_8);
		byte[] proof = new byte[32];
		boolean peer_receiver;
		if (server) {
			byte[] magic = new byte[MAGIC.length];
			in.readFully(magic);
			if (!Arrays.equals(magic, MAGIC) || in.readInt() != PROTOCOL_VERSION) {
				log(Level.WARNING, "Rejected " + peer + ": not an ixtaro copy client of protocol version " + PROTOCOL_VERSION + ".");
				return false;
			}
			nonce_client = new byte[32];
			in.readFully(nonce_client);
			nonce_server = new byte[32];
			new SecureRandom().nextBytes(nonce_server);
			out.write(nonce_server);
			out.flush();
			in.readFully(proof);
			peer_receiver = in.readBoolean();
			if (!MessageDigest.isEqual(proof, hmac(psk_bytes, "client"))) {
				log(Level.WARNING, "Rejected " + peer + ": could not prove the pre-shared key.");
				return false;
			}
			out.write(hmac(psk_bytes, "server"));
			out.writeBoolean(receiver);
			out.flush();
		} else {
			nonce_client = new byte[32];
			new SecureRandom().nextBytes(nonce_client);
			out.write(MAGIC);
			out.writeInt(PROTOCOL_VERSION);
			out.write(nonce_client);
			out.flush();
			nonce_server = new byte[32];
			in.readFully(nonce_server);
			out.write(hmac(psk_bytes, "client"));
			out.writeBoolean(receiver);
			out.flush();
			try {
				in.readFully(proof);
			} catch (EOFException e) {
				// The server hangs up only on a proof it can't accept
				throw new IxtaroException("Wrong pre-shared key: server " + peer + " refused it!");
			}
			peer_receiver = in.readBoolean();
			if (!MessageDigest.isEqual(proof, hmac(psk_bytes, "server"))) {
				log(Level.WARNING, "Server " + peer + " could not prove the pre-shared key.");
				return false;
			}
		}
		if (peer_receiver == receiver) {
			throw new IxtaroException("Both sides want to " + (receiver ? "receive" : "send") + "!");
		}
		this.in = in;
		this.out = out;
		return true;
	}

	private byte[] hmac(byte[] key, String label) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(label.getBytes(StandardCharsets.UTF_8));
		mac.update(nonce_client);
		mac.update(nonce_server);
		return mac.doFinal();
	}

	/**
	 * AES-CTR cipher with key and IV derived per session and direction from the process key/IV.
	 */
	private Cipher cipher(int mode, byte[] key, byte[] iv, String direction) throws Exception {
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(mode, new SecretKeySpec(hmac(key, direction), "AES"), new IvParameterSpec(Arrays.copyOf(hmac(iv, direction), 16)));
		return c;
	}

	private void writeMessage(Serializable msg) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(msg);
		oos.close();
		out.writeInt(bos.size());
		bos.writeTo(out);
		out.flush();
	}

	private Object readMessage() throws Exception {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		ois.setObjectInputFilter(MESSAGE_FILTER);
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	/**
	 * Sender: list the sources, learn what the receiver has, send the rest.
	 */
	private void send() throws Exception {
		ASCSessionFileListMsg list = new ASCSessionFileListMsg();
		list.uris = new ArrayList();
		list.recursive = ASUtil.jsonGetBool(parameters, "recursive");
		for (String uri : tasks.keySet()) {
			File f = new File(tasks.get(uri));
			if (!f.exists()) {
				throw new IxtaroException("Source of task '" + uri + "' does not exist: '" + f.getAbsolutePath() + "'!");
			}
			list.uris.add(listEntry(list, f, uri, uri));
		}
		writeMessage(list);
		ASCSessionReplyConfigMsg reply = (ASCSessionReplyConfigMsg)readMessage();
		plan(list);
		log("Sending " + list.count + " file(s), " + ASUtil.strFileSize(bytes_total) + "...");
		HashMap<UUID, Long> skip = new HashMap<UUID, Long>();
		for (UUID id : reply.finishedSessionIDs) {
			skip.put(id, Long.MAX_VALUE);
		}
		for (int i = 0; i < reply.resumableSessionIDs.length; i++) {
			skip.put(reply.resumableSessionIDs[i], reply.skipBytes[i]);
		}
		startMetrics();
		byte[] buffer = new byte[CHUNK_SIZE];
		for (Object[] item : items) {
			ASCSessionFileListMsgDirectoryEntry e = (ASCSessionFileListMsgDirectoryEntry)item[0];
			File f = (File)item[1];
			String uri = (String)item[2];
			long offset = Math.min(skip.containsKey(e.id) ? skip.get(e.id) : 0, e.size);
			progress(uri, offset, false);
			if (skip.containsKey(e.id) && skip.get(e.id) == Long.MAX_VALUE) {
				continue;
			}
			beginFile(e, uri, offset);
			FileInputStream fis = new FileInputStream(f);
			try {
				fis.getChannel().position(offset);
				long left = e.size - offset;
				while (0 < left) {
					int n = fis.read(buffer, 0, (int)Math.min(buffer.length, left));
					if (n < 0) {
						out.writeInt(-1);
						out.flush();
						throw new IxtaroException("'" + f.getAbsolutePath() + "' changed while being sent!");
					}
					out.writeInt(n);
					out.write(buffer, 0, n);
					left -= n;
					progress(uri, n, true);
				}
			} finally {
				fis.close();
			}
			out.writeInt(0);
		}
		out.flush();
		if (!in.readBoolean()) {
			throw new IxtaroException("Receiver did not acknowledge the transfer!");
		}
		reportMetrics();
		log("All files sent.");
	}

	/**
	 * Receiver: tell the sender what is already here, write the rest via temp files.
	 */
	private void receive() throws Exception {
		ASCSessionFileListMsg list = (ASCSessionFileListMsg)readMessage();
		plan(list);
		log("Receiving " + list.count + " file(s), " + ASUtil.strFileSize(bytes_total) + "...");
		// Files already here (skip all) or partially here (skip the bytes in the temp file)
		ArrayList<UUID> finished = new ArrayList<UUID>(), resumable = new ArrayList<UUID>();
		HashMap<UUID, Long> skip = new HashMap<UUID, Long>();
		for (Object[] item : items) {
			ASCSessionFileListMsgDirectoryEntry e = (ASCSessionFileListMsgDirectoryEntry)item[0];
			File dest = (File)item[1];
			File tmp = new File(dest.getParentFile(), TMP_PREFIX + e.id);
			if (dest.isFile() && dest.length() == e.size && dest.lastModified() / 1000 == e.modified / 1000) {
				finished.add(e.id);
				skip.put(e.id, Long.MAX_VALUE);
			} else if (tmp.isFile() && tmp.length() <= e.size) {
				resumable.add(e.id);
				skip.put(e.id, tmp.length());
			}
		}
		ASCSessionReplyConfigMsg reply = new ASCSessionReplyConfigMsg();
		reply.finishedSessionIDs = finished.toArray(new UUID[0]);
		reply.resumableSessionIDs = resumable.toArray(new UUID[0]);
		reply.skipBytes = new long[resumable.size()];
		for (int i = 0; i < resumable.size(); i++) {
			reply.skipBytes[i] = skip.get(resumable.get(i));
		}
		writeMessage(reply);
		if (0 < skip.size()) {
			log(finished.size() + " file(s) already here, resuming " + resumable.size() + " file(s).");
		}
		startMetrics();
		byte[] buffer = new byte[CHUNK_SIZE];
		for (Object[] item : items) {
			ASCSessionFileListMsgDirectoryEntry e = (ASCSessionFileListMsgDirectoryEntry)item[0];
			File dest = (File)item[1];
			String uri = (String)item[2];
			long offset = Math.min(skip.containsKey(e.id) ? skip.get(e.id) : 0, e.size);
			progress(uri, offset, false);
			if (skip.containsKey(e.id) && skip.get(e.id) == Long.MAX_VALUE) {
				continue;
			}
			beginFile(e, uri, offset);
			File tmp = new File(dest.getParentFile(), TMP_PREFIX + e.id);
			dest.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(tmp, 0 < offset);
			try {
				while (true) {
					int n = in.readInt();
					if (n == 0) {
						break;
					} else if (n < 0 || CHUNK_SIZE < n) {
						throw new IxtaroException("Sender could not deliver '" + e.name + "'!");
					}
					in.readFully(buffer, 0, n);
					fos.write(buffer, 0, n);
					progress(uri, n, true);
				}
			} finally {
				fos.close();
			}
			if (tmp.length() != e.size) {
				throw new IxtaroException("Received " + tmp.length() + " of " + e.size + " bytes for '" + dest.getAbsolutePath() + "'!");
			}
			Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			dest.setLastModified(e.modified);
		}
		out.writeBoolean(true);
		out.flush();
		reportMetrics();
		log("All files received.");
	}

	private ASCSessionFileListMsgDirectoryEntry listEntry(ASCSessionFileListMsg list, File f, String name, String rel) {
		ASCSessionFileListMsgDirectoryEntry e = list.new ASCSessionFileListMsgDirectoryEntry();
		e.name = name;
		e.isDirectory = f.isDirectory();
		e.modified = f.lastModified();
		if (e.isDirectory) {
			e.files = new ArrayList();
			File[] children = list.recursive ? f.listFiles() : null;
			if (children != null) {
				Arrays.sort(children);
				for (File child : children) {
					e.files.add(listEntry(list, child, child.getName(), rel + "/" + child.getName()));
				}
			}
		} else {
			e.size = f.length();
			list.count++;
		}
		// Same file, size and date give the same id, so a later session can resume it
		e.id = UUID.nameUUIDFromBytes((rel + "|" + e.size + "|" + e.modified).getBytes(StandardCharsets.UTF_8));
		return e;
	}

	/**
	 * Map the listed entries onto the local task paths, in the same order on both sides.
	 */
	private void plan(ASCSessionFileListMsg list) throws IxtaroException {
		for (Object o : list.uris) {
			ASCSessionFileListMsgDirectoryEntry e = (ASCSessionFileListMsgDirectoryEntry)o;
			if (!tasks.containsKey(e.name)) {
				throw new IxtaroException("Peer listed unknown task '" + e.name + "'!");
			}
			task_bytes.put(e.name, new long[2]);
			plan(e, new File(tasks.get(e.name)), e.name);
		}
	}

	private void plan(ASCSessionFileListMsgDirectoryEntry e, File f, String uri) throws IxtaroException {
		if (e.isDirectory) {
			if (receiver) {
				f.mkdirs();
			}
			if (e.files != null) {
				for (Object o : e.files) {
					ASCSessionFileListMsgDirectoryEntry sub = (ASCSessionFileListMsgDirectoryEntry)o;
					if (sub.name == null || sub.name.length() == 0 || sub.name.equals(".") || sub.name.equals("..") || sub.name.contains("/") || sub.name.contains("\\")) {
						throw new IxtaroException("Invalid file name '" + sub.name + "' in file list!");
					}
					plan(sub, new File(f, sub.name), uri);
				}
			}
		} else {
			items.add(new Object[] { e, f, uri });
			bytes_total += e.size;
			task_bytes.get(uri)[0] += e.size;
		}
	}

	private void beginFile(ASCSessionFileListMsgDirectoryEntry e, String uri, long offset) {
		current_name = e.name.substring(e.name.lastIndexOf('/') + 1);
		current_uri = uri;
		log((receiver ? "Receiving '" : "Sending '") + current_name + "' (" + ASUtil.strFileSize(e.size) + (0 < offset ? ", resuming at " + ASUtil.strFileSize(offset) : "") + ")...");
	}

	private void startMetrics() {
		start_ms = sample_ms = report_ms = System.currentTimeMillis();
	}

	/**
	 * Count bytes done (moved over the network or found at the receiver), apply the speed limit
	 * and report metrics every few seconds.
	 */
	private void progress(String uri, long bytes, boolean moved) throws InterruptedException {
		bytes_done += bytes;
		task_bytes.get(uri)[1] += bytes;
		if (!moved) {
			return;
		}
		bytes_moved += bytes;
		sample_bytes += bytes;
		long now = System.currentTimeMillis();
		if (REPORT_INTERVAL_MS <= now - livedata_check_ms) {
			livedata_check_ms = now;
			readLiveData();
		}
		if (!receiver && 0 < limit) {
			if (LIMIT_WINDOW_MS <= now - limit_start_ms) {
				limit_start_ms = now;
				limit_bytes = 0;
			}
			limit_bytes += bytes;
			long ahead_ms = limit_bytes * 1000 / limit - (now - limit_start_ms);
			if (0 < ahead_ms) {
				Thread.sleep(ahead_ms);
			}
		}
		if (REPORT_INTERVAL_MS <= now - report_ms) {
			reportMetrics();
		}
	}

	private void readLiveData() {
		File f = dataFile(data_prefix + "-livedata.json");
		if (!f.isFile() || f.lastModified() == livedata_modified) {
			return;
		}
		try {
			long new_limit = ASUtil.jsonGetLong(ASUtil.readJSONFile(f), "limit", -1);
			livedata_modified = f.lastModified();
			if (new_limit != limit) {
				log("Speed limit: " + (0 < new_limit ? ASCUtils.formatWithBitFactor(new_limit, 1, "/s") : "none") + ".");
				limit = new_limit;
				limit_start_ms = System.currentTimeMillis();
				limit_bytes = 0;
			}
		} catch (Exception e) {
			ASCommon.warning(e);
		}
	}

	private void reportMetrics() {
		long now = System.currentTimeMillis();
		if (sample_ms < now) {
			speed = sample_bytes * 1000.0 / (now - sample_ms);
		}
		sample_ms = report_ms = now;
		sample_bytes = 0;
		double speed_avg = start_ms < now ? bytes_moved * 1000.0 / (now - start_ms) : 0;
		double progress = 0 < bytes_total ? 100.0 * bytes_done / bytes_total : 100;
		JSONObject data = new JSONObject();
		data.put("metrics", true);
		data.put(receiver ? "download" : "upload", true);
		data.put("s", speed / 1048576.0);
		data.put("a", speed_avg / 1048576.0);
		data.put("p", progress);
		StringBuilder sb = new StringBuilder();
		sb.append(receiver ? "Download: " : "Upload: ").append(ASCUtils.formatWithBitFactor(speed, 0, "/s"))
			.append("\t(avg: ").append(ASCUtils.formatWithBitFactor(speed_avg, 0, "/s")).append(") ")
			.append(ASCUtils.percentDecimalFormat(progress)).append("%");
		if (0 < speed && bytes_done < bytes_total) {
			String eta = ASCUtils.getETA((long)((bytes_total - bytes_done) / speed));
			data.put("e", eta);
			sb.append(" ( ").append(eta).append(" left)");
		}
		if (current_uri != null) {
			long[] tb = task_bytes.get(current_uri);
			data.put("t", current_uri);
			data.put("f", current_name);
			data.put("tp", 0 < tb[0] ? 100 * tb[1] / tb[0] : 100);
		}
		logJSON(data);
		log(sb.toString());
	}
}
