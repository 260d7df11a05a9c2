/*
 * Sequence-list key that keeps its value in an inner ClcObjectKey and forwards value reads, type
 * and selection constraints, object access and role handling to it. Writing goes through write and
 * writeAll, which store a ClcUrl parameter under this key's unique key using the inner key's URL
 * value definition. History entries record the user string and each referred object that has a
 * persistence id. The typed getters cast the inner key's objects to SequenceList, relying on the
 * builder limiting allowed types to that class.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys;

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

public class SequenceListKeyImpl
        extends AbstractKey<ClcUrlBean>
        implements SequenceListKey {

    final ClcObjectKey delegatorKey;
    final boolean excludeFromWorkflowInput;

    public SequenceListKeyImpl(SequenceListKeyBuilder builder) {
        super(ClcUrlBean.class, builder);
        // option and shortDescription are inherited fields read after the superclass constructor
        // has run with the same builder, so the inner key shares this key's option and label.
        delegatorKey = ((ClcObjectKeyBuilder) builder.delegatorBuilder
                .withOptionKey(option)
                .labelled(shortDescription))
                .done();
        excludeFromWorkflowInput = builder.wizardOnly;
    }

    @Override
    public String getUrlValueDefinition() {
        return delegatorKey.getUrlValueDefinition();
    }

    @Override
    public ClcUrlBean get() {
        return (ClcUrlBean) delegatorKey.get();
    }

    @Override
    public List<ClcUrlBean> getAll() {
        return delegatorKey.getAll();
    }

    @Override
    public void enrichHistoryEntry(HistoryEntry historyEntry) {
        enrichHistoryEntry(historyEntry,null);
    }

    public void enrichHistoryEntry(HistoryEntry historyEntry, ApplicationContext context) {
        // Keys in the hidden group add nothing to the history.
        if (group != ParameterGroup.HIDDEN) {

            historyEntry.addParameterEntry( getShortDescription(),
                    delegatorKey.getUserString());

            // URLs whose persistence id lookup returns null are not recorded as referred objects;
            // the one-argument overload passes a null context into that lookup.
            for( ClcUrlBean ub : getAll()) {
                String id = pf.getPersistenceIdFromUrl( ub, context );
                if( id != null ) {
                    historyEntry.addReferredObject( id, ub.getName() );
                }
            }
        }
    }


    @Override
    public SequenceList getSequenceList(ApplicationContext applicationContext) {
        // The cast throws ClassCastException if the selected object is not a SequenceList.
        return (SequenceList)getClcObject( applicationContext );
    }

    @Override
    public List<SequenceList> getSequenceLists(ApplicationContext applicationContext) {
        // Builds a new list in the inner key's order, so callers can add to or remove from it
        // without altering the key's value.
        final List<SequenceList> list = CreateList.of();
        for( ClcObject obj : getClcObjects( applicationContext ) ) {
            list.add( (SequenceList ) obj );
        }

        return list;
    }

    @Override
    protected final void write(final ClcUrlBean url) {
        // A null URL stores an empty parameter that still carries the option, descriptions, value
        // definition and mandatory flag.
        if (url == null) {
            parameters.putClcUrl(uniqueKey, pf.createEmptyClcUrlParameter(
                    option, shortDescription, longDescription,
                    pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()), isMandatory
            ));
        } else {
            parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(
                    option, shortDescription, longDescription, pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()),
                    isMandatory, url
            ));
        }
    }

    /**
     * Stores the whole list as one parameter under the same unique key and with the same metadata
     * as write.
     */
    protected final void writeAll(final List<ClcUrlBean> urls) {
        parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()), isMandatory, urls));
    }

    @Override
    public Map<Class<?>, Set<String>> getTypeConstraints() {
        return delegatorKey.getTypeConstraints();
    }

    @Override
    public List<SelectionAddConstraint> getSelectionAddConstraints() {
        return delegatorKey.getSelectionAddConstraints();
    }

    @Override
    public List<SelectionDoneConstraint> getSelectionDoneConstraints() {
        return delegatorKey.getSelectionDoneConstraints();
    }
    @Override
    public void putClcObject(ClcObject clcObject) {
        delegatorKey.putClcObject( clcObject );
    }

    @Override
    public void putClcObjects(List<? extends ClcObject> clcObjects) {
        delegatorKey.putClcObjects( clcObjects );
    }

    @Override
    public void putClcObjects(ClcObject... clcObjects) {
        delegatorKey.putClcObjects( clcObjects );
    }

    @Override
    public ClcObject getClcObject(ApplicationContext applicationContext) {
        return delegatorKey.getClcObject( applicationContext );
    }

    @Override
    public List<ClcObject> getClcObjects(ApplicationContext applicationContext) {
        return delegatorKey.getClcObjects( applicationContext );
    }

    @Override
    public void setRole(String modellingRole) {
        delegatorKey.setRole( modellingRole );
    }

    @Override
    public String getRole() {
        return delegatorKey.getRole();
    }

    @Override
    public boolean excludeFromWorkflowInput() {
        return excludeFromWorkflowInput;
    }

}
