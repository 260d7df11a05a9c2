package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public class FastaAlignmentImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP;

    // =================================================================================================================
    // String table
    
    private static final String[] stringTable;
    static {
final char[] cs_group = "".toCharArray();
for (int i = 0; i < cs_group.length; i++)
    cs_group[i] = (char) (cs_group[i] ^ (i%5 == 0 ? 'D' : (i%5 == 1 ? '*' : (i%5 == 2 ? '\u0003' : (i%5 == 3 ? '%' : '\n')))));
PLUGIN_GROUP = new String(cs_group).intern();
        final String[] strings = new String[9];
final char[] cs_0 = "%\u0017\u001b`}o`\u0019T\u000e".toCharArray();
for (int i = 0; i < cs_0.length; i++)
    cs_0[i] = (char) (cs_0[i] ^ (i%5 == 0 ? 'D' : (i%5 == 1 ? '*' : (i%5 == 2 ? '\u0003' : (i%5 == 3 ? '%' : '\n')))));
strings[0] = new String(cs_0).intern();
final char[] cs_1 = "\u0002\u001c\u0004ndw\u00171\u0010".toCharArray();
for (int i = 0; i < cs_1.length; i++)
    cs_1[i] = (char) (cs_1[i] ^ (i%5 == 0 ? 'p' : (i%5 == 1 ? 'y' : (i%5 == 2 ? '2' : (i%5 == 3 ? '\u0005' : 'V')))));
strings[1] = new String(cs_1).intern();
final char[] cs_2 = "\u0017\b\u0019~kj\n1A\r\\\u0018\u0003g".toCharArray();
for (int i = 0; i < cs_2.length; i++)
    cs_2[i] = (char) (cs_2[i] ^ (i%5 == 0 ? '}' : (i%5 == 1 ? 'g' : (i%5 == 2 ? 'l' : (i%5 == 3 ? '/' : '\t')))));
strings[2] = new String(cs_2).intern();
final char[] cs_3 = "\u0011N~P\u0016N}Bk".toCharArray();
for (int i = 0; i < cs_3.length; i++)
    cs_3[i] = (char) (cs_3[i] ^ (i%5 == 0 ? '7' : (i%5 == 1 ? '>' : (i%5 == 2 ? '\u001f' : (i%5 == 3 ? ',' : '0')))));
strings[3] = new String(cs_3).intern();
final char[] cs_4 = "U\u0004Z\"ay".toCharArray();
for (int i = 0; i < cs_4.length; i++)
    cs_4[i] = (char) (cs_4[i] ^ (i%5 == 0 ? '5' : (i%5 == 1 ? 'p' : (i%5 == 2 ? '4' : (i%5 == 3 ? 'L' : 'o')))));
strings[4] = new String(cs_4).intern();
final char[] cs_5 = "u\u001bq\u0003\u001f\u001f\u0000\u001a\b\u0001u\b\u0014\u001e".toCharArray();
for (int i = 0; i < cs_5.length; i++)
    cs_5[i] = (char) (cs_5[i] ^ (i%5 == 0 ? 'O' : (i%5 == 1 ? '#' : (i%5 == 2 ? 0 : (i%5 == 3 ? 'o' : 'y')))));
strings[5] = new String(cs_5).intern();
final char[] cs_6 = "+-e`mt4< \u00157;LNlgA\\omA}\u0019".toCharArray();
for (int i = 0; i < cs_6.length; i++)
    cs_6[i] = (char) (cs_6[i] ^ (i%5 == 0 ? 'G' : (i%5 == 1 ? 'D' : (i%5 == 2 ? '\t' : (i%5 == 3 ? 'i' : 'b')))));
strings[6] = new String(cs_6).intern();
final char[] cs_7 = "\u0006\u001f\u000f\f\u0006 !\u0019\n\u001c='+\u00171\u001a".toCharArray();
for (int i = 0; i < cs_7.length; i++)
    cs_7[i] = (char) (cs_7[i] ^ (i%5 == 0 ? 'n' : (i%5 == 1 ? '{' : (i%5 == 2 ? '\u001d' : (i%5 == 3 ? 'o' : 'x')))));
strings[7] = new String(cs_7).intern();
final char[] cs_8 = ">,9<:d\u0006'k^<_\u0014.^$9+[s0a. s)".toCharArray();
for (int i = 0; i < cs_8.length; i++)
    cs_8[i] = (char) (cs_8[i] ^ (i%5 == 0 ? 'U' : (i%5 == 1 ? 'B' : (i%5 == 2 ? 'N' : (i%5 == 3 ? '~' : 'I')))));
strings[8] = new String(cs_8).intern();
        stringTable = strings;
    }

    // =================================================================================================================
    // ImportPlugin method implementations

    @Override
    public String getName() {
        return stringTable[2];
    }

    public double getVersion() {
        return 0.0;
    }

    @Override
    public String getClassKey() {
        return stringTable[3];
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {stringTable[7], stringTable[4], stringTable[5]}, stringTable[6]) {

            @Override
            public boolean accept(File f) {
                boolean accept = super.accept(f);
                accept = accept || FileFormatSniffer.guessFileFormat(f)==ImportExportFileFormat.fasta; 
                return accept;
            }
        };
    }

    private int sequenceCount = 0;
    private int expectedLength = -1;
    private Alphabet alphabet = null;
    
    private void addSequence(AlignmentBuilder builder, StringBuilder sequenceChars, String resultName) throws ParseException {        
        String sequence = sequenceChars.toString();
        if (alphabet == null) {
            final String alphabetKey = AlphabetTools.guessAlphabet(sequence);
            expectedLength = sequence.length();
            alphabet = AlphabetTools.getAlphabet(alphabetKey);
            builder.init(alphabet);
        } else if (sequence.length() != expectedLength) {
            throw new ParseException(stringTable[1]+sequence.length()+stringTable[0]+expectedLength, 0);
        }
        builder.addInfo(sequenceCount,sequence);
        builder.setName(sequenceCount,resultName);
    }
    
    @Override
    public ClcObject[] doImport(BufferedInputStream instream, String resultName,
            Activity importActivity) throws IOException, ParseException,
            PersistenceException {
        
        BufferedReader r = new BufferedReader(new InputStreamReader(instream));
        String line = r.readLine();
        AlignmentBuilder builder = FactoryManager.getInstance().getAlignmentFactory().createBuilder();
        StringBuilder sequenceChars = null;
        String name = "";
        while (line != null) {
            String trimmed = line.trim();
            if (trimmed.startsWith("")) {
                Pair<String, String> nameDesc = FastaReader.parseNameAndDesc(line);
                if (sequenceChars != null) {
                    addSequence(builder, sequenceChars, name);
                    sequenceCount++;
                }
                name = nameDesc.left();
                sequenceChars = new StringBuilder();
            } else if (sequenceChars != null) {
                sequenceChars.append(line.trim());
            } else {
                throw new IOException(stringTable[8]);
            }
            line = r.readLine();
        }
        if (sequenceChars != null) {
            addSequence(builder, sequenceChars, name);
        }
        Alignment alignment = builder.finish();
        alignment.setName(resultName);
        return new ClcObject[]{alignment};
    }

}
