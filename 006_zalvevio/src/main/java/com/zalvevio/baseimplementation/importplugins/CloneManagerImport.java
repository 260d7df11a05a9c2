/*
 * Turns a binary Clone Manager (.cm5) file into one DNA sequence with its features. The header is
 * checked against fixed signature bytes and a minor version of at most 1. A table of (type,
 * length) pairs lists every record before any record body appears. Each body is then read whole
 * and dispatched on its type. Annotation records become features. Other known types supply the
 * sequence text, a circular flag, a declared length, a name, a description and details. After the
 * records, the stream must be empty. The sequence is then created through the factory, trimmed to
 * the declared length, and given its features, description and a history entry.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class CloneManagerImport extends ImportPlugin {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CloneManagerImport");
    public static final String PLUGIN_GROUP = "free";

    @Override
    protected ClcFileFilter createFileFilter() {
        return (new ClcFileFilter(new String[]{"cm5"}, "Clone Manager files (.cm5)"));
    }

    /**
     * Builds a little-endian integer one byte at a time, shifting byte i left by 8*i. For example,
     * the bytes 0x34 then 0x12 read with bytes=2 give 0x1234 (4660). With bytes=4, a top byte of
     * 0x80 or more yields a negative int, and readRecord rejects negative lengths. Reaching the
     * end of the stream before all bytes arrive raises a ParseException.
     */
    private int readInt(BufferedInputStream stream, int bytes) throws IOException, ParseException {
        int n = 0;
        for (int i = 0; i < bytes; i++) {
            int c = stream.read();
            if (c == -1) {
                throw new ParseException("Problem reading number", 0);
            }
            n |= (c << (8 * i));
        }
        return (n);
    }

    private int readTwoByteInt(BufferedInputStream stream) throws IOException, ParseException {
        return (readInt(stream, 2));
    }

    private int readFourByteInt(BufferedInputStream stream) throws IOException, ParseException {
        return (readInt(stream, 4));
    }

    /**
     * Reads a zero-terminated string starting at position and stops at the first zero byte or at
     * the end of the array, so a missing terminator is tolerated. Each byte becomes a char
     * directly. position is a local copy, so callers advance their own offset by the declared
     * sub-record length, not by the string length.
     */
    private String getString(byte[] data, int position) {
        StringBuffer sb = new StringBuffer();
        while (position < data.length && data[position] != 0) {
            sb.append((char) data[position]);
            position++;
        }
        return (sb.toString());
    }

    /**
     * Array counterpart of readInt with the same little-endian order; the &255 mask keeps negative
     * Java bytes from sign-extending into higher bits. There is no bounds check, so callers must
     * make sure position+length lies inside data, as the size checks in the annotation and record
     * branches do before each call.
     */
    private static int getInt(byte[] data, int position, int length) {
        int n = 0;
        for (int i = 0; i < length; i++) {
            n |= (((int) data[i + position]) & 255) << (8 * i);
        }
        return (n);
    }

    private static int getTwoByteInt(byte[] data, int position) {
        return (getInt(data, position, 2));
    }

    private static int getFourByteInt(byte[] data, int position) {
        return (getInt(data, position, 4));
    }

    /**
     * Consumes data.length bytes and requires them to equal data byte for byte. A short read or
     * any mismatch raises a ParseException, so input without the expected header bytes is rejected
     * before any record is touched.
     */
    private void readGivenData(BufferedInputStream stream, byte[] data) throws ParseException, IOException {
        byte[] readData = new byte[data.length];
        if (stream.read(readData) != readData.length) {
            throw new ParseException("Problem reading data", 0);
        }
        for (int i = 0; i < data.length; i++) {
            if (readData[i] != data[i]) {
                throw new ParseException("Wrong data", 0);
            }
        }
    }

    /**
     * Reads a record body of the declared length in chunks of at most 8192 bytes. The buffer
     * therefore grows only as bytes actually arrive, and a huge declared length on a short file
     * fails with a ParseException instead of being allocated up front. Negative lengths are
     * rejected, and index only appears in error messages.
     */
    private byte[] readRecord(BufferedInputStream stream, int length, int index) throws IOException, ParseException {
        if (length < 0) {
            throw new ParseException("Problem reading record " + index, 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int readCount = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (readCount == -1) {
                throw new ParseException("Problem reading record " + index, 0);
            }
            out.write(buffer, 0, readCount);
            remaining -= readCount;
        }
        return out.toByteArray();
    }

    /**
     * The Activity argument is not consulted; the import runs straight through the private
     * overload.
     */
    public ClcObject[] doImport(BufferedInputStream stream, String name, Activity measurer) throws IOException, ParseException, PersistenceException {
        return (doImport(stream, name));
    }

    private ClcObject[] doImport(BufferedInputStream stream, String name) throws IOException, ParseException, PersistenceException {
        // readGivenData throws on any difference from these exact bytes, so both the signature and
        // the fixed bytes that follow it must match.
        readGivenData(stream, new byte[]{26, 83, 69, 83}); // file signature
        readGivenData(stream, new byte[]{4, 0, 0, 0, 0}); // fixed header bytes
        // The minor version is a single byte; only 0 and 1 are accepted, and anything larger is
        // reported with the version as the error offset.
        int minorVersion = readInt(stream, 1);
        if (minorVersion > 1) {
            throw new ParseException("Newer version of CM5 not support", minorVersion);
        }
        // The record table comes first: a two-byte count, then one pair of four-byte integers
        // (type, length) per record. All pairs are read before any body, and the bodies follow in
        // the same order, so records[i] describes the i-th body read in the loop below.
        int recordCount = readTwoByteInt(stream);
        DoubleInt[] records = new DoubleInt[recordCount];
        for (int i = 0; i < recordCount; i++) {
            int type = readFourByteInt(stream);
            int length = readFourByteInt(stream);
            records[i] = new DoubleInt(type, length);
        }
        // These values are filled from the records, and a later record of the same type overwrites
        // an earlier one. seqLength stays -1 when there is no length record, which disables
        // trimming at the end.
        String seqName = null;
        String description = null;
        String details = null;
        String seqString = null;
        int seqLength = -1;
        List<Feature> featureList = new ArrayList<Feature>();
        boolean isCircular = false;
        for (int i = 0; i < recordCount; i++) {
            int type = records[i].n1;
            int length = records[i].n2;
            // Type 0xffff ends record processing: its body and any later bodies are not read, so
            // the end-of-file check after the loop then fails unless no bytes remain.
            if (type == 0xffff) {
                break;
            }
            // Bodies are read in full even for record types that are ignored, which keeps the
            // stream aligned with the next record.
            byte[] data = readRecord(stream, length, i);
            if (type == 0x0408) { // annotations
                // An annotation record starts with two two-byte counts, of which only the second,
                // the sub-record count, is used. The next check makes sure the sub-record table of
                // 8 bytes per entry fits after those 4 bytes; for example, 3 sub-records need 24
                // more bytes. Together these checks keep the getTwoByteInt and getFourByteInt
                // calls inside the array.
                if (data.length < 4) {
                    throw new ParseException("Problem reading annotation record", 0);
                }
                int pos = 0;
                getTwoByteInt(data, pos); // feature count, not used
                pos += 2;
                int subRecordCount = getTwoByteInt(data, pos);
                pos += 2;
                if ((long) subRecordCount * 8 > data.length - pos) {
                    throw new ParseException("Problem reading annotation record", 0);
                }
                DoubleInt[] subRecords = new DoubleInt[subRecordCount];
                for (int j = 0; j < subRecordCount; j++) {
                    int subType = getFourByteInt(data, pos);
                    pos += 4;
                    int subLength = getFourByteInt(data, pos);
                    pos += 4;
                    subRecords[j] = new DoubleInt(subType, subLength);
                }
                String featureType = null;
                String featureLabel = null;
                String featureNote = null;
                int featureStart = -1;
                int featureEnd = -1;
                int featureReverse = -1;
                int featureTypeIndex = -1;
                // Sub-record bodies follow the table in order, and pos walks through them. Each
                // declared length is checked against the bytes left before the body is used,
                // except for the 0xffff end marker.
                for (int j = 0; j < subRecordCount; j++) {
                    int subType = subRecords[j].n1;
                    int subLength = subRecords[j].n2;
                    if (subType != 0xffff && (subLength < 0 || subLength > data.length - pos)) {
                        throw new ParseException("Problem reading annotation sub-record " + j, 0);
                    }
                    // A string sub-record holds a zero-terminated string whose declared length
                    // includes the terminator. pos always advances by the declared length,
                    // wherever the zero byte falls.
                    if (subType == 0x800) {
                        // type name
                        featureType = getString(data, pos);
                        if (featureType.length() != subLength - 1) {
                        }
                        pos += subLength;
                    } else if (subType == 0x900) {
                        // annotation type index
                        if (subLength != 4) {
                            // Integer sub-records (type index, start, end, reverse flag) must be
                            // exactly four bytes long; any other size is rejected.
                            throw new ParseException("Problem reading annotation type index", 0);
                        }
                        featureTypeIndex = getFourByteInt(data, pos);
                        pos += 4;
                    } else if (subType == 0x901) {
                        // start
                        if (subLength != 4) {
                            throw new ParseException("Problem reading annotation start", 0);
                        }
                        featureStart = getFourByteInt(data, pos);
                        pos += 4;
                    } else if (subType == 0x902) {
                        // end
                        if (subLength != 4) {
                            throw new ParseException("Problem reading annotation end", 0);
                        }
                        featureEnd = getFourByteInt(data, pos);
                        pos += 4;
                    } else if (subType == 0x0903) {
                        // reverse complement
                        if (subLength != 4) {
                            throw new ParseException("Problem reading annotation end", 0);
                        }
                        featureReverse = getFourByteInt(data, pos);
                        pos += 4;
                    } else if (subType == 0xc00) {
                        // name
                        featureLabel = getString(data, pos);
                        if (featureLabel.length() != subLength - 1) {
                        }
                        pos += subLength;
                    } else if (subType == 0xc01) {
                        // long label
                        featureNote = getString(data, pos);
                        if (featureNote.length() != subLength - 1) {
                        }
                        pos += subLength;
                    } else if (subType == 0xf500) {
                        // has gene ?
                        if (subLength != 4) {
                            throw new ParseException("Problem reading annotation end", 0);
                        }
                        // A four-byte flag that is skipped without being stored.
                        pos += 4;
                    } else if (subType == 0xffff) {
                        // end
                        break;
                    } else {
                        // unknown sub-record
                        pos += subLength;
                        // Unknown sub-records are skipped by their declared length and only
                        // logged, so they do not stop the import.
                        LOGGER.info("Feature unknown: " + Integer.toHexString(subType) + " " + subLength);
                    }

                }
                // Every byte of the annotation record must be consumed, so if a 0xffff marker ends
                // the loop early, any bytes left behind it make this check fail.
                if (pos != data.length) {
                    throw new ParseException("Problem at end of annotation record " + pos + " " + data.length, 0);
                }

                // A feature needs a start, plus an end unless the type index is 1 (site);
                // otherwise the whole import fails. Positions in the record are one-based and are
                // shifted down by one when the region is built.
                if (featureStart != -1 && (featureEnd != -1 || featureTypeIndex == 1)) {
                    Region region = null;
                    // A site becomes a single-position region; a start of 10 gives Region(9, 10).
                    if (featureTypeIndex == 1) {
                        // site
                        region = new Region(featureStart - 1, featureStart);
                    } else {
                        // not a site
                        Region.Strand strand = Region.STRAND_PLUS;
                        // Reverse flag 1 swaps start and end and chooses the minus strand, and the
                        // next check sorts them again, so the interval always runs from the
                        // smaller to the larger position. For example, reverse 1 with start 100
                        // and end 200 swaps to 200/100, then back to 100/200, giving
                        // SimpleInterval(99, 200) on the minus strand. Without the flag, start 200
                        // and end 100 give the same interval, also on the minus strand.
                        if (featureReverse == 1) {
                            int tmp = featureStart;
                            featureStart = featureEnd;
                            featureEnd = tmp;
                            strand = Region.STRAND_MINUS;
                        }
                        List<Interval> intervals = new ArrayList<Interval>();
                        if (featureStart > featureEnd) {
                            int tmp = featureStart;
                            featureStart = featureEnd;
                            featureEnd = tmp;
                            strand = Region.STRAND_MINUS;
                            intervals.add(new SimpleInterval(featureStart - 1, featureEnd, strand));
                        } else {
                            intervals.add(new SimpleInterval(featureStart - 1, featureEnd, strand));
                        }
                        region = new Region(intervals);

                    }
                    // A feature without a name sub-record gets the label No name.
                    Feature feature = new Feature(featureLabel == null ? "No name" : featureLabel, region);
                    // Each branch tests the type index before the type name, and the branches run
                    // in this order, so an index of 2 with the type name gene gives REGION. When
                    // neither index nor name matches, no type is set.
                    if (featureTypeIndex == 0 || "CDS".equals(featureType)) {
                        // DNA
                        feature.setType(FeatureTypes.CDS);
                    } else if (featureTypeIndex == 1) {
                        // Site
                        feature.setType(FeatureTypes.SITE);
                    } else if (featureTypeIndex == 2) {
                        // Region
                        feature.setType(FeatureTypes.REGION);
                    } else if (featureTypeIndex == 5 || "promoter".equals(featureType)) {
                        // Promoter
                        feature.setType(FeatureTypes.PROMOTER);
                    } else if (featureTypeIndex == 6 || "gene".equals(featureType)) {
                        // Gene
                        feature.setType(FeatureTypes.GENE);
                    }
                    // The long label, when present, is stored as a note annotation.
                    if (featureNote != null) {
                        feature.addAnnotation("note", featureNote);
                    }
                    featureList.add(feature);
                } else {
                    throw new ParseException("Problem with annotation position", 0);
                }
            } else if (type == 0x800) {
                // sequence
                if (data.length > 0 && data[data.length - 1] == 0) {
                    // A sequence body ending in a zero byte is cut at its first zero byte.
                    // Otherwise the whole body becomes the sequence text, decoded with the
                    // platform default charset.
                    seqString = makeString(data);
                } else {
                    seqString = new String(data);
                }
            } else if (type == 0x900) {
                // sequence flags
                if (length != 4) {
                    throw new ParseException("Problem reading sequence flags", 0);
                }
                // Only bit 1 (value 2) of the first flag byte is read; when it is set, the
                // sequence is marked circular.
                if ((data[0] & 2) != 0) {
                    isCircular = true; // TODO handle position of linearisation and organism
                }
            } else if (type == 0x901) {
                // sequence length
                if (length != 4) {
                    throw new ParseException("Problem reading sequence length", 0);
                }
                // The declared sequence length, used after the loop to trim the sequence text.
                seqLength = getFourByteInt(data, 0);
            } else if (type == 0xc00) {
                // name
                seqName = makeString(data);
            } else if (type == 0xc01) {
                // description
                description = makeString(data);
            } else if (type == 0xc02) {
                // details
                details = makeString(data);
            }
        }
        // Any byte left after the processed records makes the file invalid.
        if (stream.read() != -1) {
            throw new ParseException("Problem at end of file", 0);
        }
        // Sequence text longer than the declared length is trimmed; for example, length 5 with
        // text ACGTAC gives ACGTA. Shorter text is kept as is.
        if (seqLength >= 0 && seqString.length() > seqLength) {
            seqString = seqString.substring(0, seqLength);
        }
        // The sequence is always created with the DNA alphabet type, and seqName is still null
        // here when no name record was present.
        Sequence seq = FactoryManager.getInstance().getSequenceFactory().createSequence(seqName, seqString, AlphabetTools.DNATYPE);
        if (isCircular) {
            seq.setLinear(false);
        }
        seq.addFeatures(featureList);
        if (description != null) {
            seq.setDescription(description);
        }
        // The details record, if present, becomes the comment of the import history entry rather
        // than part of the sequence.
        HistoryEntry entry = new HistoryEntry("Imported from Clone Manager format", this.getApplicationContext());
        if (details != null) {
            entry.setComment(details);
        }
        seq.addHistory(entry);
        return (new ClcObject[]{seq});
    }

    /**
     * Cuts data at the zero byte found by ArrayTools.indexOf. Unlike getString, a missing
     * terminator (index -1) is an error here. Used for the name, description and details records
     * and for zero-terminated sequence bodies.
     */
    private String makeString(byte[] data) throws ParseException {
        int index = ArrayTools.indexOf(data, (byte) 0);
        if (index == -1) {
            throw new ParseException("Problem reading string", 0);
        }
        return (new String(data, 0, index));
    }

    public String getName() {
        return ("Clone Manager import");
    }

    public double getVersion() {
        return 0;
    }

    @Override
    public String getClassKey() {
        return "cm5";
    }
}
