/*
 * Holds the import parameters shared by every NGS import format: the mandatory list of files to
 * import, and options to discard read names or quality scores. Two hidden keys cover binary
 * transfer and a metadata row. Every key is registered in one KeyContainer, which backs
 * getKeyObjects, the key-name sets and setToDefault; subclasses add their own keys to that
 * container after this constructor returns. File selections are stored as URL beans and converted
 * to and from File objects on access.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key.MetadataKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key.MetadataRowKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A general interpreter for NGS import parameters.
 */
public class NgsImportParamsInterpreter extends AlgoParametersInterpreter {

    public static final String SELECTED_FILES_KEY = "selectedFiles";
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, NgsImportParamsInterpreter.class);

    /**
     * Single registry for the keys of this object and its subclasses; a key not added here is
     * missing from getKeyObjects and is not reset by setToDefault.
     */
    protected final KeyContainer keys = new KeyContainer();

    /**
     * Protected so subclasses can hang their own option groups under it.
     */
    protected final ParameterGroup topGroup = ParameterGroup.topLevel("ngs-import-algo-group", "Parameters");
    private final ParameterGroup generalOptionsGroup = ParameterGroup.childOf(topGroup, "General options");

    public static final String DISCARD_QUAL_SCORES_DESCRIPTION = "Quality scores can take up a lot of disk space. Select this option to discard the quality scores during import.";
    public static final String DISCARD_NAMES_DESCRIPTION = "The names of the reads can take up a lot of disk space. Select this option to discard the read names during import.";

    public final BooleanKey discardSequenceNames = Keys.newBooleanKey(this, "discardSequenceNames").
            withOptionKey("discard-seq-names").
            defaultsTo(false).labelled("Discard read names").
            describedAs(DISCARD_NAMES_DESCRIPTION).
            inGroup(generalOptionsGroup).done();
    public final BooleanKey discardQualityScores = Keys.newBooleanKey(this, "discardQualityScores").
            withOptionKey("discard-quality-scores").
            defaultsTo(false).labelled("Discard quality scores").
            describedAs(DISCARD_QUAL_SCORES_DESCRIPTION).
            inGroup(generalOptionsGroup).done();

    /**
     * Built in the constructor, not as a field initializer, because its filter depends on a
     * constructor argument.
     */
    public final FileKey importObjectRefs;

    public final BooleanKey transferBinaries = Keys.newBooleanKey(this, "transferBinaries").
        withOptionKey("transfer-binaries").
        defaultsTo(false).labelled("Transfer binaries to server").
        describedAs("Transfer binaries to server").
        inGroup(ParameterGroup.HIDDEN).done();

    public final MetadataRowKey metadataAssociationRow = MetadataKeys.newMetadataRowKey(this, "metadata-association-row").
            optional().
            inGroup(ParameterGroup.HIDDEN).
            done();

    public NgsImportParamsInterpreter(AlgoParameters p)
    {
        // A null filter leaves the file key without any file filter.
        this(p, null);
    }

    public NgsImportParamsInterpreter(AlgoParameters p, ClcFileFilter f)
    {
        super(p);

        final FileKeyBuilder importObjectBuilder =  Keys.newFileKey(this, SELECTED_FILES_KEY).
                withOptionKey("f").
                labelled("Select files").
                mandatory().
                describedAs("Select the files to import").
                inGroup(generalOptionsGroup);

        if(f != null) {
            importObjectBuilder.filter(f);
        }

        importObjectRefs = importObjectBuilder.done();

        // importObjectRefs must be assigned before this call. The other field keys already exist,
        // because field initializers run before the constructor body.
        keys.addKeys(
                importObjectRefs, discardSequenceNames, discardQualityScores, transferBinaries,
                metadataAssociationRow
        );
    }

    /**
     * Final, so every subclass exposes exactly the contents of the shared container.
     */
    @Override
    public final Collection<Key<?>> getKeyObjects()
    {
        return keys.getKeys();
    }

    /**
     * Converts each stored reference to a File. A reference that throws InvalidClcUrlException is
     * logged as a warning and skipped, so the result can be shorter than the stored list.
     */
    public List<File> getImportObjects()
    {
        List<File> ret = new ArrayList<>();
        List<ClcUrlBean> objects = importObjectRefs.getAll();

        for (ClcUrlBean ref : objects)
        {
            try
            {
                ret.add(pf.getFileFromUrl(ref));
            }
            catch (InvalidClcUrlException e)
            {
                LOGGER.warn("", e);
            }
        }

        return ret;
    }

    public void setImportObjects(List<ClcUrlBean> importObjects)
    {
        importObjectRefs.putAll(importObjects);
    }

    /**
     * Converts each file with the given relative flag, then stores the whole list in one putAll
     * call.
     */
    public void setImportObjects(List<File> importObjects, boolean relative)
    {
        final List<ClcUrlBean> link = new ArrayList<>();

        for (File file : importObjects)
        {
            link.add(pf.createClcUrl(file, relative));
        }

        importObjectRefs.putAll(link);

    }


    public Set<String> getKeys()
    {
        return keys.getKeySet();
    }


    /**
     * Copies into a LinkedHashSet, which keeps the container's iteration order and leaves the set
     * from getKeys untouched by the removal. The local variable shadows the keys field.
     */
    public Set<String> getKeysForImportSelectStep() {
        Set<String> keys = new LinkedHashSet<>(getKeys());

        // The binary transfer key is left out of the import select step
        keys.remove(transferBinaries.getKey());

        return keys;
    }

    public Set<String> getKeysForHistory()
    {
        // Only the two discard options are reported for history; the file selection and the hidden
        // keys are left out.
        return CreateSet.of(discardSequenceNames.getKey(), discardQualityScores.getKey());
    }

    public String getClassKey()
    {
        return "NgsImportParamsInterpreter";
    }

    @Override
    public void setToDefault()
    {
        // Delegates to the container, so only registered keys are reset, including those added by
        // subclasses.
        keys.setToDefault();
    }

}
