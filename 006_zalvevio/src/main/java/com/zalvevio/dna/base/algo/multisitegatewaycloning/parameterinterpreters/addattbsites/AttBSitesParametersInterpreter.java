/*
 * Stores the left and right att sites as their string ids under two mandatory keys whose defaults
 * are "B1a" and "B2a". The setters take AttSite objects but keep only the id field, and the
 * getters hand back the id strings, not AttSite objects. A container of the two keys supplies
 * resets and key listings.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.AttSite;

import java.util.Collection;
import java.util.Set;

public class AttBSitesParametersInterpreter extends AlgoParametersInterpreter {

    // keys --------------------------------------------------------------------------
    private final StringKey keyLeftAttSite = Keys.newStringKey(this, "Left AttB site")
            .withOptionKey("leftattsite")
            .labelled("left att site")
            .describedAs("left att site")
            .defaultsTo("B1a")
            .mandatory()
            .done();
    /**
     * The right key mirrors the left one but defaults to "B2a"; the first argument is the key's
     * name as passed to Keys.newStringKey.
     */
    private final StringKey keyRightAttSite = Keys.newStringKey(this, "Right AttB site")
            .withOptionKey("rightattsite")
            .labelled("id of right att site")
            .describedAs("id of right att site")
            .defaultsTo("B2a")
            .mandatory()
            .done();

    // state -------------------------------------------------------------------------
    private final KeyContainer container = new KeyContainer(keyLeftAttSite, keyRightAttSite);

    public AttBSitesParametersInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    //------------------------ c/setters ----------------------------------------------
    public void setLeftAttSite(AttSite site) {
        // A null site is written as the empty string rather than null, so a later getLeftAttSiteId
        // returns "" after setLeftAttSite(null).
        keyLeftAttSite.put(site == null ? "" : site.id);
    }

    public void setRightAttSite(AttSite site) {
        // Same null rule as the left site: the empty string is stored in place of a missing site.
        keyRightAttSite.put(site == null ? "" : site.id);
    }

    public String getLeftAttSiteId() {
        return keyLeftAttSite.get();
    }

    public String getRightAttSiteId() {
        return keyRightAttSite.get();
    }

    @Override
    public void setToDefault() {
        // Puts back "B1a" on the left and "B2a" on the right.
        container.setToDefault();
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    public String getClassKey() {
        return "gatewaycloning.AttBSitesParametersInterpreters3";
    }

}
