/*
 * Declares the user-settable options for reading metadata rows from a delimited text file or a
 * spreadsheet: the source file and its encoding, locale, date and date-time patterns, separator,
 * quote character, line offset, header flag and column mappings. A static initializer builds the
 * list of locale choices once, when the class loads. Each key is then built as an instance field
 * through the Keys builder. The keys are gathered into two containers: all ten for resetting
 * defaults, and a six-key subset that getKeys and getKeyObjects expose. The checker from
 * createKeyChecker reads the current file value to switch encoding and separator off for
 * spreadsheets, and checks that non-empty date patterns compile.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.util.MetadataImportTools;

import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class contains parameters that can be used to import MetadataTableRows into a MetadataTable.
 */
public final class ImportMetadataRowsParameters extends AlgoParametersInterpreter {
    /**
     * The top-level group "first" holds the parsing and metadata-source sub-groups; quote
     * character, offset, header flag and mappings are given no group.
     */
    private final ParameterGroup
            firstStep = ParameterGroup.topLevel("first", "Import parameters"),
            parsingGroup = ParameterGroup.childOf(firstStep, "Parsing parameters"),
            fileGroup = ParameterGroup.childOf(firstStep, "Metadata source");

    /**
     * Parallel lists filled by the static initializer: index i of localeTag holds a language tag
     * and the same index of localeDescr holds that locale's display name, such as "en-US" beside
     * "English (United States)".
     */
    private static List<String> localeTag = new ArrayList<>();
    private static List<String> localeDescr = new ArrayList<>();
    /**
     * Starts as the JVM default and is replaced by Locale.US when the default is not among the
     * NumberFormat locales; its tag becomes the Locale key's default.
     */
    private static Locale defaultLocale = Locale.getDefault();

    static {
        final Locale[] locales = NumberFormat.getAvailableLocales();
        boolean defaultLocaleFound = false;

        // sort by language
        Arrays.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(final Locale o1, final Locale o2) {
                return o1.getLanguage().compareTo(o2.getLanguage());
            }
        });

        for (int i = 0; i < locales.length; i++) {
            final Locale locale = locales[i];

            // Locale.equals compares language, country, variant, script and extensions, so only an
            // exact match of the default sets the flag.
            if (!defaultLocaleFound && locale.equals(defaultLocale)) {
                defaultLocaleFound = true;
            }

            // Tags already added are skipped so each tag appears once and both lists stay the same
            // length and aligned by index.
            if (!localeTag.contains(locale.toLanguageTag())) {
                localeTag.add(locale.toLanguageTag());
                localeDescr.add(locale.getDisplayName());
            }
        }

        if (!defaultLocaleFound) {
            defaultLocale = Locale.US;
        }
    }

    /**
     * Mandatory single file with no default; the key checker below reads its value to decide
     * whether encoding and separator apply.
     */
    public final FileKey file
            = Keys
            .newFileKey(this, "File")
            .describedAs("A text file containing tabulated data or a spreadsheet document.")
            .withOptionKey("file")
            .defaultsToNull()
            .mandatory()
            .withMultiplicity(1, 1)
            .inGroup(fileGroup)
            .filter(new ClcFileFilter(new String[]{"txt", "csv", "xls", "xlsx"}, "Metadata in tabular format"))
            .done();

    /**
     * The offered tokens are the canonical names of every charset the running JVM supports, taken
     * when the instance is built.
     */
    public final TokenKey encoding
            = Keys
            .newTokenKey(this, "Encoding")
            .describedAs("The encoding of the file. Default is UTF-8.")
            .withOptionKey("encoding")
            .inGroup(fileGroup)
            .withTokens(Charset.availableCharsets().keySet().toArray(new String[0]))
            .defaultsTo("UTF-8")
            .withMultiplicity(1, 1)
            .optional()
            .done();

    /**
     * Tokens and descriptions come from the static lists, which class initialization fills before
     * any instance field is built.
     */
    public final TokenKey locale
            = Keys
            .newTokenKey(this, "Locale")
            .describedAs("The locale of the data in the file. Specifies the format of decimals and parts of date/time.")
            .withOptionKey("locale")
            .withDescribedTokens(localeTag.toArray(new String[0]), localeDescr.toArray(new String[0]))
            .inGroup(parsingGroup)
            .defaultsTo(defaultLocale.toLanguageTag())
            .withMultiplicity(1, 1)
            .optional()
            .done();

    /**
     * The default is the localized SHORT date pattern of the JVM default locale, computed per
     * instance; for Locale.US that is a pattern such as M/d/yy.
     */
    public final StringKey dateFormat
            = Keys
            .newStringKey(this, "DateFormat")
            .describedAs("The format of dates in the file.")
            .withOptionKey("dateformat")
            .inGroup(parsingGroup)
            .labelled("Date format")
            .defaultsTo(DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null, IsoChronology.INSTANCE, Locale.getDefault()))
            .withMultiplicity(1, 1)
            .optional()
            .done();

    /**
     * Built like dateFormat, but the default pattern has both a date and a time part in the SHORT
     * style.
     */
    public final StringKey dateTimeFormat
            = Keys
            .newStringKey(this, "DateTimeFormat")
            .describedAs("The format of date-time in the file.")
            .withOptionKey("datetimeformat")
            .inGroup(parsingGroup)
            .labelled("Date-time format")
            .defaultsTo(DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, FormatStyle.SHORT, IsoChronology.INSTANCE, Locale.getDefault()))
            .withMultiplicity(1, 1)
            .withValueSeparator('\0')
            .optional()
            .done();

    public final EnumKey<MetadataImportTools.Separator>
            separator
            = Keys
            .newEnumKey(this, "Separator", MetadataImportTools.Separator.class)
            .describedAs("The character used to specify the boundary between fields.")
            .withOptionKey("separator")
            .defaultsTo(MetadataImportTools.Separator.SEMICOLON)
            .withMultiplicity(1, 1)
            .inGroup(parsingGroup)
            .optional()
            .done();

    public final StringKey
            quoteChar
            = Keys
            .newStringKey(this, "Quote-character")
            .describedAs("The character used to escape occurrences of the separator.")
            .withOptionKey("quote-char")
            .defaultsTo("\"")
            .withMultiplicity(1, 1)
            .optional()
            .done();

    /**
     * The minimum of 0 rejects negative counts; for example, 2 skips the first two lines or rows.
     */
    public final IntegerKey offset
            = Keys
            .newIntegerKey(this, "Offset")
            .describedAs("The number of lines in the text file, or rows in the spreadsheet, to skip.")
            .withOptionKey("offset")
            .minMax(0, null)
            .defaultsTo(0)
            .withMultiplicity(1, 1)
            .optional()
            .done();

    public final BooleanKey namedColumns
            = Keys
            .newBooleanKey(this, "Named columns")
            .describedAs("True if the first line contains the names of the columns.")
            .withOptionKey("named-columns")
            .defaultsTo(true)
            .withMultiplicity(1, 1)
            .optional()
            .done();

    /**
     * Following the stated form, the value Sample:0 maps the first column to the attribute Sample.
     */
    public final StringKey
            mappings
            = Keys
            .newStringKey(this, "Mappings")
            .describedAs("One or more column-to-attribute mappings in the form: {attribute-name}:{column-index}. The attribute name is case-sensitive and the column index is zero-based.")
            .withOptionKey("mappings")
            .defaultsToNull()
            .optional()
            .done();

    /**
     * Declared after the key fields because instance initializers run in textual order; placed
     * above them, this array would hold nulls.
     */
    protected KeyContainer keys
            = new KeyContainer(new Key[]{
            separator, quoteChar, offset, file, encoding, mappings, namedColumns, locale, dateFormat, dateTimeFormat
    });
    /**
     * getKeys and getKeyObjects return only these six keys; quote character, offset, header flag
     * and mappings are left out, though setToDefault still resets them through keys.
     */
    protected KeyContainer shownKeys
            = new KeyContainer(new Key[]{
            file, encoding, separator, locale, dateFormat, dateTimeFormat
    });

    /**
     * Creates an AlgoParametersInterpreter based on the input.
     */
    public ImportMetadataRowsParameters(final AlgoParameters parameters) {
        super(parameters);
    }

    /**
     * Resets to default param values
     */
    @Override
    public void setToDefault() {
        // Resets all ten keys, including those not exposed through shownKeys.
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return shownKeys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return shownKeys.getKeys();
    }

    public String getClassKey() {
        return "com.zalvevio.progene.metadata.ImportMetadataRowsParameters";
    }

    /**
     * Disables encoding and separator for spreadsheet files and validates the date patterns.
     *
     * @param applicationContext the application context
     */
    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // Taken once so the anonymous checker can fall back to the parent's enabling rules for
        // every other key.
        final KeyChecker superKeyChecker = super.createKeyChecker(applicationContext);

        return new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public boolean isEnabled(final Key<?> key,
                                     final AlgoInputSelection input,
                                     Activity activity)
                    throws InterruptedException {
                // Keys are matched by their string identifiers. Encoding and separator are
                // disabled only when a file is set and MetadataImportTools reports it as a
                // spreadsheet; in every other case the parent checker decides.
                if ((key.getKey().equals(encoding.getKey()) || key.getKey().equals(separator.getKey()))
                        && file.getFile() != null && MetadataImportTools.isSpreadsheet(file.getFile())) {
                    return false;
                } else {
                    return superKeyChecker.isEnabled(key, input, activity);
                }
            }


            @Override
            public void validate(Collection<? extends Key<?>> keys,
                                 AlgoInputSelection input,
                                 ParameterValidationHandler handler,
                                 Activity activity) throws InterruptedException {
                // Only the date and date-time keys are checked, and only when their current value
                // is non-empty, so an empty pattern passes.
                for (Key<?> key : keys) {
                    if (key.getKey().equals(dateFormat.getKey()) && !Null.isEmpty(dateFormat.get())) {
                        try {
                            // Compiling the pattern is the whole check and the formatter is
                            // discarded. "dd/MM/yyyy" passes, while a pattern with the reserved
                            // character "#" throws and is reported against this key.
                            DateTimeFormatter.ofPattern(dateFormat.get());
                        } catch (IllegalArgumentException iae) {
                            handler.postInconsistentParameters(key.getShortDescription() + " has a wrong pattern.", key);
                        }
                    }

                    // The same check runs for the date-time pattern; a message is posted for each
                    // failing key, so both can be reported in one pass.
                    if (key.getKey().equals(dateTimeFormat.getKey()) && !Null.isEmpty(dateTimeFormat.get())) {
                        try {
                            DateTimeFormatter.ofPattern(dateTimeFormat.get());
                        } catch (IllegalArgumentException iae) {
                            handler.postInconsistentParameters(key.getShortDescription() + " has a wrong pattern.", key);
                        }
                    }
                }
            }
        };
    }
}
