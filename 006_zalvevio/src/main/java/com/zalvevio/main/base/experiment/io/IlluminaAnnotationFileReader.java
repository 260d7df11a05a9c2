/*
 * Reads an Illumina annotation text file into one annotation array, named by the caller, with one
 * row per data line. parse skips lines until one holds a known column header, or takes the line
 * right after a "[Probes]" marker. It then maps the header cells to annotation columns and sets up
 * the builder with PROBE_ID first. Each later line's cells are copied into that layout until the
 * input ends or a "[Controls]" line appears. The separator, comma or tab, lives in the static
 * field sep: header detection writes it, createColumnIndexMap rewrites it and the row loop reads
 * it, so it is shared by all calls to parse.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains methodes for parsing annotation files from illumina.
 */

public class IlluminaAnnotationFileReader
{
  /**
   * Key = column header; value = annotation column
   */
  private static final Map<String, AnnotationColumnEnum> STRING_TO_ENUM_MAP;
  /**
   * Header names in registration order; trySplit needs an exact, case-sensitive match against this
   * list, while isValidColumn matches case-insensitively on substrings.
   */
  private static final List<String> AVAILABLE_HEADERS;
  /**
   * Marker that, in comma-separated input, is turned back into a comma in each stored cell.
   */
  private static final String REPLACEMENT = "#!£@";

  /**
   * Several spellings map to one column, e.g. "Search_key" and "Search_Key", or "Gid" and "GI", so
   * files using either header set are recognised.
   */
  static
  {
    STRING_TO_ENUM_MAP = new HashMap<String, AnnotationColumnEnum>();
    AVAILABLE_HEADERS = new ArrayList<String>();

    header("ProbeId", ExpressionAnnotationColumnEnum.ILMN_PROBE_ID);
    header("Search_key", ExpressionAnnotationColumnEnum.SEARCH_KEY);
    header("Search_Key", ExpressionAnnotationColumnEnum.SEARCH_KEY);
    header("Target", ExpressionAnnotationColumnEnum.TARGET);
    header("Gid", ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);
    header("Transcript", ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
    header("Accession", ExpressionAnnotationColumnEnum.PUBLIC_ID);
    header("Symbol", ExpressionAnnotationColumnEnum.GENE_SYMBOL);
    header("Type", ExpressionAnnotationColumnEnum.PROBE_TYPE);
    header("Start", ExpressionAnnotationColumnEnum.START);
    header("Definition", ExpressionAnnotationColumnEnum.DEFINITION);
    header("Ontology", ExpressionAnnotationColumnEnum.GO_ALL);
    header("Synonym", ExpressionAnnotationColumnEnum.SYNONYMS);
    header("Species", ExpressionAnnotationColumnEnum.SPECIES);
    header("Source", ExpressionAnnotationColumnEnum.SEQ_SOURCE);

    header("Source_Reference_ID", ExpressionAnnotationColumnEnum.SOURCE_REFERENCE_ID);
    header("RefSeq_ID", ExpressionAnnotationColumnEnum.REF_SEQ_TRANSCRIPT_ID);
    header("Unigene_ID", ExpressionAnnotationColumnEnum.UNIGENE_ID);
    header("ILMN_Gene", ExpressionAnnotationColumnEnum.ILMN_GENE);
    header("Entrez_Gene_ID", ExpressionAnnotationColumnEnum.ENTREZ_GENE);
    header("GI", ExpressionAnnotationColumnEnum.GENBANK_IDENTIFIER);
    header("Protein_Product", ExpressionAnnotationColumnEnum.SWISS_PROT);

    header("Probe_Id", ExpressionAnnotationColumnEnum.ILMN_PROBE_ID);
    header("Array_Address_Id", ExpressionAnnotationColumnEnum.ARRAY_ADRESS_ID);
    header("Probe_Type", ExpressionAnnotationColumnEnum.PROBE_TYPE);
    header("Probe_Start", ExpressionAnnotationColumnEnum.START);
    header("Probe_Sequence", ExpressionAnnotationColumnEnum.SEQUENCE);
    header("Chromosome", ExpressionAnnotationColumnEnum.CHROM_LOC);
    header("Probe_Chr_Orientation", ExpressionAnnotationColumnEnum.Probe_Chr_Orientation);
    header("Probe_Coordinates", ExpressionAnnotationColumnEnum.Probe_Coordinates);
    header("Cytoband", ExpressionAnnotationColumnEnum.CYTOBAND);
    header("Ontology_Component", ExpressionAnnotationColumnEnum.GO_CELL_COMP);
    header("Ontology_Function", ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
    header("Ontology_Process", ExpressionAnnotationColumnEnum.GO_BIO_PROC);
    header("Synonyms", ExpressionAnnotationColumnEnum.SYNONYMS);
    header("Obsolete_Probe_Id", ExpressionAnnotationColumnEnum.Obsolete_Probe_Id);

  }

  /**
   * Registers a name in both the list and the map; a name registered twice would appear twice in
   * the list, and its later column would win in the map.
   */
  private static void header(String string, AnnotationColumnEnum columnEnum)
  {
    AVAILABLE_HEADERS.add(string);
    STRING_TO_ENUM_MAP.put(string, columnEnum);
  }

  private IlluminaAnnotationFileReader()
    {}

  /**
   * Parses Illumina annotation file and creates AnnotationArrays from the information in the file.
   * 
   * @param bufferedReader
   *          the raw input 
   * @param name
   *          identifier for the annotationArray
   * @return the parsed annotation arrays, or null if no header line was found
   * @throws IOException
   * @throws ParseException
   * @throws PersistenceException
   */
  @SuppressWarnings("unchecked")
  public static List<AnnotationArray> parse(BufferedReader bufferedReader, String name, Activity progressMeasurer) throws IOException, ParseException, PersistenceException
  {
    boolean isHeaderFound = false;
    String line = bufferedReader.readLine();
    // Empty input yields null rather than an empty list, and the import plugin passes that null
    // on.
    if (line == null)
      return null;
    String[] splitInput = null;
    Map<Integer, AnnotationColumnEnum> indexColumnMap = null;
    AnnotationArrayBuilder builder = ExperimentFactory.getInstance().createAnnotationArrayBuilder(ExpressionAnnotationColumnEnum.PROBE_ID);
    // Stops either on a line holding an exact header name, with sep set by isHeaderFound, or after
    // a "[Probes]" line. In the second case line has already advanced, so the line after the
    // marker becomes the header line. Running out of lines returns null.
    while (!isHeaderFound)
    {
      if (line == null)
        return null;
      if (isHeaderFound(line))
        break;
      isHeaderFound = line.contains("[Probes]");
      line = bufferedReader.readLine();
    }

    // If this code is reached then a header line has been found, we can test for comma seperation, tab seperation etc.
    indexColumnMap = createColumnIndexMap(line);

    // createColumnIndexMap has just replaced sep, trying tab before comma; null or empty means no
    // header cell was recognised under either separator, and parse returns null.
    if (indexColumnMap == null || indexColumnMap.isEmpty())
      return null;
    // sep is already set at this point, so initializeBuilder uses it as is instead of choosing one
    // itself.
    initializeBuilder(line, builder, name, indexColumnMap);
    // Collect the GO_ALL columns.
    List<Integer> goColumns = new ArrayList<Integer>();
    for (Integer key : indexColumnMap.keySet())
    {
      if (indexColumnMap.get(key).equals(ExpressionAnnotationColumnEnum.GO_ALL))
      {
        goColumns.add(key);
      }
    }

    // Parse rows
    splitInput = line.split(sep);
    if (indexColumnMap.isEmpty())
      return null;

    line = bufferedReader.readLine();
    int row = 0;

    // Comma files go through split so that quoted fields containing commas stay whole; tab files
    // use a plain regex split.
    boolean isCommaSep = sep.equals(",");
    while (line != null)
    {
      // A "[Controls]" line ends the probe section; that line and every later one are left out of
      // the array.
      if (line.contains("[Controls]"))
      {
        return builder.createAnnotationArrays("Imported from Illumina Annotation file");
      }

      splitInput = isCommaSep ? split(line, sep) : line.split(sep);
      int inputLength = splitInput.length;
      int column = 0;
      boolean isFeatureIdFound = false;
      // Keys come in ascending header order because getColumnIndexMap fills a LinkedHashMap with
      // rising indexes. Cells before the ILMN_PROBE_ID column shift right by one, that column goes
      // to 0, and later ones keep their index, matching the list built by tryAddingColumnEnums.
      // Example: header Species,Source,Probe_Id,Symbol gives indexes 0 to 3 and builder columns
      // PROBE_ID, SPECIES, SEQ_SOURCE, GENE_SYMBOL; Species goes to 1, Source to 2, Probe_Id to 0
      // and Symbol to 3.
      for (int in : indexColumnMap.keySet())
      {
        /* Once the ILMN_PROBE_ID column is found, the following columns are no longer shifted. */
        if (indexColumnMap.get(in).equals(ExpressionAnnotationColumnEnum.ILMN_PROBE_ID))
        {
          column = 0;
          isFeatureIdFound = true;
        }
        else if (!isFeatureIdFound)
        {
          column = in + 1;// All other columns needs to be shifted one to compensate for the featureID column.
        }
        else
        {
          column = in;
        }

        // Rows shorter than the header get empty strings for the missing mapped columns; this
        // includes rows whose trailing empty fields String.split dropped.
        if (in < inputLength)

        {
          String specialGoComp = getSpecialGoComp(splitInput[in]);
          // Every cell goes through getSpecialGoComp, not only ontology columns; for comma files
          // the marker becomes a comma again and double quotes are removed.
          builder.addData(name, row, column, isCommaSep ? specialGoComp.replaceAll(REPLACEMENT, ",").replaceAll("\"", "") : specialGoComp);
        }
        else
          builder.addData(name, row, column, "");
      }
      line = bufferedReader.readLine();
      row++;
    }

    // Reaching the end of input without a "[Controls]" line returns every row read.
    return builder.createAnnotationArrays("Imported from Illumina Annotation file");
  }

  // Rewrites ';'-separated entries containing a "[goid ...]" tag into the "id // [tags] text" form joined by " /// ".
  private static String getSpecialGoComp(String input)
  {
    // Example: "cytoplasm [goid 5737] [evidence IEA]" gives id "5737" preceded by
    // StringTools.fillUp("0", 3), then " //  [evidence IEA] ", then the text before the goid tag,
    // "cytoplasm".
    String[] split = input.split(";");
    StringBuffer sb = new StringBuffer();
    String s = null;
    int start = -1;
    int end = -1;
    for (int i = 0; i < split.length; i++)
    {
      s = split[i];
      start = s.indexOf("[goid");
      // Entries without a goid tag are dropped; if no entry has one, sb stays empty and the input
      // is returned unchanged.
      if (start != -1)
      {
        end = s.indexOf("]", start);
        String goIdNumber = s.substring(start + "[goid".length(), end).trim();

        String zeros = StringTools.fillUp("0", 7 - goIdNumber.length());
        sb.append(zeros + goIdNumber + " // ");// first field is id.
        sb.append(" ");
        int from = -1;

        // from starts at -1, which indexOf treats as 0; n1 and n2 are found independently, so each
        // pass takes the next "[" and the next "]" after from.
        while ((s.indexOf("[", from) > -1))
        {
          int n1 = s.indexOf("[", from);
          int n2 = s.indexOf("]", from);
          // Skip the [goid ...] tag itself; every other bracketed tag is appended.
          if (n1 == start || n2 == end)
          {
            from = n2 + 1;
            continue;
          }
          sb.append(s.substring(n1, n2 + 1).trim());
          sb.append(" ");
          from = n2 + 1;
        }

        // Now the rest of the string should be added.
        sb.append(s.substring((0), start).trim());// This is the text before the [goid ...] tag

        // The separator follows a goid entry whenever a later split piece exists, even if that
        // piece has no goid tag and adds nothing.
        if (i < split.length - 1)
          sb.append(" /// ");
      }
    }
    return sb.length() > 0 ? sb.toString() : input;
  }

  /**
   * Separator shared by every call to parse; isHeaderFound and createColumnIndexMap write it, and
   * initializeBuilder and the row loop read it.
   */
  private static String sep = null;

  /**
   * Tries tab first, then comma; it returns null and leaves sep unchanged when neither separator
   * yields a recognised column.
   */
  private static Map<Integer, AnnotationColumnEnum> createColumnIndexMap(String line)
  {
    Map<Integer, AnnotationColumnEnum> columnIndexMap = null;
    if (!getColumnIndexMap(line, "\t").isEmpty())
    {
      sep = "\t";
      columnIndexMap = getColumnIndexMap(line, "\t");
    }
    else if (!getColumnIndexMap(line, ",").isEmpty())
    {
      sep = ",";
      columnIndexMap = getColumnIndexMap(line, ",");
    }
    return columnIndexMap;
  }

  /**
   * Maps each recognised header cell's position to its column. The lookup is exact, so a cell
   * accepted by isValidColumn without being an exact key is stored with a null value.
   */
  private static Map<Integer, AnnotationColumnEnum> getColumnIndexMap(String line, String sep)
  {
    String[] splitInput = line.split(sep);
    Map<Integer, AnnotationColumnEnum> columnIndexMap = new LinkedHashMap<Integer, AnnotationColumnEnum>();
    for (int j = 0; j < splitInput.length; j++)
    {
      if (isValidColumn(splitInput[j]))
      {
        columnIndexMap.put(j, STRING_TO_ENUM_MAP.get(splitInput[j]));
      }

    }
    return columnIndexMap;
  }

  /**
   * Case-insensitive substring test against every known header: "probe" passes because it lies
   * inside "ProbeId", and an empty cell always passes.
   */
  private static boolean isValidColumn(String head)
  {
    for (String in : AVAILABLE_HEADERS)
    {
      if (in.toUpperCase().indexOf(head.toUpperCase()) > -1)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Registers the array called name with its column list. The separator only matters when sep is
   * null, and then comma is tried before tab; tryAddingColumnEnums reads only the map, so both
   * attempts give the same list.
   */
  private static void initializeBuilder(String line, AnnotationArrayBuilder builder, String name, Map<Integer, AnnotationColumnEnum> indexColumnMap)
  {
    List<AnnotationColumnEnum> columnEnums = null;
    if (sep == null)
    {
      if (!tryAddingColumnEnums(line, ",", indexColumnMap).isEmpty())
      {
        columnEnums = tryAddingColumnEnums(line, ",", indexColumnMap);
        sep = ",";
      }
      else if (!tryAddingColumnEnums(line, "\t", indexColumnMap).isEmpty())
      {
        columnEnums = tryAddingColumnEnums(line, "\t", indexColumnMap);
        sep = "\t";
      }
    }
    else
    {
      columnEnums = tryAddingColumnEnums(line, sep, indexColumnMap);
    }
    builder.addAnnotationArray(name, columnEnums);
  }

  /**
   * Turns the mapped columns, in header order, into the builder's layout: ILMN_PROBE_ID is removed
   * and PROBE_ID is placed at position 0, which is where parse writes the probe id cell.
   */
  private static List<AnnotationColumnEnum> tryAddingColumnEnums(String line, String sep, Map<Integer, AnnotationColumnEnum> indexColumnMap)
  {
    List<AnnotationColumnEnum> columnEnums = new ArrayList<AnnotationColumnEnum>();

    for (Integer in : indexColumnMap.keySet())
    {
      AnnotationColumnEnum annoEnum = indexColumnMap.get(in);
      columnEnums.add(annoEnum);
    }

    // Without an ILMN_PROBE_ID column, TRANSCRIPT_ID is replaced in place by PROBE_ID, and
    // PROBE_ID is then also inserted at 0; for example, Target,Transcript becomes PROBE_ID,
    // TARGET, PROBE_ID.
    if (!columnEnums.contains(ExpressionAnnotationColumnEnum.ILMN_PROBE_ID) && columnEnums.contains(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID))
    {
      int index = columnEnums.indexOf(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
      columnEnums.add(index, ExpressionAnnotationColumnEnum.PROBE_ID);
      columnEnums.remove(ExpressionAnnotationColumnEnum.TRANSCRIPT_ID);
    }

    columnEnums.remove(ExpressionAnnotationColumnEnum.ILMN_PROBE_ID);
    columnEnums.add(0, ExpressionAnnotationColumnEnum.PROBE_ID);
    return columnEnums;
  }

  /**
   * Comma is tried before tab, and the first separator whose split yields an exact header name
   * sets sep.
   */
  private static boolean isHeaderFound(String line)
  {
    if (trySplit(line, ","))
    {
      sep = ",";
      return true;
    }
    else if (trySplit(line, "\t"))
      {
      sep = "\t";
      return true;
    }
    else
      return false;

  }

  /**
   * For comma this uses the quote-aware split, so a quoted field containing commas is matched as
   * one cell.
   */
  private static boolean trySplit(String line, String sep)
  {
    String[] splitInput = split(line, sep);
    for (int i = 0; i < splitInput.length; i++)
    {
      if (AVAILABLE_HEADERS.contains(splitInput[i]))
        return true;
    }

    return false;
  }

  /*
   * this method take a line from the imported file and splits the line by the separator a comma cannot be ignored because some columns in illumina annotation contains commas. Quoted fields containing commas are kept together as one field.
   */
  private static String[] split(String line, String sep)
  {
    // Example: a,"x, y",b splits on commas into a, "x, ␠y", and b; the two quoted pieces are
    // rejoined with ", ", giving a field with two spaces after the comma. A field whose quote
    // opens but never closes on the line is left out of the result.
    if (!sep.equals(","))
      return line.split(sep);

    String[] commaSplit = line.split(",");
    List<String> correctSplit = new ArrayList<String>();
    String insideQuoteString = null;
    boolean isInsideQuotes = false;
    for (int i = 0; i < commaSplit.length; i++)
    {
      if (commaSplit[i].startsWith("\"") && !commaSplit[i].endsWith("\""))
      {
        insideQuoteString = commaSplit[i];
        isInsideQuotes = true;
      }
      else if (isInsideQuotes == true)
      {
        insideQuoteString = insideQuoteString.concat(", " + commaSplit[i]);
        if (commaSplit[i].endsWith("\""))
        {
          correctSplit.add(insideQuoteString);
          isInsideQuotes = false;
        }
      }
      else
        correctSplit.add(commaSplit[i]);


    }
    return correctSplit.toArray(new String[]
      {});
  }
}
