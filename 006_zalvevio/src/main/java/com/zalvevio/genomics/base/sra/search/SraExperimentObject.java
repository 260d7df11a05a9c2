/*
 * Turns one SRA experiment DOM element into a plain record of that experiment. newInstance reads
 * the element's whole subtree. It collects BioProject and BioSample ids from EXTERNAL_ID elements,
 * a read orientation from the first two READ_TYPE elements and a platform from the PLATFORM
 * element. It also gets a PubMed id and a center name through two helpers, and builds one
 * SraExperimentRunObject per RUN element. The remaining text fields come from SraXmlParseTools
 * lookups. The constructor stores everything and indexes the runs by accession, so getRunObject
 * can find a run without scanning the list.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SraExperimentObject {

	private final String experimentAccession;
	private final String title;
	private final String studyAccession;
	private final String designDescription;
	private final String sampleAccession;
	private final String biosampleAccession;
	private final String libraryName;
	private final String libraryStrategy;
	private final String librarySource;
	private final String librarySelection;
	private final String libraryLayout;
	private final ReadOrientation readOrientation;
	private final ReadGroupPlatform platform;
	private final String bioprojectAccession;
	private final String submissionAbstract;
	private final String studyTitle;
	private final String scientificName;
	private final String centerName;
	private final String centerProject;
	private final String commonName;
	private final String description;
	private final String instrument;
	private final String pubmed;
	private final List<? extends SraExperimentRunObject> runObjects;
	/**
	 * Filled only by the constructor, keyed by each run's accession. If two runs share an
	 * accession, the later one in the list replaces the earlier.
	 */
	private final Map<String, SraExperimentRunObject> runAccessionToRunObject = new HashMap<>();

	/**
	 * Every getElementsByTagName call here searches all descendants, not only direct children, so
	 * matching elements at any depth are picked up.
	 */
	public static final SraExperimentObject newInstance(org.w3c.dom.Element node) {
		String biop = "";
		String bios = "";
		// When several EXTERNAL_ID elements name the same namespace, the last one in document
		// order wins. Either id stays "" when none matches.
		NodeList bioList = node.getElementsByTagName("EXTERNAL_ID");
		for (int i = 0; i < bioList.getLength(); i++) {
			if (bioList.item(i) instanceof org.w3c.dom.Element) {
				org.w3c.dom.Element elm = (org.w3c.dom.Element) bioList.item(i);

				Node attribute;
				// Elements without a namespace attribute are skipped, because getAttributeNode
				// returns null for an absent attribute. The namespace values are compared
				// case-sensitively.
				if ((attribute = elm.getAttributeNode("namespace")) != null) {
					if (attribute.getNodeValue().equals("BioProject")) {
						biop = elm.getTextContent();
					} else if (attribute.getNodeValue().equals("BioSample")) {
						bios = elm.getTextContent();
					}
				}

			}
		}
		// Only the first two READ_TYPE elements count, and item returns null past the end of the
		// list. Each flag is true only for the exact text "Reverse". For example, Forward then
		// Reverse gives the pair (false, true).
		NodeList readTypes = node.getElementsByTagName("READ_TYPE");
		final Boolean first = readTypes.item(0) != null ? readTypes.item(0).getTextContent().equals("Reverse")
				: null;
		final Boolean second = readTypes.item(1) != null ? readTypes.item(1).getTextContent().equals("Reverse")
				: null;
		ReadOrientation orientation = null;
		// When the check on both flags passes, valueOf maps the pair to an orientation. Otherwise,
		// as with a single READ_TYPE where the second flag is null, the orientation is UNKNOWN.
		if (Null.notNull(first, second)) {
			orientation = ReadOrientation.valueOf(first, second);
		} else {
			orientation = ReadOrientation.UNKNOWN;
		}

		// The platform is the node name of the first child of the first PLATFORM element, not its
		// text. Underscores are stripped before the lookup, so "ABC_DEF" becomes "ABCDEF". With no
		// PLATFORM element, item(0) is null, the Optional empties and the name is "".
		String platformString = Optional.of(node.getElementsByTagName("PLATFORM")).map(x -> x.item(0))
				.map(y -> y.getFirstChild()).map(z -> z.getNodeName()).orElse("").replace("_", "");
		ReadGroupPlatform platform = ReadGroupPlatform.getPlatformByName(platformString);

		String pubmedId = getPubMedId(node);
		String centerName = getCenterNameFromNode(node);

		// getElementsByTagName returns only Element nodes, so the cast cannot fail. The runs keep
		// document order.
		NodeList runs = node.getElementsByTagName("RUN");
		List<SraExperimentRunObject> runObjects = new ArrayList<>(runs.getLength());
		for (int i = 0; i < runs.getLength(); i++) {
			org.w3c.dom.Element runElement = (org.w3c.dom.Element) runs.item(i);
			runObjects.add(SraExperimentRunObject.newInstance(runElement));
		}

		// Arguments are positional and must follow the constructor's order. The BioSample id goes
		// in the sixth slot, and the BioProject id goes right after the platform.
		SraExperimentObject result = new SraExperimentObject(
				SraXmlParseTools.getElementAttributeValueOrBlankRecur(node, "EXPERIMENT", "accession"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "TITLE"),
				SraXmlParseTools.getElementAttributeValueOrBlankRecur(node, "STUDY", "accession"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "DESIGN_DESCRIPTION"),
				SraXmlParseTools.getElementAttributeValueOrBlankRecur(node, "SAMPLE", "accession"), bios,
				SraXmlParseTools.getElementValueOrBlankRecur(node, "LIBRARY_NAME"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "LIBRARY_STRATEGY"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "LIBRARY_SOURCE"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "LIBRARY_SELECTION"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "LIBRARY_LAYOUT"), orientation, platform, biop,
				SraXmlParseTools.getElementValueOrBlankRecur(node, "STUDY_ABSTRACT"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "STUDY_TITLE"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "SCIENTIFIC_NAME"), centerName,
				SraXmlParseTools.getElementValueOrBlankRecur(node, "CENTER_PROJECT_NAME"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "COMMON_NAME"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "DESCRIPTION"),
				SraXmlParseTools.getElementValueOrBlankRecur(node, "INSTRUMENT_MODEL"), pubmedId, runObjects);
		return result;
	}

	/**
	 * Scans every XREF_LINK and compares the text of its first DB descendant with PUBMED, ignoring
	 * case. It takes the text of that link's first ID descendant, so the last matching link wins,
	 * and the result is "" when none matches.
	 */
	private static final String getPubMedId(Element node) {
		NodeList xrefs = node.getElementsByTagName("XREF_LINK");
		String pubmedId = "";
		for (int i = 0; i < xrefs.getLength(); i++) {
			if (xrefs.item(i) instanceof Element) {
				Element elm = (org.w3c.dom.Element) xrefs.item(i);
				String database = Optional.of(elm).map(x -> x.getElementsByTagName("DB")).map(y -> y.item(0))
						.map(Node::getTextContent).orElse("");

				if (database.equalsIgnoreCase("PUBMED")) {
					pubmedId = elm.getElementsByTagName("ID").item(0).getTextContent();
				}
			}
		}
		return pubmedId;
	}

	/**
	 * Finds the center name in three steps. First it checks Organization elements whose type
	 * attribute is "center" in any case, taking the text of each direct child named Name, so the
	 * last match wins. Then it falls back to the SUBMISSION center_name attribute, and then to the
	 * STUDY one. getAttribute gives "" for a missing type, so the comparison never sees null.
	 */
	private static final String getCenterNameFromNode(Element node) {
		NodeList organizations = node.getElementsByTagName("Organization");
		String centerName = null;
		for (int i = 0; i < organizations.getLength(); i++) {
			Element n = (Element) organizations.item(i);
			if (n.getAttribute("type").equalsIgnoreCase("center")) {
				NodeList children = n.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					final Node child = children.item(j);
					if (child.getNodeName().equalsIgnoreCase("Name")) {
						centerName = child.getTextContent();
					}
				}
			}
		}
		// This fallback is reached when the Organization scan leaves the name unset or empty.
		if (Null.isEmpty(centerName)) {
			centerName = SraXmlParseTools.getElementAttributeValueOrBlankRecur(node, "SUBMISSION", "center_name");
		}
		if (Null.isEmpty(centerName)) {
			centerName = SraXmlParseTools.getElementAttributeValueOrBlankRecur(node, "STUDY", "center_name");
		}
		return centerName;
	}

	/**
	 * Stores each argument as given. The run list is kept by reference, not copied.
	 */
	public SraExperimentObject(String experimentAccession, String title, String studyAccession,
			String designDescription, String sampleAccession, String biosampleAccession, String libraryName,
			String libraryStrategy, String librarySource, String librarySelection, String libraryLayout,
			ReadOrientation readOrientation, ReadGroupPlatform platform, String bioprojectAccession,
			String submissionAbstract, String studyTitle, String scientificName, String centerName,
			String centerProject, String commonName, String description, String instrument, String pubmed,
			List<? extends SraExperimentRunObject> runObjects) {
		this.experimentAccession = experimentAccession;
		this.title = title;
		this.studyAccession = studyAccession;
		this.designDescription = designDescription;
		this.sampleAccession = sampleAccession;
		this.biosampleAccession = biosampleAccession;
		this.libraryName = libraryName;
		this.libraryStrategy = libraryStrategy;
		this.librarySource = librarySource;
		this.librarySelection = librarySelection;
		this.libraryLayout = libraryLayout;
		this.readOrientation = readOrientation;
		this.platform = platform;
		this.bioprojectAccession = bioprojectAccession;
		this.submissionAbstract = submissionAbstract;
		this.studyTitle = studyTitle;
		this.scientificName = scientificName;
		this.centerName = centerName;
		this.centerProject = centerProject;
		this.commonName = commonName;
		this.description = description;
		this.instrument = instrument;
		this.pubmed = pubmed;
		this.runObjects = runObjects;
		// runObjects must not be null, because it is iterated here to build the accession index.
		for (SraExperimentRunObject runObject : runObjects) {
			runAccessionToRunObject.put(runObject.getRunAccession(), runObject);
		}

	}

	public String getExperimentAccession() {
		return experimentAccession;
	}

	public String getTitle() {
		return title;
	}

	public String getStudyAccession() {
		return studyAccession;
	}

	public String getDesignDescription() {
		return designDescription;
	}

	public String getSampleAccession() {
		return sampleAccession;
	}

	public String getBiosampleAccession() {
		return biosampleAccession;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getLibraryStrategy() {
		return libraryStrategy;
	}

	public String getLibrarySource() {
		return librarySource;
	}

	public String getLibrarySelection() {
		return librarySelection;
	}

	public String getLibraryLayout() {
		return libraryLayout;
	}

	public PairedSequenceListTools.ReadOrientation getReadOrientation() {
		return readOrientation;
	}

	public ReadGroupPlatform getPlatform() {
		return platform;
	}

	public String getBioprojectAccession() {
		return bioprojectAccession;
	}

	public String getSubmissionAbstract() {
		return submissionAbstract;
	}

	public String getStudyTitle() {
		return studyTitle;
	}

	public String getScientificName() {
		return scientificName;
	}

	public String getCenterName() {
		return centerName;
	}

	public String getCenterProject() {
		return centerProject;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getDescription() {
		return description;
	}

	public String getInstrument() {
		return instrument;
	}

	public String getPubmed() {
		return pubmed;
	}

	public List<? extends SraExperimentRunObject> getRunObjects() {
		return runObjects;
	}

	/**
	 * Returns null for an accession that no run of this experiment has.
	 */
	public SraExperimentRunObject getRunObject(String runAccession) {
		return runAccessionToRunObject.get(runAccession);
	}

	/**
	 * Prints only the experiment accession, which keeps lists and logs short.
	 */
	@Override
	public String toString() {
		return experimentAccession;
	}

}
