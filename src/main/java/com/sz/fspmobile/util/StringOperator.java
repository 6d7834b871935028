package com.sz.fspmobile.util;

/**
 * Literal (non-regex) string replacement.
 */
public class StringOperator {

	/**
	 * Replaces every occurrence of find in src with rep.
	 */
	public static String replaceString(String src, String find, String rep) {
		if (src == null) {
			return null;
		}
		return src.replace(find, rep);
	}

	public static String replaceString(String src, String find, Object rep) {
		return replaceString(src, find, String.valueOf(rep));
	}

	/**
	 * Replaces marker+i (e.g. "@0", "@1") with reps[i]. The longest index that exists wins, so
	 * "@10" takes reps[10] when there are more than ten values and reps[1] followed by "0" otherwise.
	 */
	public static String replaceString(String src, String marker, Object[] reps) {
		if (src == null || marker == null || marker.length() == 0 || reps == null) {
			return src;
		}
		StringBuilder sb = new StringBuilder(src.length());
		int pos = 0;
		while (pos < src.length()) {
			int idx = src.indexOf(marker, pos);
			if (idx < 0) {
				break;
			}
			int start = idx + marker.length();
			int end = start;
			while (end < src.length() && Character.isDigit(src.charAt(end))) {
				end++;
			}
			// longest digit prefix naming an existing value
			int num = -1;
			for (int e = end; e > start; e--) {
				try {
					int n = Integer.parseInt(src.substring(start, e));
					if (n < reps.length) {
						num = n;
						end = e;
						break;
					}
				} catch (NumberFormatException ex) {
					// too many digits for an int: try a shorter prefix
				}
			}
			if (num < 0) {
				sb.append(src, pos, start);
				pos = start;
				continue;
			}
			sb.append(src, pos, idx).append(String.valueOf(reps[num]));
			pos = end;
		}
		sb.append(src, pos, src.length());
		return sb.toString();
	}
}
