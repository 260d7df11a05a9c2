/*
 * Builds a record of one SRA experiment from a DOM element that holds an experiment package,
 * keeping its values as strings plus a read orientation and a platform. fromElement pulls most
 * values through two lookup closures that read the first matching descendant tag. Dedicated
 * helpers handle external IDs, read types, the platform, the PubMed link and the center name, and
 * missing tags or attributes become empty strings rather than null. Instances compare and hash on
 * every field, while toString shows only the experiment accession. The read orientation is the one
 * field that can change after construction.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains metadata for an experiment from SRA
 *
 */
public class SraExperimentMetadata {

  /**
   * Values come from descendants of expPack at any depth. When a tag occurs more than once, the
   * tag and attribute lookups use the first occurrence, while the EXTERNAL_ID loop below keeps the
   * last match.
   */
  public static final SraExperimentMetadata fromElement(Element expPack) {
    final Function<String, String> tag = tagTextFinder(expPack);
    final BiFunction<String, String, String> getAttribute = tagAttributeFinder(expPack);
    // Each EXTERNAL_ID element is sorted by its namespace attribute, and entries with no namespace
    // or another namespace are ignored. A later BioProject or BioSample entry overwrites an
    // earlier one, so both IDs stay "" when none match.
    final NodeList bioProjectIdNodeList = expPack.getElementsByTagName("EXTERNAL_ID");
    String bioProjectId = "", bioSampleId = "";
    for (int i = 0; i < bioProjectIdNodeList.getLength(); i++) {
      if (bioProjectIdNodeList.item(i) instanceof Element) {
        final Element item = (Element) bioProjectIdNodeList.item(i);
        final Node nodeWithName = item.getAttributeNode("namespace");
        if (nodeWithName != null) {
          if (nodeWithName.getNodeValue().equals("BioProject")) {
            bioProjectId = item.getTextContent();
          } else if (nodeWithName.getNodeValue().equals("BioSample")) {
            bioSampleId = item.getTextContent();
          }
        }
      }
    }
    // Only the first two READ_TYPE elements count: each becomes true when its text is exactly
    // "Reverse", false for any other text, and null when absent.
    final NodeList readLibraryLayout = expPack.getElementsByTagName("READ_TYPE");
    final Node node1 = readLibraryLayout.item(0);
    Boolean read0 = node1 != null ? node1.getTextContent().equals("Reverse") : null;
    final Node node2 = readLibraryLayout.item(1);
    Boolean read1 = node2 != null ? node2.getTextContent().equals("Reverse") : null;

    final ReadOrientation ro;

    // The orientation is derived only when Null.notNull accepts both flags. With a single
    // READ_TYPE, read1 is null and the result is UNKNOWN, whereas texts "Forward" then "Reverse"
    // pass (false, true) to valueOf.
    if (Null.notNull(read0, read1)) {
      ro = ReadOrientation.valueOf(read0, read1);
    } else {
      ro = ReadOrientation.UNKNOWN;
    }
    // Uses the node name of the first child of the first PLATFORM element with underscores
    // removed, so a child named ION_TORRENT is looked up as IONTORRENT. With no PLATFORM element
    // or no child, the empty string is looked up, and a whitespace text node as first child yields
    // "#text".
    final ReadGroupPlatform pf = ReadGroupPlatform.getPlatformByName(Optional.of(expPack.getElementsByTagName("PLATFORM"))
        .map(l -> l.item(0)).map(Node::getFirstChild).map(Node::getNodeName).orElse("").replace("_", ""));

    final String pubmedId = findPubmedId(expPack);
    final String centerName = findCenterName(expPack);
    // Arguments are positional and mostly strings, so they must follow the constructor's parameter
    // order exactly, since a swapped pair still compiles. The accessions come from the accession
    // attribute of the first EXPERIMENT, STUDY and SAMPLE elements.
    return new SraExperimentMetadata(getAttribute.apply("EXPERIMENT", "accession"),
        tag.apply("TITLE"),
        getAttribute.apply("STUDY", "accession"),
        tag.apply("DESIGN_DESCRIPTION"),
        getAttribute.apply("SAMPLE", "accession"),
        bioSampleId,
        tag.apply("LIBRARY_NAME"),
        tag.apply("LIBRARY_STRATEGY"),
        tag.apply("LIBRARY_SOURCE"),
        tag.apply("LIBRARY_SELECTION"),
        tag.apply("LIBRARY_LAYOUT"),
        ro,
        pf,
        bioProjectId,
        tag.apply("STUDY_ABSTRACT"),
        tag.apply("STUDY_TITLE"),
        tag.apply("SCIENTIFIC_NAME"),
        centerName,
        tag.apply("CENTER_PROJECT_NAME"),
        tag.apply("COMMON_NAME"),
        tag.apply("DESCRIPTION"),
        tag.apply("INSTRUMENT_MODEL"),
        pubmedId);
  }

  /**
   * Returns the ID text of the last XREF_LINK whose first DB child reads PUBMED in any letter
   * case, or "" when none does. A matching link must contain an ID element, and the text of its
   * first ID is taken.
   */
  private final static String findPubmedId(Element expPack) {
    final NodeList xrefLinkMetaData = expPack.getElementsByTagName("XREF_LINK");
    String  pubmedId = "";
    for (int i = 0; i < xrefLinkMetaData.getLength(); i++) {
      if (xrefLinkMetaData.item(i) instanceof Element) {
        final Element curElement = (Element) xrefLinkMetaData.item(i);
        String dbLabel = Optional.of(curElement).map(f -> f.getElementsByTagName("DB"))
            .map(f -> f.item(0)).map(Node::getTextContent).orElse("");
        if (dbLabel.equalsIgnoreCase("PUBMED")) {
          pubmedId = curElement.getElementsByTagName("ID").item(0).getTextContent();
        }
      }
    }
    return pubmedId;
  }

  /**
   * Prefers the Name child of an Organization whose type attribute is center in any case, keeping
   * the last one found. If that gives nothing, it falls back to the center_name attribute of the
   * first SUBMISSION element, then of the first STUDY element, and ends with "" when all are
   * empty.
   */
  private final static String findCenterName(Element expPack) {
    final BiFunction<String, String, String> findTagAttribute = tagAttributeFinder(expPack);
    final NodeList orgs = expPack.getElementsByTagName("Organization");
    String cn = null;
    for (int i = 0; i < orgs.getLength(); i++) {
      final Element curOrg = (Element) orgs.item(i);
      if (curOrg.getAttribute("type").equalsIgnoreCase("center")) {
        final NodeList curOrgContent = curOrg.getChildNodes();
        for (int j = 0; j < curOrgContent.getLength(); j++) {
          // Every child node is cast to Element, so a center Organization must hold only element
          // children; a text node such as indentation between children raises ClassCastException
          // here.
          final Element contentItem = (Element) curOrgContent.item(j);
          if (contentItem.getNodeName().equalsIgnoreCase("Name")) {
            cn = contentItem.getTextContent();
          }
        }
      }
    }
    // cn is still null when no center Organization has a Name child, so this check has to treat
    // null as empty for the fallbacks to run.
    if (Null.isEmpty(cn)) {
      cn = findTagAttribute.apply("SUBMISSION", "center_name");
    }
    if (Null.isEmpty(cn)) {
      cn = findTagAttribute.apply("STUDY", "center_name");
    }
    return cn;
  }

  /**
   * fromElement fills each of these with "" rather than null when its source tag or attribute is
   * missing.
   */
  private final String experimentAccession;
  private final String title;
  private final String studyAccession;
  private final String designDescription;
  private final String sampleAccession;
  private final String bioSampleId;

  private final String libraryName;
  private final String libraryStrategy;
  private final String librarySource;
  private final String librarySelection;
  private final String libraryLayout;
  /**
   * The only non-final field, changed through setReadOrientation. Because equals and hashCode
   * include it, changing it on an instance already held in a hash-based set or as a map key leaves
   * that instance filed under its old hash.
   */
  private ReadOrientation readOrientation;

  private final ReadGroupPlatform platform;

  private final String bioProjectId;
  private final String studyAbstract;
  private final String studyTitle;

  private final String scientificName;
  private final String centerName;
  private final String centerProjectName;
  private final String commonName;
  private final String description;
  private final String instrumentModel;

  private final String pubmedId;

  /**
   * Stores each argument as given with no checks, so null values are kept; Objects.hash in
   * hashCode accepts them.
   */
  public SraExperimentMetadata(final String experimentAccession,
                               final String title,
                               final String studyAccession,
                               final String designDescription,
                               final String sampleAccession,
                               final String bioSampleId,
                               final String libraryName,
                               final String libraryStrategy,
                               final String librarySource,
                               final String librarySelection,
                               final String libraryLayout,
                               final ReadOrientation readOrientation,
                               final ReadGroupPlatform platform,
                               final String bioProjectId,
                               final String studyAbstract,
                               final String studyTitle,
                               final String scientificName,
                               final String centerName,
                               final String centerProjectName,
                               final String commonName,
                               final String description,
                               final String instrumentModel,
                               String pubmedId) {
    this.experimentAccession = experimentAccession;
    this.title = title;
    this.studyAccession = studyAccession;
    this.designDescription = designDescription;
    this.sampleAccession = sampleAccession;
    this.bioSampleId = bioSampleId;
    this.libraryName = libraryName;
    this.libraryStrategy = libraryStrategy;
    this.librarySource = librarySource;
    this.librarySelection = librarySelection;
    this.libraryLayout = libraryLayout;
    this.readOrientation = readOrientation;
    this.platform = platform;
    this.bioProjectId = bioProjectId;
    this.studyAbstract = studyAbstract;
    this.studyTitle = studyTitle;
    this.scientificName = scientificName;
    this.centerName = centerName;
    this.centerProjectName = centerProjectName;
    this.commonName = commonName;
    this.description = description;
    this.instrumentModel = instrumentModel;
    this.pubmedId = pubmedId;
  }

  /**
   * Field-by-field copy used by copy(). The new instance refers to the same field objects but has
   * its own readOrientation slot, so setReadOrientation on the copy leaves the source unchanged.
   */
  private SraExperimentMetadata(SraExperimentMetadata other) {
    this.experimentAccession = other.experimentAccession;
    this.title = other.title;
    this.studyAccession = other.studyAccession;
    this.designDescription = other.designDescription;
    this.sampleAccession = other.sampleAccession;
    this.bioSampleId = other.bioSampleId;
    this.libraryName = other.libraryName;
    this.libraryStrategy = other.libraryStrategy;
    this.librarySource = other.librarySource;
    this.librarySelection = other.librarySelection;
    this.libraryLayout = other.libraryLayout;
    this.readOrientation = other.readOrientation;
    this.platform = other.platform;
    this.bioProjectId = other.bioProjectId;
    this.studyAbstract = other.studyAbstract;
    this.studyTitle = other.studyTitle;
    this.scientificName = other.scientificName;
    this.centerName = other.centerName;
    this.centerProjectName = other.centerProjectName;
    this.commonName = other.commonName;
    this.description = other.description;
    this.instrumentModel = other.instrumentModel;
    this.pubmedId = other.pubmedId;
  }

  public final SraExperimentMetadata copy() {
    return new SraExperimentMetadata(this);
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

  public String getBioSampleId() {
    return bioSampleId;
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

  public ReadOrientation getReadOrientation() {
    return readOrientation;
  }

  public final void setReadOrientation(ReadOrientation readOrientation) {
    this.readOrientation = readOrientation;
  }

  public ReadGroupPlatform getPlatform() {
    return platform;
  }

  public String getBioProjectId() {
    return bioProjectId;
  }

  public String getStudyAbstract() {
    return studyAbstract;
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

  public String getCenterProjectName() {
    return centerProjectName;
  }

  public String getCommonName() {
    return commonName;
  }

  public String getDescription() {
    return description;
  }

  public String getInstrumentModel() {
    return instrumentModel;
  }

  public String getPubmedId() {
    return this.pubmedId;
  }

  /**
   * Returns a lookup that finds the first element named tag anywhere below expPack and yields the
   * value of its attr attribute. It yields "" when the element or the attribute is missing,
   * because Optional.map turns each null step into an empty result.
   */
  private final static BiFunction<String, String, String> tagAttributeFinder(final Element expPack) {
    return (tag, attr) -> Optional.of(expPack)
        .map(f -> f.getElementsByTagName(tag))
        .map(f -> f.item(0))
        .map(Node::getAttributes)
        .map(f -> f.getNamedItem(attr))
        .map(Node::getNodeValue).orElse("");
  }

  /**
   * Returns a lookup that gives the full text content of the first element named tag, including
   * the text of its nested elements, or "" when no such element exists.
   */
  private final static Function<String, String> tagTextFinder(Element expPack) {
    return tag -> Optional.of(expPack).map(f -> f.getElementsByTagName(tag))
        .map(f -> f.item(0)).map(Node::getTextContent).orElse("");
  }

  @Override
  public String toString() {
    // Shows only the experiment accession, so two unequal records can print the same.
    return experimentAccession;
  }

  @Override
  public int hashCode() {
    // Hashes every field, the same set that equals compares, so equal records hash alike.
    return Objects.hash(experimentAccession, title, studyAccession, designDescription,
        sampleAccession, bioSampleId, libraryName, libraryStrategy, librarySource, librarySelection,
        libraryLayout, readOrientation, platform, bioProjectId, studyAbstract, studyTitle, scientificName,
        centerName, centerProjectName, commonName, description, instrumentModel, pubmedId);
  }

  @Override
  public boolean equals(Object other) {
    // Requires the exact same class, so an instance of a subclass never equals a plain
    // SraExperimentMetadata, even with identical fields.
    if (other == null || !getClass().equals(other.getClass())) {
      return false;
    }
    return Null.equals(experimentAccession, ((SraExperimentMetadata) other).experimentAccession)
        && Null.equals(title, ((SraExperimentMetadata) other).title)
        && Null.equals(studyAccession, ((SraExperimentMetadata) other).studyAccession)
        && Null.equals(designDescription, ((SraExperimentMetadata) other).designDescription)
        && Null.equals(sampleAccession, ((SraExperimentMetadata) other).sampleAccession)
        && Null.equals(bioSampleId, ((SraExperimentMetadata) other).bioSampleId)
        && Null.equals(libraryName, ((SraExperimentMetadata) other).libraryName)
        && Null.equals(libraryStrategy, ((SraExperimentMetadata) other).libraryStrategy)
        && Null.equals(librarySource, ((SraExperimentMetadata) other).librarySource)
        && Null.equals(librarySelection, ((SraExperimentMetadata) other).librarySelection)
        && Null.equals(libraryLayout, ((SraExperimentMetadata) other).libraryLayout)
        && Null.equals(readOrientation, ((SraExperimentMetadata) other).readOrientation)
        && Null.equals(platform, ((SraExperimentMetadata) other).platform)
        && Null.equals(bioProjectId, ((SraExperimentMetadata) other).bioProjectId)
        && Null.equals(studyAbstract, ((SraExperimentMetadata) other).studyAbstract)
        && Null.equals(studyTitle, ((SraExperimentMetadata) other).studyTitle)
        && Null.equals(scientificName, ((SraExperimentMetadata) other).scientificName)
        && Null.equals(centerName, ((SraExperimentMetadata) other).centerName)
        && Null.equals(centerProjectName, ((SraExperimentMetadata) other).centerProjectName)
        && Null.equals(commonName, ((SraExperimentMetadata) other).commonName)
        && Null.equals(description, ((SraExperimentMetadata) other).description)
        && Null.equals(instrumentModel, ((SraExperimentMetadata) other).instrumentModel)
        && Null.equals(pubmedId, ((SraExperimentMetadata) other).pubmedId);
  }


}
