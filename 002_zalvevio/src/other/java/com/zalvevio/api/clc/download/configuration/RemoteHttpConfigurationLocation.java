package com.zalvevio.api.clc.download.configuration;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.util.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;

public class RemoteHttpConfigurationLocation<T> extends AbstractConfigurationLocation<T> {

    private final static String INDEX_FILE = "/index";
    private final static Logger LOGGER = ClcLogger.GenomicsGateway;
    private final String suffix;

    /**
     * A configuration location that can retrieve configuration files from a path served by an HTTP server. The path
     * should point at the folder containing a file with name "index" which is expected to contain a line for each
     * configuration entry. Each line, with the suffix appended, names a file in the same folder that is parsed with
     * the ConfigurationParser provided for this configuration location.
     *
     * @param parser a configuration parser specialized to understand individual files only
     * @param configPath location of the "index" file
     * @param fileSuffix the suffix of the individual files e.g. ".yaml"
     */
    public RemoteHttpConfigurationLocation(final ConfigurationParser<T> parser, final String configPath, final String fileSuffix) {
        super(parser, configPath);
        this.suffix = fileSuffix;
    }

    @Override
    protected void retrieveFromPath(String configPath) {
        BufferedReader br = null;
        try {
            // configPath must not end in '/' because INDEX_FILE supplies one. A base ".../cfg"
            // reads ".../cfg/index".
            final URL index = new URL(configPath + INDEX_FILE);
            br = new BufferedReader(new InputStreamReader(index.openStream()));
            String line = null;
            // Every index line, blank ones included, names a file: base + "/" + line + suffix.
            // Line "human" with ".yaml" gives ".../cfg/human.yaml".
            while ((line = br.readLine()) != null) {
                readRemoteOrganism(configPath, line);
            }

        } catch (IOException ex) {
            connectionErrors.add("Please check your network connection and proxy settings.");
            LOGGER.warn("Failed to retrieve configuration location: " + ex.getMessage());
            throw new RuntimeException(ex);
        } finally {
            IOUtil.silentClose(br);
        }
    }

    /**
     * Records each failed file as its URL paired with the exception message.
     */
    @Override protected void parseExceptionOccurred(String msg, Exception e, final List<DoubleString> errors) {
        LOGGER.error("Could not read " + msg, e);
        errors.add(DoubleString.with(msg, e.getMessage()));
    }

    /**
     * The stream is closed here after parsing, whether or not it succeeded.
     */
    private void readRemoteOrganism(final String configPath, final String line)
            throws IOException, MalformedURLException {
        final String urlDescr = configPath + "/" + line + suffix;
        InputStream inputStream = null;
        try {
            inputStream = new URL(urlDescr).openStream();
            parseEntry(inputStream, urlDescr, ConfigurationSource.http);
        } finally {
            IOUtil.silentClose(inputStream);
        }
    }
}
