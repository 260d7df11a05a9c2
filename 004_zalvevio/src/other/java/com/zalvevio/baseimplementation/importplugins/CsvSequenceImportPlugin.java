/*
 * Turns comma-separated text into sequences by splitting each line with one pattern and streaming
 * the fields to a SequenceConsumer. Each accepted line starts a new sequence, with three fields
 * read as name, description and symbols, and two fields as name and symbols. Symbols that do not
 * look like sequence data abort the whole import with a ParseException carrying the line number.
 * If no line yields a sequence, a warning is stored in the list that getWarnings returns.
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

/**
 * A CSV sequence importer.
 * <p>
 * The CSV file can contain one line for each sequence. 
 * Each line must be in the format:
 * <p>
 * "&lt;name&gt;","&lt;description&gt;","&lt;data&gt;"
 * <p>
 * or
 * <p>
 * "&lt;name&gt;","&lt;data&gt;"
 */
public class CsvSequenceImportPlugin extends SequenceImportPlugin implements WarningAble {
    public static final String PLUGIN_GROUP = "free";

    public static final String IGNORE_HEADER = "ignore header";

    /**
     * One filter is created per plugin instance and returned by every createFileFilter call.
     */
    private ClcFileFilter fileFilter = new ClcFileFilter(new String[]{"csv"}, "Sequences in CSV format (.csv)"){};

    /**
     * Nothing in this class clears the list, so warnings from earlier imports by the same instance
     * stay in it.
     */
    private final List<String> warnings = new ArrayList<String>(1);

    /**
     * Reads comma-separated sequences.
     */
    @Override
    public void getSequences(BufferedInputStream istream, String fileName, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException
    {
        Pattern splitPattern = Pattern.compile("");
        // No charset is given, so the platform default decodes the file.
        BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
        // Line numbers are 1-based: the counter is increased before a line is handled and is used
        // both in messages and as the exception offset.
        int lineNumber = 0;
        String line = reader.readLine();
        boolean sequencesFound = false;
        while (line != null)
        {
            lineNumber++;
            String[] substrings = splitPattern.split(line);
            // This test runs before the field count is checked, so a line whose last field is
            // empty is skipped rather than rejected.
            if (substrings[substrings.length-1].equals("")) {
                // nothing
            } else if (substrings.length == 3) {
                consumer.startConsumingSequence();
                // Whitespace is trimmed before the quotes are removed, so blanks around a quoted
                // field do not stop the quotes from being stripped.
                consumer.consumeName(StringTools.removeQuotes(substrings[0].trim()));
                consumer.consumeDescription(StringTools.removeQuotes(substrings[1].trim()));
                String symbols = StringTools.removeQuotes(substrings[2].trim());
                // The check comes after the name and description have already gone to the
                // consumer, and a failure ends the whole import, not just this line.
                if (!AlphabetTools.couldBeSequenceData(symbols))
                    throw new ParseException("The following was not recognized as sequence data (line " + lineNumber + "): " + symbols, lineNumber);
                consumer.consumeSymbols(symbols);
                sequencesFound = true;
            } else if (substrings.length == 2) {
                consumer.startConsumingSequence();
                consumer.consumeName(StringTools.removeQuotes(substrings[0].trim()));
                String symbols = StringTools.removeQuotes(substrings[1].trim());
                if (!AlphabetTools.couldBeSequenceData(symbols))
                    throw new ParseException("The following was not recognized as sequence data (line " + lineNumber + "): " + symbols, lineNumber);
                consumer.consumeSymbols(symbols);
                sequencesFound = true;
            }
            // Lines with any field count other than two or three are skipped without a warning.
            line = reader.readLine();
        }
        // The warning is added only when every line was skipped.
        if (!sequencesFound) {
            warnings.add("No sequences found");
        }
    }

    @Override
    public List<String> getWarnings()
    {
        return warnings;
    }

    protected ClcFileFilter createFileFilter()
    {
        return fileFilter;
    }

    public String getName()
    {
        return "CSV sequence importer";
    }

    public double getVersion()
    {
        return 1.0;
    }

    @Override
    public String getClassKey()
    {
        return "sequence_csv";
    }
}
