/*
 * Holds the base parameter interpreter for sequencing-read import. It declares the general keys:
 * discard read names, discard quality scores, the mandatory input file key, a hidden transfer flag
 * and a hidden optional metadata row. It registers them in a KeyContainer that subclasses extend
 * with their own keys. getKeyObjects, getKeys and setToDefault all work through that container.
 * Input files are stored as ClcUrlBean values and converted to and from File objects in the
 * import-object methods. Validation and enabling reach the framework through createKeyChecker,
 * whose checker calls back into validate and the overridable isEnabled.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key.MetadataKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key.MetadataRowKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class NgsImportParamsInterpreter extends AlgoParametersInterpreter
{
	public static final String SELECTED_FILES_KEY = "selectedFiles";
	
	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Algo, NgsImportParamsInterpreter.class );
	
	/**
	 * Shared by every subclass. A subclass's key fields are initialized only after this
	 * constructor returns, so each subclass must add its keys here in its own constructor.
	 */
	protected final KeyContainer keys = new KeyContainer();

	/**
	 * Protected so subclasses can hang their own child groups, such as Ion Torrent or PacBio
	 * options, under the same top-level group.
	 */
	protected final ParameterGroup topGroup = ParameterGroup.topLevel( "ngs-import-algo-group", "Parameters" );
	
	private final ParameterGroup generalOptionsGroup = ParameterGroup.childOf( topGroup, "General options" );

	public static final String MERGE_LANES_LABEL = "Join reads from different lanes";
	public static final String MERGE_LANES_DESCRIPTION = "Files originating from the same sample, but different lanes on the instrument, will be joined on import";

	public static final String DISCARD_QUAL_SCORES_DESCRIPTION = "Quality scores can take up a lot of disk space. Select this option to discard the quality scores during import.";
	public static final String DISCARD_NAMES_DESCRIPTION = "The names of the reads can take up a lot of disk space. Select this option to discard the read names during import.";

	// -----------------------------------------------------------------------
	// MOST COMMON PARAMETERS - for all import algorithms
	// -----------------------------------------------------------------------

	public final BooleanKey discardSequenceNames = Keys.newBooleanKey( this, "discardSequenceNames" )
		.withOptionKey( "discard-seq-names" )
		.defaultsTo( false )
		.labelled( "Discard read names" )
		.describedAs( DISCARD_NAMES_DESCRIPTION )
		.inGroup( generalOptionsGroup )
		.done();

	public final BooleanKey discardQualityScores = Keys.newBooleanKey( this, "discardQualityScores" )
		.withOptionKey( "discard-quality-scores" )
		.defaultsTo( false )
		.labelled( "Discard quality scores" )
		.describedAs( DISCARD_QUAL_SCORES_DESCRIPTION )
		.inGroup( generalOptionsGroup )
		.done();
	
	// The bean key with selected files to import
	public final FileKey importObjectRefs;
	
	public final BooleanKey transferBinaries = Keys.newBooleanKey( this, "transferBinaries" )
		.withOptionKey( "transfer-binaries" )
		.defaultsTo( false )
		.labelled("Transfer binaries to server")
		.describedAs("Transfer binaries to server")
		.inGroup( ParameterGroup.HIDDEN )
		.done();

	// Hidden, optional key holding the associated metadata row
	public final MetadataRowKey metadataAssociationRow = MetadataKeys.newMetadataRowKey( this, "metadata-association-row" )
		.optional()
		.inGroup(ParameterGroup.HIDDEN)
		.done();
	
	
	// -----------------------------------------------------------------------
	// CONSTRUCTION and INITIALIZATION
	// -----------------------------------------------------------------------

	public NgsImportParamsInterpreter( AlgoParameters algoParameters )
	{
		// Passing a null filter means no filter is set on the input file key.
		this(algoParameters,null);
	}

	/**
	 * Construct with a file filter which is given to the input key
	 *
	 * @param algoParameters Algorithm parameters
	 * @param fileFilter Filter to apply, or null for none
	 */
	public NgsImportParamsInterpreter( AlgoParameters algoParameters, ClcFileFilter fileFilter )
	{
		super( algoParameters );
		// Built in the constructor rather than as a field initializer because the optional filter
		// comes from a constructor argument. By this point, super() has returned and this class's
		// field initializers have run, so the other keys exist.
		FileKeyBuilder importObjectRefsBuilder = Keys.newFileKey( this, SELECTED_FILES_KEY )
			.withOptionKey( "f" )
			.labelled( "Select files" )
			.mandatory()
			.describedAs( "Select the files to import" )
			.inGroup( generalOptionsGroup );
		// A null filter leaves the builder without a filter, because filter is never called.
		if(fileFilter != null) {
			importObjectRefsBuilder.filter(fileFilter);
		}
		importObjectRefs = importObjectRefsBuilder.done();
		// Registers the input key together with the four keys declared as fields. Subclasses then
		// append their own keys to the same container.
		keys.addKeys(importObjectRefs, discardSequenceNames, discardQualityScores, transferBinaries, metadataAssociationRow);
	}
	
	// -----------------------------------------------------------------------
	// KEY MANIPULATING
	// -----------------------------------------------------------------------

	@Override
	public final Collection<Key<?>> getKeyObjects()
	{
		// Final, so every subclass reports exactly what was added to the container.
		return keys.getKeys();
	}

	// -----------------------------------------------------------------------
	// USE
	// -----------------------------------------------------------------------

	
	public List<File> getImportObjects()
	{
		// Each stored bean is converted separately, so one bad URL does not stop the rest.
		List<ClcUrlBean> values = importObjectRefs.getAll();
		
		List<File> files = new ArrayList<File>();
		for (ClcUrlBean urlBean : values) {
			
			try {
				File file = pf.getFileFromUrl(urlBean);
				files.add(file);					
			} catch (InvalidClcUrlException e) {
				// An InvalidClcUrlException is logged with an empty message and that bean is
				// skipped. For example, three stored beans with one invalid yield a list of two
				// files.
				LOGGER.warn("",e);
			}
			
		}
		return files;
	}
		
	public void setImportObjects(List<ClcUrlBean> importUrls)
	{
			importObjectRefs.putAll(importUrls);
	}
	
	public void setImportObjects(List<File> importFileObjects, boolean isLocal)
	{

		List<ClcUrlBean> l = new ArrayList<ClcUrlBean>();
		for (File file : importFileObjects) {
			// The same isLocal flag is applied to every file in the list.
			ClcUrlBean createClcUrl = pf.createClcUrl(file, isLocal);
			l.add(createClcUrl);
		}
		
		importObjectRefs.putAll(l);
	}

	public Set<String> getKeys()
	{
		return this.keys.getKeySet();
	}
	
	public String getClassKey()
	{
		// Returns "NgsImportParamsInterpreter". Subclasses override this to return their own key,
		// for example "PacBioNgsImportParams".
		return NgsImportParamsInterpreter.class.getSimpleName();
	}

	@Override
	public void setToDefault()
	{
		keys.setToDefault();
	}

	// -----------------------------------------------------------------------
	// ENABLING / VALIDATING
	// -----------------------------------------------------------------------

	protected boolean isEnabled(Key<?> key)
	{
		// Enables every key by default. Subclasses override this to make keys depend on other
		// keys' values.
		return true;
	}

	/**
	 * Creates a key checker which delegates validation and enabling to this interpreter
	 * 
	 * @param applicationContext
	 * @return
	 */
	@Override
	public final KeyChecker createKeyChecker( final ApplicationContext applicationContext )
	{
		// The checker ignores the keys and input arguments it receives and delegates both checks
		// to this interpreter. The applicationContext argument is captured for validation.
		return new CachingKeyChecker(getAlgoParameters()) {

			@Override
			public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
				// Validates the whole interpreter, not just the passed key collection.
				NgsImportParamsInterpreter.this.validate( handler, applicationContext, activity );
			}

			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity)
					throws InterruptedException {
				// Dispatches dynamically, so an isEnabled override in a subclass decides here.
				return NgsImportParamsInterpreter.this.isEnabled(key);
			}		
			
		};
			
	}

}
