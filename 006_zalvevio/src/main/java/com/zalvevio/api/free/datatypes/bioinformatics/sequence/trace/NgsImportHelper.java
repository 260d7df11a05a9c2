package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NgsImportHelper
{    
    public static final String OUTPUT_NAME_SUFFIX_SINGLE = " (single)";
    public static final String OUTPUT_NAME_SUFFIX_PAIRED = " (paired)";
    
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");
    private static final Pattern NAME_ID_PATTERN = Pattern.compile(">\\s+NAME\\s+[=].*");
    private static final Pattern NAME_ID_REMOVE_PATTERN = Pattern.compile(">\\s+NAME\\s+[=]\\s+");
    /**
     * Indexed directly by the quality character code, so it must cover every code from 0 to 255.
     */
    private static final byte[] SOLEXA_SCORES_TO_QUALITIES = tabulateSolexaScoresToQualities();
    /**
     * Groups are the prefix up to "_", the R tag and the three-digit chunk. For
     * "S_L001_R1_001.fastq" they are "S_L001_", "R1" and "001"; the extension is not part of any
     * group.
     */
    private static final Pattern NAME_CASAVA_PATTERN = Pattern.compile("(.*\\w_)(R\\d)_(\\d\\d\\d)");
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;


    /**
     * Match the files into pairs
     * @param <F>
     * @param l the files
     * @param nameFunction gives the name of a file, used for sorting
     * @return a list of file pairs
     */
    public static <F> List<Pair<F, F>> getTupleList( List<F> l, Function<F, String> nameFunction) 
    {
        Comparator<F> comp;
        // Only the first name decides whether every element is sorted by the rearranged key.
        if (l.size() > 0) {
            F f = l.get(0);
            String name = nameFunction.apply(f);
            if (NAME_CASAVA_PATTERN.matcher(name).find()) {
                comp = Comparator.comparing(new CasavaCompareFunction(nameFunction));
            }else{
                comp = Comparator.comparing(nameFunction);
            }          
        }else{
            comp = Comparator.comparing(nameFunction);
        }
        List<F> sorted = new ArrayList<F>(l);
        Collections.sort(sorted, comp);
        List<Pair<F,F>> tmpList = new ArrayList<Pair<F,F>>();
        for (int l1 = 0; l1 < sorted.size()-1; l1+=2) {
            F f1 = sorted.get(l1);
            F f2 = sorted.get(l1+1);            
            tmpList.add(Pair.of(f1, f2));
        }

        return tmpList;
    }
    
    public static List<Pair<File, File>> getTupleList(List<File> l)
    {
        return getTupleList(l, File::getName);
    }

    public static File[] getFilesFromCanonicalPath(String[] ca)
    {
        File[] res = new File[ca.length];
        for (int i = 0; i < ca.length; i++) {
            res[i] = new File(ca[i]);
        }

        return res;
    }

    public static String[] getCanonicalPathFromFiles(File[] f) throws IOException
    {
        String[] res = new String[f.length];
        for (int i = 0; i < f.length; i++) {
            res[i] = f[i].getCanonicalPath();
        }

        return res;
    }

    /**
     * sizePair must be nonzero, or the modulo throws ArithmeticException.
     */
    public static boolean checkPairing(List<?> files, int sizePair)
    {
        if (files.size() % sizePair != 0) {
            return false;
        }
        return true;
    }

    public static boolean checkPairing(List<?> files)
    {
        return checkPairing(files, 2);
    }

    /**
     * "> NAME = foo bar" gives "foo bar". ">gi|123| desc" gives "gi|123". "> seq1 x" gives "seq1"
     * because the empty first token is skipped. The line must be non-empty.
     */
    public static String parseFastaName(String line)
    {
        String name;
        if (NAME_ID_PATTERN.matcher(line).find()) {
            name = NAME_ID_REMOVE_PATTERN.matcher(line).replaceFirst("");
        } else {
            String[] parts = WHITE_SPACE_PATTERN.split(line.substring(1)); //skip the leading '>'
            // The trailing pipe is removed only when the header has more than one token; ">id|"
            // alone stays "id|".
            if (parts.length > 1) {
                if (parts[0].length() == 0)
                    name = parts[1]; //take the second part if the first is zero length
                else {
                    name = parts[0];
                    if (name.endsWith("|")) { //Fasta files from NCBI can contain a lot of information containing whitespace but the important
                        name = name.substring(0, name.length() - 1); //contains a pipe char and then the accession number and name
                    }
                }
            } else {
                name = parts[0];
            }
        }
        return name.trim();
    }

    public static boolean isFastQFile(File f)
    {
        return isFastQFile(f, null);
        
    }

    /**
     * With a pairId the first read name must end with it, for example "/1".
     */
    public static boolean isFastQFile(File r1, String pairId)
    {
        Optional<String> firstFastqReadName = getFirstFastqReadName(r1);
        return firstFastqReadName.isPresent() // File is fastq
                && (pairId == null || firstFastqReadName.get().endsWith(pairId)); // File if paired and file has correct pair id
    }
    /**
     * Leading "#" lines are skipped and the first other line decides. An empty file, an unreadable
     * file or any exception gives empty.
     */
    public static Optional<String> getFirstFastqReadName(File fastq)
    {
        try (BufferedReader reader = getBufferedReader(fastq)) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.startsWith("#")) { //Solexa2 sequence files might contain comment lines at the beginning
                    continue;
                } else if (line.startsWith("@")) { //the FastQ format has a particular first character
                    String readName = line.substring(1);
                    return Optional.of(readName);
                } else {
                    return Optional.empty();
                }
            }
        } catch (Exception ex) {
            //Just fall through to returning empty
        }
        return Optional.empty();
    }

    
    /**
     * @param qualis a quality score string
     * @param detectedQualScoreType (old Illumina qual score, new Illumina qual score, Sanger)
     * @return the created quality score
     */
    public static QualityScores getSolexaQualityScoresFromString(String qualis,
            IlluminaNgsImportParams.QualityScoreType detectedQualScoreType)
    {
        return getSolexaQualityScoresFromString(qualis, false, detectedQualScoreType);
    }

    /**
     * Returns null when a space-separated token does not parse as a byte (outside -128..127). Both
     * branches reverse the score order when reverse is set.
     */
    public static QualityScores getSolexaQualityScoresFromString(String qualis, boolean reverse,
            IlluminaNgsImportParams.QualityScoreType detectedQualScoreType)
    {        
       QualityScores qs = null;
        //the quality scores may be given space separated instead of as a character line
        if (qualis.contains(" ")) { //space separated qual scores

            try {
                String[] qsa = StringTools.split(qualis, ' ');
                if(reverse){
                    String[] reversedQsa = new String[qsa.length];
                    for (int i = 0; i < reversedQsa.length; i++) {
                        reversedQsa[i] = qsa[qsa.length - i - 1];                        
                    }
                    qsa = reversedQsa;
                }
                byte[] phredBytes = new byte[qsa.length];

                switch (detectedQualScoreType) {
                    case ILLUMINA_OLD:
                        for (int i = 0; i < qsa.length; i++) {
                            // Adds 64 so the numeric score becomes the character code the table
                            // expects: "10" becomes code 74, which the table maps to 10.
                            phredBytes[i] = fromSolexaQuality( (char)(Byte.parseByte(qsa[i])+64) ) ;//translate
                        }
                        qs = new QualityScores( phredBytes );
                        break;
                    case ILLUMINA_PHRED:
                    case ILLUMINA_TRIM:
                    case SANGER:
                        for (int i = 0; i < qsa.length; i++) {
                            phredBytes[i] = Byte.parseByte(qsa[i]);
                        }
                        qs = new QualityScores( phredBytes );
                        break;
                }
            } catch (java.lang.NumberFormatException nfe) {
	        return null;
            }
        } else { //char line quality scores
            switch (detectedQualScoreType) {
                case ILLUMINA_OLD:
                    qs = new QualityScores( getPhredBytesOfSolexaQualityScores(qualis, reverse) ); //translate
                    break;
                case ILLUMINA_PHRED:
                case ILLUMINA_TRIM:
                    qs = new QualityScores( getPhredBytesOfNewIlluminaQualityScores(qualis, reverse) ); //translate
                    break;
                case SANGER:
                    qs = new QualityScores(getPhredBytesOfSangerQualityScores(qualis, reverse));
                    break;
            }
        }
        return qs;
    }

    /**
     * A character at or above code 256 throws ArrayIndexOutOfBoundsException.
     */
    public static byte fromSolexaQuality(char qualityChar)
    {
        return SOLEXA_SCORES_TO_QUALITIES[qualityChar];
    }
    
    protected static byte[] getPhredBytesOfSolexaQualityScores(CharSequence qualis, boolean reverse)
    {
        byte[] byteRepresentation = new byte[qualis.length()];
        int len = byteRepresentation.length;
        for( int i = 0; i < len; i++ ){
            if(reverse)
                byteRepresentation[len-i-1] = fromSolexaQuality(qualis.charAt(i));
            else
                byteRepresentation[i] = fromSolexaQuality(qualis.charAt(i));
        }
        return byteRepresentation;
    }

    /**
     * Converts Sanger quality scores into Phred scores
     * @param qualis the quality scores
     * @param reverse whether to reverse the quality scores
     * @return the Phred quality scores
     */
    public static byte[] getPhredBytesOfSangerQualityScores(CharSequence qualis, boolean reverse)
    {
        byte[] byteRepresentation = new byte[qualis.length()];
        int len = byteRepresentation.length;
        for( int i = 0; i < len; i++ ){
            if(reverse)
                byteRepresentation[len-i-1] = (byte)( qualis.charAt(i) - 33); //this assumes sanger quality scores and not the old solexa quality scores.
            else
                byteRepresentation[i] = (byte)( qualis.charAt(i) - 33); //this assumes sanger quality scores and not the old solexa quality scores.
        }
        return byteRepresentation;
    }

    private static byte[] getPhredBytesOfNewIlluminaQualityScores(CharSequence qualis, boolean reverse)
    {
        byte[] byteRepresentation = new byte[qualis.length()];
        int len = byteRepresentation.length;
        for( int i = 0; i < len; i++ ){
            // Code minus 64: 'h' (104) becomes 40. Characters below '@' would go negative and are
            // clamped to 0 on the next line.
            byte revByte = (byte)( qualis.charAt(i) - 64); //this assumes phred scores offset by 64
            revByte = (revByte < 0) ? (byte)0 : revByte; //the conversion above can generate negative versions of the base call
            if(reverse)
                byteRepresentation[len-i-1] = revByte;
            else
                byteRepresentation[i] = revByte;
        }
        return byteRepresentation;
    }

    private static byte[] tabulateSolexaScoresToQualities()
    {
        // Every index 0 to 255 gets a value: 0 below 55, the listed values for 55 to 73, then a
        // running count.
        byte[] result = new byte[256];
        for (int i = 0; i < 55; i++) {
            result[i] = 0; //zero if not defined
        }

        result[55] = (byte) 1; // 55 is defined as 1
        result[56] = (byte) 1;
        result[57] = (byte) 1;
        result[58] = (byte) 1;
        result[59] = (byte) 1;
        result[60] = (byte) 1;
        result[61] = (byte) 2;

        result[62] = (byte) 2;
        result[63] = (byte) 3;
        result[64] = (byte) 3;
        result[65] = (byte) 4;
        result[66] = (byte) 4;
        result[67] = (byte) 5;
        result[68] = (byte) 5;
        result[69] = (byte) 6;
        result[70] = (byte) 7;
        result[71] = (byte) 8;
        result[72] = (byte) 9;
        result[73] = (byte) 10;

        // b starts at 10 for index 74 and rises by one per index, reaching 127 at index 191. From
        // 192 on it wraps negative, and those entries are pinned to 127.
        byte b = 10;
        for (int i = 74; i < 256; i++) {
            result[i] = (b < 0) ? (byte) 127 : b; //the byte type is signed and we only want the values 0-127
            b++;
        }
        return result;
    }    

    /**
     * Uses an 8 KiB buffer.
     */
    public static BufferedReader getBufferedReader(File f) throws IOException
    {
        return FileUtil.getBufferedReader(f, DEFAULT_BUFFER_SIZE);
    }


    /**
     * @param f the file
     * @return name of the given file without file extension
     */
    public static String getObjectName(File f)
    {
        return getObjectName(f.getName());
    }

    /**
     * "reads.fastq.gz" and "reads.fastq" both give "reads". Only one extension is removed after
     * the compression suffix, so "a.b.fastq.gz" gives "a.b". A name without a dot is returned
     * unchanged.
     */
    public static String getObjectName(String name)
    {
        String lowerName = name.toLowerCase();
        if (lowerName.endsWith(".zip") || lowerName.endsWith("gz") || lowerName.endsWith("bz2")) {
            name = name.substring(0, name.lastIndexOf(".")); //take away the last bit (the zip or bzip2 ending)
        }
        if (name.lastIndexOf('.') == -1) {
            return name;
        }
        return name.substring(0, name.lastIndexOf(".")); //don't use .fastq as extensions of sequence name
    }

    /**
     * Match the files into pairs
     * @param filesList the files
     * @return a list of file pairs
     * @throws AlgoException if a file could not be found
     */
    public static List<Pair<File, File>> getDoubleList(List<File> filesList) throws AlgoException
    {
        // Sorts the caller's list in place, so the caller sees the new order.
        Collections.sort(filesList, new Comparator<File>() {
            public int compare(File o1, File o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        List<Pair<File, File>> tmpList = CreateList.of();
        // Pairs consecutive entries. With an odd count the last file is neither paired nor checked
        // for existence.
        for (int l = 0; l < filesList.size() - 1; l++, l++) {
            File file1 = filesList.get(l);
            File file2 = filesList.get(l + 1);
            if (!file1.exists()) {
                throw new AlgoException("File error. File " + file1.getName() + " could not be found!");
            }
            if (!file2.exists()) {
                throw new AlgoException("File error. File " + file2.getName() + " could not be found!");
            }
            tmpList.add(Pair.of(file1, file2));
        }
        return tmpList;
    }
    
    
    /**
     * Check if the names of the imported files are matching
     * @param l the list of file pairs
     * @param readOrientation the read orientation
     * @return true if the names are matching
     */
    public static boolean checkPairingName(List<Pair<File, File>> l, PairedSequenceListTools.ReadOrientation readOrientation)
    {
        // Forward-forward pairs expect _F3 with _R3. Any other orientation expects _F3 with _F5.
        boolean isMatePair = readOrientation.equals(PairedSequenceListTools.ReadOrientation.FORWARD_FORWARD);
        for (Pair<File, File> pair : l) {
            File firstFile = pair.left();
            File secondFile = pair.right();

            String firstName = firstFile.getName();
            String secondName = secondFile.getName();

            // Only the first file's name is searched for a tag. The second file only needs to
            // contain the matching name, for example "run_F3.csfasta" with "run_R3.csfasta".
            int firstF3 = firstName.lastIndexOf("_F3");
            int firstF5 = firstName.lastIndexOf("_F5");
            int firstR3 = firstName.lastIndexOf("_R3");
            int firstR5 = firstName.lastIndexOf("_R5");

            // A first file without any of the four tags fails the whole check. An empty pair list
            // returns true.
            if ((firstF3 == -1) && (firstF5 == -1) && (firstR3 == -1) && (firstR5 == -1)){
                return false;
            }
            if (isMatePair) { //data is mate pair since read orientation is forward-forward                 
                if (firstF3 != -1) { //first file is named like [...]F3[...]

                    // The prefix ends at the first "_F3", even though the tag test above used the
                    // last occurrence.
                    String stringFirstPart = firstName.split("_F3")[0];
                    String nameOfFileWithOutEnding = stringFirstPart + "_R3";
                    if (!secondName.contains(nameOfFileWithOutEnding)) {
                        return false;
                    }

                } else if (firstR3 != -1) { //first file is named like [...]R3[...]                    
                    String stringFirstPart = firstName.split("_R3")[0];
                    String nameOfFileWithOutEnding = stringFirstPart + "_F3";
                    if (!secondName.contains(nameOfFileWithOutEnding)) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else { //data is short-span paired end data since read orientation is forward-reverse   
                if (firstF3 != -1) { //first file is named like [...]F3[...]

                    String stringFirstPart = firstName.split("_F3")[0];
                    String nameOfFileWithOutEnding = stringFirstPart + "_F5";
                    if (!secondName.contains(nameOfFileWithOutEnding)) {
                        return false;
                    }

                } else if (firstF5 != -1) { //first file is named like [...]F5[...]                    
                    String stringFirstPartSecondOption = firstName.split("_F5")[0];
                    String nameOfFileWithOutEnding = stringFirstPartSecondOption + "_F3";
                    if (!secondName.contains(nameOfFileWithOutEnding)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check Whether the file is in fasta format
     * @param fasta the fasta file
     * @param token text the first header line must contain, or null
     * @return true if the file is in fasta format
     */
    static boolean isFastaAssignmentCorrect(File fasta, String token)
    {
        // Starting from "" keeps the contains and startsWith checks below working when reading
        // fails before the header is assigned.
        String ms1 = "";
        String ms2 = "";
        try {
            BufferedReader tmp = null;
            try {
                tmp = FileUtil.getBufferedReader(fasta, DEFAULT_BUFFER_SIZE);
                String t = tmp.readLine();
                // If the file runs out while skipping, readLine returns null and the catch leaves
                // ms1 as "", so the check returns false.
                while (t.startsWith("#")) { //first line of fasta file should begin with ">", but we need to skip comments
                    t = tmp.readLine();
                }
                ms1 = t;
                ms2 = tmp.readLine();
            } catch (Exception e) {
            }
            if (tmp != null) {
                tmp.close();
            }
        } catch (Exception e) {
        }
        boolean tokenMatches = true;
        if( token != null ){
            tokenMatches = ms1.contains(token);
        }
        // True only when the header starts with ">" and the next line is non-empty and starts with
        // a letter.
        return ms1 != null && ms1.startsWith(">") && !Null.isEmpty(ms2) && ms2.substring(0, 1).matches("[A-Z|a-z]") && tokenMatches ;
    }

 
    /**
     * Check whether the Fasta files are matching the Helicos platform
     * @param files the files
     * @return true if matching
     */
    public static boolean checkHelicosAssignments(List<File> files)
    {
        // Stops at the first file that fails; an empty list returns true.
        for (File file : files) {
            if(!NgsImportHelper.isFastaAssignmentCorrect(file, null)){
                return false;
            }       
        }
        return true;
    }    

    
    private static class CasavaCompareFunction<F> implements Function<F, String> {
        
        private final Function<F, String> nameFunction;
      
        
        public CasavaCompareFunction(Function<F, String> nameFunction){
            this.nameFunction = nameFunction;
        }

        @Override
        public String apply(F t) {
            String name = nameFunction.apply(t);
            Matcher m = NAME_CASAVA_PATTERN.matcher(name);
            if (!m.find()) {
                return name; //cannot sort file name here, fall back to regular String comparator
            }
            // Moves the R tag after the chunk number, so "S_L001_R1_001" sorts as "S_L001_001R1".
            // The R1 and R2 files of one chunk end up adjacent instead of all R1 chunks coming
            // before all R2 chunks.
            return m.group(1) + m.group(3) + m.group(2);
        }
    }
    
}
