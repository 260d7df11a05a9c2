/*
 * Reads CSV text line by line and gives each line with two or three fields to a SequenceConsumer
 * as one sequence: either name then sequence, or name, description and sequence. Fields are split
 * on commas and semicolons alike, then trimmed and stripped of quotes. The sequence field must
 * look like sequence data, or the whole import stops with a ParseException. If no line yields a
 * sequence, a warning is recorded for getWarnings.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CsvSequenceImportPlugin extends SequenceImportPlugin implements WarningAble {

    public static final String PLUGIN_GROUP = "free";
    public static final String IGNORE_HEADER = "ignore header";
    private ClcFileFilter csvFilter = new ClcFileFilter(new String[]{"csv"}, "Sequences in CSV format (.csv)") {
    };
    /**
     * Warnings accumulate in this list across getSequences calls on the same instance, and
     * getWarnings returns the list itself.
     */
    private final List<String> warnings = new ArrayList<String>(1);

    @Override
    public void getSequences(BufferedInputStream stream, String name, SequenceConsumer consumer, Activity measurer)
            throws IOException, ParseException, PersistenceException, InterruptedException {
        // Either character separates fields, so a,b;c gives three fields.
        Pattern commaOrSemicolon = Pattern.compile("[;,]");
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        String line;
        int i = 0;
        String[] split;
        boolean dataConsumed = false;
        for (line = br.readLine(); line != null; line = br.readLine()) {
            // i counts lines from 1 and is used in error messages and as the ParseException
            // offset.
            i++;

            split = commaOrSemicolon.split(line);
            // Pattern.split drops trailing empty fields, so an empty line gives one empty field
            // and a line of only separators gives none; both are skipped. Lines with one field or
            // with more than three fall through every branch and are skipped silently.
            if (split.length == 0 || split[split.length - 1].equals("")) {
                // empty line, skipped
            } else if (split.length == 3) {
                // Name, description, sequence
                consumer.startConsumingSequence();
                consumer.consumeName(StringTools.removeQuotes(split[0].trim()));
                consumer.consumeDescription(StringTools.removeQuotes(split[1].trim()));
                String ssString = StringTools.removeQuotes(split[2].trim());
                // The check comes after the name and description have already been passed to the
                // consumer, so a failing line has started a sequence when the exception is thrown.
                if (AlphabetTools.couldBeSequenceData(ssString)) {
                    consumer.consumeSymbols(ssString);
                    dataConsumed = true;
                } else {
                    throw new ParseException("The following was not recognized as sequence data (line " + i + "): " + ssString, i);
                }
            } else if (split.length == 2) {
                // name, sequence
                consumer.startConsumingSequence();

                consumer.consumeName(StringTools.removeQuotes(split[0].trim()));
                String ssString = StringTools.removeQuotes(split[1].trim());
                if (AlphabetTools.couldBeSequenceData(ssString)) {
                    consumer.consumeSymbols(ssString);
                    dataConsumed = true;
                } else {
                    throw new ParseException("The following was not recognized as sequence data (line " + i + "): " + ssString, i);
                }

            }

        }
        // dataConsumed is set only after symbols are accepted, so a file made only of skipped
        // lines yields this warning rather than an error.
        if (!dataConsumed) {
            warnings.add("No sequences found");
        }
    }


    @Override
    public List<String> getWarnings() {
        return warnings;
    }

    @Override
    protected ClcFileFilter createFileFilter() {
        return csvFilter;
    }

    @Override
    public String getName() {
        return ("CSV sequence importer");
    }

    @Override
    public double getVersion() {
        return (1);
    }

    @Override
    public String getClassKey() {
        return "sequence_csv";
    }


}
