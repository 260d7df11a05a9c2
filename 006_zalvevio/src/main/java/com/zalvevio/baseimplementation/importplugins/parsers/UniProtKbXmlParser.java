/*
 * Reads a UniProtKB XML document through JAXB binding classes and turns each entry into a protein
 * Sequence that is passed to a SequenceConsumer. parse drives the work. For each entry it builds a
 * source feature from the organism data, an evidence map, location features, comment text,
 * references and metadata, then hands the sequence on. The evidence map is built once per entry
 * and passed to the comment and feature helpers, which resolve numeric evidence keys into
 * "type|db:id" strings. The location helpers turn 1-based UniProt positions into intervals, and
 * lineBreak wraps long text at MAX_LINE_WIDTH. The one static unmarshaller is shared by all
 * callers and is only used under a lock.
 */
package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BondInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.PointPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.CitationType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.CofactorType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.CommentType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.ConsortiumType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.DbReferenceType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.Entry;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.EventType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.EvidenceType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.EvidencedStringType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.FeatureType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.InteractantType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.IsoformType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.KeywordType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.LocationType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.OrganismNameType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.PersonType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.PositionType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.ReactionType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.ReferenceType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.SequenceType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.SourceType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.SubcellularLocationType;
import com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml.Uniprot;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; its only state is the JAXB context and unmarshaller, both created
 * once when the class loads.
 */
public final class UniProtKbXmlParser {

  /**
   * Width handed to StringTools.lineBreak by lineBreak; it applies to comment blocks, the keyword
   * line and author lists.
   */
  private static final int MAX_LINE_WIDTH = 120;

  /**
   * Built from the package of the generated binding classes, so only elements mapped there can be
   * unmarshalled.
   */
  private static final JAXBContext JAXB_CONTEXT;
  /**
   * A JAXB Unmarshaller is not thread-safe, which is why parseFile synchronizes on this single
   * instance.
   */
  private static final Unmarshaller JAXB_UNMARSHALLER;

  static {
    try {
      JAXB_CONTEXT =
          JAXBContext.newInstance("com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml");
      JAXB_UNMARSHALLER = JAXB_CONTEXT.createUnmarshaller();
    } catch (JAXBException e) {
      // Inside a static initializer this becomes an ExceptionInInitializerError, leaving the class
      // unusable rather than half-initialized.
      throw new RuntimeException(e);
    }
  }

  /**
   * The whole document is unmarshalled before any entry is converted, and the consumer receives
   * one sequence per entry in document order. JAXB failures surface as a ParseException with
   * offset -1. Invalid sequence data in one entry aborts the remaining entries, but sequences
   * already consumed stay consumed.
   */
  public static void parse(Reader reader, SequenceConsumer consumer, ApplicationContext ctx)
      throws IOException, ParseException {
    try {
      Uniprot uniprot = parseFile(reader);
      for (Entry entry : uniprot.getEntry()) {

        List<Feature> features = new ArrayList<>();

        // The source feature is added first, so it always leads the feature list ahead of the
        // location features.
        Feature sourceFeature = parseEntry(entry);
        features.add(sourceFeature);

        // Built only from this entry's evidence elements, so evidence keys on features and
        // comments resolve only against the same entry.
        Map<BigInteger, String> evidenceMap = createEvidenceMap(entry.getEvidence());

        for (FeatureType feature : entry.getFeature()) {
          Feature parsedLocationFeature = parseLocationFeatureType(feature, evidenceMap);
          if (parsedLocationFeature != null) {
            features.add(parsedLocationFeature);
          }
        }

        SequenceBuilder seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        seqBuilder.setAlphabet(AlphabetTools.getProteinAlphabet());
        String sequenceValue = entry.getSequence().getValue();
        // Checked before any data goes into the builder; a failure throws out of the entry loop
        // and stops the whole parse.
        if (!AlphabetTools.couldBeSequenceData(sequenceValue)) {
          throw new ParseException("Invalid sequence data", -1);
        }
        seqBuilder.addSequenceData(sequenceValue);

        Sequence sequence = seqBuilder.finish();

        // Pairs with endNoUndoBlock below, so all the setters in between are applied without
        // recording undo steps.
        sequence.startNoUndoBlock();

        // Only the first entry name is used, so each entry must carry at least one name.
        sequence.setName(entry.getName().get(0));
        sequence.addFeatures(features);

        List<String> comments = new ArrayList<>();
        for (CommentType comment : entry.getComment()) {
          comments.add(createCommentString(comment, evidenceMap));
        }

        if (uniprot.getCopyright() != null) {
          comments.add(uniprot.getCopyright());
        }

        if (!comments.isEmpty()) {
          sequence.setComments(StringUtils.join(comments, "\n"));
        }

        List<Reference> references = new ArrayList<>();
        for (ReferenceType reference : entry.getReference()) {
          CitationType citation = reference.getCitation();
          references.add(createReference(citation));
        }

        sequence.setSegment(null);
        sequence.setReferences(references);
        // Multiple accessions are kept in document order, one per line.
        sequence.setAccession(StringUtils.join(entry.getAccession(), '\n'));
        sequence.setDbSource(null);
        sequence.setVersion(new Version(Integer.toString(entry.getVersion())));
        // Keyword values are joined with "; " and then wrapped, so a long keyword list becomes
        // several lines of at most the configured width.
        sequence.setKeywords(
            new Keywords(
                lineBreak(
                    entry.getKeyword().stream().map(KeywordType::getValue).collect(Collectors.joining("; ")))));
        sequence.setDescription(null);

        // When present, the date is stored in the calendar's lexical XML form, as produced by
        // toString.
        XMLGregorianCalendar modified = entry.getModified();
        if (modified != null) {
          sequence.setModificationDate(modified.toString());
        }

        String latinName = null;
        String commonName = null;
        // If a name type repeats, the last value wins; names of any other type are ignored here,
        // although parseEntry still uses them.
        for (OrganismNameType name : entry.getOrganism().getName()) {
          if ("scientific".equals(name.getType())) {
            latinName = name.getValue();
          } else if ("common".equals(name.getType())) {
            commonName = name.getValue();
          }
        }

        sequence.setLatinName(latinName);
        sequence.setCommonName(commonName);
        // Lineage taxa keep their document order, separated by "; ".
        sequence.setTaxonomy(StringUtils.join(entry.getOrganism().getLineage().getTaxon(), "; "));

        // Records the import in the sequence history, using ctx for the entry's context.
        HistoryEntry entryHistory = new HistoryEntry("Imported from UniProt XML format", ctx);
        sequence.addHistory(entryHistory);

        sequence.endNoUndoBlock();

        consumer.consume(sequence);
      }
    } catch (JAXBException e) {
      throw new ParseException(e.getMessage(), -1);
    }
  }

  /**
   * Maps each evidence key to its type, followed by "dbType:id" when the source has a db
   * reference, joined with '|'. For example, type T with source db PubMed and id 123 gives
   * "T|PubMed:123", while an evidence without a source gives just "T". A repeated key overwrites
   * the earlier value.
   */
  private static Map<BigInteger, String> createEvidenceMap(List<EvidenceType> evidenceList) {
    Map<BigInteger, String> evidenceMap = new HashMap<>();
    for (EvidenceType evidence : evidenceList) {
      List<String> evidenceStrings = new ArrayList<>();
      evidenceStrings.add(evidence.getType());

      SourceType source = evidence.getSource();
      if (source != null && source.getDbReference() != null) {
        DbReferenceType dbRef = source.getDbReference();
        evidenceStrings.add(dbRef.getType() + ":" + dbRef.getId());
      }
      evidenceMap.put(evidence.getKey(), StringUtils.join(evidenceStrings, '|'));
    }
    return evidenceMap;
  }

  /**
   * Builds a block headed "-!- " plus the upper-cased type and ": ", then a type-specific body,
   * then every free-text element, and wraps the result. A "function" comment with the text "Binds
   * X." and no evidence gives "-!- FUNCTION: " followed by "\nBinds X.". Types not listed in the
   * switch get only the header and their text.
   */
  private static String createCommentString(
      CommentType comment, Map<BigInteger, String> evidenceMap) {
    StringBuffer commentString = new StringBuffer("-!- " + comment.getType().toUpperCase());
    commentString.append(": ");
    switch (comment.getType()) {
      case "PTM":
      case "developmental stage":
      case "disruption phenotype":
      case "domain":
      case "function":
      case "subunit":
      case "similarity":
      case "tissue specificity":
      case "miscellaneous":
      case "induction":
      case "caution":
      case "pathway":
      case "toxic dose":
      case "activity regulation":
      case "biotechnology":
      case "polymorphism":
      case "pharmaceutical":
      // These types have no structured fields; their content comes solely from the text appended
      // after the switch.
      case "allergen":
        {
          break;
        }
      case "cofactor":
        // Each cofactor becomes a "Name=" line with its Xref and evidence appended. List.of
        // rejects null elements, so each cofactor must carry a db reference.
        for (CofactorType cofactor : comment.getCofactor()) {
          commentString.append("\nName=" + cofactor.getName());
          appendReferenceString(commentString, "; ", List.of(cofactor.getDbReference()));
          appendEvidenceString(commentString, " ", cofactor.getEvidence(), evidenceMap);
        }
        for (EvidencedStringType notes : comment.getText()) {
          commentString.append("\nNote=" + notes.getValue());
          appendEvidenceString(commentString, "; ", notes.getEvidence(), evidenceMap);
        }
        break;
      case "catalytic activity":
        {
          // The reaction element is dereferenced without a check, so a catalytic-activity comment
          // must contain one.
          ReactionType reaction = comment.getReaction();
          commentString.append("\nReaction=");
          commentString.append(reaction.getText());

          // Unlike the cofactor case, Xref and evidence go on their own lines here.
          appendReferenceString(commentString, "\n", reaction.getDbReference());

          appendEvidenceString(commentString, "\n", reaction.getEvidence(), evidenceMap);
          break;
        }
      case "subcellular location":
        {
          // Each location, orientation and topology value gets its own line with its evidence,
          // grouped per subcellular location in document order.
          for (SubcellularLocationType location : comment.getSubcellularLocation()) {
            for (EvidencedStringType subLocation : location.getLocation()) {
              commentString.append("\nLocation=" + subLocation.getValue());
              appendEvidenceString(commentString, "; ", subLocation.getEvidence(), evidenceMap);
            }

            for (EvidencedStringType orientation : location.getOrientation()) {
              commentString.append("\nOrientation=" + orientation.getValue());
              appendEvidenceString(commentString, "; ", orientation.getEvidence(), evidenceMap);
            }

            for (EvidencedStringType topology : location.getTopology()) {
              commentString.append("\nTopology=" + topology.getValue());
              appendEvidenceString(commentString, "; ", topology.getEvidence(), evidenceMap);
            }
          }
          break;
        }
      case "biophysicochemical properties":
        {
          // Either dependence may be absent; their texts are written as bare lines with no label.
          CommentType.PhDependence phDependence = comment.getPhDependence();

          if (phDependence != null) {
            for (EvidencedStringType text : phDependence.getText()) {
              commentString.append("\n" + text.getValue());
              appendEvidenceString(commentString, "; ", text.getEvidence(), evidenceMap);
            }
          }

          CommentType.TemperatureDependence temperatureDependence =
              comment.getTemperatureDependence();

          if (temperatureDependence != null) {
            for (EvidencedStringType text : temperatureDependence.getText()) {
              commentString.append("\n" + text.getValue());
              appendEvidenceString(commentString, "; ", text.getEvidence(), evidenceMap);
            }
          }
          break;
        }
      case "interaction":
        {
          // Interactants missing an id or a label are left out of the id list but still count in
          // the IntAct list. With interactants (P1, X, EBI-1) and (no label, EBI-2) and 3
          // experiments, the body is "\nP1:X; NbExp=3; IntAct=EBI-1, EBI-2;".
          List<String> ids = new ArrayList<>();
          for (InteractantType interactant : comment.getInteractant()) {
            if (interactant.getId() != null && interactant.getLabel() != null) {
              ids.add(interactant.getId() + ":" + interactant.getLabel());
            }
          }
          // The newline is written even when no interactant qualifies, so NbExp then starts its
          // own line after a leading "; ".
          commentString.append('\n');
          if (!ids.isEmpty()) {
            commentString.append(StringUtils.join(ids, ", "));
          }

          commentString.append("; NbExp=" + comment.getExperiments());
          commentString.append(
              "; IntAct="
                  + comment
                      .getInteractant()
                      .stream()
                      .map(InteractantType::getIntactId)
                      .collect(Collectors.joining(", ")));
          commentString.append(';');
          break;
        }
      case "disease":
        {
          // String concatenation prints missing name, acronym or description as "null". List.of
          // also requires the disease to have a db reference.
          CommentType.Disease disease = comment.getDisease();
          if (disease != null) {
            commentString.append("\nName=" + disease.getName());
            commentString.append("; Acronym=" + disease.getAcronym());
            commentString.append("; Description=" + disease.getDescription());

            appendReferenceString(commentString, "; ", List.of(disease.getDbReference()));
          }
          break;
        }
      case "sequence caution":
        {
          // With a conflicting sequence the line reads "Sequence=ID.VERSION; Type=...", otherwise
          // just "Type=...". The evidence comes from the comment itself, not from the conflict.
          CommentType.Conflict conflict = comment.getConflict();
          if (conflict != null) {
            CommentType.Conflict.Sequence sequence = conflict.getSequence();
            if (sequence != null) {
              commentString.append(
                  "\nSequence=" + sequence.getId() + "." + sequence.getVersion());
              commentString.append("; Type=" + conflict.getType());
            } else {
              commentString.append("\nType=" + conflict.getType());
            }
          }
          appendEvidenceString(commentString, "; ", comment.getEvidence(), evidenceMap);

          break;
        }
      case "RNA editing":
        {
          for (LocationType location : comment.getLocation()) {
            // The interval list returned by locationToInterval is printed in its toString form;
            // the fixed type "rna-editing" keeps bond handling out of the way.
            commentString.append(
                "\nModified positions=" + locationToInterval(location, "rna-editing"));

            if (location.getPosition() != null && location.getPosition().getEvidence() != null) {
              appendEvidenceString(
                  commentString, "; ", location.getPosition().getEvidence(), evidenceMap);
            }
            appendEvidence(comment.getText(), evidenceMap, commentString);
          }
          break;
        }
      case "alternative products":
        {
          // Event types are joined with a bare comma, no space.
          commentString.append(
              "\nEvent="
                  + comment.getEvent().stream().map(EventType::getType).collect(Collectors.joining(",")));

          for (IsoformType isoform : comment.getIsoform()) {
            commentString.append("\nName=" + isoform.getName());

            commentString.append("; IsoId=" + isoform.getId());

            // Falls back to the sequence type when no reference is given
            IsoformType.Sequence sequence = isoform.getSequence();
            commentString.append(
                "; Sequence="
                    + (Null.isEmpty(sequence.getRef()) ? sequence.getType() : sequence.getRef()));
          }

          break;
        }
      case "mass spectrometry":
        {
          // All three values are concatenated as they are, with the evidence placed on the
          // following line.
          commentString.append("\nMass=" + comment.getMass());
          commentString.append("; Mass_error=" + comment.getError());
          commentString.append("; Method=" + comment.getMethod());
          appendEvidenceString(commentString, "\n", comment.getEvidence(), evidenceMap);
          break;
        }
      case "online information":
        {
          // Each link adds a quoted URL entry after the name, in document order.
          commentString.append("\nName=" + comment.getName());
          for (CommentType.Link link : comment.getLink()) {
            commentString.append("; URL=\"" + link.getUri() + "\"");
          }

          break;
        }
    }
    // Runs for every comment type after its structured part, so free text always follows the
    // structured fields.
    if (comment.getText() != null) {
      appendEvidence(comment.getText(), evidenceMap, commentString);
    }
    // Wrapping happens once on the finished block, so the inserted newlines and long lines are
    // both handled by lineBreak.
    return lineBreak(commentString.toString());
  }

  /**
   * Writes each text on its own line, followed by that text's resolved evidence, if any.
   */
  private static void appendEvidence(
      List<EvidencedStringType> evidenceList,
      Map<BigInteger, String> evidenceMap,
      StringBuffer commentString) {
    for (EvidencedStringType evidence : evidenceList) {
      commentString.append("\n" + evidence.getValue());
      appendEvidenceString(commentString, "; ", evidence.getEvidence(), evidenceMap);
    }
  }

  /**
   * Renders the references as "type:id" joined with ", " inside "Xref=...;", prefixed by
   * startDelim. With a single reference of type DB and id 7 and the delimiter "\n", this appends
   * "\nXref=DB:7;". An empty list appends nothing, not even the delimiter.
   */
  private static void appendReferenceString(
      StringBuffer buffer, String startDelim, List<DbReferenceType> dbReference) {
    String references =
        dbReference.stream().map(t -> t.getType() + ":" + t.getId()).collect(Collectors.joining(", "));
    if (references.isEmpty()) {
      return;
    }
    buffer.append(startDelim + "Xref=" + references + ";");
  }

  /**
   * Resolves each key through evidenceMap and drops any key that has no entry. With keys [1, 2],
   * where only 1 maps to "T|PubMed:123", and the delimiter "; ", this appends ";
   * Evidence={T|PubMed:123};". If no key resolves, nothing is appended at all.
   */
  private static void appendEvidenceString(
      StringBuffer buffer,
      String startDelim,
      List<Integer> evidenceList,
      Map<BigInteger, String> evidenceMap) {
    List<String> evidenceStrList = new ArrayList<>();
    for (Integer evidence : evidenceList) {
      // Map keys come from the binding classes as BigInteger, so the Integer reference must be
      // converted before lookup.
      String evidenceValue = evidenceMap.get(BigInteger.valueOf(evidence));
      if (evidenceValue != null) {
        evidenceStrList.add(evidenceValue);
      }
    }

    if (evidenceStrList.isEmpty()) {
      return;
    }
    buffer.append(startDelim);
    buffer.append("Evidence={" + StringUtils.join(evidenceStrList, ", ") + "};");
  }

  /**
   * Author names from consortia and persons are kept in document order, joined with ", " and
   * wrapped. Db references are matched case-insensitively; the last doi, pubmed or medline id
   * wins, and other types are ignored. The constructor receives country, authors, title, journal,
   * medline, pubmed, null, institute and doi in that order.
   */
  private static Reference createReference(CitationType citation) {

    List<String> authors = new ArrayList<>();
    // The author list is dereferenced without a check, so every citation must have one.
    for (Object author : citation.getAuthorList().getConsortiumOrPerson()) {
      if (author instanceof ConsortiumType) {
        authors.add(((ConsortiumType) author).getName());
      } else if (author instanceof PersonType) {
        authors.add(((PersonType) author).getName());
      }
    }
    String doi = null;
    String pubmed = null;
    String medline = null;

    for (DbReferenceType reference : citation.getDbReference()) {
      String type = reference.getType();
      if ("doi".equalsIgnoreCase(type)) {
        doi = reference.getId();
      } else if ("pubmed".equalsIgnoreCase(type)) {
        pubmed = reference.getId();
      } else if ("medline".equalsIgnoreCase(type)) {
        medline = reference.getId();
      }
    }

    String journal = buildJournalString(citation);

    return new Reference(
        citation.getCountry(),
        lineBreak(StringUtils.join(authors, ", ")),
        citation.getTitle(),
        journal,
        medline,
        pubmed,
        null,
        citation.getInstitute(),
        doi);
  }

  /**
   * Returns null when the citation has no name. Pages and date are only added when a volume
   * exists. For name J, volume 12, pages 3 to 9 and date D, the result is "J 12:3-9(D)", with no
   * space before the parenthesis. A range needs both first and last pages.
   */
  private static String buildJournalString(CitationType citation) {
    String name = citation.getName();
    if (name == null) {
      return null;
    }

    StringBuilder journalString = new StringBuilder(name);
    if (citation.getVolume() != null) {
      journalString.append(' ');
      journalString.append(citation.getVolume());

      if (citation.getFirst() != null && citation.getLast() != null) {
        journalString.append(':');
        journalString.append(citation.getFirst());
        journalString.append('-');
        journalString.append(citation.getLast());
      }
      if (citation.getDate() != null) {
        journalString.append('(');
        journalString.append(citation.getDate());
        journalString.append(')');
      }
    }

    return journalString.toString();
  }

  /**
   * Builds the whole-sequence source feature from the entry length and organism data. Its region
   * starts at 0, matching the one-step shift of feature starts in locationToInterval.
   */
  private static Feature parseEntry(Entry entry) {
    SequenceType sequence = entry.getSequence();
    Region region = new Region(0, sequence.getLength());
    Feature sourceFeature = new Feature("source", region);
    sourceFeature.setType("source");

    List<OrganismNameType> organismName = entry.getOrganism().getName();
    if (!organismName.isEmpty()) {
      // The first name comes first, and each further name is added in parentheses, so "A b" and
      // "c" give "A b (c)" before the quotes are added.
      StringBuilder name = new StringBuilder(organismName.get(0).getValue());
      for (int i = 1; i < organismName.size(); i++) {
        name.append(" (");
        name.append(organismName.get(i).getValue());
        name.append(')');
      }

      sourceFeature.addAnnotation("organism", "\"" + name.toString() + "\"");
    }

    // Only references whose type is exactly "NCBI Taxonomy" are kept; each one becomes a quoted
    // "taxon:ID" db_xref, so several can appear.
    for (DbReferenceType dbRef : entry.getOrganism().getDbReference()) {
      if ("NCBI Taxonomy".equals(dbRef.getType())) {
        sourceFeature.addAnnotation("db_xref", "\"taxon:" + dbRef.getId() + "\"");
      }
    }
    return sourceFeature;
  }

  /**
   * Unmarshals the whole document into the Uniprot root. The cast assumes the root element maps to
   * that class. XMLStreamException is wrapped so callers handle only JAXBException, which parse
   * turns into a ParseException.
   */
  static Uniprot parseFile(Reader reader) throws JAXBException, IOException {
    // DTDs and external entities are disabled for untrusted input
    XMLInputFactory inputFactory = XMLInputFactory.newFactory();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    // Concurrent calls queue on the shared unmarshaller, so only one document is unmarshalled at a
    // time.
    synchronized (JAXB_UNMARSHALLER) {
      try {
        return (Uniprot) JAXB_UNMARSHALLER.unmarshal(inputFactory.createXMLStreamReader(reader));
      } catch (XMLStreamException e) {
        throw new JAXBException(e);
      }
    }
  }

  /**
   * Converts one feature element into a Feature whose region comes from locationToInterval. It
   * adds the description as "note", one "evidence" annotation per resolved key, and the id. The
   * note must be added before setFeatureType runs, because that method reads the note to choose
   * names.
   */
  static Feature parseLocationFeatureType(
      FeatureType feature, Map<BigInteger, String> evidenceMap) {
    LocationType location = feature.getLocation();
    String featType = feature.getType();
    List<Interval> intervals = locationToInterval(location, featType);

    Feature parsedFeature = new Feature(featType, new Region(intervals));

    if (feature.getDescription() != null) {
      parsedFeature.addAnnotation("note", feature.getDescription());
    }

    for (Integer evidence : feature.getEvidence()) {
      String evidenceValue = evidenceMap.get(BigInteger.valueOf(evidence));
      if (evidenceValue != null) {
        parsedFeature.addAnnotation("evidence", evidenceValue);
      }
    }

    if (feature.getId() != null) {
      parsedFeature.addAnnotation("id", feature.getId());
    }

    // Setting the raw UniProt type first means types with no case in setFeatureType keep that
    // string as their type.
    parsedFeature.setType(featType);
    setFeatureType(parsedFeature, featType);
    return parsedFeature;
  }

  /**
   * A single position sets both ends to the same point; otherwise begin and end come from
   * createPosition. When one end is missing, it becomes an open position at the other end's value,
   * and a location with neither end yields null. The start moves back one step while the end
   * stays, so a range 5..10 becomes a simple interval 4..10 and a single position 7 becomes 6..7.
   */
  private static List<Interval> locationToInterval(LocationType location, String featType) {
    PointPosition pos1 = null;
    PointPosition pos2 = null;
    if (location.getPosition() != null) {
      int position = location.getPosition().getPosition().intValue();
      pos1 = SimplePosition.valueOf(position);
      pos2 = SimplePosition.valueOf(position);
    } else {
      pos1 = createPosition(location.getBegin());
      pos2 = createPosition(location.getEnd());
    }
    if (pos1 == null && pos2 == null) {
      return null;
    }
    if (pos1 == null) {
      pos1 = OpenPosition.valueOf(pos2.getMin());
    }

    if (pos2 == null) {
      pos2 = OpenPosition.valueOf(pos1.getMin());
    }
    // UniProt positions are 1-based; the start is moved one step back
    Position pos1Shifted = pos1.getMovedPosition(-1);

    List<Interval> intervals = new ArrayList<>();
    // When both ends are 0, a between-interval is used, so the start is not shifted below zero.
    if (pos1.getMin() == 0 && pos2.getMin() == 0) {
      intervals.add(new BetweenInterval(pos1, pos2, Region.STRAND_PLUS));
    } else if (featType.equalsIgnoreCase("disulfide bond")
        || featType.equalsIgnoreCase("cross-link")) {
      if (pos1.getMin() == pos2.getMin()) {
        intervals.add(new BondInterval(pos1Shifted, pos1, Region.STRAND_PLUS));
      } else {
        intervals.add(new BondInterval(pos1Shifted, pos1, Region.STRAND_PLUS));
        intervals.add(new BondInterval(pos2.getMovedPosition(-1), pos2, Region.STRAND_PLUS));
      }
    } else {
      intervals.add(new SimpleInterval(pos1Shifted, pos2, Region.STRAND_PLUS));
    }
    return intervals;
  }

  /**
   * Null or "certain" status gives an exact position, while "less than", "greater than" and
   * "uncertain" all give the same open position, so the direction is not kept. "unknown" and any
   * other status return null, which locationToInterval fills from the other end.
   */
  private static PointPosition createPosition(PositionType pos) {
    if (pos == null) {
      return null;
    }
    String status = pos.getStatus();
    if (status == null || "certain".equals(status)) {
      return SimplePosition.valueOf(pos.getPosition().intValue());
    } else if ("less than".equals(status) || "greater than".equals(status)) {
      return OpenPosition.valueOf(pos.getPosition().intValue());
    } else if ("uncertain".equals(status)) {
      return OpenPosition.valueOf(pos.getPosition().intValue());
    } else if ("unknown".equals(status)) {
      return null;
    }
    return null;
  }

  /**
   * Maps UniProt type strings, matched exactly and case-sensitively, to FeatureTypes constants and
   * display names. Many names fall back to the note, or else to feature.getType() read after that
   * case's setType call. Unlisted types keep their type and name unchanged.
   */
  static void setFeatureType(Feature feature, String type) {
    String note = (String) feature.getFirstAnnotation("note");

    switch (type) {
      case "non-terminal residue":
        feature.setType(FeatureTypes.NOT_TERMINAL);
        feature.setName("Not terminal");
        break;
      case "repeat":
        feature.setType(FeatureTypes.REPEAT_REGION);
        feature.setName("Repeat");
        break;
      case "disulfide bond":
        feature.setType(FeatureTypes.DISULFIDE_BOND);
        feature.setName("Disulfid");
        break;
      case "splice variant":
        feature.setType(FeatureTypes.ALTERNATIVE_SPLICING);
        feature.setName("Splicing variants");
        break;
      case "transmembrane region":
        feature.setType(FeatureTypes.TRANSMEMBRANE);
        feature.setName("Transmembrane");
        break;
      case "mutagenesis site":
        feature.setType(FeatureTypes.MUTAGENIZED_SITE);
        feature.setName("Exp. mutation");
        break;
      case "signal peptide":
        feature.setType(FeatureTypes.SIGNAL_PEPTIDE);
        feature.setName("Signal peptide");
        break;
      case "non-standard amino acid":
        // Only the type changes here; the name keeps whatever the Feature already had.
        feature.setType("Non-standard amino acid");
        break;
      case "sequence variant":
        feature.setType(FeatureTypes.VARIATION);
        feature.setName("Variant");
        break;
      case "turn":
        feature.setType(FeatureTypes.TURN);
        feature.setName("TURN");
        break;
      case "unsure residue":
        feature.setType(FeatureTypes.UNSURE);
        feature.setName("Unsure");
        break;
      case "helix":
        feature.setType(FeatureTypes.ALPHA_HELIX);
        feature.setName("Helix");
        break;
      case "site":
        feature.setType(FeatureTypes.OTHER_SITE);
        feature.setName("SITE");
        break;
      case "metal ion-binding site":
        feature.setType(FeatureTypes.METAL_BINDING_SITE);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "calcium-binding region":
        feature.setType(FeatureTypes.CALCIUM_BINDING);
        feature.setName("calcium-binding");
        break;
      case "initiator methionine":
        feature.setType(FeatureTypes.INITIAL_METHIONINE);
        feature.setName("initiator methionine");
        break;
      case "short sequence motif":
        feature.setType(FeatureTypes.POLYA_SIGNAL);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "region of interest":
        feature.setType(FeatureTypes.REGION);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "intramembrane region":
        feature.setType("Intramembrane");
        feature.setName("Intramembrane");
        break;
      case "chain":
        feature.setType(FeatureTypes.CHAIN);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "propeptide":
        feature.setType(FeatureTypes.PROPEPTIDE);
        feature.setName("PROPEP");
        break;
      case "DNA-binding region":
        feature.setType(FeatureTypes.DNA_BINDING_SITE);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "modified residue":
        feature.setType(FeatureTypes.MODIFIED_SITE);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "zinc finger region":
        feature.setType(FeatureTypes.ZINC_FINGER);
        feature.setName("Zinc finger");
        break;
      case "glycosylation site":
        feature.setType(FeatureTypes.GLYCOSYLATION_SITE);
        // Without a note the name is "Glycosylation " with a trailing space; with the note
        // N-linked it is "Glycosylation N-linked".
        feature.setName("Glycosylation " + (note != null ? note : ""));
        break;
      case "coiled-coil region":
        feature.setType(FeatureTypes.COILED_COIL);
        feature.setName("coiled-coil");
        break;
      case "strand":
        feature.setType(FeatureTypes.BETA_STRAND);
        feature.setName("Strand");
        break;
      case "peptide":
        feature.setType(FeatureTypes.PEPTIDE);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "cross-link":
        feature.setType(FeatureTypes.CROSS_LINK);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "transit peptide":
        feature.setType(FeatureTypes.TRANSIT_PEPTIDE);
        // A note gets a suffix here, so a note M gives "M transit"; the same pattern adds "
        // binding" in the nucleotide case below.
        feature.setName(note != null ? note + " transit" : feature.getType());
        break;
      case "nucleotide phosphate-binding region":
        feature.setType(FeatureTypes.NP_BINDING);
        feature.setName(note != null ? note + " binding" : feature.getType());
        break;
      case "compositionally biased region":
        feature.setType(FeatureTypes.COMPOSITIONAL_BIAS);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "non-consecutive residues":
        feature.setType(FeatureTypes.NON_CONSECUTIVE);
        feature.setName("Non-consecutive residues");
        break;
      case "topological domain":
        // The note prefix is tested ignoring case, so "Extracellular" and "Cytoplasmic" map to
        // their constants. Any other note, or no note, gives UNSURE.
        if (note == null) {
          feature.setType(FeatureTypes.UNSURE);
          feature.setName(feature.getType());
        } else if (note.toLowerCase().startsWith("extracellular")) {
          feature.setType(FeatureTypes.EXTRACELLULAR_);
          feature.setName(note);
        } else if (note.toLowerCase().startsWith("cytoplasmic")) {
          feature.setType(FeatureTypes.CYTOPLASMIC);
          feature.setName(note);
        } else {
          feature.setType(FeatureTypes.UNSURE);
          feature.setName(note);
        }
        break;
      case "binding site":
        feature.setType(FeatureTypes.BINDING_SITE);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "sequence conflict":
        feature.setType(FeatureTypes.CONFLICT);
        feature.setName("conflict");
        break;
      case "domain":
        feature.setType(FeatureTypes.DOMAIN);
        feature.setName(note != null ? note : feature.getType());
        break;
      case "active site":
        feature.setType(FeatureTypes.ACTIVE_SITE);
        feature.setName("Active site");
        break;
    }
  }

  /**
   * Splits the text into lines of at most MAX_LINE_WIDTH using StringTools.lineBreak and rejoins
   * them with '\n'.
   */
  static String lineBreak(String str) {
    return StringUtils.join(StringTools.lineBreak(str, MAX_LINE_WIDTH), '\n');
  }
}
