/*
 * Wraps an AlgoParameters store as three parameters for building a BLAST database: a name, a
 * description and a location. The location is held as a list of at most one CLC URL bean. Each
 * setter replaces the whole parameter object under its key. The getters read the stored value
 * back, and getLocation rebuilds a file URL from the stored string. setToDefault clears all three
 * by passing null to each setter.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MakeBlastDbParameters extends AlgoParametersInterpreter {

    /**
     * Keys under which the three parameters are stored; getKeys returns exactly these three.
     */
    private static final String UKEY_NAME = "dbname",
            UKEY_DESC = "desc",
            UKEY_DB_URL = "blastdburl";

    public MakeBlastDbParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    public Set<String> getKeys() {
        return CreateSet.of(UKEY_NAME, UKEY_DESC, UKEY_DB_URL);
    }

    @Override
    public void setToDefault() {
        setName(null);
        setDesription(null);
        setLocation(null);
    }


    /**
     * Builds a fresh parameter object on every call instead of mutating the old one; a null name
     * is stored as the value, which setToDefault relies on.
     */
    public void setName(final String name) {
        putStringParameter(UKEY_NAME,
                            pf.createStringParameter(UKEY_NAME, "dbname", null,
                                                     pf.createStringParameterValueDefinition(), true,
                                                     name));
    }

    public String getName() {
        return getStringParameter(UKEY_NAME).getValue();
    }

    public String getDescription() {
        return getStringParameter(UKEY_DESC).getValue();
    }

    /**
     * Differs from setName only in the description key, the label and the false flag passed to the
     * factory.
     */
    public void setDesription(final String description) {
        putStringParameter(UKEY_DESC,
                            pf.createStringParameter(UKEY_DESC, "desc", null,
                                                     pf.createStringParameterValueDefinition(), false,
                                                     description));
    }

    /**
     * A null URL stores an empty bean list rather than no parameter, so the key always exists
     * after this call; a non-null URL stores exactly one bean built from its resource and string
     * form.
     */
    public void setLocation(final ClcFileUrl fileUrl) {
        final List<ClcUrlBean> urlParams = new ArrayList<ClcUrlBean>();
        if (fileUrl != null) {
            final ClcUrlBean urlParam = pf.createClcUrl(fileUrl.getResource(), fileUrl.asString());
            urlParams.add(urlParam);
        }
        putClcUrl(UKEY_DB_URL,
                   pf.createClcUrlParameter("dbpath", "Blast database url", null,
                                            pf.createParameterValueDefinition(
                                                "A clc file url denoting the absolute path to the database exluding the file extension"), true,
                                            urlParams));
    }

    /**
     * Returns null when no bean is stored or the string is not a valid CLC URL; a string that
     * parses to a non-file URL ends in an uncaught ClassCastException at the cast.
     */
    public ClcFileUrl getLocation() {
        try {
            final Parameter<ClcUrlBean> clcUrl = getClcUrl(UKEY_DB_URL);
            final ClcUrlBean val = clcUrl.getValue();
            if (val == null) {
                return null;
            }
            final String urlString = val.getUrl();
            final ClcFileUrl url = (ClcFileUrl)ClcUrlFactory.createClcUrl(urlString);
            return url;
        } catch (InvalidClcUrlException e) {
            return null;
        }
    }

    public String getClassKey() {
        return "MakeBlastDbParameters";
    }
}
