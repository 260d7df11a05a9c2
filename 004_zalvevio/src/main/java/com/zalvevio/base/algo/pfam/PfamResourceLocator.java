/*
 * Finds the newest Pfam database release by reading YAML resource descriptions from a remote HTTP
 * location. resourceLocation builds that location with a parser that maps each YAML stream to a
 * PfamDatabaseResource with its defaults filled. latestResource retrieves every description and
 * rejects the result on any connection or parse error or when it is empty. It then returns the
 * description with the highest version.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.download.configuration.ConfigurationLocation;
import com.zalvevio.api.clc.download.configuration.ConfigurationParser;
import com.zalvevio.api.clc.download.configuration.RemoteHttpConfigurationLocation;
import com.zalvevio.api.clc.download.configuration.YamlTools;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PfamResourceLocator
{
    public static ConfigurationLocation<PfamDatabaseResource> resourceLocation(String baseUrl)
    {
        // The parser ignores baseDir and source and reads only the stream.
        @SuppressWarnings("unchecked")
        final ConfigurationParser<PfamDatabaseResource> parser = (stream, baseDir, source) -> parseResource(stream);

        final String fileName = "1";
        final String location = baseUrl + "/" + fileName;
        return new RemoteHttpConfigurationLocation<>(parser, location, ".yaml");
    }

    private static PfamDatabaseResource newestResource(Collection<PfamDatabaseResource> resources)
    {
        // retrieveValidated guarantees a non-empty list, so Collections.max is never called on
        // empty input here.
        return Collections.max(resources, Comparator.comparing(PfamDatabaseResource::getVersion));
    }

    public static PfamDatabaseResource latestResource() throws AlgoException
    {
        final ConfigurationLocation<PfamDatabaseResource> location = resourceLocation(resourcesBaseUrl);
        final List<PfamDatabaseResource> resources = retrieveValidated(location, "Error downloading Pfam database information");

        return newestResource(resources);
    }

    private static <T> List<T> retrieveValidated(ConfigurationLocation<T> location, String errorMessage) throws AlgoException
    {
        // The message must not end in a period because each error below appends ". " and the
        // details itself, giving for example "Error downloading Pfam database information. "
        // followed by the connection errors.
        assert !Null.isEmpty(errorMessage) && !errorMessage.trim().endsWith(".");

        final List<T> configurations;
        try {
            configurations = location.retrieve();
        } catch (RuntimeException e) {
            // A runtime failure during retrieval is reported as a warning together with any
            // connection errors the location recorded.
            throw new AlgoWarningException(errorMessage + ". " + IterableTools.toString(location.getConnectionErrors(), ", "), e);
        }
        // Connection problems are raised as warnings, while unreadable files and an empty result
        // are raised as plain AlgoException.
        if (!location.getConnectionErrors().isEmpty()) {
            throw new AlgoWarningException(errorMessage + ". " + IterableTools.toString(location.getConnectionErrors(), ", "));
        }
        if (!location.getParseErrors().isEmpty()) {
            throw new AlgoException(errorMessage + ". The following files could not be read - please check your log for further information: " + IterableTools.toString(location.getParseErrors(), ", "));
        }
        if (Null.isEmpty(configurations)) {
            throw new AlgoException(errorMessage + ". The location did not contain any data.");
        }
        return configurations;
    }

    private static PfamDatabaseResource parseResource(InputStream inputStream)
    {
        final PfamDatabaseResource resource = YamlTools.parse(inputStream, PfamDatabaseResource.class);
        // Applied to each parsed resource before newestResource compares versions.
        resource.fillDefaults();
        return resource;
    }

    private PfamResourceLocator()
    {
    }
    
    /**
     * Non-final and package-visible, so code in this package can change the lookup base before
     * latestResource reads it.
     */
    static String resourcesBaseUrl = "https://plugins.example/pfamresources";
}
