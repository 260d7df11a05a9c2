package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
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
 * Import rows from a CSV file as Sequences where one names the name, one the description and one the symbols.
 */
public class CsvSequenceImportPlugin extends SequenceImportPlugin implements WarningAble {

    public static final String PLUGIN_GROUP = "free";
    public static final String IGNORE_HEADER = "ignore header";
    private ClcFileFilter fileFilter;

    public CsvSequenceImportPlugin() {
        // Built once and returned by every createFileFilter call.
        fileFilter = new ClcFileFilter(new String[]{"csv"}, "Sequences in CSV format (.csv)") {};
    }

    /**
     * Get a list of the sequences that this class finds in
     * the input stream and feed these to the supplied sequence consumer.
     * @param inputStream The stream to read sequence data from.
     * @param sequenceName The name of the sequence being imported (usually the name of the file, minus extension)
     * @param consumer The consumer that will receive callbacks for any sequences found in the input stream.
     * @param activity The activity which can be updated to report about progress.
     * @throws IOException When IO error occured while accessing input stream.
     * @throws ParseException When the data of the input stream could not be parsed
     * @throws PersistenceException When the data of the input stream could not be stored as requested.
     * @throws InterruptedException If the operation was canceled.
     */
    public void getSequences(BufferedInputStream inputStream, String sequenceName, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
        // Both ';' and ',' separate fields, even inside quotes, since the split does not know
        // about quoting.
        Pattern pattern = Pattern.compile("[;,]");
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = reader.readLine();
        // One-based and counts every line read, skipped ones too, so error messages match the
        // file.
        int lineNumber = 0;
        boolean foundSequence = false;

        while (line != null) {
            lineNumber++;
            String[] split = pattern.split(line);
            // String.split drops trailing empty fields: "" gives [""], ";;" gives [], and both are
            // skipped. "a,b," gives ["a","b"] and is read as name and symbols.
            if (split.length == 0 || split[split.length-1].equals("")) {
                line = reader.readLine();
                continue;
            }
            // Three fields are name, description and symbols; two are name and symbols. Any other
            // count is skipped without a warning.
            if (split.length == 3) {
                foundSequence = true;
                consumer.startConsumingSequence();
                consumer.consumeName(StringTools.removeQuotes(split[0].trim()));
                consumer.consumeDescription(StringTools.removeQuotes(split[1].trim()));
                String symbols = StringTools.removeQuotes(split[2].trim());
                // One bad row stops the whole import, after the consumer has already started that
                // sequence.
                if (!AlphabetTools.couldBeSequenceData(symbols)) {
                    throw new ParseException("The following was not recognized as sequence data (line " + lineNumber + "): " + symbols, lineNumber);
                }
                consumer.consumeSymbols(symbols);
            } else if (split.length == 2) {
                foundSequence = true;
                consumer.startConsumingSequence();
                consumer.consumeName(StringTools.removeQuotes(split[0].trim()));
                String symbols = StringTools.removeQuotes(split[1].trim());
                if (!AlphabetTools.couldBeSequenceData(symbols)) {
                    throw new ParseException("The following was not recognized as sequence data (line " + lineNumber + "): " + symbols, lineNumber);
                }
                consumer.consumeSymbols(symbols);
            }
            line = reader.readLine();
        }
        // Finding nothing is a warning, not an error.
        if (!foundSequence) { //We did not find any sequences during the parsing.
            warningList.add("No sequences found");
        }
    }

    /**
     * Nothing in this class clears the list, so warnings build up across imports on the same
     * instance.
     */
    private final List<String> warningList = new ArrayList<String>(1);
    public List<String> getWarnings() {
        return warningList;
    }
    protected ClcFileFilter createFileFilter() {
        return fileFilter;
    }

    public String getName() {
        return "CSV sequence importer";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "sequence_csv";
    }

    public boolean isHidden() {
        return ProgramInfo.isCancerProduct();
    }
}
