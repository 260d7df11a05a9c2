/*
 * Imports a miRBase data file, which is read with the EMBL parser. The file is parsed into a
 * temporary sequence list, MirBaseTools.fixLatinName is applied to that list, and a new
 * BasicSequence built from each entry is passed to the caller's consumer. A TemporaryObjectManager
 * owns the temporary consumer and list, so both are released on the normal path and, through
 * disposeAll in the finally block, when parsing or processing throws.
 */
package com.zalvevio.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.genomics.base.algo.rnaseq.smallrna.MirBaseTools;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * An import algorithm for miRBase
 */
public class MirBaseImporter extends SequenceImportPlugin {

    public static final String PLUGIN_GROUP = "genomics";

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "mir_base";
    }

    public String getName() {
        return "miRBase Import";
    }


    // Accepts .dat files and files sniffed as EMBL
    @Override
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"dat"}, "MiRBase (.dat)") {
            public boolean accept(File f) {
                // Sniffing is done for every file offered to the filter, so a file without the dat
                // extension is still accepted when its content is recognised as EMBL.
                ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
                return super.accept(f) || format == ImportExportFileFormat.embl;

            }
        };
    }


    /**
     * The steps run in a fixed order: parse into the temporary list, fix names, report progress,
     * then copy into the consumer.
     */
    @Override
    public void getSequences(BufferedInputStream inputStream, String origFileName, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
        // Tracks every temporary object created below; the finally block calls disposeAll so
        // nothing registered outlives this call.
        TemporaryObjectManager manager = new TemporaryObjectManager();
        try {
            SequenceFactory sf = FactoryManager.getInstance().getSequenceFactory();

            SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
            SequenceListSequenceConsumer sequenceListConsumer = sequenceListFactory.createSequenceConsumer();
            // Registered before parsing so a ParseException or IOException from readEmbl still
            // leads to the consumer being cleaned up.
            manager.registerCleanupable(sequenceListConsumer);

            // Read all sequences into the temporary sequence list consumer
            SeqInputOutputTools.readEmbl(new LineNumberReader(new InputStreamReader(inputStream)), sequenceListConsumer, getApplicationContext());

            activity.setCurrentActivity("Processing database");
            activity.setProgress(0.2);

            // The list must be taken before the consumer is disposed; ownership then moves to the
            // manager as a registered object.
            SequenceList sequenceList = sequenceListConsumer.getSequenceList();
            manager.disposeCleanupable(sequenceListConsumer);
            manager.registerClcObject(sequenceList);

            // The name fix is bracketed by startNoUndoBlock and endNoUndoBlock, so the two calls
            // must stay paired around any edit added here.
            sequenceList.startNoUndoBlock();

            MirBaseTools.fixLatinName(sequenceList);

            sequenceList.endNoUndoBlock();

            // Progress goes straight from 0.2 to 1.0 before copying starts, so the copy loop
            // itself reports no progress.
            activity.setProgress(1.0);
            // Each entry goes through createBasicSequence before consume, and the temporary list
            // is disposed right after the loop.
            for (Object o : sequenceList.asIoListofBasicSequences()) {
                BasicSequence bs = (BasicSequence) o;
                consumer.consume(sf.createBasicSequence(bs));
            }
            // Explicit disposal on success; on failure the list is still released by disposeAll in
            // the finally block.
            manager.disposeClcObject(sequenceList);
        } finally {
            manager.disposeAll();
        }
    }


}
