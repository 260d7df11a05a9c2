package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a Gene Construction Kit binary file into one DNA sequence carrying site and region
 * features. DataInputStream reads every multi-byte integer big-endian, and each section is checked
 * against the sequence length so a misaligned read fails early.
 */
public class GckImportPlugin extends ImportPlugin {
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"gcc", "gck"}, "Gene Construction Kit File (.gcc)");
    }

    public String getName() {
        return "GCK Importer";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "gck";
    }

    /**
     * Do the import.
     *
     * @param in      stream with file to import
     * @param name    desired name of the imported object (if the object has a name).
     * @param measure progress measurer
     * @return the objects that were imported
     * @throws IOException          if an IO problem occurs
     * @throws ParseException       if the parsing fails
     * @throws PersistenceException if persistence problems occur during save/open
     */
    public ClcObject[] doImport(BufferedInputStream in, String name, Activity measure) throws IOException, ParseException, PersistenceException {
        DataInputStream din = new DataInputStream(in);
        ignoreBytes(din, 24);    // unknown
        // The section length counts the 4-byte residue count plus the residues and any padding, so
        // the bytes from seqLen up to sectionLen - 4 are skipped; e.g. sectionLen 108 with seqLen
        // 100 skips 4 bytes.
        int sectionLen = din.readInt();
        int seqLen = din.readInt();

        StringBuffer seqBuf = new StringBuffer();
        for (int x = 0; x < seqLen; x++) {
            // Each byte becomes one character of the same value; no alphabet check is made here.
            seqBuf.append((char) din.readUnsignedByte());
        }
        for (int x = seqLen; x < sectionLen - 4; x++) {
            din.readUnsignedByte();
        }

        // READ SOURCE INFO
        sectionLen = din.readInt();
        // Every section repeats the sequence length; a mismatch means the stream is out of step,
        // so parsing stops.
        int eff = din.readInt();
        if (eff != seqLen)
            throw new ParseException("GCK parse error", 0);

        int numSources = din.readUnsignedShort();
        // The section holds the 4-byte length echo, a 2-byte count and 44 bytes per source; e.g. 3
        // sources need sectionLen 138.
        if ((numSources * 44 + 6) != sectionLen)
            throw new ParseException("GCK parse error", 0);
        for (int n = 0; n < numSources; n++)
            ignoreBytes(din, 44);

        // READ REGION INFO
        sectionLen = din.readInt();
        eff = din.readInt();
        if (eff != seqLen)
            throw new ParseException("GCK parse error", 0);
        int numRegions = din.readUnsignedShort();
        int entryLen = 0;
        if (numRegions > 0) {
            // Entry size is inferred from the section length. Integer division truncates, so the
            // check below rejects a section that is not an exact multiple; with zero regions it
            // demands sectionLen 6.
            entryLen = (sectionLen - 6) / numRegions;
        }
        if ((numRegions * entryLen + 6) != sectionLen)
            throw new ParseException("GCK parse error", 0);
        // The fixed fields read per entry total 44 + extra bytes, and the trailing skip takes the
        // rest, so every entry consumes exactly entryLen bytes whichever gap is used.
        int extra = 12;
        if (entryLen == 50)
            extra = 2;
        int[] regionStart = new int[numRegions];
        int[] regionEnd = new int[numRegions];
        boolean[] regionIsCoding = new boolean[numRegions];
        boolean[] regionIsReverse = new boolean[numRegions];
        boolean[] regionIsNamed = new boolean[numRegions];
        boolean[] regionHasANote = new boolean[numRegions];
        for (int n = 0; n < numRegions; n++) {
            regionStart[n] = din.readInt();
            regionEnd[n] = din.readInt();
            ignoreBytes(din, 6);
            eff = din.readInt();
            if (eff != 0) {
                regionIsCoding[n] = true;
            }
            ignoreBytes(din, extra);
            eff = din.readUnsignedByte();
            if (eff == 1) {
                regionIsReverse[n] = true;
            }
            ignoreBytes(din, 17);
            eff = din.readInt();
            if (eff != 0) {
                regionIsNamed[n] = true;
            }
            eff = din.readInt();
            if (eff != 0) {
                regionHasANote[n] = true;
            }
            ignoreBytes(din, entryLen - 44 - extra);
        }
        String[] regionName = new String[numRegions];
        String[] regionNote = new String[numRegions];
        // Names and notes follow all fixed entries, in entry order with the name before the note,
        // and only where the flags are set, so the flags must be read first.
        for (int n = 0; n < numRegions; n++) {
            if (regionIsNamed[n])
                regionName[n] = readStringShort(din);
            if (regionHasANote[n])
                regionNote[n] = readStringLong(din);
        }

        // READ SITE INFO
        sectionLen = din.readInt();
        eff = din.readInt();
        if (eff != seqLen)
            throw new ParseException("GCK parse error", 0);
        int numSites = din.readUnsignedShort();
        entryLen = 0;
        if (numSites > 0) {
            entryLen = (sectionLen - 6) / numSites;
        }
        if ((numSites * entryLen + 6) != sectionLen)
            throw new ParseException("GCK parse error", 0);
        int[] siteStart = new int[numSites];
        int[] siteEnd = new int[numSites];
        boolean[] siteIsNamed = new boolean[numSites];
        boolean[] siteHasANote = new boolean[numSites];
        for (int n = 0; n < numSites; n++) {
            siteStart[n] = din.readInt();
            siteEnd[n] = din.readInt();
            ignoreBytes(din, 24);
            eff = din.readInt();
            if (eff != 0) {
                siteIsNamed[n] = true;
            }
            eff = din.readInt();
            if (eff != 0) {
                siteHasANote[n] = true;
            }
            // The fields above take 4+4+24+4+4 = 40 bytes; the rest of the entry is skipped.
            ignoreBytes(din, entryLen - 40);
        }
        String[] siteName = new String[numSites];
        String[] siteNote = new String[numSites];
        for (int n = 0; n < numSites; n++) {
            if (siteIsNamed[n])
                siteName[n] = readStringShort(din);
            if (siteHasANote[n])
                siteNote[n] = readStringLong(din);
        }

        // READ SOME UNKNOWN STUFF THAT SEEMS TO INDICATE LINEARITY
        // (if it cannot be read the sequence is treated as circular)
        boolean isLinear = false;
        // Any failure in the trailing part is swallowed so the sequence still imports, and it then
        // stays circular.
        try {
            isLinear = findIsLinear(din, seqLen);
        } catch (ParseException pex) {
        } catch (IOException ioex) {
        }

        // Closing the DataInputStream also closes the stream passed in.
        din.close();

        // PUT TOGETHER A CLC SEQUENCE OBJECT TO RETURN
        Sequence seq = FactoryManager.getInstance().getSequenceFactory().createSequence(name, seqBuf.toString(), AlphabetTools.DNATYPE);
        seq.setLinear(isLinear);
        // Sites are added before regions; an unnamed entry gets an empty name, and names and notes
        // are trimmed.
        for (int n = 0; n < numSites; n++) {
            String sName = "";
            if (siteName[n] != null)
                sName = siteName[n].trim();
            Region r = RegionTools.getCircularized(new Region(siteStart[n], siteEnd[n]), seqLen);

            Feature f = new Feature(sName, r, FeatureTypes.SITE);
            if (siteNote[n] != null)
                f.addAnnotation("note", siteNote[n].trim());
            seq.addFeature(f);
        }
        for (int n = 0; n < numRegions; n++) {
            String rName = "";
            if (regionName[n] != null)
                rName = regionName[n].trim();
            Region.Strand strand = Region.STRAND_PLUS;
            // Only a strand byte of exactly 1 gives the minus strand; any other value keeps plus.
            if (regionIsReverse[n])
                strand = Region.STRAND_MINUS;
            Region r = RegionTools.getCircularized(new Region(regionStart[n], regionEnd[n], strand), seqLen);

            String type = FeatureTypes.REGION;
            // A non-zero coding field makes the region an ORF feature.
            if (regionIsCoding[n])
                type = FeatureTypes.ORF;

            Feature f = new Feature(rName, r, type);
            if (regionNote[n] != null)
                f.addAnnotation("note", regionNote[n].trim());
            seq.addFeature(f);
        }
        return new ClcObject[]{seq};
    }


    /**
     * Returns the linearity indicated by a sequence of bytes that seems to hold that information.
     * However we really don't entirely understand that part....
     */
    private static boolean findIsLinear(DataInputStream din, int seqLen) throws IOException, ParseException {
        // Expect the values 16, seqLen, 1, 0, seqLen
        int eff = din.readInt();
        if (eff != 16)
            throw new ParseException("GCK parse error", 0);
        eff = din.readInt();
        if (eff != seqLen)
            throw new ParseException("GCK parse error", 0);
        eff = din.readUnsignedShort();
        if (eff != 1)
            throw new ParseException("GCK parse error", 0);
        eff = din.readInt();
        if (eff != 0)
            throw new ParseException("GCK parse error", 0);
        eff = din.readInt();
        if (eff != seqLen)
            throw new ParseException("GCK parse error", 0);

        ignoreBytes(din, 2);

        // Each entry is a short string followed by a fixed block of 233 bytes for the first entry
        // and 258 for later ones.
        eff = din.readUnsignedShort();
        for (int k = 0; k < eff; k++) {
            readStringShort(din);
            int ts = 233;
            if (k > 0)
                ts = ts + 25;
            ignoreBytes(din, ts);
        }

        // put together a character stream of all remaining stuff
        List<Character> allList = new ArrayList<Character>();
        int r;
        // Reads to end of stream; each value is 0..255.
        while ((r = din.read()) != -1)
            allList.add((char) r);


        int cind = 0;
        char[] allChar = new char[allList.size()];
        for (char cc : allList) {
            allChar[cind] = cc;
            cind++;
        }

        int finalDSvalue = -1;
        int finalPtr = -1;
        // Tries every offset as a non-empty short string followed by a long string and 18 bytes in
        // which all but offsets 2, 3, 6 and 7 are 0 or 1. The match starting closest to offset 700
        // wins, and ties keep the earliest. finalPtr is the index just after its long string.
        for (int ptr = 0; ptr < allChar.length; ptr++) {
            // look for what seems to be a short string ...
            int ptr2 = checkForShortString(allChar, ptr);
            // ptr2 == ptr + 1 means a zero-length string, which is rejected.
            if (ptr2 != -1 && ptr2 != ptr + 1) {
                // and then a long string
                ptr2 = checkForLongString(allChar, ptr2);
                // ptr2 + 18 < length keeps indexes up to ptr2 + 17 inside the array.
                if (ptr2 != -1 && ptr2 + 18 < allChar.length &&
                        (allChar[ptr2] == 0 || allChar[ptr2] == 1) &&
                        (allChar[ptr2 + 1] == 0 || allChar[ptr2 + 1] == 1) &&
                        (allChar[ptr2 + 4] == 0 || allChar[ptr2 + 4] == 1) &&
                        (allChar[ptr2 + 5] == 0 || allChar[ptr2 + 5] == 1) &&
                        (allChar[ptr2 + 8] == 0 || allChar[ptr2 + 8] == 1) &&
                        (allChar[ptr2 + 9] == 0 || allChar[ptr2 + 9] == 1) &&
                        (allChar[ptr2 + 10] == 0 || allChar[ptr2 + 10] == 1) &&
                        (allChar[ptr2 + 11] == 0 || allChar[ptr2 + 11] == 1) &&
                        (allChar[ptr2 + 12] == 0 || allChar[ptr2 + 12] == 1) &&
                        (allChar[ptr2 + 13] == 0 || allChar[ptr2 + 13] == 1) &&
                        (allChar[ptr2 + 14] == 0 || allChar[ptr2 + 14] == 1) &&
                        (allChar[ptr2 + 15] == 0 || allChar[ptr2 + 15] == 1) &&
                        (allChar[ptr2 + 16] == 0 || allChar[ptr2 + 16] == 1) &&
                        (allChar[ptr2 + 17] == 0 || allChar[ptr2 + 17] == 1)) {
                    // E.g. matches at 650 and 760 score 50 and 60, so 650 is kept.
                    int dsValue = Math.abs(ptr - 700);

                    // if this is the first usable selection or closer to ptr==700 then remember it
                    if (finalDSvalue == -1 || dsValue < finalDSvalue) {
                        finalDSvalue = dsValue;
                        finalPtr = ptr2;
                    }
                }
            }
        }

        // here we know that we hit a region of zeroes and ones - if the byte at offset 12 is zero then we
        // declare that it indicates a linear sequence
        if (finalPtr != -1 && allChar[finalPtr + 12] == 0)
            return true;
        return false;
    }


    private static void ignoreBytes(DataInputStream din, int len) throws IOException {
        // skipBytes returns how many bytes it skipped, and that count is not used; at end of
        // stream it skips fewer without throwing, and the next read throws EOFException.
        din.skipBytes(len);
    }

    private static String readStringShort(DataInputStream din) throws IOException {
        // A one-byte length, so 0..255 characters.
        int len = din.readUnsignedByte();
        return readStringGivenLength(din, len);
    }

    private static String readStringLong(DataInputStream din) throws IOException {
        // A signed four-byte length; a negative value reads nothing and yields an empty string.
        int len = din.readInt();
        return readStringGivenLength(din, len);
    }

    private static String readStringGivenLength(DataInputStream din, int len) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < len; x++) {
            sb.append((char) din.readUnsignedByte());
        }
        return sb.toString();
    }


    /**
     * See if the current character could be the length of a short string
     * (the assumption is that the byte value now pointed to by the offset is the length of the string)
     */
    private static int checkForShortString(char[] allChar, int offset) {
        // Returns the index just after the string, or -1. Bytes below 32 pass only if whitespace,
        // 127 fails, and 128..255 pass.
        int stringLength = allChar[offset];
        if (offset + 1 + stringLength > allChar.length)
            return -1;
        for (int i = offset + 1; i < offset + 1 + stringLength; i++) {
            if ((allChar[i] < 32 && !Character.isWhitespace(allChar[i])) || allChar[i] == 127)
                return -1;
        }
        return offset + stringLength + 1;
    }

    /**
     * See if the current character could be the start of a long string
     * (the assumption is that if so, the offset will point to the four byte length of the string)
     */
    private static int checkForLongString(char[] allChar, int offset) {
        if (offset + 4 > allChar.length)
            return -1;

        // Big-endian; e.g. bytes 00 00 01 02 give 258. A first byte of 128 or more makes the value
        // negative, which is rejected below.
        int stringLength = (allChar[offset] << 24) |
                (allChar[offset + 1] << 16) |
                (allChar[offset + 2] << 8) |
                allChar[offset + 3];

        if (stringLength < 0)
            return -1;

        if (offset + 4 + stringLength > allChar.length)
            return -1;

        for (int i = offset + 4; i < offset + 4 + stringLength; i++) {
            // a control character is tolerated as the last character or in a one-character string
            if ((allChar[i] < 32 && !Character.isWhitespace(allChar[i])) || allChar[i] == 127) {
                if (stringLength > 1 && i < offset + 4 + stringLength - 1) {
                    return -1;
                }
            }
        }
        // Index just after the string's last character.
        return offset + stringLength + 4;
    }
}
