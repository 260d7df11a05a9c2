/*
 * Builds the data behind an expression browser from a list of expression tracks, optional
 * statistical comparisons, an optional annotation table and a metadata table. A single extract()
 * call takes the feature list (names, chromosomes, regions and one chosen identifier) from the
 * first track's tags. It also fills case-insensitive indexes that map names and database
 * identifiers to feature positions. Comparison values, annotation columns and per-track counts are
 * then stored in arrays by tag order, so position j stands for feature j. The annotation table is
 * joined through its recognised id column whose values match the most distinct index entries, and
 * the results are read through the getters afterwards.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import static java.util.Collections.emptyList;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ChromosomeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.RegionTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The lists and maps here only grow, so extract() appends to whatever an earlier call left. The
 * getters return empty collections until extract() has run with at least one track.
 */
final class ExpressionBrowserBuilder {
  
  /**
   * Used only to create the inner ExpressionTrackInfoImpl objects, which need an enclosing
   * instance.
   */
  private final ExpressionBrowserImpl owner;
  
  /**
   * Expression data. Nothing is extracted if it is empty.
   */
  private final List<ExpressionData> expressionData;
  
  /** Metadata table to be associated with the expression tracks. May be empty. */
  private final MetadataTable metadataTable;
  
  /** May be Empty */
  private final List<StatisticalComparison> comparisons;
  
  /**
   * Null when no tabular was given; annotation extraction is then skipped and takes no share of
   * the progress steps.
   */
  private final ClcTableModel tableModel;
  
  /**
   * Receives one status line naming the annotation column that was matched and how many features
   * it annotated.
   */
  private final AlgoMessenger messenger;
  
  /**
   * Parent progress; extract() splits it into child activities by the number of units of work.
   */
  private final Activity activity;
  
  //
  // Expression track features
  //
  
  private final IdentifierIndex nameIndex = new IdentifierIndex("Expression Track column 'Name'");
  /**
   * Like nameIndex, each index maps an upper-cased identifier to the positions of all features
   * that carry it. The name index is filled after the features are read, the others while tags are
   * read, and goIndex only for features with no recognised database identifier.
   */
  private final IdentifierIndex geneNameIndex = new IdentifierIndex("Expression Track column 'Gene name'");
  private final IdentifierIndex ensemblTranscriptIndex = new IdentifierIndex("ensembl transcript identifiers");
  private final IdentifierIndex ensemblGeneIndex = new IdentifierIndex("ensembl gene identifiers");
  private final IdentifierIndex refseqIndex = new IdentifierIndex("refseq identifiers");
  private final IdentifierIndex entrezIndex = new IdentifierIndex("entrez identifiers");
  private final IdentifierIndex hugoIndex = new IdentifierIndex("hugo identifiers");
  private final IdentifierIndex goIndex = new IdentifierIndex("GO identifiers");
  /**
   * Order matters: matchAnnotationColumn keeps a candidate only when it scores strictly higher, so
   * on a tie the earlier index in this list, and the earlier table column, wins.
   */
  private final List<IdentifierIndex> indexes = Arrays.asList(nameIndex, geneNameIndex, ensemblTranscriptIndex, ensemblGeneIndex, refseqIndex, entrezIndex, hugoIndex, goIndex);
  
  /**
   * The position of a name in this list is the feature index used by every other per-feature list,
   * array and index.
   */
  private List<String> featureNames = new ArrayList<>();
  // TODO: optimize storage for both chromosome and region - the current implementation may cause excessive storage of redundant objects.
  private List<Chromosome> chromosomes = new ArrayList<>();
  /**
   * Parallel to featureNames; one entry is appended per tag of the first track.
   */
  private List<Region> regions = new ArrayList<>();
  /**
   * One entry per feature: the preferred database identifier if any, else the GO identifier, else
   * the feature name, the last two under the key "Identifier".
   */
  private List<ClcKeyValue> identifiers = new ArrayList<>();
  /**
   * One entry per comparison, in the order the comparisons were given.
   */
  private List<ExpressionBrowserImpl.StatisticalComparisonInfoImpl> comparisonResults = new ArrayList<>();
  /**
   * Column name to a list with one slot per feature, in table column order; slots for unmatched
   * features stay null.
   */
  private Map<String, List<Object>> annotationValues = new LinkedHashMap<>();
  /**
   * Number when every value of the column is null or a Number, String otherwise.
   */
  private Map<String, Class<?>> annotationTypes = new LinkedHashMap<>();
  /**
   * Set only when an annotation table is present and a column matched.
   */
  private String matchedColumnName;
  
  // TODO: do we want ExpressionView in the interface?
  private ExpressionView.View view = ExpressionView.View.DEFAULT;
  
  //
  // expression track data
  //
  
  private List<ExpressionBrowserImpl.ExpressionTrackInfoImpl> rows = new ArrayList<>();
  
  /**
   * Only stores references and the table model; all work happens in extract().
   */
  public ExpressionBrowserBuilder(ExpressionBrowserImpl owner, List<ExpressionData> expressionData, MetadataTable metadataTable, List<StatisticalComparison> comparisons, Tabular tabular, AlgoMessenger messenger, Activity activity) {
    this.owner = owner;
    this.expressionData = expressionData;
    this.metadataTable = metadataTable;
    this.comparisons = comparisons;
    this.tableModel = tabular != null ? tabular.getTableModel() : null;
    this.messenger = messenger;
    this.activity = activity;
  }

  /**
   * Progress is split into equal units: one for features, one per comparison, one per track and
   * one for annotations when a table exists. For example, 3 tracks, 2 comparisons and a table give
   * steps = 7, so features get 1/7, comparisons 2/7, expression 3/7 and annotations 1/7.
   */
  public void extract() throws AlgoWarningException, InterruptedException {
    // With no tracks nothing is extracted, and view keeps its default.
    if(expressionData.isEmpty()) return;

    int steps = 1 + expressionData.size() + comparisons.size() + (tableModel != null ? 1 : 0);
    Activity featureActivity = activity.getChildActivity(1.0 / steps);
    Activity comparisonActivity = activity.getChildActivity((double) comparisons.size() / steps);
    Activity annotationActivity;
    Activity expressionActivity = activity.getChildActivity((double) expressionData.size() / steps);

    activity.checkStop();

    activity.setCurrentActivity("Extracting feature information");
    
    // Only the first track defines the features; other tracks and the comparisons are read by tag
    // position against this list.
    ExpressionData firstExpressionData = expressionData.get(0);
    
    try {
      view = ExpressionView.View.valueOfName(firstExpressionData.getView());
      
      extractFeatures(firstExpressionData);
      featureActivity.setProgress(1);
      // Must follow extractFeatures, because the name index is built from the completed
      // featureNames list.
      indexFeatureNames();
      
      if(!comparisons.isEmpty()) {
        activity.checkStop();
        activity.setCurrentActivity("Extracting statistical comparison values");
        extractComparisons(comparisonActivity);
      }
    }
    catch(AlgoWarningException e) {
      throw asWarning(e);
    }
    // Marked complete even when there were no comparisons, so its share of the progress is still
    // counted.
    comparisonActivity.setProgress(1);
    
    if(tableModel != null) {
      // Created only here, so a missing table does not reserve a share of progress.
      annotationActivity = activity.getChildActivity(1.0 / steps);
      activity.checkStop();
      activity.setCurrentActivity("Extracting annotations");
      // May throw when no id column matches; expression values are then not extracted.
      extractAnnotations();
      annotationActivity.setProgress(1);
    }
    
    activity.checkStop();
    activity.setCurrentActivity("Extracting expression values");
    extractExpressionValues(expressionActivity);
  }
  
  /**
   * The counter i advances once per tag, so it is the feature index passed to the identifier
   * indexes.
   */
  private void extractFeatures(ExpressionData expressionData) {
    int i = 0;
    Iterator<?> tagIterator = expressionData.asTagProvider().getTagIterator();
    while(tagIterator.hasNext()) {
      Tag tag = (Tag) tagIterator.next();
      final String featureName = tag.getName();
      final Chromosome chromosome = tag.getValue(ChromosomeTagPropertyEnum.CHROMOSOME);
      final Region region = tag.getValue(RegionTagPropertyEnum.REGION);
      
      featureNames.add(featureName);
      chromosomes.add(chromosome);
      regions.add(region);
      
      // Fallback chain: a database identifier first; only when none is found is the GO identifier
      // tried, and the feature name is used last.
      ClcKeyValue clcKeyValue = extractAnnotation(tag, i);
      if(clcKeyValue == null) {
        String goIdentifier = extractGoIdentifier(tag, i);
        if(goIdentifier == null) {
          goIdentifier = featureName;
        }
        clcKeyValue = new ClcKeyValue("Identifier", goIdentifier);
      }
      identifiers.add(clcKeyValue);
      
      ++i;
    }
  }
  
  /**
   * Reads the tag's annotation list, which is empty when absent. Every "Gene name" value is
   * indexed, but for each database kind only the first recognised annotation is kept and indexed;
   * later ones of that kind are ignored.
   */
  private ClcKeyValue extractAnnotation(Tag tag, int fi) {
    List<ClcKeyValue> annotations = tag.getValue(AnnotationTagPropertyEnum.ANNOTATIONS, emptyList());
    
    ClcKeyValue idRefSeq = null;
    ClcKeyValue idEnsemblTranscript = null;
    ClcKeyValue idEnsemblGene = null;
    ClcKeyValue idEntrez = null;
    ClcKeyValue idHugo = null;
    
    for(ClcKeyValue annotation : annotations) {
      if(annotation.getKey().equals("Gene name")) {
        // All gene names of a feature are indexed, not just the first.
        geneNameIndex.add((String) annotation.getValue(), fi);
      }
      
      Pair<DatabaseIdentifierTagPropertyEnum, String> tuple = DatabaseIdentifierTagPropertyTools.identify(annotation);
      // Annotations that are not recognised as database identifiers are skipped here, after the
      // gene name check.
      if(tuple == null) continue;
      
      final String value = tuple.getRight();
      
      switch(tuple.getLeft()) {
        case ENSEMBL:
          String key = (String) annotation.getKey();
          // This database kind is split by key: only "transcript_id" and "gene_id" are used, and
          // any other key of this kind is ignored.
          if(key.equals("transcript_id") && idEnsemblTranscript == null) {
            idEnsemblTranscript = translateKey(annotation);
            ensemblTranscriptIndex.add(value, fi);
          }
          else if(key.equals("gene_id") && idEnsemblGene == null){
            idEnsemblGene = translateKey(annotation);
            ensemblGeneIndex.add(value, fi);
          }
          break;
        case REFSEQ:
          if(idRefSeq == null) {
            idRefSeq = translateKey(annotation);
            refseqIndex.add(value, fi);
          }
          break;
        case ENTREZ:
          if(idEntrez == null) {
            idEntrez = translateKey(annotation);
            entrezIndex.add(value, fi);
          }
          break;
        case HUGO:
          if(idHugo == null) {
            idHugo = translateKey(annotation);
            hugoIndex.add(value, fi);
          }
          break;
        default:
          break;
      }
    }
    
    // Preference order is RefSeq, transcript, gene, Entrez, HUGO; for example a tag with only
    // Entrez and HUGO entries yields the Entrez one.
    return firstNonNull(idRefSeq, idEnsemblTranscript, idEnsemblGene, idEntrez, idHugo);
  }
  
  /**
   * Returns the GO identifier and indexes it for this feature, or returns null when the tag has
   * none.
   */
  private String extractGoIdentifier(Tag tag, int fi) {
    String hasGoTag = tag.getValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER);
    if (hasGoTag != null) {
      goIndex.add(hasGoTag, fi);
      return hasGoTag;
    }
    return null;
  }
  
  @SafeVarargs
  private static <T> T firstNonNull(T... valueArray) {
    for(T value : valueArray) {
      if(value != null) return value;
    }
    return null;
  }
  
  /**
   * Builds a new pair with the translated key and the same value; the given annotation is left
   * unchanged.
   */
  private static final ClcKeyValue translateKey(ClcKeyValue key) {
    String translatedKey = DatabaseIdentifierTagPropertyTools.translateFromBrownieKey(key.getKey());
    return new ClcKeyValue(translatedKey, key.getValue());
  }
  
  /**
   * Each feature name is indexed under its own position, so duplicate names map to several
   * positions.
   */
  private void indexFeatureNames() {
    IntStream.range(0, featureNames.size())
    .forEach(index -> nameIndex.add(featureNames.get(index), index));
  }
  
  /**
   * Each comparison's tags must come in the same order as the first track's and be no more
   * numerous than the features. Properties a tag lacks become NaN, and slots past the last tag
   * stay 0.
   */
  private void extractComparisons(Activity activity) {
    for(StatisticalComparison comparison : comparisons) {
      int i = 0;
      
      double[] maxMeans = new double[featureNames.size()];
      double[] foldChanges = new double[featureNames.size()];
      double[] log2FoldChanges = new double[featureNames.size()];
      double[] pValues = new double[featureNames.size()];
      double[] fdrPValues = new double[featureNames.size()];
      double[] bonferroniPValues = new double[featureNames.size()];
      
      Iterator<?> tagIterator = comparison.asTagProvider().getTagIterator();
      while(tagIterator.hasNext()) {
        Tag tag = (Tag) tagIterator.next();
        maxMeans[i] = tag.getValue(IntensityTagPropertyEnum.MAX_GROUP_MEANS, Double.NaN);
        foldChanges[i] = tag.getValue(EffectSizeTagPropertyEnum.FOLD_CHANGE, Double.NaN);
        log2FoldChanges[i] = tag.getValue(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE, Double.NaN);
        pValues[i] = tag.getValue(PValueTagPropertyEnum.P_VALUE, Double.NaN);
        fdrPValues[i] = tag.getValue(PValueTagPropertyEnum.FDR_CORRECTED, Double.NaN);
        bonferroniPValues[i] = tag.getValue(PValueTagPropertyEnum.BONFERRONI_CORRECTED, Double.NaN);
        
        ++i;
      }
      
      // The six arrays are stored per comparison together with its name.
      comparisonResults.add(new ExpressionBrowserImpl.StatisticalComparisonInfoImpl(comparison.getName(), maxMeans, foldChanges, log2FoldChanges, pValues, fdrPValues, bonferroniPValues));
    }
  }
  
  /**
   * The id column is chosen first, which may throw; then every column not on the ignore list,
   * including the matched id column itself, becomes an annotation column.
   */
  private void extractAnnotations() throws AlgoWarningException {
    MapOfLists<Integer, Integer> annotationFeatureIndexMap = matchAnnotationColumn();
    
    for(int i = 0; i < tableModel.getColumnCount(); ++i) {
      String columnName = tableModel.getColumnName(i);
      
      try {
        if(isAnnotationColumn(columnName)) {
          addAnnotationColumn(columnName, i, annotationFeatureIndexMap);
        }
      } catch (AlgoWarningException e) {
        throw asWarning(e);
      }
    }    
  }
  
  /**
   * Find the column in the annotation table that has the highest number of ids
   * that matches either the name of the features in the experiment browser or
   * the ids extracted from their annotations.
   * 
   * @return the row indices in the annotation table that matches the strings in
   *         the identifier index.
   * @throws AlgoWarningException
   *           If no column in the annotation table stand out as a good
   *           candidate.
   */
  private MapOfLists<Integer, Integer> matchAnnotationColumn() throws AlgoWarningException {
    // Starting at zero means a column must match at least one distinct value to be chosen.
    int bestMatchCount = 0;
    int bestMatchIndex = -1;
    String bestMatchType = null;
    MapOfLists<Integer, Integer> annotationFeatureIndexMap = null;
    
    for(int i = 0; i < tableModel.getColumnCount(); ++i) {
      // check if column name matches something that we know about.
      try {
        // Only columns whose upper-cased name is in idColumnNames are compared against the
        // indexes.
        if(!isIdColumn(tableModel.getColumnName(i))) continue;
      } catch (AlgoWarningException e) {
        throw asWarning(e);
      }
      
      // Every id column is scored against every index, and the single best pair of column and
      // index is kept.
      for(IdentifierIndex index : indexes) {
        Pair<Integer, MapOfLists<Integer, Integer>> mapTuple = matchColumn(index, i);
        int count = mapTuple.getLeft();
        MapOfLists<Integer, Integer> map = mapTuple.getRight();
        if(count > bestMatchCount) {
          bestMatchCount = count;
          bestMatchIndex = i;
          bestMatchType = index.getDescription();
          annotationFeatureIndexMap = map;
        }
      }
    }
    
   
    try {
      // Reached when no column had a recognised id name or none of their values matched any index.
      if(bestMatchIndex == -1) {
        throw new AlgoWarningException("The annotation table does not contain an id column that matches any of the names or the identifiers of the features in the expression tracks.");
      }
    } catch (AlgoWarningException e) {
      throw asWarning(e);
    }
    
    matchedColumnName = tableModel.getColumnName(bestMatchIndex);
    // Counts distinct feature positions, which can differ from the match count: one gene name
    // shared by three features gives a match count of 1 but three annotated features.
    int numberOfAnnotatedFeatures = countAnnotatedFeatures(annotationFeatureIndexMap);
    messenger.postStatus(String.format("Annotation table column '%s' matched to %s: %d "+StringTools.getCountedForm(numberOfAnnotatedFeatures, "feature")+" annotated.", matchedColumnName, bestMatchType, numberOfAnnotatedFeatures));
    
    return annotationFeatureIndexMap;
  }
  
  /**
   * Case-insensitive, since the list holds upper-cased names.
   */
  private boolean isIdColumn(String columnName) {
    return idColumnNames.contains(columnName.toUpperCase());
  }
  
  /**
   * Examine the contents of the column. For each item in the column, look for
   * something in the index that matches and return the list of indices of
   * matches.
   * 
   * @param index
   *          index of possible ids to match.
   * @param column
   *          column to look for matches in.
   * @return the rows where the items matched, and the feature indices where we
   *         got a match, along with the number of distinct matching values.
   */
  private Pair<Integer, MapOfLists<Integer, Integer>> matchColumn(IdentifierIndex index, int column) {
    // Null cells are skipped, and cells are looked up by their upper-cased string form. Distinct
    // matches are counted on the raw cell objects, so cells "abc" and "ABC" that hit the same key
    // count as two.
    MapOfLists<Integer, Integer> map = MapOfLists.createEmpty();
    Set<Object> distinctMatches = new HashSet<>();
    
    for(int r = 0; r < tableModel.getRowCount(); ++r) {
      final int row = r;
      final Object value = tableModel.getValueAt(r, column);
      if(value == null) continue;

      List<Integer> featureIndices = index.lookup(value);
      if(!featureIndices.isEmpty())  {
        map.put(row, featureIndices);
        distinctMatches.add(value);
      }
    }
    return Pair.of(distinctMatches.size(), map);
  }
  
  /**
   * Collects every feature position reached by any matched row and counts each position once.
   */
  private int countAnnotatedFeatures(MapOfLists<Integer, Integer> map) {
    Set<Integer> matchedFeatureIndices = new HashSet<>();
    map.forEach(entry -> matchedFeatureIndices.addAll(entry.getValue()));
    return matchedFeatureIndices.size();
  }
  
  /**
   * Any column not on the ignore list counts, compared case-insensitively.
   */
  private boolean isAnnotationColumn(String columnName) {
    return !ignoredColumnNames.contains(columnName.toUpperCase());
  }

  /**
   * A row matched to several features copies its cell to each of them, and a feature matched by
   * several rows gets their values merged by appendValue.
   */
  private void addAnnotationColumn(String columnName, int ci, MapOfLists<Integer, Integer> annotationFeatureIndexMap) {
    // TODO handle putatively numeric columns
    List<Object> values = createColumn(featureNames.size());
    annotationValues.put(columnName, values);
    
    for(int r = 0; r < tableModel.getRowCount(); ++r) {
      final int row = r;
      final Object value = tableModel.getValueAt(r, ci);
      
      // Rows that matched no feature in the chosen column contribute nothing.
      if(!annotationFeatureIndexMap.asMap().containsKey(row)) continue;
      
      for(Integer i : annotationFeatureIndexMap.get(row)) {
        appendValue(values, i, value);
      }
    }
    
    // determine type
    // TODO this is a simple solution
    if(values.stream().allMatch(value -> value == null || value instanceof Number)) {
      annotationTypes.put(columnName, Number.class);
    }
    else {
      annotationTypes.put(columnName, String.class);
    }
  }
  
  private List<Object> createColumn(int size) {
    // nCopies gives an immutable list, so it is copied into an ArrayList so that slots can be set
    // later.
    return new ArrayList<Object>(Collections.nCopies(size, null));
  }
  
  /**
   * Concatenate the current value in the {@code i}th slot in {@code values}
   * with the new value that was extracted and set the result in the same slot
   * in {@code values}.
   */
  private void appendValue(List<Object> values, int i, Object newValue) {
    // Example with values "A", "A", "B", "A" for one slot: null becomes "A", the repeat keeps "A",
    // then "A, B", then "A, B, A", because only the whole current text is compared with the new
    // value.
    Object oldValue = values.get(i);
    Object combinedValue;
    if(oldValue == null) {
      combinedValue = newValue;
    }
    else if(oldValue.equals(newValue)) {
      combinedValue = oldValue;
    }
    else {
      combinedValue = oldValue + ", " + newValue;
    }
    values.set(i, combinedValue);
  }
  
  /**
   * For track i, counts and RPKM values are placed by tag position, with NaN for a missing
   * property; totalRpkm is therefore NaN when any tag lacks RPKM.
   */
  private void extractExpressionValues(Activity activity) {
    for(int i = 0; i < expressionData.size(); ++i) {
      ExpressionData expressionData = this.expressionData.get(i);
      String expressionTrackName = expressionData.getName();
      double[] totalCounts = new double[featureNames.size()];
      double[] rpkms = new double[featureNames.size()];
      double totalRpkm = 0;

      int j = 0;
      Iterator<?> tagIterator = expressionData.asTagProvider().getTagIterator();
      while(tagIterator.hasNext()) {
        Tag tag = (Tag) tagIterator.next();
        double totalCount = tag.getValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, Double.NaN);
        double rpkm = tag.getValue(ExpressionDataTagPropertyEnum.RPKM, Double.NaN);
        totalCounts[j] = totalCount;
        rpkms[j] = rpkm;
        totalRpkm += rpkm;
        ++j;
      }
      
      Map<ExpressionBrowserImpl.MetadataGroupImpl, ExpressionBrowser.MetadataValue> metadataMap = new LinkedHashMap<>();
      
      // Metadata rows are paired with tracks by position: row i describes track i.
      MetadataRow metadataRow = metadataTable.rows().get(i);
      for(MetadataColumn column : metadataTable.columns()) {
        // Each metadata column becomes a group key holding this row's value for it.
        ExpressionBrowser.MetadataValue metadataValue = ExpressionBrowserImpl.MetadataValueImpl.fromNullableName(metadataRow.stringAt(column));
        metadataMap.put(new ExpressionBrowserImpl.MetadataGroupImpl(column.name()), metadataValue);
      }
      
      // Uses the owner as enclosing instance, since ExpressionTrackInfoImpl is an inner class.
      rows.add(owner.new ExpressionTrackInfoImpl(expressionTrackName, totalCounts, rpkms, totalRpkm, metadataMap));
      
      activity.setProgress(i + 1, this.expressionData.size());
    }
  }
  
  /**
   * The getters return the builder's own lists and maps, not copies.
   */
  public List<String> getFeatureNames() {
    return featureNames;
  }

  public List<Chromosome> getChromosomes() {
    return chromosomes;
  }

  public List<Region> getRegions() {
    return regions;
  }

  public List<ClcKeyValue> getIdentifiers() {
    return identifiers;
  }

  public List<ExpressionBrowserImpl.StatisticalComparisonInfoImpl> getComparisonResults() {
    return comparisonResults;
  }

  public Map<String, List<Object>> getAnnotationValues() {
    return annotationValues;
  }

  public Map<String, Class<?>> getAnnotationTypes() {
    return annotationTypes;
  }

  public String getMatchedColumnName() {
    return matchedColumnName;
  }

  public ExpressionView.View getView() {
    return view;
  }

  public List<ExpressionBrowserImpl.ExpressionTrackInfoImpl> getRows() {
    return rows;
  }
  
  /**
   * Case-insensitive map from identifier to feature positions; each list keeps positions in the
   * order they were added, and adding the same pair twice stores the position twice.
   */
  private static class IdentifierIndex implements Described {
    private final TreeMap<String, List<Integer>> index = new TreeMap<>();
    private final String description;
    
    public IdentifierIndex(String description) {
      this.description = description;
    }

    /**
     * only handle case-insensitive indices
     */
    public void add(String key, Integer value) {
      // Keys are upper-cased here and in lookup with the same method, so both sides match
      // regardless of case.
      key = key.toUpperCase();
      List<Integer> list = index.get(key);
      if(list == null) {
        list = new ArrayList<>();
        index.put(key, list);
      }
      list.add(value);
    }
    
    /**
     * only handle case insensitive lookups
     */
    public List<Integer> lookup(Object o) {
      // Returns the stored list itself when found and an immutable empty list otherwise, so
      // callers must not modify the result.
      List<Integer> matches = index.get(o.toString().toUpperCase());
      if(matches != null) {
        return matches;
      }
      else {
        return emptyList();
      }
    }
    
    @Override
    public String toString() {
      return index.toString();
    }

    @Override
    public String getDescription() {
      return description;
    }
  }
  
  /**
   * Stored upper-cased so isIdColumn can compare against an upper-cased column name.
   */
  final static private List<String> idColumnNames = Arrays.asList(
      "Name".toUpperCase(),
      "Identifier".toUpperCase(),
      "Feature ID".toUpperCase(), // whole genome DS
      "Probe Set ID".toUpperCase(),
      "ProbeID".toUpperCase(),
      "Probe_Id".toUpperCase(),
      "transcript_cluster_id".toUpperCase(), // HuEX
      "Gene symbol".toUpperCase(),
      "GeneSymbol".toUpperCase(),
      "Entrez gene".toUpperCase(), 
      "Gene name".toUpperCase(), // from expression browser
      "GeneName".toUpperCase(),
      "Gene ID".toUpperCase(),
      "EntrezGeneID".toUpperCase(),
      "Entrez_Gene_ID".toUpperCase(),
      "Symbol".toUpperCase(),
      "Transcript ID".toUpperCase(),
      "Transcript ID(Array Design)".toUpperCase(),
      "Transcript".toUpperCase(),
      "RefSeq transcript ID".toUpperCase(),
      "Ensembl".toUpperCase(),
      "EnsemblID".toUpperCase(),
      "RefSeq_ID".toUpperCase(),
      "FlyBase".toUpperCase(),
      "WormBase".toUpperCase(),
      "MGI name".toUpperCase(),
      "RGD name".toUpperCase(),
      "Accession".toUpperCase(),
      "SGD accession number".toUpperCase(),
      "Primary accession".toUpperCase(),
      "PrimaryAccession".toUpperCase(),
      "RefSeq accession".toUpperCase(),
      "RefSeqAccession".toUpperCase(),
      "GenBank accession".toUpperCase(),
      "Genbank identifier".toUpperCase(),
      "Gid".toUpperCase(),
      "GI".toUpperCase());
  
  /**
   * Columns named here are left out of the annotations; isAnnotationColumn compares them
   * upper-cased.
   */
  final static private List<String> ignoredColumnNames = Arrays.asList(
      "Species name".toUpperCase(),
      "Species".toUpperCase(), // whole genome DS
      "Species Scientific Name".toUpperCase(),
      "Gene chip array".toUpperCase(),
      "GeneChip Array".toUpperCase(),
      "Annotation date".toUpperCase(),
      "Sequence type".toUpperCase(),
      "Sequence source".toUpperCase(),
      "Archival UniGene cluster".toUpperCase(),
      "Genome version".toUpperCase(),
      "Alignments".toUpperCase(),
      "Chromosomal location".toUpperCase(),
      "UniGene cluster type".toUpperCase(),
      "Genomic coordinates".toUpperCase(), // whole genome DS
      "GenomicCoordinates".toUpperCase(),
      "Search key".toUpperCase(),
      "Search_key".toUpperCase(), // Illumina
      "Probe type".toUpperCase(),
      "Type".toUpperCase(), // Illumina
      "Probe_Type".toUpperCase(),
      "Crosshyb type".toUpperCase(),
      "crosshyb_type".toUpperCase(),
      "Start".toUpperCase(),
      "Probe_Start".toUpperCase(),
      "Stop".toUpperCase(),
      "Source".toUpperCase(),
      "Source reference id".toUpperCase(),
      "Source_Reference_ID".toUpperCase(),
      "Illumina Gene".toUpperCase(),
      "ILMN_Gene".toUpperCase(), // Illumina
      "Array adress id".toUpperCase(),
      "Array_Address_Id".toUpperCase());
  
  /**
   * Returns the given warning itself, so callers rethrow the same instance.
   */
  private static AlgoWarningException asWarning(AlgoWarningException warning) {
    return warning;
  }
  
}
