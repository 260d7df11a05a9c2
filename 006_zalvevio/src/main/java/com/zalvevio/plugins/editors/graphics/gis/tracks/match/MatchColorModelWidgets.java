package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.ColorSelectionWidget;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Visual widgets for editing the MatchColorModel.
 * <p>The main method for creating the widgets is <code>createColorWidgets</code></p>
 */
public class MatchColorModelWidgets {

    private final static Alphabet DNA = AlphabetTools.getDnaAlphabet();

    /**
     * Widget name and id for the forward read color
     */
    static public final WidgetId FORWARD_WID = WidgetId.of("forward", "Forward read");

    /**
     * Widget name and id for the reverse read color
     */
    static public final WidgetId REVERSE_WID = WidgetId.of("reverse", "Reverse read");

    /**
     * Widget name and id for the forward paired read color
     */
    static public final WidgetId PAIRED_WID = WidgetId.of("paired", "Paired read");

    /**
     * Widgets are created in this order, so the list returned by createColorWidgets follows it
     * too. The ids "forward", "reverse" and "paired" are layout-only and have no property in the
     * model.
     */
    private static final List<WidgetId> WIDGET_IDS;

    static {
        WIDGET_IDS = new ArrayList<>();
        WIDGET_IDS.add(WidgetId.of(getPropertyName(MatchColorModel.ReadTypeEnum.FORWARD), "Forward unpaired read"));
        WIDGET_IDS.add(FORWARD_WID);
        WIDGET_IDS.add(WidgetId.of(getPropertyName(MatchColorModel.ReadTypeEnum.REVERSE), "Reverse unpaired read"));
        WIDGET_IDS.add(REVERSE_WID);
        WIDGET_IDS.add(WidgetId.of(getPropertyName(MatchColorModel.ReadTypeEnum.PAIRED), "Forward paired read"));
        WIDGET_IDS.add(WidgetId.of(getPropertyName(MatchColorModel.ReadTypeEnum.PAIRED_REVERSE), "Reverse paired read"));
        WIDGET_IDS.add(PAIRED_WID);
        WIDGET_IDS.add(WidgetId.of(getPropertyName(MatchColorModel.ReadTypeEnum.AMBIGUOUS), "Non-specific match"));
        // Adds one mismatch widget per DNA symbol, in alphabet order. Its id is the symbol's long
        // name, so it matches the property name built in createColorWidgets.
        for (byte b = 0; b < DNA.size(); b++) {
            Symbol s = DNA.getSymbol(b);
            WIDGET_IDS.add(WidgetId.of(getPropertyName(s), "Mismatch " + s.getShortName()));
        }
        WIDGET_IDS.add(WidgetId.of("deletionVariant", "Deletion"));
        WIDGET_IDS.add(WidgetId.of("ambiguousVariant", "Ambiguous mismatch"));
    }

    /**
     * Creates a list of SelectionWidget's for the model properties.
     * Listens on changes in the model and updates selection of the widgets.
     * Synchronizes the selected item property of the forward/reverse/paired widgets
     * (which is used when layouting widgets) to one of the forward/reverse/paired properties.
     * <p>
     * This should be called on the EDT.
     * @param viewModel the data-model of the color model properties.
     * @param bindingManager the binding manager to register bindings with.
     * @return a list of color-widgets (ordered per the WIDGET_IDS array.
     */
    public static List<SelectionWidget<Color>> createColorWidgets(MatchColorModel viewModel, BindingManager bindingManager) {
        List<SelectionWidget<Color>> colorWidgets = new ArrayList<>();

        // Collects every id that names a model property. Any WIDGET_IDS entry missing from here
        // gets a widget but no model binding.
        List<String> propertyNames = new ArrayList<>();

        for (MatchColorModel.ReadTypeEnum readTypeEnum : MatchColorModel.ReadTypeEnum.values()) {
            propertyNames.add(getPropertyName(readTypeEnum));
        }
        for (byte b = 0; b < DNA.size(); b++) {
            Symbol s = DNA.getSymbol(b);
            propertyNames.add(getPropertyName(s));
        }
        propertyNames.add("deletionVariant");
        propertyNames.add("ambiguousVariant");

        // bind the colors in the viewModel to the widgets
        Properties matchColorProperties = viewModel.getProperties();
        for (WidgetId widgetId : WIDGET_IDS) {
            SelectionWidget<Color> widget = ColorSelectionWidget.create(widgetId, "Select read color");
            // Only the layout-only ids fail this check. Their widgets get their color from the
            // widget-to-widget bindings below instead.
            if (propertyNames.contains(widgetId.id)) {
                Property<Color> color = matchColorProperties.getProperty(widgetId.id, Color.class);
                Binder.bind(widget.getSelectedItemProperty(), color, bindingManager);
            }
            colorWidgets.add(widget);
        }

        // we have to synchronize the state between forward/forward paired
        // and reverse/reverse paired (since the forward/reverse widgets are
        // for layout only and not for data storage in the plugin)
        Binder.bind(getWidget(FORWARD_WID.id, colorWidgets).getSelectedItemProperty(),
            getWidget(getPropertyName(MatchColorModel.ReadTypeEnum.FORWARD), colorWidgets).getSelectedItemProperty());
        // getWidget returns null for an unknown id. All three lookups here use ids that are in
        // WIDGET_IDS, so they always find a widget.
        Binder.bind(getWidget(REVERSE_WID.id, colorWidgets).getSelectedItemProperty(),
            getWidget(getPropertyName(MatchColorModel.ReadTypeEnum.REVERSE), colorWidgets).getSelectedItemProperty());
        // The layout "paired" widget mirrors PAIRED only. PAIRED_REVERSE keeps its own color.
        Binder.bind(getWidget(PAIRED_WID.id, colorWidgets).getSelectedItemProperty(),
            getWidget(getPropertyName(MatchColorModel.ReadTypeEnum.PAIRED), colorWidgets).getSelectedItemProperty());

        return colorWidgets;
    }

    /**
     * Linear search by widget id. Returns null if no widget has that id.
     */
    private static SelectionWidget<Color> getWidget(String id, List<SelectionWidget<Color>> colorWidgets) {
        for (SelectionWidget<Color> w : colorWidgets) {
            if (w.getId().equals(id)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Returns the property name of the symbol property in the model.
     * @param s the symbol to find the name for.
     * @return the name of the symbol property.
     */
    public static String getPropertyName(Symbol s) {
        // The symbol's long name is used as the model property key. It must stay in step with the
        // names MatchColorModel uses.
        return s.getLongName();
    }

    /**
     * Returns the property name of the readtype property in the model.
     * @param readTypeEnum the type of read to find the name for.
     * @return the name of the readtype property.
     */
    public static String getPropertyName(MatchColorModel.ReadTypeEnum readTypeEnum) {
        // The enum constant name is the property key. Renaming a constant changes which model
        // property and widget id it maps to.
        return readTypeEnum.name();
    }

    /**
     * Checks if a widget should be visible when pairs are disconnected.
     * Consulted widgets to check are in <code>MatchColorModelWidgets.WIDGET_IDS</code>.
     * @param widget the widget for which to check.
     * @return True if the widget should be hidden if pairs are not disconnected, False if not.
     */
    public static boolean isOnlyVisibleWhenPairsDisconnected(Widget widget) {
        String widgetId = widget.getId();
        // True only for the layout-only forward and reverse widgets.
        return FORWARD_WID.id.equals(widgetId) || REVERSE_WID.id.equals(widgetId);
    }

    /**
     * Checks if a widget should be visible unless pairs are disconnected.
     * Consulted widgets to check are in <code>MatchColorModelWidgets.WIDGET_IDS</code>.
     * @param widget the widget for which to check.
     * @return False if the widget should be hidden if pairs are disconnected else true.
     */
    public static boolean isOnlyVisibleWhenPairsNotDisconnected(Widget widget) {
        String widgetId = widget.getId();
        return getPropertyName(MatchColorModel.ReadTypeEnum.FORWARD).equals(widgetId) ||
            getPropertyName(MatchColorModel.ReadTypeEnum.REVERSE).equals(widgetId);
    }

    /**
     * Checks if a widget should be visible unless pairs are disconnected or reverse pairs are highlighted.
     * Consulted widgets to check are in <code>MatchColorModelWidgets.WIDGET_IDS</code>.
     * @param widget the widget for which to check.
     * @return False if the widget should be hidden if pairs are disconnected or reverse pairs are NOT highlighted
     * else true.
     */
    public static boolean isOnlyVisibleWhenPairsNotDisconnectedAndReversePairsHighlighted(Widget widget) {
        String widgetId = widget.getId();
        return getPropertyName(MatchColorModel.ReadTypeEnum.PAIRED).equals(widgetId) ||
            getPropertyName(MatchColorModel.ReadTypeEnum.PAIRED_REVERSE).equals(widgetId);
    }

    /**
     * Checks if a widget should be visible unless pairs are disconnected or reverse pairs are highlighted.
     * Consulted widgets to check are in <code>MatchColorModelWidgets.WIDGET_IDS</code>.
     * @param widget the widget for which to check.
     * @return False if the widget should be hidden if pairs are disconnected or reverse pairs are highlighted
     * else true.
     */
    public static boolean isOnlyVisibleWhenPairsNotDisconnectedAndNotReversePairsHighlighted(Widget widget) {
        String widgetId = widget.getId();
        return PAIRED_WID.id.equals(widgetId);
    }

    /**
     * This method sets visibility on all read color widgets based on the state of
     * the paired reads disconnected property and the reverse reads highlighted property.
     * Forward and reverse widgets are hidden if pairs are NOT disconnected, and vice versa.
     * Forward and reverse paired is NOT hidden if reverse is highlighted. Paired
     * is NOT hidden if reverse is NOT highlighted.
     * <p>
     * This should be called on the EDT.
     *
     * @param pairsDisconnected      whether paired reads are disconnected (paired reads are separate but still colored as paired).
     * @param reversePairsHighlighted whether reverse paired reads are highlighted (relevant only
     *                               if pairsDisconnected is False).
     */
    public static void setVisibilities(Collection<? extends Widget> widgets, boolean pairsDisconnected,
                                       boolean reversePairsHighlighted) {
        // The four predicates match disjoint ids, so the order of the branches does not matter.
        // Widgets that match none keep their current visibility: mismatch, deletion, ambiguous and
        // AMBIGUOUS. With pairsDisconnected=true, only "forward" and "reverse" are shown among the
        // read types. With false/true, FORWARD, REVERSE, PAIRED and PAIRED_REVERSE are shown. With
        // false/false, FORWARD, REVERSE and "paired" are shown.
        for (Widget widget : widgets) {
            if (isOnlyVisibleWhenPairsDisconnected(widget)) {
                widget.getVisibleProperty().setValue(pairsDisconnected);
            } else if (isOnlyVisibleWhenPairsNotDisconnected(widget)) {
                widget.getVisibleProperty().setValue(!pairsDisconnected);
            } else if (isOnlyVisibleWhenPairsNotDisconnectedAndReversePairsHighlighted(widget)) {
                widget.getVisibleProperty().setValue(reversePairsHighlighted && !pairsDisconnected);
            } else if (isOnlyVisibleWhenPairsNotDisconnectedAndNotReversePairsHighlighted(widget)) {
                widget.getVisibleProperty().setValue(!reversePairsHighlighted && !pairsDisconnected);
            }
        }

    }
}
