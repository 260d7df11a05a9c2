package com.zalvevio.api.base.output;

import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Container class for common output name patterns and their tooltips.
 * Used by editors, in particular when displaying availble wildcard placeholders in tooltips.
 */
public class OutputNamePatterns {
	
	/**
	 * Token prefix, e.g. "{name}" to used to denote placeholders in output file names.
	 * Currently all token prefixes must be enclosed by curly brackets (i.e. be of the format "{<key>}"),
	 * and a token will thus start with a single opening curly-bracket "{".
	 */
	public static final String TOKEN_START	= "{";

	/** Token suffix, typically a single "}". */
	public static final String TOKEN_END = "}";

	/** Token key for the "Name" output name pattern: "{name}". */
	public static final String NAME_KEY = TOKEN_START + "name" + TOKEN_END;
	/** Token key for the "Name" output name pattern: "{1}". */
	public static final int NAME_NUMERIC_KEY = 1;
	/** Token String key for the "Name" output name pattern: "{" + Integer.toString(NAME_NUMERIC_KEY) + "}". */
	public static final String NAME_NUMERIC_STR_KEY = TOKEN_START + Integer.toString(NAME_NUMERIC_KEY) + TOKEN_END;

	/** Prefix text to describe the "{name}" (and "{1}") output name pattern. "[Default] name for the tool's output". */
	public static final String NAME_DETAILS_PREFIX = "default name";

	/** Text to describe the "{name}" (and "{1}") output name pattern when it holds the name of the first input. */
	public static final String NAME_DETAILS_NAME_OF_FIRST_INPUT = "name of the first input";

	/** Text to describe the "{name}" (and "{1}") output name pattern. "Default name for the tool's output". */
	public static final String NAME_DETAILS	= "default name for the tool&rsquo;s output";

	private static final String METADATA = "metadata";
	private static final String INPUT = "input";

	/**
	 * Formatted String used by tools like read mapper to describe the use of {name} and {1} to describe the choice of first input name as the default output name. 
	 * 
	 * @return "{name} or {1}"
	 */
	public static final String NAME_OR_NUMERIC_KEY = NAME_KEY + " or " + NAME_NUMERIC_STR_KEY;

	// "{<placeholder>}" token
	/** "input" token base. Used in the formation of the token key and descriptor String */
	public static final String INPUT_PLACEHOLDER_BASE = INPUT;

	/** The first token key for an "Input" output name pattern: "{input}". */
	public static final String INPUT_KEY = TOKEN_START + INPUT_PLACEHOLDER_BASE + TOKEN_END;
	/** Token number key for the first "Input" output name pattern: "{2}". */
	public static final int    INPUT_NUMERIC_KEY = NAME_NUMERIC_KEY + 1;
	/** Token String for number key for the first "Input" output name pattern: "{" + Integer.toString(INPUT_NUMERIC_KEY) + "}". */
	public static final String INPUT_NUMERIC_STR_KEY = TOKEN_START + Integer.toString(INPUT_NUMERIC_KEY) + TOKEN_END;

	/**
	 * Text to describe the first "Input" output name pattern. 
	 * It is the responibility of the caller that the following text is surrounded by strings the emphasize the use of the {input} token.
	 * E.g. "name of the input to the workflow".
	 */
	public static final String INPUT_DETAILS = "name of the input to the workflow";

	/** Delimiter between the input token base and the selected input number: ":". */
	public static final String SELECTED_INPUT_DELIM = ":" ;

	/** Token key for the selected "Input" output name pattern: "{input:1}". */
	public static final String SELECTED_INPUT_KEY = TOKEN_START + INPUT_PLACEHOLDER_BASE + SELECTED_INPUT_DELIM + NAME_NUMERIC_KEY + TOKEN_END;
	/** Token String for the selected "Input" output name pattern: "{2:1}". */
	public static final String SELECTED_INPUT_NUMERIC_STR_KEY = TOKEN_START + INPUT_NUMERIC_KEY + SELECTED_INPUT_DELIM + NAME_NUMERIC_KEY + TOKEN_END;

	/** Text to describe the selected "Input" output name pattern. "Name of the input to the workflow number 1." */
	public static final String SELECTED_INPUT_DETAILS = "name of the input to the workflow number " + NAME_NUMERIC_KEY;



	/** "metadata" token base. Used in the formation of the token key and descriptor String */
	public static final String METADATA_PLACEHOLDER_BASE = METADATA;

	/** The first token key for an "Metadata" output name pattern: "{metadata}". */
	public static final String METADATA_KEY = TOKEN_START + METADATA_PLACEHOLDER_BASE + TOKEN_END;
	/** Token number key for the first "Metadata" output name pattern: "{3}". */
	public static final int    METADATA_NUMERIC_KEY = 3;
	/** Token String for number key for the first "Metadata" output name pattern: "{" + Integer.toString(METADATA_NUMERIC_KEY) + "}". */
	public static final String METADATA_NUMERIC_STR_KEY = TOKEN_START + Integer.toString(METADATA_NUMERIC_KEY) + TOKEN_END;

	/**
	 * Text to describe the first "Metadata" output name pattern. 
	 * It is the responibility of the caller that the following String is surrounded by Strings the emphasize the use of the {metadata} token.
	 * E.g. "value of the 'Batch identifier' result metadata column".
	 */
	public static final String METADATA_DETAILS = "value of the 'Batch identifier' result metadata column";

	/** Token base for selecting a specific category from result metadata. "metadata". */
	public static final String SELECTED_METADATA_PLACEHOLDER_BASE = METADATA_PLACEHOLDER_BASE;
	/** Category delimiter for selecting a specific category from result metadata. ":". */
	public static final String SELECTED_METADATA_DELIM = ":";
	/** Token key for the result metadata category output name pattern: "{metadata:column}". */
	public static final String SELECTED_METADATA_KEY  = TOKEN_START + SELECTED_METADATA_PLACEHOLDER_BASE + SELECTED_METADATA_DELIM + "column" + TOKEN_END;
	/** Token String for the result metadata category output name pattern: "{3:column}" ({3} = metadata token). */
	public static final String SELECTED_METADATA_NUMBER_STR_KEY = TOKEN_START + METADATA_NUMERIC_KEY + SELECTED_METADATA_DELIM + "column" + TOKEN_END;

	/** Text describing the choice of matadata category in the result metadata table. Describes usage of {metadata:column}. 
	 * "Value of a given column in the result metadata table".
	 */
	public static final String SELECTED_METADATA_DETAILS = "value of a given column in the result metadata table";



	/** Counter token placeholder (for keys and descriptions) (i.e. "counter"). */
	private static final String COUNTER           = "counter";
	/** Token key for the counter output name pattern (i.e. "{counter}"). */
	public static final String COUNTER_KEY           = TOKEN_START + COUNTER           + TOKEN_END;

	/** Extension token placeholder (for keys and descriptions) (i.e. "extension"). */
	private static final String EXTENSION         = "extension";
	/** Token key for the extension output name pattern (i.e. "{extension}". */
	public static final String EXTENSION_KEY         = TOKEN_START + EXTENSION         + TOKEN_END;

	/** Text describing the counter output name pattern: "Incremented number, useful when exporting multiple files". */
	public static final String COUNTER_DETAILS           = "incremented number, useful when exporting multiple files";
	/** Text describing the extension output name pattern: "Default extension for the chosen format". */
	public static final String EXTENSION_DETAILS         = "default extension for the chosen format";

	private static final String USER = "user";
	public static final String USER_KEY = TOKEN_START + USER + TOKEN_END;

	private static final String HOST = "host";
	public static final String HOST_KEY = TOKEN_START + HOST + TOKEN_END;

	public static final String USER_DETAILS = "name of the user who launched the job";
	public static final String HOST_DETAILS = "name of the machine the job is run on";

	/**
	 * Marker inside DATE_DETAILS and TIME_DETAILS. getDetails replaces it with the caller's
	 * replacement text, or with nothing when the replacement is null.
	 */
	private static final String PLACEHOLDER = "PLACEHOLDER";

	public static final String YEAR_KEY	= TOKEN_START + "year" + TOKEN_END;
	public static final String MONTH_KEY = TOKEN_START + "month" + TOKEN_END;
	public static final String DAY_KEY	= TOKEN_START + "day" + TOKEN_END;
	/**
	 * Date pattern: "{year}-{month}-{day}"
	 */
	public static final String DATE_KEY = YEAR_KEY + "-" + MONTH_KEY + "-" + DAY_KEY;

	/**
	 * Not shown as is: the trailing PLACEHOLDER is filled with the action given to
	 * getCommonOutputSearchGuides, and the result is capitalized.
	 */
	public static final String DATE_DETAILS = "date " + PLACEHOLDER;

	private static final String HOUR	= "hour";
	public static final String HOUR_KEY = TOKEN_START + HOUR + TOKEN_END;

	private static final String MINUTE	= "minute";
	public static final String MINUTE_KEY = TOKEN_START + MINUTE + TOKEN_END;

	private static final String SECOND	= "second";
	public static final String SECOND_KEY = TOKEN_START + SECOND + TOKEN_END;

	/**
	 * Time pattern: "{hour}.{minute}.{second}"
	 */
	public static final String TIME_KEY	= HOUR_KEY + "." + MINUTE_KEY + "." + SECOND_KEY;
	/**
	 * Completed the same way as DATE_DETAILS, by the action passed to getCommonOutputSearchGuides.
	 */
	public static final String TIME_DETAILS	= "time " + PLACEHOLDER;

	public static final String DATE_TIME_DETAILS = "date and time when the output is created";

	/** Patterns and descriptions shown in the output name tooltip. */
	public static final List<PatternAndDescription> OUTPUT_NAME_PATTERNS_TOOLTIP_CONTENT = List.of(
			PatternAndDescription.of(INPUT_KEY + " or " + INPUT_NUMERIC_STR_KEY, INPUT_DETAILS),
			PatternAndDescription.of(SELECTED_INPUT_KEY + " or " + SELECTED_INPUT_NUMERIC_STR_KEY, SELECTED_INPUT_DETAILS),
			PatternAndDescription.of(METADATA_KEY + " or " + METADATA_NUMERIC_STR_KEY, METADATA_DETAILS),
			PatternAndDescription.of(SELECTED_METADATA_KEY + " or " + SELECTED_METADATA_NUMBER_STR_KEY, SELECTED_METADATA_DETAILS),
			PatternAndDescription.of(HOST_KEY, HOST_DETAILS),
			PatternAndDescription.of(USER_KEY, USER_DETAILS),
			PatternAndDescription.of(
					YEAR_KEY + ", " + MONTH_KEY + ", " + DAY_KEY + ", " + HOUR_KEY + ", " + MINUTE_KEY + " and " + SECOND_KEY,
					DATE_TIME_DETAILS
			)
	);

	/**
	 * Yields two guides, "{name}" and "{1}", both with the given description. No replacement is
	 * applied, so a PLACEHOLDER in the description is removed.
	 */
	public static List<SearchGuide> getNameSearchGuides(final String nameDescription) {
		return getSearchGuides(NAME_KEY, nameDescription, NAME_NUMERIC_STR_KEY, nameDescription);
	}

	/**
	 * Replaces PLACEHOLDER in the details and capitalizes the result.
	 * @param replacement replacer for the PLACEHOLDER variable, e.g. "the name of the first input".
	 * @param details String holding PLACEHOLDER.
	 * @return e.g. "Name of the first input"
	 */
	private static String getDetails(String details, String replacement) {
		// A null replacement deletes the marker rather than printing "null". capitalize changes
		// only the first character, e.g. "default name" becomes "Default name".
		details = details.replace(PLACEHOLDER, (replacement == null) ? "" : replacement);
		return StringUtils.capitalize(details);
	}

	/**
	 * Assumes keysAndDetails to be of nature (key1, details1, key2, details2, ..., keyN, detailsN). 
	 * @param replacement replacer for the PLACEHOLDER variable, e.g. "the name of the first input".
	 * @param keysAndDetails List of pattern and description Strings.
	 */
	private static List<SearchGuide> getSearchGuides(
			final String replacement,
			final List<String> keysAndDetails
	) {
		// Elements are read as (key, description) pairs. The count is halved and rounded down, so
		// an odd trailing key is dropped, e.g. 5 elements give 2 guides.
		return IntStream.range(0, keysAndDetails.size() / 2)
				.mapToObj(
						i -> {
							final String guide = keysAndDetails.get(2 * i);
							return getSearchGuide(
									replacement,
									guide,
									keysAndDetails.get(2 * i + 1)
							);
						}
				)
				.collect(Collectors.toList());
	}

	/**
	 * Uses NO_REPLACEMENT, so any PLACEHOLDER in the description is removed.
	 */
	public static SearchGuide getSearchGuide(final String guide, final String description) {
		return getSearchGuide(NO_REPLACEMENT, guide, description);
	}

	/**
	 * Creates a search guide selecting the given guide text.
	 * @param replacement replacer for the PLACEHOLDER variable in the description.
	 */
	public static SearchGuide getSearchGuide(
			final String replacement,
			final String guide,
			final String description
	) {
		// The single selection is the guide text itself, and the description shown is the
		// resolved, capitalized details.
		return new SearchGuide(
				guide,
				getDetails(description, replacement),
				new SearchGuide.GuideSelection[]{
						new SearchGuide.GuideSelection(guide)
				}
		);
	}

	/**
	 * Arguments alternate key, description. No replacement is applied.
	 */
	public static List<SearchGuide> getSearchGuides(final String... keysAndDetails) {
		return getSearchGuides(NO_REPLACEMENT, Arrays.asList(keysAndDetails));
	}

	/**
	 * Null on purpose: getDetails turns it into an empty string, so PLACEHOLDER vanishes from
	 * descriptions.
	 */
	public static final String NO_REPLACEMENT = null;

	/**
	 * Lists are joined in argument order and duplicates are kept. The result is unmodifiable, so
	 * callers must copy it before adding entries.
	 */
	@SafeVarargs
	public static List<SearchGuide> getConcatenatedSearchGuides(final List<SearchGuide>... searchGuides) {
		final List<SearchGuide> concatenatedSearchGuides = new ArrayList<>();
		for (final List<SearchGuide> l : searchGuides) {
			concatenatedSearchGuides.addAll(l);
		}

		return Collections.unmodifiableList(concatenatedSearchGuides);
	}

	/**
	 * The action only affects the date and time descriptions. The host and user details contain no
	 * PLACEHOLDER.
	 */
	public static List<SearchGuide> getCommonOutputSearchGuides(final String action) {
		return getSearchGuides(
				action,
				List.of(
						HOST_KEY, HOST_DETAILS,
						USER_KEY, USER_DETAILS,
						DATE_KEY,
						DATE_DETAILS,
						TIME_KEY,
						TIME_DETAILS
				)
		);
	}

	/**
	 * Built once during class initialization. Input and metadata guides come first (each as named
	 * and numeric token), then host, user, date and time completed with " the output is created".
	 */
	public static final List<SearchGuide> OUTPUT_NAME_PATTERNS_SEARCH_GUIDES = getConcatenatedSearchGuides(
			getSearchGuides(
					INPUT_KEY, INPUT_DETAILS,
					INPUT_NUMERIC_STR_KEY, INPUT_DETAILS,

					SELECTED_INPUT_KEY, SELECTED_INPUT_DETAILS,
					SELECTED_INPUT_NUMERIC_STR_KEY, SELECTED_INPUT_DETAILS,

					METADATA_KEY, METADATA_DETAILS,
					METADATA_NUMERIC_STR_KEY, METADATA_DETAILS,

					SELECTED_METADATA_KEY, SELECTED_METADATA_DETAILS,
					SELECTED_METADATA_NUMBER_STR_KEY, SELECTED_METADATA_DETAILS
			),
			getCommonOutputSearchGuides(" the output is created")
	);

	/**
	 * Keeps the order of the guides, so the tooltip lists placeholders in that order.
	 */
	public static String getTooltipFromSearchGuides(final String output, final List<? extends SearchGuide> searchGuides) {
		final List<PatternAndDescription> patternAndDescriptions = new ArrayList<>(searchGuides.size());
		for (final SearchGuide searchGuide : searchGuides) {
			patternAndDescriptions.add(
					PatternAndDescription.of(
							searchGuide.getGuide(),
							searchGuide.getDesc()
					)
			);
		}

		return getTooltip(output, patternAndDescriptions);
	}

	/**
	 * content must alternate pattern, description and have even length. An odd count fails with
	 * ArrayIndexOutOfBoundsException when reading the last description.
	 */
	public static String getTooltip(final String output, final String... content) {
		final List<PatternAndDescription> patternAndDescriptions = new ArrayList<>(content.length / 2);
		for(int i = 0; i < content.length; i+=2) {
			patternAndDescriptions.add(
					PatternAndDescription.of(
							content[i],
							content[i+1]
					)
			);
		}

		return getTooltip(output, patternAndDescriptions);
	}

	/**
	 * Produces an HTML fragment, e.g. output "file" gives "Placeholders available for defining
	 * custom file names are:" followed by one bulleted line per entry and a closing ".". An empty
	 * list yields only the header and the period.
	 */
	public static String getTooltip(final String output, final List<PatternAndDescription> patternAndDescriptions) {
		final StringBuilder tooltip = new StringBuilder();
		tooltip.append("Placeholders available for defining custom " + output + " names are:");
		for (final PatternAndDescription patternAndDescription : patternAndDescriptions) {
			tooltip.append("<br/>&nbsp;&bull;&nbsp;");
			tooltip.append(getWrapped(patternAndDescription.getPattern() + " - " + patternAndDescription.getDescription()));
		}
		tooltip.append(".");
		return tooltip.toString();
	}

	/**
	 * The four &nbsp; used to indent a wrapped line count as 4 characters toward this limit.
	 */
	private static final int MAX = 60;	// Maximum number of characters per tooltip line before wrapping.

	/**
	 * Text of at most MAX characters is returned as is. Longer text is re-joined word by word with
	 * single spaces, and any run of whitespace collapses. A word longer than MAX still stays whole
	 * on its own line.
	 */
	private static StringBuilder getWrapped(final String content) {
		final StringBuilder splitContent = new StringBuilder();
		if (content.length() <= MAX){
			splitContent.append(content);
		} else {
			String[] parts = content.split("\\s+");
			int currentLength = 0;
			for (String p : parts) {
				// The +1 accounts for the space before the word. E.g. currentLength 55 and a
				// 6-letter word give 62 > 60, so the line breaks and currentLength becomes 4 + 6 =
				// 10.
				if (currentLength + p.length() + 1 > MAX) {
					splitContent.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;");
					currentLength = 4;
				} else if (currentLength > 0) {
					splitContent.append(" ");
					currentLength += 1;
				}
				splitContent.append(p);
				currentLength += p.length();
			}
		}
		return splitContent;
	}
}
