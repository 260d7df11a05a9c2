package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.math.functions.MathTools;

import java.util.List;

/**
 * A enum for parsing.
 */
public enum CsvParseStrategy {
	TAB {
		@Override
		public List<String> parse(final String line) {
			return StringTools.splitAsListAndTrimEntries(line, '\t');
		}
	},
	COMMA {
		@Override
		public List<String> parse(final String line) {
			return CsvParseStrategy.parseOnCharacter(line, ',');
		}
	},
	SEMICOLON {
		@Override
		public List<String> parse(final String line) {
			return CsvParseStrategy.parseOnCharacter(line, ';');
		}
	};

	/**
	 * Iterates over the tabs, comma, and semicolon and guesses which one is the separator.
	 * @param line the first line to test (probably the header line) cannot be null.
	 * @return the strategy for the separator, or null if no separator gives at least two fields.
	 */
	public static CsvParseStrategy guessStrategy(final String line){
		// Ties go to TAB, then COMMA. For example, "a,b;c" gives 2 fields for both comma and
		// semicolon, so COMMA wins.
		final int tab = TAB.parse(line).size();
		final int comma = COMMA.parse(line).size();
		final int semicolon = SEMICOLON.parse(line).size();
		final int max = MathTools.max(tab, comma, semicolon);
		// Every separator yields at least one field, so a maximum below 2 means no separator was
		// found.
		if(max<2){
			return null;
		}
		if(max == tab){
			return TAB;
		}else if(max == comma){
			return COMMA;
		}else if(max == semicolon){
			return SEMICOLON;
		}
		return null;
	}

	public abstract List<String> parse(final String line);

	/**
	 * QUOTES_CLOSED shares the value 0 with QUOTES_NOT_FOUND, so a later quote opens a new quoted
	 * section.
	 */
	private static final int QUOTES_NOT_FOUND = 0;
	private static final int QUOTES_FOUND = 1;
	private static final int QUOTES_CLOSING = 2;
	private static final int QUOTES_CLOSED = 0;

	private static List<String> parseOnCharacter(final String line, final char seperater){
		final List<String> fields = CreateList.of();
		StringBuilder builder = new StringBuilder();
		int quotes = 0;
		for(char c : line.toCharArray()){
			boolean addChar = true;
			if (c == '"'){
				addChar = false;
				if(quotes == QUOTES_NOT_FOUND){
					quotes = QUOTES_FOUND;	
				} else if (quotes == QUOTES_FOUND){
					quotes = QUOTES_CLOSING;
				} else if (quotes == QUOTES_CLOSING) {
					quotes = QUOTES_FOUND;
					addChar = true;
				}
			} else {
				if (quotes == QUOTES_CLOSING) {
					quotes = QUOTES_CLOSED;
				}
				if (c == seperater) {
					// A separator inside quotes stays part of the field.
					if(quotes == QUOTES_FOUND) {
						addChar = true;
					} else {
						// new field
						fields.add(builder.toString().trim());
						builder.setLength(0);
						addChar = false;
					}
				}
			}
			if(addChar){
				builder.append(c);
			}
		}
		// The last field is always added, so an empty line gives one empty field.
		fields.add(builder.toString().trim());
		return fields;
		
	}
}
