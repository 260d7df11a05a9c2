/*
 * Parameter key for sequence-list references that delegates values, selection constraints, object
 * lookup and role to an inner `ClcObjectKey`. That inner key is built from the builder with this
 * key's option and label. The class itself writes values into the parameters, adds history
 * entries, casts looked-up objects to `SequenceList` and reports the workflow exclusion flag.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionDoneConstraint;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SequenceListKeyImpl extends AbstractKey<ClcUrlBean> implements ReferenceKey {

    final ClcObjectKey objectKey;
    final boolean excludeFromWorkflow;

    public SequenceListKeyImpl(SequenceListKeyBuilder kb) {
        super(ClcUrlBean.class, kb);
        // `option` and `shortDescription` are inherited fields already filled by the super
        // constructor, so the inner key gets the same option and label.
        objectKey = kb.objectKeyBuilder
            .withOptionKey(option)
            .labelled(shortDescription)
            .done();
        this.excludeFromWorkflow = kb.excludeFromWorkflow;
    }

    @Override
    public String getUrlValueDefinition() {
        return objectKey.getUrlValueDefinition();
    }

    @Override
    public ClcUrlBean get() {
        return objectKey.get();
    }

    @Override
    public List<ClcUrlBean> getAll() {
        return objectKey.getAll();
    }

    @Override
    public void enrichHistoryEntry(HistoryEntry deriveEntry) {
        // Without an application context, this forwards null as the context to the two-argument
        // overload.
        enrichHistoryEntry(deriveEntry, null);
    }

    public void enrichHistoryEntry(HistoryEntry deriveEntry, ApplicationContext actx) {
        // Parameters in the hidden group add nothing; otherwise the user string is recorded, and
        // each selected URL that resolves to a persistence id is added as a referred object. URLs
        // with no id are skipped.
        if (group != ParameterGroup.HIDDEN) {
            deriveEntry.addParameterEntry(getShortDescription(), objectKey.getUserString());
            for (ClcUrlBean d :getAll()) {
                String pi = pf.getPersistenceIdFromUrl(d, actx);
                if (pi != null) {
                    deriveEntry.addReferredObject(pi, d.getName());
                }
            }
        }
    }

    @Override
    public SequenceList getSequenceList(ApplicationContext actx) {
        // The cast relies on the inner key's allowed type being `SequenceList`; any other object
        // fails with a `ClassCastException`.
        return (SequenceList)getClcObject(actx);
    }

    @Override
    public List<SequenceList> getSequenceLists(ApplicationContext actx) {
        List<SequenceList> objects = CreateList.of();
        // Each object from the inner key is cast to `SequenceList`, keeping the order in which the
        // objects are returned.
        for (ClcObject co : getClcObjects(actx)) {
            objects.add((SequenceList)co);
        }
        return objects;
    }

    @Override
    protected final void write(ClcUrlBean value) {
        // A null value still writes an empty URL parameter with the same option, descriptions,
        // value definition and mandatory flag, so the key stays present in the parameters.
        if (value == null) {
            parameters.putClcUrl(uniqueKey,
                         pf.createEmptyClcUrlParameter(
                             option,
                             shortDescription, longDescription,
                             pf.createUrlValueDefinition(objectKey.getUrlValueDefinition()),
                             isMandatory));
        } else {
            parameters.putClcUrl(uniqueKey,
                             pf.createClcUrlParameter(
                                 option,
                                 shortDescription, longDescription,
                                 pf.createUrlValueDefinition(objectKey.getUrlValueDefinition()),
                                 isMandatory,
                                 value));
        }
    }

    /**
     * Stores the whole list as one URL parameter under `uniqueKey`; unlike `write`, this has no
     * separate branch for null.
     */
    protected final void writeAll(List<ClcUrlBean> value) {
        parameters.putClcUrl(uniqueKey,
                             pf.createClcUrlParameter(
                                 option,
                                 shortDescription, longDescription,
                                 pf.createUrlValueDefinition(objectKey.getUrlValueDefinition()),
                                 isMandatory,
                                 value));
    }

    @Override
    public Map<Class<?>, Set<String>> getTypeConstraints() {
        return objectKey.getTypeConstraints();
    }

    @Override
    public List<SelectionAddConstraint> getSelectionAddConstraints() {
        return objectKey.getSelectionAddConstraints();
    }

    @Override
    public List<SelectionDoneConstraint> getSelectionDoneConstraints() {
        return objectKey.getSelectionDoneConstraints();
    }

    @Override
    public void putClcObject(ClcObject value) {
        objectKey.putClcObject(value);
    }

    @Override
    public void putClcObjects(List<? extends ClcObject> values) {
        objectKey.putClcObjects(values);
    }

    @Override
    public void putClcObjects(ClcObject... values) {
        objectKey.putClcObjects(values);
    }

    @Override
    public ClcObject getClcObject(ApplicationContext actx) {
        return objectKey.getClcObject(actx);
    }

    @Override
    public List<ClcObject> getClcObjects(ApplicationContext actx) {
        return objectKey.getClcObjects(actx);
    }

    @Override
    public void setRole(String role) {
        objectKey.setRole(role);
    }

    @Override
    public String getRole() {
        return objectKey.getRole();
    }

    /**
     * Returns the flag copied from the builder at construction; later changes to the builder do
     * not affect it.
     */
    @Override
    public boolean excludeFromWorkflowInput() {
        return excludeFromWorkflow;
    }

}
