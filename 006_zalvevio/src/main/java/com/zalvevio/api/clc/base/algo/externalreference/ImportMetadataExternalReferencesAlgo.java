/*
 * Runs as an algorithm that takes no input objects and imports a list of CLC files, linking each
 * imported object to a metadata table row and posting it as an output. calculate reads its
 * settings through the parameters interpreter and wraps them in an adapter the importer
 * understands. It also passes a callback that forwards each imported object, with its relative
 * path, to the output handler. Importer failures are turned into AlgoException.
 */
package com.zalvevio.api.clc.base.algo.externalreference;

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
 * Minimum and maximum thread counts of one mean the algorithm runs on a single thread.
 */
@NonExclusive(
	minThreads = 1,
	maxThreads = 1
)
public class ImportMetadataExternalReferencesAlgo extends Algo implements NoInputAlgo, HideAlgoFromCommandLineTools {
	/**
	 * Returned by getClassKey as the algorithm's identifier.
	 */
	private static final String ID = "import_metadata_external_references";
	public static final double VERSION = 1.0;
	public static long algoVersionUID = 8662524377449230680L;

	public ImportMetadataExternalReferencesAlgo(ApplicationContext ctx) {
		super(ctx);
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
	protected ImportMetadataExternalReferencesParameters getInterpreter(AlgoParameters parameters) {
		return new ImportMetadataExternalReferencesParameters(parameters);
	}

	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);

		// Any input object is reported as a problem, because everything the import needs comes
		// from the parameters.
		if (this.getInputObjectsIteratorProvider().size() != 0) {
			problems.put("No input allowed");
		}
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor exec) throws AlgoException, InterruptedException {
		Activity activity = this.getActivity();

		// A new interpreter is created over the current parameters, and the adapter below reads
		// its values from it.
		ImportMetadataExternalReferencesParameters p = this.getInterpreter(this.getParameters());
		MetadataExternalReferencesImporter.Parameters parameters = new ImportMetadataExternalReferencesParametersAsImporterParameters(p);
		MetadataExternalReferencesImporter.Callback callback = new ImportMetadataExternalReferencesAlgoCallback(handler);
		
		MetadataExternalReferencesImporter importer = new MetadataExternalReferencesImporter(this.getApplicationContext());
		// Only ImporterException is converted; an IllegalStateException from mismatched list
		// lengths or from an unexpected import result passes through unchanged.
		try {
			importer.importExternalReferences(parameters, callback, activity);
		} catch (MetadataExternalReferencesImporter.ImporterException e) {
			throw new AlgoException(e.getMessage(), e);
		}
	}
	
	/**
	 * Adapts the interpreter's keys to the importer's Parameters interface; each getter reads its
	 * key when called rather than copying values up front.
	 */
	private static class ImportMetadataExternalReferencesParametersAsImporterParameters implements MetadataExternalReferencesImporter.Parameters {
        
        private final ImportMetadataExternalReferencesParameters p;

        public ImportMetadataExternalReferencesParametersAsImporterParameters(
                ImportMetadataExternalReferencesParameters p) {
            this.p = p;
        }
        
        @Override
        public List<File> getFiles() {
            return p.externalObjects.getFiles();
        }

        @Override
        public List<Long> getRowIds() {
            return p.externalObjectMetadataRowIds.getAll();
        }

        @Override
        public List<String> getRoles() {
            return p.externalObjectMetadataRoles.getAll();
        }

        @Override
        public List<String> getPaths() {
            return p.externalObjectRelativePaths.getAll();
        }

        @Override
        public MetadataTableReference getMetadataTableReference() {
            // The metadata-ref string is treated as an object id and turned into the table
            // reference.
            return MetadataTableReference.fromObjectId(p.metadataRef.get());
        }
        
    }

	/**
	 * Non-static so that it can name the enclosing algorithm as the producer of each posted
	 * output.
	 */
	private class ImportMetadataExternalReferencesAlgoCallback implements MetadataExternalReferencesImporter.Callback {
        
	    private final OutputHandler handler;

        public ImportMetadataExternalReferencesAlgoCallback(OutputHandler handler) {
            this.handler = handler;
        }

        @Override
        public void importedObject(MetadataExternalReferencesImporter.ImportedObject importedObject)
                throws AlgoException, InterruptedException {
            ClcObject object = importedObject.getObject();
            Path path = importedObject.getRelativePath();
            // The relative path from the parameters travels with the object inside its OutputInfo.
            handler.postOutputObjects(object, ImportMetadataExternalReferencesAlgo.this, new OutputInfo(path));
        }
    }
}
