/*
 * Builds wizard input widgets and validation constraints for parameter keys, picking the widget
 * from the key's class through a registry of per-class factories. The constructor fills that
 * registry with defaults, and each default factory calls back into one of the small facades (check
 * boxes, combo boxes, fields, browsers) that this class creates for a given wizard state. widget()
 * looks the factory up by the key's concrete class, falls back to the key's interfaces, and caches
 * the fallback hit under the concrete class. Every facade is a fresh object bound to one state,
 * and every creator rejects a null state or key with IllegalArgumentException before anything is
 * built. Constraints all return early, reporting nothing, while the bound state is disabled.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algo.export.vcf.ChromosomeSelectionKey;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKey;
import com.zalvevio.api.base.algorithm.parameter.keys.PasswordKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.parameter.keys.FilterCriteriaKey;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetFactory;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.gui.components.MultiSelectKeyBasedRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;

/**
 * Package-private; the workbench manager is shared with browsers, the chromosome list and the
 * filter criteria editor, while the widget registry is per instance and can be extended through
 * register().
 */
final class WizardContentsFactoryImpl
    implements WizardContentsFactory
{
    private final WorkbenchManager workbenchManager;

    /**
     * Maps a key class or key interface to the factory that builds its widget; besides register()
     * entries, widget() adds entries for concrete key classes that matched through an interface.
     * Insertion order is kept but lookups never depend on it.
     */
    private final Map<Class<?>, WizardWidgetFactory> factories =
        new LinkedHashMap<Class<?>, WizardWidgetFactory>();

    /**
     * Registers sixteen default factories, one per key type. Each factory casts the key to the
     * type it was registered under, which is sound only because widget() hands it keys whose class
     * or interface matched that entry. Registering the same class again later replaces the default
     * because register() uses put.
     */
    public WizardContentsFactoryImpl(final WorkbenchManager manager) {
        this.workbenchManager = manager;
        this.register(GeneticCodeKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // A single genetic code is chosen from a combo box built by a facade that is
                // created just for this call.
                return WizardContentsFactoryImpl.this.comboBoxes(state).forKey((GeneticCodeKey) key);
            }
        });
        this.register(BooleanKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state,
                                       Key<?> key) {
                return WizardContentsFactoryImpl.this.checkBoxes(state).forKey((BooleanKey) key);
            }
        });
        this.register(EnumKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state,
                                       Key<?> key) {
                // The multiplicity's n2 picks the widget: when it equals 1 a combo box is used,
                // any other value gives a list of check boxes so several constants can be ticked.
                if (key.getMultiplicity().n2 == 1) {
                    return WizardContentsFactoryImpl.this.comboBoxes(state).forKey((EnumKey<?>) key);
                }
                return listOfCheckBoxes(state, (EnumKey<?>) key);
            }

            // The unchecked cast lets the wildcard EnumKey<?> be treated as EnumKey<E>, so the
            // constants list and the mapper share one type.
            @SuppressWarnings("unchecked")
            private <E extends Enum<E>> WizardWidget listOfCheckBoxes(
                    WizardState state, EnumKey<E> key) {
                // Every constant of the enum becomes a check box, labelled by
                // MapperTools.enumStringMapper, with five rows visible.
                return WizardContentsFactoryImpl.this.
                               checkBoxes(state).
                               list(key,
                                    Arrays.asList(key.getType().getEnumConstants()),
                                    MapperTools.enumStringMapper(key.getType()),
                                    5);
            }
        });
        this.register(TokenKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state,
                                       Key<?> key) {
                // Same split as for enums: when n2 equals 1 it is a combo box, otherwise a list
                // selector over the key's tokens.
                if (key.getMultiplicity().n2 == 1) {
                    return WizardContentsFactoryImpl.this.comboBoxes(state).forKey((TokenKey) key);
                } else {
                    // The tokens are read once, when the widget is created, and the source hands
                    // back that same collection on every get().
                    final Collection<String> c = ((TokenKey) key).getTokens();
                    Source<Collection<String>> source = new Source<Collection<String>>() {

                        @Override
                        public Collection<String> get() {
                            return c;
                        }
                    };
                    // Identity mapper: each token is shown as its own text.
                    Mapper<String, String> mapper = new Mapper<String, String>() {

                        @Override
                        public String getMappingOf(String id) {
                            return id;
                        }
                    };
                    return new ListSelectorWidget<String>(state, (TokenKey) key, source, mapper);
                }
            }
        });
        this.register(ByteKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // Numeric, text and password keys go through the fields facade, which builds plain
                // entry fields; the spinners facade is never used by these defaults.
                return WizardContentsFactoryImpl.this.fields(state).forKey((ByteKey) key);
            }
        });
        this.register(IntegerKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state,
                                       Key<?> key) {
                return WizardContentsFactoryImpl.this.fields(state).forKey((IntegerKey) key);
            }
        });
        this.register(LongKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return WizardContentsFactoryImpl.this.fields(state).forKey((LongKey) key);
            }
        });
        this.register(DoubleKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return WizardContentsFactoryImpl.this.fields(state).forKey((DoubleKey) key);
            }
        });
        this.register(StringKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return WizardContentsFactoryImpl.this.fields(state).forKey((StringKey) key);
            }
        });
        this.register(FileKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // File and object keys get browser widgets; the object browser also receives the
                // workbench manager held by this factory.
                return WizardContentsFactoryImpl.this.browsers(state).forKey((FileKey) key);
            }
        });
        this.register(ClcObjectKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return WizardContentsFactoryImpl.this.browsers(state).forKey((ClcObjectKey) key);
            }
        });
        this.register(PasswordKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return WizardContentsFactoryImpl.this.fields(state).forKey((PasswordKey) key);
            }
        });
        this.register(PageSetupKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return new PageSetupWidget(state, (PageSetupKey) key);
            }
        });
        this.register(GuidedStringKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return new GuidedTextWidget(state, (GuidedStringKey) key);
            }
        });
        this.register(ChromosomeSelectionKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // The source runs again on every get(), so the choices follow whatever track the
                // derivation key points at when the widget asks. If there is no track the list is
                // empty. The LinkedHashSet keeps genome order and lists a repeated chromosome name
                // only once.
                Source<Collection<String>> source = new Source<Collection<String>>() {

                    @Override
                    public Collection<String> get() {
                        Set<String> all = new LinkedHashSet<String>();
                        SymbolTrack track = ((ChromosomeSelectionKey) key).
                                                getChromosomeDerivationKey().
                                                getClcObject(workbenchManager);
                        if (track != null) {
                            for (Chromosome c : track.getGenome()) {
                                all.add(c.getName());
                            }
                        }
                        return all;
                    }
                };
                // Chromosome names are shown exactly as stored.
                Mapper<String, String> mapper = new Mapper<String, String>() {

                    @Override
                    public String getMappingOf(String id) {
                        return id;
                    }
                };
                return new ListSelectorWidget<String>(state, (ChromosomeSelectionKey) key, source, mapper);

            }
        });
        this.register(FilterCriteriaKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // The editor gets the constructor's manager argument, which is the same object as
                // the workbenchManager field.
                return new FilterCriteriaEditor(state, (FilterCriteriaKey) key, manager);
            }
        });
    }

    @Override
    public WizardWidget widget(WizardState state, Key<?> key) {
        checkState(state);
        checkKey(key);
        WizardWidgetFactory factory = factories.get(key.getClass());
        if (factory == null) {
            for (Class<?> clz : ClassTools.getInterfacesBetween(key.getClass(), Key.class)) {
                factory = factories.get(clz);
                if (factory != null) {
                    // Caching the hit under the concrete class skips the interface walk on later
                    // calls for the same class.
                    factories.put(key.getClass(), factory);
                    break;
                }
            }
        }
        if (factory != null) {
            return factory.widget(state, key);
        }
        throw new IllegalArgumentException("No default widget for key type: "+key);
    }

    /**
     * Each facade accessor below builds a new facade on every call and keeps no cache; the
     * facade's constructor performs the null state check.
     */
    public Labels labels(WizardState state) {
        return new LabelsImpl(state);
    }

    @Override
    public CheckBoxes checkBoxes(WizardState state) {
        return new CheckBoxesImpl(state);
    }

    @Override
    public Fields fields(WizardState state) {
        return new FieldsImpl(state);
    }

    @Override
    public ComboBoxes comboBoxes(WizardState state) {
        return new ComboBoxesImpl(state);
    }

    @Override
    public RadioButtons radioButtons(WizardState state) {
        return new RadioButtonsImpl(state);
    }

    /**
     * Browsers is the only facade that needs the workbench manager, so it is passed along here.
     */
    public Browsers browsers(WizardState state) {
        return new BrowsersImpl(workbenchManager, state);
    }

    public Spinners spinners(WizardState state) {
        return new SpinnersImpl(state);
    }

    @Override
    public Constraints constraints(WizardState state) {
        return new ConstraintsImpl(state);
    }

    /**
     * Shared precondition check used by every facade method that takes a key; it throws
     * IllegalArgumentException rather than a NullPointerException.
     */
    private static void checkKey(Key<?> key) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
    }

    private static void checkState(WizardState state) {
        if (state == null) {
            throw new IllegalArgumentException("WizardState cannot be null");
        }
    }

    /**
     * Creates file and workbench object selectors for one wizard state; the manager is stored as
     * given and is not checked for null.
     */
    private static final class BrowsersImpl
        implements Browsers
    {

        private final WorkbenchManager workbenchManager;

        private final WizardState state;

        BrowsersImpl(WorkbenchManager workbenchManager, WizardState state) {
            checkState(state);
            this.workbenchManager = workbenchManager;
            this.state = state;
        }

        @Override
        public WizardWidget forKey(FileKey key) {
            checkKey(key);
            return new FileWidget(state, key);
        }

        @Override
        public WizardWidget forKey(ClcObjectKey key) {
            checkKey(key);
            // The prompt is "Select " followed by the key's URL value definition. A key-based
            // restrictor is built from the key and that prompt, and what it returns from
            // getInputObjectsFrom(state) is handed to the widget.
            final String description = "Select "+key.getUrlValueDefinition();
            return new ClcObjectBrowserWidget(state, key, workbenchManager, new MultiSelectKeyBasedRestrictor(key, description).
                                                                               getInputObjectsFrom(state));
        }

        /**
         * Same browser, but the caller's restrictor is used in place of the key-based one.
         */
        public WizardWidget restricted(ClcObjectKey key, MultiSelectRestrictor restrictor) {
            checkKey(key);
            return new ClcObjectBrowserWidget(state, key, workbenchManager, restrictor);
        }

        /**
         * Generic list selector: the caller supplies the candidate values through the source and
         * their display text through the mapper.
         */
        public <T> WizardWidget pickList(Key<T> key, Source<Collection<T>> source, Mapper<T, String> mapper) {
            checkKey(key);
            return new ListSelectorWidget<T>(state, key, source, mapper);
        }

    }

    /**
     * Creates check box widgets for one state; a check box maps its two states onto a pair of
     * caller-chosen values.
     */
    private static final class CheckBoxesImpl
        implements CheckBoxes
    {
        private final WizardState state;

        public CheckBoxesImpl(WizardState state) {
            checkState(state);
            this.state = state;
        }

        @Override
        public WizardWidget forKey(BooleanKey key) {
            checkKey(key);
            // TRUE and FALSE are passed in the same positions as yes and no in chooser().
            return new CheckBoxWidget<Boolean>(state, key, Boolean.TRUE, Boolean.FALSE);
        }

        @Override
        public <T> WizardWidget list(Key<T> key, List<T> values,
                                     Mapper<T, String> mapper, int visibleRows) {
            checkKey(key);
            // The values list, its mapper and the row count go to the widget unchanged; the enum
            // default above passes five rows.
            return new CheckBoxListWidget<T>(state, key, values, mapper, visibleRows);
        }

        public <T> WizardWidget chooser(Key<T> key, T yes, T no) {
            checkKey(key);
            return new CheckBoxWidget<T>(state, key, yes, no);
        }

    }

    /**
     * Creates drop-down choices for one state, for enums, tokens, genetic codes or any
     * caller-supplied list.
     */
    private static final class ComboBoxesImpl
        implements ComboBoxes
    {

        private final WizardState state;

        ComboBoxesImpl(WizardState state) {
            checkState(state);
            this.state = state;
        }

        @Override
        @SuppressWarnings("unchecked")
        public WizardWidget forKey(EnumKey<?> key) {
            checkKey(key);
            return new ComboBoxWidget(state, key, Arrays.asList(key.getType().getEnumConstants()),
                                          MapperTools.enumStringMapper(key.getType()));
        }

        @Override
        public WizardWidget forKey(final TokenKey key) {
            checkKey(key);
            // The token set is copied into a list in the set's iteration order. The third mapper
            // gives each token's description, taken from the key's getDescriptionFor.
            final Set<String> tokens = key.getTokens();
            return new ComboBoxWidget<String>(state, key, new ArrayList<String>(tokens),
                                                     MapperTools.stringValueMapper(String.class),
                                                     new Mapper<String, String>() {

                @Override
                public String getMappingOf(String token) {
                    return key.getDescriptionFor(token);
                }
            });
        }

        public <T> WizardWidget forNamedValues(Key<T> key, List<T> list,
                                               Mapper<T, String> mapper) {
            checkKey(key);
            return new ComboBoxWidget<T>(state, key, list, mapper);
        }


        /**
         * Choices are the available genetic codes, viewed through
         * MappedCollections.oneWayMappedList with MapperTools.toStringMapper and paired with
         * MapperTools.idMapper; the raw type sidesteps the generic mismatch between those pieces.
         */
        @Override
        @SuppressWarnings("unchecked")
        public WizardWidget forKey(GeneticCodeKey key) {
            checkKey(key);
            return new ComboBoxWidget(state, key,
                                                          MappedCollections.oneWayMappedList(GeneticCodeKeyBuilder.getAvailableCodes(),
                                                                                                              MapperTools.toStringMapper()),
                                                          MapperTools.idMapper());
        }

    }

    /**
     * Creates cross-field validation rules bound to one state. Every rule first checks
     * state.isEnabled() and reports nothing when it is false. getParameterKeys() lists the unique
     * key strings a rule depends on.
     */
    private static final class ConstraintsImpl
        implements Constraints
    {
        private final WizardState state;

        ConstraintsImpl(WizardState state) {
            checkState(state);
            this.state = state;
        }

        @Override
        public WizardConstraint atLeastOneSelected(BooleanKey... keys) {
            // All keys are checked before anything is built, so one null key rejects the whole
            // call.
            for (BooleanKey k : keys)
                checkKey(k);
            // Cloning the varargs array means later writes to the caller's array cannot change
            // which keys are checked.
            final BooleanKey[] keyArray = keys.clone();
            return new WizardConstraint () {

                @Override
                public void checkValidity(WizardErrorHandler verifier) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    // Passes as soon as one key reads true. With an empty key array the loop never
                    // returns early, so an enabled state always gets the error.
                    for (BooleanKey key : keyArray) {
                        if (key.get()) {
                            return;
                        }
                    }
                    verifier.put(InputError.createInconsistentInputError("At least one option must be selected"));
                }

                @Override
                public Set<String> getParameterKeys() {
                    Set<String> set = new HashSet<String>(keyArray.length);
                    for (BooleanKey k : keyArray) {
                        set.add(k.getUniqueKey());
                    }
                    return set;
                }
            };
        }

        public WizardConstraint odd(final IntegerKey key) {
            checkKey(key);
            return new WizardConstraint() {

                @Override
                public void checkValidity(WizardErrorHandler verifier) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    int x = key.get();
                    // The low bit test marks even values, negatives included: 4 & 1 is 0, so 4 is
                    // reported, while -3 & 1 is 1, so -3 passes.
                    if ((x&1)==0)
                        verifier.put(InputError.createIllegalInputError(key.getShortDescription()+" must be odd"));
                }

                @Override
                public Set<String> getParameterKeys() {
                    return Collections.singleton(key.getUniqueKey());
                }
            };
        }

        /**
         * Holds lowKey <= highKey; the message is built from both keys' short descriptions.
         */
        public WizardConstraint lessThanOrEqual(final IntegerKey lowKey, final IntegerKey highKey) {
            checkKey(lowKey);
            checkKey(highKey);
            return new WizardConstraint() {

                @Override
                public Set<String> getParameterKeys() {
                    return CreateSet.of(lowKey.getUniqueKey(), highKey.getUniqueKey());
                }

                @Override
                public void checkValidity(WizardErrorHandler verifier) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    Integer lowValue = lowKey.get();
                    Integer highValue = highKey.get();
                    // When either value is unset the check is skipped, so an empty field never
                    // raises this error; the missing value can be caught by mandatory().
                    if (lowValue == null || highValue == null)
                        return;
                    // Equal values pass; for example low 10 with high 5 is reported, low 5 with
                    // high 5 is not.
                    if (highValue < lowValue)
                        verifier.put(InputError.createInconsistentInputError(lowKey.getShortDescription()+" cannot be larger than "+highKey.getShortDescription()));
                }
            };
        }

        @Override
        public WizardConstraint asSpecified(final KeyChecker checker, final Collection<? extends Key<?>> keys) {
            Null.check(checker);
            Null.check(keys);
            if (keys.contains(null)) throw new IllegalArgumentException("null key not allowed");
            return new WizardConstraint()
            {
                // Copied once at creation, which drops duplicates and keeps the caller's order;
                // later changes to the caller's collection are not seen.
                private final Set<Key<?>> keySet = new LinkedHashSet<Key<?>>(keys);

                @Override
                public void checkValidity(final WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) return;
                    ParameterValidationHandler validationHandler =
                        new ParameterValidationHandler()
                        {
                            // Reports about keys outside this constraint's set are dropped,
                            // because other constraints cover those keys.
                            public void postMissingParameter(Key<?> key) {
                                if (keySet.contains(key)) {
                                    errorHandler.put(InputError.createMissingInputError(key.getShortDescription()+" is missing required value"));
                                }
                            }
                            public void postInvalidParameter(String msg, Key<?> key) {
                                if (keySet.contains(key)) {
                                    errorHandler.put(InputError.createIllegalInputError(key.getShortDescription()+" "+msg));
                                }
                            }
                            // One message is posted at most once per report, even when several of
                            // its keys belong to this set; the loop stops at the first match.
                            public void postInconsistentParameters(String msg, Key<?>... problemKeys) {
                                for (Key<?> problemKey : problemKeys) {
                                    if (keySet.contains(problemKey)) {
                                        errorHandler.put(InputError.createInconsistentInputError(msg));
                                        return;
                                    }
                                }
                            }

                            public void postWarning(String msg, Key<?>... keys) {
                                for (Key<?> problemKey : keys) {
                                    if (keySet.contains(problemKey)) {
                                        errorHandler.put(InputError.createWarning(msg));
                                        return;
                                    }
                                }
                            }
                        };

                    try {
                        // The step model is turned into an input selection on every check, so
                        // validation sees the current inputs.
                        checker.validate(keySet, WizardFacadeImpl.createInputSelection(state.getStepModel()), validationHandler, NullActivity.INSTANCE);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e); // NullActivity should not be interrupted
                    }
                }

                @Override
                public Set<String> getParameterKeys() {
                    Set<String> set = new HashSet<String>(keySet.size());
                    for (Key<?> k : keySet) {
                        set.add(k.getUniqueKey());
                    }
                    return set;
                }
            };
        }

        /**
         * Compares the number of values a key holds with the multiplicity's n1 and reports when
         * there are fewer. Example: n1 = 3 with one value gives "requires " followed by
         * StringTools.getNumberAsString(3) and " values", while zero values gives "must be
         * specified".
         */
        public WizardConstraint lowerMultiplicityAsSpecified(final Key<?> key) {
            Null.check(key);
            return new WizardConstraint()
            {
                @Override
                public void checkValidity(WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    int size = key.getAll().size();
                    DoubleInt mult = key.getMultiplicity();
                    // Enough values, or more than enough, passes here; this rule checks only the
                    // lower side.
                    if (mult.n1 <= size) {
                        return;
                    }
                    String required = size < 1 ?
                            "must be specified" :
                            "requires "+StringTools.getNumberAsString(mult.n1)+" values";
                    errorHandler.put(InputError.createMissingInputError(key.getShortDescription()+" "+required));
                }

                @Override
                public Set<String> getParameterKeys() {
                    return Collections.singleton(key.getUniqueKey());
                }
            };
        }

        /**
         * Fails only when the key holds no values at all; whatever values are present are not
         * checked.
         */
        @Override
        public WizardConstraint mandatory(final Key<?> key) {
            checkKey(key);
            return new WizardConstraint() {

                @Override
                public void checkValidity(WizardErrorHandler verifier) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    if (key.getAll().isEmpty()) {
                        verifier.put(InputError.createMissingInputError(key.getShortDescription()+" must be set"));
                    }
                }

                @Override
                public Set<String> getParameterKeys() {
                    return Collections.singleton(key.getUniqueKey());
                }
            };
        }
    }

    /**
     * Plain entry fields for numbers, strings and passwords; the constructor's default factories
     * use these for byte, integer, long, double, string and password keys.
     */
    private static final class FieldsImpl
        implements Fields
    {
        private final WizardState state;

        FieldsImpl(WizardState state) {
            checkState(state);
            this.state = state;
        }

        @Override
        public WizardWidget forKey(LongKey key) {
            checkKey(key);
            return new LongWidget2(state, key);
        }

        @Override
        public WizardWidget forKey(ByteKey key) {
            checkKey(key);
            return new ByteWidget(state,key);
        }

        @Override
        public WizardWidget forKey(IntegerKey key) {
            checkKey(key);
            return new IntegerWidget2(state, key);
        }

        @Override
        public WizardWidget forKey(DoubleKey key) {
            checkKey(key);
            return new DoubleFieldWidget(state,key);
        }

        @Override
        public WizardWidget forKey(StringKey key) {
            checkKey(key);
            return new TextWidget2(state, key);
        }

        @Override
        public WizardWidget forKey(PasswordKey key) {
            checkKey(key);
            return new PasswordWidget(state, key);
        }

    }


    /**
     * Creates label widgets. The first key's unique key is used as the widget's identifier, and
     * the key set passed along lists the keys the text depends on.
     */
    private static final class LabelsImpl
        implements Labels
    {

        private final WizardState state;

        LabelsImpl(WizardState state) {
            checkState(state);
            this.state = state;
        }

        public WizardWidget fixed(final String text) {
            // A fixed label uses its own text as its identifier and depends on no keys.
            return new LabelWidget(state, text, Sources. constant(text), Collections.<Key<?>>emptySet());
        }

        /**
         * Keys are collected into a LinkedHashSet, so a key given twice supplies only one argument
         * to Sources.format; the arguments follow the order in which the keys were first given.
         */
        public WizardWidget formatted(String format, Key<?> first, Key<?> ... remaining) {
            checkKey(first);
            Set<Key<?>> keys = new LinkedHashSet<Key<?>>(1+remaining.length);
            keys.add(first);
            for (Key<?> k : remaining) {
                checkKey(k);
                keys.add(k);
            }
            return new LabelWidget(state, first.getUniqueKey(), Sources.format(format, keys.toArray(new Key<?>[0])), keys);
        }

        /**
         * The caller's source supplies the text; the keys only name what the label depends on.
         */
        public WizardWidget dynamic(Source<String> textSource, Key<?> first, Key<?>... remaining) {
            checkKey(first);
            Set<Key<?>> keys = new LinkedHashSet<Key<?>>(1+remaining.length);
            keys.add(first);
            for (Key<?> k : remaining) {
                checkKey(k);
                keys.add(k);
            }
            return new LabelWidget(state, first.getUniqueKey(), textSource, keys);
        }

        public <T> WizardWidget dynamic(final Mapper<T, String> textMapper, final Key<T> key) {
            checkKey(key);
            return new LabelWidget(state, key.getUniqueKey(), new Source<String>() {

                @Override
                public String get() {
                    // The text is produced on each get() by mapping the key's current value.
                    return textMapper.getMappingOf(key.get());
                }
            }, Collections.<Key<?>>singleton(key));
        }

    }

    /**
     * Creates radio buttons in which one ButtonGroup makes the buttons of a single call exclusive,
     * so selecting one clears the others.
     */
    private static final class RadioButtonsImpl
        implements RadioButtons
    {

        private final WizardState state;

        public RadioButtonsImpl(WizardState state) {
            checkState(state);
            this.state = state;
        }

        @Override
        public <E extends Enum<E>> Map<E, WizardWidget> forKey(EnumKey<E> key) {
            checkKey(key);
            ButtonGroup bg = new ButtonGroup();
            // The EnumMap holds one button per constant in declaration order. A constant that
            // implements Named or Described supplies its own label or tooltip text; otherwise
            // toString() and the key's long description are used, and value.name() is passed as
            // the identifier.
            Map<E, WizardWidget> radioButtons = new EnumMap<E, WizardWidget>(key.getType());
            for (E value : key.getType().getEnumConstants()) {
                String name = (value instanceof Named) ? ((Named) value).getName() : value.toString();
                String desc = (value instanceof Described) ? ((Described) value).getDescription() : key.getLongDescription();
                RadioButtonWidget<E> b = new RadioButtonWidget(state, key, value, name, desc, value.name(), bg);
                radioButtons.put(value, b);
            }
            return radioButtons;
        }

        public Map<String, WizardWidget> forKey(TokenKey key) {
            checkKey(key);
            ButtonGroup bg = new ButtonGroup();
            Set<String> tokens = key.getTokens();
            // The LinkedHashMap keeps the key's token order, and each token serves as its own
            // label and identifier. Null.cond chooses between the token's description and the
            // key's long description.
            Map<String, WizardWidget> radioButtons = new LinkedHashMap<String, WizardWidget>(tokens.size());
            for (String token : tokens) {
                String desc = Null.cond(key.getDescriptionFor(token), key.getLongDescription());
                RadioButtonWidget<String> b = new RadioButtonWidget(state, key, token, token, desc, token, bg);
                radioButtons.put(token, b);
            }
            return radioButtons;
        }

        /**
         * Unlike forKey, the grouped factories hand out buttons one at a time, so they can be
         * placed separately while still sharing one group.
         */
        @Override
        public <E extends Enum<E>> ValueWizardWidgetFactory<E> createGroupedRadioButtonsFactory(EnumKey<E> key) {
            return new GroupedEnumWidgetFactory<E>(state, key);
        }

        public ValueWizardWidgetFactory<String> createGroupedRadioButtonsFactory(TokenKey key) {
            return new GroupedTokenWidgetFactory(state, key);
        }

        public static class GroupedEnumWidgetFactory<E extends Enum<E>>
            implements ValueWizardWidgetFactory<E>
        {

            private final EnumKey<E> key;
            private final WizardState state;
            /**
             * Created once per factory, so every button from this factory, under whatever child
             * state, is in the same exclusive group.
             */
            private final ButtonGroup group = new ButtonGroup();

            public GroupedEnumWidgetFactory(WizardState state, EnumKey<E> key) {
                checkKey(key);
                this.state = state;
                this.key = key;
            }

            @Override
            public WizardWidget widget(E value) {
                return createButton(state, value);
            }

            @Override
            public WizardWidget widget(Mapper<WizardState, WizardState> childStateMapper, E value) {
                return createButton(childStateMapper.getMappingOf(state), value);
            }

            /**
             * The state parameter shadows the field so both widget() overloads can share this
             * code; labels follow the same Named and Described rules as forKey(EnumKey).
             */
            private WizardWidget createButton(WizardState state, E value) {
                String name = (value instanceof Named) ? ((Named) value).getName() : value.toString();
                String desc = (value instanceof Described) ? ((Described) value).getDescription() : key.getLongDescription();
                return new RadioButtonWidget<E>(state, key, value, name, desc, value.name(), group);
            }
        }

        /**
         * The token version of the grouped factory; it does not check its key, so a null key only
         * fails when a button is built.
         */
        public static class GroupedTokenWidgetFactory
            implements ValueWizardWidgetFactory<String>
        {

            private final WizardState state;
            private final TokenKey key;
            private final ButtonGroup group = new ButtonGroup();

            public GroupedTokenWidgetFactory(WizardState state, TokenKey key) {
                this.state = state;
                this.key = key;
            }

            @Override
            public WizardWidget widget(String value) {
                return createButton(state, value);
            }

            @Override
            public WizardWidget widget(Mapper<WizardState, WizardState> childStateMapper, String value) {
                return createButton(childStateMapper.getMappingOf(state), value);
            }

            private WizardWidget createButton(WizardState state, String value) {
                // Description choice matches forKey(TokenKey): the token's own description and the
                // key's long description, picked by Null.cond.
                String desc = Null.cond(key.getDescriptionFor(value), key.getLongDescription());
                return new RadioButtonWidget<String>(state, key, value, value, desc, value, group);
            }
        }

    }

    /**
     * Spinner widgets for integer and long keys; they use different widget classes from the Fields
     * facade and are reached only through spinners().
     */
    private static final class SpinnersImpl
        implements Spinners
    {

        private final WizardState state;

        SpinnersImpl(WizardState state) {
            checkState(state);
            this.state = state;
        }

        public WizardWidget forKey(IntegerKey key) {
            checkKey(key);
            return new IntegerWidget(state, key);
        }

        public WizardWidget forKey(LongKey key) {
            checkKey(key);
            return new LongWidget(state, key);
        }
    }

    /**
     * Adds or replaces the factory for a key class or interface. Because widget() caches interface
     * matches under concrete classes, a registration made after a lookup does not reach classes
     * that were already cached.
     */
    public void register(final Class<?> keyClass, final WizardWidgetFactory factory) {
        Null.check(keyClass);
        Null.check(factory);
        factories.put(keyClass, factory);
    }
}
