package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.free.gui.StandardLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;

/**
 * A panel used to hold other widgets.
 * 
 */
public class PanelWidget extends AbstractWidget {

  /**
   * Starts a new builder for a panel {@link PanelWidget}.
   *
   * @param wid the widget identifier.
   * @return a new builder
   */
  public static PanelWidgetBuilder build(WidgetId wid) {
    return new PanelWidgetBuilder(wid);
  }

  private final List<Widget> children = new ArrayList<>();

  private PanelWidget(WidgetId wid) {
    super(wid);
  }

  private StandardLayout panel;

  @Override
  public JComponent getComponent() {
    // Built once on the first call and cached; later changes to the children do not reach the
    // panel.
    if (panel == null) {
      panel = new StandardLayout();
      panel.setName(getName());
      panel.setToolTipText(getDescription());
      for (Widget child : children) {
        // A child whose component shows its own name is added alone; any other gets a LabelWidget
        // placed before it, bound to its enabled and visible state.
        if (child.componentIncludesName()) {
          panel.addComp(child.getComponent());
        } else {
          LabelWidget labelWidget = LabelWidget.createFor(child);
          panel.addComps(labelWidget.getComponent(), child.getComponent());
        }
      }
    }
    return panel;
  }

  @Override
  public List<Widget> getAtoms() {
    // Read-only view of the live list.
    return Collections.unmodifiableList(children);
  }

  /**
   * Builder for a {@link PanelWidget}.
   *
   */
  public static final class PanelWidgetBuilder {

    /**
     * The widget being built.
     */
    private final PanelWidget widget;


    PanelWidgetBuilder(WidgetId wid) {
      this.widget = new PanelWidget(wid);
    }

    /**
     * Adds a child widget to this panel.
     * 
     * @param widget the widget
     * 
     * @return this for chaining.
     */
    public PanelWidgetBuilder add(Widget widget) {
      this.widget.children.add(widget);
      return this;
    }

    /**
     * Adds the atom widgets of the given widget to this panel.
     * 
     * @param widget the widget
     * @return this for chaining.
     */
    public PanelWidgetBuilder addAtoms(Widget widget) {
      for (Widget w : widget.getAtoms()) {
        add(w);
      }
      return this;
    }

    /**
     * Constructs the final widget after having all its children added.
     * 
     * @return the {@link PanelWidget} created by this builder.
     */
    public PanelWidget done() {
      // The child lists are captured here, so children added through this builder after done() are
      // not cascaded.
      List<Property<Boolean>> enabledProperties = widget.children.stream().map(w -> w.getEnabledProperty())
          .collect(Collectors.toList());
      addChangeListener(widget.getEnabledProperty(), enabledProperties);
      List<Property<Boolean>> visibleProperties = widget.children.stream().map(w -> w.getVisibleProperty())
          .collect(Collectors.toList());
      addChangeListener(widget.getVisibleProperty(), visibleProperties);
      return widget;
    }

    // When the watched property turns false, the children are set to false and their previous values
    // remembered; when it turns true again, the remembered values are restored.
    private static void addChangeListener(Property<Boolean> toWatch, List<Property<Boolean>> properties) {
      // Keyed by child property, one entry per child, overwritten at each transition to false.
      Map<Property<Boolean>, Boolean> wasBeforeMap = new HashMap<>();
      toWatch.addChangeListener(e -> {
        for (Property<Boolean> p : properties) {
          if (toWatch.getValue()) {
            Boolean test = wasBeforeMap.get(p);
            p.setValue(test);
          } else {
            // Stored before the write, otherwise false would be remembered instead of the earlier
            // value.
            wasBeforeMap.put(p, p.getValue());
            p.setValue(false);
          }
        }
      });
    }
  }
}
