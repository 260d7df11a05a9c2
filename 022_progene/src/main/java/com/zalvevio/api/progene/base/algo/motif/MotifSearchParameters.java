/*
 * Defines the user-facing settings of a motif search as typed keys and checks that they form a
 * runnable combination. Field initializers build each key and place it in a group, and the
 * constructor then registers all eight keys in one container that backs defaults, key listing and
 * history. The chosen search type decides which keys the checker enables, which checks
 * validateKeys runs, and which keys are left out of history entries. Each validation step returns
 * as soon as it posts a problem, so one pass reports at most one issue from these checks.
 */
package com.zalvevio.api.progene.base.algo.motif;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.regex.RegExpSearchGuides;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MotifSearchParameters extends AlgoParametersInterpreter {

    /**
     * Holds every key registered in the constructor; setToDefault, getKeys, getKeyObjects and
     * enrichHistoryEntry all go through it, so a key not added there is invisible to them.
     */
    protected final KeyContainer keys;

    /**
     * One top-level group with three child groups. The type, string, list and accuracy keys share
     * searchGroup, while the two output flags use the shared OUTPUT_OPTIONS group instead.
     */
    ParameterGroup topLevelGroup = ParameterGroup.topLevel("MotifSearchTopLevel", "Motif Search Parameters");
    ParameterGroup searchGroup = ParameterGroup.childOf(topLevelGroup, "Motif Search Parameters");
    ParameterGroup reverseGroup = ParameterGroup.childOf(topLevelGroup, "Search For Reverse Motif");
    ParameterGroup excludeGroup = ParameterGroup.childOf(topLevelGroup, "Exclude Unknown Regions");

    /**
     * Defaults to SIMPLE, so a fresh parameter set enables the search string and accuracy and
     * leaves the motif list disabled.
     */
    public final EnumKey<MotifSearchType> motifSearchTypeKey = Keys.newEnumKey(this, "motifSearchTypeKey", MotifSearchType.class).labelled("Motif Search Type")
            .withOptionKey("motif-search-type")
            .defaultsTo(MotifSearchType.SIMPLE).inGroup(searchGroup).done();
    /**
     * Optional and null at the key level; whether a string is actually required depends on the
     * search type and is enforced in validateKeys.
     */
    public final GuidedStringKey searchStringKey = Keys.newGuidedStringKey(this, "searchStringKey").defaultsToNull()
            .optional()
            .setGuides(getGuides())
            .labelled("Search String")
            .describedAs("The pattern to search for")
            .withOptionKey("search-string")
            .inGroup(searchGroup).done();
    /**
     * Accepts only MotifList objects and starts as null, so choosing MOTIF_LIST without picking a
     * list fails validation as a missing parameter.
     */
    public final ClcObjectKey motifListKey = Keys.newClcObjectKey(this, "motifListKey")
            .defaultsToNull()
            .allowedTypes(MotifList.class)
            .allowedTypesDescription("Motif List")
            .labelled("Motif List")
            .describedAs("The list of motifs that should be used in the search")
            .withOptionKey("motif-list")
            .inGroup(searchGroup).done();
    /**
     * The default of EIGHTY corresponds to a fraction of 0.8 through getNormalizedValue; the
     * checker enables this key only for SIMPLE and MOTIF_LIST.
     */
    public final EnumKey<MotifSearchAccuracy> accuracyKey = Keys.newEnumKey(this, "accuracyKey", MotifSearchAccuracy.class).defaultsTo(MotifSearchAccuracy.EIGHTY)
            .labelled("Accuracy (%)")
            .describedAs("Required fraction of identity between sequence and specified motif")
            .withOptionKey("accuracy").inGroup(searchGroup).done();
    public final BooleanKey includeNegativeStrandKey = Keys.newBooleanKey(this, "includeNegativeStrandKey").defaultsTo(false)
            .labelled("Include negative strand")
            .describedAs("Include searching on the negative strand").withOptionKey("include-negative-strand").inGroup(reverseGroup).done();

    public final BooleanKey excludeNMatchesKey = Keys.newBooleanKey(this, "excludeNMatchesKey")
            .defaultsTo(false)
            .labelled("Exclude matches in N-regions for simple motifs")
            .describedAs("Don't display search hit(s) for regions containing consecutive N's").withOptionKey("exclude-n-matches").inGroup(excludeGroup).done();

    /**
     * Both output flags default to true; validateKeys rejects the case where both are switched
     * off.
     */
    public final BooleanKey createTableKey = Keys.newBooleanKey(this, "createTableKey")
            .defaultsTo(true)
            .labelled("Create Table")
            .describedAs("Create and output a list of hits")
            .withOptionKey("create-table")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

    public final BooleanKey addAnnotationsKey = Keys.newBooleanKey(this, "addAnnotationsKey")
            .defaultsTo(true)
            .labelled("Add annotations to sequences")
            .describedAs("Add motif annotations to the input sequences")
            .withOptionKey("add-annotations").inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

    private static List<SearchGuide> getGuides() {
        return RegExpSearchGuides.getSearchGuides();
    }

    /**
     * Field initializers run after super(parameters) and before this body, so every key already
     * exists when it is registered here.
     */
    public MotifSearchParameters(AlgoParameters parameters) {
        super(parameters);
        keys = new KeyContainer();
        keys.addKeys(motifSearchTypeKey);
        keys.addKeys(searchStringKey);
        keys.addKeys(motifListKey);
        keys.addKeys(accuracyKey);
        keys.addKeys(includeNegativeStrandKey);
        keys.addKeys(excludeNMatchesKey);
        keys.addKeys(createTableKey);
        keys.addKeys(addAnnotationsKey);
    }

    public String getClassKey() {
        return "MotifSearchParameters";
    }

    public void setToDefault() {
        keys.setToDefault();
    }

    /**
     * Copies the key names into a new HashSet, so callers can change the returned set without
     * touching the container.
     */
    public Set<String> getKeys() {
        return new HashSet<String>(keys.getKeySet());
    }

    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * The anonymous checker captures applicationContext for its validate call and reads the
     * current search type on every query.
     */
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        return new CachingKeyChecker(getAlgoParameters()) {
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // For MOTIF_LIST, the list key is enabled and the string key is disabled; every
                // other type does the reverse. Accuracy is off for JAVA and PROSITE, and any key
                // not tested here is always enabled.
                if (key == motifListKey) {
                    return motifSearchTypeKey.get() == MotifSearchType.MOTIF_LIST;
                } else if (key == searchStringKey) {
                    return motifSearchTypeKey.get() != MotifSearchType.MOTIF_LIST;
                } else if (key == accuracyKey) {
                    return motifSearchTypeKey.get() == MotifSearchType.MOTIF_LIST || motifSearchTypeKey.get() == MotifSearchType.SIMPLE;
                }
                return true;
            }

            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Runs the checks that need no input data first, then adds the one check that
                // depends on the actual selection.
                MotifSearchParameters.this.validate(handler, applicationContext, activity);
                MotifSearchType motifSearchType = motifSearchTypeKey.get();
                // isInputKnown is tested first, so getAllInput is only consulted when there is
                // input; PROSITE is rejected only when the first input object is a
                // NucleotideSequenceSource.
                if (input.isInputKnown() && motifSearchType == MotifSearchType.PROSITE && inputIsNucleotide(Arrays.asList(input.getAllInput()))) {
                    handler.postInconsistentParameters("It is not possible to use " + MotifSearchType.PROSITE.getName() + " with nucleotide input", motifSearchTypeKey);
                }
            }
        };
    }

    @Override
    protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
        // Base checks run first. Each failure below posts one message and returns, so later checks
        // are skipped.
        super.validateKeys(validatorHandler, applicationContext);
        MotifSearchType motifSearchType = motifSearchTypeKey.get();

        // At least one output must be chosen; with both flags false, one message naming both keys
        // is posted and every other check is skipped.
        if (!addAnnotationsKey.get() && !createTableKey.get()) {
            validatorHandler.postInconsistentParameters("Please either create a table or add annotations", addAnnotationsKey, createTableKey);
            return;
        }

        // A motif list search only needs a selected list; for MOTIF_LIST the search string is
        // never inspected, even if it holds text.
        if (motifSearchType == MotifSearchType.MOTIF_LIST && motifListKey.get() == null) {
            validatorHandler.postMissingParameter(motifListKey);
            return;
        } else if (motifSearchType == MotifSearchType.MOTIF_LIST) {
            return;
        }

        String text = searchStringKey.get();

        // Null and blank text are both treated as missing; for example "   " trims to length 0 and
        // is reported the same way as null.
        if (text == null) {
            validatorHandler.postMissingParameter(searchStringKey);
            return;
        }
        if (text.trim().length() == 0) {
            validatorHandler.postMissingParameter(searchStringKey);
            return;
        }
        // Only the space character is tested, so for example "AT GC" is rejected as invalid here.
        if (text.contains(" ")) {
            validatorHandler.postInvalidParameter("The search string must not contain spaces", searchStringKey);
            return;
        }

        // Built once for the type-specific checks; getName supplies the display label, for example
        // "The current motif search text is not a Java motif."
        String conflictText = "The current motif search text is not a " + motifSearchType.getName() + " motif.";
        // SIMPLE text must pass MotifTools.isLetters; JAVA and PROSITE skip this and run their own
        // two-stage checks below.
        if (motifSearchType == MotifSearchType.SIMPLE && !MotifTools.isLetters(text)) {
            validatorHandler.postInconsistentParameters(conflictText, searchStringKey);
            return;
        }
        // Two stages: the MotifTools syntax test, then a real compile with java.util.regex, so
        // text that passes the first test but is not a valid Java regex, such as an unbalanced
        // parenthesis, still gets reported.
        if (motifSearchType == MotifSearchType.JAVA) {
            if (!MotifTools.isJava(text)) {
                validatorHandler.postInconsistentParameters(conflictText, searchStringKey);
                return;
            } else {
                try {
                    Pattern.compile(text);
                } catch (PatternSyntaxException e) {
                    validatorHandler.postInconsistentParameters("Compilation error", searchStringKey);
                    return;
                }
            }
        }
        if (motifSearchType == MotifSearchType.PROSITE) {
            if (!MotifTools.isProsite(text)) {
                validatorHandler.postInconsistentParameters(conflictText, searchStringKey);
                return;
            } else {
                // The Prosite text is checked by compiling the Java regex that
                // MotifTools.transform produces; the reassignment only changes this local
                // variable, and the key keeps the Prosite text.
                text = MotifTools.transform(text);
                try {
                    Pattern.compile(text);
                } catch (PatternSyntaxException e) {
                    validatorHandler.postInconsistentParameters("Your prosite regular expression has been translated to a java regular expression which cannot compile. Check your prosite regular expression.", searchStringKey);
                    return;
                }
            }
        }
    }

    /**
     * Writes one description and value pair per registered key into the entry, skipping the keys
     * that do not apply to the current search type.
     */
    public void enrichHistoryEntry(HistoryEntry entry, ApplicationContext context) {
        Set<Key<?>> ignored = getIgnoredHistoryKeys();
        for (Key key : getKeyObjects()) {
            if (ignored.contains(key)) {
                continue;
            }
            entry.addParameterEntry(key.getShortDescription(), key.getUserString());
        }
    }

    /**
     * Rebuilt on every call from the current type. Exactly one of the list key and the string key
     * is always ignored, and accuracy is also ignored for JAVA and PROSITE; for example, SIMPLE
     * ignores only motifListKey, while PROSITE ignores motifListKey and accuracyKey.
     */
    public Set<Key<?>> getIgnoredHistoryKeys() {
        Set<Key<?>> ignored = new HashSet<Key<?>>();
        if (motifSearchTypeKey.get() != MotifSearchType.MOTIF_LIST) {
            ignored.add(motifListKey);
        } else {
            ignored.add(searchStringKey);
        }
        if ((motifSearchTypeKey.get() == MotifSearchType.JAVA) || (motifSearchTypeKey.get() == MotifSearchType.PROSITE)) {
            ignored.add(accuracyKey);
        }
        return ignored;
    }

    /**
     * An empty list returns false; otherwise only the first object decides, so a mixed selection
     * is judged by its first element.
     */
    private boolean inputIsNucleotide(List<ClcObject> objects) {
        if (objects.isEmpty()) {
            return false;
        }
        return objects.get(0) instanceof NucleotideSequenceSource;
    }
}
