/*
 * Reads an annotation file once and then serves features by sequence name. Callers call read
 * first, with a name filter and an activity for progress, and afterwards query features,
 * chromosome names and their count.
 */
package com.zalvevio.progene.base.algo.annotate.gff;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Set;

/**
 * Interface defining basic access methods for reading a file.
 */
public interface AnnotationFileReader {

    public static final int UNDO_LIMIT = 10000000;


    public void read(File file, Filter<String> seqnameFilter, Activity activity) throws IOException, ParseException, InterruptedException;

    /**
     * Returns the features stored for one sequence name.
     */
    public List<Feature> getFeatures(String sequenceName);

    public Set<String> getChromosomes();

    int getNumberOfChromosomes();

}
