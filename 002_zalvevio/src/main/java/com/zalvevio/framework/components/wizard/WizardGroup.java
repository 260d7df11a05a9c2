/*
 * Builds one named group of wizard widgets. Widgets are laid out in an indented container as they
 * are appended, and constraints are filtered by ignored keys before going to another sink. The
 * finished panel is later placed into a step layout. The kept widgets are remembered so the group
 * can push their values into parameters or refresh them.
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

final class WizardGroup implements WizardGroupBuilder, ConstraintSink{
    private final ConstraintSink delegate;
    private final Set<String> ignoredKeys;
    private final String groupName;
    /**
     * Holds only the widgets that passed the ignored-key filter; updateParameters and
     * updateOtherWidgets use this list.
     */
    private final List<WizardWidget> widgets;
    private final IndentedWidgetContainer layout;

    public WizardGroup(ConstraintSink delegate, Set<String> ignoredKeys, String groupName) {
        this.delegate = delegate;
        this.ignoredKeys = ignoredKeys;
        this.groupName = groupName;
        this.widgets = new ArrayList<WizardWidget>();
        this.layout = new IndentedWidgetContainer("group:" + groupName);
    }
    
    public void increaseIndent() {
        layout.increaseIndent();
    }
    
    public void decreaseIndent() {
        layout.decreaseIndent();
    }

    public void appendUnrelated() {
        layout.addUnrelated();
    }

    public void appendWidget(WizardWidget w) {
        if (w == null) {
            throw new NullPointerException("Cannot add null widget");
        }
        Set<String> keys = w.getParameterKeys();
        // A widget is skipped only when it has keys and all of them are ignored, so a widget with
        // no keys is always kept.
        if (!keys.isEmpty() && ignoredKeys.containsAll(keys)) {
            return;
        }
        widgets.add(w);
        w.addTo(this.layout);
    }

    public void append(WizardGroupAppender appender, WizardState state, WizardContentsFactory factory) {
        appender.append(this, state, factory);
    }

    public void addConstraint(WizardConstraint c) {
        if (shouldAdd(c)) {
            delegate.addConstraint(c);
        }
    }

    public void addConstraintOverride(WizardConstraint c) {
        if (shouldAdd(c)) {
            delegate.addConstraintOverride(c);
        }
    }
    
    private boolean shouldAdd(WizardConstraint c) {
        // There is no empty-key case here, unlike in appendWidget: a constraint with no keys
        // passes containsAll and is never forwarded.
        return !ignoredKeys.containsAll(c.getParameterKeys());
    }
    
    void applyTo(ClcWizardStepLayout layout) {
        layout.addComponentGroup(groupName, this.layout.getPanel(), computeAlignment(this.layout.isBothExpand(), this.layout.isExpanding()));
    }

    void applyAbove(ClcWizardStepLayout layout) {
        layout.addComponentGroupAbove(groupName, this.layout.getPanel(), computeAlignment(this.layout.isBothExpand(), this.layout.isExpanding()));
    }

    
    /**
     * Maps the two layout flags to a code: both and expanding give 1, both only gives 3, expanding
     * only gives 2, and neither gives 0.
     */
    private int computeAlignment(boolean both, boolean expand) {
        return both ? (expand ? 1 : 3) : (expand ? 2 : 0);
    }

    void updateParameters(WizardErrorHandler errorHandler) {
        for(WizardWidget w : widgets) {
            w.updateParameters(errorHandler);
        }
        
    }

    void updateOtherWidgets(WizardWidget exceptThis) {
        for(WizardWidget w : widgets) {
            // The comparison is by identity, so the widget that reported the change is not
            // refreshed.
            if (w != exceptThis) {
                w.updateWidget();
            }
        }
    }

}
