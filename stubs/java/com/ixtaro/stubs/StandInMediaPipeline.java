package com.ixtaro.stubs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.ixtaro.common.ASUtil;
import com.sun.net.httpserver.HttpExchange;

/**
 * The stand-in backend's media pipeline, as far as the vault's code needs it: the ingest of files at storage
 * (moved by the serving client), the post actions of an upload's tasks (probe, size, status, proxy), proxies
 * (made with Debian's ffmpeg where installed, else the original file where it is already playable) served over
 * http at /proxies/, and clip extracts, proxy transcodes and lab orders kept as jobs the monitor lists. It is not
 * the real media pipeline: extracts and lab work wait for the farm and the lab.
 */
@SuppressWarnings("unchecked")
class StandInMediaPipeline {

	static final List<String> ROUTES = Arrays.asList("workspace/media/ingest", "workspace/media/update",
			"workspace/media/proxy/create", "workspace/media/extract", "workspace/lab/order");
	/** What JavaFX's player plays as it is. */
	static final List<String> PLAYABLE = Arrays.asList("mp4", "m4v", "m4a", "mp3", "wav", "aif", "aiff", "m3u8", "jpg", "jpeg", "png");
	/** Proxy type -> file name, ffmpeg's output options. */
	static final String[][] PROFILES = { { "proxy.jpg", "-vf", "scale=640:-2", "-frames:v", "1" },
			{ "proxy.mp4", "-vf", "scale=-2:720", "-c:v", "libx264", "-b:v", "2M", "-pix_fmt", "yuv420p", "-c:a", "aac", "-movflags", "+faststart" },
			{ "proxy.m4a", "-vn", "-c:a", "aac" },
			{ "index.m3u8", "-vf", "scale=-2:1080", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls", "-hls_list_size", "0" } };
	static final String[] KEYS = { "i", "v", "a", "s" };

	final StandInBackend backend;
	/** Where the proxies are made. */
	final File store = new File(System.getProperty("java.io.tmpdir"), "ixtaro-proxies-" + ProcessHandle.current().pid());

	StandInMediaPipeline(StandInBackend backend) {
		this.backend = backend;
	}

	static boolean handles(String uri) {
		return ROUTES.contains(uri);
	}

	JSONObject rest(String method, String uri, JSONObject data, JSONObject caller) {
		if (uri.equals("workspace/lab/order"))
			return labOrder(data, caller);
		Object ref = data.get("media") instanceof JSONObject ? ((JSONObject) data.get("media")).get("id") : data.get("media");
		JSONObject media = backend.findOne("media", "id", ref);
		if (media == null)
			return StandInBackend.error("No media '" + ref + "'!");
		switch (uri) {
		case "workspace/media/ingest":
			return ingest(media, data, caller);
		case "workspace/media/update":
			return update(media);
		case "workspace/media/proxy/create":
			return proxy(media, ASUtil.jsonGetInt(data, "type"), (String) data.get("variant"), caller);
		default:
			return extract(media, data, caller);
		}
	}

	// ---------------------------------------------------------------- files

	/** A media's address "volume=<share>/<title path>/<media path>" (its path is relative to its title, or such an address). */
	String address(JSONObject media) {
		String path = String.valueOf(media.get("path"));
		JSONObject title = backend.find("title", media.get("title"));
		if (path.startsWith("volume=") || path.startsWith("share=") || title == null)
			return path;
		return "volume=" + title.get("volume") + "/" + ASUtil.prettyJoinPaths(String.valueOf(title.getOrDefault("path", "")), path, "/");
	}

	/** The file on this machine that holds a media. */
	File file(JSONObject media) {
		Matcher m = Pattern.compile("^(?:volume|share)=([^/]*)/*(.*)$").matcher(address(media));
		JSONObject share = m.matches() ? backend.find("share", m.group(1)) : null;
		String root = share != null ? backend.clients.volumePath(share, os()) : null;
		return root == null ? null : new File(root, m.group(2));
	}

	static String os() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "mac" : "linux";
	}

	/** Files at storage become a media: the serving client moves them where the media's path says. */
	JSONObject ingest(JSONObject media, JSONObject data, JSONObject caller) {
		String source = (String) data.get("source"), destination = (String) data.get("destination");
		if (source != null && destination != null && !source.equals(destination)) {
			JSONObject op = new JSONObject();
			op.put("op", "mkdir");
			op.put("path", destination.substring(0, Math.max(destination.lastIndexOf('/'), 0)));
			JSONObject r = backend.clients.fileOp(op, caller);
			if (r.containsKey("message"))
				return r;
			op.put("op", "move");
			op.put("path", source);
			op.put("path_dest", destination);
			r = backend.clients.fileOp(op, caller);
			if (r.containsKey("message"))
				return r;
		}
		JSONObject post = new JSONObject(), task = new JSONObject();
		for (String action : new String[] { "measure-media-size", "probe-media", "update-media-status", "generate-media-proxy" }) {
			JSONObject a = new JSONObject();
			a.put("action", action);
			a.put("status", "online");
			post.put(String.valueOf(post.size()), a);
		}
		task.put("media", media.get("id"));
		task.put("post", post);
		runPost(task, caller);
		JSONObject r = new JSONObject();
		r.put("result", media);
		return r;
	}

	/** A job's transfer tasks that are done run their post actions once (called with the backend's lock held). */
	void tasksDone(JSONObject job) {
		JSONObject caller = backend.findOne("user", "code", job.get("user"));
		for (Object o : StandInClients.tasks(job).values()) {
			JSONObject task = (JSONObject) o;
			if ("done".equals(task.get("status")) && task.get("post") instanceof JSONObject && task.get("post_done") == null) {
				task.put("post_done", true);
				new Thread(() -> runPost(task, caller), "stand-in-media-post").start();
			}
		}
	}

	/** Runs a task's post actions on its media, as the backend does after an upload or a transcode. */
	void runPost(JSONObject task, JSONObject caller) {
		JSONObject post = (JSONObject) task.get("post");
		List<Object> keys = new ArrayList<Object>(post.keySet());
		keys.sort((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		for (Object key : keys) {
			JSONObject action = (JSONObject) post.get(key);
			JSONObject media;
			File f;
			synchronized (backend) {
				media = backend.findOne("media", "id", task.get("media"));
				f = media != null ? file(media) : null;
			}
			if (media == null)
				return;
			switch (String.valueOf(action.get("action"))) {
			case "measure-media-size":
				long size = f != null ? ASUtil.recursiveGetFileSize(f) : 0;
				synchronized (backend) {
					media.put("size", size);
				}
				break;
			case "probe-media":
				JSONObject probe = f != null ? probe(f) : null;
				synchronized (backend) {
					if (probe != null) {
						metadata(media).put("ffprobe", probe);
						metadata(media).put("streams", probe.get("streams"));
					}
				}
				break;
			case "update-media-status":
				synchronized (backend) {
					media.put("status", action.getOrDefault("status", "online"));
					media.put("offline", f == null || !f.exists());
				}
				break;
			case "generate-media-proxy":
				String type = String.valueOf(ASUtil.jsonGetJSON(metadata(media), "tags", new JSONObject()).get("type"));
				int proxy_type = action.containsKey("type") ? ASUtil.jsonGetInt(action, "type") : type.equalsIgnoreCase("PIC") ? 0 : 1;
				if (action.containsKey("type") || type.equalsIgnoreCase("VID") || type.equalsIgnoreCase("PIC"))
					synchronized (backend) {
						proxy(media, proxy_type, proxy_type == 0 ? "mr" : "hd720", caller);
					}
				break;
			default:
				backend.log("media", (String) media.get("id"), 20, "Post action " + action.get("action") + ": not run by the stand-in");
			}
		}
	}

	static JSONObject metadata(JSONObject media) {
		if (!(media.get("metadata") instanceof JSONObject))
			media.put("metadata", new JSONObject());
		return (JSONObject) media.get("metadata");
	}

	/** ffprobe's format and streams of a file, or null without ffprobe. */
	static JSONObject probe(File f) {
		try {
			Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", f.getPath())
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return p.waitFor() == 0 ? (JSONObject) new JSONParser().parse(out) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The path of a media made from another one and sent without a path (a Lowres or VOD transcode's output): in the
	 * folder of its content, category or type, named after the media it is made from and its category (and tail).
	 */
	String derivedPath(JSONObject args) {
		JSONObject parent = backend.findOne("media", "id", args.get("parent"));
		java.util.Map<String, String> tags = new java.util.HashMap<String, String>();
		for (String kv : String.valueOf(args.get("tags")).split(","))
			if (kv.indexOf(':') > 0)
				tags.put(kv.substring(0, kv.indexOf(':')).trim().toLowerCase(), kv.substring(kv.indexOf(':') + 1).trim());
		String folder = null;
		for (String name : new String[] { "content", "cat", "type" }) {
			JSONObject tag = backend.findOne("tag", "name", name);
			for (JSONObject tv : backend.entities("tagvalue"))
				if (folder == null && tag != null && tag.get("id").equals(tv.get("tag")) && String.valueOf(tv.get("value")).equalsIgnoreCase(tags.get(name)))
					folder = (String) tv.get("folder");
		}
		String name = parent != null ? new File(String.valueOf(parent.get("path"))).getName() : "media";
		int dot = name.lastIndexOf('.');
		return (folder != null ? folder + "/" : "") + (dot > 0 ? name.substring(0, dot) : name) + "_" + tags.getOrDefault("cat", "copy")
				+ (tags.containsKey("tail") ? "_" + tags.get("tail") : "") + tags.getOrDefault("ext", dot > 0 ? name.substring(dot) : "");
	}

	/** probeMedia(id, store) or probeMedia(path): ffprobe's metadata of a media's file (kept in its metadata if asked) or of a file at storage. */
	JSONObject probeMedia(JSONObject args) {
		JSONObject media = backend.findOne("media", "id", args.get("id"));
		File f = media != null ? file(media) : args.get("path") != null ? file(new JSONObject(java.util.Map.of("path", args.get("path")))) : null;
		JSONObject probe = f != null && f.exists() ? probe(f) : null;
		if (probe == null)
			throw new IllegalArgumentException("Could not probe '" + (f != null ? f.getName() : args.get("id")) + "'");
		JSONObject metadata = new JSONObject();
		metadata.put("ffprobe", probe);
		metadata.put("streams", probe.get("streams"));
		if (media != null && Boolean.TRUE.equals(args.get("store")))
			metadata(media).putAll(metadata);
		JSONObject r = new JSONObject();
		r.put("success", true);
		r.put("metadata", metadata);
		return r;
	}

	/** Checks the media's file and its proxies' files; a missing file marks it offline. */
	JSONObject update(JSONObject media) {
		File f = file(media);
		media.put("offline", f == null || !f.exists());
		JSONObject proxies = media.get("proxies") instanceof JSONObject ? (JSONObject) media.get("proxies") : new JSONObject();
		for (Object key : proxies.keySet())
			for (Object v : ((JSONObject) proxies.get(key)).values())
				if (v instanceof JSONObject && ((JSONObject) v).get("file") != null && "online".equals(((JSONObject) v).get("status"))
						&& !new File((String) ((JSONObject) v).get("file")).exists())
					((JSONObject) v).put("status", "offline");
		media.put("modified", new Date());
		JSONObject r = new JSONObject();
		r.put("result", media);
		return r;
	}

	// ---------------------------------------------------------------- proxies

	/** A proxy transcode: a job the monitor lists, and the proxy in the media's books, online once made. */
	JSONObject proxy(JSONObject media, int type, String variant, JSONObject caller) {
		if (type < 0 || type >= PROFILES.length)
			return StandInBackend.error("No proxy of type " + type + "!");
		File f = file(media);
		if (f == null || !f.exists())
			return StandInBackend.error("The file of media " + media.get("name") + " is not at storage!");
		JSONObject job = job("Proxy transcode " + variant + ": " + media.get("name"), media, caller);
		JSONObject proxy = new JSONObject(), proxies = media.get("proxies") instanceof JSONObject ? (JSONObject) media.get("proxies") : new JSONObject();
		proxy.put("id", StandInBackend.newID());
		proxy.put("status", "transcoding");
		proxy.put("job", job.get("id"));
		JSONObject variants = proxies.get(KEYS[type]) instanceof JSONObject ? (JSONObject) proxies.get(KEYS[type]) : new JSONObject();
		variants.put(variant, proxy);
		proxies.put(KEYS[type], variants);
		media.put("proxies", proxies);
		job.put("status", "running");
		new Thread(() -> transcode(media, type, proxy, f, job), "stand-in-proxy").start();
		JSONObject r = new JSONObject();
		r.put("result", proxy);
		r.put("job", job.get("id"));
		return r;
	}

	void transcode(JSONObject media, int type, JSONObject proxy, File f, JSONObject job) {
		String[] profile = PROFILES[type];
		File dir = new File(store, (String) proxy.get("id")), out = new File(dir, profile[0]), thumb = new File(dir, "thumb.jpg");
		String log;
		try {
			dir.mkdirs();
			List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-i", f.getPath()));
			cmd.addAll(Arrays.asList(profile).subList(1, profile.length));
			cmd.add(out.getPath());
			log = run(cmd);
			if (type != 2 && run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-i", f.getPath(), "-vf", "scale=320:-2", "-frames:v", "1", thumb.getPath())) != null)
				thumb = null;
		} catch (Exception e) {
			log = "ffmpeg is not installed (" + e.getMessage() + ")";
			thumb = null;
			String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
			if (PLAYABLE.contains(ext) && f.isFile()) {
				out = f; // Already playable: the original serves as proxy
				log = null;
			}
		}
		synchronized (backend) {
			String base = "http://127.0.0.1:" + backend.server.getAddress().getPort() + "/proxies/";
			proxy.put("status", log == null ? "online" : "error");
			proxy.put("file", out.getPath());
			proxy.put("filename", out.getName());
			proxy.put("url", base + proxy.get("id") + "/" + out.getName());
			if (thumb != null) {
				JSONObject t = new JSONObject();
				t.put("id", proxy.get("id") + "-t");
				t.put("url", base + t.get("id") + "/" + thumb.getName());
				t.put("file", thumb.getPath());
				((JSONObject) media.get("proxies")).put("t", t);
			}
			if (log == null)
				backend.clients.jobDone(job);
			else {
				job.put("status", "failed");
				job.put("finished", new Date());
				backend.log("job", (String) job.get("id"), 30, "Proxy transcode failed: " + log);
			}
		}
	}

	/** Runs a command; null if it succeeded, else what it printed. */
	static String run(List<String> cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(600, TimeUnit.SECONDS))
			p.destroyForcibly();
		return p.exitValue() == 0 ? null : out + " (exit " + p.exitValue() + ")";
	}


	/** GET /proxies/<proxy id>/<file>: a proxy's file that the pipeline made, with byte ranges for the player. */
	void serve(HttpExchange ex) throws Exception {
		String[] parts = ex.getRequestURI().getPath().split("/");
		File f = null;
		synchronized (backend) {
			List<JSONObject> proxies = new ArrayList<JSONObject>();
			for (JSONObject media : backend.entities("media"))
				if (media.get("proxies") instanceof JSONObject)
					for (Object variants : ((JSONObject) media.get("proxies")).values()) {
						proxies.add((JSONObject) variants); // the thumbnail "t" is one proxy, the others are by variant
						for (Object v : ((JSONObject) variants).values())
							if (v instanceof JSONObject)
								proxies.add((JSONObject) v);
					}
			for (JSONObject proxy : proxies)
				if (parts.length == 4 && parts[2].equals(proxy.get("id")) && proxy.get("file") != null)
					f = new File((String) proxy.get("file"));
		}
		if (f == null || !f.isFile() || !f.getName().equals(parts[3])) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		long length = f.length(), from = 0, to = length - 1;
		Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.matches() && !range.group(1).isEmpty()) {
			from = Long.parseLong(range.group(1));
			if (!range.group(2).isEmpty())
				to = Math.min(Long.parseLong(range.group(2)), length - 1);
		}
		String name = f.getName().toLowerCase();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range.matches())
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		ex.sendResponseHeaders(range.matches() ? 206 : 200, to - from + 1);
		try (InputStream in = Files.newInputStream(f.toPath()); OutputStream os = ex.getResponseBody()) {
			in.skip(from);
			byte[] buf = new byte[65536];
			for (long left = to - from + 1; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				os.write(buf, 0, n);
				left -= n;
			}
		}
	}

	// ---------------------------------------------------------------- jobs for the farm and the lab

	/** A job that names no parties (a media export, the farm's and the lab's work) has the workspace's storage as both. */
	void parties(JSONObject job) {
		job.putIfAbsent("source", "workspace:" + backend.workspace().get("code"));
		job.putIfAbsent("destination", job.get("source"));
	}

	/** A job of the caller's for work that the stand-in does not run itself (type 3, compute). */
	JSONObject job(String code, JSONObject media, JSONObject caller) {
		JSONObject data = new JSONObject();
		data.put("code", code);
		data.put("type", 3L);
		data.put("engine", "ffmpeg");
		data.put("media", media != null ? media.get("id") : null);
		data.put("size", media != null ? media.get("size") : null);
		JSONObject r = backend.create("job", data, caller);
		return backend.findOne("job", "id", ((JSONObject) ((List<?>) r.get("result")).get(0)).get("id"));
	}

	/** A clip extract: a job with a task per clip, for the farm's ffmpeg. */
	JSONObject extract(JSONObject media, JSONObject data, JSONObject caller) {
		List<?> clips = data.get("clips") instanceof List ? (List<?>) data.get("clips") : new ArrayList<Object>();
		if (clips.isEmpty())
			return StandInBackend.error("No clips to extract!");
		JSONObject job = job("Clip extract: " + clips.size() + " clip(s) of " + media.get("name"), media, caller), tasks = new JSONObject();
		for (Object o : clips) {
			JSONObject clip = (JSONObject) o, task = new JSONObject(), compute = new JSONObject();
			task.put("description", clip.get("name") + " @ frame " + clip.get("start") + (clip.get("end") != null ? "-" + clip.get("end") : ""));
			task.put("source", address(media));
			task.put("destination", data.getOrDefault("output", "{ixtaro_temp}"));
			task.put("status", "pending");
			compute.put("parameters", clip);
			task.put("compute", compute);
			tasks.put(String.valueOf(tasks.size()), task);
		}
		job.put("tasks", tasks);
		job.put("recipients", data.get("recipients"));
		JSONObject r = new JSONObject();
		r.put("result", job);
		return r;
	}

	/** A lab order: kept, with a job that the monitor lists until the lab takes it. */
	JSONObject labOrder(JSONObject data, JSONObject caller) {
		JSONObject order = new JSONObject(data);
		order.put("id", StandInBackend.newID());
		order.put("user", caller.get("code"));
		order.put("status", "placed");
		order.put("created", new Date());
		List<?> medias = ASUtil.jsonGetJSON(data, "data") != null && ((JSONObject) data.get("data")).get("media") instanceof List
				? (List<?>) ((JSONObject) data.get("data")).get("media") : new ArrayList<Object>();
		JSONObject media = medias.isEmpty() ? null : backend.findOne("media", "id", medias.get(0));
		JSONObject job = job("Lab order #" + order.get("id") + ": " + data.getOrDefault("name", "work order"), media, caller);
		job.put("engine", "lab");
		job.put("order", order.get("id"));
		order.put("job", job.get("id"));
		backend.entities("laborder").add(order);
		JSONObject result = new JSONObject(), r = new JSONObject();
		result.put("id", order.get("id"));
		result.put("job", job.get("id"));
		r.put("result", result);
		return r;
	}
}
