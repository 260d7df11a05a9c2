/*
 * Models one segment of a pattern matched against DNA reads: a LinkerType plus the parameters that
 * type reads (a linker sequence, a length range, a fixed length, sample keys and their names). The
 * object turns itself into a '#'-separated key/value string and parses it back, and hands itself
 * to its type's constant-specific methods to get HTML descriptions and regular-expression
 * fragments. Those methods read the private fields directly, and DNA symbols are expanded into
 * character classes listing every residue the alphabet gives for them, in both cases.
 * Serialization omits values equal to those of DEFAULT_VALUES, so parsing must start from
 * setToDefault to get the omitted values back.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class MultiPlexingByTagLinker implements Serializable {

    /**
     * Used only to report unknown keys while parsing a serialized string.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MultiPlexingByTagLinker");
    private static final long serialVersionUID = 5324379730595429119L;

    /**
     * Selects the display color, format, descriptions and regex shape; the string constructor sets
     * it only when the "linker type" key is present.
     */
    private LinkerType type;
    /**
     * Read by the TAGCOUNT_LINKER and VIRTUAL_TAG_ENZYM types for their regex and description; it
     * starts as an empty DNA sequence.
     */
    private BasicSequence sequence;

    /**
     * Kept and serialized next to sampleKeys and cleared together with them in resetBarcode; no
     * regex or description here reads it.
     */
    private List<String> names;


    /**
     * minLength and maxLength feed the MULTIPLEX_SEQUENCE range, and maxLength alone bounds
     * TAGCOUNT_SPACER.
     */
    private int minLength;
    private int maxLength;
    /**
     * Used by MULTIPLEX_LINKER, TAGCOUNT_SEQUENCE and VIRTUAL_TAG_SEQUENCE as a character count,
     * and by MULTIPLEX_BARCODE as the expected key length.
     */
    private int fixedLength;
    /**
     * DNA key strings; the barcode types turn each into one regex alternative and getNumberOfBins
     * counts bins from them.
     */
    private List<String> sampleKeys;

    /**
     * Keys of the serialized form; parsing matches them ignoring case, and spaces are allowed in
     * them because only '#' splits pairs.
     */
    private static final String UKEY_TYPE = "linker type";
    private static final String UKEY_SEQUENCE = "sequence";
    private static final String UKEY_MINLENGTH = "minLength";
    private static final String UKEY_MAXLENGTH = "maxLength";
    private static final String UKEY_FIXEDLENGTH = "fixedLength";
    private static final String UKEY_SAMPLE_KEYS = "sample keys";
    private static final String UKEY_NAMES = "names";

    private static final Alphabet DNAALPHABET = AlphabetTools.getDnaAlphabet();
    /**
     * Joins list entries inside one value, so a key or name containing '/' or '#' comes back split
     * into extra entries after parsing.
     */
    public static final String LIST_SEPARATOR = "/";
    public static final String MAIN_SEPARATOR = "#";

    /**
     * Reference object holding the setToDefault values; serializeToString skips each field that
     * still equals it here.
     */
    private static final MultiPlexingByTagLinker DEFAULT_VALUES = new MultiPlexingByTagLinker();

    /**
     * Parses "key#value#key#value..." over the defaults, e.g. "linker
     * type#multiplex_barcode#sample keys#ACGT/TTGA" gives type MULTIPLEX_BARCODE and keys [ACGT,
     * TTGA] with all other fields at their defaults. An odd item count throws
     * IllegalArgumentException, an unknown key is only logged, a bad number throws
     * NumberFormatException and an unknown type name throws from valueOf.
     */
    public MultiPlexingByTagLinker(final String str) {
        setToDefault();
        if (str == null) {
            throw new NullPointerException();
        }
        // String.split drops trailing empty strings, so a pair with an empty last value such as
        // "sequence#" leaves one item and fails the even-count check.
        String[] items = str.split(MAIN_SEPARATOR);
        if (items.length == 0 || items.length % 2 != 0) {
            throw new IllegalArgumentException("Can't deserialize linker: " + str);
        }
        for (int i = 0; i < items.length; i += 2) {
            String key = items[i];
            String value = items[i + 1];
            if (key.equalsIgnoreCase(UKEY_SEQUENCE)) {
                sequence = FactoryManager.getInstance().getSequenceFactory().createBasicSequence("Sequence", value, AlphabetTools.DNATYPE);
            } else if (key.equalsIgnoreCase(UKEY_FIXEDLENGTH)) {
                fixedLength = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase(UKEY_MAXLENGTH)) {
                maxLength = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase(UKEY_MINLENGTH)) {
                minLength = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase(UKEY_NAMES)) {
                // Arrays.asList gives a fixed-size list, so adding to or removing from the parsed
                // names or keys throws UnsupportedOperationException.
                names = Arrays.asList(value.split(LIST_SEPARATOR));
            } else if (key.equalsIgnoreCase(UKEY_SAMPLE_KEYS)) {
                sampleKeys = Arrays.asList(value.split(LIST_SEPARATOR));
            } else if (key.equalsIgnoreCase(UKEY_TYPE)) {
                // Upper-casing lets the type be written in any case, since enum constant names are
                // upper case.
                type = LinkerType.valueOf(value.toUpperCase());
            } else {
                LOGGER.error("Invalid key: " + key);
            }
        }

    }

    /**
     * Defaults to the MULTIPLEX_BARCODE type.
     */
    public MultiPlexingByTagLinker() {
        this(LinkerType.MULTIPLEX_BARCODE);
    }

    @Override
    public String toString() {
        return serializeToString();
    }

    /**
     * The type is set before setToDefault, which leaves the type untouched.
     */
    public MultiPlexingByTagLinker(LinkerType type) {
        this.type = type;
        setToDefault();
    }

    /**
     * These values decide what serializeToString omits; changing one changes how any stored string
     * lacking that key is read back.
     */
    private void setToDefault() {
        sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("name", "", AlphabetTools.DNATYPE);
        minLength = 1;
        maxLength = 500;
        fixedLength = 1;
        sampleKeys = new ArrayList<String>();
        names=new ArrayList<String>();
    }

    // to string

    String serializeToString() {
        StringBuilder sb = new StringBuilder();
        addKeyValue(UKEY_TYPE, type.name(), sb);
        if (!sequence.getString().equals(DEFAULT_VALUES.sequence.getString())) {
            addKeyValue(UKEY_SEQUENCE, sequence.getString(), sb);
        }
        if (minLength != DEFAULT_VALUES.minLength) {
            addKeyValue(UKEY_MINLENGTH, Integer.toString(minLength), sb);
        }
        if (maxLength != DEFAULT_VALUES.maxLength) {
            addKeyValue(UKEY_MAXLENGTH, Integer.toString(maxLength), sb);
        }
        if (fixedLength != DEFAULT_VALUES.fixedLength) {
            addKeyValue(UKEY_FIXEDLENGTH, Integer.toString(fixedLength), sb);
        }

        if (!sampleKeys.isEmpty()) {
            addKeyValue(UKEY_SAMPLE_KEYS, sampleKeys, sb);
        }

        if (!names.isEmpty()) {
            addKeyValue(UKEY_NAMES, names, sb);
        }

        return sb.toString();
    }

    /**
     * A separator is written only between pairs, so the result never starts with '#' and splits
     * back into key/value pairs in order.
     */
    private void addKeyValue(final String key, final String value, final StringBuilder out) {
        if (out.length() > 0) {
            out.append(MAIN_SEPARATOR);
        }
        out.append(key);
        out.append(MAIN_SEPARATOR);
        out.append(value);
    }


    /**
     * Writes the list joined by '/'; callers pass only non-empty lists, since an empty one would
     * leave a key with no value.
     */
    private void addKeyValue(final String key, final List<String> values, final StringBuilder out) {
        if (out.length() > 0) {
            out.append(MAIN_SEPARATOR);
        }
        out.append(key);
        out.append(MAIN_SEPARATOR);
        boolean first = true;
        for (String value : values) {
            if (!first) {
                out.append(LIST_SEPARATOR);
            }
            out.append(value);
            first = false;
        }
    }

    // getters

    public LinkerType getType() {
        return type;
    }

    public Color getColor() {
        return type.color;
    }

    public LinkerTypeDataFormat getFormat() {
        return type.format;
    }

    public BasicSequence getSequence() {
        return sequence;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getFixedLength() {
        return fixedLength;
    }

    public List<String> getSampleKeys() {
        return sampleKeys;
    }

    public String getShortDescription() {
        return type.getDescription(this);
    }

    public String getHistoryDescription() {
        return type.getHistoryDescription(this);
    }

    /**
     * getRegex and getRegexSequence differ per type only in grouping: the barcode types capture in
     * getRegex and use a non-capturing group in getRegexSequence, while the sequence types capture
     * only in getRegexSequence.
     */
    public String getRegex() {
        return type.getRegex(this);
    }

    public String getRegexSequence() {
        return type.getRegexSequence(this);
    }

    /**
     * MULTIPLEX_BARCODE gives one bin per key; TAGCOUNT_BARCODE gives, per key, the product over
     * its positions of how many residues the alphabet lists for that symbol, e.g. a three-symbol
     * key whose middle symbol lists 4 residues and the others 1 gives 1*4*1 = 4. Every other type
     * gives 0.
     */
    int getNumberOfBins() {
        switch (type) {
            case MULTIPLEX_BARCODE:
                return sampleKeys.size();
            case TAGCOUNT_BARCODE:
                int numBins = 0;
                for (String key : sampleKeys) {
                    int n = 1;
                    for (int i = 0; i < key.length(); i++) {
                        byte n1 = DNAALPHABET.getSymbolIndex(key.charAt(i));
                        n *= DNAALPHABET.getResidues(n1).size();
                    }
                    numBins += n;
                }
                return numBins;
        }
        return 0;
    }

    /**
     * Each key becomes a run of character classes and the keys are joined with '|'; the callers
     * wrap the result in a group so the alternation stays inside it. Empty sampleKeys give "",
     * which the group turns into an empty match.
     */
    private String barcodeRegex() {
        StringBuilder withbc = new StringBuilder();
        for (String key : sampleKeys) {
            if (withbc.length() > 0) {
                withbc.append('|');
            }
            for (int i = 0; i < key.length(); i++) {
                byte residue = DNAALPHABET.getSymbolIndex(key.charAt(i));
                withbc.append('[');
                addResidue(residue, withbc);
                withbc.append(']');
            }
        }
        return withbc.toString();
    }

    /**
     * One character class per residue of the linker sequence, with no grouping; an empty sequence
     * gives "".
     */
    private String linkerSeqRegex() {
        StringBuilder withlinker = new StringBuilder();
        for (int i = 0; i < sequence.getLength(); i++) {
            byte residue = sequence.getResidueIndexAt(i);
            withlinker.append('[');
            addResidue(residue, withlinker);
            withlinker.append(']');
        }
        return withlinker.toString();
    }

    /**
     * Builds the reverse complement by walking from the last residue and complementing each one,
     * so the pattern matches the site as read on the opposite strand.
     */
    private String linkerRevSeqRegex() {
        StringBuilder linker = new StringBuilder();
        for (int i = sequence.getLength() - 1; i >= 0; i--) {
            byte residue = sequence.getResidueIndexAt(i);
            residue = DNAALPHABET.getComplement(residue);
            linker.append('[');
            addResidue(residue, linker);
            linker.append(']');
        }
        return linker.toString();
    }

    /**
     * Same shape as barcodeRegex, but each key is trimmed first, so spaces around keys do not
     * enter the pattern.
     */
    private String sampleKeysRegex() {
        StringBuilder withbc = new StringBuilder();
        for (Iterator<String> it = sampleKeys.iterator(); it.hasNext(); ) {
            String key = it.next().trim();
            for (int i = 0; i < key.length(); i++) {
                withbc.append('[');
                addResidue(DNAALPHABET.getSymbolIndex(key.charAt(i)), withbc);
                withbc.append(']');
            }
            if (it.hasNext()) {
                withbc.append('|');
            }
        }
        return withbc.toString();
    }

    /**
     * Appends every residue the alphabet lists for the symbol in upper and lower case, so a symbol
     * listing A and G becomes "AaGg", which callers wrap as "[AaGg]" and which matches reads in
     * either case.
     */
    private void addResidue(byte residue, StringBuilder builder) {
        for (Integer res : DNAALPHABET.getResidues(residue)) {
            byte index = res.byteValue();
            Symbol symbol = DNAALPHABET.getSymbol(index);
            builder.append(symbol.getCharName());
            builder.append(Character.toLowerCase(symbol.getCharName()));
        }
    }

    // setters

    public void setType(LinkerType type) {
        this.type = type;
    }


    public void setSequence(BasicSequence sequence) {
        this.sequence = sequence;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }


    /**
     * Only the first key is checked: if its length differs from the new fixed length, all keys and
     * names are cleared, e.g. keys of length 6 and a new length of 8 reset them.
     */
    public void setFixedLength(int fixedLength) {
        this.fixedLength = fixedLength;
        if (sampleKeys != null && !sampleKeys.isEmpty()) {
            String firstKey = sampleKeys.get(0);
            if (firstKey.length() != fixedLength) {
                resetBarcode();
            }
        }
    }

    /**
     * The empty lists are immutable, so callers must replace them through the setters rather than
     * add to what the getters return; being empty, they are also left out of the serialized form.
     */
    public void resetBarcode() {
        sampleKeys = Collections.emptyList();
        names=Collections.emptyList();
    }


    /**
     * Stores the caller's list as given, with no check against fixedLength.
     */
    public void setSampleKeys(List<String> sampleKeys) {
        this.sampleKeys = sampleKeys;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<String> getNames() {
        return names;
    }

    // linker types

    public static enum LinkerTypeDataFormat {

        FIXEDLENGTH,
        LENGTH_RANGE,
        SEQUENCE,
        NONE
    }


    /**
     * Each constant carries a display label, a color and a format, and overrides the description
     * and regex builders, which read the element's private fields.
     */
    public enum LinkerType {

        MULTIPLEX_LINKER("Linker", Color.BLACK, LinkerTypeDataFormat.FIXEDLENGTH) {
            public String getDescription(MultiPlexingByTagLinker linker) {
                return "<html>Linker length: " + linker.fixedLength + " nucleotides.</html>";
            }

            public String getRegex(MultiPlexingByTagLinker linker) {
                // Any fixedLength characters, e.g. 4 gives ".{4}".
                return ".{" + linker.fixedLength + "}";
            }

            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                return ".{" + linker.fixedLength + "}";
            }
        },
        MULTIPLEX_BARCODE("Barcode", Color.RED, LinkerTypeDataFormat.FIXEDLENGTH) {
            public String getDescription(MultiPlexingByTagLinker linker) {
                StringBuilder sb=new StringBuilder();
                sb.append("<html>Barcodes: <b>");

                sb.append("length: ").append(linker.getFixedLength());
                sb.append(" (Define barcodes in next step)");
                sb.append("</b></html>");
                return sb.toString();
            }

            @Override
            public String getHistoryDescription(MultiPlexingByTagLinker linker) {
                StringBuilder sb=new StringBuilder();
                sb.append("<html>Barcodes: <b>");
                if (!linker.sampleKeys.isEmpty()) {
                    for (int i = 0; i < linker.sampleKeys.size(); i++) {
                        sb.append(linker.sampleKeys.get(i));
                        // Stops after the fifth key (index 4) and appends an ellipsis, so seven
                        // keys show only the first five.
                        if (i == 4) {
                            sb.append("</b>..., <b>");
                            break;
                        }
                        if (i < linker.sampleKeys.size() - 1) {
                            sb.append("</b>, <b>");
                        }
                    }
                }else {
                    sb.append("length: ").append(linker.getFixedLength());
                    sb.append(" (Define barcodes in next step)");
                }
                sb.append("</b></html>");
                return sb.toString();
            }

            public String getRegex(MultiPlexingByTagLinker linker) {
                // Captures the matched barcode as a group; the sequence variant below matches the
                // same keys without capturing.
                return '(' + linker.barcodeRegex() + ')';
            }

            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                return "(?:" + linker.barcodeRegex() + ")";
            }
        },
        MULTIPLEX_SEQUENCE("Sequence", Color.BLUE, LinkerTypeDataFormat.LENGTH_RANGE) {
            public String getDescription(MultiPlexingByTagLinker linker) {
                return "<html>Sequence length from: " + linker.minLength + " to: " + linker.maxLength + " nucleotides.</html>";
            }

            public String getRegex(MultiPlexingByTagLinker linker) {
                // Greedy range over any characters, e.g. the defaults give ".{1,500}".
                return ".{" + linker.minLength + "," + linker.maxLength + "}";
            }

            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                return "(" + ".{" + linker.minLength + "," + linker.maxLength + "}" + ")";
            }
        },
        TAGCOUNT_SEQUENCE("Sequence", Color.BLUE, LinkerTypeDataFormat.SEQUENCE) {
            public String getDescription(MultiPlexingByTagLinker linker) {
                return "<html>Sequence length: " + linker.getFixedLength() + " nucleotides.</html>";
            }

            public String getRegex(MultiPlexingByTagLinker linker) {
                return ".{" + linker.fixedLength + "}";
            }

            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                return "(" + ".{" + linker.fixedLength + "}" + ")";
            }
        },
        TAGCOUNT_BARCODE("Sample keys", Color.RED, LinkerTypeDataFormat.SEQUENCE) {
            // Lists every key, unlike the shortened history text of MULTIPLEX_BARCODE.
            public String getDescription(MultiPlexingByTagLinker linker) {
                StringBuilder description = new StringBuilder();
                description.append("<html>Sample keys: <b>");
                for (int i = 0; i < linker.sampleKeys.size(); i++) {
                    description.append(linker.sampleKeys.get(i));
                    if (i < linker.sampleKeys.size() - 1) {
                        description.append("</b>, <b>");
                    }
                }
                description.append("</b></html>");
                return description.toString();
            }

            public String getRegex(MultiPlexingByTagLinker linker) {
                return "(" + linker.sampleKeysRegex() + ")";
            }

            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                return "(?:" + linker.sampleKeysRegex() + ")";
            }
        },
        TAGCOUNT_LINKER("Linker", Color.BLACK, LinkerTypeDataFormat.SEQUENCE) {
            public String getDescription(MultiPlexingByTagLinker linker) {
                StringBuilder description = new StringBuilder();
                description.append("<html>Linker sequence: <b>");
                description.append(linker.sequence.getString());
                description.append("</b>.");
                return description.toString();
            }

            public String getRegex(MultiPlexingByTagLinker linker) {
                return linker.linkerSeqRegex();
            }

            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                return linker.linkerSeqRegex();
            }
        },
        TAGCOUNT_SPACER("Spacer", Color.GREEN, LinkerTypeDataFormat.LENGTH_RANGE) {
            public String getDescription(MultiPlexingByTagLinker linker) {
                StringBuilder description = new StringBuilder();
                description.append("<html>Spacer up to : ").append(linker.maxLength);
                description.append(" nucleotides.</html>");
                return description.toString();
            }

            public String getRegex(MultiPlexingByTagLinker linker) {
                // The lazy quantifier makes the spacer take as few characters as the rest of the
                // pattern allows, up to maxLength, e.g. 10 gives ".{0,10}?".
                return ".{" + 0 + "," + linker.maxLength + "}?";
            }

            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                return ".{" + 0 + "," + linker.maxLength + "}?";
            }
        },
        VIRTUAL_TAG_ENZYM("Restriction enzym ", Color.PINK, LinkerTypeDataFormat.NONE) {
            @Override
            public String getDescription(MultiPlexingByTagLinker linker) {
                StringBuilder description = new StringBuilder();
                description.append("<html>Restriction enzym : <b>");
                description.append(linker.sequence.getString());
                description.append("</b></html>");
                return description.toString();
            }

            @Override
            public String getRegex(MultiPlexingByTagLinker linker) {
                return getRegexSequence(linker);
            }

            @Override
            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                // A site equal to its own reverse complement, such as GAATTC, needs only one
                // alternative; otherwise both strands are offered.
                String forwardRegex = linker.linkerSeqRegex();
                String reverseRegex = linker.linkerRevSeqRegex();
                if (forwardRegex.equals(reverseRegex)) {
                    return "(?:" + forwardRegex + ")";
                }
                return "(?:(?:" + forwardRegex + ")|(?:" + reverseRegex + "))";
            }
        },
        VIRTUAL_TAG_SEQUENCE("Tag", Color.BLACK, LinkerTypeDataFormat.SEQUENCE) {
            @Override
            public String getDescription(MultiPlexingByTagLinker linker) {
                StringBuilder description = new StringBuilder();
                description.append("<html>Tag : ").append(linker.getFixedLength()).append("<html>");
                return description.toString();
            }

            @Override
            public String getRegex(MultiPlexingByTagLinker linker) {
                return getRegexSequence(linker);
            }

            @Override
            public String getRegexSequence(MultiPlexingByTagLinker linker) {
                // Captures exactly fixedLength characters of any kind.
                return "(.{" + linker.getFixedLength() + "})";
            }
        };

        /**
         * Display label returned by toString; serialization uses the constant name instead, so two
         * types can share a label such as "Sequence" and still parse back distinctly.
         */
        private final String name;
        private final Color color;
        private final LinkerTypeDataFormat format;

        @Override
        public String toString() {
            return name;
        }

        /**
         * Defaults to the short description; only MULTIPLEX_BARCODE supplies a different text.
         */
        public String getHistoryDescription(MultiPlexingByTagLinker multiPlexingByTagLinker) {
            return getDescription(multiPlexingByTagLinker);
        }

        public LinkerTypeDataFormat getFormat() {
            return format;
        }

        private LinkerType(String name, Color color, final LinkerTypeDataFormat format) {
            this.name = name;
            this.color = color;
            this.format = format;
        }

        public abstract String getDescription(MultiPlexingByTagLinker linker);

        public abstract String getRegex(MultiPlexingByTagLinker linker);

        public abstract String getRegexSequence(MultiPlexingByTagLinker linker);
    }
}
