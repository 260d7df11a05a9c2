package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.clc.download.Source;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Pfam database release as a YAML resource file describes it: its name, its version and the
 * sources its files are downloaded from.
 */
public class PfamDatabaseResource {

    private static final String DEFAULT_NAME = "Pfam";

    private String name;
    private double version;
    private List<Source> sources;

    public PfamDatabaseResource() {
    }

    /**
     * The version as shown to the user; Locale.ROOT keeps '.' as the separator, so 35 gives "35.0".
     */
    public static String formatVersion(double version) {
        return new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(version);
    }

    /**
     * The name of a database of the given name and version, such as "Pfam 35.0".
     */
    public static String formatDescription(String name, double version) {
        return name + " " + formatVersion(version);
    }

    /**
     * Sets what the YAML file left out: the name and an empty source list.
     */
    public void fillDefaults() {
        if (name == null || name.trim().isEmpty()) {
            name = DEFAULT_NAME;
        }
        if (sources == null) {
            sources = new ArrayList<>();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }
}
