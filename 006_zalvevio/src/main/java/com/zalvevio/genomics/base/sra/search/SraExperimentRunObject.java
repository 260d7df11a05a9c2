/*
 * Parses one SRA RUN element into its accession, per-read types, per-read names and per-read
 * length statistics. newInstance reads the types from the "--readTypes=" value inside the
 * RUN_ATTRIBUTE whose TAG is "options". It gets the read names by splitting that same string into
 * .fastq file names with tryGetFileNames and decoding each one. It gets the statistics from a
 * Statistics element via getReadStatistics. The types, names and statistics each stay null when
 * their source is missing or cannot be parsed.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.IlluminaNameDecomposition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SraExperimentRunObject {

	private final String runAccession;
	private final List<? extends SraParsedReadType> parsedReadTypes;
	private final List<String> parsedReadNames;
	private final List<? extends SraReadStatistics> readStatistics;

	public SraExperimentRunObject(String runAccession, List<? extends SraParsedReadType> parsedReadTypes,
			List<String> parsedReadNames, List<? extends SraReadStatistics> readStatistics) {
		this.runAccession = runAccession;
		this.parsedReadTypes = parsedReadTypes;
		this.parsedReadNames = parsedReadNames;
		this.readStatistics = readStatistics;
	}

	public String getRunAccession() {
		return runAccession;
	}

	public List<? extends SraParsedReadType> getParsedReadTypes() {
		return parsedReadTypes;
	}

	public List<String> getParsedReadNames() {
		return parsedReadNames;
	}

	public List<? extends SraReadStatistics> getReadStatistics() {
		return readStatistics;
	}

	public static SraExperimentRunObject newInstance(org.w3c.dom.Element element) {
		// getAttribute yields "" when the accession attribute is absent.
		final String runAccession = element.getAttribute("accession");

		List<? extends SraParsedReadType> readTypes = null;
		List<String> readNames = null;
		NodeList runAttributes = element.getElementsByTagName("RUN_ATTRIBUTE");
		// Each options attribute with a non-blank readTypes value overwrites the types and names
		// taken from an earlier one.
		for (int i = 0; i < runAttributes.getLength(); i++) {
			Element runAttributeElement = (Element) runAttributes.item(i);

			final String tagValue = SraXmlParseTools.getElementValueOrBlankRecur(runAttributeElement, "TAG");
			if ("options".equals(tagValue)) {
				final String optionsValue = SraXmlParseTools.getElementValueOrBlankRecur(runAttributeElement, "VALUE");

				// read types and read names are taken from the loader options string

				final String readTypesValue = StringUtils.substringBetween(optionsValue, "--readTypes=", " ");

				// substringBetween returns null unless both markers are present, so a readTypes
				// value at the very end with no trailing space is not found. For example,
				// "--readTypes=TB --x" gives "TB".
				if (!StringUtils.isBlank(readTypesValue)) {
					// "TB" becomes [TECHNICAL, BIOLOGICAL]. A single unknown character makes the
					// whole list null.
					readTypes = SraParsedReadType.tryGetByString(readTypesValue);

					final List<? extends String> fileNames = tryGetFileNames(optionsValue);

					readNames = new ArrayList<>(fileNames.size());
					for (int j = 0; j < fileNames.size(); j++) {
						String fileName = fileNames.get(j);
						IlluminaNameDecomposition decomposition = IlluminaNameDecomposition
								.tryGetFromFileName(fileName);
						// One file name that cannot be decomposed drops all names, so the result
						// is null rather than a partial list.
						if (decomposition == null) {
							readNames = null;
							break;
						}
						readNames.add(decomposition.getRead());
					}

				}
			}
		}

		List<? extends SraReadStatistics> readStatistics = getReadStatistics(element);
		return new SraExperimentRunObject(runAccession, readTypes, readNames, readStatistics);
	}

	/**
	 * Returns null when no Statistics element comes back. Otherwise it builds one entry per Read
	 * descendant, in document order.
	 */
	private static List<? extends SraReadStatistics> getReadStatistics(Element element) {
		Element statisticsNode = SraXmlParseTools.getElementIfSingleton(element, "Statistics");
		if (statisticsNode == null) {
			return null;
		}
		NodeList readsList = statisticsNode.getElementsByTagName("Read");
		List<SraReadStatistics> result = new ArrayList<>(readsList.getLength());
		for (int i = 0; i < readsList.getLength(); i++) {
			final Element readElement = (Element) readsList.item(i);

			// A missing attribute reads as "", which fails to parse and is stored as null.
			final String countString = readElement.getAttribute("count");
			final Integer count = tryParseInteger(countString);

			final String averageString = readElement.getAttribute("average");
			final Double average = tryParseDouble(averageString);

			final String stddevString = readElement.getAttribute("stdev");
			final Double stddev = tryParseDouble(stddevString);

			result.add(new SraReadStatistics(count, average, stddev));
		}
		return result;
	}

	/**
	 * Gives null instead of throwing, for example for "" or "12x".
	 */
	private static Integer tryParseInteger(String s) {
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static Double tryParseDouble(String s) {
		if (s != null) {
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Finds each ".fastq" occurrence and takes the text from just after the last '=' before it, up
	 * to the end of ".fastq". For "f=a.fastq g=b.fastq" this gives [a.fastq, b.fastq]. With no '='
	 * before a match, startIndex is 0, so the whole prefix is taken. A name such as "a.fastq.gz"
	 * yields "a.fastq".
	 */
	static List<? extends String> tryGetFileNames(final String optionsValue) {
		final String lookFor = ".fastq";
		int startAt = 0;
		List<String> result = new ArrayList<>();
		while (true) {
			int index = optionsValue.indexOf(lookFor, startAt);
			if (index < 0)
				break;

			final int endIndex = index + lookFor.length();

			final String upUntilEnd = optionsValue.substring(0, endIndex);

			final int startIndex = StringUtils.lastIndexOf(upUntilEnd, "=") + "=".length();

			if (startIndex < 0) {
				return null;
			}

			final String filename = optionsValue.substring(startIndex, endIndex);
			result.add(filename);
			// The next search resumes right after this match, so each occurrence is taken only
			// once.
			startAt = endIndex;
		}
		return result;
	}

}
