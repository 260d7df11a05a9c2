package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Contains/describes a part of a multiplexed read,
 * with specific info on how to read it and how long it is.
 * The odd ones out are the Sequence types which may be variable length.
 * <p>
 * Has methods for serializing and de-serializing this object.
 */
public class MultiPlexingByTagLinker implements Serializable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MultiPlexingByTagLinker");

    /**
     * Plain defaults for types without LinkerTypeWithLengthRange. The deserializing constructor
     * also falls back to these for keys that are absent.
     */
    public static final int DEFAULT_MIN_LENGTH = 1;
    public static final int DEFAULT_MAX_LENGTH = 500;

    public static final int DEFAULT_MIN_MIN_LENGTH = 1;
    public static final int DEFAULT_MAX_MAX_LENGTH = Integer.MAX_VALUE;

    public static final int DEFAULT_FIXED_LENGTH = 1;

    /**
     * What kind of Linker it is (barcode, linker or sequence)
     */
    private LinkerType type;
    /**
     * The shortest possible length for the linker (only relevant for sequences)
     */
    private int minLength;
    /**
     * The longest possible length for the linker (only relevant for sequences)
     */
    private int maxLength;
    /**
     * Fixed length. Relevant for all types except sequence
     */
    private int fixedLength;

    private static final long serialVersionUID = 5324379730595429119L;

    private static final String UKEY_TYPE = "linker type";
    private static final String UKEY_MINLENGTH = "minLength";
    private static final String UKEY_MAXLENGTH = "maxLength";
    private static final String UKEY_FIXEDLENGTH = "fixedLength";

    private static final Alphabet DNAALPHABET = AlphabetTools.getDnaAlphabet();


    /**
     * Separator between arguments in string.
     */
    public static final String MAIN_SEPARATOR = "#";

    /**
     * Reference for the values serializeToString may omit. It is a barcode linker, so its values
     * are the plain constants 1, 500 and 1, which are also the values deserialization assumes for
     * missing keys.
     */
    private static final MultiPlexingByTagLinker DEFAULT_VALUES = new MultiPlexingByTagLinker();

    /**
     * Don't use this outside of {@link MultiPlexingTagStructureConfig} and tests.
     * Creates a linker from some serialized String.
     * May include references to other objects, so a {@link MultiPlexingTagContext} is needed.
     */
    public MultiPlexingByTagLinker(String serialized, MultiPlexingTagContext ctx) {
        // type is still null here, so the plain defaults apply, not any type-specific defaults. A
        // type key read later does not reapply defaults.
        setToDefault();
        if (serialized == null) {
            throw new NullPointerException();
        }
        // Expects alternating key and value separated by '#'. Keys and values must not contain
        // '#'. An empty string or a key without a value gives an odd count and is rejected.
        String[] objs = serialized.split(MAIN_SEPARATOR);
        if (objs.length != 0 && objs.length % 2 == 0) {
            for (int i = 0; i < objs.length; i += 2) {
                String key = objs[i];
                String value = objs[i + 1];
                // Keys match ignoring case, and a repeated key overwrites the earlier value.
                // Non-numeric lengths throw NumberFormatException.
                if (key.equalsIgnoreCase(UKEY_FIXEDLENGTH)) {
                    fixedLength = Integer.parseInt(value);
                } else if (key.equalsIgnoreCase(UKEY_MAXLENGTH)) {
                    maxLength = Integer.parseInt(value);
                } else if (key.equalsIgnoreCase(UKEY_MINLENGTH)) {
                    minLength = Integer.parseInt(value);
                } else if (key.equalsIgnoreCase(UKEY_TYPE)) {
                    // The value is uppercased, so "multiplex_barcode" resolves like
                    // "MULTIPLEX_BARCODE".
                    this.type = ctx.stringToLinkerType(value.toUpperCase());
                } else {
                    // Unknown keys are logged and skipped rather than failing the whole string.
                    LOGGER.error("Invalid key: " + key);
                }
            }
        } else {
            throw new IllegalArgumentException("Can't deserialize linker: " + serialized);
        }


    }

    /**
     * Creates a new default linker of type barcode
     */
    public MultiPlexingByTagLinker() {
        // A new linker with no arguments is a barcode of length 1.
        this(DefaultLinkerType.MULTIPLEX_BARCODE);
    }

    /**
     * Gets the linker as a serialized String.
     */
    public String toString() {
        return serializeToString();
    }

    /**
     * Creates a new, default linker of the given type
     */
    public MultiPlexingByTagLinker(LinkerType type) {
        // type must be assigned before setToDefault so length-range types get their own defaults.
        this.type = type;
        setToDefault();
    }

    /**
     * Sets all values to appropriate default values.
     */
    private void setToDefault() {
        if (this.type instanceof LinkerTypeWithLengthRange) {
            this.minLength = ((LinkerTypeWithLengthRange) this.type).getDefaultMinLength();
            this.maxLength = ((LinkerTypeWithLengthRange) this.type).getDefaultMaxLength();
        } else {
            minLength = DEFAULT_MIN_LENGTH;
            maxLength = DEFAULT_MAX_LENGTH;
        }
        fixedLength = DEFAULT_FIXED_LENGTH;
    }

    /**
     * Return a string like: "linker type#MULTIPLEX_SEQUENCE#minLength#2#maxLength#103"
     */
    String serializeToString() {
        StringBuilder sb = new StringBuilder();
        // The type is always written. Lengths are written only when they differ from
        // DEFAULT_VALUES, and the reader restores the same constants for omitted keys.
        addKeyValue(UKEY_TYPE, this.type.getForSerialize(), sb);
        if (minLength != DEFAULT_VALUES.minLength) {
            addKeyValue(UKEY_MINLENGTH, Integer.toString(minLength), sb);
        }
        if (maxLength != DEFAULT_VALUES.maxLength) {
            addKeyValue(UKEY_MAXLENGTH, Integer.toString(maxLength), sb);
        }
        if (fixedLength != DEFAULT_VALUES.fixedLength) {
            addKeyValue(UKEY_FIXEDLENGTH, Integer.toString(fixedLength), sb);
        }
        return sb.toString();
    }

    private void addKeyValue(String key, String value, StringBuilder sb) {
        // The separator goes only between entries, so the output has no leading '#'.
        if (sb.length() > 0) {
            sb.append(MAIN_SEPARATOR);
        }
        sb.append(key);
        sb.append(MAIN_SEPARATOR);
        sb.append(value);
    }

    /**
     * Describes what value can be set to various members
     */
    public interface LinkerType {

        /**
         * Used for showing in lists and charts
         */
        String getName();

        /**
         * Used by serialization
         */
        String getForSerialize();

        /**
         * The residue string used for DemultiplexListener BEGIN event.
         * Handles the barcode specially
         */
        String getRegex(MultiPlexingByTagLinker linker, String barcode);

        /**
         * The residue string used for DemultiplexListener BEGIN event but allowing one mismatch in barcode values.
         */
        String getMismatchTolerantRegex(MultiPlexingByTagLinker linker, String barcode);

        /**
         * Values like MinLength.
         * Differs because you may not set this value for all subclasses
         */
        LinkerTypeDataFormat getFormat();


        /**
         * True for barcode
         */
        boolean isBarcode();

        /**
         * True for Sequence
         */
        boolean isSequence();

        /**
         * The color used for each part in some bar charts
         */
        Color getColor();

        /**
         * Used for CommandLine UIs
         */
        String toString();

        /**
         * The basic short description of the tag type. Not taking any specific settings into account.
         * Used to produce information about the tags without setting up any specific tags.
         */
        String getDescription();

        /**
         * Used both in the tag settings UI and description in output files
         */
        String getDescription(MultiPlexingByTagLinker linker, DescriptionContext descriptionContext);

        /**
         * History descriptions use the default STANDALONE context, so a barcode entry includes the
         * "Define barcodes in next step" hint.
         */
        default String getHistoryDescription(MultiPlexingByTagLinker multiPlexingByTagLinker) {
            return getDescription(multiPlexingByTagLinker, DescriptionContext.getDefault());
        }

    }

    /**
     * Some {@link LinkerType}s may have a instance-specific length range and some default values.
     */
    public interface LinkerTypeWithLengthRange extends LinkerType {
        /**
         * Types override these to give their own length limits and defaults. Otherwise they match
         * the class-wide constants.
         */
        default int getMinMinLength() {
            return DEFAULT_MIN_MIN_LENGTH;
        }

        default int getDefaultMinLength() {
            return DEFAULT_MIN_LENGTH;
        }

        default int getMaxMaxLength() {
            return DEFAULT_MAX_MAX_LENGTH;
        }

        default int getDefaultMaxLength() {
            return DEFAULT_MAX_LENGTH;
        }
    }

    /**
     * The set of possible LinkerTypes which are allowed to set:
     * MinLength, MaxLength and FixedLength
     */
    public enum DefaultLinkerType implements LinkerType {
        /**
         * Non-capturing fixed-length match, so the linker bases are consumed but not returned.
         */
        MULTIPLEX_LINKER("Linker", (Color) ColorTools.DIFFERENT_COLORS_FOR_WHITE_BACKGROUND.get(2), LinkerTypeDataFormat.FIXEDLENGTH) {

            @Override
            public String getDescription(MultiPlexingByTagLinker linker, DescriptionContext descriptionContext) {
                return "<html>Linker length: " + linker.fixedLength + " nucleotides.</html>";
            }

            @Override
            public String getDescription() {
                return "A sequence of a fixed length usually before the barcode";
            }

            @Override
            public String getMismatchTolerantRegex(MultiPlexingByTagLinker linker, String barcode) {
                // make this work one day
                return getRegex(linker, barcode);
            }

            @Override
            public boolean isBarcode() {
                return false;
            }

            @Override
            public boolean isSequence() {
                return false;
            }

            @Override
            public String getRegex(MultiPlexingByTagLinker linker, String barcode) {
                return MultiPlexingRegexTools.getForFixedLengthDiscardResult(linker.fixedLength);

            }
        },
        /**
         * Colour indices 2, 1 and 0 give each built-in type a different chart colour.
         */
        MULTIPLEX_BARCODE("Barcode", (Color) ColorTools.DIFFERENT_COLORS_FOR_WHITE_BACKGROUND.get(1), LinkerTypeDataFormat.FIXEDLENGTH) {

            @Override
            public String getDescription() {
                return "The part of the sequence used for grouping the sequences";
            }

            @Override
            public String getDescription(MultiPlexingByTagLinker linker, DescriptionContext descriptionContext) {
                StringBuilder sb = new StringBuilder();
                sb.append("<html>Barcodes: <b>");
                sb.append("length: ").append(linker.getFixedLength());

                // TODO link to barcode specification
                // TODO include barcodes as defined in next step
                if (DescriptionContext.STANDALONE == descriptionContext) {
                    sb.append(" (Define barcodes in next step)");
                }
                sb.append("</b></html>");
                return sb.toString();
            }

            @Override
            public String getRegex(MultiPlexingByTagLinker linker, String barcode) {
                // Each barcode base becomes its residue characters, with ambiguous bases as a
                // bracketed class, all wrapped in one capturing group. A null barcode gives
                // "($^)", with the end anchor before the start anchor, which does not match inside
                // a non-empty read.
                StringBuilder sb = new StringBuilder();
                sb.append('(');
                if (barcode != null) {
                    for (int i = 0; i < barcode.length(); i++) {
                        byte base = DNAALPHABET.getSymbolIndex(barcode.charAt(i));
                        linker.addResidue(base, sb);
                    }
                } else {
                    sb.append("$^");
                }
                sb.append(')');
                return sb.toString();
            }

            @Override
            public String getMismatchTolerantRegex(MultiPlexingByTagLinker linker, String barcode) {
                // Without a barcode, any bases of the fixed length are captured.
                if (barcode == null) {
                    return MultiPlexingRegexTools.getForFixedLengthRetrieveResult(linker.fixedLength);
                }
                StringBuilder sb = new StringBuilder();
                sb.append('(');
                // One alternative per position, with that position replaced by the most ambiguous
                // symbol. Barcode "AC" gives (xC|Ax), where x is that symbol's residue class. An
                // empty barcode yields "()".
                for (int mismatchPos = 0; mismatchPos < barcode.length(); mismatchPos++) {
                    // After '(' the length is 1, so no '|' goes before the first alternative.
                    if (sb.length() > 1) {
                        sb.append('|');
                    }
                    for (int i = 0; i < barcode.length(); i++) {
                        if (i == mismatchPos) {
                            byte base = DNAALPHABET.getMostAmbiguousSymbolIndex();
                            linker.addResidue(base, sb);
                        } else {
                            byte base = DNAALPHABET.getSymbolIndex(barcode.charAt(i));
                            linker.addResidue(base, sb);
                        }
                    }
                }
                sb.append(')');
                return sb.toString();
            }

            @Override
            public boolean isBarcode() {
                return true;
            }

            @Override
            public boolean isSequence() {
                return false;
            }
        },
        MULTIPLEX_SEQUENCE("Sequence", (Color) ColorTools.DIFFERENT_COLORS_FOR_WHITE_BACKGROUND.get(0), LinkerTypeDataFormat.LENGTH_RANGE) {

            @Override
            public String getDescription(MultiPlexingByTagLinker linker, DescriptionContext descriptionContext) {
                return "<html>Sequence length from: " + linker.minLength + " to: " + linker.maxLength + " nucleotides.</html>";
            }

            @Override
            public String getDescription() {
                return "The target sequence of interest";
            }

            @Override
            public String getRegex(MultiPlexingByTagLinker linker, String barcode) {
                // Captures between minLength and maxLength bases; for example, 2 and 103 give
                // "(.{2,103})".
                return MultiPlexingRegexTools.getForLengthRangeRetrieveResult(linker.minLength, linker.maxLength);
            }

            @Override
            public String getMismatchTolerantRegex(MultiPlexingByTagLinker multiPlexingByTagLinker, String barcode) {
                return getRegex(multiPlexingByTagLinker, barcode);
            }

            @Override
            public boolean isBarcode() {
                return false;
            }

            @Override
            public boolean isSequence() {
                return true;
            }

        };

        private final String name;
        private final Color color;
        private final LinkerTypeDataFormat format;

        DefaultLinkerType(String name, Color color, LinkerTypeDataFormat format) {
            this.name = name;
            this.color = color;
            this.format = format;
        }

        public String getName() {
            return this.name;
        }

        public LinkerTypeDataFormat getFormat() {
            return this.format;
        }

        public Color getColor() {
            return this.color;
        }

        @Override
        public String getForSerialize() {
            // Serializes by constant name, not the display name, because deserialization uses
            // valueOf. "Linker" would not parse; "MULTIPLEX_LINKER" does.
            return this.name();
        }

        public String toString() {
            return name;
        }

        public static DefaultLinkerType deserialize(String s) throws IllegalArgumentException {
            return DefaultLinkerType.valueOf(s);
        }

        public static List<DefaultLinkerType> getAll() {
            return Arrays.asList(DefaultLinkerType.values());
        }
    }

    /**
     * Describes what kind of length properties does a Linker support
     */
    public enum LinkerTypeDataFormat {
        FIXEDLENGTH,
        LENGTH_RANGE,
        NONE
    }

    public LinkerType getType() {
        return this.type;
    }

    public Color getColor() {
        return this.type.getColor();
    }

    public LinkerTypeDataFormat getFormat() {
        return this.type.getFormat();
    }

    public int getMinLength() {
        return this.minLength;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public int getFixedLength() {
        return this.fixedLength;
    }

    public String getShortDescription(DescriptionContext descriptionContext) {
        return this.type.getDescription(this, descriptionContext);
    }

    public String getHistoryDescription() {
        return this.type.getHistoryDescription(this);
    }

    public boolean isBarcode() {
        return this.type.isBarcode();
    }

    public boolean isSequence() {
        return this.type.isSequence();
    }

    /**
     * Return the regular expression for this linker in a proper format.
     */
    public String getRegex(String barcode) {
        return this.type.getRegex(this, barcode);
    }

    /**
     * Return the mismatch allowing regular expression for this linker in a proper format.
     */
    public String getMismatchTolerantRegex(String barcode) {
        return this.type.getMismatchTolerantRegex(this, barcode);
    }

    /**
     * Expands a symbol index into its underlying residues. A single residue is written bare;
     * several are written as a character class, for example [AG].
     */
    private void addResidue(byte residu, StringBuilder sb) {
        List<Integer> residues = DNAALPHABET.getResidues(residu);
        if (residues.size() > 1) {
            sb.append('[');
        }
        for (Integer i : residues) {
            Symbol s = DNAALPHABET.getSymbol(i.byteValue());
            sb.append(s.getCharName());
        }
        if (residues.size() > 1) {
            sb.append(']');
        }
    }

    public void setType(LinkerType type) {
        this.type = type;
    }

    public void setMinLength(int minLenght) {
        this.minLength = minLenght;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setFixedLength(int fixedLength) {
        this.fixedLength = fixedLength;
    }

    /**
     * Selects how much a tag description should explain, depending on where the step runs.
     */
    public enum DescriptionContext {
        /**
         * There is some other step which describes what to do
         * with this data
         */
        STANDALONE,
        /**
         * The output of this step gets fed into some other step in a workflow.
         * Please elaborate.
         */
        WORKFLOW;

        public static DescriptionContext getDefault() {
            return STANDALONE;
        }
    }


}
