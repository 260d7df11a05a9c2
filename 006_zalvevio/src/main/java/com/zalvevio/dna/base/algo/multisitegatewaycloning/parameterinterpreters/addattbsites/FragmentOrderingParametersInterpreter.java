/*
 * Keeps an ordered list of fragments as one URL-list parameter named "Selected fragments". The
 * setter turns each object into a URL in list order and stores the list, and the getter resolves
 * each stored URL back to an object in the same order, using pf and the given application context.
 * It uses no key container: the key name is a single constant, and setToDefault does nothing.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class FragmentOrderingParametersInterpreter extends AlgoParametersInterpreter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FragmentOrderingParametersInterpreter");
    /**
     * The reader, the writer and getKeys all use this one name, so it must stay the same in all
     * three places.
     */
    private static final String SELECTED_FRAGMENTS_KEY = "Selected fragments";

    public FragmentOrderingParametersInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    public List<ClcObject> getOrderedFragments(ApplicationContext context) {
        List<ClcUrlBean> urls = getClcUrl(SELECTED_FRAGMENTS_KEY).getValues();
        List<ClcObject> fragments = new ArrayList<>();
        for (ClcUrlBean url : urls) {
            try {
                // Each URL is resolved on its own; one that fails is logged and skipped, so three
                // stored URLs with the second failing give a list of the first and third
                // fragments.
                fragments.add(pf.getClcObjectFromUrl(url, context));
            } catch (PersistenceException e) {
                LOGGER.error("", e);
            } catch (InvalidClcUrlException e) {
                LOGGER.error("", e);
            } catch (AuthenticationFailureException e) {
                LOGGER.error("", e);
            }
        }
        return fragments;
    }

    public void setOrderedFragments(List<ClcObject> fragments) {
        List<ClcUrlBean> values = new ArrayList<>();
        for (ClcObject fragment : fragments) {
            values.add(pf.createClcUrl(fragment));
        }
        // The URLs are stored in the same order as the input list, which is the order
        // getOrderedFragments returns later.
        putClcUrl(SELECTED_FRAGMENTS_KEY, pf.createClcUrlParameter("option", "shortDescription", "longDescription", pf.createUrlValueDefinition(""), true, values));
    }

    /**
     * There is no default selection, so a reset leaves any stored fragment list as it is.
     */
    @Override
    public void setToDefault() {
    }

    public Set<String> getKeys() {
        return CreateSet.of(SELECTED_FRAGMENTS_KEY);
    }

    public String getClassKey() {
        return "gatewaycloning.FragmentOrderingParametersInterpreters";
    }
}
