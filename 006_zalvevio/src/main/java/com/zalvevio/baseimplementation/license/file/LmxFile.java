package com.zalvevio.baseimplementation.license.file;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * An LMX file.
 *
 *
 */
public class LmxFile {
    /*
     * The logger to use.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LmxFile");

    /**
     * The path of the file.
     */
    private final String path;

    /**
     * The file name.
     */
    private final String fileName;

    /**
     * The features.
     */
    private final Map<String, LmxFileFeature> features;

    /**
     * Register if one of the features is an evaluation.
     */
    private boolean evaluation = false;

    /**
     * Register if one of the features is an extended evaluation.
     */
    private boolean extendedEvaluation = false;

    /**
     * Create a new LMX file.
     *
     * @param f the file to read from.
     *
     * @throws IOException if the file cannot be read.
     */
    public LmxFile(final File f) throws IOException {
        // The absolute path is kept so that getPath and toString name the file independently of
        // the working directory.
        path = f.getAbsolutePath();
        fileName = f.getName();

        features = new HashMap<String, LmxFileFeature>();

        // FileReader decodes with the platform default charset. The reader is closed only after
        // the whole file has been read.
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String line;
        while ((line = reader.readLine()) != null) {
            // Any line containing "FEATURE" anywhere opens a feature block. The name is the rest
            // of the line after the first space. With no space, indexOf gives -1, so the whole
            // line becomes the name.
            if (line.indexOf("FEATURE") != -1) {
                String featureName = line.substring(line.indexOf(" ") + 1);
                LmxFileFeature feature = new LmxFileFeature(featureName);
                // Reads the block body up to a line that trims to "}" or to the end of the file.
                // The outer loop then resumes after it.
                while ((line = reader.readLine()) != null) {
                    String content = line.trim();
                    if (content.equals("}")) {
                        break;
                    }
                    // Values are expected as "KEY = value". Starting two characters past "=" skips
                    // the "=" and one space, so "VENDOR = x" gives "x".
                    if (content.indexOf("VENDOR") != -1) {
                        feature.setVendor(content.substring(content.indexOf("=") + 2));
                    }
                    if (content.indexOf("VERSION") != -1) {
                        String version = content.substring(content.indexOf("=") + 2);
                        try {
                            // The version is split at the first dot, so "2.5" gives major 2 and
                            // minor 5. With no dot, parsing throws and is only logged, and both
                            // stay 0. With "1.x", major is already 1 when the minor parse fails.
                            feature.setMajorVersion(Integer.parseInt(version.substring(0, version.indexOf("."))));
                            feature.setMinorVersion(Integer.parseInt(version.substring(version.indexOf(".") + 1,
                                    version.length())));
                        } catch (Exception e) {
                            LOGGER.error("", e);
                        }
                    }
                    // END is matched only as a prefix, while the other keys match anywhere in the
                    // line. The checks are not exclusive, so one line can feed several fields.
                    if (content.startsWith("END")) {
                        String expireDate = content.substring(content.indexOf("=") + 2);
                        try {
                            // DateFormat.parse(String) reads from the start and may ignore
                            // trailing text after the date.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            Date endDate = format.parse(expireDate);
                            feature.setEnd(endDate);
                        } catch (Exception e) {
                            LOGGER.error("", e);
                        }
                    }
                    // Continuation lines are consumed from the same reader, so this loop never
                    // sees them.
                    if (content.indexOf("LICENSEE") != -1) {
                        feature.setLicensee(getFieldValue(content, reader));
                    }
                    if (content.indexOf("COMMENT") != -1) {
                        feature.setComment(getFieldValue(content, reader));
                    }

                }

                // The file flags only accumulate and are never reset by a later feature.
                if (feature.isEvaluation()) {
                    evaluation = true;
                }

                if (feature.isExtendedEvaluation()) {
                    extendedEvaluation = true;
                }

                // A repeated feature name replaces the earlier entry, but flags already set from
                // that entry remain.
                features.put(featureName, feature);
            }
        }
        reader.close();
    }

    /**
     * Extract the quoted field value from a line, following continuation lines ending with a backslash.
     *
     * @param content The line holding the field.
     * @param reader the reader for the file.
     *
     * @return The actual value.
     */
    private String getFieldValue(final String content, final BufferedReader reader) {
        try {
            String field = "";

            // Takes the text between the first and last double quote, so `COMMENT = "a|b"` gives
            // a|b. A line with no quote throws inside substring and yields "".
            field = content.substring(content.indexOf("\"") + 1, content.lastIndexOf("\""));

            // Continuation requires a backslash as the very last character. Continuation lines are
            // not trimmed, so trailing spaces end the value.
            if (!content.endsWith("\\")) {
                return field;
            } else {
                // Recurses once per continuation line. A failure on a continuation line, including
                // end of file, adds "" and keeps the text gathered so far.
                return field + getFieldValue(reader.readLine(), reader);
            }
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Get the path of the file.
     *
     * @return The path.
     */
    public String getPath() {
        return path;
    }


    /**
     * Get the name of the file.
     *
     * @return the name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get a feature of this file.
     *
     * @param featureName the feature to get.
     *
     * @return the feature.
     */
    public LmxFileFeature getFeature(final String featureName) {
        return features.get(featureName);
    }

    /**
     * Check if a feature is available.
     *
     *
     * @param featureName to check for.
     *
     * @return <code>true</code> if the feature is available.
     */
    public boolean containsFeature(final String featureName) {
        return features.containsKey(featureName);
    }


    /**
     * Get the features for this file.
     *
     * @return the features.
     */
    public Collection<LmxFileFeature> getFeatures() {
        // This is a view backed by the map, not a copy.
        return features.values();
    }

    /**
     * Register if the file contains an evaluation feature.
     * @return <code>true</code> if the file contains an evaluation feature.
     */
    public boolean isEvaluation() {
        return evaluation;
    }

    /**
     * Register if the file contains an extended evaluation feature.
     * @return <code>true</code> if the file contains an extended evaluation feature.
     */
    public boolean isExtendedEvaluation() {
        return extendedEvaluation;
    }

    /**
     * @return The path.
     */
    @Override
    public String toString() {
        return path;
    }
}
