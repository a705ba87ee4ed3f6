package com.ixtaro.common;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Resolves a Windows shortcut (.lnk, the Shell Link binary format) to the path of its target: from the link info
 * (local base path or network share, plus common path suffix), else from the relative path string data.
 */
public class ASShortcutParser {

	private static final int FLAG_HAS_LINK_TARGET_ID_LIST = 0x1;
	private static final int FLAG_HAS_LINK_INFO = 0x2;
	private static final int FLAG_HAS_NAME = 0x4;
	private static final int FLAG_HAS_RELATIVE_PATH = 0x8;
	private static final int FLAG_IS_UNICODE = 0x80;
	private static final byte[] LINK_CLSID = { 0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xC0, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x46 };
	private static final Charset ANSI = Charset.forName("windows-1252");

	private String real_filename;

	public ASShortcutParser(File f) throws IOException {
		byte[] data = Files.readAllBytes(f.toPath());
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 0x4C || b.getInt(0) != 0x4C || !Arrays.equals(Arrays.copyOfRange(data, 4, 20), LINK_CLSID))
			throw new IOException("Not a Windows shortcut: " + f.getAbsolutePath());
		int flags = b.getInt(0x14);
		boolean unicode = (flags & FLAG_IS_UNICODE) != 0;
		int pos = 0x4C;
		if ((flags & FLAG_HAS_LINK_TARGET_ID_LIST) != 0)
			pos += 2 + (b.getShort(pos) & 0xFFFF);
		if ((flags & FLAG_HAS_LINK_INFO) != 0) {
			this.real_filename = parseLinkInfo(b, pos);
			pos += b.getInt(pos);
		}
		if (this.real_filename == null && (flags & FLAG_HAS_RELATIVE_PATH) != 0) {
			// String data: NAME_STRING, then RELATIVE_PATH; each a character count followed by the characters
			if ((flags & FLAG_HAS_NAME) != 0)
				pos += 2 + (b.getShort(pos) & 0xFFFF) * (unicode ? 2 : 1);
			int count = b.getShort(pos) & 0xFFFF;
			String relative_path = new String(b.array(), pos + 2, count * (unicode ? 2 : 1), unicode ? StandardCharsets.UTF_16LE : ANSI);
			this.real_filename = new File(f.getAbsoluteFile().getParentFile(), relative_path.replace("\\", File.separator)).getPath();
		}
		if (this.real_filename == null)
			throw new IOException("Shortcut holds no target path: " + f.getAbsolutePath());
	}

	private static String parseLinkInfo(ByteBuffer b, int start) {
		int header_size = b.getInt(start + 4);
		int link_info_flags = b.getInt(start + 8);
		String suffix;
		if (0x24 <= header_size && b.getInt(start + 0x20) != 0)
			suffix = readString(b, start + b.getInt(start + 0x20), true);
		else
			suffix = readString(b, start + b.getInt(start + 0x18), false);
		if ((link_info_flags & 0x1) != 0) {
			// Volume id and local base path
			String base;
			if (0x24 <= header_size && b.getInt(start + 0x1C) != 0)
				base = readString(b, start + b.getInt(start + 0x1C), true);
			else
				base = readString(b, start + b.getInt(start + 0x10), false);
			return base + suffix;
		} else if ((link_info_flags & 0x2) != 0) {
			// Common network relative link: net name (\\server\share) and path suffix
			int cnrl = start + b.getInt(start + 0x14);
			int net_name_offset = b.getInt(cnrl + 8);
			String net_name;
			if (0x14 < net_name_offset && b.getInt(cnrl + 0x14) != 0)
				net_name = readString(b, cnrl + b.getInt(cnrl + 0x14), true);
			else
				net_name = readString(b, cnrl + net_name_offset, false);
			return suffix.length() > 0 ? net_name + "\\" + suffix : net_name;
		}
		return null;
	}

	/** A null terminated string: 8 bit ANSI or 16 bit little endian unicode. */
	private static String readString(ByteBuffer b, int pos, boolean unicode) {
		int end = pos;
		if (unicode) {
			while (b.getShort(end) != 0)
				end += 2;
		} else {
			while (b.get(end) != 0)
				end++;
		}
		return new String(b.array(), pos, end - pos, unicode ? StandardCharsets.UTF_16LE : ANSI);
	}

	/** Path of the shortcut's target. */
	public String getRealFilename() {
		return this.real_filename;
	}
}
