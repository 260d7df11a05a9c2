/*
 * Builds a gene-to-GO-term table from an annotation array and runs GO term enrichment tests on it.
 * The constructor reads the array once, keeping each feature ID and, when allowed, each synonym
 * and database ID as a gene name tied to its GO terms, and collecting term descriptions. Callers
 * then call setGenesInUniverse and setGenesInSubset, which map each term to indexes of matching
 * genes, and then runTest, which fills the p-value map. createTable (which runs the test itself if
 * needed) and the addGOInfo methods read that shared state, so both gene sets must be given before
 * any of them.
 */
package com.zalvevio.genomics.base.gis.enrichment.go;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.api.clc.util.GeneOntologyDB;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.gis.go.GoType;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.HyperGTestsOnAnnotsAlgo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class GoTermAnalysis {

    /**
     * Annotation keys written by addGOInfo; the p-value key holds raw test results, not corrected
     * ones.
     */
    public static final String   P_VALUES                         = "P-values";
    public static final String   FDR_CORRECTED_P_VALUES           = "FDR p-value";
    public static final String   BONFERRONI_CORRECTED_P_VALUES    = "Bonferroni";
    public static final String   GENE_NAMES_WITH_GO_TERM_KEY      = "Overlapping gene names w/ GO-term";
    public static final String   GO_TERM_KEY                      = "GO-terms";
    public static final String   GO_TERM_DESCRIPTIONS_KEY         = "GO-terms descriptions";
    private static final Pattern GO_FILE_SPLIT_TERMS              = Pattern.compile("\\((?!.*\\(.*:)"); //only split if '(' is last in string and if earlier occurance doesnt have kategory
    private static final Pattern GO_FILE_IEA                      = Pattern.compile("\\[IEA\\]");
    /**
     * Column positions in the rows built by createTable; they follow the order of the header names
     * given to the table builder there.
     */
    public static final int      CATEGORY_LINK_COLUMN_INDEX       = 0;
    public static final int      DESCRIPTION_COLUMN_INDEX         = 1;
    public static final int      UNIVERSE_GENE_COUNT_COLUMN_INDEX = 2;
    public static final int      UNIVERSE_GENES_COLUMN_INDEX      = 3;
    public static final int      SAMPLE_GENE_COUNT_COLUMN_INDEX   = 4;
    public static final int      SAMPLE_GENES_COLUMN_INDEX        = 5;
    public static final int      P_VALUE_COLUMN_INDEX             = 6;
    public static final int      FDR_CONNECTED_COLUMN_INDEX       = 7;
    public static final int      BONFERRONI_CONNECTED_COLUMN_INDEX= 8;

    /**
     * Joins gene names inside one table cell.
     */
    public static final String   GENES_SEPARATOR                  = ", ";    
    
    
    /**
     * Annotation column whose GO terms are read; it is matched by comparing its name to
     * goType.toString().
     */
    private final GoType         goType;
    private final boolean        allowSynonyms;
    private final boolean        ieaFilter;
    private final boolean        ignoreCase;

    /**
     * Gene name, upper-cased when ignoreCase is set, to its GO term set; all names read from one
     * row share one set object.
     */
    private final Map<String, Set<String>> totalGeneNameVsGoTerms;
    /**
     * Maps each stored key back to the spelling it had when read, so tables show the original
     * case; a later duplicate replaces the spelling.
     */
    private final HashMap<String, String> totalGeneNamesCaseInsensitiveMap;
    /**
     * GO term to description, preloaded from GeneOntologyDB and then overwritten by any
     * description parsed from the array.
     */
    private final Map<String, String>      goTermVsDescription;
    /**
     * Position of each gene key, so the per-term lists can hold integers; built once after import,
     * so its order is the map's iteration order.
     */
    private final List<String> geneNameIndex;

    // data between universe and overlap need to be reset if they change
    private Map<String, List<Integer>> universeMapGoTermsVsGeneNames      = null;
    /**
     * Number of genes given to setGenesInUniverse that have GO annotations; the hypergeometric
     * test uses it as the population size.
     */
    private int                               universSize;
    /**
     * Number of distinct subset genes with GO annotations, used as the sample size of the test.
     */
    private int                               sublistSize;
    /**
     * GO term to indexes of subset genes carrying that term; rebuilt on each setGenesInSubset
     * call.
     */
    private Map<String, List<Integer>> subsetMapGoTermsVsGeneNamesIndex    = null;

    /**
     * GO term to hypergeometric p-value; stays null until runTest, and addGOInfo reads it without
     * checking.
     */
    private Map<String, Double>            hyperGtests                    = null;

    /**
     * Keeps the bubble message about duplicates to one per instance, while each duplicate still
     * gets its own status line.
     */
    private boolean                        messagePostedAlready           = false;

    /**
     * Descriptions from the array are parsed after the database names are loaded, so file text
     * wins for a term found in both.
     */
    public GoTermAnalysis(AnnotationArray annotationArray, GoType goType, boolean allowSynonyms, boolean ieaFilter, boolean ignoreCase, Handler handler) {
        this.goType = goType;
        this.allowSynonyms = allowSynonyms;
        this.ieaFilter = ieaFilter;
        this.ignoreCase = ignoreCase;
        totalGeneNamesCaseInsensitiveMap = new HashMap<>();
        totalGeneNameVsGoTerms = new HashMap<>();
        goTermVsDescription = new HashMap<>();
        goTermVsDescription.putAll(GeneOntologyDB.getNames()); //initialize with database descriptions
        annotationArray.increaseUsage();
        // Import runs between increaseUsage and decreaseUsage calls on the array.
        importAndParseGoFile(annotationArray, handler);
        annotationArray.decreaseUsage();
        // Must follow the import, since the index is a snapshot of the keys present at this point.
        this.geneNameIndex = populategeneNameIndexMap(totalGeneNameVsGoTerms);
    }
    
    /**
     * Overloads without a handler use NullHandler, so duplicate messages are dropped; those
     * without ignoreCase use true.
     */
    public GoTermAnalysis(AnnotationArray annotationArray, GoType goType, boolean allowSynonyms, boolean ieaFilter, boolean ignoreCase) {
        this(annotationArray, goType, allowSynonyms, ieaFilter, ignoreCase, NullHandler.INSTANCE);
    }

    public GoTermAnalysis(AnnotationArray annotationArray, GoType goType, boolean allowSynonyms, boolean ieaFilter, Handler handler) {
        this(annotationArray, goType, allowSynonyms, ieaFilter, true, handler);
    }

    public GoTermAnalysis(AnnotationArray annotationArray, GoType goType, boolean allowSynonyms, boolean ieaFilter) {
        this(annotationArray, goType, allowSynonyms, ieaFilter, true, NullHandler.INSTANCE);
    }

    public int getUniversSize() {
        return universSize;
    }

    public int getSublistSize() {
        return sublistSize;
    }

    // /////
    // Importing GO-file
    // /////

    private final void importAndParseGoFile(AnnotationArray annotationArray, Handler handler) {

        // Finds column positions by name; a column that is absent keeps -1 and its data is skipped
        // for every row. The database ID and synonym columns are looked up only when allowSynonyms
        // is set.
        List<AnnotationColumnEnum> columnEnums = annotationArray.getColumnEnums();
        int colIndexFeatureId = -1;
        int colIndexDbId = -1;
        int colIndexSynonymsId = -1;
        int colIndexGoTermsId = -1;
        int counter = 0;
        for (AnnotationColumnEnum columnEnum : columnEnums) {
            String colName = columnEnum.getName();
            if (colName.equals(ExpressionAnnotationColumnEnum.PROBE_ID.toString())) {
                colIndexFeatureId = counter;
            }

            if (allowSynonyms) {
                if (colName.equals(ExpressionAnnotationColumnEnum.DATABASE_ID.toString())) {
                    colIndexDbId = counter;
                }
                if (colName.equals(ExpressionAnnotationColumnEnum.SYNONYMS.toString())) {
                    colIndexSynonymsId = counter;
                }
            }

            if (columnEnum.getName().equals(goType.toString())) {
                colIndexGoTermsId = counter;
            }

            counter++;
        }
        ClcTableModel tableModel = annotationArray.getTableModel();
        String featureId = "";
        List<String> synonyms = new ArrayList<>();
        List<String> dbIdentifiers = new ArrayList<>();
        Set<String> goTerms = null;

        // Each row with GO terms maps its feature ID, each synonym and each database ID to the
        // same term set. A row with no GO column value records nothing. Without a GO column, no
        // genes are recorded at all.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (colIndexFeatureId != -1) {
                // Without a probe ID column, featureId stays the empty string for every row.
                featureId = String.valueOf(tableModel.getValueAt(i, colIndexFeatureId));
            }

            if (colIndexDbId != -1) {
                dbIdentifiers = parseDbIdentifiers(String.valueOf(tableModel.getValueAt(i, colIndexDbId)));
            }

            if (colIndexSynonymsId != -1) {
                synonyms = parseSynonyms(String.valueOf(tableModel.getValueAt(i, colIndexSynonymsId)));
            }

            if (colIndexGoTermsId != -1) {
                goTerms = parseGoTerms(String.valueOf(tableModel.getValueAt(i, colIndexGoTermsId)), ieaFilter);
                if (goTerms != null) {
                    // The set from includeAncestors replaces the parsed set, and that returned set
                    // is what every name in the row maps to.
                    goTerms = GeneOntologyDB.includeAncestors(goTerms);
                }
            }

            if (goTerms != null) {
                processSynonym(featureId, goTerms, handler);
                if (colIndexSynonymsId != -1) {
                    for (String s : synonyms) {
                        processSynonym(s, goTerms, handler);
                    }
                }
                if (colIndexDbId != -1) {
                    for (String s : dbIdentifiers) {
                        processSynonym(s, goTerms, handler);
                    }
                }
            }

            // Resetting goTerms ensures a row whose GO cell is unreadable cannot reuse the
            // previous row's terms.
            synonyms.clear();
            dbIdentifiers.clear();
            goTerms = null;
        }
    }

    /**
     * Upper-cases the key when ignoreCase is set, so "Tp53" and "TP53" fall on the same entry and
     * the later row replaces the earlier one.
     */
    private void processSynonym(String synonym, Set<String> goTerms, Handler handler) {
        String synonymWithCase = this.ignoreCase ? synonym.toUpperCase() : synonym;
        // Must run before the put below, or containsKey would always find the name just added.
        checkDuplicate(synonymWithCase, handler);
        totalGeneNameVsGoTerms.put(synonymWithCase, goTerms);
        totalGeneNamesCaseInsensitiveMap.put(synonymWithCase, synonym);
    }

    private void checkDuplicate(String featureIdWithCase, Handler handler) {
        // Called for every name from every row, so a name that reappears as a synonym in another
        // row also counts as a duplicate.
        if (totalGeneNameVsGoTerms.containsKey(featureIdWithCase)) {
            if (!messagePostedAlready) {
                handler.postMessageWithBubble("Duplicate feature names were found.");
                messagePostedAlready = true;
            }
            handler.postMessageWithoutBubble("Duplicate found: " + featureIdWithCase + ". Only the last instance of each duplicate will be used.");
        }
    }

    /**
     * Splits a comma-separated cell and trims each part, so "A, B" gives ["A", "B"].
     */
    private static final List<String> parseDbIdentifiers(String dbIdentifiers) {
        List<String> result = new ArrayList<String>();
        final String[] splitDb = StringTools.split(dbIdentifiers, ',');
        for (String s : splitDb) {
            result.add(s.trim());
        }
        return result;
    }

    /**
     * Same as parseDbIdentifiers but splits on '|'.
     */
    private static final List<String> parseSynonyms(String synonyms) {
        List<String> result = new ArrayList<String>();
        final String[] splitSyn = StringTools.split(synonyms, '|');
        for (String s : splitSyn) {
            result.add(s.trim());
        }
        return result;
    }

        /**
         * Parses entries split on "///", each as term, then "//", then description, adding terms
         * to the set and descriptions to goTermVsDescription. Returns null for an empty cell, or
         * when the IEA filter drops every entry.
         */
        private final Set<String> parseGoTerms(String goTerms, boolean ieaFilter) {
        if (goTerms.equals("")) {
            return null;
        }
        final String splitEntry = "//";
        final String splitCats = "///";
        Set<String> resultSet = null;
        // Splitting on "///" first keeps the "//" inside each entry for the second split.
        String[] goCats = goTerms.split(splitCats);
        for (String category : goCats) {
            String[] singleEntry = category.split(splitEntry);

            String trimmedGoTerm = singleEntry[0].trim();
            // An entry with no "//" part stores this placeholder, which replaces any name
            // preloaded from the database.
            String goTermName = "- No description available -";
            if (singleEntry.length > 1) {
                // For " cell cycle (traceable author statement)", the '(' has no later '(' so the
                // text splits into " cell cycle " and "traceable author statement)". The
                // description is the first part and the rest is evidence text.
                String[] splittedDescription = GO_FILE_SPLIT_TERMS.split(singleEntry[1]);
                if (splittedDescription.length > 1) {
                    // The IEA filter only sees entries whose description was split; a skipped
                    // entry adds neither its term nor its description.
                    if (ieaFilter && GO_FILE_IEA.matcher(splittedDescription[1]).find()) {
                        continue;
                    }
                    goTermName = splittedDescription[0].trim();
                } else if (splittedDescription.length == 1) {
                    goTermName = singleEntry[1].trim();
                }
            }
            if (resultSet == null) {
                resultSet = new HashSet<String>();
            }
            resultSet.add(trimmedGoTerm);
            if (!goTermName.isEmpty()) {
                goTermVsDescription.put(trimmedGoTerm, goTermName);
            }
        }
        return resultSet;
    }

    // /////
    // defining subset
    // /////

    public final void setGenesInSubset(Set<String> bagOfGenes) {

        Set<String> genesInOverlap = new HashSet<String>(bagOfGenes.size());
        for (String s : bagOfGenes) {
            genesInOverlap.add(this.ignoreCase ? s.trim().toUpperCase() : s.trim());
        }

        // Replaces any earlier subset; the universe map and the p-values from a previous runTest
        // are left unchanged.
        subsetMapGoTermsVsGeneNamesIndex = new HashMap<String, List<Integer>>();
        sublistSize = 0;

        for (String gene : genesInOverlap) {
            if (!totalGeneNameVsGoTerms.containsKey(gene))
                continue;

            Set<String> set = totalGeneNameVsGoTerms.get(gene);
            if (set != null) {
                for (String goTerm : set) {
                    List<Integer> list = subsetMapGoTermsVsGeneNamesIndex.get(goTerm);
                    if (list == null) {
                        // indexOf scans the index list, so each lookup is linear in the number of
                        // annotated genes.
                        subsetMapGoTermsVsGeneNamesIndex.put(goTerm, CreateList.of(geneNameIndex.indexOf(gene)));
                    } else {
                        list.add(geneNameIndex.indexOf(gene));
                    }
                }
            }
            sublistSize++;
        }
    }

    /**
     * Copies the map keys in iteration order; keys are unique, so each gene has exactly one
     * position.
     */
    private static final List<String> populategeneNameIndexMap(Map<String, Set<String>> map) {
        List<String> geneNameIndex = new ArrayList<String>();
        for (Entry<String, Set<String>> entry : map.entrySet()) {
        	geneNameIndex.add(entry.getKey());
        }
        return geneNameIndex;
    }

    private final String getGeneNameFromIndex(Integer i) {
        return this.geneNameIndex.get(i);
    }

    /**
     * Turns gene indexes into a sorted string of original spellings joined by ", ", skipping empty
     * names. An empty list gives "".
     */
    private String formatListOfGeneIndicies(List<Integer> list) {
        List<String> tempList = new ArrayList<String>(list.size());
        for (Integer i : list) {
            String geneNameFromIndex = getGeneNameFromIndex(i);

            // Keys are upper-cased when ignoreCase is set, so the case map restores the spelling
            // shown to users.
            tempList.add(this.totalGeneNamesCaseInsensitiveMap.containsKey(geneNameFromIndex) ? this.totalGeneNamesCaseInsensitiveMap.get(geneNameFromIndex) : geneNameFromIndex);
        }
        Collections.sort(tempList);

        StringBuilder sb = null;

        for (String s : tempList) {
            if (sb == null) {
                sb = new StringBuilder(tempList.size());
                if (!s.equals("")) {
                    sb.append(s);
                }
            } else {
                if (!s.equals("")) {
                    sb.append(GENES_SEPARATOR);
                    sb.append(s);
                }
            }
        }
        return sb != null ? sb.toString() : "";
    }

    /**
     * Builds one row per tested GO term, ordered by ascending p-value, with gene counts, names and
     * corrected p-values. Runs the test itself only when no results exist yet, so the gene sets
     * must already be set.
     */
    public GeneralClcTabular createTable(String headerText) {
        if (this.hyperGtests == null) {
            runTest();
        }

        // Copying into a TreeMap orders terms by key, and the sort on value that follows keeps
        // that order among equal p-values. This makes the row order repeatable.
        Map<String, Double> tempMap = new TreeMap<String, Double>(this.hyperGtests);

        Stream<Entry<String, Double>> sorted = tempMap.entrySet().stream().sorted(Entry.comparingByValue());

        GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder("GO-enrichment", headerText, new String[] { "GO term", "Description", "Detected Genes", "Detected Genes (Names)", "DE Genes", "DE Genes (Names)", "P-values", FDR_CORRECTED_P_VALUES, BONFERRONI_CORRECTED_P_VALUES },
                new boolean[] { true, true, true, false, true, false, true, true, true },
                new String[] { "GO term identifier", "GO term description", "Number of detected genes in GO term", "Names of detected genes in GO term", "Number of differentially expressed detected genes in GO term", "Names of differentially expressed detected genes in GO term", "P-value from hypergeometric test", "FDR-corrected p-value", "Bonferroni-corrected p-value" });
        QualifierRecognizer goQualifierRecognizer = QualifierRecognizer.getGoQualifierRecognizer();

        // pValues is filled in ascending order, so index i of each corrected array belongs to the
        // i-th row below.
        double[] pValues = new double[tempMap.size()];

        Iterator<Entry<String, Double>> iterator = sorted.iterator();
        List<Entry<String, Double>> sortedList = new ArrayList<Entry<String, Double>>();
        {
            int i = 0;
            while (iterator.hasNext()) {
                Entry<String, Double> entry = iterator.next();
                pValues[i++] = entry.getValue();
                sortedList.add(entry);
            }
        }
        // Both corrections get the full array at once; for three p-values 0.01, 0.02, 0.04,
        // Bonferroni multiplies each by 3.
        double[] fdrCorrected = PValueCorrector.getFdrValues(pValues);
        double[] bonferroniCorrected = PValueCorrector.getBonferroniValues(pValues);

        iterator = sortedList.iterator();
        {
            int i = 0;
            while (iterator.hasNext()) {
                Entry<String, Double> entry = iterator.next();
                Serializable[] s = new Serializable[9];
                String goTerm = entry.getKey();

                List<Integer> universeGeneNames = this.universeMapGoTermsVsGeneNames.get(goTerm);

                List<Integer> overlapGeneNames = this.subsetMapGoTermsVsGeneNamesIndex.get(goTerm);
                s[CATEGORY_LINK_COLUMN_INDEX] = new HtmlString("<html>" + HtmlTools.getHyperlink(goQualifierRecognizer.getUrl(goTerm), goTerm) + "</html>");
                s[DESCRIPTION_COLUMN_INDEX] = goTermVsDescription.containsKey(goTerm) ? goTermVsDescription.get(goTerm) : "";
                s[UNIVERSE_GENE_COUNT_COLUMN_INDEX] = universeGeneNames.size();
                s[UNIVERSE_GENES_COLUMN_INDEX] = formatListOfGeneIndicies(universeGeneNames);
                // A term with no subset genes shows count 0 and "-" instead of a gene list.
                s[SAMPLE_GENE_COUNT_COLUMN_INDEX] = overlapGeneNames == null ? 0 : overlapGeneNames.size();
                s[SAMPLE_GENES_COLUMN_INDEX] = overlapGeneNames == null ? "-" : formatListOfGeneIndicies(overlapGeneNames);
                s[P_VALUE_COLUMN_INDEX] = entry.getValue();
                s[FDR_CONNECTED_COLUMN_INDEX] = fdrCorrected[i];
                s[BONFERRONI_CONNECTED_COLUMN_INDEX] = bonferroniCorrected[i];

                i++;
                builder.addRow(s);
                // Each row's universe and subset index lists are emptied once the row is built;
                // these are the lists stored in the maps.
                universeGeneNames.clear();
                if (overlapGeneNames != null) {
                    overlapGeneNames.clear();
                }
            }
        }
        return builder.finish();
    }

    // /////
    // defining universe
    // /////

    public final void setGenesInUniverse(Collection<String> bagOfGenes) {

        Set<String> genesInUniverse = new HashSet<String>(bagOfGenes.size());
        for (String s : bagOfGenes) {
            genesInUniverse.add(this.ignoreCase ? s.trim().toUpperCase() : s.trim());
        }

        // Replaces any earlier universe; the subset map is left as it was.
        universeMapGoTermsVsGeneNames = new HashMap<String, List<Integer>>();

        for (Entry<String, Set<String>> entry : totalGeneNameVsGoTerms.entrySet()) {
            String geneName = entry.getKey();
            if (!genesInUniverse.contains(geneName))
                continue;

            Set<String> goTerms = entry.getValue();
            for (String goTerm : goTerms) {
                List<Integer> list = universeMapGoTermsVsGeneNames.get(goTerm);
                if (list == null) {
                    universeMapGoTermsVsGeneNames.put(goTerm, CreateList.of(geneNameIndex.indexOf(geneName)));
                } else {
                    list.add(geneNameIndex.indexOf(geneName));
                }
            }
        }

        universSize = countNumberOfGenes(genesInUniverse);
    }

    private int countNumberOfGenes(Set<String> bagOfGenes) {
        int numberOfGenes = 0;
        for (String g : bagOfGenes) {
            // Names in the set are already normalised; upper-casing again leaves them unchanged.
            if (totalGeneNameVsGoTerms.containsKey(this.ignoreCase ? g.toUpperCase() : g)) {
                numberOfGenes++;
            }
        }
        return numberOfGenes;
    }

    // ///////////
    // running the tests
    // ///////////

    public final void runTest() {
        // Both gene sets must have been set at least once; otherwise this throws
        // IllegalStateException.
        if (universeMapGoTermsVsGeneNames != null && subsetMapGoTermsVsGeneNamesIndex != null) {
            hyperGtests = HyperGTestsOnAnnotsAlgo.hyperGtests(universSize, universeMapGoTermsVsGeneNames, sublistSize, subsetMapGoTermsVsGeneNamesIndex, NullActivity.INSTANCE);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Adds three annotations to the feature: its GO terms (each prefixed "GO:"), their
     * descriptions and their raw p-values, joined by ", " in one shared set order. The name is
     * trimmed and always upper-cased for lookup, whatever ignoreCase is. A null or unknown name
     * gives "-" for all three. runTest must have run first.
     */
    public final void addGOInfo(Feature feat, String geneName) {
        Set<String> goTerms = (geneName == null) ? null : totalGeneNameVsGoTerms.get(geneName.trim().toUpperCase());
        StringBuilder sbGoTerms = null;
        StringBuilder sbPValues = null;
        StringBuilder sbDescriptions = null;
        if (goTerms != null) {
            for (String s : goTerms) {
                if (sbGoTerms == null) {
                    sbGoTerms = new StringBuilder();
                    sbGoTerms.append("GO:" + s);

                    sbPValues = new StringBuilder();
                    // A term with no test result appends the text null, as StringBuilder does for
                    // a null Double.
                    sbPValues.append(this.hyperGtests.get(s));

                    sbDescriptions = new StringBuilder();
                    sbDescriptions.append(goTermVsDescription.containsKey(s) ? goTermVsDescription.get(s) : "-");
                } else {
                    sbGoTerms.append(", ");
                    sbGoTerms.append("GO:" + s);

                    sbPValues.append(", ");
                    sbPValues.append(this.hyperGtests.get(s));

                    sbDescriptions.append(", ");
                    sbDescriptions.append(goTermVsDescription.containsKey(s) ? goTermVsDescription.get(s) : "-");
                }
            }
        }

        feat.addAnnotation(GO_TERM_KEY, sbGoTerms != null ? sbGoTerms.toString() : "-");
        feat.addAnnotation(GO_TERM_DESCRIPTIONS_KEY, sbDescriptions != null ? sbDescriptions.toString() : "-");
        feat.addAnnotation(P_VALUES, sbPValues != null ? sbPValues.toString() : "-");
    }

    /**
     * Annotates a variant for several genes at once: per gene, terms, descriptions and p-values
     * are joined by ", ", and genes are joined by "/". For genes ["A", "B"] where A has terms {1,
     * 2} and B none, names give "A/-" and terms "GO:1, GO:2/-". An empty collection adds no
     * annotations. Names are upper-cased without trimming.
     */
    public final void addGOInfo(Feature variant, Collection<String> geneNames) {

        List<String> keyValuesGoTerms = new ArrayList<String>(geneNames.size());
        List<String> keyValuesPValues = new ArrayList<String>(geneNames.size());
        List<String> keyValuesDescritpions = new ArrayList<String>(geneNames.size());

        StringBuilder sbGeneName = null;

        for (String geneName : geneNames) {
            Set<String> goTerms = totalGeneNameVsGoTerms.get(geneName.toUpperCase());

            StringBuilder sbGoTerms = null;
            StringBuilder sbPValues = null;
            StringBuilder sbDescriptions = null;
            if (goTerms == null) {
                // annotation key must be same length as annotation value
                // so if gene name does not contain a go-term just
                // add into keys.
                if (sbGeneName == null) {
                    sbGeneName = new StringBuilder();
                } else {
                    sbGeneName.append("/");
                }
                sbGeneName.append("-");

                sbGoTerms = new StringBuilder();
                sbGoTerms.append("-");

                sbPValues = new StringBuilder();
                sbPValues.append("-");

                sbDescriptions = new StringBuilder();
                sbDescriptions.append("-");

                keyValuesGoTerms.add(sbGoTerms.toString());
                keyValuesPValues.add(sbPValues.toString());
                keyValuesDescritpions.add(sbDescriptions.toString());

                continue;
            } else {
                if (sbGeneName == null) {
                    sbGeneName = new StringBuilder();
                    sbGeneName.append(geneName);
                } else {
                    sbGeneName.append("/");
                    sbGeneName.append(geneName);
                }
            }
            for (String s : goTerms) {
                if (sbGoTerms == null) {
                    sbGoTerms = new StringBuilder();
                    sbGoTerms.append("GO:" + s);

                    sbPValues = new StringBuilder();
                    sbPValues.append(this.hyperGtests.get(s));

                    sbDescriptions = new StringBuilder();
                    sbDescriptions.append(goTermVsDescription.containsKey(s) ? goTermVsDescription.get(s) : "-");
                } else {
                    sbGoTerms.append(", ");
                    sbGoTerms.append("GO:" + s);

                    sbPValues.append(", ");
                    sbPValues.append(this.hyperGtests.get(s));

                    sbDescriptions.append(", ");
                    sbDescriptions.append(goTermVsDescription.containsKey(s) ? goTermVsDescription.get(s) : "-");
                }
            }
            if (sbPValues != null && sbGoTerms != null) {
                keyValuesGoTerms.add(sbGoTerms.toString());
                keyValuesPValues.add(sbPValues.toString());
                keyValuesDescritpions.add(sbDescriptions.toString());
            }
        }
        if (sbGeneName != null) {
            StringBuilder sbFinalGoTerms = null;
            StringBuilder sbFinalPValues = null;
            StringBuilder sbFinalDescriptions = null;

            variant.addAnnotation(GENE_NAMES_WITH_GO_TERM_KEY, sbGeneName.toString());

            // The three lists have one entry per gene in input order, so joining them with "/"
            // keeps each gene's parts at the same position as in the names annotation.
            for (int j = 0; j < keyValuesGoTerms.size(); j++) {
                if (sbFinalGoTerms == null) {
                    sbFinalGoTerms = new StringBuilder();
                    sbFinalPValues = new StringBuilder();
                    sbFinalDescriptions = new StringBuilder();

                    sbFinalGoTerms.append(keyValuesGoTerms.get(j).trim());
                    sbFinalPValues.append(keyValuesPValues.get(j).trim());
                    sbFinalDescriptions.append(keyValuesDescritpions.get(j).trim());
                } else {
                    sbFinalGoTerms.append("/");
                    sbFinalGoTerms.append(keyValuesGoTerms.get(j).trim());

                    sbFinalPValues.append("/");
                    sbFinalPValues.append(keyValuesPValues.get(j).trim());

                    sbFinalDescriptions.append("/");
                    sbFinalDescriptions.append(keyValuesDescritpions.get(j).trim());
                }
            }

            variant.addAnnotation(GO_TERM_KEY, sbFinalGoTerms != null ? sbFinalGoTerms.toString() : "-");
            variant.addAnnotation(GO_TERM_DESCRIPTIONS_KEY, sbFinalDescriptions != null ? sbFinalDescriptions.toString() : "-");
            variant.addAnnotation(P_VALUES, sbFinalPValues != null ? sbFinalPValues.toString() : "-");
        }
    }
    
    /**
     * Receives the duplicate-name messages from import: one prominent message, then one plain
     * status line per duplicate.
     */
    public interface Handler {
        
        public void postMessageWithBubble(String text);
        
        public void postMessageWithoutBubble(String text);
        
    }
    
    /**
     * Sends bubble messages through OutputHandler.postMessage and the others through postStatus,
     * both tagged with the given algorithm.
     */
    public static class HandlerForAlgo implements Handler {
       
        final OutputHandler handler;

        final Algo algo;
        
        public HandlerForAlgo(OutputHandler handler, Algo algo) {
            this.handler = handler;
            this.algo = algo;
        }
        
        
        @Override
        public void postMessageWithBubble(String text) {
            handler.postMessage(text, algo);
        }

        @Override
        public void postMessageWithoutBubble(String text) {
            handler.postStatus(text, algo);
        }
        
    }
    
    /**
     * Drops all messages; a single shared instance is used because its constructor is private.
     */
    public static class NullHandler implements Handler {
    
        final static NullHandler INSTANCE = new NullHandler();
        private NullHandler() {}
        
        
        
        @Override
        public void postMessageWithBubble(String text) {
            // intentionally empty
        }

        @Override
        public void postMessageWithoutBubble(String text) {
            // intentionally empty
        }
        
    }
    
    

}
