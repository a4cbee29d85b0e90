// Stand-in for the desktop rendering server that the app talks to on the LAN; not the real program.
// Written from the app's client code only (core/srv, SongManager, StyleManager, SyncManager,
// core/file, core/song). Plain JDK, no Android.
package stubs.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * TCP (6789): the client sends a 116-byte header (ints little-endian: version, request/status,
 * task id, count, info at offsets 0..16; uuid 20..36; reserved 36..52; password 52..116, UTF-8,
 * zero-padded), waits for a 4-byte big-endian answer (0 = wrong password, connection closed), then
 * sends count payload bytes. The reply is a 116-byte header (status, task id, count, info) followed
 * by count bytes: the result for a fetch, the message text for status -1, nothing otherwise.
 * Request 0 queues a job, 2 polls it, 1 fetches its result. UDP (6790): a header with request 3 and
 * info 10 is answered with status 3, info 22, task 0, the server uuid and the name as payload.
 */
public class StubServer {
	public static final int TCP_PORT = 6789;
	public static final int DISCOVERY_PORT = 6790;
	static final int HEADER_SIZE = 116;

	static final int REQUEST_START = 0;
	static final int REQUEST_FETCH = 1;
	static final int REQUEST_STATUS = 2;
	static final int REQUEST_DISCOVERY = 3;
	static final int INFO_DISCOVERY_REQUEST = 10;
	static final int INFO_DISCOVERY_RESPONSE = 22;

	static final int STATUS_READY = 0;
	static final int STATUS_PROCESSING = 1;
	static final int STATUS_WAIT = 2;
	static final int STATUS_ERROR = -1;

	static final int MAX_PAYLOAD = 16 * 1024 * 1024;
	static final int SAMPLE_RATE = 8000;
	static final int MAX_SECONDS = 30 * 60;

	/** Request keys that are not part of the song; they are not stored with an uploaded song. */
	static final List<String> REQUEST_KEYS = Arrays.asList("mode", "wantutf8", "wanttxt",
			"destinationmakemgusongfilename", "makeaacfile", "programname", "programversionnumber",
			"programexename", "realtracksok", "songfilename");

	/** Styles it knows when no style file is given: name and beats per bar. */
	static final String[] BUILTIN_STYLES = { "Jazz Swing=4", "Jazz Waltz=3", "Bossa Nova=4",
			"Latin Salsa=4", "Pop Ballad=4", "Rock 8ths=4", "Blues Shuffle=4", "Country Shuffle=4",
			"Folk Waltz=3", "Funk 16ths=4" };

	private final String password;
	private final File songsDir;
	private final String name;
	private final String bindAddress;
	private final int tcpPort;
	private final int discoveryPort;
	private final byte[] uuid;
	private final LinkedHashMap<String, Integer> styles = new LinkedHashMap<String, Integer>();

	private ServerSocket serverSocket;
	private DatagramSocket discoverySocket;
	private Thread acceptThread;
	private Thread discoveryThread;
	private Thread workerThread;
	private volatile boolean running;
	/** When set, each reply goes out in two writes a moment apart, its header cut in two. */
	public volatile boolean splitReplies;

	// Jobs by id; queue holds the ids not yet processed, in order.
	private final Map<Integer, Job> jobs = new HashMap<Integer, Job>();
	private final ArrayDeque<Job> queue = new ArrayDeque<Job>();
	private int nextJobId = 1;

	static class Job {
		final int id;
		final Map<String, String> params;
		final List<String> lines;
		boolean running;
		boolean done;
		int polls;
		byte[] result;
		int info;
		String error;

		Job(int id, Map<String, String> params, List<String> lines) {
			this.id = id;
			this.params = params;
			this.lines = lines;
		}
	}

	static class Reply {
		int status;
		int task;
		int info;
		byte[] data;

		Reply(int status, int task, int info, byte[] data) {
			this.status = status;
			this.task = task;
			this.info = info;
			this.data = data;
		}

		static Reply error(String msg) {
			return new Reply(STATUS_ERROR, 0, 0, msg.getBytes(StandardCharsets.UTF_8));
		}
	}

	public StubServer(String password, File songsDir, String name) throws IOException {
		this(password, songsDir, name, "0.0.0.0", TCP_PORT, DISCOVERY_PORT, null);
	}

	/**
	 * tcpPort 0 picks a free port (see getTcpPort); discoveryPort below 0 disables discovery.
	 * styleFile, if not null, lists the known styles, one "Name" or "Name=beatsPerBar" a line.
	 */
	public StubServer(String password, File songsDir, String name, String bindAddress, int tcpPort,
			int discoveryPort, File styleFile) throws IOException {
		this.password = password == null ? "" : password;
		this.songsDir = songsDir.getCanonicalFile();
		this.name = name == null ? "BB Stub" : name;
		this.bindAddress = bindAddress == null ? "0.0.0.0" : bindAddress;
		this.tcpPort = tcpPort;
		this.discoveryPort = discoveryPort;
		// 16 printable bytes, stable for a name: the client turns them into a String.
		String hex = UUID.nameUUIDFromBytes(this.name.getBytes(StandardCharsets.UTF_8)).toString()
				.replace("-", "");
		uuid = hex.substring(0, 16).getBytes(StandardCharsets.US_ASCII);
		List<String> styleLines = styleFile != null
				? Files.readAllLines(styleFile.toPath(), StandardCharsets.UTF_8)
				: Arrays.asList(BUILTIN_STYLES);
		for (String line : styleLines) {
			String[] kv = line.trim().split("=", 2);
			if (kv[0].trim().length() == 0)
				continue;
			int beats = 4;
			if (kv.length == 2)
				beats = Integer.parseInt(kv[1].trim());
			styles.put(kv[0].trim(), beats);
		}
		if (!this.songsDir.isDirectory())
			throw new IOException("Songs folder not found: " + songsDir);
	}

	public synchronized void start() throws IOException {
		if (running)
			return;
		running = true;
		InetAddress addr = InetAddress.getByName(bindAddress);
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(addr, tcpPort));
		if (discoveryPort >= 0) {
			try {
				discoverySocket = new DatagramSocket(null);
				discoverySocket.setReuseAddress(true);
				discoverySocket.setBroadcast(true);
				discoverySocket.bind(new InetSocketAddress(addr, discoveryPort));
			}
			catch (IOException e) {
				serverSocket.close();
				running = false;
				throw e;
			}
		}
		acceptThread = new Thread("stub-accept") {
			public void run() {
				acceptLoop();
			}
		};
		workerThread = new Thread("stub-worker") {
			public void run() {
				workLoop();
			}
		};
		acceptThread.setDaemon(true);
		workerThread.setDaemon(true);
		acceptThread.start();
		workerThread.start();
		if (discoverySocket != null) {
			discoveryThread = new Thread("stub-discovery") {
				public void run() {
					discoveryLoop();
				}
			};
			discoveryThread.setDaemon(true);
			discoveryThread.start();
		}
	}

	public void stop() {
		synchronized (this) {
			if (!running)
				return;
			running = false;
		}
		try {
			serverSocket.close();
		}
		catch (IOException e) {
		}
		if (discoverySocket != null)
			discoverySocket.close();
		synchronized (queue) {
			queue.notifyAll();
		}
		try {
			acceptThread.join(2000);
			workerThread.join(2000);
			if (discoveryThread != null)
				discoveryThread.join(2000);
		}
		catch (InterruptedException e) {
		}
	}

	public int getTcpPort() {
		return serverSocket.getLocalPort();
	}

	// ---- TCP

	void acceptLoop() {
		while (running) {
			try {
				final Socket s = serverSocket.accept();
				Thread t = new Thread("stub-conn") {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e) {
				if (!running)
					break;
			}
		}
	}

	void serve(Socket s) {
		try {
			s.setSoTimeout(15000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] hdr = new byte[HEADER_SIZE];
			in.readFully(hdr);
			ByteBuffer bb = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
			int request = bb.getInt(4);
			int task = bb.getInt(8);
			int count = bb.getInt(12);
			if (!passwordMatches(hdr)) {
				out.write(new byte[] { 0, 0, 0, 0 });
				out.flush();
				return;
			}
			// Big-endian 1: the client only checks for 0.
			out.write(new byte[] { 0, 0, 0, 1 });
			out.flush();
			if (count < 0 || count > MAX_PAYLOAD) {
				writeReply(out, Reply.error("Invalid data size"));
				return;
			}
			byte[] data = new byte[count];
			in.readFully(data);
			Reply r;
			switch (request) {
			case REQUEST_START: r = startJob(data); break;
			case REQUEST_STATUS: r = jobStatus(task); break;
			case REQUEST_FETCH: r = fetchJob(task); break;
			default: r = Reply.error("Unknown request " + request);
			}
			writeReply(out, r);
		}
		catch (IOException e) {
		}
		finally {
			try {
				s.close();
			}
			catch (IOException e) {
			}
		}
	}

	boolean passwordMatches(byte[] hdr) {
		byte[] want = new byte[64];
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(pw, 0, want, 0, Math.min(64, pw.length));
		return Arrays.equals(want, Arrays.copyOfRange(hdr, 52, 116));
	}

	byte[] header(int status, int task, int count, int info) {
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0).putInt(status).putInt(task).putInt(count).putInt(info);
		bb.put(uuid);
		return bb.array();
	}

	void writeReply(OutputStream out, Reply r) throws IOException {
		byte[] data = r.data == null ? new byte[0] : r.data;
		byte[] buf = Arrays.copyOf(header(r.status, r.task, data.length, r.info), HEADER_SIZE + data.length);
		System.arraycopy(data, 0, buf, HEADER_SIZE, data.length);
		if (splitReplies) {
			out.write(buf, 0, 4);
			out.flush();
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
			}
			out.write(buf, 4, buf.length - 4);
		}
		else
			out.write(buf);
		out.flush();
	}

	// ---- jobs

	Reply startJob(byte[] data) {
		List<String> lines = new ArrayList<String>();
		Map<String, String> params = new HashMap<String, String>();
		for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
			String[] kv = line.split("=", 2);
			if (kv.length != 2)
				continue;
			lines.add(line);
			String key = kv[0].trim().toLowerCase(Locale.ROOT);
			if (!params.containsKey(key))
				params.put(key, kv[1]);
		}
		String mode = params.get("mode");
		if (mode == null && !params.containsKey("bb2goaudiofile"))
			return Reply.error("No Mode in request");
		if (mode != null && !Arrays.asList("songlist", "stylelist", "maketxtsong", "makemgusongfile", "song")
				.contains(mode.trim().toLowerCase(Locale.ROOT)))
			return Reply.error("Unknown Mode: " + mode);
		synchronized (queue) {
			Job job = new Job(nextJobId++, params, lines);
			int ahead = queue.size();
			jobs.put(job.id, job);
			queue.addLast(job);
			queue.notifyAll();
			return ahead > 0 ? new Reply(STATUS_WAIT, job.id, ahead, null)
					: new Reply(STATUS_PROCESSING, job.id, 0, null);
		}
	}

	/**
	 * Waiting (2, info = jobs ahead) while queued, processing (1) while running and for the first
	 * poll after it is done, then ready (0) or the job's error.
	 */
	Reply jobStatus(int id) {
		synchronized (queue) {
			Job job = jobs.get(id);
			if (job == null)
				return Reply.error("Unknown task " + id);
			if (!job.done) {
				int ahead = 0;
				for (Job j : queue) {
					if (j == job)
						break;
					ahead++;
				}
				job.polls++;
				return job.running || ahead == 0 ? new Reply(STATUS_PROCESSING, id, 0, null)
						: new Reply(STATUS_WAIT, id, ahead, null);
			}
			if (job.polls++ == 0)
				return new Reply(STATUS_PROCESSING, id, 0, null);
			if (job.error != null) {
				jobs.remove(id);
				return Reply.error(job.error);
			}
			return new Reply(STATUS_READY, id, job.info, null);
		}
	}

	Reply fetchJob(int id) {
		synchronized (queue) {
			Job job = jobs.get(id);
			if (job == null)
				return Reply.error("Unknown task " + id);
			if (!job.done)
				return new Reply(STATUS_PROCESSING, id, 0, null);
			jobs.remove(id);
			if (job.error != null)
				return Reply.error(job.error);
			return new Reply(STATUS_READY, id, job.info, job.result);
		}
	}

	void workLoop() {
		while (running) {
			Job job;
			synchronized (queue) {
				while (running && queue.isEmpty()) {
					try {
						queue.wait();
					}
					catch (InterruptedException e) {
					}
				}
				if (!running)
					break;
				job = queue.peekFirst();
				job.running = true;
			}
			byte[] result = null;
			int[] info = new int[1];
			String error = null;
			try {
				result = process(job, info);
			}
			catch (Exception e) {
				error = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			synchronized (queue) {
				queue.removeFirst();
				job.result = result;
				job.info = info[0];
				job.error = error;
				job.running = false;
				job.done = true;
			}
		}
	}

	byte[] process(Job job, int[] info) throws IOException {
		Map<String, String> p = job.params;
		String mode = p.get("mode");
		if (mode == null)
			return Files.readAllBytes(existingFile(p.get("bb2goaudiofile")).toPath());
		switch (mode.trim().toLowerCase(Locale.ROOT)) {
		case "songlist": return utf8(songList());
		case "stylelist": return utf8(styleList());
		case "maketxtsong": return utf8(songText(existingFile(p.get("maketxtsongname_bb2go"))));
		case "makemgusongfile": storeSong(p.get("destinationmakemgusongfilename"), job.lines); return new byte[0];
		default: return generate(p, info);
		}
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// ---- songs folder

	static boolean isSongFile(String name) {
		return name.toLowerCase(Locale.ROOT).matches("^.*\\.[sm]g[a-z0-9]$");
	}

	/** "\folder\name.ext$*$size" a line; songs come before the audio files beside them. */
	String songList() {
		StringBuilder sb = new StringBuilder();
		listDir(songsDir, "", sb);
		return sb.toString();
	}

	void listDir(File dir, String path, StringBuilder sb) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER).thenComparing(File::getName));
		for (int pass = 0; pass < 3; pass++) {
			for (File f : files) {
				String n = f.getName();
				if (n.contains("\\") || n.contains("$*$") || n.contains("\n"))
					continue;
				String ln = n.toLowerCase(Locale.ROOT);
				if (pass == 2 && f.isDirectory())
					listDir(f, path + "\\" + n, sb);
				else if (f.isFile() && (pass == 0 ? isSongFile(n)
						: pass == 1 && (ln.endsWith(".mp4") || ln.endsWith(".mp4meta"))))
					sb.append(path).append('\\').append(n).append("$*$").append(f.length()).append('\n');
			}
		}
	}

	/**
	 * Resolves a client path ("\A\b.sgu", "A\b.sgu" or "b.sgu"; the client lower-cases file names)
	 * under the songs folder, matching each part without case. Missing parts keep the given spelling.
	 */
	File resolve(String remote) throws IOException {
		if (remote == null || remote.trim().length() == 0)
			throw new IOException("No file name given");
		File f = songsDir;
		for (String part : remote.trim().split("[\\\\/]+")) {
			if (part.length() == 0)
				continue;
			if (part.equals(".") || part.equals("..") || part.contains(":"))
				throw new IOException("Invalid file name: " + remote);
			File exact = new File(f, part);
			File found = exact.exists() ? exact : null;
			String[] names = found == null ? f.list() : null;
			if (names != null) {
				for (String n : names) {
					if (n.equalsIgnoreCase(part)) {
						found = new File(f, n);
						break;
					}
				}
			}
			f = found != null ? found : exact;
		}
		if (f.equals(songsDir) || !f.getCanonicalPath().startsWith(songsDir.getPath() + File.separator))
			throw new IOException("Invalid file name: " + remote);
		return f;
	}

	File existingFile(String remote) throws IOException {
		File f = resolve(remote);
		if (!f.exists() || f.isDirectory())
			throw new IOException("File not found: " + remote);
		return f;
	}

	/** Only key=value lines: the client's reader stops at the first line without "=". */
	static String songText(File f) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.indexOf('=') > 0)
				sb.append(line).append('\n');
		}
		if (sb.length() == 0)
			throw new IOException("Unable to read song " + f.getName());
		return sb.toString();
	}

	/** The client names the upload after its local file ("x.txt"); it is stored as x.sgu (or an existing x.mgu). */
	void storeSong(String dest, List<String> lines) throws IOException {
		File f = resolve(dest);
		String base = f.getName();
		int dot = base.lastIndexOf('.');
		if (dot > 0)
			base = base.substring(0, dot);
		File dir = f.getParentFile();
		File target = new File(dir, base + ".sgu");
		String[] names = dir.list();
		if (names != null) {
			for (String n : names) {
				int d = n.lastIndexOf('.');
				if (d > 0 && n.substring(0, d).equalsIgnoreCase(base) && isSongFile(n)) {
					target = new File(dir, n);
					break;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			String key = line.split("=", 2)[0].trim().toLowerCase(Locale.ROOT);
			if (!REQUEST_KEYS.contains(key))
				sb.append(line).append('\n');
		}
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Unable to create folder " + dir.getName());
		Files.write(target.toPath(), utf8(sb.toString()));
	}

	// ---- styles and audio

	String styleList() {
		StringBuilder sb = new StringBuilder();
		for (String s : styles.keySet())
			sb.append(s).append('\n');
		return sb.toString();
	}

	int beatsPerBar(String style) {
		if (style == null)
			return 4;
		String s = style.trim();
		if (s.toLowerCase(Locale.ROOT).endsWith(".sty"))
			s = s.substring(0, s.length() - 4);
		for (Map.Entry<String, Integer> e : styles.entrySet()) {
			String n = e.getKey();
			if (n.toLowerCase(Locale.ROOT).endsWith(".sty"))
				n = n.substring(0, n.length() - 4);
			if (n.equalsIgnoreCase(s))
				return e.getValue();
		}
		return 4;
	}

	static int intParam(Map<String, String> p, String key, int def) throws IOException {
		String v = p.get(key);
		if (v == null)
			return def;
		try {
			return Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e) {
			throw new IOException("Invalid " + key + ": " + v);
		}
	}

	/**
	 * A mono 16-bit PCM WAV with a quiet click on each beat. Length in bars: 2 count-in bars, the
	 * bars before ChorusBegin once, ChorusBegin..ChorusEnd TotalChoruses times, 2 ending bars (the
	 * layout SoundManager maps playback time to). info gets the beats per bar of the style.
	 */
	byte[] generate(Map<String, String> p, int[] info) throws IOException {
		int tempo = intParam(p, "tempo", 140);
		int begin = intParam(p, "chorusbegin", 1);
		int end = intParam(p, "chorusend", 16);
		int choruses = intParam(p, "totalchoruses", 3);
		if (tempo <= 0 || begin < 1 || end < begin || choruses < 1)
			throw new IOException("Invalid song: tempo, chorus bars or choruses out of range");
		int beats = beatsPerBar(p.get("midistyle"));
		int bars = 2 + (begin - 1) + (end - begin + 1) * choruses + 2;
		long samplesPerBeat = SAMPLE_RATE * 60L / tempo;
		long samples = samplesPerBeat * beats * bars;
		if (samples > (long) SAMPLE_RATE * MAX_SECONDS)
			throw new IOException("Song too long");
		int dataLen = (int) samples * 2;
		ByteBuffer bb = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(utf8("RIFF")).putInt(36 + dataLen).put(utf8("WAVE"));
		bb.put(utf8("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
				.putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		bb.put(utf8("data")).putInt(dataLen);
		int click = SAMPLE_RATE / 40;
		for (long i = 0; i < samples; i++) {
			long beat = i / samplesPerBeat;
			long inBeat = i % samplesPerBeat;
			double v = 0;
			if (inBeat < click) {
				double freq = beat % beats == 0 ? 880 : 440;
				v = 1500 * Math.sin(2 * Math.PI * freq * inBeat / SAMPLE_RATE) * (1 - (double) inBeat / click);
			}
			bb.putShort((short) v);
		}
		info[0] = beats;
		return bb.array();
	}

	// ---- UDP discovery

	void discoveryLoop() {
		byte[] buf = new byte[1024];
		while (running) {
			try {
				DatagramPacket dgram = new DatagramPacket(buf, buf.length);
				discoverySocket.receive(dgram);
				if (dgram.getLength() < HEADER_SIZE)
					continue;
				ByteBuffer bb = ByteBuffer.wrap(buf, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
				if (bb.getInt(0) != 0 || bb.getInt(4) != REQUEST_DISCOVERY || bb.getInt(16) != INFO_DISCOVERY_REQUEST)
					continue;
				byte[] nm = utf8(name);
				byte[] reply = Arrays.copyOf(header(REQUEST_DISCOVERY, 0, nm.length, INFO_DISCOVERY_RESPONSE),
						HEADER_SIZE + nm.length);
				System.arraycopy(nm, 0, reply, HEADER_SIZE, nm.length);
				discoverySocket.send(new DatagramPacket(reply, reply.length, dgram.getSocketAddress()));
			}
			catch (IOException e) {
				if (!running)
					break;
			}
		}
	}

	// ---- command line

	static void usage() {
		System.err.println("usage: StubServer --password PASS --songs DIR [--name NAME] [--bind ADDR]"
				+ " [--port 6789] [--discovery-port 6790 (-1: off)] [--styles FILE]");
		System.exit(2);
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<String, String>();
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("--") || i + 1 >= args.length)
				usage();
			opt.put(args[i].substring(2), args[i + 1]);
		}
		if (!opt.containsKey("password") || !opt.containsKey("songs"))
			usage();
		String styles = opt.get("styles");
		final StubServer srv = new StubServer(opt.get("password"), new File(opt.get("songs")),
				opt.getOrDefault("name", "BB Stub"), opt.getOrDefault("bind", "0.0.0.0"),
				Integer.parseInt(opt.getOrDefault("port", "" + TCP_PORT)),
				Integer.parseInt(opt.getOrDefault("discovery-port", "" + DISCOVERY_PORT)),
				styles == null ? null : new File(styles));
		srv.start();
		System.out.println("StubServer '" + srv.name + "' on " + srv.bindAddress + ":" + srv.getTcpPort()
				+ ", songs " + srv.songsDir);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				srv.stop();
			}
		});
		Thread.currentThread().join();
	}
}
