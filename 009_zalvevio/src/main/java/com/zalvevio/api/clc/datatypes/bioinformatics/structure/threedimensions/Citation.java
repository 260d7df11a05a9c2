/*
 * Holds the bibliographic details of a citation as mutable string fields plus an author list, and
 * renders them as text. toString joins the non-empty fields into one comma-separated line, while
 * makeText builds an indented block of several lines. Both rely on commaSeparate, which empties
 * the list it joins, and both change behaviour on the static StructureNode.useFastPath flag. For
 * serialization, writeReplace copies every field into a CitationValue and restoreState copies them
 * back, so the two must cover the same fields. The label and prefix strings come from a table
 * decoded once in the static initializer.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.CitationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Citation implements Replaceable {

	private static final long serialVersionUID = 3600521808301895449L;
	/**
	 * Null until setAuthors or addAuthor supplies a list; setAuthors keeps the caller's list
	 * itself rather than a copy, so later changes made through either reference are shared.
	 */
	private List<String> authors;
	private String title;
	private String journal;
	private String issue;
	private String volume;
	private String firstPage;
	private String lastPage;
	private String year;
	private String pubMedId;
	private String longPubName;
	private String editors;
	private String ISBN;
	private String ASTM;
	private String country;

	public Citation() {
	}

	public List<String> getAuthors() {
		return authors;
	}

	public void setAuthors(List<String> aAuthors) {
		authors = aAuthors;
	}

	/**
	 * The list is created on first use only when useFastPath is false; with the flag set, the
	 * author is appended to whatever list is already held.
	 */
	public void addAuthor(String aAuthor) {
		if (!StructureNode.useFastPath) {
			if (authors == null) {
				authors = new ArrayList<String>();
			}
		}
		authors.add(aAuthor);
	}

	public void setCountry(String aCountry) {
		country = aCountry;
	}

	public String getCountry() {
		return country;
	}

	public void setISBN(String aISBN) {
		ISBN = aISBN;
	}

	public String getISBN() {
		return ISBN;
	}

	public void setLongPubName(String aLongPubName) {
		longPubName = aLongPubName;
	}

	public String getLongPubName() {
		return longPubName;
	}

	public void setEditors(String aEditors) {
		editors = aEditors;
	}

	public String getEditors() {
		return editors;
	}

	public String getFirstPage() {
		return firstPage;
	}

	public void setFirstPage(String aFirstPage) {
		firstPage = aFirstPage;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String aIssue) {
		issue = aIssue;
	}

	public String getJournal() {
		return journal;
	}

	public void setJournal(String aJournal) {
		journal = aJournal;
	}

	public String getLastPage() {
		return lastPage;
	}

	public void setLastPage(String aLastPage) {
		lastPage = aLastPage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String aTitle) {
		title = aTitle;
	}

	public String getPubMedId() {
		return pubMedId;
	}

	public void setPubMedId(String aId) {
		pubMedId = aId;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String v) {
		volume = v;
	}

	public void setASTM(String aASTM) {
		ASTM = aASTM;
	}

	public String getASTM() {
		return ASTM;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String y) {
		year = y;
	}

	/**
	 * Serialization writes a CitationValue in place of this object. The authors list is handed
	 * over as the same instance, and the cast requires it to be an ArrayList or null, so a list of
	 * another type given to setAuthors makes this throw ClassCastException.
	 */
	public Object writeReplace() throws ObjectStreamException {
		CitationValue citationValue = new CitationValue();
		citationValue.authors = (ArrayList<String>) authors;
		citationValue.title = title;
		citationValue.journal = journal;
		citationValue.issue = issue;
		citationValue.volume = volume;
		citationValue.firstPage = firstPage;
		citationValue.lastPage = lastPage;
		citationValue.year = year;
		citationValue.pubMedId = pubMedId;
		citationValue.longPubName = longPubName;
		citationValue.editors = editors;
		citationValue.ISBN = ISBN;
		citationValue.ASTM = ASTM;
		citationValue.country = country;
		return citationValue;
	}

	/**
	 * Reverses writeReplace: value must be a CitationValue, and each field is taken over as is,
	 * including the same authors list instance.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		CitationValue citationValue = (CitationValue) value;
		authors = citationValue.authors;
		title = citationValue.title;
		journal = citationValue.journal;
		issue = citationValue.issue;
		volume = citationValue.volume;
		firstPage = citationValue.firstPage;
		lastPage = citationValue.lastPage;
		year = citationValue.year;
		pubMedId = citationValue.pubMedId;
		longPubName = citationValue.longPubName;
		editors = citationValue.editors;
		ISBN = citationValue.ISBN;
		ASTM = citationValue.ASTM;
		country = citationValue.country;
	}

	@Override
	public String toString() {
		// with the flag set, only the issue is returned
		if (StructureNode.useFastPath) {
			return issue;
		}
		// Fields are added in a fixed order, each only when it is non-null and non-empty, so a
		// citation holding only a journal and a year yields CitationLabel, then the journal, Comma
		// and the year.
		List<String> partsList = new ArrayList<String>();
		if (journal != null
				&& journal.length() > 0) {
			partsList.add(journal);
		}
		if (title != null
				&& title.length() > 0) {
			partsList.add(title);
		}
		if (authors != null
				&& authors.size() > 0) {
			// Copied first because commaSeparate clears the list it is given; passing authors
			// directly would empty this citation's own author list.
			partsList.add(commaSeparate(new ArrayList<String>(authors)));
		}
		if (issue != null
				&& issue.length() > 0) {
			partsList.add(issue);
		}
		if (volume != null
				&& volume.length() > 0) {
			partsList.add(volume);
		}
		if (firstPage != null
				&& firstPage.length() > 0) {
			partsList.add(firstPage);
		}
		if (lastPage != null
				&& lastPage.length() > 0) {
			partsList.add(lastPage);
		}
		if (year != null
				&& year.length() > 0) {
			partsList.add(year);
		}
		if (pubMedId != null
				&& pubMedId.length() > 0) {
			partsList.add(pubMedId);
		}
		if (longPubName != null
				&& longPubName.length() > 0) {
			partsList.add(longPubName);
		}
		if (editors != null
				&& editors.length() > 0) {
			partsList.add(editors);
		}
		if (ISBN != null
				&& ISBN.length() > 0) {
			partsList.add(ISBN);
		}
		if (ASTM != null
				&& ASTM.length() > 0) {
			partsList.add(ASTM);
		}
		if (country != null
				&& country.length() > 0) {
			partsList.add(country);
		}
		return CitationLabel + commaSeparate(partsList);
	}

	/**
	 * Writes JournalIdentifier and an optional indented title. It then writes one indented line of
	 * journal, volume, issue, pages, year, PubMed id and long name, followed by one line each for
	 * authors, editors, ISBN, ASTM and country. The summary line is always written, so with all of
	 * its parts missing it is just the indent and a newline.
	 */
	public String makeText(String indent) {
		boolean fastPath = StructureNode.useFastPath;
		StringBuffer buffer = new StringBuffer();
		List<String> partsList;
		buffer.append(JournalIdentifier);
		// with the flag set, the title is not checked for null
		if ((fastPath || title != null)
				&& title.length() > 0) {
			buffer.append(indent + JournatTitlePrefix + title
					+ JournatTitleSuffix);
		}
		// with the flag set, the text is not built and the editors are returned
		if (fastPath) {
			return editors;
		}
		partsList = new ArrayList<String>();
		if (journal != null
				&& journal.length() > 0) {
			partsList.add(journal);
		}
		if (volume != null
				&& volume.length() > 0) {
			partsList.add(VolumePrefix + volume);
		}
		if (issue != null
				&& issue.length() > 0) {
			partsList.add(IssuePrefix + issue);
		}
		// Pages appear only when both ends are present, so a first page alone is dropped; for
		// example, firstPage 12 and lastPage 19 give PagesPrefix, 12, PageSeparator, 19.
		if (firstPage != null
				&& lastPage != null
				&& firstPage.length() > 0
				&& lastPage.length() > 0) {
			partsList.add(PagesPrefix + firstPage + PageSeparator + lastPage);
		}
		if (year != null
				&& year.length() > 0) {
			partsList.add(year);
		}
		if (pubMedId != null
				&& pubMedId.length() > 0) {
			partsList.add(PubMedPrefix + pubMedId);
		}
		if (longPubName != null
				&& longPubName.length() > 0) {
			partsList.add(longPubName);
		}
		buffer.append(indent + commaSeparate(partsList) + "\n");
		if (authors != null
				&& authors.size() > 0) {
			buffer.append(indent + commaSeparate(new ArrayList<String>(authors)) + "\n");
		}
		if (editors != null
				&& editors.length() > 0) {
			buffer.append(indent + editors + "\n");
		}
		if (ISBN != null
				&& ISBN.length() > 0) {
			buffer.append(indent + ISBN + "\n");
		}
		if (ASTM != null
				&& ASTM.length() > 0) {
			buffer.append(indent + ASTMPrefix + ASTM + "\n");
		}
		if (country != null
				&& country.length() > 0) {
			buffer.append(indent + CountryPrefix + country + "\n");
		}
		return buffer.toString();
	}

	/**
	 * Joins the items with Comma between them and none after the last, so [A, B, C] gives A,
	 * Comma, B, Comma, C. With useFastPath set, it returns right after the first separator, so for
	 * two or more items only the first item and one trailing Comma come back. A single item comes
	 * back alone either way. After a full pass the given list is emptied, which is why callers
	 * pass copies.
	 */
	private String commaSeparate(List<String> aList) {
		String resultString = "";
		Iterator<String> iterator = aList.iterator();
		while (iterator.hasNext()) {
			resultString = resultString + iterator.next();
			if (!iterator.hasNext()) {
				continue;
			}
			resultString = resultString + Citation.Comma;
			if (StructureNode.useFastPath) {
				return resultString;
			}
		}
		aList.clear();
		return resultString;
	}

	/**
	 * Holds the 11 decoded entries; the static initializer picks the named constants below out of
	 * it by index.
	 */
	private static final String[] decodedStrings;
	private static final String JournalIdentifier;
	private static final String JournatTitlePrefix;
	private static final String JournatTitleSuffix;
	private static final String PagesPrefix;
	private static final String PageSeparator;
	private static final String ASTMPrefix;
	private static final String Comma;
	private static final String VolumePrefix;
	private static final String IssuePrefix;
	private static final String PubMedPrefix;
	private static final String CountryPrefix;
	private static final String CitationLabel;
	// decodes the string table
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		String[] strings = new String[11];
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// positions 0, 5 and 10 share a key; each decoded result is then interned.
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int i = 0, len = chars.length; i < len; i++) {
				int key1;
				switch (i % 5) {
					case 0: {
						key1 = 108;
						break;
					}
					case 1: {
						key1 = 47;
						break;
					}
					case 2: {
						key1 = 75;
						break;
					}
					case 3: {
						key1 = 36;
						break;
					}
					default: {
						key1 = 66;
						break;
					}
				}
				chars[i] = (char) (chars[i] ^ key1);
			}
			strings[index] = new String(chars).intern();
		}
		decodedStrings = strings;
		JournalIdentifier = decodedStrings[8];
		// Set directly instead of being taken from the table, unlike the other constants.
		JournatTitlePrefix = "";
		JournatTitleSuffix = decodedStrings[9];
		PagesPrefix = decodedStrings[1];
		PageSeparator = decodedStrings[5];
		ASTMPrefix = decodedStrings[3];
		Comma = decodedStrings[0];
		VolumePrefix = decodedStrings[2];
		IssuePrefix = decodedStrings[6];
		PubMedPrefix = decodedStrings[7];
		CountryPrefix = decodedStrings[4];
		CitationLabel = decodedStrings[10];
	}

}
