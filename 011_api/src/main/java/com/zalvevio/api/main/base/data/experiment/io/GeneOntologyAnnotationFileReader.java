/*
 * Reads a Gene Ontology annotation file (GAF 1.0 or 2.x) into AnnotationArrays with one row per
 * probe id. parse checks the "!" header lines, finds the first data line that splits into 15 or 17
 * fields to choose the separator, buffers all later data lines in an IoList, and sorts them by
 * probe id with PROBE_ID_COMPERATOR. Consecutive lines with the same probe id are collected into a
 * group, and addData writes each group as one builder row. The separator, comma mode and expected
 * field count are static fields set during parse and read by modifyLine, split and the comparator,
 * so they always hold the values from the latest call.
 */
package com.zalvevio.api.main.base.data.experiment.io;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.GeneOntologyDB;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Parser for Gene Ontology Annotation files
 */
@SuppressWarnings("deprecation")
public class GeneOntologyAnnotationFileReader {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo,"GeneOntologyAnnotationFileReader");
	
    /**
     * Separator chosen by isFormatValid from the first data line; it stays null until then, so
     * split, modifyLine and the comparator may only run after that line has been found.
     */
    private static String sep = null;

    /**
     * index of the column in the input file that holds the probe id
     */
    private static final int PROBE_ID_INPUT_FILE_COLUMN_INDEX = 2;
    /**
     * When true, lines are split with the quote-aware split method instead of String.split; parse
     * and modifyLine both check it.
     */
    private static boolean isCommaSep;
    /**
     * Field count that modifyLine pads or cuts each data line to: 17 after a gaf-version 2.x
     * header, 15 otherwise; parse sets it before any line is modified.
     */
    private static int expectedLengthAfterSplit;

  
    
    /**
     * Parses a gene ontology annotation file and reads it into AnnotationArrays.
     *
     * @param bufferedReader is the file
     * @param name is a name which is used to reference the data in the AnnotationArray and FeatureArray
     * @return the AnnotationArrays that contain the information from the parsed file, or null if interrupted
     * @throws java.io.IOException if something goes wrong
     * @throws java.text.ParseException if the file is not valid
     */
  
    public static List<AnnotationArray> parse(BufferedReader bufferedReader, String name,final Activity progressMeasurer) throws IOException, ParseException {
    	// Collects header text that is appended to the history entry of the created arrays.
    	StringBuffer versionInfo = new StringBuffer();
        try {
        	String line = bufferedReader.readLine();
            boolean formatValid = false;
            boolean isVersion2 = false;
            // Every line starting with "!" is header; the loop stops at the first other line and
            // keeps it in line for the data search below. An empty file leaves formatValid false
            // and ends in the IOException.
            while (line != null && line.startsWith("!")) {
                if (line != null) {
                    // Stored with every "!" and "$" removed.
                    if (line.contains("!CVS Version"))
                        versionInfo.append(line.replace("!", "").replace("$",""));
                    
                    // Joined after the CVS text with ", " only when that text was found first.
                    if (line.contains("!GOC Validation Date")) {
                        if (versionInfo.length() > 0)
                            versionInfo.append(", ");
                        versionInfo.append(line.replace("!", "").replace("$", ""));
                    }
                    
                    // A 2.0, 2.1 or 2.2 marker makes the file valid and selects the 17-column
                    // layout; a validation date or 1.0 marker only makes it valid, keeping 15
                    // columns.
                    if (line.contains("gaf-version: 2.0") || line.contains("gaf-version: 2.1") || line.contains("gaf-version: 2.2")) {
                        formatValid = true;
                        isVersion2 = true;
                    }
                    else if (line.contains("GOC Validation Date") || line.contains("gaf-version: 1.0")) {
                        formatValid = true;
                    }
                }
                line = bufferedReader.readLine();
            }
            
        	// formatValid is reset here so it can be reused to record whether a data line was
        	// found.
        	if ( !formatValid ) 
        		throw new IOException("Did not find 'GOC validation Date', 'gaf-version: 1.0' or 'gaf-version: [2.0|2.1|2.2]' - not a valid Gene Ontology annotation file");
        	else
        		formatValid = false;
        	
        	if (isVersion2)
        	    expectedLengthAfterSplit = 17;
        	else
        	    expectedLengthAfterSplit = 15;

			// Lines that do not split into 15 or 17 fields are skipped; isFormatValid sets sep as
			// a side effect, and the matching line stays in line, so it is the first one buffered
			// below.
			while ( !formatValid  && line != null ) {
				if ( isFormatValid(line) )
					formatValid = true;
				else
					line = bufferedReader.readLine();
			}
        	// line is null at this point, so the message ends in "null".
        	if ( !formatValid )
        		  throw new ParseException("Did not find valid line (does not split in 15 or 17): " +  line, 0);
            
            
            AnnotationArrayBuilder builder = ExperimentFactory.getInstance().createAnnotationArrayBuilder(ExpressionAnnotationColumnEnum.PROBE_ID);
            
            // The order of columnEnums fixes each output column position; addData finds columns
            // through indexOf on this list.
            List<AnnotationColumnEnum> columnEnums = initializeBuilder(builder, name, isVersion2);
            Map<AnnotationColumnEnum,Integer> annotationArrayColumnsToInputColumnNumberMap = getAnnotationArrayColumnToInputColumnIndexMap(isVersion2);
            
            
            // Raw lines go through the buffer into contents; flush must run before the sort so no
            // buffered line is missed.
            IoList<String> contents = new DefaultIoList<String>();
            IoListBuffer<String> buffer = new IoListBuffer<String>(contents);
            
          
            while ( line != null ) {

                // The split only checks that a probe id field exists; the line is kept unsplit.
                String[] splitInput = isCommaSep == true ? split(line, sep) : line.split(sep);
                
                // At least three fields are needed so the comparator can read index 2; shorter
                // lines are logged and dropped.
                if ( splitInput.length > PROBE_ID_INPUT_FILE_COLUMN_INDEX )
                    buffer.add(line);
                else
                	LOGGER.warn("invalid: " + line);
                
                line = bufferedReader.readLine();
            }
            buffer.flush();
            
            // Sorting puts lines with equal probe ids next to each other, which the grouping below
            // relies on; an interruption during the sort reaches the InterruptedException handler
            // and parse returns null.
            contents.sort(PROBE_ID_COMPERATOR,progressMeasurer);
   
            Iterator<String> rowIterator = contents.iterator();
            // contentForCurrent holds the split lines of the probe being collected; row is the
            // builder row index, raised once per new probe id.
            List<String[]> contentForCurrent = new ArrayList<String[]>();
            int row = 0;
            
            String current = "";
            String next = "";
             
            // The inner loop consumes every remaining line, so the outer loop body runs once past
            // empty lines. For sorted ids A, A, B: the group becomes [A, A]; at B it is written as
            // row 0, a new group [B] starts and row becomes 1.
            while(rowIterator.hasNext())
            {
            	 current = rowIterator.next();
            	 if(current.equals(""))
            	    continue;
            	 
            	 String[] test1 = modifyLine(current);
            	 contentForCurrent.add(test1);
                 
            	 while(rowIterator.hasNext())  
                 {
                     next = rowIterator.next();
                     if(next.equals(""))
             		    continue;
                     
                     // Only the probe id fields are compared, so lines for one probe that differ
                     // elsewhere fall into the same group.
                     if(PROBE_ID_COMPERATOR.compare(next, current) != 0)
                     {
                    	 addData(builder, name, row, contentForCurrent, annotationArrayColumnsToInputColumnNumberMap, columnEnums);
                    	 contentForCurrent = new ArrayList<String[]>();
                    	 
                    	 String[] test2 = modifyLine(next);
                    	 contentForCurrent.add(test2);
                    	 
                         row = row + 1;
                     }
                     else
                     {
                    	 // In case there is another line for the same probe
                    	 String[] test3 = modifyLine(next);
                    	 contentForCurrent.add(test3);
                     }
                 
                     // current is not advanced on the last line, so after the loop current is the
                     // line before the last and next is the last line, which the final step below
                     // compares.
                     if(rowIterator.hasNext()) { 
                    	 current = next;
                     }
                 }
            }
            
            // The sorted lines are no longer needed once grouped, so the list is cleared before
            // the final group is written.
            contents.clear();
            // The loop writes a group only when a new probe id appears, so the last group is
            // written here. If the last line's probe differs from the line before it, it is
            // written alone as a one-line group at the current row.
            if(PROBE_ID_COMPERATOR.compare(current, next) != 0)
            {
                contentForCurrent = new ArrayList<String[]>();
                
                String[] test2 = modifyLine(next);
                contentForCurrent.add(test2);
            	addData(builder, name, row, contentForCurrent, annotationArrayColumnsToInputColumnNumberMap, columnEnums);
            }
            else
            {
                // In case there is another line for the same probe
            	String[] test3 = modifyLine(next);
           	    contentForCurrent.add(test3);
           	    addData(builder, name, row, contentForCurrent, annotationArrayColumnsToInputColumnNumberMap, columnEnums);
            }
            
            // The history text is "Imported from Gene Ontology Annotation file", followed by ", "
            // and the header version text when any was found.
            StringBuffer historyText = new StringBuffer();
            historyText.append("Imported from Gene Ontology Annotation file");
            if (versionInfo.length() > 0) {
                historyText.append(", ");
                historyText.append(versionInfo.toString());
            }
            return builder.createAnnotationArrays(historyText.toString());
        }catch (IOException e) {
            LOGGER.error(name + ": IO error during import of " + name + ":" + e.getMessage(), e);
            throw e; // rethrowing since it has been handled 
        } catch (ParseException e) {
            LOGGER.error(name + ": Parse error during import of " + name + ":" + e.getMessage(), e);
            throw e; // rethrowing since it has been handled 
        } catch (RuntimeException e) {
            LOGGER.error(name + ": Unexpected error during import of " + name + ":" + e.getMessage(), e);
            throw e; // rethrowing since it has been handled
        } catch (InterruptedException e) {
            LOGGER.error("", e);
            return null;
        }
    }
    
    
     /**
      * Returns the fields of one line with exactly expectedLengthAfterSplit entries, so the fixed
      * indices used in addData always exist. String.split drops trailing empty strings, so a line
      * whose last columns are empty gives fewer fields. With 15 expected and 13 found, entries 13
      * and 14 are set to ""; with 20 found, only the first 15 are kept.
      */
     private static String[] modifyLine(String orig)
     {
    	  String[] splitInput = isCommaSep == true ? split(orig, sep) : orig.split(sep);
    	  if(splitInput.length == expectedLengthAfterSplit)
              return splitInput;
         
           if(splitInput.length > expectedLengthAfterSplit)
           {
        	   String[] modified = new String[expectedLengthAfterSplit];
            
            for(int i = 0; i < modified.length; i++)
               modified[i] = splitInput[i];
        
            return modified;
           }
           else
           {
        	   String[] modified = new String[expectedLengthAfterSplit];
            
            for(int i = 0; i < splitInput.length; i++)
               modified[i] = splitInput[i];
        
            for(int i = splitInput.length; i < modified.length; i++)
               modified[i] = "";
        
            return modified;
           }
     }
     

     /**
      * Orders lines by their probe id field (index 2) using String.compareTo; a null sorts after
      * any line and two nulls are equal. It relies on sep being set, and a line with fewer than
      * three fields makes it throw ArrayIndexOutOfBoundsException. It uses the quote-aware split
      * when sep is a comma.
      */
     public static final Comparator<String> PROBE_ID_COMPERATOR = new Comparator<String>() 
     {
        public int compare(String o1, String o2) {
            if (o1 == null) {
                if (o2 == null)
                    return 0;
                else
                    return 1;
            }
            if (o2 == null)
                return -1;

            String probeId0 = split(o1,sep)[PROBE_ID_INPUT_FILE_COLUMN_INDEX];
            String probeId1 = split(o2,sep)[PROBE_ID_INPUT_FILE_COLUMN_INDEX];
            return probeId0.compareTo(probeId1);
        }
    };
        
        
     
     /**
      * Writes one builder row from a probe's group of split lines. Single-valued columns take
      * their value from the first line of the group; DATABASE_ID and the three GO columns combine
      * values from every line. Each line needs at least nine fields, which modifyLine ensures.
      * DATABASE_REFERENCE, EVIDENCE and WITH get no separate value here; those fields only appear
      * inside the GO strings. The method always returns true.
      */
     private static boolean addData(AnnotationArrayBuilder builder, String name, int row, List<String[]> contentForCurrent, Map<AnnotationColumnEnum, Integer> annotationColToInputColMap, List<AnnotationColumnEnum> columnEnumList) throws IOException {
           	// Keyed first by aspect ("P", "C", "F") and then by GO id without its "GO:" prefix;
           	// the code expects all three aspect keys to be present.
           	Map<String, Map<String, GeneOntologyDB.Ontology>> geneOntologyMaps = GeneOntologyDB.getGeneOntologyMap();
             
    	   
            // PROBE_ID and DATABASE_SYMBOL both take input field 2, so they hold the same text.
            for(AnnotationColumnEnum col : annotationColToInputColMap.keySet()) {
               	String content = contentForCurrent.get(0)[annotationColToInputColMap.get(col)];
               	builder.addData(name, row, columnEnumList.indexOf(col), content);
            }
            
                      
            // Fill data in DATABASE_ID column
            Set<String> databaseIdSet = new HashSet<String>();
            // Field 1 of every line is collected; the HashSet removes repeats, and its iteration
            // order decides the order of the joined ids.
            Iterator<String[]> contentsIterator = contentForCurrent.iterator();
            while(contentsIterator.hasNext())
            {
            	databaseIdSet.add(contentsIterator.next()[1]);
            }
            
            String databaseIds = getEntryWithSubEntries(databaseIdSet, ", ");
            builder.addData(name, row, columnEnumList.indexOf(ExpressionAnnotationColumnEnum.DATABASE_ID),databaseIds);
            
            // Fill data in GO_BIO_PROC, GO_CELL_COMP and GO_MOL_FUNC columns
            Set<String> goIdPSet = new HashSet<String>();
            Set<String> goIdCSet = new HashSet<String>();
            Set<String> goIdFSet = new HashSet<String>();
            
            Iterator<String[]> contentsIterator1 = contentForCurrent.iterator();
            while(contentsIterator1.hasNext())
            {
            	String[] content = contentsIterator1.next();
            	// Input fields used: 8 aspect, 4 GO id, 5 database reference, 6 evidence, 7 with.
            	String aspectInputEntry = content[8];
            	String goId = content[4].replace("GO:", "");
            	String dbreference = content[5];
            	String evidence = content[6];
            	String with = content[7];
            	
            	StringBuffer sb = new StringBuffer();
            	
            	// For GO id "GO:0000001" known under the name N, with reference R, evidence E and
            	// with W, the entry becomes "0000001 // N (R [E] W)"; an id missing from the map
            	// is stored as just "0000001".
            	if(aspectInputEntry.equalsIgnoreCase("P"))
            	{
            		sb.append(goId);
            		if(geneOntologyMaps.get("P").containsKey(goId))
            		{
            			sb.append(" // ");
            			String geneName = geneOntologyMaps.get("P").get(goId).getName();
            			sb.append(geneName);
            			if(!dbreference.equals(""))
                    		sb.append(" (" + dbreference);
                    	if(!evidence.equals(""))
                    		sb.append(" [" + evidence + "]");
                    	if(!with.equals(""))
                    		sb.append(" " + with);
                    	sb.append(")");
            		}
            		// Identical entries from several lines collapse in the set.
            		goIdPSet.add(sb.toString());
            		continue;
            	}
            	if(aspectInputEntry.equalsIgnoreCase("C"))
            	{
            		sb.append(goId);
            		if(geneOntologyMaps.get("C").containsKey(goId))
            		{
            			sb.append(" // ");
            			String geneName = geneOntologyMaps.get("C").get(goId).getName();
            			sb.append(geneName);
            			if(!dbreference.equals(""))
                    		sb.append(" (" + dbreference);
                    	if(!evidence.equals(""))
                    		sb.append(" [" + evidence + "]");
                    	if(!with.equals(""))
                    		sb.append(" " + with);
                    	sb.append(")");
            		}
            		goIdCSet.add(sb.toString());
            		continue;
            	}
            	// A line whose aspect is not P, C or F adds nothing to any GO column.
            	if(aspectInputEntry.equalsIgnoreCase("F"))
            	{
            		sb.append(goId);
            		if(geneOntologyMaps.get("F").containsKey(goId))
            		{
            			sb.append(" // ");
            			String geneName = geneOntologyMaps.get("F").get(goId).getName();
            			sb.append(geneName);
            			if(!dbreference.equals(""))
                    		sb.append(" (" + dbreference);
                    	if(!evidence.equals(""))
                    		sb.append(" [" + evidence + "]");
                    	if(!with.equals(""))
                    		sb.append(" " + with);
                    	sb.append(")");
            		}
            		goIdFSet.add(sb.toString());
            		continue;
            	}
            	
            }
            
            // Entries are joined with " /// "; an aspect with no entries gives "".
            String goIdP = getEntryWithSubEntries(goIdPSet, " /// ");
            String goIdC = getEntryWithSubEntries(goIdCSet, " /// ");
            String goIdF = getEntryWithSubEntries(goIdFSet, " /// ");
            
            builder.addData(name, row, columnEnumList.indexOf(ExpressionAnnotationColumnEnum.GO_BIO_PROC), goIdP);
            builder.addData(name, row, columnEnumList.indexOf(ExpressionAnnotationColumnEnum.GO_CELL_COMP), goIdC);
            builder.addData(name, row, columnEnumList.indexOf(ExpressionAnnotationColumnEnum.GO_MOL_FUNC), goIdF);
            
            return true;
     }
    
    
    
     
     /**
      * Joins the set's elements with sep in iteration order: an empty set gives "" and a single
      * element gives that element with no separator. The parameter sep hides the static field of
      * the same name.
      */
     private static String getEntryWithSubEntries(Set<String> set, String sep) {
    	 
    	 StringBuffer sb = new StringBuffer();
    	 
    	 Iterator<String> iterator = set.iterator();
    	 if (iterator.hasNext())
    		 sb.append(iterator.next());
    	 while(iterator.hasNext())
    	 {
    		 sb.append(sep);
    		 sb.append(iterator.next());
    	 }
    	 
    	 return sb.toString();
     }
    

	
    
    /**
     * Adds an AnnotationArray with the output columns to the builder
     * and returns these columns.
     */
    private static List<AnnotationColumnEnum> initializeBuilder(AnnotationArrayBuilder builder, String name, boolean isVersion2) {

        // 17 columns, plus 2 for version 2 files, 19 in all; the positions here are the column
        // indices used by addData.
        List<AnnotationColumnEnum> columnEnums = new ArrayList<AnnotationColumnEnum>(); 
        
        columnEnums.add(ExpressionAnnotationColumnEnum.PROBE_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.DATABASE);
        columnEnums.add(ExpressionAnnotationColumnEnum.DATABASE_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.DATABASE_SYMBOL);
        columnEnums.add(ExpressionAnnotationColumnEnum.QUALIFIER);
        columnEnums.add(ExpressionAnnotationColumnEnum.GO_BIO_PROC);
        columnEnums.add(ExpressionAnnotationColumnEnum.GO_CELL_COMP);
        columnEnums.add(ExpressionAnnotationColumnEnum.GO_MOL_FUNC);
        columnEnums.add(ExpressionAnnotationColumnEnum.DATABASE_REFERENCE);
        columnEnums.add(ExpressionAnnotationColumnEnum.EVIDENCE);
        columnEnums.add(ExpressionAnnotationColumnEnum.WITH);
        columnEnums.add(ExpressionAnnotationColumnEnum.DATABASE_OBJECT_NAME);
        columnEnums.add(ExpressionAnnotationColumnEnum.SYNONYMS);
        columnEnums.add(ExpressionAnnotationColumnEnum.DATABASE_OBJECT_TYPE);
        columnEnums.add(ExpressionAnnotationColumnEnum.TAXON_ID);
        columnEnums.add(ExpressionAnnotationColumnEnum.DATE);
        columnEnums.add(ExpressionAnnotationColumnEnum.ASSIGNED_BY);
        
        if(isVersion2)
        {
        	columnEnums.add(ExpressionAnnotationColumnEnum.ANNOTATION_EXTENSION);
        	columnEnums.add(ExpressionAnnotationColumnEnum.GENE_PRODUCT_FORM_ID);
        }
        
        builder.addAnnotationArray(name, columnEnums);
        
        return columnEnums;
    }
    
    
    /**
     * contains the index/columns in the input file that corresponds to these columns in the
     * AnnotationArrays to be generated
     */
    private static Map<AnnotationColumnEnum, Integer> getAnnotationArrayColumnToInputColumnIndexMap(boolean isVersion2) {
        // Maps each single-valued output column to the input field it is copied from. DATABASE_ID
        // and the GO columns are missing because addData builds them from all lines of a group.
        // The version 2 fields 15 and 16 exist only in 17-field lines.
        Map<AnnotationColumnEnum, Integer> map = new HashMap<AnnotationColumnEnum, Integer>();
        
        map.put(ExpressionAnnotationColumnEnum.PROBE_ID, 2);
        map.put(ExpressionAnnotationColumnEnum.DATABASE, 0);
        map.put(ExpressionAnnotationColumnEnum.DATABASE_SYMBOL, 2);
        map.put(ExpressionAnnotationColumnEnum.QUALIFIER, 3);
        map.put(ExpressionAnnotationColumnEnum.DATABASE_OBJECT_NAME, 9);
        map.put(ExpressionAnnotationColumnEnum.SYNONYMS, 10);
        map.put(ExpressionAnnotationColumnEnum.DATABASE_OBJECT_TYPE, 11);
        map.put(ExpressionAnnotationColumnEnum.TAXON_ID, 12);
        map.put(ExpressionAnnotationColumnEnum.DATE, 13);
        map.put(ExpressionAnnotationColumnEnum.ASSIGNED_BY, 14);
     
        if(isVersion2)
        {
        	map.put(ExpressionAnnotationColumnEnum.ANNOTATION_EXTENSION, 15);
        	map.put(ExpressionAnnotationColumnEnum.GENE_PRODUCT_FORM_ID, 16);
        }

        return map;
    }
    

    /**
     * Tries comma, tab and semicolon in that order; the first that gives 15 or 17 fields is stored
     * in the static sep. Because the comma is tried first, a tab-separated line whose text also
     * yields 15 or 17 comma pieces is read as comma-separated. A false result leaves sep
     * unchanged.
     */
    private static boolean isFormatValid(String line) {
        if ( formatValidAfterSplit(line, ",") ) {
        	sep = ",";
            return true;
        }
        if ( formatValidAfterSplit(line, "\t") ) {
            sep = "\t"; 
            return true;
        }
        if ( formatValidAfterSplit(line, ";") ) {
            sep = ";"; 
            return true;
        } 
        return false;
    }
    
    /**
     * Accepts exactly 15 or 17 fields, whichever gaf-version the header named; the parameter sep
     * hides the static field.
     */
    private static boolean formatValidAfterSplit(String line, String sep) {
        String[] splitInput = split(line, sep);
        if ( splitInput.length != 15 && splitInput.length != 17) {
           return false;
        }
        return true;        
    }
    
    
    
    /**
     * Splits the line on sep; for commas, quoted fields that contain commas are kept together.
     */
    private static String[] split(String line, String sep)
	{
		// String.split treats sep as a regular expression; tab and semicolon match themselves
		// literally.
		if(!sep.equals(","))
			return line.split(sep);
		else
		{
		   // Rejoins comma pieces that belong to one quoted field. For a,"b,c",d the pieces a, "b,
		   // c" and d are returned; the quotes are kept and the pieces are rejoined with ", ",
		   // which inserts a space.
		   String[] commaSplit = line.split(",");
		   List<String> correctSplit = new ArrayList<String>();
		   String insideQuoteString = null;
		   for(int i = 0; i < commaSplit.length; i++)
		   {
			   // A piece that starts but does not end with a quote opens a quoted field; later
			   // pieces are added to it.
			   if(commaSplit[i].startsWith("\"") && !commaSplit[i].endsWith("\""))
			     insideQuoteString = commaSplit[i];
			   else
			    if(insideQuoteString != null)
			     {
			    	insideQuoteString = insideQuoteString.concat(", " + commaSplit[i]);
			    	// A piece ending with a quote closes the field. If no such piece follows, the
			    	// collected text is never added to the result.
			    	if(commaSplit[i].endsWith("\""))
			    	{
			    	  correctSplit.add(insideQuoteString);
			    	  insideQuoteString = null;
			    	}
			     }
			   else
			     correctSplit.add(commaSplit[i]);
		   }
		   
		   return correctSplit.toArray(new String[0]);
		}
	}

    
}
