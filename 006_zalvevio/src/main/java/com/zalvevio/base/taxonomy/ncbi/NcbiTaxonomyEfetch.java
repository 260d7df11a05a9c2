package com.zalvevio.base.taxonomy.ncbi;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyDatabase;
import com.zalvevio.api.clc.search.ncbi.NcbiDatabase;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryBuilder;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.api.clc.search.ncbi.NcbiTool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;

public class NcbiTaxonomyEfetch {

  /**
   * Maximum number of unique taxids sent in one efetch request.
   */
  private static final int NCBI_BATCH_SIZE = 5_000;
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, NcbiTaxonomyEfetch.class);

  private final int retryWaitInMillis;

  public NcbiTaxonomyEfetch() {
    // By default, failed attempts are retried after 10 s.
    this(10_000);
  }

  /**
   * @param retryWaitInMillis time to sleep in milliseconds between failed attempts
   */
  public NcbiTaxonomyEfetch(int retryWaitInMillis) {
    this.retryWaitInMillis = retryWaitInMillis;
  }

  /**
   * @return taxonomy data for given taxonIds (incl. parents up to root), an empty database if taxonIds empty
   * 
   * @throws AlgoException if unknown error
   * @throws InterruptedException if activity stopped prematurely
   * @throws NcbiQueryException if query errors
   */
  public NcbiTaxonomyDatabase getTaxonomyFor(Collection<Integer> taxonIds, Activity activity)
      throws AlgoException, InterruptedException, NcbiQueryException {
    final NcbiTaxonomyDatabaseImpl db = new NcbiTaxonomyDatabaseImpl();

    LOGGER.info("Fetching taxonomy for {} taxids", taxonIds.size());

    addToDb(db, taxonIds, activity);

    return db;
  }

  /**
   * @return efetch data for the given taxids (not including parent taxonomies).
   * 
   * @throws AlgoWarningException if the download still fails after the retries
   */
  InputStream runEfetch(Collection<Integer> taxonIds) throws AlgoWarningException, NcbiQueryException {
    if (Null.isEmpty(taxonIds))
      throw new IllegalArgumentException("No taxon Ids were specified");

    LOGGER.info("Fetching batch for {} taxids", taxonIds.size());

    Exception exception = null;

    // There are three attempts, with a wait before the second and the third. The exception is
    // always set when retry > 0, because the loop only goes on after a catch has stored it.
    for (int retry = 0; retry <= 2; ++retry) {
      if (0 < retry) {
        try {
          LOGGER.info("Exception occurred in query builder: '{}'. Retrying in '{}' milliseconds", exception.getMessage(), retryWaitInMillis);
          // An interrupt during this wait is swallowed and the next attempt starts at once.
          Thread.sleep(retryWaitInMillis);
        } catch (InterruptedException e) {
          // ignore, might be pointless if sleep was interrupted, but at least we tried
        }
      }
      try {
        return new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.TAXONOMY).param("id", taxonIds.toArray()).finish();
      } catch (NcbiQueryException e) {
        // Query errors are reported immediately without retrying.
        throw e;
      } catch (Exception ex) {
        exception = ex;
      }
    }
    throw new AlgoWarningException("Error when downloading. Try again later.", exception);
  }

  /**
   * @throws AlgoWarningException if the download still fails after the retries
   * @throws InterruptedException if activity stopped prematurely
   * @throws NcbiQueryException if query errors
   */
  void addToDb(NcbiTaxonomyDatabaseImpl db, Collection<Integer> taxonIds, Activity activity)
      throws AlgoWarningException, InterruptedException, NcbiQueryException {

    if (Null.isEmpty(taxonIds)) {
      activity.setProgress(1.0);
      return;
    }

    // Duplicates are dropped before batching, keeping first-occurrence order, so no id is
    // requested twice and the batch count follows the unique ids.
    final List<Integer> uniqueTaxonIds = taxonIds.stream().distinct().collect(Collectors.toList());
    batches:
    for (int batchStart = 0; batchStart < uniqueTaxonIds.size(); batchStart += NCBI_BATCH_SIZE) {
      // The denominator is padded by one batch, so progress stays below 1.0 until the end.
      // Example: 12,000 ids report 0, 5,000 and 10,000 out of 17,000, then 1.0.
      activity.setProgress(batchStart, uniqueTaxonIds.size() + NCBI_BATCH_SIZE);
      // Checked before each batch, so a stop request ends the run between downloads, never during
      // a batch.
      activity.checkStop();

      // sublist's end index is exclusive
      List<Integer> batchIds = uniqueTaxonIds.subList(batchStart, Math.min(batchStart + NCBI_BATCH_SIZE, uniqueTaxonIds.size()));

      // Retry on exceptions other than NcbiQueryException; give up after the last retry.
      Exception exception = null;

      for (int retry = 0; retry <= 2; ++retry) {
        if (0 < retry) {
          try {
            LOGGER.info("Exception occurred for addToDb: '{}'. Retrying in '{}' milliseconds", exception.getMessage(), retryWaitInMillis);
            Thread.sleep(retryWaitInMillis);
          } catch (InterruptedException e) {
            // ignore, might be pointless if sleep was interrupted, but at least we tried
          }
        }
        // runEfetch has its own three attempts, so one batch can trigger up to nine downloads. A
        // parse failure is also retried here, by downloading the batch again.
        try (InputStream expStream = new BufferedInputStream(runEfetch(batchIds))) {
          addToDb(db, expStream);
          // Skips the final throw below and moves on to the next batch.
          continue batches;
        } catch (NcbiQueryException e) {
          // Query errors are reported immediately without retrying.
          throw e;
        } catch (Exception ex1) {
          exception = ex1;
        }
      }
      // abort if exception wasn't fixed by retries
      throw new AlgoWarningException("Error when downloading. Try again later.", exception);
    }

    // Reached only when every batch was downloaded and parsed.
    activity.setProgress(1.0);
  }

  /**
   * Variant of addToDb that unmarshals the stream with DTD support enabled, so the DTD is processed. External entities
   * and external DTD subsets are not loaded.
   */
  void addToDbAndCheckDtd(NcbiTaxonomyDatabaseImpl db, InputStream expStream) throws JAXBException {

    final JAXBContext jaxbContext = JAXBContext.newInstance(new Class<?>[] { TaxaSet.class });
    final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
    final TaxaSet taxaSet;
    try {
      taxaSet = (TaxaSet) jaxbUnmarshaller.unmarshal(dtdSupportingReader(expStream));
    } catch (XMLStreamException e) {
      throw new JAXBException(e);
    }

    // The list stays null when the document has no Taxon elements.
    if (taxaSet.taxa != null)
      for (Taxon taxon : taxaSet.taxa)
        updateTaxon(db, taxon);
  }

  /**
   * Read the incoming stream and add the parsed taxa to DB.
   *
   * @throws JAXBException if XML parsing failed
   * @throws XMLStreamException if the XML reader could not be created
   */
  void addToDb(NcbiTaxonomyDatabaseImpl db, InputStream expStream) throws JAXBException, XMLStreamException {

    JAXBContext jc = JAXBContext.newInstance(TaxaSet.class);
    Unmarshaller jaxbUnmarshaller = jc.createUnmarshaller();
    // The reader is configured with DTD processing turned off.
    TaxaSet taxaSet = (TaxaSet) jaxbUnmarshaller.unmarshal(dtdIgnoringReader(expStream));

    if (taxaSet.taxa != null)
      for (Taxon taxon : taxaSet.taxa)
        updateTaxon(db, taxon);
  }

  // Creates a stream reader that accepts a DTD but does not load external entities or DTD subsets.
  private XMLStreamReader dtdSupportingReader(InputStream expStream) throws XMLStreamException {
    XMLInputFactory xif = XMLInputFactory.newInstance();
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, true);
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    // Every external reference resolves to an empty stream, so nothing is fetched while the DTD is
    // processed.
    xif.setXMLResolver((publicId, systemId, baseUri, namespace) -> new ByteArrayInputStream(new byte[0]));
    return xif.createXMLStreamReader(expStream);
  }

  // Creates a stream reader with DTD support turned off.
  XMLStreamReader dtdIgnoringReader(InputStream expStream)
      throws XMLStreamException {
    XMLInputFactory xif = XMLInputFactory.newInstance();
    xif.setProperty("javax.xml.stream.supportDTD", false);
    XMLStreamReader xmlReader = xif.createXMLStreamReader(expStream);
    return xmlReader;
  }

  void updateTaxon(NcbiTaxonomyDatabaseImpl db, Taxon taxon) {
    // The lineage list is taken as ordered from the root downwards, so its first entry gets -1.
    // Example: lineage 1, 10, 20 for taxon 30 links 1 to -1, 10 to 1, 20 to 10 and 30 to 20.
    int parentTaxonId = -1; // Root has a -1 parent
    if (taxon.lineageEx != null && !Null.isEmpty(taxon.lineageEx.lineage)) {
      for (Taxon tl : taxon.lineageEx.lineage) {
        updateTaxonInner(db, tl, parentTaxonId);
        // Chain for next iteration.
        parentTaxonId = tl.taxId;
      }
    }
    // After the lineages are added, process the node itself.
    updateTaxonInner(db, taxon, parentTaxonId);

    if (taxon.otherNames != null) {
      final OtherNames otherNames = taxon.otherNames;
      // Add all the List<String> data first.
      for (List<String> field : CreateList.of(otherNames.equivalentNames, otherNames.synonyms, otherNames.commonNames, otherNames.genbankSynonyms)) {
        if (!Null.isEmpty(field))
          for (String synonym : field)
            if (!Null.isEmpty(synonym))
              db.addOtherName(taxon.taxId, synonym);
      }
      // Add complex OtherName data next.
      if (!Null.isEmpty(taxon.otherNames.names))
        for (OtherName on : taxon.otherNames.names)
          if (!Null.isEmpty(on.dispName))
            db.addOtherName(taxon.taxId, on.dispName);
    }

    // Update Aka information
    if (taxon.akaTaxIds != null && !Null.isEmpty(taxon.akaTaxIds.taxIds))
      for (int akaTaxId : taxon.akaTaxIds.taxIds)
        // Map each alternative taxid to this taxon
        db.setAkaTaxonomyId(akaTaxId, taxon.taxId);
  }

  /**
   * The parent is overwritten on every call, so the latest lineage seen decides a node's parent.
   * The rank is replaced when the new one is non-empty, while the first name stored is kept.
   */
  private void updateTaxonInner(NcbiTaxonomyDatabaseImpl db, Taxon taxon, int parentTaxonId) {
    // Always do the node hookup
    db.setParentTaxonomyId(taxon.taxId, parentTaxonId);

    // Update rank, only if its set.
    if (!Null.isEmpty(taxon.rank))
      db.setRank(taxon.taxId, taxon.rank);

    // Set name, only if the taxon has none yet
    if (!Null.isEmpty(taxon.scientificName))
      db.setScientificNameIfMissing(taxon.taxId, taxon.scientificName);
  }

  // JAXB mapping of the efetch taxonomy XML.

  @XmlRootElement(name = "TaxaSet")
  static class TaxaSet {
    @XmlElement(name = "Taxon")
    List<Taxon> taxa;
  }

  public static class Taxon {
    @XmlElement(name = "TaxId", required = true)
    int taxId;
    @XmlElement(name = "ScientificName", required = true)
    String scientificName;
    @XmlElement(name = "OtherNames")
    OtherNames otherNames;
    @XmlElement(name = "Rank")
    String rank;
    @XmlElement(name = "LineageEx")
    Lineage lineageEx;
    @XmlElement(name = "AkaTaxIds")
    AkaTaxIds akaTaxIds;
  }

  public static class Lineage {
    @XmlElement(name = "Taxon")
    List<Taxon> lineage;
  }

  public static class OtherNames {
    @XmlElement(name = "EquivalentName")
    List<String> equivalentNames;
    @XmlElement(name = "Synonym")
    List<String> synonyms;
    @XmlElement(name = "CommonName")
    List<String> commonNames;
    @XmlElement(name = "GenbankSynonym")
    List<String> genbankSynonyms;

    @XmlElement(name = "Name")
    List<OtherName> names;
  }

  public static class OtherName {
    @XmlElement(name = "ClassCDE", required = true)
    String classCde;
    @XmlElement(name = "DispName", required = true)
    String dispName;
    @XmlElement(name = "UniqueName")
    String uniqueName;
  }

  public static class AkaTaxIds {
    @XmlElement(name = "TaxId")
    List<Integer> taxIds;
  }
}
