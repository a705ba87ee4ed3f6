package com.ixtaro.common;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches the files of a frame sequence given as a path expression whose file name holds a frame number placeholder:
 * "render.####.exr", "render.%04d.exr" or "render.$F4.exr".
 */
public class ASSequenceMatcher {

	private static final Pattern PLACEHOLDER = Pattern.compile("#+|%0?(\\d*)d|\\$F(\\d?)");

	private Pattern pattern;

	private ASSequenceMatcher(Pattern pattern) {
		this.pattern = pattern;
	}

	/** A matcher for the file name of the path expression, or null if it names no frame sequence. */
	public static ASSequenceMatcher get(String path_expression) {
		if (path_expression == null)
			return null;
		String filename = new File(path_expression.replace("\\", "/")).getName();
		Matcher m = PLACEHOLDER.matcher(filename);
		if (!m.find())
			return null;
		int padding = 1;
		if (m.group().startsWith("#"))
			padding = m.group().length();
		else if (m.group(1) != null && 0 < m.group(1).length())
			padding = Integer.parseInt(m.group(1));
		else if (m.group(2) != null && 0 < m.group(2).length())
			padding = Integer.parseInt(m.group(2));
		return new ASSequenceMatcher(Pattern.compile(Pattern.quote(filename.substring(0, m.start())) + "(\\d{"
				+ Math.max(1, padding) + ",})" + Pattern.quote(filename.substring(m.end()))));
	}

	/** The frame number of a file name in this sequence, or Integer.MIN_VALUE if it is not part of it. */
	public int matches(String filename) {
		Matcher m = this.pattern.matcher(filename);
		if (!m.matches())
			return Integer.MIN_VALUE;
		try {
			return Integer.parseInt(m.group(1));
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}
}
