/*
 * Static helpers used across the program: converting json-simple trees to and from plain JSON,
 * reading typed values out of them, reading and writing files, walking and deleting directory
 * trees, running external commands, and formatting sizes, durations, dates and port ranges.
 * serializeJSON turns Date and ObjectId values into strings, and deserializeJSON (reached through
 * parseJSON) turns those strings back, so the two form a round trip around text storage. Most
 * operations report failures through ASCommon.warning and return null, -1 or false instead of
 * throwing. The only shared state is a cached hostname and a once-only warning flag, both static.
 */
package com.ixtaro.common;

import com.ixtaro.gui.common.ASOutputParser;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ASUtil {
	/**
	 * Lower-case checksum algorithm names for callers; nothing in this class reads them.
	 */
	public static final String CHECKSUM_ALGORITHM_MD5 = "md5";
	public static final String CHECKSUM_ALGORITHM_SHA1 = "sha-1";
	public static final String CHECKSUM_ALGORITHM_SHA256 = "sha-256";
	/**
	 * Set after the first refusal in recursiveDeleteFile, so that warning is logged once per JVM
	 * rather than once per refused path.
	 */
	static boolean _has_warned_refuse_recursively_delete_outside_ixtaro_temp_dir = false;
	/**
	 * Filled by getHostname on its first call and reused afterwards. The full name, domain
	 * included, is stored; the short form is derived on each call.
	 */
	static String _hostname = null;

	/**
	 * Rough size estimate of a parsed JSON tree. Key and string lengths count one per character,
	 * every other non-null leaf counts 10, and JSONObject values and ArrayList elements are
	 * recursed into. For example {"ab":"xyz","n":5} gives 2 + 3 + 1 + 10 = 16, and null
	 * contributes 0.
	 */
	public static long estimateDictSize(final Object d) {
		if (null == d)
			return 0;
		long result = 0;
		if (d instanceof JSONObject) {
			final JSONObject _d = (JSONObject) d;
			Object _o;
			if (0 < _d.size()) {
				for (final Iterator<String> iterator = _d.keySet().iterator(); iterator.hasNext();) {
					final String key = iterator.next();
					result += key.length();
					_o = _d.get(key);
					// List values are summed element by element here, which gives the same total
					// the ArrayList branch below would give.
					if (_o instanceof ArrayList) {
						ArrayList<Object> _tmp = new ArrayList<Object>();
						for (Object _oo : (ArrayList<Object>) _o)
							result += estimateDictSize(_oo);
					} else
						result += estimateDictSize(_o);
				}
			}

		} else if (d instanceof ArrayList) {
			final ArrayList<Object> l = (ArrayList<Object>) d;
			for (Object _o : l) {
				result += estimateDictSize(_o);
			}

		} else if (d instanceof String) {
			result += ((String) d).length();
		} else {
			// Numbers, booleans and any other leaf type get a flat 10, whatever their actual
			// value.
			result += 10l;
		}
		return result;
	}

	/* Ensures JSON simple is serialized to proper JSON. */
	public static JSONObject serializeJSON(final JSONObject d) {
		// Values are converted but secrets are kept as they are.
		return serializeJSON(d, false);
	}

	/**
	 * Serialize JSON data, optionally obscuring sensitive information like keys, secrets and tokens. 
	 * @param d Dictionary to operate on
	 * @param obscure Whether to obscure sensitive information
	 * @return Processed dictionary
	 */
	public static JSONObject serializeJSON(final JSONObject d, boolean obscure) {
		// Works in place: d itself is modified and returned, nested JSONObjects are rewritten in
		// place, and list values are replaced by a new list. Replacing the value of an existing
		// key leaves the key set unchanged, so the put calls during this iteration do not disturb
		// the iterator.
		for (final Iterator<String> iterator = d.keySet().iterator(); iterator.hasNext();) {
			final String key = iterator.next();
			final Object o = d.get(key);
			if (o instanceof JSONObject) {
				serializeJSON((JSONObject) o, obscure);
			} else if (o instanceof ArrayList) {
				// Only JSONObject elements are converted; Dates, ObjectIds or nested lists inside
				// a list are copied unchanged.
				ArrayList<Object> serialized_list = new ArrayList<Object>();
				for (int idx = 0; idx < ((ArrayList<Object>) o).size(); idx++) {
					final Object o2 = ((ArrayList<Object>) o).get(idx);
					if (o2 instanceof JSONObject) {

						serialized_list.add(serializeJSON((JSONObject) o2, obscure));
					} else {
						serialized_list.add(o2);
					}
				}
				d.put(key, serialized_list);
			} else if (o instanceof java.util.Date) {
				// UTC with milliseconds gives the 23-character form that deserializeJSON
				// recognises and parses back with the same pattern. A new formatter is built per
				// value because SimpleDateFormat is not thread-safe.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				d.put(key, formatter.format((Date) o));
			} else if (o instanceof ObjectId) {
				// The "ObjectId:" prefix is what deserializeJSON looks for to rebuild the
				// ObjectId.
				d.put(key, "ObjectId:" + ((ObjectId) o).toString());
			} else 
			if (obscure && (o instanceof String) && (key.toLowerCase().endsWith("_key") || key.toLowerCase().endsWith("secret") || key.toLowerCase().endsWith("token"))) {
				// Reached only for values not handled by the branches above. The key test ignores
				// case, so "API_KEY", "clientSecret" and "accessToken" all qualify.
				String s = (String) o;
				// Keeps the last five characters as a hint: "abcdef12345" becomes "----12345",
				// while a value of five characters or fewer becomes just "----".
				d.put(key, "----" + (s.length() > 5 ? s.substring(s.length() - 5) : ""));
			}
		}
		return d;
	}

	/**
	 * Reverses serializeJSON and returns a two-element array: the converted value, and a Boolean
	 * telling whether the caller must store it. JSONObjects are changed in place and report false,
	 * since the object itself stays the same. Lists are rebuilt only when an element changed.
	 * Strings become an ObjectId or a Date when they match the serialized forms.
	 */
	public static Object[] deserializeJSON(final Object o) {
		if (o instanceof JSONObject) {
			final JSONObject d = (JSONObject) o;
			for (final Iterator<String> iterator = d.keySet().iterator(); iterator.hasNext();) {
				final String key = iterator.next();
				Object sub_retval[] = deserializeJSON(d.get(key));
				// equals(true) autoboxes the literal, so this compares against Boolean.TRUE.
				if (sub_retval[1].equals(true))
					d.put(key, sub_retval[0]);
			}
		} else if (o instanceof ArrayList) {
			ArrayList<Object> l = new ArrayList<Object>();
			boolean did_modify = false;
			for (int idx = 0; idx < ((ArrayList<Object>) o).size(); idx++) {
				final Object o2 = ((ArrayList<Object>) o).get(idx);
				Object[] sub_retval = deserializeJSON(o2);
				if (sub_retval[1].equals(true)) {
					l.add(sub_retval[0]);
					did_modify = true;
				} else
					l.add(o2);
			}
			// Returning the original list when nothing changed avoids a copy and lets the caller
			// skip the put.
			if (did_modify)
				return new Object[] { l, true };
			else
				return new Object[] { o, false };
		} else if (o instanceof java.lang.String) {
			String s = (String) o;
			// replace strips every occurrence of the prefix, not only the leading one.
			if (s.startsWith("ObjectId:"))
				return new Object[] { new ObjectId(s.replace("ObjectId:", "")), true };
			else {
				int len = ((String) o).length();
				// Accepted lengths are 19 (seconds precision), 23 (milliseconds, as written by
				// serializeJSON) and 26 (microseconds, e.g. ending in "30.123456"). The
				// 26-character form is cut to milliseconds below.
				if (len == 19 || len == 23 || len == 26) {
					// With the leading ^, find() checks only the prefix through the seconds field;
					// the year may have 2 to 4 digits.
					Pattern p = Pattern.compile("^[0-9]{2,4}-[0-9]{2}-[0-9]{2}[T]{1}[0-9]{2}:[0-9]{2}:[0-9]{2}");
					if (p.matcher(s).find()) {
						String format;
						if (len == 26) {
							// Dropping the last three digits turns microseconds into milliseconds,
							// so the 23-character pattern applies.
							s = s.substring(0, s.length() - 3);
							len = 23;
						}
						if (len == 23)
							format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
						else
							format = "yyyy-MM-dd'T'HH:mm:ss";
						try {

							SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							return new Object[] { sdf.parse(s), true };
						} catch (Exception e) {
							// A string that looks like a date but fails to parse is logged and
							// falls through, returned unchanged with false.
							ASCommon.warning(e);
							ASCommon.warning("Failed to parse date string: '" + s + "' (length: " + len + ", format: " + format + ")! ");
						}
					}
				}
			}
		}

		return new Object[] { o, false };
	}

	/**
	 * In this family of overloads, passing neither text nor bytes reads the file; passing text or
	 * bytes writes it.
	 */
	public static String readWriteFile(final String path) {
		return readWriteFile(path, null, null, false);
	}

	public static String readWriteFile(final String path, boolean quiet) {
		return readWriteFile(path, null, null, quiet);
	}

	public static String readWriteFile(final String path, final String write_text) {
		return readWriteFile(path, write_text, null, false);
	}

	public static String readWriteFile(final File f, final String write_text) {
		return readWriteFile(f.getAbsolutePath(), write_text, null, false);
	}

	public static String readWriteFile(final String path, final String write_text, boolean quiet) {
		return readWriteFile(path, write_text, null, quiet);
	}

	public static String readWriteFile(final String path, final byte[] write_bytes) {
		return readWriteFile(path, null, write_bytes, false);
	}

	/**
	 * The mode depends on which payload is non-null, and text wins when both are given. Read mode
	 * returns the file content. Every other path returns write_text, which is null after a byte
	 * write and also when the file is missing, is a directory or cannot be read.
	 */
	public static String readWriteFile(final String path, final String write_text, final byte[] write_bytes, boolean quiet) {
		if (null == write_text && null == write_bytes) {
			// READ mode
			File f = new File(path);
			if (f.exists() && !f.isDirectory()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(path));
					try {
						StringBuilder sb = new StringBuilder();
						String line = br.readLine();

						while (line != null) {
							if (0 < sb.length())
								sb.append("\n");
							// Each line is trimmed and lines are joined with "\n", so leading and
							// trailing whitespace, the original line endings and any final newline
							// are not kept.
							sb.append(line.trim());
							line = br.readLine();
						}
						return sb.toString();
					} finally {
						br.close();
					}
				} catch (Exception e) {
					ASCommon.warning(e);
				}
			}
		} else if (null != write_text) {
			// WRITE TEXT mode
			try {
				PrintWriter writer;
				File f = new File(path);
				// The flag only picks the log label. A PrintWriter opened on a path truncates the
				// file, so existing content is replaced either way.
				boolean append = false;
				if (!f.getParentFile().exists())
					ASCommon.info("Creating '" + f.getParentFile() + "'");
				else if (f.exists()) {
					append = true;
				}
				// Parent directories must exist before the writer opens the file, otherwise
				// opening fails.
				f.getParentFile().mkdirs();

				writer = new PrintWriter(path, "UTF-8");
				// println appends the platform line separator after the text.
				writer.println(write_text);
				writer.close();

				if (!quiet)
					ASCommon.info((append ? "Wrote:" : "Overwrite:") + " '" + f.getAbsolutePath() + "'");
			} catch (FileNotFoundException e) {
				ASCommon.warning(e);
			} catch (UnsupportedEncodingException e) {
				ASCommon.warning(e);
			}
		} else if (null != write_bytes) {
			// WRITE BYTES mode
			try {
				// Byte mode neither creates parent directories nor logs; the stream truncates an
				// existing file.
				FileOutputStream stream = new FileOutputStream(path);
				try {
					stream.write(write_bytes);
				} finally {
					stream.close();
				}
			} catch (FileNotFoundException e) {
				ASCommon.warning(e);
			} catch (IOException e) {
				ASCommon.warning(e);
			}
		}
		return write_text;
	}

	/**
	 * Returns false for null or for a name containing a slash, backslash, pipe, quote, ampersand,
	 * angle bracket, semicolon, dollar sign, backtick, exclamation mark or any kind of bracket.
	 * Everything else passes, including an empty string.
	 */
	public static boolean safeFilename(final String folder) {
		if (null == folder)
			return false;

		Pattern pattern = Pattern.compile("[\\\\/|\"'&<>;$`!(){}\\[\\]]");
		if (pattern.matcher(folder).find())
			return false;
		return true;
	}

	public static File ensureDirExists(final String path) {
		return ensureDirExists(new File(path));
	}

	/**
	 * The result of mkdirs is not checked, so callers get the File back even when creation failed.
	 */
	public static File ensureDirExists(final File f) {
		if (!f.exists()) {
			ASCommon.debug("Creating: '" + f.getAbsolutePath() + "'...");
			f.mkdirs();
		}
		return f;
	}

	/**
	 * The uncancellable form; the -1 branch only maps the checked exception declared by the
	 * cancellable overload.
	 */
	public static long recursiveGetFileSize(final File f) {
		try {
			return recursiveGetFileSize(f, null);
		} catch (IxtaroCancelledException e) {
			return -1l;
		}
	}

	/**
	 * Recursively scan folder for file sizes.
	 *
	 *
	 * @param f
	 *            File object, can be file or folder
	 * @param c
	 *            Cancel scanning
	 * @return Size in bytes
	 */
	public static long recursiveGetFileSize(final File f, final ASCancellor c) throws IxtaroCancelledException {
		// Cancellation is checked once per visited file or directory, so a request takes effect at
		// the next entry rather than in the middle of one.
		if (null != c && c.doCancel()) {
			throw new IxtaroCancelledException("Recursive file size calculation was CANCELLED!");
		}
		long result = 0;
		if (f.exists()) {
			if (f.isDirectory()) {
				// listFiles returns null for unreadable directories, which then count as 0.
				File[] files = f.listFiles();
				if (files != null) {
					for (final File file : files) {
						result += recursiveGetFileSize(file, c);
					}
				}
			} else {
				result += f.length();
			}
		}
		return -1l < result ? result : 0;
	}

	/**
	 * Recursively scan folder for file sizes. Path argument filenames, like other ignore patterns.
	 *
	 *
	 * @param f
	 *            File object, can be file or folder
	 * @param relativePath
	 *            Path as sweep progresses
	 * @param include
	 * @param exclude
	 * @return Size in bytes
	 */

	public static long recursiveGetFileSize(final File f, String relativePath, Object[] include, Object[] exclude) throws IxtaroCancelledException, IxtaroException {
		// Include patterns restrict only files; directories are always entered so their contents
		// can be tested. Exclude patterns apply to files and directories alike, and a matching
		// directory skips its whole subtree.
		long result = 0;
		if (null != include && !f.isDirectory()) {
			boolean did_match = false;
			for (final Object exp : include) {
				if (ASUtil.filenameMatches(f.getName(), exp)) {
					did_match = true;
					break;
				}
			}
			if (!did_match) {
				return result;
			}
		}
		if (null != exclude) {
			for (final Object exp : exclude) {
				// An exclude string containing a separator is split into a parent part and a name
				// pattern. The parent part must equal relativePath up to its last separator, and
				// the name pattern is matched against this entry's name. Such patterns are ignored
				// while relativePath contains no separator.
				if (exp instanceof String && -1 < ((String) exp).indexOf(File.separator)) {
					int idx_sep = relativePath.lastIndexOf(File.separator);
					String parent, exc_parent, exc_filename;
					if (-1 < idx_sep) {
						parent = relativePath.substring(0, idx_sep);
						String _exp = (String) exp;
						idx_sep = _exp.lastIndexOf(File.separator);
						exc_parent = _exp.substring(0, idx_sep);
						exc_filename = _exp.substring(idx_sep + 1);

						if (exc_parent.equals(parent) && ASUtil.filenameMatches(f.getName(), exc_filename)) {
							return result;
						}
					}

				} else if (ASUtil.filenameMatches(f.getName(), exp)) {
					return result;
				}
			}
		}
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					// relativePath gets this directory's name before descending, so children see
					// the chain of directory names from the starting folder. Reassigning the
					// parameter does not affect the caller's value for siblings.
					relativePath += (relativePath.length() > 0 ? File.separator : "") + f.getName();
					for (final File file : files) {
						result += recursiveGetFileSize(file, relativePath, include, exclude);
					}
				}
			} else {
				result += f.length();
			}
		}
		return -1l < result ? result : 0;
	}

	/**
	 * Converts slashes to the platform separator and strips trailing separators, keeping a lone
	 * root. On Unix a\b/ becomes "a/b", and "/" stays "/".
	 */
	public static String normalizePath(final String s) {
		if (null == s)
			return s;
		String result;
		if (getOS().equals("windows"))
			result = s.replace("/", File.separator);
		else
			result = s.replace("\\", File.separator);
		while (1 < result.length() && result.endsWith(File.separator)) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Absolute means a leading slash or backslash, or a drive letter optionally followed by a
	 * separator and more, as in "C:" or "c:\x". "C:foo" counts as relative, and null or empty
	 * counts as not relative.
	 */
	public static boolean isRelativePath(final String path) {
		if (null == path || 0 == path.length())
			return false;
		if (path.charAt(0) == '/' || path.charAt(0) == '\\')
			return false;
		if (1 < path.length() && path.matches("(?i)^[A-Z]:([\\\\/].*)?$"))
			return false;

		return true;
	}

	/**
	 * Accepts relative strings that start, ignoring case, with one of the listed key= prefixes.
	 */
	public static boolean isIxtaroPath(final String path) {
		if (null == path || 0 == path.length())
			return false;

		return isRelativePath(path) && (path.toLowerCase().startsWith("share=") || path.toLowerCase().startsWith("host=") || path.toLowerCase().startsWith("volume=") || path.toLowerCase().startsWith("collection=") || path.toLowerCase().startsWith("home="));
	}

	/**
	 * The limits count characters, not bytes, so a 255-character name made of multi-byte
	 * characters still passes. The pattern is compiled on every call.
	 */
	public static boolean isValidFilename(final String filename) {
		// Define a pattern to match illegal characters in filenames
		Pattern ILLEGAL_PATTERN = Pattern.compile("[/\0<>:\"|?*\\\\]+");

		if (filename == null || filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
			return false;
		}
		// Check for maximum filename length (adjust as needed)
		if (filename.length() > 255) {
			return false;
		}
		// Check for illegal characters using the defined pattern
		return !ILLEGAL_PATTERN.matcher(filename).find();
	}

	public static String prettyJoinPaths(final String p1, final String p2) {
		return prettyJoinPaths(p1, p2, File.separator);
	}

	/**
	 * Joins the parts with exactly one separator at the seam: "a/" + "/b" gives "a/b", and "a" +
	 * "b" gives "a", delim, "b". When only one side has a separator the parts are concatenated as
	 * they are, and a null part returns the other part.
	 */
	public static String prettyJoinPaths(final String p1, final String p2, final String delim) {
		if (null == p1)
			return p2;
		else if (null == p2)
			return p1;
		boolean ends_with_delim = false;
		if (p1.endsWith("/") || p1.endsWith("\\")) {
			ends_with_delim = true;
		}
		boolean starts_with_delim = false;
		if (p2.startsWith("/") || p2.startsWith("\\")) {
			starts_with_delim = true;
		}
		if (ends_with_delim && starts_with_delim)
			return p1 + p2.substring(1);
		else if (!ends_with_delim && !starts_with_delim)
			return p1 + delim + p2;
		else
			return p1 + p2;
	}

	/**
	 * Extracts every entry under outputFolder, creating directories as needed. An IOException is
	 * logged and ends extraction without being thrown to the caller.
	 */
	public static void unZipFile(final String zipFile, final String outputFolder) {
		byte[] buffer = new byte[1024];
		try {
			File folder = new File(outputFolder);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			ASCommon.info("Unzipping '" + zipFile + "'>'" + folder + "'");

			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {
				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator + fileName);
				// Comparing canonical paths, with a trailing separator added, rejects entries such
				// as "../x" that resolve outside the folder. It also rejects sibling folders whose
				// names merely share the prefix.
				if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					// Skip entries that would end up outside the output folder
					ASCommon.warning("Skipping zip entry outside output folder: '" + fileName + "'");
					ze = zis.getNextEntry();
					continue;
				}
				ASCommon.info("file unzip : " + newFile.getAbsoluteFile());

				// create all non-exist folders
				// else you will hit FileNotFoundException for compressed folder
				File f_parent = new File(newFile.getParent());
				// Parents are created for file entries too, because an archive can list a file
				// without, or before, its directory entry.
				if (!f_parent.exists())
					ASCommon.info("Create job dirs @ '" + f_parent.getAbsolutePath() + "' result: " + f_parent.mkdirs());

				if (!ze.isDirectory()) {

					FileOutputStream fos = new FileOutputStream(newFile);
					int len;
					// Reading zis returns only the current entry's data and stops at the entry
					// boundary.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
				} else {
					newFile.mkdir();
				}

				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();

			ASCommon.info("Unzip Done");

		} catch (IOException e) {
			ASCommon.warning(e);
		}
	}

	/**
	 * Recursively delete file or folder
	 *
	 *
	 * @param f
	 *            File object, can be file or folder
	 * @param tmp_lock
	 *            Pass true to refuse removing anything outside ixtaro temp dirs
	 * @return true if everything was deleted
	 */
	public static boolean recursiveDeleteFile(File f, boolean tmp_lock) throws FileNotFoundException {
		String s;
		try {
			// The canonical path is lower-cased for the temp-directory test below. If
			// canonicalising fails, the absolute path is used as it is.
			s = f.getCanonicalPath().toLowerCase();
		} catch (IOException e) {
			s = f.getAbsolutePath();

		}
		if (!f.exists())
			throw new FileNotFoundException(s);

		// Any ".." in the absolute path is refused with an exception rather than false, whether or
		// not tmp_lock is set.
		if (-1 < f.getAbsolutePath().indexOf(".."))
			throw new IllegalArgumentException("ASBrowsePanel:deleteRecursive; REFUSING to recursively remove path with '..' - '" + s + "'!");
		else if (tmp_lock && (!(-1 < s.indexOf("ixtaro") && (-1 < s.indexOf("tmp") || -1 < s.indexOf("temp") || -1 < s.indexOf("/private/var/folders/"))))) {
			// Reached when tmp_lock is set and the lower-cased path lacks either the
			// application-name marker or all of "tmp", "temp" and the macOS per-user temporary
			// prefix. Nothing is deleted in that case.
			if (!_has_warned_refuse_recursively_delete_outside_ixtaro_temp_dir) {
				ASCommon.warning("Will NOT recursively remove anything outside ixtaro temp dirs (" + s + ")!");
				_has_warned_refuse_recursively_delete_outside_ixtaro_temp_dir = true;
			}

			return false;
		}

		boolean ret = true;
		// Children are removed depth first and the loop stops at the first failure. The directory
		// itself is deleted only when every child went, so after a failure the directory and its
		// remaining entries stay in place.
		if (f.isDirectory())
			for (final File file : f.listFiles()) {
				ret = ret && recursiveDeleteFile(file, tmp_lock);
				if (!ret)
					break;
			}
		if (ret && f.delete()) {
			return true;
		}
		return false;
	}

	/**
	 * Matches a name against a Pattern, which must match the whole name under its own case rules,
	 * or against a wildcard string compared case-insensitively after trimming. A null expression
	 * matches everything and an empty string matches nothing.
	 */
	public static boolean filenameMatches(final String filename, final Object expression) {
		if (null != expression) {
			int idx;
			if (expression instanceof Pattern) {
				Pattern _exp = (Pattern) expression;
				Matcher m = _exp.matcher(filename);
				return m.matches();
			} else {
				String s = ((String) expression).trim().toLowerCase();
				if (0 == s.length())
					return false;
				else if (s.equals("*"))
					return true;
				String _filename = filename.trim().toLowerCase();
				// Only the first "*" is interpreted: "*log*" tests containment, "*.txt" a suffix,
				// "tmp*" a prefix, and "ab*cd" both the prefix "ab" and the suffix "cd". Any later
				// "*" is compared literally.
				if (-1 < (idx = s.indexOf("*"))) {
					if (idx == 0) {
						if (s.endsWith("*")) {
							s = s.substring(1, s.length() - 1);
							if (-1 < _filename.indexOf(s))
								return true;
							return false;
						} else
							return _filename.endsWith(s.substring(1));
					} else if (idx == s.length() - 1)
						return _filename.startsWith(s.substring(0, idx));
					else
						return _filename.startsWith(s.substring(0, idx)) && _filename.endsWith(s.substring(idx + 1));
				} else
					return (_filename.equals(s));
			}
		}
		return true;
	}

	public static ASSequenceMatcher getSequenceMatcher(final String expression) {
		return ASSequenceMatcher.get(expression);
	}

	/**
	 * Lookup order starts with the file named by the dedicated environment variable, if it exists.
	 * On Windows the first existing interpreter from the fixed list wins, oldest version first,
	 * and null follows when none exists. Elsewhere the bare command "python3" is returned
	 * unchecked and left to PATH lookup.
	 */
	public static String getPythonExecutable() {
		if (null != getSystemEnv("IXTARO_PYTHON_EXECUTABLE")) {
			final File result = new File(getSystemEnv("IXTARO_PYTHON_EXECUTABLE"));
			if (result.exists() && !result.isDirectory())
				return result.getAbsolutePath();
		}
		if (getOS().equals("windows")) {
			File result;
			String[] suggestions = { "C:\\Python37\\python.exe", "C:\\Python38\\python.exe", "C:\\Python39\\python.exe", "C:\\Python310\\python.exe", "C:\\Python311\\python.exe", "C:\\Python312\\python.exe", "C:\\Python313\\python.exe", "C:\\Python314\\python.exe", "C:\\Python315\\python.exe", "C:\\Python316\\python.exe" };
			for (final String suggestion : suggestions) {
				result = new File(suggestion);
				if (result.exists() && !result.isDirectory()) {
					return result.getAbsolutePath();
				}
			}
			// Python 3 not found.
			return null;
		} else {
			return "python3";
		}
	}

	/**
	 * Windows returns File.listRoots. Other systems parse the output of the mount command, one
	 * mount point per line, and the result always includes "/".
	 */
	public static ArrayList<File> getVolumes() {
		ArrayList<File> roots = new ArrayList<File>();
		if (getOS().equals("windows")) {
			ASCommon.debug("(getVolumes) Listing roots...");
			File[] fileRoots = File.listRoots();
			ASCommon.debug("(getVolumes) Done listing roots...");
			for (File fileRoot : fileRoots) {
				roots.add(fileRoot);
			}
		} else {
			boolean have_root = false;
			try {
				Process mountProcess = Runtime.getRuntime().exec("mount");
				BufferedReader mountOutput = new BufferedReader(new InputStreamReader(mountProcess.getInputStream()));
				while (true) {
					String line = mountOutput.readLine();
					int indexStart, indexEnd;
					if (line == null)
						break;
					ASCommon.debug("mount line: '" + line + "'");
					// Adding 4 skips " on " but keeps the slash, so for "/dev/sda1 on /home type
					// ext4 (rw)" the start points at "/home". Linux ends the mount point at "
					// type", other systems at " (", as in "/dev/disk1s1 on / (apfs, local)".
					indexStart = line.indexOf(" on /") + 4; // Shift 4 to start
					// after the ' on '
					// string
					indexEnd = line.indexOf(getOS().equals("linux") ? " type" : " (", indexStart);
					// When no end marker follows, indexEnd is -1 and this check skips the line.
					if (indexStart <= indexEnd - 1) {
						String path = line.substring(indexStart, indexEnd);
						File f = new File(normalizePath(path));
						roots.add(f);
						ASCommon.debug("added: '" + f.getAbsolutePath() + "'");
						if (path.equals("/"))
							have_root = true;
					}
				}
				mountOutput.close();
			} catch (Throwable t) {
				ASCommon.warning(t);
			}
			if (!have_root)
				roots.add(new File("/")); // root filesystem
		}
		return roots;
	}

	/* Reads & parses JSON file. */
	public static JSONObject readJSONFile(final File f) throws ParseException {
		return readJSONFile(f, true);
	}

	/* Reads & parses JSON file. */
	public static JSONObject readJSONFile(final File f, boolean quiet) throws ParseException {
		// Returns null when the file is missing or unreadable, and a ParseException reaches the
		// caller. The per-line trimming in readWriteFile leaves JSON values intact, since JSON
		// strings cannot span raw line breaks.
		JSONParser parser = new JSONParser();
		String text = ASUtil.readWriteFile(f.getAbsolutePath(), quiet);
		if (null == text)
			return null;
		return (JSONObject) parser.parse(text);
	}

	/**
	 * Maps os.name by substring to "linux", "windows", "mac" or "solaris". Any other name yields
	 * null, and so does a missing property, which also prints an error to stderr.
	 */
	public static String getOS() {
		String s = System.getProperty("os.name");
		if (s == null)
			System.err.println("[Startup] ERROR! Could not determine operating system name!");
		else if (-1 < s.indexOf("Linux"))
			return "linux";
		else if (-1 < s.indexOf("Windows"))
			return "windows";
		else if (-1 < s.indexOf("Mac OS X"))
			return "mac";
		else if (-1 < s.indexOf("SunOS"))
			return "solaris";
		return null;

	}

	public static boolean isMac() {
		return getOS().equalsIgnoreCase("mac");
	}

	public static boolean isWindows() {
		return getOS().equalsIgnoreCase("windows");
	}

	public static boolean isLinux() {
		return getOS().equalsIgnoreCase("linux");
	}

	public static String getHostname() {
		return getHostname(true);
	}

	/**
	 * Sources in order: the AS_HOSTNAME environment variable, the resolver's local host name, the
	 * output of the hostname command, and finally a placeholder. with_domain false keeps only the
	 * text before the first dot, so "build01.lan" becomes "build01".
	 */
	public static String getHostname(boolean with_domain) {
		if (_hostname == null) {
			_hostname = System.getenv("AS_HOSTNAME");
			if (null == _hostname) {
				try {
					_hostname = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					Object[] retval = executeCatchOutput("hostname");
					if ((Integer) retval[0] == 0)
						_hostname = (String) retval[1];
					else
						_hostname = "?hostname?";
				}
			}
		}
		String retval = _hostname;
		if (!with_domain && -1 < retval.indexOf("."))
			retval = retval.substring(0, retval.indexOf("."));
		return retval;
	}

	/**
	 * Writes colon-separated upper-case hex pairs: {0, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E} gives
	 * "00:1A:2B:3C:4D:5E". Addresses with more than three zero bytes return null.
	 */
	static String mac_bytes_to_string(byte[] macBytes) {
		// Extract the device UID / MAC address

		StringBuilder strBuilder = new StringBuilder();
		int n_zeros = 0;
		for (int i = 0; i < macBytes.length; i++) {
			strBuilder.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? ":" : ""));
			if (0 == macBytes[i]) {
				n_zeros += 1;
			}
		}
		if (0 < strBuilder.length() && n_zeros <= 3)
			return strBuilder.toString().toUpperCase();
		return null;
	}

	/**
	 * Adds one formatted address per interface that has a hardware address, in enumeration order,
	 * keeping duplicates. If listing interfaces fails, whatever was collected so far is returned,
	 * usually an empty list.
	 */
	public static ArrayList<String> getMACAddresses() {
		ArrayList<String> addresses = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> inetAddresses = NetworkInterface.getNetworkInterfaces();
			while (inetAddresses.hasMoreElements()) {
				byte[] macBytes = inetAddresses.nextElement().getHardwareAddress();
				if (null == macBytes)
					continue;
				String s = ASUtil.mac_bytes_to_string(macBytes);
				if (null != s)
					addresses.add(s.trim());
			}
		} catch (IOException ex) {

		}
		return addresses;
	}

	/**
	 * Returns the whole printed trace, causes included, as one string.
	 */
	public static String strStackTrace(Exception e) {
		StringWriter sw = null;
		PrintWriter pw = null;
		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.getBuffer().toString();
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (pw != null) {
				pw.close();
			}
		}
	}

	public static String strStackTrace(Throwable t) {
		StringWriter sw = null;
		PrintWriter pw = null;
		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			return sw.getBuffer().toString();
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Prints each frame of the current thread to stdout, each followed by an extra blank line, and
	 * returns the frames joined by "\n". The list includes this method's own frame.
	 */
	public static String printStack() {
		String result = "";
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
			System.out.println(ste + "\n");
			result += ste + "\n";
		}
		return result;
	}

	/**
	 * Capitalizes first character in string.
	 *
	 *
	 * @param s
	 *            Argument string
	 * @return Capitalized string
	 */
	public static String UCFC(final String s) {
		if (null == s)
			return null;
		if (0 == s.length()) {
			return s;
		}
		// Only the first character changes: "max_size" becomes "Max_size". get_effective_json_key
		// relies on this to build camelCase keys.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	public static String nullToEmpty(final String s) {
		return null != s ? s : "";
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	public static boolean isNullOrEmpty(final String s) {
		if (null == s || 0 == s.trim().length())
			return true;
		return false;
	}

	/**
	 * Two spaces per level; prettyPrintJSON calls this after every structural character.
	 */
	static void appendIndentedNewLine(int indentLevel, StringBuilder stringBuilder) {
		stringBuilder.append("\n");
		for (int i = 0; i < indentLevel; i++) {
			// Indent is done by 2 spaces
			stringBuilder.append("  ");
		}
	}

	/**
	 * Returns a copy for display. The map clone is shallow, as HashMap.clone is, but nested
	 * JSONObjects are replaced with recursively obscured copies, so the input tree is not changed.
	 * String values longer than four characters under keys ending in "_key" become "*" plus their
	 * last four characters, so "abcdef" becomes "*cdef". Lists and other values are shared with
	 * the input.
	 */
	public static JSONObject obscure_dict_keys(final JSONObject d) {
		if (null == d || 0 == d.size())
			return d;
		JSONObject result = (JSONObject) d.clone();
		for (final Iterator<String> iterator = result.keySet().iterator(); iterator.hasNext();) {
			final String key = iterator.next();
			final Object o = result.get(key);
			if (o instanceof String) {
				String s = (String) o;
				if (4 < s.length() && (key.toLowerCase().endsWith("_key")))
					result.put(key, "*" + s.substring(s.length() - 4));
			} else if (o instanceof JSONObject)
				result.put(key, obscure_dict_keys((JSONObject) o));
		}

		return result;
	}

	public static String getSystemEnv(final String name) {
		return System.getenv(name);
	}

	/**
	 * The default is used only when the variable is unset; an empty value is returned as it is.
	 */
	public static String getSystemEnv(final String name, final String default_value) {
		return null != System.getenv(name) ? System.getenv(name) : default_value;
	}

	/**
	 * True only for "1" or "true" after trimming, ignoring case; unset or any other value gives
	 * false.
	 */
	public static boolean getBoolSystemEnv(final String envname) {
		String result = System.getenv(envname);
		if (null != result && (result.trim().toLowerCase().equalsIgnoreCase("1") || result.trim().toLowerCase().equalsIgnoreCase("true")))
			return true;
		return false;
	}

	/* Checks for both snake and camel key */
	@SuppressWarnings("unchecked")
	private static String get_effective_json_key(final JSONObject d, final String key) {

		// Falls back to camelCase when the snake_case key is absent or null and has an underscore
		// after its first character: "max_file_size" is tried as "maxFileSize", and that key is
		// used only if it exists. Keys that start with "_" are never converted.
		if ((!d.containsKey(key) || null == d.get(key)) && 0 < key.indexOf("_")) {
			String[] key_parts = key.split("_");
			String camelKey = key_parts[0];
			for (int idx = 1; idx < key_parts.length; idx++)
				camelKey += UCFC(key_parts[idx]);
			if (d.containsKey(camelKey))
				return camelKey;
			return key;
		}
		return key;
	}

	/* JSON String getter. */
	public static String jsonGetString(final JSONObject d, final String key) {
		return jsonGetString(d, key, null);
	}

	/* JSON String getter. */
	public static String jsonGetString(final JSONObject d, String key, final String default_value) {
		if (null == d || null == key)
			return default_value;
		key = get_effective_json_key(d, key);
		if (!d.containsKey(key) || null == d.get(key))
			return default_value;

		String result;
		// If the cast fails, the value is turned into text by concatenation instead, so a Long 5
		// becomes "5".
		try {
			result = (String) d.get(key);
		} catch (Exception e) {
			result = "" + d.get(key);
		}
		return result;
	}

	/* JSON Long getter. */
	public static long jsonGetLong(final JSONObject d, final String key) {
		return jsonGetLong(d, key, -1l);
	}

	/* JSON Long getter. */
	public static long jsonGetLong(final JSONObject d, String key, final long default_value) {
		// Unlike the other getters, this one tries no camelCase fallback. String values are parsed
		// as decimal numbers; any other value must be a Long. The short overload defaults to -1.
		if (null == d || !d.containsKey(key) || null == d.get(key))
			return default_value;

		Object value = d.get(key);
		if (value instanceof String) {
			return Long.parseLong((String) value);
		} else {
			return (Long) d.get(key);
		}

	}

	/* JSON Double getter. */
	public static double jsonGetDouble(final JSONObject d, final String key) {
		return jsonGetDouble(d, key, -1.0);
	}

	/* JSON Double getter. */
	public static double jsonGetDouble(final JSONObject d, String key, final double default_value) {
		if (null == d || null == key)
			return default_value;
		key = get_effective_json_key(d, key);
		if (!d.containsKey(key) || null == d.get(key))
			return default_value;

		// json-simple parses integers to Long and decimals to Double; Float and Integer values can
		// only come from code that put them.
		if (d.get(key) instanceof Float)
			return ((Float) d.get(key)).doubleValue();
		else if (d.get(key) instanceof Long)
			return ((Long) d.get(key)).doubleValue();
		else if (d.get(key) instanceof Integer)
			return ((Integer) d.get(key)).doubleValue();
		return (Double) d.get(key);
	}

	/* JSON Integer getter. */
	public static int jsonGetInt(final JSONObject d, final String key) {
		return jsonGetInt(d, key, -1);
	}

	/* JSON Integer getter. */
	public static int jsonGetInt(final JSONObject d, String key, final int default_value) {
		if (null == d || null == key)
			return default_value;
		key = get_effective_json_key(d, key);
		if (!d.containsKey(key) || null == d.get(key))
			return default_value;
		// intValue keeps the low 32 bits, so Long values outside the int range wrap around.
		if (d.get(key) instanceof Long) {
			return ((Long) d.get(key)).intValue();
		} else
			return (Integer) d.get(key);
	}

	/* JSON Boolean getter. */
	public static boolean jsonGetBool(final JSONObject d, final String key) {
		return jsonGetBool(d, key, false);
	}

	/* JSON Boolean getter. */
	public static boolean jsonGetBool(final JSONObject d, String key, final boolean default_value) {
		if (null == d || null == key)
			return default_value;
		key = get_effective_json_key(d, key);
		if (!d.containsKey(key) || null == d.get(key)) {
			return default_value;
		} else {
			// Booleans are returned as they are; the strings "1" and "true" (any case) give true
			// and other strings false. Values of any other type, such as numbers, yield
			// default_value.
			if (d.get(key) instanceof Boolean)
				return (Boolean) d.get(key);
			else if (d.get(key) instanceof String) {
				String s = (String) d.get(key);
				if (s.toLowerCase().equals("1") || s.toLowerCase().equals("true"))
					return true;
				return false;
			} else
				return default_value;
		}
	}

	/* JSON Date getter. */
	public static Date jsonGetDate(final JSONObject d, final String key) {
		return jsonGetDate(d, key, null);
	}

	/* JSON Date getter. */
	public static Date jsonGetDate(final JSONObject d, String key, final Date default_value) {
		if (null == d || null == key)
			return default_value;
		key = get_effective_json_key(d, key);
		if (!d.containsKey(key) || null == d.get(key))
			return default_value;
		Object o = d.get(key);
		// Strings are parsed as UTC with seconds precision. parse reads only what the pattern
		// needs, so trailing milliseconds are ignored. Date values are returned directly.
		if (o instanceof String) {
			String s = (String) o;
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return sdf.parse(s);
			} catch (Exception e) {
				ASCommon.warning(e);

			}
		}
		return (Date) d.get(key);
	}

	/* JSON JSON getter. */
	public static JSONObject jsonGetJSON(final JSONObject d, final String key) {
		return jsonGetJSON(d, key, null);
	}

	/* JSON JSON getter. */
	public static JSONObject jsonGetJSON(final JSONObject d, String key, final JSONObject default_value) {
		if (null == d || null == key)
			return default_value;
		key = get_effective_json_key(d, key);
		if (!d.containsKey(key) || null == d.get(key))
			return default_value;
		// The cast assumes the stored value is a JSONObject.
		return (JSONObject) d.get(key);
	}

	/**
	 * Reformats JSON text character by character. Unquoted spaces are dropped, a new line follows
	 * each opening brace or bracket and each comma outside quotes, and closing ones go on their
	 * own line, indented two spaces per level. For example {"a":[1,2]} becomes six lines: "{",
	 * then "a":[ at two spaces, 1, and 2 at four, "]" at two, and "}".
	 */
	public static String prettyPrintJSON(final String unformattedJsonString) {

		StringBuilder prettyJSONBuilder = new StringBuilder();
		int indentLevel = 0;
		boolean inQuote = false;
		for (char charFromUnformattedJson : unformattedJsonString.toCharArray()) {
			switch (charFromUnformattedJson) {
				case '"':
					// switch the quoting status
					inQuote = !inQuote;
					prettyJSONBuilder.append(charFromUnformattedJson);
					break;
				case ' ':
					// For space: ignore the space if it is not being quoted.
					if (inQuote) {
						prettyJSONBuilder.append(charFromUnformattedJson);
					}
					break;
				case '{':
				case '[':
					// Starting a new block: increase the indent level
					prettyJSONBuilder.append(charFromUnformattedJson);
					indentLevel++;
					appendIndentedNewLine(indentLevel, prettyJSONBuilder);
					break;
				case '}':
				case ']':
					// Ending a new block; decrese the indent level
					indentLevel--;
					appendIndentedNewLine(indentLevel, prettyJSONBuilder);
					prettyJSONBuilder.append(charFromUnformattedJson);
					break;
				case ',':
					// Ending a json item; create a new line after
					prettyJSONBuilder.append(charFromUnformattedJson);
					if (!inQuote) {
						appendIndentedNewLine(indentLevel, prettyJSONBuilder);
					}
					break;
				default:
					prettyJSONBuilder.append(charFromUnformattedJson);
			}
		}

		return prettyJSONBuilder.toString();
	}

	/**
	 * Parses the text and turns serialized date and ObjectId strings back into objects. The cast
	 * requires the top-level value to be a JSON object.
	 */
	public static JSONObject parseJSON(final String s) throws ParseException {
		return (JSONObject) deserializeJSON(new JSONParser().parse(s))[0];
	}

	/**
	 * Extract the major, minor, revision and build numbers from a string in the format "x.x-x_xb"
	 *
	 * @param v
	 *            The string to extract from
	 * @return An int array containing [major, minor, revision, build]
	 */

	public static int[] extractVersionNumbers(String v) {
		// "1.2-3_45b" gives [1, 2, 3, 45]; a trailing "b" on the build part is dropped. Each
		// separator must be present, or indexing the split parts throws.
		v = v.toLowerCase();
		String[] parts1 = v.split("-");
		String[] parts2 = parts1[0].split("\\.");
		String[] parts3 = parts1[1].split("_");
		int major = Integer.parseInt(parts2[0]);
		int minor = Integer.parseInt(parts2[1]);
		int revision = Integer.parseInt(parts3[0]);
		int build;
		if (parts3[1].endsWith("b")) {
			build = Integer.parseInt(parts3[1].substring(0, parts3[1].length() - 1));
		} else {
			build = Integer.parseInt(parts3[1]);
		}
		return new int[] { major, minor, revision, build };
	}

	/**
	 * Adds padding to the right of string.
	 *
	 *
	 * @param s
	 *            String to pad
	 * @param width
	 *            Width in number of characters
	 * @return String, right padded
	 */
	public static String pad(final String s, final int width) {
		return pad(s, ' ', width);
	}

	/**
	 * Adds padding to the right of string.
	 *
	 *
	 * @param s
	 *            String to pad
	 * @param c
	 *            Character to pad with
	 * @param width
	 *            Width in number of characters
	 * @return String, right padded
	 */
	public static String pad(String s, final char c, final int width) {

		if (null == s)
			s = ""; // Convert null to blank so padding applies

		// Limit length, if necessary
		if (s.length() > width) {
			// Longer strings are cut, so for non-negative width the result is exactly width
			// characters long.
			return s.substring(0, width);
		}

		while (s.length() < width) {
			s += c;
		}
		return s;
	}

	/**
	 * Adds padding to the left of string.
	 *
	 *
	 * @param s
	 *            String to pad
	 * @param c
	 *            Character to pad with
	 * @param width
	 *            Width in number of characters
	 * @param fix_width
	 *            Set width fixed after padding, cutting of characters that go beyond width
	 * @return String, left padded
	 */
	public static String padFront(String s, final char c, final int width, final boolean fix_width) {

		if (null == s)
			s = ""; // Convert null to blank so padding applies

		// Limit length, if necessary
		if (fix_width && s.length() > width) {
			// Without fix_width a longer string is returned unchanged; with it, the first width
			// characters are kept.
			return s.substring(0, width);
		}

		while (s.length() < width) {
			s = c + s;
		}
		return s;
	}

	/**
	 * Adds padding to the end of string.
	 *
	 *
	 * @param s
	 *            String to pad
	 * @param width
	 *            Width in number of characters
	 * @return String, padded at the end
	 */
	public static String leftPad(final String s, final int width) {
		return leftPad(s, width, " ");
	}

	/**
	 * Adds padding to the end of string.
	 *
	 *
	 * @param s
	 *            String to pad
	 * @param width
	 *            Width in number of characters
	 * @return String, padded at the end
	 */
	public static String leftPad(String s, final int width, final String delim) {

		// Appends delim until the length is at least width, without truncating. A multi-character
		// delim can overshoot: "ab" with width 5 and delim "--" gives "ab----".
		while (s.length() < width) {
			s += delim;
		}
		return s;
	}

	/**
	 * Joins with ","; null elements appear as "null", and a null array returns null.
	 */
	public static String strArray(final Object[] l) {
		if (null == l)
			return null;
		String delimiter = ",";
		String result = "";
		for (final Object element : l) {
			result += (result.length() > 0 ? delimiter : "") + element;
		}
		return result;
	}

	public static String strArray(final ArrayList<?> l) {
		return strArray(l, ",");
	}

	public static String strArray(final ArrayList<?> l, final String delimiter) {
		if (null == l)
			return null;

		String result = "";
		for (final Object element : l) {
			result += (result.length() > 0 ? delimiter : "") + element;
		}
		return result;
	}

	public static String strPortsList(final ArrayList<Integer> l) {
		return strPortsList(l, true);
	}

	/**
	 * Compacts ports into ranges: [5, 1, 2, 3] sorts to "1-3,5". With sort true the list is
	 * copied, so the caller's list keeps its order. With sort false only runs already ascending by
	 * one merge, and duplicates stay separate, as in "2,2".
	 */
	public static String strPortsList(final ArrayList<Integer> l, boolean sort) {
		String result = "";
		if (null == l || 0 >= l.size())
			return result;

		ArrayList<Integer> l_tmp;
		if (sort) {
			l_tmp = new ArrayList<>();
			l_tmp.addAll(l);
			// Sort list
			Collections.sort(l_tmp);
		} else
			l_tmp = l;
		// Compact list
		int start, end, prev, n;
		int idx = 0;
		// The first element opens a range; each following element either extends end or closes the
		// range and opens a new one. The last open range is appended after the loop.
		end = start = n = l_tmp.get(idx);

		for (idx++; idx < l_tmp.size(); idx++) {
			prev = n;
			n = (int) l_tmp.get(idx);
			if (n == prev + 1) {
				// Progress end
				end = n;
			} else {
				result += (result.length() > 0 ? "," : "") + (start < end ? start + "-" + end : start);
				start = end = n;
			}
		}
		result += (result.length() > 0 ? "," : "") + (start < end ? start + "-" + end : start);

		return result;
	}

	/**
	 * Inverse of strPortsList: "80,8000-8002" gives [80, 8000, 8001, 8002]. Items are trimmed and
	 * empty ones skipped, and the result is sorted with duplicates kept. A range whose start
	 * exceeds its end adds nothing.
	 */
	public static ArrayList<Integer> strToPortList(final String ports) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (final String range : ports.split(",")) {
			String s = range.trim();
			if (0 < s.length()) {
				String[] range_parts = s.split("-");
				int start, end;
				if (1 < range_parts.length) {
					start = Integer.parseInt(range_parts[0]);
					end = Integer.parseInt(range_parts[1]);
				} else
					start = end = Integer.parseInt(s);
				for (int port = start; port <= end; port++)
					result.add(port);
			}
		}

		Collections.sort(result);

		return result;
	}

	/**
	 * Ensures string ends with a newline character.
	 *
	 *
	 * @param s
	 *            String
	 * @return String
	 */
	public static String ensureEndswithNewline(final String s) {
		if (null == s)
			return null;
		if (!s.endsWith("\n"))
			return s + "\n";
		return s;
	}

	/**
	 * Hashes s followed by salt with SHA-512, using the platform default charset. Returns 128
	 * lower-case hex characters, or null if hashing fails.
	 */
	public static String sha512(final String s, final String salt) {
		String generatedPassword = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			byte[] bytes = md.digest((s + salt).getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte element : bytes) {
				// Adding 0x100 forces three hex digits, and dropping the first leaves a
				// zero-padded byte: 0x0A becomes "10a", then "0a".
				sb.append(Integer.toString((element & 0xff) + 0x100, 16).substring(1));
			}
			generatedPassword = sb.toString();
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		return generatedPassword;
	}

	public static String strFileSize(final long size) {
		return strFileSize(size, null, false, true);
	}

	public static String strFileSize(final long size, boolean round) {
		return strFileSize(size, null, round, true);
	}

	public static String strFileSize(final long size, final String previous_result) {
		return strFileSize(size, previous_result, false, true);
	}

	/**
	 * digitGroups is floor(log10(size) / log10(divider)), which picks the unit. With SI units 1500
	 * gives group 1 and "1.5 KB"; with binary units 1536 gives "1.5 KiB". Sizes of zero or less
	 * give "0".
	 */
	public static String strFileSize(final long size, final String previous_result, boolean round, boolean si) {
		if (size <= 0)
			return "0";
		final int divider = si ? 1000 : 1024;
		final String[] units = new String[] { "", "K", "M", "G", "T", "P", "E", "Z", "Y" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(divider));
		String s = units[digitGroups] + (si ? "" : "i") + "B";
		// When previous_result already contains the unit text, the number is returned without it,
		// so formatting 2000 after "1.5 KB" yields "2".
		if (null != previous_result && -1 < previous_result.indexOf(s))
			s = "";
		else
			s = " " + s;
		// "#,##0.#" keeps at most one decimal; round drops it.
		return new DecimalFormat(round ? "#,##0" : "#,##0.#").format(size / Math.pow(divider, digitGroups)) + s;
	}

	/* Checks if string looks like a path. */
	public static boolean isPath(final String s) {
		if (null != s && (-1 < s.indexOf('/') || -1 < s.indexOf('\\')))
			return true;
		return false;
	}

	public static String strList(final ArrayList<String> l) {
		String s = "";
		for (final String element : l) {
			s += (0 < s.length() ? "," : "") + element;
		}
		return s;
	}

	/**
	 * Create string from a list.
	 *
	 *
	 * @param l
	 *            List/array of objects
	 * @return String
	 */
	public static String strList(final String[] l) {
		return strList(l, ',');
	}

	public static String strList(final String[] l, final char delim) {
		String s = "";
		for (final String element : l) {
			s += (0 < s.length() ? delim : "") + element;
		}
		return s;
	}

	public static String strSeconds(long duration, final int field_count) {
		return strSeconds(duration, field_count, false);
	}

	/**
	 * Splits a count of seconds into days, hours, minutes and seconds and writes the non-zero
	 * parts: 3725 gives "1h:2m:5s", 65 gives "1m:5s" and 0 gives "instant". field_count caps the
	 * number of fields, 0 or less meaning no cap, but days and hours are always written; only
	 * minutes and seconds are dropped, so 3725 with field_count 2 gives "1h:2m".
	 */
	public static String strSeconds(long duration, final int field_count, boolean pad) {
		long hours = duration / 3600;
		duration -= hours * 3600;
		final long minutes = duration / 60;
		duration -= minutes * 60;
		long days = 0;
		final long seconds = duration;
		// Days are split off the hours afterwards: 90000 seconds is 25 hours, which becomes 1 day
		// and 1 hour, written "1d1h".
		if (24 <= hours) {
			days = hours / 24;
			hours -= 24 * days;
		}

		int field_idx = 0, field_max;
		field_max = field_count;
		if (field_max <= 0)
			field_max = Integer.MAX_VALUE;

		String s_diff = "";
		if (0 < days) {
			s_diff += days + "d";
			field_idx++;
		}
		if (0 < hours) {
			s_diff += (pad ? String.format("%02d", hours) : hours) + "h";
			field_idx++;

		}
		if (field_idx < field_max && (0 < hours || 0 < minutes)) {
			s_diff += (0 < hours ? ":" : "") + (pad ? String.format("%02d", minutes) : minutes) + "m";
			field_idx++;
		}
		if (field_idx < field_max && (0 < minutes || 0 < minutes || 0 < seconds)) {
			// The colon before seconds is left out only when hours and minutes are both zero, so 5
			// gives "5s".
			s_diff += (0 >= hours && 0 >= minutes ? "" : ":") + (pad ? String.format("%02d", seconds) : seconds) + "s";
			field_idx++;
		}
		return s_diff.length() > 0 ? s_diff : "instant";
	}

	public static String strDate() {
		return strDate(now(), false);
	}

	/* Convert date to human readable string. */
	public static String strDate(boolean tc) {
		return strDate(now(), tc);
	}

	/* Convert date to human readable string. */
	public static String strDate(final Date date) {
		return strDate(date, false);
	}

	/**
	 * tc selects an ISO-8601 timestamp with milliseconds and zone offset; otherwise the compact
	 * yyMMdd_HHmmss.SSS form is used. Both use the default time zone, unlike serializeJSON, which
	 * uses UTC.
	 */
	public static String strDate(final Date date, boolean tc) {
		SimpleDateFormat ft;
		if (tc)
			ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		else
			ft = new SimpleDateFormat("yyMMdd_HHmmss.SSS");
		return ft.format(date);
	}

	/* Convert date DIFFERENCE to human readable string. */
	public static String strDateDiff(final Date a, final Date b, final int squares) {

		// The absolute difference in whole seconds, so argument order does not matter; squares
		// becomes strSeconds' field_count.
		long diff = Math.abs(a.getTime() - b.getTime()) / 1000;
		return strSeconds(diff, squares);
	}

	public static String[] concatList(final String[] list, final String element) {
		String[] result = new String[list.length + 1];
		for (int idx = 0; idx < list.length; idx++)
			result[idx] = list[idx];
		result[list.length] = element;
		return result;
	}

	public static String[] concatLists(final String[] list1, final String[] list2) {
		String[] result = new String[list1.length + list2.length];
		for (int idx = 0; idx < list1.length; idx++)
			result[idx] = list1[idx];
		for (int idx = 0; idx < list2.length; idx++)
			result[list1.length + idx] = list2[idx];
		return result;
	}

	public static Date now() {
		return new Date();
	}

	public static Date future(final int seconds) {
		return future(now(), seconds);
	}

	/**
	 * Calendar arithmetic in the default zone; negative seconds move backwards in time.
	 */
	public static Date future(final Date date, final int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, seconds);
		return cal.getTime();
	}

	/**
	 * Same as future with the seconds negated.
	 */
	public static Date history(final int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(now());
		cal.add(Calendar.SECOND, -seconds);
		return cal.getTime();
	}

	/**
	 * Null-safe: two nulls are equal, and one null against a string is not.
	 */
	public static final boolean strEquals(final String s1, final String s2) {
		if (null == s1 && null == s2)
			return true;
		if (null != s1 && null != s2)
			if (s1.equals(s2))
				return true;

		return false;
	}

	public static final ArrayList<String> listToArrayList(final String[] list) {
		ArrayList<String> result = new ArrayList<String>();
		for (final String s : list) {
			result.add(s);
		}
		return result;
	}

	public static final int[] intListToArray(final ArrayList<Integer> list) {
		// A null list gives an empty array.
		int[] result = new int[null != list ? list.size() : 0];
		if (null != list) {
			for (int idx = 0; idx < list.size(); idx++) {
				result[idx] = list.get(idx);
			}
		}
		return result;
	}

	/**
	 * Keeps the start and end with ".." between. With w 10, a 20-character string becomes its
	 * first 3 characters, "..", and its last 5, 10 in total. w must be at least 4 so the first
	 * substring bound is not negative.
	 */
	public static String limitDeleteMiddle(final String s, final int w) {
		if (null == s)
			return null;
		if (w < s.length())
			return s.substring(0, ((w) / 2 - 2)) + ".." + s.substring(s.length() - (w / 2));
		return s;
	}

	/**
	 * Draws characters uniformly from the 64-symbol set with SecureRandom. The whole string is
	 * regenerated until it holds a lower-case letter, an upper-case letter and a digit, so length
	 * must be at least 3 for the loop to finish.
	 */
	public static String generatePassword(int length) {
		String SALTCHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_";
		String saltStr = null;
		boolean do_continue = true;
		while (do_continue) {
			StringBuilder salt = new StringBuilder();
			Random rnd = new SecureRandom();
			while (salt.length() < length) { // length of the random string.
				// nextFloat is below 1.0, so the index stays within 0 to 63.
				int index = (int) (rnd.nextFloat() * SALTCHARS.length());
				salt.append(SALTCHARS.charAt(index));
			}
			saltStr = salt.toString();
			boolean has_lc = false, has_uc = false, has_digit = false;
			for (int idx = 0; idx < saltStr.length(); idx++) {
				if (Character.isLowerCase(saltStr.charAt(idx)))
					has_lc = true;
				if (Character.isUpperCase(saltStr.charAt(idx)))
					has_uc = true;
				if (Character.isDigit(saltStr.charAt(idx)))
					has_digit = true;
			}
			if (has_lc && has_uc && has_digit)
				do_continue = false;
		}
		return saltStr;
	}

	/**
	 * Convert string command to array with one or more string parameters.
	 *
	 *
	 * @param executable
	 * @param args
	 * @param shell
	 * @return
	 */

	public static String[] generateCommandLine(String executable, final String[] args, boolean shell) {
		// Windows with shell gives ["cmd.exe", "/C", executable, args...]. Without shell, or when
		// the executable already is the shell, the result is [executable, args...].
		String[] cmd;
		if (ASUtil.getOS().equals("windows")) {
			if (shell && !executable.equalsIgnoreCase("cmd.exe")) {
				// Run via cmd.exe /C
				cmd = new String[3 + (null != args ? args.length : 0)];
				cmd[0] = "cmd.exe";
				cmd[1] = "/C";
				cmd[2] = executable;
				if (null != args) {
					for (int idx = 0; idx < args.length; idx++)
						cmd[3 + idx] = args[idx];
				}
			} else {
				cmd = new String[1 + (null != args ? args.length : 0)];
				cmd[0] = executable; // Executing
				if (null != args) {
					for (int idx = 0; idx < args.length; idx++)
						cmd[1 + idx] = args[idx];
				}
			}
		} else {
			// MAC / LINUX
			if (shell && !executable.equalsIgnoreCase("/bin/bash")) {
				// bash gets a single -c string, with the arguments joined by single spaces and
				// parsed by the shell. Arguments with spaces or special characters must therefore
				// be quoted by the caller, as openURL does.
				cmd = new String[3];
				cmd[0] = "/bin/bash";
				cmd[1] = "-c";
				cmd[2] = executable;
				if (null != args) {
					for (final String arg : args)
						cmd[2] += (cmd[2].length() > 0 ? " " : "") + arg;
				}
			} else {
				cmd = new String[1 + (null != args ? args.length : 0)];
				cmd[0] = executable; // Executing
				if (null != args) {
					for (int idx = 0; idx < args.length; idx++)
						cmd[1 + idx] = args[idx];
				}
			}
		}
		return cmd;
	}

	/**
	 * Execute shell command and return exitcode value.
	 *
	 *
	 * @param executable
	 *            Executable command or application
	 * @param args
	 *            Array of arguments, use null if no parameters are given.
	 * @param shell
	 *            Pass true to execute command via shell, th be used if running shell commands.
	 * @return Exitcode
	 */

	public static int executeCatchExitcode(String executable, final String[] args, boolean shell) {
		try {
			String[] cmd = ASUtil.generateCommandLine(executable, args, shell);
			ASCommon.info("Running & catching exitcode: " + ASUtil.strList(cmd));

			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Waits for exit without reading the process output. Returns -1 if building, starting
			// or waiting throws.
			int exitcode = pb.start().waitFor();
			ASCommon.info("Exitcode: " + exitcode);
			return exitcode;
		} catch (Throwable t) {
			ASCommon.warning(t);
		}
		return -1;
	}

	public static Object[] executeCatchOutput(final String commandline) {
		return executeCatchOutput(commandline, (ASOutputParser) null);
	}

	public static Object[] executeCatchOutput(final String commandline, final ASOutputParser parser) {
		// Splits on single spaces, so quoted arguments are not kept together and double spaces
		// produce empty arguments.
		String[] parts = commandline.split(" ");
		String[] args = null;
		if (1 < parts.length) {
			args = new String[parts.length - 1];
			for (int idx = 1; idx < parts.length; idx++)
				args[idx - 1] = parts[idx];
		}
		return executeCatchOutput(parts[0], args, false, null, parser, null);
	}

	public static Object[] executeCatchOutput(final String executable, final String[] args) {
		return executeCatchOutput(executable, args, false, null, null, null);
	}

	public static Object[] executeCatchOutput(final String executable, final String[] args, final String cwd) {
		return executeCatchOutput(executable, args, false, null, null, cwd);
	}

	public static Object[] executeCatchOutput(final String executable, final String[] args, boolean silent) {
		return executeCatchOutput(executable, args, silent, null, null, null);
	}

	public static Object[] executeCatchOutput(final String executable, final String[] args, final ASOutputParser parser) {
		return executeCatchOutput(executable, args, false, null, parser, null);
	}

	public static Object[] executeCatchOutput(final String executable, final String[] args, boolean silent, final String[] envs, final ASOutputParser parser, final String cwd) {
		// Returns exitvalue and message data (catches stderr and stdout). Do
		// not use to execute commands which lock & do not exit.
		Object[] retval = new Object[] { -1, null };
		// The result is {exit code, merged output}. If starting or waiting fails, the code stays
		// -1 and the second slot holds the exception text.
		try {

			// On Windows the command always runs through cmd.exe /C; other systems run the
			// executable directly.
			String[] cmd = ASUtil.generateCommandLine(executable, args, ASUtil.isWindows());
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.environment().putAll(System.getenv());
			if (null != cwd)
				pb.directory(new File(cwd));
			if (!silent && ASCommon.isDEBUG())
				ASCommon.debug("Running & catching output: " + ASUtil.strList(cmd) + (null != cwd ? " in " + cwd : ""));
			Process proc;
			proc = pb.start();
			// Both output streams go to gobblers started before waitFor; their collected text is
			// read only after close.
			ASStreamGobbler errorGobbler = new ASStreamGobbler(proc.getErrorStream(), "STDERR", true, parser, silent);
			ASStreamGobbler outputGobbler = new ASStreamGobbler(proc.getInputStream(), "STDOUT", true, parser, silent);
			errorGobbler.start();
			outputGobbler.start();
			retval[0] = proc.waitFor();
			if (!silent && ASCommon.isDEBUG())
				ASCommon.debug("Exitvalue from running '" + executable + "': " + retval[0]);
			errorGobbler.close();
			outputGobbler.close();

			// The merged text is trimmed stderr, a newline if stderr had text, then trimmed
			// stdout; the two streams are not interleaved.
			String output_merged = errorGobbler.output.trim();
			if (0 < output_merged.length())
				output_merged += "\n";
			output_merged += outputGobbler.output.trim();
			retval[1] = output_merged;
		} catch (Throwable t) {
			retval[1] = t.toString();
			ASCommon.warning(t);
		}
		return retval;
	}

	public static void executeNoWait(final String executable, final String[] args, boolean shell) {
		// Will execute command and return immediately - process will continue
		// running but not be remembered
		try {
			// The child is started and forgotten: no exit code, output or process handle is kept.
			String[] cmd = ASUtil.generateCommandLine(executable, args, shell);
			final Runtime rt = Runtime.getRuntime();
			ASCommon.info("Executing " + (shell ? "shell " : "") + "command, no wait: " + ASUtil.strList(cmd));
			rt.exec(cmd);
		} catch (Throwable t) {
			ASCommon.warning(t);
		}
	}

	public static void openURL(String url) {
		try {
			String executable;
			String[] args;
			if (ASUtil.getOS().equals("mac")) {
				// Each ' becomes '\'' so bash, run with shell true, sees the URL as one literal
				// word: it's becomes 'it'\''s'.
				executable = "open";
				// Single quoted so the shell does not expand anything within the URL
				args = new String[] { "'" + String.valueOf(url).replace("'", "'\\''") + "'" };
			} else if (ASUtil.getOS().equals("windows")) {
				// Writes an internet-shortcut file to the temp directory, replacing it each time.
				// The file is opened with start, a cmd builtin, which is why the shell form is
				// needed.
				File f = new File(ASCommon.getTempDir() + File.separator + "tmp.url");
				ASUtil.readWriteFile(f.getAbsolutePath(), "[InternetShortcut]\n" + "URL=" + url + "\n");
				executable = "start";
				args = new String[] { f.getAbsolutePath() };
			} else {
				// Other systems use Python's webbrowser module with the same single quoting, so
				// python3 must be on PATH.
				executable = "python3";
				args = new String[] { "-m", "webbrowser", "'" + String.valueOf(url).replace("'", "'\\''") + "'" };
			}
			ASUtil.executeNoWait(executable, args, true);
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		}
	}

	/**
	 * Two upper-case hex digits per byte, high nibble first: {0x1F, (byte) 0xA0} gives "1FA0".
	 */
	public static String bytesToHex(byte[] bytes) {
		final byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
		byte[] hexChars = new byte[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars, StandardCharsets.UTF_8);
	}

	@SuppressWarnings({ "unused" })
	public static String md5(String s) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			ASCommon.warning(e);
		}
		// Hashes the platform-default bytes of s; the result is 32 upper-case hex characters.
		md.update(s.getBytes());
		byte[] digest = md.digest();
		return bytesToHex(digest).toUpperCase();
	}

	public static void desktopNotify(String message, String title) {
		ASCommon.debug("desktopNotify('" + message + "','" + title + "')");
		try {
			// Backslashes must be escaped before quotes; in the other order, the backslashes added
			// for quotes would be doubled again.
			if (ASUtil.isMac()) {
				// Escape backslashes and quotes for the AppleScript string literals
				String script = "display notification \"" + String.valueOf(message).replace("\\", "\\\\").replace("\"", "\\\"") + "\" with title \"" + String.valueOf(title).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
				// exec with an array passes the script as a single argument, with no shell
				// involved.
				String[] commands = { "osascript", "-e", script };
				Runtime.getRuntime().exec(commands);
			} else {
				ASCommon.warning("Currently unsupported OS for desktop notifications!");
			}
		} catch (Exception e) {
			ASCommon.warning(e);
		}
	}

	/**
	 * Bring this application to the front (macOS), e.g. before showing a
	 * native dialog from the background.
	 */
	public static void activateApplication() {
		try {
			if (ASUtil.isMac()) {
				// Selects the process by this JVM's own process id.
				String script = "tell application \"System Events\" to set frontmost of the first process whose unix id is "
						+ ProcessHandle.current().pid() + " to true";
				String[] commands = { "osascript", "-e", script };
				Runtime.getRuntime().exec(commands);
			}
		} catch (Exception e) {
			ASCommon.warning(e);
		}
	}

	/**
	 * The user's documents folder, or the home folder if there is none.
	 */
	public static File getDocumentsDirectory() {
		// Falls back to the home folder when Documents is missing or is not a directory.
		File home = new File(System.getProperty("user.home"));
		File documents = new File(home, "Documents");
		return documents.isDirectory() ? documents : home;
	}

	/**
	 * Gzip-compresses the platform-default bytes of str and rejects null or empty input with
	 * IllegalArgumentException.
	 */
	public static byte[] zip(String str) {
		if (str == null || str.length() == 0) {
			throw new IllegalArgumentException("Cannot zip null or empty string");
		}

		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
			try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
				gzipOutputStream.write(str.getBytes());
				gzipOutputStream.flush();
				// Closing the gzip stream writes its trailer, which must happen before
				// toByteArray; the later close from try-with-resources changes nothing.
				gzipOutputStream.close();
				byteArrayOutputStream.flush();
				return byteArrayOutputStream.toByteArray();
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to zip content", e);
		}
	}

	public static String encodeFileToBase64(File file) throws IOException {
		// Reads the whole file into memory before encoding.
		byte[] fileContent = Files.readAllBytes(file.toPath());
		return Base64.getEncoder().encodeToString(fileContent);
	}

	/**
	 * Format a timecode.
	 *
	 *
	 * @param duration
	 * @return
	 */
	public static String strDuration(double duration) {

		// The fraction is truncated and hours are not wrapped: 3725.9 gives "01:02:05" and 90000
		// gives "25:00:00".
		int seconds = (int) duration;
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int remainingSeconds = seconds % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);

	}

	/**
	 * Check if running from compiled JAR or via source / IDE.
	 *
	 *
	 * @return true if running from source
	 */

	public static boolean runningFromSource() {
		try {
			// True when the code location ends in a directory named bin rather than a jar. A URI
			// conversion failure also reports true.
			String retval = new File(ASCommon.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			if (!retval.endsWith("/bin"))
				return false;
		} catch (URISyntaxException e) {
			ASCommon.warning(e);
		}
		return true;
	}

	public static byte[] download(final String url) {
		// Cleared first, so after a null return it holds the error from this call.
		ASCommon._last_error = null;
		ASCommon.info("Downloading raw data from '" + url + "'.");

		FileOutputStream fos = null;
		try {
			URL website;

			website = new URL(url);

			URLConnection con = website.openConnection();
			// Both timeouts are in milliseconds: 5 * 1024 = 5120 ms.
			con.setConnectTimeout(5 * 1024);
			con.setReadTimeout(5 * 1024);
			// Open readableByteChannel
			ReadableByteChannel rbc = Channels.newChannel(con.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Read the data

			try (InputStream inputStream = Channels.newInputStream(rbc)) {
				// Copies the body in 16 KiB chunks into memory and returns it as one array.
				byte[] buffer = new byte[16 * 1024];

				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					baos.write(buffer, 0, bytesRead);
				}
			}
			return baos.toByteArray();
		} catch (Exception e) {
			ASCommon.warning(e);
			ASCommon._last_error = "" + e;
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e1) {
					ASCommon.warning(e1);
				}
			}
		}
		return null;
	}

	public static File pngToJpeg(File f_png) {
		File f_temp = null;
		try {

			// Read PNG file
			f_temp = new File(ASCommon.getTempDir() + File.separator + f_png.getName());
			// The output goes to the temp directory under the PNG's own file name, extension
			// included, and replaces any existing file there. The File is returned even when
			// conversion failed.
			BufferedImage pngImage = ImageIO.read(f_png);

			// Convert to JPG
			BufferedImage jpegImage = new BufferedImage(pngImage.getWidth(), pngImage.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			// The new RGB image has no alpha channel, so transparent areas come out over its
			// initial black.
			jpegImage.createGraphics().drawImage(pngImage, 0, 0, null);

			// Write JPG file
			ImageIO.write(jpegImage, "jpg", f_temp);

			ASCommon.info("PNG converted to JPEG successfully!");
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		return f_temp;
	}

	/**
	 * Hitta path till VLC på valfri plattform MAC, Windows, Linux
	 *
	 * @return String
	 */

	public static String getVLCPath() {
		if (isWindows()) {
			String programFiles = System.getenv("ProgramFiles");
			String programFiles64 = System.getenv("ProgramW6432");
			// ProgramW6432 is preferred because a 32-bit JVM sees the 32-bit Program Files folder
			// in ProgramFiles. None of the returned paths are checked for existence.
			return (programFiles64 != null ? programFiles64 : programFiles) + "\\VideoLAN\\VLC";
		} else if (isMac()) {
			return "/Applications/VLC.app/Contents/MacOS/lib";
		} else { // assume Linux
			return "/usr/local/vlc";
		}
	}

	public static String copyToClipboard(String text) {
		// Null or empty text leaves the clipboard untouched; the input is returned either way.
		if (text != null && text.length() > 0) {
			// Use this handy way to access the system clipboard
			StringSelection stringSelection = new StringSelection(text);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
		}
		return text;
	}

}
