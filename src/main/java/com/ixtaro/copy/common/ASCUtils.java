package com.ixtaro.copy.common;

import com.ixtaro.common.ASUtil;

import java.text.DecimalFormat;

/**
 * Formatting helpers for ixtaro copy console output.
 */
public class ASCUtils {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/**
	 * Format a byte count (or rate) with binary (1024) factor, e.g. "12.5 MB/s".
	 */
	public static String formatWithBitFactor(double bytes, int decimals, String suffix) {
		int unit = 0;
		while (1024 <= Math.abs(bytes) && unit < UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return String.format("%." + Math.max(0, decimals) + "f %s%s", bytes, UNITS[unit], suffix != null ? suffix : "");
	}

	/**
	 * Format a percentage with one decimal, without the percent sign.
	 */
	public static String percentDecimalFormat(double percent) {
		return new DecimalFormat("0.0").format(percent);
	}

	/**
	 * Estimated time left as HH:MM:SS.
	 */
	public static String getETA(long seconds) {
		return ASUtil.strDuration(seconds);
	}
}
