/*
 * Collects the settings of a key whose values are references to stored objects, then builds a
 * ClcObjectKeyImpl from them in done(). That key reads the package-private fields below directly,
 * so this builder is the only way its accepted types, type description, selection rules and
 * workflow flag are set. A builder starts either empty for a new key or seeded from an existing
 * key by the copy constructor. done() fills two defaults before building: accept every ClcObject,
 * and reuse the short description as the type description.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionDoneConstraint;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClcObjectKeyBuilder extends AbstractKeyBuilder<ClcUrlBean,ClcObjectKeyBuilder> {

    /**
     * Maps each accepted class to the subtype names allowed for it; an empty set means the key's
     * validation accepts any subtype of that class.
     */
    Map<Class<?>, Set<String>> typeConstraints;
    String allowedTypesDescription;
    List<SelectionAddConstraint> addConstraints;
    List<SelectionDoneConstraint> doneConstraints;
    boolean excludeFromWorkflowInput;

    public ClcObjectKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        typeConstraints = new LinkedHashMap<>();
        allowedTypesDescription = null;
        addConstraints = new ArrayList<>();
        doneConstraints = new ArrayList<>();
        userFormatter = ClcUrlKeyImpl.NAME_MAPPER;
        // The bounds start at zero and Integer.MAX_VALUE, so this builder places no count limit by
        // default.
        lowerMultiplicityBound = 0;
        upperMultiplicityBound = Integer.MAX_VALUE;
        excludeFromWorkflowInput = false;
    }

    public ClcObjectKeyBuilder(ClcObjectKey copyKey) {
        super(copyKey, ClcObjectKeyImpl.class);
        // getTypeConstraints returns a fresh map, but the subtype sets inside it are the same
        // objects the copied key holds.
        typeConstraints = copyKey.getTypeConstraints();
        allowedTypesDescription = copyKey.getUrlValueDefinition();
        addConstraints = copyKey.getSelectionAddConstraints();
        doneConstraints = copyKey.getSelectionDoneConstraints();
        excludeFromWorkflowInput = copyKey.excludeFromWorkflowInput();
    }

    public ClcObjectKeyBuilder allowedTypesDescription(String description) {
        allowedTypesDescription = description;
        return this;
    }

    public ClcObjectKeyBuilder allowedTypes(Class<?> ... types) {
        for (Class<?> type: types)
            allowedType(type);
        return this;
    }

    public ClcObjectKeyBuilder allowedType(Class<?> type, String... subtypes) {
        // A repeated call for the same class replaces its earlier entry. Duplicate subtype names
        // collapse in the set, and their order is kept; calling with no subtypes stores an empty
        // set, meaning any subtype.
        this.typeConstraints.put(type, new LinkedHashSet<>(Arrays.asList(subtypes)));
        return this;
    }
    
    public ClcObjectKeyBuilder allowAddWhen(SelectionAddConstraint constraint) {
        this.addConstraints.add(constraint);
        return this;
    }

    public ClcObjectKeyBuilder allowDoneWhen(SelectionDoneConstraint constraint) {
        this.doneConstraints.add(constraint);
        return this;
    }

    @Override
    public ClcObjectKeyBuilder defaultsTo(ClcUrlBean... defaults) {
        // The clone matters because Arrays.asList is backed by the array it gets, so a later
        // change to the caller's array would otherwise change the defaults.
        defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    @Override
    public ClcObjectKey done() {
        // done() changes this builder itself: with no type added, ClcObject with any subtype is
        // accepted, and a missing type description falls back to shortDescription.
        if (typeConstraints.isEmpty())
            allowedType(ClcObject.class);
        if (allowedTypesDescription == null)
            allowedTypesDescription = shortDescription;
        return new ClcObjectKeyImpl(this);
    }

    public ClcObjectKeyBuilder excludeFromWorkflowInput() {
      this.excludeFromWorkflowInput = true;
      return this;
    }
}
