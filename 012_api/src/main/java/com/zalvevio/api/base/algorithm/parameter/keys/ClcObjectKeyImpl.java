/*
 * Stores object references as ClcUrlBean values and turns objects into URLs and URLs back into
 * objects. Reads resolve each stored URL through pf; a URL that cannot be resolved is logged and
 * dropped, so callers get null or a shorter list instead of an exception. Validation runs in two
 * stages. Each single URL must resolve and match one entry of the type map, and URLs that pass are
 * cached. Then the whole list of resolved objects is run through the add and done selection rules.
 * History entries also record the persistence id of each referenced object.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionDoneConstraint;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClcObjectKeyImpl extends ClcUrlKeyImpl implements ClcObjectKey {

    private final Map<Class<?>, Set<String>> constraits;
    private final List<SelectionAddConstraint> addConstraints;
    private final List<SelectionDoneConstraint> doneConstraints;
    private final boolean excludeFromWorkflowInput;

    ClcObjectKeyImpl(ClcObjectKeyBuilder builder) {
        super(builder, builder.allowedTypesDescription);
        // These are the same map and list objects the builder held, not copies.
        constraits = builder.typeConstraints;
        addConstraints = builder.addConstraints;
        doneConstraints = builder.doneConstraints;
        excludeFromWorkflowInput = builder.excludeFromWorkflowInput;
    }

    @Override
    public Map<Class<?>, Set<String>> getTypeConstraints() {
        // A shallow copy: callers may change the map, but the subtype sets inside are shared.
        return new LinkedHashMap<>(constraits);
    }

    @Override
    public List<SelectionAddConstraint> getSelectionAddConstraints() {
        return Collections.unmodifiableList(addConstraints);
    }

    @Override
    public List<SelectionDoneConstraint> getSelectionDoneConstraints() {
        return Collections.unmodifiableList(doneConstraints);
    }
    
    @Override
    public void putClcObject(ClcObject clcObject) {
        // A null object stays null here instead of being turned into a URL.
        put(clcObject == null ? null : pf.createClcUrl(clcObject));
    }

    @Override
    public void setRole(String role) {
        // setRole has no null check, so a parameter must already be stored under uniqueKey;
        // getRole returns null when none is.
        Parameter<ClcUrlBean> putParameter = parameters.getClcUrl(uniqueKey);
        putParameter.setRole(role);
    }

    @Override
    public String getRole() {
        Parameter<ClcUrlBean> parameter = parameters.getClcUrl(uniqueKey);
        if (parameter != null) return parameter.getRole();
        return null;
    }

    @Override
    public void putClcObjects(List<? extends ClcObject > clcObjects) {
        // A null list is passed on as null; otherwise each object becomes one URL, in list order.
        if(clcObjects == null) {
            putAll(null);
        } else {
            List<ClcUrlBean> urls = new ArrayList<>(clcObjects.size());
            for (ClcObject clcObject : clcObjects) {
                urls.add(pf.createClcUrl(clcObject));
            }
            putAll(urls);
        }
    }



    @Override
    public void putClcObjects(ClcObject... clcObjects) {
        if(clcObjects == null) {
            putAll(null);
        } else {
            List<ClcUrlBean> urls = new ArrayList<>(clcObjects.length);
            for (ClcObject clcObject : clcObjects) {
                urls.add(pf.createClcUrl(clcObject));
            }
            putAll(urls);
        }
    }
    @Override
    public ClcObject getClcObject(ApplicationContext applicationContext) {
        return getClcObject(parameters.getClcUrl(uniqueKey).getValue(), applicationContext);
    }

    /**
     * Returns null for a null bean, for the literal dummy URL, when the lookup finds nothing, or
     * when it throws one of the three caught exceptions. The last two cases also log a warning.
     */
    private ClcObject getClcObject(ClcUrlBean clcUrl,  ApplicationContext applicationContext) {
        if(clcUrl == null)
            return null;
        try {
            if(clcUrl.getUrl().equals("clc://dummy"))
                return null;
            final ClcObject clcObjectFromUrl = pf.getClcObjectFromUrl(clcUrl, applicationContext);
            if(clcObjectFromUrl == null) {
                ClcLogger.Algo.warn(getWarningMessage(clcUrl));
            }
            return clcObjectFromUrl;
        } catch (InvalidClcUrlException|AuthenticationFailureException|PersistenceException e) {
            ClcLogger.Algo.warn(getWarningMessage(clcUrl), e);
        }
        return null;
    }

    private String getWarningMessage(ClcUrlBean clcUrl) {
        return "Could not resolve clc object for url (will be ignored) " + clcUrl;
    }

    /**
     * URL strings that already passed the type check; later validations return at once for them.
     * Only successes are added, so a failing URL is looked up again each time.
     */
    private Set<String> resolvedUrls = new HashSet<>();
    
    @Override
    protected void validateNotNull(ClcUrlBean clcUrl, ParameterValidationHandler handler, ApplicationContext context) {
        try {
            String urlString = clcUrl.getUrl();
            if (resolvedUrls.contains(urlString)) return; // already checked
            ClcObject o = pf.getClcObjectFromUrl(clcUrl, context);
            if (o == null) {
                handler.postInvalidParameter("cannot be found", this);
                return;
            }
            // The usage count is raised before the class and subtype are read and lowered in the
            // finally block. It stays balanced whether the loop accepts the object, rejects it, or
            // throws.
            o.increaseUsage();
            try {
                // The first entry whose class is the object's class or a supertype of it, and
                // whose subtype rule matches, accepts the object. Example: with {ClcObject: {}},
                // the default from done(), every resolved object passes. With a single entry {X:
                // {"a"}}, an X of subtype "b" is reported as not of allowed type, while an X whose
                // subtype is null passes.
                for (Map.Entry<Class<?>, Set<String>> entry : constraits.entrySet()) {
                    Class<?> clazz = entry.getKey();
                    if (clazz.isAssignableFrom(o.getClass())) {
                        String subtype = o.getObjectHolder().getSubType();
                        if (subtype == null || entry.getValue().isEmpty() || entry.getValue().contains(subtype)) {
                            resolvedUrls.add(urlString);
                            return;
                        }
                    }
                }
                handler.postInvalidParameter("not of allowed type", this);
            } finally {
                o.decreaseUsage();
            }
        } catch (PersistenceException e) {
            ClcLogger.Algo.debug("Could not resolve " + clcUrl, e);
            handler.postInvalidParameter("cannot be retrieved", this);
            return;
        } catch (InvalidClcUrlException e) {
            ClcLogger.Algo.debug("Could not resolve " + clcUrl, e);
            handler.postInvalidParameter("cannot be resolved", this);
            return;
        } catch (AuthenticationFailureException e) {
            ClcLogger.Algo.debug("Could not resolve " + clcUrl, e);
            if (context != null) {
                handler.postInvalidParameter("cannot be accessed", this);
            }
            return;
        }
    }

    @Override
    protected void validateAllInner(List<ClcUrlBean> beans, ParameterValidationHandler handler, ApplicationContext context) {
        // When there are no selection rules, the method returns before any URL is resolved.
        // Unresolvable URLs are left out of the list, so the rules see only objects that resolved.
        if (addConstraints.isEmpty() && doneConstraints.isEmpty()) return;
        List<ClcObject> objects = getClcObjects(context, beans);
        if (!addConstraints.isEmpty()) {
            List<ClcObject> currentSelection = new ArrayList<>();
            ListTarget<String> target = Targets.listTarget();
            // Each candidate is checked against only the objects before it, as if they were added
            // one at a time. For A, B, C: A is checked against [], B against [A], and C against
            // [A, B]. Every rule runs for every candidate, and each message gathered is posted as
            // its own invalid-parameter report.
            for (ClcObject selectionCandidate: objects) {
                ClcObject[] currentArray = currentSelection.toArray(new ClcObject[currentSelection.size()]);
                for (SelectionAddConstraint sdc : addConstraints) {
                    sdc.check(null, currentArray, selectionCandidate, target);
                }
                currentSelection.add(selectionCandidate);
            }
            for (String error : target.getList()) {
                handler.postInvalidParameter(error, this);
            }
        }
        // Done rules see the whole selection once. Any message at all leads to one
        // missing-parameter report; the messages themselves are not posted.
        if (!doneConstraints.isEmpty()) {
            ClcObject[] os = objects.toArray(new ClcObject[0]);
            ListTarget<String> target = Targets.<String>listTarget();
            for (SelectionDoneConstraint sdc : doneConstraints) {
                sdc.check( null, os, target);
            }
            if (!target.getList().isEmpty()) {
                handler.postMissingParameter(this);
            }

        }
    }

    @Override
    public void enrichHistoryEntry(HistoryEntry entry, ApplicationContext context) {
        // Keys in the hidden group add nothing to the history entry. The others add the base data
        // and, for each stored URL with a persistence id, a referred object under the bean's name.
        if (group != ParameterGroup.HIDDEN) {
            super.enrichHistoryEntry(entry, context);
            for (ClcUrlBean ub : getAll()) {
                String id = pf.getPersistenceIdFromUrl(ub, context);
                if (id != null)
                    entry.addReferredObject(id, ub.getName());
            }
        }
    }

    @Override
    public boolean excludeFromWorkflowInput() {
        return excludeFromWorkflowInput;
    }

    /**
     * Keeps the input order and skips URLs that resolve to null, so the result can be shorter than
     * the input.
     */
    private List<ClcObject> getClcObjects(ApplicationContext applicationContext, List<ClcUrlBean> clcUrls) {
        List<ClcObject> objects = new ArrayList<>(clcUrls.size());
        for (ClcUrlBean url : clcUrls) {
            ClcObject o = getClcObject(url, applicationContext);
            if (o != null) {
                objects.add(o);
            }
        }
        return objects;
    }

    @Override
    public List<ClcObject> getClcObjects(ApplicationContext applicationContext) {
        List<ClcUrlBean> clcUrls = getAll();
        return getClcObjects(applicationContext, clcUrls);
    }
}
