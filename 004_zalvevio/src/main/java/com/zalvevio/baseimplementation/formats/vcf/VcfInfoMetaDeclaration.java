/*
 * Parses and represents one INFO declaration from a VCF header, the bracketed text holding ID,
 * Number, Type and Description. parse runs each InfoField pattern over the line, converts the
 * captured values and passes them to the constructor, which rejects missing ones. toString and
 * toHeaderLine write the four fields back out. typeOfArray infers an InfoType from values, so a
 * declaration can be built for data that has no declared type.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.baseimplementation.formats.vcf.VcfTools.NumberValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VcfInfoMetaDeclaration implements VcfMetaDeclaration {

	enum InfoType {

		INTEGER("Integer"), FLOAT("Float"), FLAG("Flag"), CHARACTER("Character"), STRING("String"),

		UDEF("Undefined");

		public final String key;

		InfoType(final String key) {
			this.key = key;
		}
	}

	static enum InfoField {

		/**
		 * Each pattern is searched anywhere in the line, ignoring case, and group 1 captures the
		 * value. ID stops at the first comma or closing bracket, and Number accepts only digits,
		 * A, G, R or a dot.
		 */
		ID("Id", "ID=(.*?)[,>]"), NUMBER("Number", "Number=(\\d+|A|G|R|\\.)"),

		/**
		 * Type does not accept Undefined, so a parsed declaration never carries UDEF.
		 */
		TYPE("Type", "Type=(Integer|Float|Flag|Character|String)"), DESCRIPTION("Description",

				// Note. This expression will match the whole DESCRIPTION value
				// including any trailing fields provided in this INFO
				// declaration.
				"Description=\"(.*)\"");

		public final String key;
		public final Pattern regex;

		InfoField(final String key, final String stringRegex) {
			this.key = key;
			this.regex = Pattern.compile(stringRegex, Pattern.CASE_INSENSITIVE);
		}

		public static InfoField fromKey(final String key) {
			for (final InfoField field : InfoField.values()) {
				if (field.key.equalsIgnoreCase(key)) {
					return field;
				}
			}
			return null;
		}
	}

	/**
	 * Null or empty input gives UDEF, and more than one element gives STRING whatever the elements
	 * are. A single element is classified by typeOf, so {3} gives INTEGER and {3, 4} gives STRING.
	 */
	public static InfoType typeOfArray(final Object[] objectArray) {

		if (objectArray == null) {
			return InfoType.UDEF;
		}

		final List<Object> list = Arrays.asList(objectArray);

		if (objectArray.length == 0) {
			return InfoType.UDEF;
		} else if (objectArray.length > 1) {
			return InfoType.STRING;
		} else {
			return typeOf(list.get(0));
		}
	}

	/**
	 * Boxed Long and Integer count as INTEGER, and Float and Double as FLOAT. Any other object,
	 * including Short or a String, is judged by its toString text, and the integer pattern is
	 * tried before the double pattern. Text matching neither pattern is STRING.
	 */
	private static InfoType typeOf(final Object obj) {

		if (obj == null) {
			return InfoType.UDEF;
		}

		if (obj instanceof Long || obj instanceof Integer) {
			return InfoType.INTEGER;
		} else if (obj instanceof Float || obj instanceof Double) {
			return InfoType.FLOAT;
		}

		if (StringTools.INTEGER.matcher(obj.toString()).matches()) {
			return InfoType.INTEGER;
		} else if (StringTools.JAVA_DOUBLE_PATTERN.matcher(obj.toString()).matches()) {
			return InfoType.FLOAT;
		} else {
			return InfoType.STRING;
		}
	}

	public static List<VcfInfoMetaDeclaration> newList() {
		return new ArrayList<VcfInfoMetaDeclaration>();
	}

	private final String id, description;
	private final NumberValue number;
	private final Integer numberInteger;
	private final InfoType type;

	/**
	 * numberInteger is required only when number is INTEGER; for other codes it is stored but not
	 * written out.
	 */
	public VcfInfoMetaDeclaration(final String id, final NumberValue number, final Integer numberInteger,
			final InfoType type, final String description) {

		if (id == null || number == null || type == null || description == null) {
			throw new IllegalArgumentException("All entries for " + VcfInfoMetaDeclaration.class.getSimpleName()
					+ " must be non-null values. (Id='" + id + "', 'Number='" + number + "', Type='" + type
					+ "', Description='" + description + "')");
		} else if (number == NumberValue.INTEGER && numberInteger == null) {
			throw new IllegalArgumentException(
					"numberIntegerValue must have non-null value when " + VcfInfoMetaDeclaration.class.getSimpleName()
							+ " specifies number type " + NumberValue.INTEGER);
		}

		this.id = id;
		this.number = number;
		this.numberInteger = numberInteger;
		this.type = type;
		this.description = description;
	}

	/**
	 * Fields are sought in enum order and the first absent one throws, so the error names the
	 * first missing field among ID, Number, Type and Description.
	 */
	public static VcfInfoMetaDeclaration parse(final String declarationLine) {

		if (declarationLine == null || !(declarationLine.startsWith("<") && declarationLine.endsWith(">"))) {
			throw new IllegalArgumentException("INFO content must be enclosed by \"<\" and \">\" characters");
		}

		String id = null;
		NumberValue number = null;
		Integer numberInteger = null;
		InfoType type = null;
		String description = null;

		for (final InfoField field : InfoField.values()) {

			final Matcher matcher = field.regex.matcher(declarationLine);

			if (matcher.find()) {

				final String valueStr = matcher.group(1);

				switch (field) {
				case ID:
					id = valueStr;
					break;
				case TYPE:
					type = InfoType.valueOf(valueStr.toUpperCase());
					break;
				// number is set to INTEGER before parsing, so "2" yields INTEGER with 2. "A" makes
				// parseInt fail and falls through to fromValue, giving ALTERNATE_ALLELE. A digit
				// string too large for int also fails, fromValue returns null, and the constructor
				// rejects the null number.
				case NUMBER:
					try {
						number = NumberValue.INTEGER;
						numberInteger = Integer.parseInt(valueStr);
					} catch (final NumberFormatException e) {
						number = NumberValue.fromValue(valueStr);
					}
					break;
				case DESCRIPTION:
					// Backslash-escaped quotes and backslashes in the captured text are restored
					// to plain characters.
					description = VcfTools.unescape(valueStr);
					break;
				}
			} else {
				throw new IllegalArgumentException("Missing or invalid  value for field '" + field.key
						+ "' in INFO declaration '" + declarationLine + "'");
			}
		}

		return new VcfInfoMetaDeclaration(id, number, numberInteger, type, description);
	}

	@Override
	public String toString() {

		final StringBuilder builder = new StringBuilder();

		builder.append("ID=" + id);
		// An INTEGER count prints its stored number and other codes print their symbol, such as
		// Number=3 or Number=A; the result has no enclosing angle brackets.
		builder.append(",Number=" + (number.equals(NumberValue.INTEGER) ? numberInteger : number.value));
		builder.append(",Type=" + type.key);
		builder.append(",Description=\"" + description + "\"");

		return builder.toString();
	}
	
	/**
	 * Like toString, but writes an undefined type as String.
	 */
	public String toHeaderLine(){
		final StringBuilder builder = new StringBuilder();
		builder.append("ID=" + id);
		builder.append(",Number=" + (number.equals(NumberValue.INTEGER) ? numberInteger : number.value));
		builder.append(",Type=" + (type != InfoType.UDEF ? type.key : InfoType.STRING.key));
		builder.append(",Description=\"" + description + "\"");
		return builder.toString();
	}

	public String getId() {
		return id;
	}

	public NumberValue getNumber() {
		return number;
	}

	public Integer getNumberIntegerValue() {
		return numberInteger;
	}

	public InfoType getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
