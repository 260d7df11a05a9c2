/*
 * Stores the settings for a local BLAST run in the wrapped AlgoParameters store, each under its
 * own fixed key: target sequences, program, database directory and database name. Targets are kept
 * as ClcUrlBean values and are turned back into ClcObjects through the application context given
 * at construction. The directory is a file URL and the name a separate string.
 * getBlastDbPathNoExtension joins the two, and the deprecated setBlastDbPath splits a full path
 * into them. setToDefault clears the targets, directory and name and chooses blastp.
 */
package com.zalvevio.api.base.algorithm.blast.parameters;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public final class LocalBlastProgramAlgoParameters extends AlgoParametersInterpreter  {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, LocalBlastProgramAlgoParameters.class);
    /**
     * Used only by getSubject to turn stored URLs back into objects.
     */
    private final ApplicationContext applicationContext;

    private static final String UKEY_SUBJECT = "Target";
    private static final String UKEY_PROGRAM = "BLAST program";
    private static final String UKEY_DB_PATH = "BLAST DB path url";
    private static final String UKEY_DB_NAME = "BLAST DB name";

    private static Set<String> keys = Collections.unmodifiableSet(CreateSet.of(UKEY_SUBJECT, UKEY_PROGRAM, UKEY_DB_PATH, UKEY_DB_NAME));

    public LocalBlastProgramAlgoParameters(AlgoParameters algoParameters, ApplicationContext applicationContext) {
        super(algoParameters);
        this.applicationContext = applicationContext;
    }

    public void setBlastProgram(BlastProgram blastProgram) {
        putStringParameter(UKEY_PROGRAM, pf.createStringParameter("program", "Program", null, pf.createEnumParameterValueDefinition(BlastProgram.class), true, CreateList.of(blastProgram.name())));
    }

    public BlastProgram getBlastProgram() {
        // Enum.valueOf throws if the stored text is null or is not a constant name.
        return BlastProgram.valueOf(getStringParameter(UKEY_PROGRAM).getValue());
    }

    public void setSubject(List<? extends ClcObject> subject) {

        List<ClcUrlBean> l = new ArrayList<ClcUrlBean>();
        // A null or empty target list still stores a parameter holding an empty list, so
        // getSubject then returns an empty list.
        if (subject != null && !subject.isEmpty()) {
            for (ClcObject clcObject : subject) {
                l.add(pf.createClcUrl(clcObject));
            }
        }

        putClcUrl(UKEY_SUBJECT, pf.createClcUrlParameter("subject", "Target", null, pf.createParameterValueDefinition("Subject sequences"), false, l));
    }

    @Override
    public Set<String> getKeys() {
        return getKeysForWizard();
    }

    public static Set<String> getKeysForWizard() {
        return keys;
    }

    @Override
    public void setToDefault() {
        setSubject(null);
        setBlastProgram(BlastProgram.blastp);
        setBlastDbLocation(null);
        // The name is reset to an empty string, not null, unlike the null branch of
        // setBlastDbPath.
        setBlastDbName("");
    }

    public List<ClcObject> getSubject() {

        Parameter<ClcUrlBean> clcUrl = getClcUrl(UKEY_SUBJECT);
        List<ClcUrlBean> values = clcUrl.getValues();
        List<ClcObject> l = new ArrayList<ClcObject>();
        // Each URL is resolved on its own. One that fails is logged and skipped, so the result can
        // be shorter than the stored list.
        for (ClcUrlBean clcUrlBean : values) {
            try {
                ClcObject clcObject = pf.getClcObjectFromUrl(clcUrlBean, applicationContext);
                l.add(clcObject);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
        return l;
    }

    public ClcFileUrl getBlastDbLocation() {
        Parameter<ClcUrlBean> clcUrl = getClcUrl(UKEY_DB_PATH);
        // An unset directory, as after setToDefault, gives null rather than an exception.
        if (clcUrl.getValue() == null) {
            return null;
        }
        try {
            return ClcFileUrl.valueOf(clcUrl.getValue().getUrl());
        } catch (InvalidClcUrlException e) {
            LOGGER.warn("", e);
            return null;
        }
    }

    public String getBlastDbName() {
        return getStringParameter(UKEY_DB_NAME).getValue();
    }

    public void setBlastDbLocation(ClcFileUrl fileUrl) {
        ClcUrlBean clcUrl = null;
        if (fileUrl != null) {
            clcUrl = pf.createClcUrl(fileUrl.getResource(), fileUrl.asString());
        }
        putClcUrl(UKEY_DB_PATH, pf.createClcUrlParameter("dbpath", "Blast database path", null, pf.createParameterValueDefinition("A clc file url denoting the parent directory of the blast database"), false, clcUrl));
    }

    public void setBlastDbName(String name) {
        putStringParameter(UKEY_DB_NAME, pf.createStringParameter("dbname", "Name of database", "", pf.createStringParameterValueDefinition(), false, name));
    }


    public static String getDbNameFromPath(String path) {
        // Uses whichever separator comes last, so mixed paths work. For example, "/data/blast/nt"
        // gives "nt", and a trailing separator such as "/data/" gives "".
        int sepPos = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        // A path with no separator throws instead of returning the whole string.
        if (sepPos != -1) {
            String blastName = path.substring(sepPos + 1);
            return blastName;
        }
        throw new IllegalArgumentException("Cannot determine database name from: \"" + path + "\"");
    }

    public static String getDbLocationFromPath(String path) {
        int sepPos = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        if (sepPos != -1) {
            // "/data/blast/nt" gives "/data/blast". The separator itself is dropped.
            String blastDBlocation = path.substring(0, sepPos);
            return blastDBlocation;
        }
        throw new IllegalArgumentException("Cannot determine database location from: \"" + path + "\"");
    }


    /**
     * Joins the directory's resource with the stored name and returns null when no directory is
     * set.
     */
    public String getBlastDbPathNoExtension() {
        ClcFileUrl blastDbLocation = getBlastDbLocation();
        if (blastDbLocation == null) {
            return null;
        }
        String last = getBlastDbName();
        String first = blastDbLocation.getResource();
        String sep = Platform.getFileSeparator();
        // The separator follows the directory text. Only '/' gives '/', only '\\' gives '\\', and
        // both or neither fall back to the platform separator. For example, "/data/blast" and "nt"
        // give "/data/blast/nt".
        if (first.indexOf("/") != -1 && first.indexOf("\\") == -1) {
            sep = "/";
        }
        if (first.indexOf("/") == -1 && first.indexOf("\\") != -1) {
            sep = "\\";
        }
        String url = first + sep + last;
        return url;
    }

    @Override
    public String getClassKey() {
        return "LocalBlastProgramAlgoParameters";
    }

    /**
     * Splits a full path into directory and name. A null path clears both and sets the name to
     * null.
     */
    @Deprecated
    public void setBlastDbPath(String fileUrl) {
        if (fileUrl == null) {
            setBlastDbLocation(null);
            setBlastDbName(null);
            return;
        }
        String resource = fileUrl;
        String sep = Platform.getFileSeparator();
        if (resource.indexOf("/") != -1 && resource.indexOf("\\") == -1) {
            sep = "/";
        }
        // The same choice as in getBlastDbPathNoExtension. If the path holds both kinds, the
        // platform separator is the one searched for.
        if (resource.indexOf("/") == -1 && resource.indexOf("\\") != -1) {
            sep = "\\";
        }
        int sepPos = resource.lastIndexOf(sep);
        // For example, "/data/blast/nt" stores a local file URL for "/data/blast" and the name
        // "nt". A path without the chosen separator throws.
        if (sepPos != -1) {
            String first = resource.substring(0, sepPos);
            String last = resource.substring(sepPos + 1);
            setBlastDbLocation(ClcUrlFactory.getLocalFileUrl(first));
            setBlastDbName(last);
        } else {
            throw new RuntimeException("Invalid Clc-URL");
        }
    }
}
