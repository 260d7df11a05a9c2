/*
 * Turns parameter keys into default wizard contents, reading them through ParameterGroupForest.
 * Each root group becomes a step, each child group becomes a titled group in that step, and deeper
 * groups without keys of their own become indented subgroups. Each key becomes a widget, or radio
 * buttons for small single-valued enums, enabled according to the KeyChecker. The save step gets
 * only output-option keys, and the parameter steps skip hidden and result-handling keys.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroupForest;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetFactory;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WizardFacadeImpl extends WizardFacade {

    /**
     * A single contents factory per facade. Widgets registered through registerDefaultWizardWidget
     * go into it, and both the default builders and callers of getWizardContentsFactory use it.
     */
    private final WizardContentsFactoryImpl wcf = new WizardContentsFactoryImpl(WorkbenchManager.getSharedInstance());

    @Override
    public WizardBuilder createWizardBuilder(AlgoParameters parameters,
                                             ClcWizardStepModel nextStep,
                                             String... ignoredKeys) {
        return new WizardBuilderImpl(parameters, nextStep, ignoredKeys);
    }

    @Override
    public WizardSaveStepBuilder createSaveStepBuilder(AlgoParameters parameters,
                                                       String... ignoredKeys) {
        return new WizardSaveStepBuilderImpl(parameters, ignoredKeys);
    }

    @Override
    public WizardContentsFactory getWizardContentsFactory() {
        return wcf;
    }

    public void registerDefaultWizardWidget(Class<?> keyType, WizardWidgetFactory wwf) {
        wcf.registerDefaultWizardWidget(keyType, wwf);
    }

    @Override
    public ClcWizardStepModel createDefaultParameterSteps(KeyChecker checker,
                                                          Collection<? extends Key<?>> keys,
                                                          ClcWizardStepModel nextStep) {
        // A LinkedHashSet keeps the callers' key order and drops duplicate keys.
        Set<Key<?>> keysToUse = new LinkedHashSet<Key<?>>();
        for (Key<?> key : keys) {
            ParameterGroup group = key.getGroup();
            if (group.isDescendantOf(ParameterGroup.HIDDEN) ||
                group.isDescendantOf(ParameterGroup.HIDDEN_IN_WIZARD)) {
                continue;
            }
            // we'll add output keys in the *save* step.
            if (group.isDescendantOf(ParameterGroup.RESULT_HANDLING)) {
                continue;
            }
            keysToUse.add(key);
            // Each key that reaches this point must sit below some parent group; a key in a
            // top-level group stops the whole call with IllegalStateException.
            if(group.getParent()==null) {
                throw new IllegalStateException("Cannot create default wizard for Keys that are in a top-level ParameterGroup");
            }
        }

        WizardBuilder builder = createWizardBuilder(checker.getParameters(), nextStep);
        // The prepender adds one step per root group in front of nextStep, so the returned first
        // step leads through them to nextStep.
        builder.prepend(createDefaultWizardPrepender(checker, keysToUse), wcf);
        return builder.getFirstStep();
    }

    @Override
    public AlgoSaveWizardStepModel createDefaultSaveStepModel(KeyChecker checker, Collection<? extends Key<?>> keys) {
        Set<Key<?>> keysToUse = new LinkedHashSet<Key<?>>();
        for (Key<?> key : keys) {
            ParameterGroup group = key.getGroup();
            if (group.isDescendantOf(ParameterGroup.OUTPUT_OPTIONS)) {
                keysToUse.add(key);
            }
        }
        // With no output-option keys, a plain save step is returned and no builder or constraint
        // is created.
        if (keysToUse.isEmpty()) {
            return new AlgoSaveWizardStepModel(checker.getParameters());
        }

        WizardSaveStepBuilder builder = createSaveStepBuilder(checker.getParameters());
        builder.append(createDefaultGroupAppender(checker, keysToUse), builder.getState(), wcf);
        builder.addConstraint(wcf.constraints(builder.getState()).asSpecified(checker, keysToUse));
        return builder.finish();
    }

    @Override
    public WizardPrepender createDefaultWizardPrepender(KeyChecker checker, Collection<? extends Key<?>> keys) {
        Null.check(checker);
        Null.check(keys);
        // Each root of the forest becomes its own step.
        return createDefaultPrepender(checker, ParameterGroupForest.buildFull(keys));
    }

    @Override
    public WizardStepAppender createDefaultStepAppender(final KeyChecker checker, Collection<? extends Key<?>> keys) {
        Null.check(checker);
        Null.check(keys);

        List<ParameterGroupForest.ParameterGroupNode> roots = ParameterGroupForest.buildFull(keys);
        // More than one root means the keys span several steps, which a single step appender
        // cannot hold.
        if(!roots.isEmpty() && 1<roots.size() ) {
            throw new IllegalArgumentException("Keys do not belong to same top group: " + keys);
        }
        return createDefaultStepAppender(checker, roots.get(0));
    }

    @Override
    public WizardGroupAppender createDefaultGroupAppender(final KeyChecker checker, Collection<? extends Key<?>> keys) {
        Null.check(checker);
        Null.check(keys);
        
        List<ParameterGroupForest.ParameterGroupNode> roots = ParameterGroupForest.buildFull(keys);
        // No keys gives an appender that adds nothing.
        if(roots.isEmpty()) {
            return new WizardGroupAppender() {
                @Override
                public void append(WizardGroupBuilder holder, WizardState state, WizardContentsFactory wcf) {

                }
            };
        }
        // The keys must form exactly one root with exactly one child group. That child becomes the
        // group whose contents are appended.
        if(1<roots.size() || 1<roots.get(0).getChildren().size() ) {
            throw new IllegalArgumentException("Keys do not belong to same child group: " +keys);
        }
        return createDefaultGroupAppender(checker, roots.get(0).getChildren().iterator().next());
    }

    private WizardPrepender createDefaultPrepender(final KeyChecker checker, final List<ParameterGroupForest.ParameterGroupNode> roots) {
        return new WizardPrepender() {
            @Override
            public void prepend(WizardBuilder holder, WizardContentsFactory wcf) {
                // Roots are walked backwards because each prependStep puts its step in front. For
                // roots [A, B, C], C is prepended first and A last, so the wizard shows A, then B,
                // then C.
                for(int i=roots.size()-1; 0<=i;i--) {
                    ParameterGroupForest.ParameterGroupNode root = roots.get(i);
                    ParameterGroup group = root.getGroup();
                    WizardStepBuilder stepBuilder = holder.prependStep(group.getId(), group.getTitle());
                    stepBuilder.append(createDefaultStepAppender(checker, root), wcf);
                    // Each step is constrained to have every key under its root, at any depth,
                    // specified. This is done before the next prependStep finishes the step.
                    stepBuilder.addConstraint(wcf.constraints(stepBuilder.getState()).asSpecified(checker, root.getKeysRecursive()));
                }
            }
        };
    }


   private WizardStepAppender createDefaultStepAppender(final KeyChecker checker, final ParameterGroupForest.ParameterGroupNode root) {
        return new WizardStepAppender(){
            @Override
            public void append(WizardStepBuilder builder, WizardContentsFactory wcf) {
                // Each direct child of the root becomes one titled group in the step.
                for (ParameterGroupForest.ParameterGroupNode node : root.getChildren()) {
                    WizardGroupBuilder groupBuilder = builder.appendGroup(node.getGroup().getTitle());
                    groupBuilder.append(createDefaultGroupAppender(checker, node), builder.getState(), wcf);
                }
            }
        };
    }

    static AlgoInputSelection asAlgoInputSelection(AlgoWizardStepModel stepModel) {
        return new AlgoWizardStepModelAsAlgoInputSelection(stepModel);
    }

    private WizardGroupAppender createDefaultGroupAppender(final KeyChecker checker, final ParameterGroupForest.ParameterGroupNode node) {
        return new WizardGroupAppender() {
            @Override
            public void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory wcf) {
                for (ParameterGroupForest.ParameterGroupNode child : node.getChildren()) {
                    // A child with no keys of its own is treated as a nested subgroup: it is
                    // indented and filled recursively.
                    if(child.getKeys().isEmpty()) {
                        builder.increaseIndent();
                        builder.append(createDefaultGroupAppender(checker, child), state, wcf);
                        builder.decreaseIndent();
                    }
                    else {
                        for(final Key<?> key : child.getKeys()) {
                            // Wraps the step model as an input selection for the enabled check.
                            // The check runs each time enabled.get() is called, not once here.
                            final AlgoInputSelection input = asAlgoInputSelection(state.getStepModel());
                            Source<Boolean> enabled = new Source<Boolean>() {
                                @Override
                                public Boolean get() {
                                    try {
                                        return checker.isEnabled(key, input, NullActivity.INSTANCE);
                                    } catch (InterruptedException e) {
                                        return true;
                                    }
                                }
                            };
                            // Each radio button from the map is appended in the map's order, every
                            // one with the same enabled condition.
                            if(isEnumKeyExpandedToRadioButtons(key)) {
                                EnumKey<?> enumKey = (EnumKey<?>) key;
                                Map<?, WizardWidget> radioButtons = wcf
                                        .radioButtons(state.enabledWhen(enabled))
                                        .forKey(enumKey);
                                for (WizardWidget radioButton : radioButtons.values()) {
                                    builder.appendWidget(radioButton);
                                }
                            }
                            else {
                                builder.appendWidget(wcf.widget(state.enabledWhen(enabled), key));
                            }
                        }
                    }
                }
            }
        };
    }

    /** an EnumKey will be expanded into radiobuttons when the enum has 3 or less values,
     * and when the key is single (not multivalued).
     */

    public static boolean isEnumKeyExpandedToRadioButtons(Key<?> key) {
        if(!(key instanceof EnumKey)) {
            return false;
        }
        Object[] enumConstants = key.getType().getEnumConstants();
        // A three-constant enum can still become radio buttons, while a four-constant one falls
        // back to a single widget.
        if(3 < enumConstants.length) {
            return false;
        }
        if(2 <= key.getMultiplicity().n2) {
            return false;
        }
        return true;
    }
}
