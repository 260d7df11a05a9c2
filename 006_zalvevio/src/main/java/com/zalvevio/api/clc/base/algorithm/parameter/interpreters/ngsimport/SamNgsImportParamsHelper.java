/*
 * Builds and manages the four import keys used by the SAM/BAM import parameters: input files,
 * reference sequences, a download-references flag and a save-references flag. An owning
 * interpreter constructs the helper with its import group, then calls addKeysFirst to put these
 * keys into its own container. The remaining methods convert between the keys' stored ClcUrlBean
 * values and files or ClcObjects through the shared ParameterFactory.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class SamNgsImportParamsHelper
{
    /**
     * Obtained once when the class loads and used for every URL conversion below.
     */
    protected final static ParameterFactory PARAMETER_FACTORY = ParameterFactoryManager.getParameterFactory();
    public static final String SELECTED_FILES_KEY = "selectedFiles";
    public static final String SELECTED_FILES_LABEL = "Select files";

    public final FileKey importFiles;
    public final ClcObjectKey references;
    public final BooleanKey downloadReferences;
    public final BooleanKey saveReferences;

	public SamNgsImportParamsHelper(AlgoParametersInterpreter owner, ParameterGroup importGroup)
	{
        // Marked mandatory, with option key f.
        importFiles = Keys.newFileKey(owner, SELECTED_FILES_KEY)
            .withOptionKey("f")
            .inGroup(importGroup)
            .describedAs("Select the files to import")
            .labelled(SELECTED_FILES_LABEL)
            .mandatory()
        .done();

        // Defaults to null; getReferenceSequences skips null entries when reading the values back.
        references  = Keys.newClcObjectKey(owner, "references")
            .withOptionKey("references")
            .inGroup(importGroup)
            .describedAs("References")
            .labelled("References")
            .defaultsToNull()
        .done();

        downloadReferences  = Keys.newBooleanKey(owner, "downloadReferences")
            .withOptionKey("download-references")
            .inGroup(importGroup)
            .describedAs("Download references")
            .labelled("Download references")
            .defaultsTo(false)
        .done();

        // Unlike the other three keys, this one goes in the shared output-options group instead of
        // the import group.
        saveReferences  = Keys.newBooleanKey(owner, "saveReferences")
            .withOptionKey("save-references")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .describedAs("Save references")
            .labelled("Save references")
            .defaultsTo(false)
        .done();
	}

    public List<? extends Key<?>> getKeys()
    {
        // Fixed order: files, references, download, save. List.of gives an immutable list.
        return List.of(importFiles, references, downloadReferences, saveReferences);
    }

    public void addKeysFirst(KeyContainer target)
    {
        final List<? extends Key<?>> keys = getKeys();
        // The container takes an array, so the list is copied into a raw Key array of the same
        // size.
        target.addKeysFirst(keys.toArray(new Key[keys.size()]));
    }

    /**
     * A URL that the factory cannot turn into a file is logged as a warning and skipped, so for
     * three stored URLs with one invalid the result holds two files.
     */
    public List<File> getImportObjects(Logger logger)
    {
        final List<ClcUrlBean> values = importFiles.getAll();
        List<File> files = new ArrayList<>();
        for(ClcUrlBean clcUrlBean : values) {
            try {
                files.add(PARAMETER_FACTORY.getFileFromUrl(clcUrlBean));
            } catch (InvalidClcUrlException e) {
                logger.warn("", e);
            }
        }
        return files;
    }

    public void setImportObjects(List<ClcUrlBean> importUrls)
    {
        importFiles.putAll(importUrls);
    }

    /**
     * Each file becomes a URL marked local or not according to isLocal, and the converted list is
     * stored with a single putAll call.
     */
    public void setImportObjects(List<File> importFileObjects, boolean isLocal)
    {
        List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>();
        for(File file : importFileObjects) {
            ClcUrlBean url = PARAMETER_FACTORY.createClcUrl(file, isLocal);
            urls.add(url);
        }
        importFiles.putAll(urls);
    }

    public void setReferences(ClcObject[] objects)
    {
        List<ClcUrlBean> urls = new ArrayList<>();
        // A null array stores an empty list instead of throwing.
        if(objects != null) {
            for (ClcObject clcObject : objects) {
                urls.add(PARAMETER_FACTORY.createClcUrl(clcObject));
            }
        }
        references.putAll(urls);
    }

    /**
     * Null URLs are skipped. Unlike getImportObjects, a URL that cannot be resolved or fails
     * authentication aborts the whole call, and the exception is rethrown as a
     * PersistenceException with the original as its cause.
     */
    public List<ClcObject> getReferenceSequences(ApplicationContext applicationContext) throws PersistenceException
    {
        try {
            final List<ClcUrlBean> list = references.getAll();
            List<ClcObject> refs = new ArrayList<ClcObject>();
            for (Iterator<ClcUrlBean> iterator = list.iterator(); iterator.hasNext(); ) {
                ClcUrlBean url = iterator.next();
                if(url != null) {
                    refs.add(PARAMETER_FACTORY.getClcObjectFromUrl(url, applicationContext));
                }
            }
            return refs;
        } catch (AuthenticationFailureException authenticationFailure) {
            throw new PersistenceException(authenticationFailure);
        } catch (InvalidClcUrlException invalidUrl) {
            throw new PersistenceException(invalidUrl);
        }
    }
}
