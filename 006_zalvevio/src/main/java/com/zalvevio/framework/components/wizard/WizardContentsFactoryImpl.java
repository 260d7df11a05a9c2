/*
 * Builds wizard widgets and validation constraints for algorithm parameter keys. The constructor
 * fills the keyMappings registry with one widget factory per key type. widget(state, key) looks a
 * factory up by the key's concrete class, falls back to the interfaces between that class and Key,
 * and caches any hit. The registered factories hand off to the per-state helper objects returned
 * by labels, checkBoxes, fields, comboBoxes, radioButtons, browsers, spinners and constraints, and
 * each of those helpers rejects a null state when it is built. The WorkbenchManager passed to the
 * constructor is shared with the widgets and value sources that load objects, metadata or editor
 * settings, and every constraint built here skips its check while its state is disabled.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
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
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChangeListener;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.PageSetupKey;
import com.zalvevio.api.base.algorithm.parameter.keys.PasswordKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ViewSettingsKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ViewSettingsKeyUtils;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.parameter.keys.FilterCriteriaKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnSelectionKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnValueKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.localfile.LocalFileKey;
import com.zalvevio.api.clc.base.algo.export.vcf.ChromosomeSelectionKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetFactory;
import com.zalvevio.api.clc.util.string.StringSorter;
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
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;

final class WizardContentsFactoryImpl implements WizardContentsFactory {
    private final WorkbenchManager manager;
    /**
     * Maps a key class or interface to the factory that builds its default widget, in insertion
     * order. widget() also adds entries for concrete classes it resolved through an interface, so
     * the map grows with use. Registering the same class again replaces its factory.
     */
    private final Map<Class<?>, WizardWidgetFactory> keyMappings = new LinkedHashMap<>();

    /**
     * Registers the built-in factories in order. A caller can override any of them later through
     * registerDefaultWizardWidget with the same class.
     */
    public WizardContentsFactoryImpl(WorkbenchManager manager) {
        this.manager = manager;
        registerDefaultWizardWidget(GeneticCodeKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // Shows the available genetic codes in a combo box; see
                // ComboBoxesImpl.forKey(GeneticCodeKey).
                return comboBoxes(state).forKey((GeneticCodeKey) key);
            }
        });
        registerDefaultWizardWidget(BooleanKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return checkBoxes(state).forKey((BooleanKey) key);
            }
        });
        registerDefaultWizardWidget(EnumKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // A multiplicity whose n2 is exactly 1 gets a single-choice combo box. Any other
                // n2 gets a checkbox list that allows several constants to be selected.
                if (key.getMultiplicity().n2==1) {
                    return comboBoxes(state).forKey((EnumKey) key);
                } else {
                    return listFor(state, (EnumKey<?>) key);
                }
            }
           
            // Separate generic helper that binds the enum type E, so the constants list and the
            // formatter line up with CheckBoxes.list; it offers every constant and passes 5 as
            // maxChoicesShown.
            private <E extends Enum<E>> WizardWidget listFor(WizardState state, EnumKey<E> key) {
                List<E> available = Arrays.asList(key.getType().getEnumConstants());
                Mapper<E,String> userFormatter = key.getUserFormatter();
                return checkBoxes(state).list(key, available, userFormatter, 5);
            }
        });
        registerDefaultWizardWidget(TokenKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // Same split as EnumKey: n2 equal to 1 gives a combo box, otherwise a pick list
                // over the key's tokens.
                if (key.getMultiplicity().n2==1) {
                    TokenKey tokenKey = (TokenKey) key;
                    return comboBoxes(state).forKey(tokenKey);
                } else {
                    // The tokens are read once, when the widget is built. The Source then returns
                    // that same set on every get instead of calling getTokens again.
                    final Set<String> tokens = ((TokenKey) key).getTokens();
                    Source<Collection<String>> source = new Source<Collection<String>>() {
                        @Override
                        public Collection<String> get() {
                            return tokens;
                        }
                    };
                    Mapper<String,String> mapper = ((TokenKey) key).getUserFormatter();
                    return new PickListWizardWidget<String>(state, (TokenKey) key, source, mapper);
                }
            }
        });
        registerDefaultWizardWidget(DynamicTokenKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // Each widget gets its own DynamicTokenKeyInputForAlgo, bound to the given state
                // and the shared manager.
                DynamicTokenKeyInput dynamicTokenKeyInput = new DynamicTokenKeyInputForAlgo(state, manager);
                return new DynamicTokenKeyWizardWidget(state, (DynamicTokenKey)key, dynamicTokenKeyInput);
            }
        });
        registerDefaultWizardWidget(LocalFileKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return new LocalFileKeyWizardWidget(state, (LocalFileKey) key);
            }
        });
        registerDefaultWizardWidget(ByteKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // Byte, integer, long, double, string and password keys all go to the text-field
                // helper, which picks the widget class by key type.
                return fields(state).forKey((ByteKey) key);
            }
        });
        registerDefaultWizardWidget(IntegerKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return fields(state).forKey((IntegerKey) key);
            }
        });
        registerDefaultWizardWidget(LongKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return fields(state).forKey((LongKey) key);
            }
        });
        registerDefaultWizardWidget(DoubleKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return fields(state).forKey((DoubleKey) key);
            }
        });
        registerDefaultWizardWidget(StringKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return fields(state).forKey((StringKey) key);
            }
        });
        registerDefaultWizardWidget(FileKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // File and object keys both go to the browser helper; object keys also get an
                // input restrictor there.
                return browsers(state).forKey((FileKey) key);
            }
        });
        registerDefaultWizardWidget(ClcObjectKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return browsers(state).forKey((ClcObjectKey) key);
            }
        });
        registerDefaultWizardWidget(PasswordKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return fields(state).forKey((PasswordKey) key);
            }
        });
        registerDefaultWizardWidget(PageSetupKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return new PageSetupWizardWidget(state, (PageSetupKey) key);
            }
        });
        registerDefaultWizardWidget(GuidedStringKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return new GuidedTextFieldWizardWidget(state, (GuidedStringKey) key);
            }
        });
        registerDefaultWizardWidget(ChromosomeSelectionKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // Combines a free text field with a pick list of chromosome names. The names come
                // from the object that the key's derivation key points to.
                final ChromosomeSelectionKey chromosomeSelectionKey = (ChromosomeSelectionKey) key;
                Source<Collection<String>> source = new Source<Collection<String>>() {
                    @Override
                    public Collection<String> get() {
                        // Built again on every get, so the list follows the object currently
                        // selected. The LinkedHashSet keeps genome order and keeps a repeated name
                        // only once. A null object gives an empty list.
                        Set<String> chromosomeNames = new LinkedHashSet<>();
                        SymbolTrack track = (SymbolTrack) chromosomeSelectionKey.getChromosomeDerivationKey().getClcObject(manager);
                        if (track != null) {
                            for (Chromosome chromosome : track.getGenome()) {
                                chromosomeNames.add(chromosome.getName());
                            }
                        }
                        return chromosomeNames;
                    }
                };
                TextFieldAndPickListWizardWidget widget = new TextFieldAndPickListWizardWidget(state, chromosomeSelectionKey, source);
                
                final ClcObjectKey chromosomeDerivationKey = chromosomeSelectionKey.getChromosomeDerivationKey();
                // The pick list is only offered while the derivation key holds at least one value,
                // for example it stays off until an input object is chosen. The listener is called
                // once right after registration so the widget starts in the right state rather
                // than waiting for the first change.
                if (chromosomeDerivationKey != null) {
                    final KeyChangeListener<ClcUrlBean> keyChangeListener = () -> widget.setPickListOptionsAvailable(chromosomeDerivationKey.getAll().size() >= 1);
                    chromosomeDerivationKey.addKeyChangeListener(keyChangeListener);
                    keyChangeListener.keyChanged();
                }
                return widget;
            }
        });
        registerDefaultWizardWidget(FilterCriteriaKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                return new FilterCriteriaWizardWidget(state, (FilterCriteriaKey) key, manager);
            }
        });
        
        registerDefaultWizardWidget(MetadataColumnSelectionKey.class, new WizardWidgetFactory() {
            

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // Provides the column names for the pick list, re-evaluated on every get.
                Source<Collection<String>> source=new Source<Collection<String>>() {
                    

                    @Override
                    public Collection<String> get() {
                        List<MetadataColumn<?>> columns = null;
                        MetadataTable metaTable = null;
                        // Metadata supplied by the step itself (a state that is a
                        // StepMetadataProvider) takes precedence. Only when that yields null is
                        // the table object behind the key's derivation key loaded through the
                        // manager. If both are absent the list is empty.
                        if (state instanceof StepMetadataProvider) {
                            metaTable = ((StepMetadataProvider) state).getProvidedMetadata();
                        }
                        if (metaTable != null) {
                            columns = metaTable.columns();
                        } else {
                            MetadataColumnSelectionKey metadataColumnSelectionKey = (MetadataColumnSelectionKey) key;
                            MetadataTableObjectKey metadataDerivationKey = metadataColumnSelectionKey.getMetadataDerivationKey();
                            MetadataTableObject metadataTableObject = metadataDerivationKey.getMetadataTableObject(manager);
                            if (metadataTableObject != null) {
                                columns = MetadataBridge.instance().columnsOf(metadataTableObject);
                            }
                        }
                        if (columns != null) {
                            return columns.stream().map(MetadataColumn::name).collect(Collectors.toList());
                        }
                        return Collections.emptyList();
                    }

                };

                // Goes through the facade's current contents factory rather than calling browsers
                // on this instance directly.
                WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
                Browsers browsers = wcf.browsers(state);
                return browsers.pickList((MetadataColumnSelectionKey) key, source, MapperTools.idMapper());
            }
        });
        
        registerDefaultWizardWidget(MetadataTableObjectKey.class, new WizardWidgetFactory() {
            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                MetadataTableObjectKey metadataTableKey = (MetadataTableObjectKey)key;
                return new MetadataTableWizardWidget(state, metadataTableKey, manager);
            }
        });
        
        registerDefaultWizardWidget(MetadataColumnValueKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                MetadataColumnValueKey metadataColumnLevelKey = (MetadataColumnValueKey) key;

                // Provides the column's possible values, sorted, with a null value placed at the
                // end.
                Source<Collection<String>> source = new Source<Collection<String>>() {
                    @Override
                    public Collection<String> get() {
                        Function<String, Collection<String>> columnToValuesFunction = null;
                        // When the step provides metadata, the key receives a function from column
                        // name to the step's values. Otherwise null is passed to the key together
                        // with the manager.
                        if (state instanceof StepMetadataProvider && ((StepMetadataProvider) state).hasProvidedMetadata()) {
                                columnToValuesFunction = ((StepMetadataProvider) state)::getProvidedMetadataValuesForColumn;
                        }
                        Set<String> possibleValues = metadataColumnLevelKey.getPossibleValues(columnToValuesFunction, manager);
                        // a null value is kept out of the sorting and appended last
                        boolean containsNull = false;
                        List<String> possibleValuesWithNullLast = new ArrayList<>();
                        for (String  value : possibleValues) {
                            if (value == null) {
                                containsNull = true;
                            } else {
                                possibleValuesWithNullLast.add(value);
                            }
                        }
                        // Only non-null values are sorted, then null is appended. For example
                        // {"b", null, "a"} becomes ["a", "b", null], assuming StringSorter orders
                        // "a" before "b".
                        List<String> sortedPossibleValuesWithNullLast = StringSorter.getSorted(possibleValuesWithNullLast);
                        if (containsNull) 
                            sortedPossibleValuesWithNullLast.add(null);
                        
                        return sortedPossibleValuesWithNullLast;
                    }

                };

                WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
                Browsers browsers = wcf.browsers(state);
                return browsers.pickList(metadataColumnLevelKey, source, MapperTools.idMapper());

            }

        });
        
        registerDefaultWizardWidget(ViewSettingsKey.class, new WizardWidgetFactory() {

            @Override
            public WizardWidget widget(WizardState state, Key<?> key) {
                // TreeMap keeps the offered settings sorted by name. Each value is the string form
                // of a State holding one child under that name.
                SortedMap<String,String> namedViewSettings = new TreeMap<>();

                State factorySettingsState = new State();
    
                // The first entry is the factory settings, stored as an empty State child under
                // its display name.
                factorySettingsState.putChild("CLC Standard Settings", new State());
                namedViewSettings.put("CLC Standard Settings", ViewSettingsKeyUtils.stateToString(factorySettingsState));
                
                // View settings of current open editors with the given type
                State viewSettingsForClassKey = manager.getEditorManager().getSettingsMapForEditorType(((ViewSettingsKey) key).getViewSettingsClassKey());
                // Adds one entry per settings name known for the key's editor type. A name equal
                // to the factory entry's name overwrites that entry, because map keys are unique.
                for (String viewSettingsName : viewSettingsForClassKey.keySet()) {
                    State editorSettingsState = new State();
                    editorSettingsState.putChild(viewSettingsName, viewSettingsForClassKey.getChild(viewSettingsName));
                    namedViewSettings.put(viewSettingsName, ViewSettingsKeyUtils.stateToString(editorSettingsState));
                }
                
                return new ViewSettingsWizardWidget(state, (ViewSettingsKey) key, namedViewSettings);
            }
        });
    }

    @Override
    public WizardWidget widget(WizardState state, Key<?> key) {
        check(state);
        check(key);

        // The exact concrete class is tried first; this also hits entries cached by earlier
        // interface lookups.
        WizardWidgetFactory result = keyMappings.get(key.getClass());

        // if not exactly present, then look up interfaces extended by the class.
        if (result==null) {
            Class<? extends Key> concreteClass = key.getClass();
            // The interfaces are tried in the order ClassTools returns them, and the first
            // registered one wins. For example, an unregistered class that implements a registered
            // key interface uses that interface's factory.
            List<Class<?>> interfaces = ClassTools.getInterfacesBetween(concreteClass, Key.class);
            for (Class<?> type : interfaces) {
                result = keyMappings.get(type);
                if (result!=null) {
                    // cache result for next use
                    keyMappings.put(key.getClass(), result);
                    break;
                }
            }
        }

        // now return the result, if any.
        if (result!=null) {
            return result.widget(state, key);
        } else {
            // Reached only when neither the class nor any interface between it and Key is
            // registered.
            throw new IllegalArgumentException("No default widget for key type: "+key);
        }
    }
    
    public Labels labels(WizardState state) {
        return new LabelsImpl(state);
    }

  
    /**
     * Builds label widgets bound to one state. The text can be constant, formatted from key
     * values, or computed by a source.
     */
    private static final class LabelsImpl implements Labels {
        private final WizardState state;

        LabelsImpl(WizardState state) {
            check(state);
            this.state = state;
        }

        public WizardWidget fixed(String text) {
            // A fixed label depends on no keys. Its text also fills the argument that the
            // key-based labels fill with the first key's unique key.
            return new LabelWizardWidget(state, text, Sources.constant(text), Collections.emptySet());
        }

        public WizardWidget formatted(String formatString, Key<?> firstKey, Key<?>... otherKeys) {
            check(firstKey);
            // Keys are deduplicated in argument order, and the format arguments come from this
            // set. So formatted("%s %s", a, a) passes a single argument, a.
            Set<Key<?>> allKeys = new LinkedHashSet<>(1+otherKeys.length);
            allKeys.add(firstKey);
            for (Key<?> key : otherKeys) {
                check(key);
                allKeys.add(key);
            }
            // The label takes the first key's unique key, and its text is produced by
            // Sources.format over the collected keys.
            return new LabelWizardWidget(state, firstKey.getUniqueKey(), Sources.format(formatString, allKeys.toArray(new Key[0])), allKeys);
        }
        
        public WizardWidget dynamic(Source<String> textSource, Key<?> firstKey, Key<?>... otherKeys) {
            check(firstKey);
            // The keys are collected the same way as in formatted, but the text comes only from
            // the caller's textSource.
            Set<Key<?>> allKeys = new LinkedHashSet<>(1+otherKeys.length);
            allKeys.add(firstKey);
            for (Key<?> key : otherKeys) {
                check(key);
                allKeys.add(key);
            }
            return new LabelWizardWidget(state, firstKey.getUniqueKey(), textSource, allKeys);
        }

        public <T> WizardWidget dynamic(final Mapper<T, String> textMapper, final Key<T> key) {
            check(key);
            // The text is recomputed from the key's current value each time the Source is read.
            return new LabelWizardWidget(state, key.getUniqueKey(), new Source<String>() {
                @Override
                public String get() {
                    return textMapper.getMappingOf(key.get());
                }
            }, Collections.<Key<?>>singleton(key));
        }
    }

    @Override
    public CheckBoxes checkBoxes(WizardState state) {
        return new CheckBoxesImpl(state);
    }

    /**
     * Builds checkbox widgets bound to one state.
     */
    private static final class CheckBoxesImpl implements CheckBoxes {
        private final WizardState state;

        public CheckBoxesImpl(WizardState state) {
            check(state);
            this.state = state;
        }

        @Override
        public WizardWidget forKey(BooleanKey key) {
            check(key);
            // Checked stores Boolean.TRUE and unchecked stores Boolean.FALSE.
            return new CheckBoxWizardWidget<Boolean>(state, key, Boolean.TRUE, Boolean.FALSE);
        }

        @Override
        public <T> WizardWidget list(Key<T> key, List<T> available, Mapper<T, String> valueNames, int maxChoicesShown) {
            check(key);
            return new CheckBoxListWizardWidget<T>(state, key, available, valueNames, maxChoicesShown);
        }

        /**
         * Generalises forKey(BooleanKey): any two values of the key's type can stand for checked
         * and unchecked.
         */
        public <T> WizardWidget chooser(Key<T> key, T selectedValue, T unselectedValue) {
            check(key);
            return new CheckBoxWizardWidget<T>(state, key, selectedValue, unselectedValue);
        }
    }

    @Override
    public Fields fields(WizardState state) {
        return new FieldsImpl(state);
    }

    /**
     * Builds text-field widgets bound to one state, with one widget class per key type.
     */
    private static final class FieldsImpl implements Fields {
        private final WizardState state;

        FieldsImpl(WizardState state) {
            check(state);
            this.state=state;
        }

        @Override
        public WizardWidget forKey(LongKey key) {
            check(key);
            return new LongFieldWizardWidget(state, key);  
        }

        @Override
        public WizardWidget forKey(ByteKey key) {
            check(key);
            return new ByteFieldWizardWidget(state, key);
        }
        
        @Override
        public WizardWidget forKey(IntegerKey key) {
            check(key);
            return new IntegerFieldWizardWidget(state, key);
        }

        @Override
        public WizardWidget forKey(DoubleKey key) {
            check(key);
            return new DoubleFieldWizardWidget(state, key);
        }

        @Override
        public WizardWidget forKey(StringKey key) {
            check(key);
            return new TextFieldWizardWidget(state, key);
        }
        
        @Override
        public WizardWidget forKey(PasswordKey key) {
            check(key);
            return new PasswordFieldWizardWidget(state, key);
        }
    }
    
    @Override
    public ComboBoxes comboBoxes(WizardState state) {
        return new ComboBoxesImpl(state);
    }

    /**
     * Builds combo-box widgets bound to one state.
     */
    private static final class ComboBoxesImpl implements ComboBoxes {
        private final WizardState state;

        ComboBoxesImpl(WizardState state) {
            check(state);
            this.state = state;
        }

        @Override
        public WizardWidget forKey(EnumKey<?> key) {
            check(key);
            // Raw List because the key's enum type is a wildcard. getEnumConstants gives every
            // constant in declaration order.
            List values = Arrays.asList(key.getType().getEnumConstants());
            Mapper<?, String> valueMapper = key.getUserFormatter();
            Mapper<?, String> descriptionMapper = key.getDescriptionFormatter();
            return ComboBoxWizardWidget.begin(state, key).values(values).valueNames(valueMapper).valueDescriptions(descriptionMapper).finish();
        }

        @Override
        public WizardWidget forKey(TokenKey key) {
            check(key);
            Set<String> tokens = key.getTokens();
            Mapper<String,String> valueNames = key.getUserFormatter();
            // Each token's description is looked up from the key when the combo box asks for it.
            Mapper<String,String> valueDescriptions = new Mapper<String,String>() {
                @Override
                public String getMappingOf(String token) {
                    return key.getDescriptionFor(token);
                }
            };
            // The combo box order follows the token set's iteration order, copied into a list.
            return ComboBoxWizardWidget.begin(state, key).values(new ArrayList<>(tokens)).valueNames(valueNames).valueDescriptions(valueDescriptions).finish();
        }
        
        public <T> WizardWidget forNamedValues(Key<T> key, List<T> values, Mapper<T,String> valueNames) {
            check(key);
            return ComboBoxWizardWidget.begin(state, key).values(values).valueNames(valueNames).finish();
        }
        
        /**
         * Unlike forNamedValues, the values are read from a source rather than fixed, and the
         * builder is marked lenient.
         */
        public <T> WizardWidget dynamicNamedValues(Key<T> key, Source<List<T>> valuesSource, Mapper<T,String> valueNames) {
            check(key);
            return ComboBoxWizardWidget.begin(state, key).valuesSource(valuesSource).valueNames(valueNames).lenient().finish();
        }

        @Override
        public WizardWidget forKey(GeneticCodeKey key) {
            check(key);
            // Each available code is shown by its toString form. The identity mapper makes the
            // displayed name equal to the stored string.
            List<String> values = MappedCollections.oneWayMappedList(GeneticCodeKeyBuilder.getAvailableCodes(), MapperTools.toStringMapper());
            Mapper<String,String> valueMapper = MapperTools.<String> idMapper();
            return ComboBoxWizardWidget.begin(state, key).values(values).valueNames(valueMapper).finish();
        }
    }
    
    @Override
    public RadioButtons radioButtons(WizardState state) {
        return new RadioButtonsImpl(state);
    }

    /**
     * Builds radio-button widgets bound to one state.
     */
    private static final class RadioButtonsImpl implements RadioButtons {
        private final WizardState state;

        public RadioButtonsImpl(WizardState state) {
            check(state);
            this.state=state;
        }

        @Override
        public <E extends Enum<E>> Map<E, WizardWidget> forKey(EnumKey<E> key) {
            check(key);
            // A new ButtonGroup per call, so the buttons from one call exclude each other but are
            // independent of buttons from other calls. EnumMap returns the widgets in constant
            // order.
            ButtonGroup group = new ButtonGroup();
            Map<E,WizardWidget> result = new EnumMap<>(key.getType());
            Mapper<E,String> userFormatter = key.getUserFormatter();
            for (E e : key.getType().getEnumConstants()) {
                String text = userFormatter.getMappingOf(e);
                String hint = getHint(e, key);
                // The constant's name() is passed as the button's identifying string.
                result.put(e, new RadioButtonWizardWidget<E>(state, key, e, text, hint, e.name(), group));
            }
            return result;
        }

        public Map<String, WizardWidget> forKey(final TokenKey key) {
            check(key);
            ButtonGroup group = new ButtonGroup();
            Set<String> tokens = key.getTokens();
            // LinkedHashMap keeps the widgets in the token set's iteration order.
            Map<String, WizardWidget> result = new LinkedHashMap<String, WizardWidget>(tokens.size());
            for (String token : tokens) {
                String longDescription = key.getDescriptionFor(token);
                String userDescription = key.getUserFormatter().getMappingOf(token);
                String hint = getHintOrDefault(longDescription, key);
                // The token is stored as the value, the user formatter gives the label, and the
                // description or tooltip fallback gives the hint.
                result.put(token, new RadioButtonWizardWidget<String>(state, key, token, userDescription, hint, token, group));
            }
            return result;
        }

        /**
         * Uses the key's description for the constant as the hint. If that description is null, it
         * falls back to the tooltip strategy's text for the key.
         */
        private String getHint(Enum<?> e, EnumKey<?> key) {
            // Double cast so the wildcard formatter can be called with an Enum argument.
            Mapper<Enum,String> descriptionFormatter = (Mapper<Enum,String>) (Mapper<?,?>)key.getDescriptionFormatter();
            String description = descriptionFormatter.getMappingOf(e);
            if (description!=null) {
                return description;
            } else {
                return state.getWizardWidgetConfiguration().getToolTipStrategy().getTextForTooltip(key);
            }
        }

        /**
         * Computes the key's tooltip text even when s is present, then hands both to Null.cond to
         * choose the hint.
         */
        private String getHintOrDefault(String s, TokenKey key) {
            String baseToolTipText = state.getWizardWidgetConfiguration().getToolTipStrategy().getTextForTooltip(key);
            return Null.cond(s, baseToolTipText);
        }
        
        @Override
        public <E extends Enum<E>> ValueWizardWidgetFactory<E> createGroupedRadioButtonsFactory(EnumKey<E> key) {
            return new GroupedRadioButtonsEnumFactory<E>(state, key);
        }
        
        public ValueWizardWidgetFactory<String> createGroupedRadioButtonsFactory(TokenKey key) {
            return new GroupedRadioButtonsTokenFactory(state, key);
        }
        
        /**
         * Non-static inner class so it can reuse getHint. Hints are therefore read through the
         * outer helper's state, while the widgets are bound to groupState or to the transformed
         * state.
         */
        public class GroupedRadioButtonsEnumFactory<E extends Enum<E>> implements ValueWizardWidgetFactory<E> {

            final private EnumKey<E> key;

            final private WizardState groupState;

            final private ButtonGroup group = new ButtonGroup();

            public GroupedRadioButtonsEnumFactory(WizardState groupState, EnumKey<E> key) {
                check(key);
                this.groupState = groupState;
                this.key = key;
            }

            @Override
            public WizardWidget widget(E value) {
                return createWidget(groupState, value);
            }

            @Override
            public WizardWidget widget(Mapper<WizardState,WizardState> stateTransformer, E value) {
                return createWidget(stateTransformer.getMappingOf(groupState), value);
            }
            
            private WizardWidget createWidget(WizardState state, E value) {
                Mapper<E,String> userFormatter = key.getUserFormatter();
                String text = userFormatter.getMappingOf(value);
                String hint = getHint(value, key);
                return new RadioButtonWizardWidget<E>(state, key, value, text, hint, value.name(), group);
            }
        }

        /**
         * Token counterpart of the enum factory. Here the button text is the raw token, not the
         * key's user formatter.
         */
        public class GroupedRadioButtonsTokenFactory implements ValueWizardWidgetFactory<String> {

            final private WizardState groupState;

            final private TokenKey key;

            final private ButtonGroup group = new ButtonGroup();

            public GroupedRadioButtonsTokenFactory(WizardState groupState, TokenKey key) {
                this.groupState = groupState;
                this.key = key;
            }

            @Override
            public WizardWidget widget(String value) {
                return createWidget(groupState, value);
            }

            @Override
            public WizardWidget widget(Mapper<WizardState,WizardState> stateTransformer, String value) {
                return createWidget(stateTransformer.getMappingOf(groupState), value);
            }

            private WizardWidget createWidget(WizardState state, String value) {
                String description = key.getDescriptionFor(value);
                String hint = getHintOrDefault(description, key);
                // The token fills the value, text and identifier arguments alike.
                return new RadioButtonWizardWidget<String>(state, key, value, value, hint, value, group);
            }
        }
    }
    
    @Override
    public Browsers browsers(WizardState state) {
        return new BrowsersImpl(manager, state);
    }

    /**
     * Builds file browsers, object selectors and pick lists bound to one state and the shared
     * manager.
     */
    private static final class BrowsersImpl implements Browsers {
        private final WorkbenchManager manager;
        private final WizardState state;

        BrowsersImpl(WorkbenchManager manager, WizardState state) {
            check(state);
            this.manager = manager;
            this.state = state;
        }

        @Override
        public WizardWidget forKey(FileKey key) {
            check(key);
            return new FileBrowserWizardWidget(state, key);
        }

        @Override
        public WizardWidget forKey(ClcObjectKey key) {
            check(key);
            // The default description is "Select " followed by the key's URL value definition. It
            // is handed to a key-based restrictor, and what that restrictor returns for this state
            // constrains the selectable objects.
            String defaultDescription = "Select "+key.getUrlValueDefinition();
            return new ClcObjectWizardWidget(state, key, manager, new MultiSelectKeyBasedRestrictor(key, defaultDescription).getInputObjectsFrom(state));
        }

        /**
         * Same widget as forKey(ClcObjectKey), but the caller provides the restrictor.
         */
        public WizardWidget restricted(ClcObjectKey key, MultiSelectRestrictor restrictor) {
            check(key);
            return new ClcObjectWizardWidget(state, key, manager, restrictor);
        }

        @Override
        public <T> WizardWidget pickList(Key<T> key, Source<Collection<T>> available, Mapper<T, String> valueNames) {
            check(key);
            // The available values are read from the source, and valueNames turns each value into
            // its displayed text.
            return new PickListWizardWidget<T>(state, key, available, valueNames);
        }
    }

    public Spinners spinners(WizardState state) {
        return new SpinnersImpl(state);
    }

    /**
     * Builds spinner widgets bound to one state, for integer and long keys.
     */
    private static final class SpinnersImpl implements Spinners {
        private final WizardState state;

        SpinnersImpl(WizardState state) {
            check(state);
            this.state = state;
        }

        public WizardWidget forKey(IntegerKey key) {
            check(key);
            return new IntegerSpinnerWizardWidget(state, key);
        }

        public WizardWidget forKey(LongKey key) {
            check(key);
            return new LongSpinnerWizardWidget(state, key);
        }
    }

    @Override
    public Constraints constraints(WizardState state) {
        return new ConstraintsImpl(state);
    }

    /**
     * Builds wizard constraints bound to one state. Every constraint returns without reporting
     * while the state is disabled.
     */
    private static final class ConstraintsImpl implements Constraints {
        private final WizardState state;

        ConstraintsImpl(WizardState state) {
            check(state);
            this.state = state;
        }

        @Override
        public WizardConstraint atLeastOneSelected(final BooleanKey... keys) {
            for (BooleanKey key : keys) {
                check(key);
            }

            return new WizardConstraint() {
                // The varargs array is cloned, so later changes to the caller's array do not
                // change what is checked.
                private final BooleanKey[] clonedKeys = keys.clone();

                @Override
                public void checkValidity(WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    for (BooleanKey key : clonedKeys) {
                        if (key.get().booleanValue()) {
                            // at least one is selected, all is well
                            return;
                        }
                    }
                    errorHandler.put(InputError.createInconsistentInputError("At least one option must be selected"));
                }

                @Override
                public Set<String> getParameterKeys() {
                    // Reports the unique keys of the listed keys so the wizard can associate the
                    // constraint with them.
                    Set<String> result = new HashSet<String>(clonedKeys.length);
                    for (BooleanKey key : clonedKeys) {
                        result.add(key.getUniqueKey());
                    }
                    return result;
                }
            };
        }

        public WizardConstraint odd(final IntegerKey key) {
            check(key);
            return new WizardConstraint() {
                @Override
                public void checkValidity(WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    // Tests the lowest bit, which also works for negatives in two's complement.
                    // For example 4 & 1 is 0 and gives an error, while -3 & 1 is 1 and passes.
                    if ((key.get() & 1)==0) {
                        errorHandler.put(InputError.createIllegalInputError(key.getShortDescription()+" must be odd"));
                    }
                }

                @Override
                public Set<String> getParameterKeys() {
                    return Collections.singleton(key.getUniqueKey());
                }
            };
        }

        /**
         * Equal values pass. For example low 5 and high 3 gives an error, while 3 and 3 does not.
         */
        public WizardConstraint lessThanOrEqual(final IntegerKey lowKey, final IntegerKey highKey) {
            check(lowKey);
            check(highKey);

            return new WizardConstraint() {
                @Override
                public Set<String> getParameterKeys() {
                    return CreateSet.of(lowKey.getUniqueKey(), highKey.getUniqueKey());
                }

                @Override
                public void checkValidity(WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    Integer start = lowKey.get();
                    Integer end = highKey.get();
                    if (start==null || end==null) {
                        // if one is missing, then we can't validate. Leave that to other constraints.
                        return;
                    }
                    if (end.intValue()<start.intValue()) {
                        errorHandler.put(InputError.createInconsistentInputError(lowKey.getShortDescription()+" cannot be larger than "+highKey.getShortDescription()));
                    }
                }
            };
        }

        @Override
        public WizardConstraint asSpecified(KeyChecker checker, Collection<? extends Key<?>> keys) {
            Null.check(checker);
            Null.check(keys);
            if (keys.contains(null)) {
                throw new IllegalArgumentException("null key not allowed");
            }

            return new WizardConstraint() {
                // defensive cloning
                private final Set<Key<?>> clonedKeys = new LinkedHashSet<Key<?>>(keys);
                @Override
                public void checkValidity(final WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    // Filters the checker's reports to this constraint's keys. Missing and invalid
                    // reports are tied to one key. Inconsistency and warning reports are posted
                    // once if any listed key belongs here, and the break stops duplicates when
                    // several do.
                    ParameterValidationHandler validationHandler = new ParameterValidationHandler() {
                        @Override
                        public void postMissingParameter(Key<?> key) {
                            if (clonedKeys.contains(key)) {
                                errorHandler.put(InputError.createMissingInputError(key.getShortDescription()+" is missing required value"));
                            }
                        }

                        @Override
                        public void postInvalidParameter(String messagePhrase, Key<?> key) {
                            if (clonedKeys.contains(key)) {
                                errorHandler.put(InputError.createIllegalInputError(key.getShortDescription()+" "+messagePhrase));
                            }
                        }

                        @Override
                        public void postInconsistentParameters(String message, Key<?>... keys) {
                            for (Key<?> key : keys) {
                                if (clonedKeys.contains(key)) {
                                    errorHandler.put(InputError.createInconsistentInputError(message));
                                    break;
                                }
                            }
                        }

                        @Override
                        public void postWarning(String message, Key<?>... keys) {
                            for (Key<?> key : keys) {
                                if (clonedKeys.contains(key)) {
                                    errorHandler.put(InputError.createWarning(message));
                                    break;
                                }
                            }
                        }
                    };

                    try {
                        // The input selection is rebuilt from the step model on every check, so
                        // validation sees the current inputs.
                        AlgoInputSelection algoInputSelection = getAlgoInputSelection(state);
                        checker.validate(clonedKeys, algoInputSelection, validationHandler, NullActivity.INSTANCE);
                    } catch (InterruptedException e) {
                        // must not happen because we passed a NullActivity
                        throw new AssertionError(e);
                    }
                }

                @Override
                public Set<String> getParameterKeys() {
                    Set<String> result = new HashSet<>(clonedKeys.size());
                    for (Key<?> key : clonedKeys) {
                        result.add(key.getUniqueKey());
                    }
                    return result;
                }
            };
        }


        /**
         * Passes when the key holds at least n1 values. For example, with n1 = 2, zero values
         * gives "must be specified", one value gives "requires" with the number text, and two
         * values pass; with n1 = 0 it always passes.
         */
        public WizardConstraint lowerMultiplicityAsSpecified(final Key<?> key) {
            Null.check(key);
            return new WizardConstraint() {
                @Override
                public void checkValidity(WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    int valueCount = key.getAll().size();
                    DoubleInt d = key.getMultiplicity();
                    if (d.n1<=valueCount) {
                        return;
                    }

                    String message;
                    if (valueCount<1) {
                        message = "must be specified";
                    } else {
                        message = "requires "+StringTools.getNumberAsString(d.n1)+" values";
                    }
                    errorHandler.put(InputError.createMissingInputError(key.getShortDescription()+" "+message));
                }

                @Override
                public Set<String> getParameterKeys() {
                    return Collections.singleton(key.getUniqueKey());
                }
            };
        }

        @Override
        public WizardConstraint mandatory(final Key<?> key) {
            check(key);
            return new WizardConstraint() {
                @Override
                public void checkValidity(WizardErrorHandler errorHandler) {
                    if (!state.isEnabled()) {
                        return;
                    }
                    // Any value at all satisfies the constraint; only an empty getAll result is
                    // reported.
                    if (key.getAll().isEmpty()) {
                        errorHandler.put(InputError.createMissingInputError(key.getShortDescription()+" must be set"));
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
     * Converts the state's step model through WizardFacadeImpl; asSpecified calls it on every
     * validity check.
     */
    private static AlgoInputSelection getAlgoInputSelection(WizardState wizardState) {
        return WizardFacadeImpl.asAlgoInputSelection(wizardState.getStepModel());
    }
    
    /**
     * Shared argument guard for keys; it throws IllegalArgumentException with a fixed message.
     */
    private static void check(Key<?> key) {
        if (key==null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
    }

    /**
     * Shared argument guard for states, used by every helper's constructor.
     */
    private static void check(WizardState state) {
        if (state==null) {
            throw new IllegalArgumentException("WizardState cannot be null");
        }
    }
    
    /**
     * Adds or replaces the factory for a key class or interface. Interfaces are only reached
     * through the fallback lookup in widget(). Both arguments must be non-null.
     */
    public void registerDefaultWizardWidget(Class<?> keyType, WizardWidgetFactory wwf) {
        Null.check(keyType);
        Null.check(wwf);
        keyMappings.put(keyType, wwf);
    }

}
