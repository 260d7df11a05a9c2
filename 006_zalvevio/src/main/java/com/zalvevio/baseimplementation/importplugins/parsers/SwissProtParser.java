/*
 * Reads SwissProt-format protein entries from a line reader and turns each into a Sequence that is
 * handed to a SequenceConsumer. Parsing relies on a one-line lookahead held in the line field.
 * parseSequence dispatches on the two-letter code at the start of the current line, and each
 * section parser consumes every line with its code, collects text into per-entry fields, and
 * leaves line on the first line it did not consume. After the SQ header, residue lines go into a
 * sequence builder until the // terminator. createSequence then assembles the Sequence from the
 * collected fields, and clearFields resets them for the next entry.
 */
package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BondInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SwissProtParser {
	/** Pattern for extracting XX=YY strings */
	private static final Pattern EQ_PATTERN = Pattern.compile("\\S+=\\S+");
	/**
	 * Column where a line's data starts, after the two-letter line code and its padding; the
	 * section parsers use the same offset as the literal 5.
	 */
	public static final int LINE_START = 5;
	/**
	 * Keys under which raw header text is stored in extraAnno; createSequence copies each stored
	 * key onto the sequence as an annotation.
	 */
	public static final String DATA_CLASS = "SP_DATA_CLASS";
	public static final String CREATE_DATE = "SP_CREATE_DATE";
	public static final String MODIFICATION_DATE = "SP_MODIFICATION_DATE";
	public static final String ANNO_DATE = "SP_ANNO_DATE";
	public static final String GN_LINES = "SP_GN_LINES";
	public static final String DR_LINES = "SP_DR_LINES";
	public static final String SQ_LINE = "SP_SQ_LINES";
	public static final String OX_LINES = "SP_OX_LINES";
	public static final String ORGANELLE = "SP_ORGANELLE";
	public static final String PE_LINE = "SP_PE_LINE";


	/**
	 * Per-entry state filled by the section parsers and read by createSequence. clearFields resets
	 * it between entries.
	 */
	protected String name;
	protected String accession;
	protected String dbSource;
	protected String alphabet;
	protected String definition;
	protected StringBuffer comments = new StringBuffer();
	protected String segment;
	protected Version version;
	protected Keywords keywords;
	protected List<Reference> references = new ArrayList<Reference>();
	protected String modDate;
	protected List<Feature> features = new ArrayList<Feature>();
	protected Map<String, Object> extraAnno = new HashMap<String, Object>();
	/**
	 * Sequence length taken from the ID line; parseFT uses it as the end of the whole-sequence
	 * source feature.
	 */
	protected int length = -1;
	protected String taxon;
	protected String region = null;
	protected String authors = null;
	protected String title = null;
	protected String journal = null;
	protected String medline = null;
	protected String pubmed = null;
	protected String remark = null;
	protected String consrtm = null;
	protected String doi = null;
	/**
	 * Count of RN lines seen so far in this entry. Whenever it is larger than references.size(),
	 * the reference fields below still hold an unsaved reference.
	 */
	protected int refNum = 0;
	protected String osLine;
	protected String ocLine;
	protected String organelle;

	protected final ApplicationContext ctx;
	protected SequenceConsumer consumer;
	protected LineNumberReader reader;
	protected SequenceBuilder seqBuilder;
	/**
	 * Lookahead line shared by every parse method. It starts empty, so the blank-skipping loop in
	 * parse or getEntry reads the first real line; it becomes null at end of input.
	 */
	protected String line = "";
	protected String taxonomy;
	protected String latinName;
	protected String commonName;
	
	
 /**
  * The builder is created here as well as in clearFields, because each entry finishes its builder
  * in createSequence.
  */
 protected SwissProtParser(LineNumberReader reader, SequenceConsumer consumer,ApplicationContext ctx) {
	 this.reader=reader;
	 this.consumer=consumer;
	 this.ctx=ctx;
	 initSeqBuilder();
 }
	 
 /**
  * Any RuntimeException raised while parsing, such as a bad number or a too-short line, is logged
  * and rethrown as a ParseException at offset 0, so callers only need to handle the checked
  * exceptions.
  */
 public static void parse(LineNumberReader reader,SequenceConsumer consumer,ApplicationContext ctx) throws IOException, ParseException {
	 SwissProtParser gbp = new SwissProtParser(reader,consumer,ctx);
	 try {
		 gbp.parse();
	 } catch (RuntimeException e) {
		 ClcLogger.Plugin.warn("Error occurred during SwissProt parsin",e);
		 throw new ParseException("Parse Error",0);
	 }
 }
 protected void parse() throws IOException, ParseException {
	 line=reader.readLine();
	 // Each pass skips blank lines, parses one entry up to and including its // line, and passes
	 // the finished Sequence to the consumer. The loop ends when the reader runs out after an
	 // entry or after trailing blank lines.
	 while (line!=null) {
		 // skip blank
		 while (line!=null && StringTools.indexOf(line,StringTools.NON_WHITE_SPACE)==-1) {
			 line=reader.readLine();
		 }
		 if (line==null) {
			 break;
		 }
		 parseSequence(reader);
		 if (name==null) {
			 // name is compulsory in clc
			 throw new ParseException("No name found in file",0);
		 }
		 // Fields are cleared only after the sequence has been built from them. The lookahead line
		 // is not cleared, because it already holds the start of the next entry.
		 consumer.consume(createSequence());
		 clearFields();
 	 }
 }
 /**
  * Pull-style form of parse that returns one entry per call, or null once input is exhausted.
  * State is cleared before parsing rather than after, so the fields of the returned entry remain
  * readable until the next call. Unlike parse, it does not require a name.
  */
 protected Sequence getEntry() throws IOException, ParseException, PersistenceException {
	 clearFields();
	 if (line!=null) {
		 // skip blank
		 while (line!=null && StringTools.indexOf(line,StringTools.NON_WHITE_SPACE)==-1) {
			 line=reader.readLine();
		 }
		 if (line==null) {
			 return null;
		 }
		 parseSequence(reader);
		 return createSequence();
	 } else {
		 return null;
	 }
}
 /**
  * True when the current line is any reference line code, which keeps the reference block loop in
  * parseSequence running across interleaved RN/RP/RC/RX/RG/RA/RT/RL lines.
  */
 protected boolean isRef(LineNumberReader reader) throws IOException {
	 return isLine(reader,"RN") ||
	 		isLine(reader,"RC") ||
	 		isLine(reader,"RP") ||
	 		isLine(reader,"RX") || 
	 		isLine(reader,"RG") ||
	 		isLine(reader,"RA") ||
	 		isLine(reader,"RT") ||
	 		isLine(reader,"RL");
 }
 /**
  * Reads one entry's header lines up to and including the SQ line, then the residue lines and the
  * // terminator. Codes are matched by prefix in the order listed. It throws if input ends before
  * SQ, if no AC line was seen, or if the residues are not followed by //.
  */
 protected void parseSequence(LineNumberReader reader) throws IOException, ParseException {	
	 while (line!=null) {
		 if (isLine(reader,"ID")) {
			 parseIDline(reader);
		 } else if (isLine(reader,"AC")) {
			 parseAC(reader);
		 } else if (isLine(reader,"DT")) {
			 parseDT(reader);
		 } else if (isLine(reader,"DE")) {
			 parseDE(reader);
		 } else if (isLine(reader,"GN")) {
			 parseGN(reader);
		 } else if (isLine(reader,"OS")) {
			 parseOS(reader);
		 } else if (isLine(reader,"OG")) {
			 parseOG(reader);		
		 } else if (isLine(reader,"OC")) {
			 parseOC(reader);
		 } else if (isLine(reader,"OX")) {
			 parseOX(reader);
		 } else if (isRef(reader)) {
			 // Each RN starts a new reference. Trace for two references: the first RN finds refNum
			 // 0 and size 0, so nothing is saved and refNum becomes 1. The second RN finds 1
			 // greater than 0, saves reference one and clears its fields, and refNum becomes 2.
			 // The check after the loop then saves reference two.
			 while (isRef(reader)) {
				 try {				 
					 if (isLine(reader,"RN")) {	
						 if (refNum>references.size()) {
							 references.add(new Reference(region,authors,title,journal,medline,pubmed,remark,consrtm,doi));
							 clearRefFields();						
						 }
						 parseRN(reader);
					 }				 
					 if (isLine(reader, "RP")) {
						 parseRP(reader);
					 }
					 if (isLine(reader, "RC")) {
						 parseRC(reader);
					 }
					 if (isLine(reader, "RX")) {
						 parseRX(reader);
					 }
					 if (isLine(reader, "RG")) {
						 parseRG(reader);
					 }
					 if (isLine(reader, "RA")) {
						 parseRA(reader);
					 }
					 if (isLine(reader, "RT")) {
						 parseRT(reader);
					 }
					 if (isLine(reader, "RL")) {
						 parseRL(reader);
					 }
				 } catch (Exception e) {
					 // A line that makes any reference parser fail is skipped so the block can
					 // continue. The fields already collected for that reference are kept.
					 line=reader.readLine();
				 }
			 }
			 if (refNum>references.size()) {
				 references.add(new Reference(region,authors,title,journal,medline,pubmed,remark,consrtm,doi));
				 clearRefFields();							
			 }
		 }  else if (isLine(reader,"CC")) {
			 parseCC(reader);
		 } else if (isLine(reader,"DR")) {
			 parseDR(reader);
		 } else if (isLine(reader,"PE")) {
			 parsePE(reader);
		 } else if (isLine(reader,"KW")) {
			 parseKW(reader);
		 } else if (isLine(reader,"FT")) {
			 parseFT(reader);
		 } else if (isLine(reader,"SQ")) {
			 parseSQ(reader);
			 // SQ is the last header line; the residue lines that follow are read by parseSeqData
			 // below rather than by this dispatch loop.
			 break;
		 } else {
			 // Lines with unrecognised codes, such as the spacer lines, are dropped one at a time
			 // so the loop always advances.
			 line=reader.readLine();
		 }
	 }
	 if (line==null) {
		 // unexpected EOF
		 throw new ParseException("Unexpected EOF",reader.getLineNumber());
	 }
	 if (accession==null) {
		 throw new ParseException("Accession line not found",reader.getLineNumber());
	 }
	 // After this call, line holds the first line starting with //, or parseSeqData has thrown.
	 parseSeqData(reader);
	 if (!line.startsWith("//")) {
		 throw new ParseException("// line missing",reader.getLineNumber());
	 }
	 // Moves past the // line so the lookahead is positioned for the next entry.
	 line=reader.readLine();
	 taxonomy=ocLine;
	 // The species text before any parenthesis becomes the Latin name, and the first parenthesised
	 // part becomes the common name. For "Homo sapiens (Human)" (the trailing dot was already
	 // removed in parseOS) this gives "Homo sapiens" and "Human".
	 latinName=osLine.split("\\(")[0].trim(); 
	 int startpos=osLine.indexOf('(');
	 int endpos=osLine.indexOf(')');
	 if (startpos!=-1 && endpos!=-1) {
		 commonName=osLine.substring(startpos+1,endpos);
	 }
	
 }
 /**
  * Resets only the fields of the reference being collected, and is called right after each
  * Reference is built from them.
  */
 protected void clearRefFields() {
	 region=null; 
	 authors = null;
	 title = null;
	 journal = null;
	 medline = null;
	 pubmed = null;
	 remark = null;
	 consrtm = null;
	 doi = null;
	 			
 }
 
 /**
  * Matches the current lookahead line only; nothing is read from the reader.
  */
 protected boolean isLine(LineNumberReader reader,String lineID) throws IOException {
	 if (line.startsWith(lineID))
		 return true;
	 return false;	 	  
 }
 protected void parseIDline(LineNumberReader reader) throws IOException {
	 // Splits on whitespace, including any '.', ',', ';' or quote characters just before it. "ID
	 // CYC_HUMAN   Reviewed;   105 AA." gives ID, CYC_HUMAN, Reviewed, 105, AA. (five parts), so
	 // the name is CYC_HUMAN and the length is 105.
	 String[] split = line.split("['.',';']*\\s+");
	 name =split[1];
	 extraAnno.put(DATA_CLASS, split[2]);	
	 alphabet = AlphabetTools.PROTEINTYPE;
	 // A six-part ID line carries one more token before the length. For example "ID   X_Y
	 // STANDARD;   PRT;   105 AA." gives a length of 105 from index 4.
	 if (split.length==5) {
		 length = Integer.parseInt(split[3]);
	 } else if (split.length==6) {
		 length= Integer.parseInt(split[4]);
	 } else {
		 // Any other layout gives a length of 1.
		 length =1; 
	 }
	 line = reader.readLine();
 }
 /**
  * Joins consecutive AC lines with newlines, then removes the trailing terminator from the whole
  * text, so "P1; P2;" becomes "P1; P2".
  */
 protected void parseAC(LineNumberReader reader) throws IOException {
	 while (line.startsWith("AC")) {
		 if (accession == null) {
			 accession="";
		 } else {
			 accession+="\n";
		 }
		 accession+=line.substring(LINE_START);		 		 
		 line=reader.readLine();
	 }
	 accession = remLineTerminator(accession);
 }
 
 protected void parseDT(LineNumberReader reader) throws IOException, ParseException {
	 try {
		 // Takes three consecutive lines: the current one as the creation date, the next as the
		 // modification date, and the third as the annotation date. The line after them becomes
		 // the lookahead. Any exception, such as a line shorter than five characters, is
		 // swallowed, and the dates read up to that point are kept.
		 if (isLine(reader, "DT")) {
			 extraAnno.put(CREATE_DATE,line.substring(5));
		 } 
		 if (isLine(reader, "DT")) {
			 line=reader.readLine();
			 modDate = line.substring(5);
			 extraAnno.put(MODIFICATION_DATE, modDate);
			 // Only the first 11 characters of the modification text are passed to
			 // setModificationDate; the full text stays in extraAnno.
			 modDate = modDate.substring(0,11);	
		 } 		 
		 if (isLine(reader, "DT")){
			 line=reader.readLine();
			 extraAnno.put(ANNO_DATE, line.substring(5));
			 line =reader.readLine();
		 }
	 } catch (Exception e) {}
 }
 /**
  * Same joining and terminator removal as parseAC, giving the description text.
  */
 protected void parseDE(LineNumberReader reader) throws IOException {
	 while (line.startsWith("DE")) {
		 if (definition == null) {
			 definition="";
		 } else {
			 definition+="\n";
		 }
		 definition+=line.substring(LINE_START);		 		 
		 line=reader.readLine();
	 }
	 definition=remLineTerminator(definition);	
	 
 }
 /**
  * GN and DR lines are kept as raw lists in extraAnno, without further parsing.
  */
 protected void parseGN(LineNumberReader reader) throws IOException {
	 List<String> gnlines = new ArrayList<String>();
	 while (line.startsWith("GN")) {
		 gnlines.add(line.substring(5));
		 line = reader.readLine();
	 }
	 if (gnlines.size()>0) {
		 extraAnno.put(GN_LINES, gnlines);
	 }
 }
 /**
  * The joined OS text loses its final '.' or ';' here, which parseSequence relies on when it
  * splits out the Latin and common names.
  */
 protected void parseOS(LineNumberReader reader) throws IOException {
	 while (line.startsWith("OS")) {
		 if (osLine==null) {
			 osLine = "";
		 } else {
			 osLine+="\n";
		 }
		 osLine+= line.substring(5);
		 line = reader.readLine();		 
	 }
	 osLine = remLineTerminator(osLine);
 }
 protected void parseOG(LineNumberReader reader) throws IOException {
	 while (line.startsWith("OG")) {
		 if (organelle==null) {
			 organelle = "";
		 } else {
			 organelle+="\n";
		 }
		 organelle= organelle + line.substring(5);
		 line = reader.readLine();
	 }
	 organelle = remLineTerminator(organelle);
	 // Stored even when the OG lines hold no text after column 5; in that case organelle is empty.
	 extraAnno.put(ORGANELLE, organelle);

 }
 /**
  * OC text is used as the taxonomy as read. Unlike OS, no terminator is removed.
  */
 protected void parseOC(LineNumberReader reader) throws IOException {
	 while (line.startsWith("OC")) {
		 if (ocLine==null) {
			 ocLine="";
		 } else {
			 ocLine+="\n";
		 }
		 ocLine+= line.substring(5);
		 line = reader.readLine();
	 }
 }
 
 protected void parseOX(LineNumberReader reader) throws IOException {	 
 	 List<String> oxLines = new ArrayList<String>();
	 while (line.startsWith("OX")) {
		 String tmp = line.substring(5);
		 oxLines.add(tmp);
		 // Only the first key=value pair on each line is examined. "NCBI_TaxID=9606;" gives the
		 // pair NCBI_TaxID and "9606;", and the taxon becomes 9606. A later OX line with that key
		 // overwrites it.
		 String pair = StringTools.find(tmp,EQ_PATTERN);		 
		 String[] split = StringTools.split(pair, '=');
		 if (split[0].equalsIgnoreCase("NCBI_TaxID")) {
			 taxon = split[1];
			 taxon=remLineTerminator(taxon);
		 }
		 line = reader.readLine();
	 }
	 if (oxLines.size()>0) {
		 extraAnno.put(OX_LINES, oxLines);
	 }
 }
 /**
  * Only counts RN lines; the reference number written in brackets is not read.
  */
 protected void parseRN(LineNumberReader reader) throws IOException {
	 while (line.startsWith("RN")) {
		 refNum++;
		 line = reader.readLine();
	 }
 }
 /**
  * RP, RC, RG and RA text is appended line by line with newlines and kept with its terminators.
  */
 protected void parseRP(LineNumberReader reader) throws IOException {
	 while (line.startsWith("RP")) {
		 if (region==null) {
			 region = "";
		 } else {
			 region+="\n";
		 }
		 region += line.substring(5);
		 line = reader.readLine();
	 }
 }
 protected void parseRC(LineNumberReader reader) throws IOException {
	 while (line.startsWith("RC")) {
		 if (remark==null) {
			 remark = "";
		 } else {
			 remark+="\n";
		 }
		 remark+=line.substring(5);
		 line = reader.readLine();
	 } 
 }
 
 protected void parseRX(LineNumberReader reader) throws IOException {	 
	 while (line.startsWith("RX")) {		 
		 String tmp = line.substring(5);
		 // Every key=value token on the line is checked. PubMed, MEDLINE and DOI values are
		 // matched case-insensitively and appended newline-separated, and other databases are
		 // ignored.
		 List<String> pairs = StringTools.findAsList(tmp, EQ_PATTERN,-1);
		 for (int i=0; i<pairs.size();i++) {
			 String[] split = StringTools.split(pairs.get(i), '=');
			 String bibDB = split[0];
			 String value = split[1];	
			 if (bibDB.equalsIgnoreCase("pubmed")) {
				 if (pubmed==null) {
					 pubmed = "";
				 } else {
					 pubmed+="\n";
				 }
				 pubmed +=value;				 		
			 } else if (bibDB.equalsIgnoreCase("medline")) {
				 if (medline==null) {
					 medline = "";
				 } else {
					 medline+="\n";
				 }
				 medline+=value;
			 } else if (bibDB.equalsIgnoreCase("doi")) {
				 if (doi==null) {
					 doi = "";
				 } else {
					 doi+="\n";
				 }
				 doi +=value;
			 }
		 }
		 line = reader.readLine();
	 }
	 // The last terminator is removed only once the RX lines are done, so from a joined "1;\n2;"
	 // only the final ';' is removed.
	 if (pubmed!=null) {
		 pubmed=remLineTerminator(pubmed);
	 }
	 if (medline!=null) {
		 medline = remLineTerminator(medline);
	 }
	 if (doi!=null) {
		 doi = remLineTerminator(doi);
	 }
 }
 
 protected void parseRG(LineNumberReader reader) throws IOException {
	 while (line.startsWith("RG")) {
		 if (consrtm==null) {
			 consrtm = "";
		 } else {
			 consrtm+="\n";
		 }
		 consrtm+= line.substring(5);
		 line = reader.readLine();
	 }
 }
 protected void parseRA(LineNumberReader reader) throws IOException {
	 while (line.startsWith("RA")) {
		 if (authors==null) {
			 authors = "";
		 } else {
			 authors+="\n";
		 }
		 authors+= line.substring(5);
		 line = reader.readLine();
	 }
	 
 }
 protected void parseRT(LineNumberReader reader) throws IOException {
	 while (line.startsWith("RT")) {
		 if (title==null) {
			 title = "";
		 } else {
			 title+="\n";
		 }
		 title += line.substring(5);
		 line = reader.readLine();
	 }
	 title = remLineTerminator(title);
 }
 protected void parseRL(LineNumberReader reader) throws IOException {
	 while (line.startsWith("RL")) {
		 if (journal==null) {
			 journal = "";
		 } else {
			 journal+="\n";
		 }
		 journal+= line.substring(5);
		 line = reader.readLine();
	 }
 }
 protected void parseCC(LineNumberReader reader) throws IOException {
	 while (line.startsWith("CC")) {		 
		 if (comments.length()>0) {
			 comments.append("\n");
		 }
		 String subString = StringTools.subString(line, 5);
		 // A CC line too short to have text after column 5 adds an empty comment line, so blank
		 // lines inside comment blocks are preserved.
		 comments.append(subString==null?"":line.substring(5));
		 line = reader.readLine();
	 }
 }
	
 protected void parseDR(LineNumberReader reader) throws IOException {
	 List<String> drlines = new ArrayList<String>();
	 while (line.startsWith("DR")) {
		 drlines.add(line.substring(5));
		 line = reader.readLine();
	 }
	 if (drlines.size()>0) {
		 extraAnno.put(DR_LINES, drlines);
	 }
 }
 /**
  * Only the text of the last non-empty PE line is kept.
  */
 protected void parsePE(LineNumberReader reader) throws IOException {
	 while (line.startsWith("PE")) {
		 String pe = line.substring(5);
		 if (pe.length()>0) {
			 extraAnno.put(PE_LINE,pe);
		 }
		 line = reader.readLine();
	 }
 }
 /**
  * Called only when the current line starts with KW, so tmp is never null by the time Keywords is
  * built.
  */
 protected void parseKW(LineNumberReader reader) throws IOException {
	 String tmp=null;
	 while (line.startsWith("KW")) {
		 if (tmp==null) {
			 tmp = "";
		 } else {
			 tmp+="\n";
		 }
		 tmp+=line.substring(5);
		 line = reader.readLine();
	 }
	 keywords = new Keywords(tmp);
 }
 /**
  * Adds a source feature covering 0 to length, with organism, organelle and taxon annotations from
  * earlier lines, and then one feature per FT line that has a type. Feature lines use fixed
  * columns: type in 5-13, start in 14-20, end in 21-27, and description from 34. A line with a
  * blank type column continues the current feature.
  */
 protected void parseFT(LineNumberReader reader) throws IOException, ParseException {
	
	 Region r = new Region(0,length);
	 Feature sourceFeature = new Feature("source",r);		
	 sourceFeature.setType("source");
	 if (osLine != null) {	 		 
		 sourceFeature.addAnnotation("organism", "\""+osLine+"\"");
	 }
	 if (organelle!= null) {
		 sourceFeature.addAnnotation("organelle","\""+organelle+"\"");	 
	 }
	 if (taxon != null) {
		 sourceFeature.addAnnotation("db_xref", "\"taxon:"+taxon+"\"");
	 }
	 features.add(sourceFeature);
	 
	 Feature feature = null;
	 String key = null;
	 while (line.startsWith("FT")) {
		 String featType = StringTools.subString(line, 5, 13);
		 if (featType!=null && (featType = featType.trim()).length()>0) {			 
			 // A new type line means the previous feature is complete, so it is saved before being
			 // replaced.
			 if (feature!=null) {
				 features.add(feature);
			 }
			 String pos1 = StringTools.subString(line, 14, 20);
			 Position tmp = getPosition(pos1.trim(),true);
			 String pos2 = StringTools.subString(line, 21, 27);
			 Position p2 = getPosition(pos2.trim(),false);	
			 // A "?" end is null from getPosition and is replaced by an open position at the other
			 // end, so a feature with one unknown end collapses to the known end.
			 if (tmp == null) {
				 tmp = OpenPosition.valueOf(p2.getMin());
			 }
			 if (p2 == null) {
				 p2 = OpenPosition.valueOf(tmp.getMin());
			 }
			 // The start is moved back by one, so from 10 to 20 becomes an interval from 9 to 20.
			 // The positions in the columns are taken as residue numbers, and the interval begins
			 // before the first residue.
			 Position p1 = tmp.getMovedPosition(-1);
			 List<Interval> intervals = new ArrayList<Interval>();
			 // When both ends are 0, the feature becomes a between-interval instead of a span.
			 if (tmp.getMin()==0 && p2.getMin()==0) {
				 intervals.add(new BetweenInterval(tmp, p2, Region.STRAND_PLUS));
			 } else if (featType.equalsIgnoreCase("DISULFID") || 
					 featType.equalsIgnoreCase("CROSSLNK")) {
				 // Disulfide and cross-link features are bonds at their two end residues. When
				 // both ends are the same residue, one bond is added; otherwise one bond is added
				 // at each end.
				 if (tmp.getMin()==p2.getMin()) {
					 intervals.add(new BondInterval(p1, tmp, Region.STRAND_PLUS));
				 } else {
					 intervals.add(new BondInterval(p1, tmp, Region.STRAND_PLUS));
					 intervals.add(new BondInterval(p2.getMovedPosition(-1), p2, Region.STRAND_PLUS));
				 }
			 } else {
				 intervals.add(new SimpleInterval(p1, p2, Region.STRAND_PLUS));
			 }
			 
			 feature = new Feature(featType,new Region(intervals));
			 // Text on a type line becomes the note and is quoted when it contains a space. key is
			 // set to "note" so that untagged continuation lines append to it.
			 String description = StringTools.subString(line, 34);				 
			 if (description !=null) {
				 if (description.indexOf(" ")!=-1) {
					 description = "\""+description+"\"";
				 } 
				 feature.addAnnotation("note", description.trim());
				 key = "note";
			 }
			 feature.setType(featType);
			 // Run after the note is added, so the conversion sees the feature's type, region and
			 // note.
			 FeatureTools.convertFromSpToClc(feature);
		 } else {
			 String description = StringTools.subString(line, 34);
			 if (description !=null) {
				 description = description.trim();
				 // A continuation line "/key=value" adds a new annotation and makes it the current
				 // key. Without '=', or with '=' as the first character after the slash, the line
				 // is ignored.
				 if (description.startsWith("/")){
					 int index = description.indexOf('=');
					 if (index>0) {
						 key = description.substring(1,index);
						 String value = description.substring(index+1);
							 if (value.indexOf(" ")!=-1) {
								 value = "\""+value+"\"";
							 } 				 			 
						 feature.addAnnotation(key,value);
					 }
				 } else {					 
						 // Plain continuation text is appended to the first value of the current
						 // key with a newline. A quoted value has its closing quote moved to the
						 // end; an unquoted one is wrapped in quotes. For "\"a b\"" followed by
						 // "c" the result is "\"a b\nc\"".
						 String firstAnnotation = (String)feature.getFirstAnnotation(key);
						 if (firstAnnotation.charAt(0)=='\"') {
							 feature.setAnnotation(key, firstAnnotation.substring(0, firstAnnotation.length()-1)+"\n"+description.trim()+"\"");
						 } else {
							 feature.setAnnotation(key, "\""+firstAnnotation+"\n"+description.trim()+"\"");
						 }					 
				 }
			 }
		 }		 
		 line=reader.readLine();
	 }
	 // Saves the feature still open when the FT lines end.
	 if (feature!=null) {
		 features.add(feature);
	 }
	 
 }
 /**
  * Differs from parseFT in three ways: the type conversion runs before the note is added,
  * /key=value values are never quoted, and every untagged continuation line is appended to the
  * note.
  */
 protected void parseFTOld(LineNumberReader reader) throws IOException, ParseException {
	
	 Region r = new Region(0,length);
	 Feature sourceFeature = new Feature("source",r);		
	 sourceFeature.setType("source");
	 if (osLine != null) {	 		 
		 sourceFeature.addAnnotation("organism", "\""+osLine+"\"");
	 }
	 if (organelle!= null) {
		 sourceFeature.addAnnotation("organelle","\""+organelle+"\"");	 
	 }
	 if (taxon != null) {
		 sourceFeature.addAnnotation("db_xref", "\"taxon:"+taxon+"\"");
	 }
	 features.add(sourceFeature);
	 
	 Feature feature = null;
	 while (line.startsWith("FT")) {
			 String featType = StringTools.subString(line, 5, 13);
			 if (featType!=null && (featType = featType.trim()).length()>0) {			 
				 if (feature!=null) {
					 features.add(feature);
				 }
				 String pos1 = StringTools.subString(line, 14, 20);
				 Position tmp = getPosition(pos1.trim(),true);
				 String pos2 = StringTools.subString(line, 21, 27);
				 Position p2 = getPosition(pos2.trim(),false);	
				 if (tmp == null) {
					 tmp = OpenPosition.valueOf(p2.getMin());
				 }
				 if (p2 == null) {
					 p2 = OpenPosition.valueOf(tmp.getMin());
				 }
				 Position p1 = tmp.getMovedPosition(-1);
				 List<Interval> intervals = new ArrayList<Interval>();
				 if (tmp.getMin()==0 && p2.getMin()==0) {
					 intervals.add(new BetweenInterval(tmp, p2, Region.STRAND_PLUS));
				 } else if (featType.equalsIgnoreCase("DISULFID") || 
						 featType.equalsIgnoreCase("CROSSLNK")) {
					 if (tmp.getMin()==p2.getMin()) {
						 intervals.add(new BondInterval(p1, tmp, Region.STRAND_PLUS));
					 } else {
						 intervals.add(new BondInterval(p1, tmp, Region.STRAND_PLUS));
						 intervals.add(new BondInterval(p2.getMovedPosition(-1), p2, Region.STRAND_PLUS));
					 }
				 } else {
					 intervals.add(new SimpleInterval(p1, p2, Region.STRAND_PLUS));
				 }
				 
				 feature = new Feature(featType,new Region(intervals));					
				 feature.setType(featType);
				 FeatureTools.convertFromSpToClc(feature);
				 String description = StringTools.subString(line, 34);				 
				 if (description !=null) {
					 if (description.indexOf(" ")!=-1) {
						 description = "\""+description+"\"";
					 } 
					 feature.addAnnotation("note", description.trim());
				 }
				 
				 	
			 } else {
				 String description = StringTools.subString(line, 34);
				 if (description !=null) {
					 description = description.trim();
					 if (description.startsWith("/")){
						 int index = description.indexOf('=');
						 if (index>0) {
							 String key = description.substring(1,index);
							 String value = description.substring(index+1);
							 feature.addAnnotation(key,value);
						 }
					 } else {
						 String firstAnnotation = (String)feature.getFirstAnnotation("note");
						 feature.setAnnotation("note", firstAnnotation.substring(0, firstAnnotation.length()-1)+"\n"+description.trim()+"\"");
					 }
				 }
			 }		 
			 line=reader.readLine();
		 }
		 if (feature!=null) {
			 features.add(feature);
		 }
		 
	 }
 /**
  * Turns one position column into a Position. A lone "?" gives null. A "?", "<" or ">" prefix
  * gives an open position at the number after it, and a plain number gives a simple position. Text
  * that is not a number throws NumberFormatException.
  */
 protected Position getPosition(String posStr, boolean isFirstPos) {
			
		 if (posStr.equals("?")) { // special case
			 return null;
		 } else if (posStr.startsWith("?")) { // weird position
			 int pos= Integer.parseInt(posStr.substring(1));
			 if (isFirstPos) {
				 return OpenPosition.valueOf(pos);
			 } 
			 return OpenPosition.valueOf(pos);
		 } else if (posStr.startsWith("<")) {// open position 
			 int pos = Integer.parseInt(posStr.substring(1));
			 return OpenPosition.valueOf(pos);
		 } else if (posStr.startsWith(">")) {			
			 int pos = Integer.parseInt(posStr.substring(1));
			 return OpenPosition.valueOf(pos);
		 } else {
			 // normal simple position			
			 return SimplePosition.valueOf(Integer.parseInt(posStr)); 
		 }
	 
   }
 /**
  * Keeps the SQ header text, with length and checksum, as an annotation. The residues are read
  * later by parseSeqData.
  */
 protected void parseSQ(LineNumberReader reader) throws IOException {
	 extraAnno.put(SQ_LINE, line.substring(5));
	 line = reader.readLine();
 }
 
 /**
  * Stops at the first line starting with //. Reaching end of input first makes line null, and the
  * next startsWith call throws.
  */
 protected void parseSeqData(LineNumberReader reader) throws IOException, ParseException {
	 while (!line.startsWith("//")) {
		 // A line with characters that AlphabetTools rejects makes the whole entry fail with its
		 // line number.
		 if (!AlphabetTools.couldBeSequenceData(line)) {
			 throw new ParseException("Invalid sequence data: "+line,reader.getLineNumber());
		 }
		 String[] split = line.split("\\s+");
		 for (int i = 0; i<split.length;i++) {
			 // Each whitespace-separated block is uppercased and has '-' removed before being
			 // added. The empty first token that leading spaces produce is also passed to the
			 // builder.
			 seqBuilder.addSequenceData(split[i].toUpperCase().replaceAll("-", ""));
		 }
		 line = reader.readLine();
	 }
	 
 }
 /**
  * Builds the sequence from the finished builder and copies every per-entry field and each
  * extraAnno entry onto it. It must run before clearFields, which replaces the builder and the
  * collections.
  */
 protected Sequence createSequence() {
	 Sequence sequence = seqBuilder.finish();		
	 // All changes between the start and end calls, including the history entry, go inside one
	 // no-undo block.
	 sequence.startNoUndoBlock();
	 sequence.setName(name);
	 sequence.addFeatures(features);
	 if (comments!=null) {
		 sequence.setComments(comments.toString());
	 }
	 sequence.setSegment(segment);
	 sequence.setReferences(references);
	 sequence.setAccession(accession);
	 sequence.setDbSource(dbSource);
	 sequence.setVersion(version);
	 sequence.setKeywords(keywords);
	 sequence.setDescription(definition);
	 sequence.setModificationDate(modDate);
	 sequence.setLatinName(latinName);
	 sequence.setCommonName(commonName);
	 sequence.setTaxonomy(taxonomy);
	 sequence.setName(name);
	 for (Map.Entry<String, Object> entry: extraAnno.entrySet()) {
		 sequence.addAnnotation(entry.getKey(), entry.getValue());
	 }
	 HistoryEntry entryHistory = new HistoryEntry(getHistoryDescription(),ctx);
	 sequence.addHistory(entryHistory);
	 
	 sequence.endNoUndoBlock();
	 return sequence;
 }
 /**
  * Resets every per-entry field and starts a fresh protein builder. The lookahead line and the
  * reference fields are left alone; the reference fields are reset by clearRefFields.
  */
 protected void clearFields() {
	 name = null;
	 accession = null;
	 dbSource = null;
	 alphabet = null;
	 definition = null;
	 comments =new StringBuffer();
	 segment= null;
	 version = null;
	 keywords = null;
	 references = new ArrayList<Reference>();
	 refNum = 0;
	 modDate = null;
	 features = new ArrayList<Feature>();
	 extraAnno = new HashMap<String, Object>();
	 length = -1;
	 taxon = null;
	 osLine=null;
	 ocLine=null;
	 organelle=null;
	 initSeqBuilder();
	 taxonomy = null;
	 commonName=null;
	 latinName = null;
 }
 protected String getHistoryDescription() {
	 return "Imported from SwissProt format";
 }
 /**
  * Every builder is set to the protein alphabet, matching the alphabet value set from the ID line.
  */
 protected void initSeqBuilder() {
	 seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
	 seqBuilder.setAlphabet(AlphabetTools.getProteinAlphabet());
 }
 
 /**
  * Trims s, cuts at its last ';', and then cuts what remains at its last '.'. "Homo sapiens
  * (Human)." becomes "Homo sapiens (Human)", and "A; B;" becomes "A; B".
  */
 protected static String remLineTerminator(String s) {
		String res = s.trim();
		int indexOf = res.lastIndexOf(';');
		if (indexOf>=0) {
			res = res.substring(0,indexOf);
		}	
		indexOf = res.lastIndexOf('.');
		if (indexOf>=0) {
			res = res.substring(0,indexOf);
		}
		return res;		 
	}
}
