/*
 * Runs as a no-input algorithm that imports the .clc files named in its hidden parameters. It
 * links each imported object to a metadata table row and role, then posts it as output along with
 * a relative path. calculate reads the parameters and wraps them in an adapter that implements the
 * importer's Parameters interface. It also supplies a callback that forwards each imported object
 * to the OutputHandler, while MetadataExternalReferencesImporter does the importing and
 * association. Importer failures come back out as AlgoException.
 */
package com.zalvevio.api.base.algo.externalreference;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * Both thread bounds are set to 1, so the resource planning allows exactly one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ImportMetadataExternalReferencesAlgo extends Algo implements NoInputAlgo, HideAlgoFromCommandLineTools {
    /**
     * Returned by getClassKey as this algorithm's identifier.
     */
    private static final String ID = "import_metadata_external_references";
    public static final double VERSION = 1.0;
    public static long algoVersionUID = 8662524377449230680L;

    public ImportMetadataExternalReferencesAlgo(final ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public String getName() {
        return "Import results";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected ImportMetadataExternalReferencesParameters getInterpreter(AlgoParameters algoParameters) {
        return new ImportMetadataExternalReferencesParameters(algoParameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> target) {
        // After the parent checks, any supplied input object adds an error, because all data comes
        // from parameters.
        super.checkParametersAndInput(target);
        if (getInputObjectsIteratorProvider().size() != 0) {
            target.put("No input allowed");
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        // The importer splits this activity into one child per file and sets it to 1.0 when done.
        Activity activity = getActivity();
        ImportMetadataExternalReferencesParameters params = getInterpreter(getParameters());

        try {
            ImportMetadataExternalReferencesParametersAsImporterParameters importerParams = new ImportMetadataExternalReferencesParametersAsImporterParameters(params);
            ImportMetadataExternalReferencesAlgoCallback callback = new ImportMetadataExternalReferencesAlgoCallback(handler);
            new MetadataExternalReferencesImporter(
                    getApplicationContext()
            ).importExternalReferences(
                    importerParams,
                    callback,
                    activity
            );
        } catch (MetadataExternalReferencesImporter.ImporterException e) {
            // The importer's message and cause are kept. InterruptedException is declared and
            // passes through unchanged.
            throw new AlgoException(e.getMessage(), e);
        }
    }

    /**
     * A non-static inner class, so it can name the enclosing algorithm as the producer of each
     * posted output.
     */
    private class ImportMetadataExternalReferencesAlgoCallback implements MetadataExternalReferencesImporter.Callback {
        private final OutputHandler handler;

        public ImportMetadataExternalReferencesAlgoCallback(OutputHandler handler) {
            this.handler = handler;
        }

        @Override
        public void importedObject(MetadataExternalReferencesImporter.ImportedObject importedObject) throws AlgoException, InterruptedException {
            ClcObject object = importedObject.getObject();
            Path relativePath = importedObject.getRelativePath();

            // The relative path taken from the parameters travels with the object inside
            // OutputInfo.
            handler.postOutputObjects(
                    object,
                    ImportMetadataExternalReferencesAlgo.this,
                    new OutputInfo(relativePath)
            );
        }
    }

    /**
     * Converts ImportMetadataExternalReferencesParameters to API used by MetadataExternalReferencesImporter.
     */
    private static class ImportMetadataExternalReferencesParametersAsImporterParameters implements MetadataExternalReferencesImporter.Parameters {
        private final ImportMetadataExternalReferencesParameters params;

        public ImportMetadataExternalReferencesParametersAsImporterParameters(ImportMetadataExternalReferencesParameters params) {
            this.params = params;
        }

        /**
         * Each getter reads one key directly. The importer pairs the four lists by index and
         * rejects them unless their sizes are equal.
         */
        @Override
        public List<File> getFiles() {
            return params.externalObjects.getFiles();
        }

        @Override
        public List<Long> getRowIds() {
            return params.externalObjectMetadataRowIds.getAll();
        }

        @Override
        public List<String> getRoles() {
            return params.externalObjectMetadataRoles.getAll();
        }

        @Override
        public List<String> getPaths() {
            return params.externalObjectRelativePaths.getAll();
        }

        @Override
        public MetadataTableReference getMetadataTableReference() {
            // metadataRef holds an object id string, which is turned into a table reference on
            // each call.
            return MetadataTableReference.fromObjectId(params.metadataRef.get());
        }
    }
}
