/*
 * Turns one channel of an iterate's parameters into a MetadataValueSource. getMetadataValueSource
 * delegates to doGetMetadataValueSource. That method reads the per-channel source types and works
 * out which entry of the matching table, file or embedded list belongs to the channel. It hands
 * that entry to one of three protected loaders, and the result is then checked against the class
 * given at construction. Only table-object loading uses the ApplicationContext held by the
 * instance. Failures surface as IterateMetadataValueSourceLoaderException, except a source type
 * with no case, which gives IllegalArgumentException.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultIterateMetadataValueSourceLoader<T extends MetadataValueSource> implements IterateMetadataValueSourceLoader<T> {

    /**
     * Pass this as the context when no channel should use a table object; it is null, so a
     * table-object channel then fails in checkHasApplicationContext instead of loading.
     */
    public static final ApplicationContext APPLICATION_CONTEXT_EXPECT_NO_TABLE_OBJECTS = null;

    /**
     * Runtime class the loaded source must match; it lets the erased generic T be tested with
     * isInstance and cast safely.
     */
    private final Class<T> expectedClass;
    private final ApplicationContext applicationContext;

    public DefaultIterateMetadataValueSourceLoader(Class<T> expectedClass, ApplicationContext applicationContext) {
        this.expectedClass = expectedClass;
        this.applicationContext = applicationContext;
    }

    @Override
    public T getMetadataValueSource(String iterateName, IterateParameters parameters, int channelIndex) throws IterateMetadataValueSourceLoaderException {
        MetadataValueSource source = doGetMetadataValueSource(iterateName, parameters, channelIndex);
        if(!expectedClass.isInstance(source)) {
            String msg = "Source " + source.getClass().getName() + " is not an instance of " + expectedClass.getName();
            throw new IterateMetadataValueSourceLoaderException(msg);
        }
        T cast = expectedClass.cast(source);
        return cast;
    }

    private MetadataValueSource doGetMetadataValueSource(String iterateName, IterateParameters parameters, int channelIndex) throws IterateMetadataValueSourceLoaderException {
        List<MetadataValueSourceType> metadataSourceTypes = parameters.metadataSourceTypes.getAll();
        // The upper bound is tested first; a negative index passes it and is caught by the next
        // check, still before any list access.
        if(channelIndex >= metadataSourceTypes.size()) {
            String msg = "Expected at least " + (channelIndex+1) + " metadata sources at " + iterateName + ", got " + metadataSourceTypes.size();
            throw new IterateMetadataValueSourceLoaderException(msg);
        }
        if(channelIndex < 0) {
            throw new IterateMetadataValueSourceLoaderException("Got negative channel index " + channelIndex);
        }

        // Each list (table URLs, files, embedded strings) holds only entries for channels of its
        // own type, in channel order, so a channel's position in its list is the count of earlier
        // channels of the same type. Example: types FILE, TABLE_OBJECT, FILE with channelIndex 2
        // count one file and one table before it, so channel 2 reads metadataFile entry 1.
        int metadataTableIndex = 0;
        int metadataFileIndex = 0;
        int metadataEmbeddedIndex = 0;
        for(int i = 0; i < channelIndex; i++) {
            MetadataValueSourceType prevSourceType = metadataSourceTypes.get(i);
            switch(prevSourceType) {
                case TABLE_OBJECT:
                    metadataTableIndex++;
                    break;
                case FILE:
                    metadataFileIndex++;
                    break;
                case EMBEDDED:
                    metadataEmbeddedIndex++;
                    break;
                // Types with no list of their own, such as UPSTREAM, advance no counter.
                default:
                    break;
            }
        }

        MetadataValueSourceType sourceType = metadataSourceTypes.get(channelIndex);
        switch(sourceType) {
            case TABLE_OBJECT: {
                List<ClcUrlBean> tableObjectUrls = parameters.metadataTable.getAll();
                // Each branch uses the same guard: fewer list entries than channels declared with
                // that type ends in a loader exception naming the iterate, not an index error.
                if(metadataTableIndex >= tableObjectUrls.size()) {
                    String msg = "Expected at least " + (metadataTableIndex+1) + " metadata table objects" +
                            "at " + iterateName + ", got " + tableObjectUrls.size();
                    throw new IterateMetadataValueSourceLoaderException(msg);
                }
                ClcUrlBean tableObjectUrl = tableObjectUrls.get(metadataTableIndex);
                return getMetadataValueSourceFromTableObject(tableObjectUrl);
            }
            case FILE: {
                List<ClcUrlBean> metadataFiles = parameters.metadataFile.getAll();
                if(metadataFileIndex >= metadataFiles.size()) {
                    String msg = "Expected at least " + (metadataFileIndex+1) + " metadata files" +
                            "at " + iterateName + ", got " + metadataFiles.size();
                    throw new IterateMetadataValueSourceLoaderException(msg);
                }
                ClcUrlBean metadataFile = metadataFiles.get(metadataFileIndex);
                try {
                    return getMetadataValueSourceFromFile(metadataFile);
                } catch (MetadataValueParseException e) {
                    throw new IterateMetadataValueSourceLoaderException("Failed to load metadata from " + metadataFile, e);
                }
            }
            case EMBEDDED: {
                List<String> metadataEmbedded = parameters.metadataEmbedded.getAll();
                if(metadataEmbeddedIndex >= metadataEmbedded.size()) {
                    String msg = "Expected at least " + (metadataEmbeddedIndex+1) + " embedded metadata strings" +
                            "at " + iterateName + ", got " + metadataEmbedded.size();
                    throw new IterateMetadataValueSourceLoaderException(msg);
                }
                String asString = metadataEmbedded.get(metadataEmbeddedIndex);
                try {
                    return getMetadataValueSourceFromEmbedded(asString);
                } catch (MetadataValueParseException e) {
                    // StringUtils.abbreviate cuts the embedded text to at most 20 characters,
                    // ellipsis included, keeping the message short whatever the string's length.
                    String msg = "Failed to load metadata from embedded " + StringUtils.abbreviate(asString, 20);
                    throw new IterateMetadataValueSourceLoaderException(msg, e);
                }
            }
            case UPSTREAM: {
                // This loader never serves UPSTREAM channels; asking it to is always reported as
                // an error.
                String msg = "Got requested to load metadata from upstream. There should have been connection-based iterate units injected.";
                throw new IterateMetadataValueSourceLoaderException(msg);
            }
        }
        // Reached only for a source type that has no case in the switch above.
        throw new IllegalArgumentException("Unexpected source type " + sourceType);
    }

    protected MetadataValueSource getMetadataValueSourceFromTableObject(ClcUrlBean tableObjectUrl) throws IterateMetadataValueSourceLoaderException {
        // Fails fast when built with APPLICATION_CONTEXT_EXPECT_NO_TABLE_OBJECTS, before the
        // parameter factory is consulted.
        checkHasApplicationContext();
        ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
        ClcObject object;
        try {
            object = parameterFactory.getClcObjectFromUrl(tableObjectUrl, applicationContext);
        } catch (PersistenceException | InvalidClcUrlException | AuthenticationFailureException e) {
            throw new IterateMetadataValueSourceLoaderException("Failed to load metadata table from " + tableObjectUrl, e);
        }
        // Anything that resolves but is not a MetadataTableObject is rejected, including a null
        // result. The message names both the object and its URL.
        if(!(object instanceof MetadataTableObject)) {
            throw new IterateMetadataValueSourceLoaderException("Not a metadata table: " + object + " (" + tableObjectUrl + ")");
        }
        MetadataTableObject tableObject = (MetadataTableObject) object;
        // The same context used to fetch the table is passed on to build the value source.
        MetadataTableAsValueSource tableAsSource = MetadataTableAsValueSource.fromTableObject(applicationContext, tableObject);
        return tableAsSource;
    }

    /**
     * Protected, so subclasses may override how files are read; here the URL goes straight to
     * MetadataFileAsValueSource.
     */
    protected MetadataValueSource getMetadataValueSourceFromFile(ClcUrlBean metadataFile) throws MetadataValueParseException, IterateMetadataValueSourceLoaderException {
        MetadataFileAsValueSource fileAsSource = MetadataFileAsValueSource.fromClcUrl(metadataFile);
        return fileAsSource;
    }

    protected MetadataValueSource getMetadataValueSourceFromEmbedded(String asString) throws MetadataValueParseException, IterateMetadataValueSourceLoaderException {
        MetadataEmbeddedValueSource stringAsSource = MetadataEmbeddedValueSource.getFromString(asString);
        return stringAsSource;
    }

    private void checkHasApplicationContext() throws IterateMetadataValueSourceLoaderException {
        if(applicationContext == null) {
            throw new IterateMetadataValueSourceLoaderException("No application context. " +
                    "Metadata table objects were not expected but got one.");
        }
    }

}
