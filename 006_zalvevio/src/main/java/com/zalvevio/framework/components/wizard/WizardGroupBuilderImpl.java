/*
 * Collects widgets for one titled sub-panel into a layout container and passes constraints on to
 * the step it belongs to. Widgets and constraints whose keys are all in ignoredKeys are dropped.
 * The owner later places the panel into a step layout, below or above the existing groups. It also
 * moves values between widgets and parameters over the kept widgets, in the order they were
 * appended.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Group (sub-panel) in a wizard.
 */
final class WizardGroupBuilderImpl implements WizardGroupBuilder, WizardConstraintTarget {
    private final WizardConstraintTarget base;
    private final Set<String> ignoredKeys;
    private final String title;
    private final MigLayoutWizardWidgetContainer wwc;
    private final List<WizardWidget> widgets;

    public WizardGroupBuilderImpl(WizardConstraintTarget base, Set<String> ignoredKeys, String title) {
        this.base = base;
        this.ignoredKeys = ignoredKeys;
        this.title = title;
        this.widgets = new ArrayList<WizardWidget>();
        this.wwc = new MigLayoutWizardWidgetContainer("group:" + title);
    }

    @Override
    public void increaseIndent() {
        wwc.increaseIndent();
    }

    @Override
    public void decreaseIndent() {
        wwc.decreaseIndent();
    }

    @Override
    public void appendUnrelated() {
        wwc.addUnrelated();
    }

    @Override
    public void appendWidget(WizardWidget widget) {
        if(widget==null) {
            throw new NullPointerException("Cannot add null widget");
        }
        Set<String> keysUsed = widget.getParameterKeys();
        // A widget with no keys is always kept. With ignoredKeys {x, y}, a widget on {x} is
        // dropped and one on {x, z} is kept.
        if(!keysUsed.isEmpty() && ignoredKeys.containsAll(keysUsed)) {
            return;
        }
        widgets.add(widget);
        widget.addTo(wwc);

    }

    @Override
    public void append(WizardGroupAppender appender, WizardState state, WizardContentsFactory wwf) {
        appender.append(this, state, wwf);
    }

    @Override
    public void addConstraint(WizardConstraint constraint) {
        // Unlike widgets, a constraint with no keys is dropped here too, because any set contains
        // the empty set.
        if(ignoredKeys.containsAll(constraint.getParameterKeys())) {
            return;
        }
        base.addConstraint(constraint);
    }

    @Override
    public void addConstraintOverride(WizardConstraint constraint) {
        if(ignoredKeys.containsAll(constraint.getParameterKeys())) {
            return;
        }
        base.addConstraintOverride(constraint);
    }

    void appendTo(ClcWizardStepLayout ui) {
        ui.addComponentGroup(title, wwc.asComponent(), getFillMode(wwc.usesVerticalRubber(), wwc.usesHorizontalRubber()));
    }

    void prependTo(ClcWizardStepLayout ui) {
        ui.addComponentGroupAbove(title, wwc.asComponent(), getFillMode(wwc.usesVerticalRubber(), wwc.usesHorizontalRubber()));
    }

    // fill mode codes passed to ClcWizardStepLayout
    private int getFillMode(boolean useVerticalRubber, boolean useHorizontalRubber) {
        if(useVerticalRubber) {
            // The two flags map to the layout's fill codes: both set gives 1, vertical only gives
            // 3, horizontal only gives 2, and neither gives 0.
            return useHorizontalRubber ? 1 : 3;
        } else {
            return useHorizontalRubber ? 2 : 0;
        }
    }

    void updateParametersFromWidgets(WizardErrorHandler errorHandler) {
        for (WizardWidget widget : widgets) {
            widget.updateParameters(errorHandler);
        }
    }

    // updates all widgets except the excluded one
    void updateWidgetsFromParameters(WizardWidget exclude) {
        // exclude is compared by identity. A null exclude skips nothing, because appendWidget
        // never stores null.
        for (WizardWidget widget : widgets) {
            if(widget == exclude) {
                continue;
            }
            widget.updateWidget();
        }
    }

}
