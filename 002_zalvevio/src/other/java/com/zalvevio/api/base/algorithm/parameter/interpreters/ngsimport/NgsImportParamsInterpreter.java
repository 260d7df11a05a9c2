/*
 * Base parameter set for NGS import: each key is a field built with a fluent builder, placed in a
 * display group, and added to a shared KeyContainer in the constructor, and subclasses append
 * their own keys to the same container. getKeyObjects, getKeys and setToDefault all work through
 * that container. Selected files are stored as ClcUrlBean values and converted to and from File
 * through the inherited pf helper. The step and history methods derive key-name subsets for
 * different stages.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key.MetadataKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key.MetadataRowKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key.MetadataRowKeyBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A general extensible super class representing the parameters used by the algorithm importing NGS files from different
 * file formats.
 */
public class NgsImportParamsInterpreter extends AlgoParametersInterpreter
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, NgsImportParamsInterpreter.class);

	/**
	 * Base keys are added in this constructor; subclass key fields are initialised after it
	 * returns and are added in the subclass constructor bodies.
	 */
	protected final KeyContainer keys = new KeyContainer();

	protected final ParameterGroup topGroup = ParameterGroup.topLevel("ngs-import-algo-group", "Parameters");
	private final ParameterGroup generalOptionsGroup = ParameterGroup.childOf(topGroup, "General options");

	public final BooleanKey discardSequenceNames = Keys.newBooleanKey(this, "discardSequenceNames")//
			.withOptionKey("discard-seq-names")//
			.defaultsTo(false)//
			.labelled("Discard sequence names")//
			.describedAs("Discard sequence names")//
			.inGroup(generalOptionsGroup)//
			.done();

	public final BooleanKey discardQualityScores = Keys.newBooleanKey(this, "discardQualityScores")//
			.withOptionKey("discard-quality-scores")//
			.defaultsTo(false)//
			.labelled("Discard quality scores")//
			.describedAs("Discard quality scores")//
			.inGroup(generalOptionsGroup)//
			.done();

	/**
	 * The internal name is "selectedFiles" while the option key is "f"; the key is mandatory, and
	 * getKeysForHistory leaves it out.
	 */
	public final FileKey importObjectRefs = Keys.newFileKey(this, "selectedFiles")//
			.withOptionKey("f")//
			.labelled("Selected files")//
			.mandatory()//
			.describedAs("Selected files")//
			.inGroup(generalOptionsGroup)//
			.done();

	public final BooleanKey transferBinaries = Keys.newBooleanKey(this, "transferBinaries")//
			.withOptionKey("transfer-binaries")//
			.defaultsTo(false)//
			.labelled("Transfer binaries to server")//
			.describedAs("Transfer binaries to server")//
			.inGroup(ParameterGroup.HIDDEN)//
			.done();

	public final MetadataRowKey metadataAssociationRow = MetadataKeys.newMetadataRowKey(this, "metadata-association-row")//
			.optional()//
			.inGroup(ParameterGroup.HIDDEN)//
			.done();

	public NgsImportParamsInterpreter(AlgoParameters algoParameters)
	{
		super(algoParameters);
		keys.addKeys(discardSequenceNames, discardQualityScores, importObjectRefs, transferBinaries,
				metadataAssociationRow);
	}

	/**
	 * Final, so a subclass can expose keys only by registering them with addKeys.
	 */
	@Override
	public final Collection<Key<?>> getKeyObjects()
	{
		return keys.getKeys();
	}

	public List<File> getImportObjects()
	{
		// A URL that cannot be resolved is logged as a warning and skipped, so the result can be
		// shorter than the stored list; order follows the stored order.
		List<ClcUrlBean> all = importObjectRefs.getAll();
		List<File> list = new ArrayList<File>();
		for (ClcUrlBean clcUrl : all)
		{
			try
			{
				list.add(pf.getFileFromUrl(clcUrl));
			} catch (InvalidClcUrlException e)
			{
				LOGGER.warn("", e);
			}
		}
		return list;
	}

	public void setImportObjects(List<ClcUrlBean> files)
	{
		importObjectRefs.putAll(files);
	}

	/**
	 * Each File becomes a URL bean carrying the upload flag, and all are stored in a single putAll
	 * call.
	 */
	public void setImportObjects(List<File> files, boolean uploadBinaries)
	{
		List<ClcUrlBean> all = new ArrayList<ClcUrlBean>();
		for (File f : files)
			all.add(pf.createClcUrl(f, uploadBinaries));
		importObjectRefs.putAll(all);
	}

	public Set<String> getKeys()
	{
		return keys.getKeySet();
	}

	/**
	 * Get the keys which should be presented at the 'import source select' step
	 */
	public Set<String> getKeysForImportSourceSelectStep()
	{
		// Copying into a LinkedHashSet keeps the key order and leaves the container's own set
		// untouched by the add here and the remove below.
		Set<String> result = new LinkedHashSet<String>(getKeys());
		result.add(transferBinaries.getKey());
		return result;
	}

	/**
	 * Get the keys which should be presented at the 'import select' step. This will NOT contain 'transferBinaries'.
	 */
	public Set<String> getKeysForImportSelectStep()
	{
		Set<String> result = new LinkedHashSet<String>(getKeys());
		result.remove(transferBinaries.getKey());
		return result;
	}

	/**
	 * Get the keys which should be included in history. This will NOT contain 'selectedFiles' or 'transferBinaries'.
	 */
	public Set<String> getKeysForHistory()
	{
		// A fixed set of just the two discard flags; keys added by subclasses are not included
		// unless a subclass overrides this.
		return CreateSet.of(discardSequenceNames.getKey(), discardQualityScores.getKey());
	}

	public String getClassKey()
	{
		return "NgsImportParamsInterpreter";
	}

	@Override
	public void setToDefault()
	{
		keys.setToDefault();
	}

}
