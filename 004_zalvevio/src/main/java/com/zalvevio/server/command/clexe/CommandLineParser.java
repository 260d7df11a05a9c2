package com.zalvevio.server.command.clexe;

import com.zalvevio.api.base.tools.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into tokens, honouring single or double quotes and the platform escape
 * character. For example, a "b c" d gives [a, b c, d].
 */
public class CommandLineParser {
	
	private final char escapeChar;
	private final String input;
	private int position;
	
	public static String[] splitString(String input) {
		CommandLineParser clp = new CommandLineParser(input);
		List<String> tokens = new ArrayList<String>();
		while (clp.hasMoreInput()) {
			// The trim also strips spaces at the edges of quoted text.
			tokens.add(clp.nextToken().trim());
		}
		return tokens.toArray(new String[0]);
	}

	private CommandLineParser(final String input) {
		this.input = input;
		this.position = 0;

		if(Platform.getFileSeparator().charAt(0) == '/') { // We are on *nix system
			escapeChar = '\\';		// We use backslash as escape  char
		} else {
			escapeChar = '^';		// Windows cmd uses ^ as escape char
		}	
	}

	private String nextToken() {
		String token = null;
		skipSpaces();
		char delim = input.charAt(position);
		switch (delim) {
		case '"':	// Double quote
		case '\'':  // Single quote
			position++; // position to to next char not to read delim
			token = readUntilDelimiter(delim);
			break;
		default:
			token = readUntilDelimiter(' ');	
		}	
		skipSpaces();
		return token;
	}

	private void skipSpaces() {
		while (position < input.length() &&
				input.charAt(position) == ' ') {
			position++;
		}
	}

	private String readUntilDelimiter(char delim) {
		StringBuilder sb = new StringBuilder();
		while (position < input.length()) {
			char ch = input.charAt(position);
			if (ch == delim)
				break;
			// An escape character in the last position is kept as a literal.
			if (ch == escapeChar && input.length() - 1 > position ) {
				position++; // Get the next char
				ch = input.charAt(position);
			}
			sb.append(ch);
			position++;
		}
		// Steps past the delimiter. At the end of the input this leaves position one past the
		// length, which hasMoreInput treats as done.
		position++;								 // Position on next char
		return sb.toString();
	}

	private boolean hasMoreInput() {
		if (position >= input.length()) {
			return false;
		}
		return true;
	}	
	
}
