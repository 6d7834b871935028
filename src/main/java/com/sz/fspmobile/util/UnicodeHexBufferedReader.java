/*
 * Reads text line by line like a plain BufferedReader, but each line has every backslash-u escape
 * of exactly four hex digits turned into the single char it encodes. Lines without such an escape
 * come back unchanged.
 */
package com.sz.fspmobile.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * BufferedReader whose readLine() decodes \\uXXXX escapes (four hex digits).
 */
public class UnicodeHexBufferedReader extends BufferedReader {

	public UnicodeHexBufferedReader(Reader in) {
		super(in);
	}

	@Override
	public String readLine() throws IOException {
		String line = super.readLine();
		// Quick path: a line with no backslash-u pair is returned as read, with no copy made.
		if (line == null || line.indexOf("\\u") < 0) {
			return line;
		}
		StringBuilder sb = new StringBuilder(line.length());
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == '\\' && i + 6 <= line.length() && line.charAt(i + 1) == 'u' && isHex(line, i + 2)) {
				sb.append((char) Integer.parseInt(line.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int start) {
		for (int i = start; i < start + 4; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
