/*
 * Exports mapped reads as CRAM, with an optional .crai index. It works like the BAM exporter, but
 * CRAM output also needs reference bases. write maps each SamWritable to its main sequence and
 * wraps these in a ReferenceSource for SamWriter. getParameters must run before doExport so that
 * write can read the cached CramExportAlgoParameters. The nested parameter class adds the index
 * and circular-wrap keys, rejects an index combined with one-file or ZIP output, and enables the
 * circular-wrap key according to the selected input.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.genomics.base.algo.ngsimport.sam.ClcReferenceSequenceFile;

import htsjdk.samtools.cram.ref.ReferenceSource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CramExporter extends AbstractSamBamExporter {

    public static final String PLUGIN_GROUP = "genomics";
    public static final String CLASS_ID = "cram";
    public final List<String> warnings = new ArrayList<>();

    /**
     * This is null until getParameters runs; write throws if it is still unset.
     */
    private CramExportAlgoParameters exportAlgoParameters;

    @Override
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"cram"}, "CRAM (.cram)");
    }

    @Override
    public String getName() {
        return "CRAM";
    }

    @Override
    public String getDescription() {
        return "Export mapped reads in CRAM format";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return CLASS_ID;
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        // Caches the instance so that write can read the chosen key values later.
        exportAlgoParameters = new CramExportAlgoParameters(parameters);
        return exportAlgoParameters;
    }

    @Override
    protected List<String> write(BufferedOutputStream stream, Map<String, Object> parameters, Iterable<SamWritable> samWritables, Activity mainMeasurer) throws InterruptedException, IOException, PersistenceException, ExportException {
        // Guards the call order: getParameters must come first.
        if (exportAlgoParameters == null) {
            throw new IllegalStateException("Export algo parameters have not been set");
        }

        final Optional<OutputStream> indexOs;
        if (exportAlgoParameters.generateIndexKey.get()) {
            // The index goes to a separate output named "cram.crai", opened through the
            // ExportAlgoState stored under "export_algo_state". This happens before the
            // duplicate-name check, so the index stream is opened even if that check then fails.
            ExportAlgoState state = (ExportAlgoState)parameters.get("export_algo_state");
            indexOs = Optional.of(state.getOutputStream("cram.crai"));
        } else {
            indexOs = Optional.empty();
        }

        // Duplicate reference names are rejected before any records are written.
        SamExporter.checkForDuplicateRefNames(samWritables);
        // The same Iterable is used by the duplicate check and by this iterator, and is also
        // passed to the writer, so it has to yield its records more than once.
        Iterator<SymbolSource> refIterator = getSymbolSourceIterator(samWritables.iterator());
        SamWriter.SamWriterSettings settings = SamWriter.SamWriterSettings.create()
                .type(SamWriter.Type.CRAM)
                .circularWrapUnmapped(exportAlgoParameters.circularWrapUnmappedKey.get());
        // Wraps the main sequences so that CRAM encoding can look up reference bases for the
        // records it writes.
        ReferenceSource refSource = new ReferenceSource(new ClcReferenceSequenceFile(refIterator));
        return SamWriter.write(stream, indexOs, samWritables, settings, refSource, mainMeasurer);
    }

    /**
     * Maps each SamWritable to its main sequence, in the same order as the input iterator.
     */
    public static Iterator<SymbolSource> getSymbolSourceIterator(Iterator<SamWritable> iterator) {
        return IteratorTools.getMappedIterator(iterator, new Mapper<SamWritable, SymbolSource>() {
            @Override
            public SymbolSource getMappingOf(SamWritable samWritable) {
                return samWritable.getMainSequence();
            }
        });
    }

    /**
     * Holds the CRAM-only keys and checks them against the shared oneFile and compression choices.
     */
    static final class CramExportAlgoParameters extends ExportAlgoParameters {
        final ParameterGroup cramSpecificParameters = ParameterGroup.childOf(exportTopGroup, "CRAM parameters");
        /**
         * Defaults to false, so no .crai stream is opened unless the user asks for one.
         */
        final BooleanKey generateIndexKey = Keys.newBooleanKey(this, "index")
                .labelled("Create index")
                .describedAs("Create an index file (.crai)")
                .inGroup(cramSpecificParameters)
                .defaultsTo(false)
                .done();
        /**
         * This is built by the same helper as the BAM key; only its group placement is set here.
         */
        final BooleanKey circularWrapUnmappedKey = SamBamExporterParameterCommons.newCircularWrapUnmappedKey(this).inGroup(cramSpecificParameters).done();

        CramExportAlgoParameters(AlgoParameters parameters) {
            super(parameters);
            // Registering both keys lets the base parameter class handle them together with the
            // standard export keys.
            addExtraKey(generateIndexKey);
            addExtraKey(circularWrapUnmappedKey);
        }

        @Override
        protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
            // Base checks run first. Each clash is posted with both keys, so both can be marked as
            // inconsistent.
            super.validateInner(validatorHandler, applicationContext, activity);
            if (generateIndexKey.get()) {
                if (oneFile.get()) {
                    validatorHandler.postInconsistentParameters(warningWhenTwoFilesKeyAndOneFileKeyAreSelected(), generateIndexKey, oneFile);
                }
                if (compression.get().equals(Compression.ZIP)) {
                    validatorHandler.postInconsistentParameters(warningWhenTwoFilesKeyAndZipKeyAreSelected(), generateIndexKey, compression);
                }
            }
        }

        /**
         * Quotes the short descriptions of the index key and the oneFile key to build the message.
         */
        String warningWhenTwoFilesKeyAndOneFileKeyAreSelected() {
            return quote(generateIndexKey.getShortDescription())
                    + " cannot be used with "
                    + quote(oneFile.getShortDescription());
        }

        /**
         * This uses the compression enum's name, for example 'ZIP', in the message.
         */
        String warningWhenTwoFilesKeyAndZipKeyAreSelected() {
            return quote(generateIndexKey.getShortDescription())
                    + " cannot be used with "
                    + quote(compression.get().name());
        }

        private static String quote(String s) {
            return "'" + s + "'";
        }

        @Override
        public boolean isKeyEnabled(Key<?> key, AlgoInputSelection input) {
            // Only the circular-wrap key depends on the input selection; other keys use the base
            // rule.
            if (key == circularWrapUnmappedKey) {
                return SamBamExporterParameterCommons.isCircularWrapUnmappedKeyEnabled(input);
            }
            return super.isKeyEnabled(key, input);
        }
    }
}
