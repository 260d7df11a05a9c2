/*
 * Holds the coloring settings of a Sankey plot side panel: a color and a hidden flag per coloring
 * key, a hide color, an alpha, a fill fraction, and the index of the stack where flows start. A
 * key with no stored color gets one from a swappable default color provider, and that color is
 * then kept in the map. Setters notify listeners only when a value really changes. Loading and
 * resetting send a single onMultipleChanges, and setAllVisible wraps its per-item events in
 * begin/end multiple-changes calls. The flow-start index reaches the colorable provider through an
 * inner source that falls back to zero when the index is invalid, and the flow-start and colorable
 * item lists are cached until the plot state or the relevant colorables change.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.color;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotAccessorSource;
import com.zalvevio.api.clc.graphics.sankey.DefaultSankeyPlotColorProvider;
import com.zalvevio.api.clc.graphics.sankey.DeterministicDefaultSankeyPlotColorProvider;
import com.zalvevio.api.clc.graphics.sankey.FlowStartStackIndexSource;
import com.zalvevio.api.clc.graphics.sankey.RoundRobinDefaultSankeyPlotColorProvider;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotColorable;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotUpToDateState;
import com.zalvevio.api.clc.util.listener.AnyMultiChangeListenerBase;
import com.zalvevio.api.clc.util.listener.ListenerSupportingMultipleChanges;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class SankeyPlotColoringSidePanelModel extends SidePanelModel
{
    public static final String TITLE = "Coloring";
    public static final String ID = "SankeyPlotElementColoringSidePanelModel";

    /**
     * The child State key that loadFrom and saveTo use inside the editor state.
     */
    private static final String UKEY = ID;

    private static final int FLOW_START_STACK_INDEX_DEFAULT = 0;
    private static final String FLOW_START_STACK_INDEX_UKEY = "startStackIndex";
    private static final String UKEY_TO_COLOR_UKEY = "colorMap";
    private static final String UKEY_TO_HIDDEN_UKEY = "hidden";
    private static final Color HIDE_COLOR_DEFAULT = Color.WHITE;
    private static final String HIDE_COLOR_UKEY = "hideColor";
    /**
     * White with alpha 0, so hidden elements vanish when the hide color is left at its default;
     * withAlpha turns 0 into an alpha int of 0.
     */
    private static final Color HIDE_COLOR_TRANSPARENT = withAlpha( HIDE_COLOR_DEFAULT, 0 );
    private static final double ALPHA_DEFAULT = 1;
    private static final String ALPHA_UKEY = "alpha";
    private static final double FILL_FRACTION_DEFAULT = 0.5;
    private static final String FILL_FRACTION_UKEY = "fillFraction";

    /**
     * Field initializers run before the constructor body, so this source already exists when it is
     * handed to the colorable provider at construction.
     */
    private final FlowStartStackIndexSource flowStartStackIndexSource = new ColoringSidePanelAsFlowStartStackIndexSource();

    private final SankeyPlotAccessorSource plotAccessorSource;
    private final SankeyPlotColorableProvider colorableProvider;
    /**
     * Holds both colors the user chose and default colors issued lazily by getSpecifiedColor.
     */
    private final Map<String, Color> ukeyToColor = new HashMap<>();
    /**
     * Keys of hidden colorables; a key that is absent counts as visible.
     */
    private final Set<String> ukeysHidden = new HashSet<>();
    /**
     * A plain list, so a listener added twice is notified twice, and each remove call drops one
     * occurrence.
     */
    private final Collection<Listener> listeners = new ArrayList<>();

    /**
     * Asked only for keys that have no entry in ukeyToColor yet.
     */
    private DefaultSankeyPlotColorProvider defaultSankeyPlotColorProvider = DefaultSankeyPlotColorProvider.createDefault();

    private int flowStartStackIndex = FLOW_START_STACK_INDEX_DEFAULT;

    /**
     * The plot state the flowStartItems list was built for; while it is null, the first call to
     * getFlowStartItems always rebuilds.
     */
    private SankeyPlotUpToDateState cachedFlowStartItemsForState;
    private List<? extends FlowStartItem> flowStartItems;
    /**
     * Compared by identity with the provider's list, so items is rebuilt only when the provider
     * returns a different list instance.
     */
    private List<? extends SankeyPlotColorable> cachedForRelevantColorables;
    private List<ColorableItem> items;

    private Color hideColor = HIDE_COLOR_DEFAULT;
    private double alpha = ALPHA_DEFAULT;
    private double fillFraction = FILL_FRACTION_DEFAULT;

    public SankeyPlotColoringSidePanelModel(final SankeyPlotAccessorSource plotAccessorSource )
    {
        super(TITLE );

        this.plotAccessorSource = plotAccessorSource;
        colorableProvider = new SankeyPlotColorableProvider(plotAccessorSource, flowStartStackIndexSource );
    }

    /**
     * Only keys without a stored color are affected; colors already issued stay in ukeyToColor
     * until setToFactory clears it.
     */
    public void makeDefaultColorsDeterministic()
    {
        defaultSankeyPlotColorProvider = DeterministicDefaultSankeyPlotColorProvider.DETERMINISTIC_INSTANCE;
    }

    public void makeDefaultColorsRoundRobin()
    {
        defaultSankeyPlotColorProvider = new RoundRobinDefaultSankeyPlotColorProvider();
    }

    /**
     * Always true in this class, and the matching reason getters return null.
     */
    public boolean isFlowStartSelectable()
    {
        return true;
    }

    public String getFlowStartSelectionDisabledReason()
    {
        return null;
    }

    public boolean isAlphaSelectable()
    {
        return true;
    }

    public String getAlphaDisabledReason()
    {
        return null;
    }

    public boolean isFillFractionSelectable()
    {
        return true;
    }

    public String getFillFractionDisabledReason()
    {
        return null;
    }

    @Override
    public String getId()
    {
        return ID;
    }

    /**
     * Only fires a model change; the cached lists are refreshed lazily by their getters, which
     * check for freshness themselves.
     */
    public void ensureFlowStartSelectableEnabledUpToDate()
    {
        fireModelChanged();
    }

    public void ensureItemsUpToDate()
    {
        fireModelChanged();
    }

    public void onRecomputed()
    {
        ensureItemsUpToDate();
    }

    /**
     * The stored index is kept when it falls outside the stack count; only the returned value
     * falls back. For example, an index of 3 with three stacks returns 0, and so does any index
     * while the plot is unavailable.
     */
    public int getFlowStartStackIndexDefaultIfInvalid()
    {
        final SankeyPlotAccessor accessor = plotAccessorSource.getAccessor();
        if ( !accessor.isAvailable() )
        {
            return FLOW_START_STACK_INDEX_DEFAULT;
        }
        final int stackCount = accessor.getStackCount();
        if ( this.flowStartStackIndex >= stackCount )
        {
            return FLOW_START_STACK_INDEX_DEFAULT;
        }
        return this.flowStartStackIndex;
    }

    /**
     * Notifies listeners with onFlowStartStackIndexChanged only, and only when the index differs.
     */
    private void setFlowStartStackIndex( final int flowStartStackIndex )
    {
        if ( this.flowStartStackIndex != flowStartStackIndex )
        {
            this.flowStartStackIndex = flowStartStackIndex;
            for ( final Listener listener : listeners )
            {
                listener.onFlowStartStackIndexChanged( flowStartStackIndex );
            }
        }
    }

    /**
     * Returns one item per stack, in stack order. The empty list returned while the plot is
     * unavailable is not cached, so the next available call builds a fresh list.
     */
    public List<? extends FlowStartItem> getFlowStartItems()
    {
        final SankeyPlotAccessor accessor = plotAccessorSource.getAccessor();
        if ( !accessor.isAvailable() )
        {
            return Collections.emptyList();
        }
        if ( cachedFlowStartItemsForState != null )
        {
            if ( accessor.isUpToDate( cachedFlowStartItemsForState ) )
            {
                return flowStartItems;
            }
        }

        // The state is read before the stacks and stored together with the list, so a later call
        // rebuilds as soon as the accessor stops reporting that state as current.
        final SankeyPlotUpToDateState upToDateState = accessor.getUpToDateState();

        final List<? extends SankeyPlotStack> stacks = accessor.getStacks();
        final List<FlowStartItem> result = new ArrayList<>( stacks.size() );
        for ( int stackIndex = 0; stackIndex < stacks.size(); stackIndex++)
        {
            final SankeyPlotStack stack = stacks.get( stackIndex );
            result.add( new FlowStartItem( stackIndex, stack ) );
        }

        this.cachedFlowStartItemsForState = upToDateState;
        this.flowStartItems = result;
        return this.flowStartItems;
    }

    /**
     * Returns null when there are no stacks, because the fallback index 0 is then not below the
     * item count.
     */
    public FlowStartItem getSelectedFlowStartItem()
    {
        final int stackIndex = getFlowStartStackIndexDefaultIfInvalid();
        final List<? extends FlowStartItem> itms = getFlowStartItems();
        if ( stackIndex < itms.size() )
        {
            return itms.get( stackIndex );
        }
        return null;
    }

    /**
     * A null item selects the first stack.
     */
    public void setSelectedFlowStartItem( final FlowStartItem item )
    {
        if ( item != null )
        {
            setFlowStartStackIndex( item.stackIndex );
        }
        else
        {
            setFlowStartStackIndex( 0 );
        }
    }

    /**
     * With two relevant colorables, the first call builds two items; later calls that get back the
     * same list instance return those same items. An empty provider list returns an empty list
     * without touching the cache.
     */
    public List<? extends ColorableItem> getItems()
    {
        final List<? extends SankeyPlotColorable> relevantColorables = colorableProvider.getRelevantColorables();
        if ( cachedForRelevantColorables == relevantColorables )
        {
            return items;
        }
        if ( relevantColorables.isEmpty() )
        {
            return Collections.emptyList();
        }

        final List<ColorableItem> newItems = new ArrayList<>( relevantColorables.size() );
        for ( final SankeyPlotColorable colorable : relevantColorables )
        {
            newItems.add( new ColorableItem( colorable ) );
        }
        cachedForRelevantColorables = relevantColorables;
        items = newItems;
        return items;
    }

    /**
     * Despite the name, this records a default color for an unseen key, so the color stays stable
     * across calls. It does not notify listeners.
     */
    public Color getSpecifiedColor( final ColorableItem item )
    {
        final String ukey = item.getUkey();
        final Color color = ukeyToColor.get( ukey );
        if ( color != null )
        {
            return color;
        }

        final Color defaultColor = issueDefaultColor( item );
        ukeyToColor.put( ukey, defaultColor );
        return defaultColor;
    }

    private Color issueDefaultColor( final ColorableItem item )
    {
        final SankeyPlotColorable colorable = item.colorable;
        return defaultSankeyPlotColorProvider.getDefaultColor( colorable );
    }

    /**
     * A hidden colorable with the default hide color is fully transparent; with any other hide
     * color, the current alpha is applied to it. A visible colorable gets its specified color with
     * the alpha, so an alpha of 0.5 gives an alpha int of 127.
     */
    public Color getColor( final SankeyPlotColorable colorable )
    {
        final ColorableItem item = getColorableItem( colorable );
        final String ukey = item.getUkey();
        if ( ukeysHidden.contains( ukey ) )
        {
            if ( HIDE_COLOR_DEFAULT.equals( hideColor ) )
            {
                return HIDE_COLOR_TRANSPARENT;
            }
            return withAlpha( hideColor );
        }
        final Color specifiedColor = getSpecifiedColor( item );
        return withAlpha( specifiedColor );
    }

    /**
     * Builds a new item on every call; items are matched by coloring key, never by identity.
     */
    ColorableItem getColorableItem( final SankeyPlotColorable colorable )
    {
        return new ColorableItem( colorable );
    }

    /**
     * Reading the old color may first store a default for an unseen key. Listeners fire only if
     * the new color differs from that value.
     */
    public void setSpecifiedColor( final ColorableItem item, final Color color )
    {
        final Color oldColor = getSpecifiedColor( item );
        if ( !oldColor.equals( color ) )
        {
            final String ukey = item.getUkey();
            ukeyToColor.put( ukey, color );
            for ( final Listener listener : listeners )
            {
                listener.onColorChanged( item, color );
            }
        }
    }

    public Color getHideColor()
    {
        return hideColor;
    }

    /**
     * The color must not be null, since equals is called on it.
     */
    public void setHideColor( final Color color )
    {
        if ( !color.equals( hideColor ) )
        {
            hideColor = color;
            for ( final Listener listener : listeners )
            {
                listener.onHideColorChanged( color );
            }
        }
    }

    public void setColorableVisible( final SankeyPlotColorable colorable, final boolean visible )
    {
        final ColorableItem item = getColorableItem( colorable );
        setVisible( item, visible );
    }

    /**
     * Walks the provider's current relevant colorables directly, not the cached items.
     */
    public void forEachColorable( final Consumer<SankeyPlotColorable> colorableConsumer )
    {
        final Collection<? extends SankeyPlotColorable> relevantColorables = colorableProvider.getRelevantColorables();
        for ( final SankeyPlotColorable colorable : relevantColorables )
        {
            colorableConsumer.accept( colorable );
        }
    }

    /**
     * Only a real change edits ukeysHidden and fires onVisibleChanged, so repeated calls with the
     * same flag send nothing.
     */
    public void setVisible( final ColorableItem item, final boolean visible )
    {
        final boolean oldVisible = isVisible( item );
        if ( oldVisible != visible )
        {
            final String ukey = item.getUkey();
            if ( visible )
            {
                ukeysHidden.remove( ukey );
            }
            else
            {
                ukeysHidden.add( ukey );
            }
            for ( final Listener listener : listeners )
            {
                listener.onVisibleChanged( item, visible );
            }
        }
    }

    /**
     * When nothing is hidden, returns true without building an item.
     */
    public boolean isVisible( final SankeyPlotColorable colorable )
    {
        if ( ukeysHidden.isEmpty() )
        {
            return true;
        }
        final ColorableItem colorableItem = getColorableItem( colorable );
        return isVisible( colorableItem );
    }

    public boolean isVisible( final ColorableItem item )
    {
        final String ukey = item.getUkey();
        return !ukeysHidden.contains( ukey );
    }

    /**
     * An element is visible exactly when the colorable it is colored by is visible.
     */
    public boolean isElementVisible( final SankeyPlotElement element )
    {
        final SankeyPlotColorable colorable = element.getForColoring();
        final ColorableItem item = getColorableItem( colorable );
        return isVisible( item );
    }

    /**
     * The items are fetched before the bracket opens, and finally sends the end notification even
     * if a listener throws. Each item that changes still fires its own onVisibleChanged inside the
     * bracket.
     */
    public void setAllVisible( final boolean visible )
    {
        final List<? extends ColorableItem> allItems = getItems();
        beginMultipleChanges();
        try
        {
            for ( final ColorableItem item : allItems )
            {
                setVisible( item, visible );
            }
        }
        finally
        {
            endMultipleChanges();
        }
    }

    public double getAlpha()
    {
        return alpha;
    }

    /**
     * Uses exact double comparison, so any different value, however close, notifies listeners.
     */
    public void setAlpha( final double alpha )
    {
        if ( this.alpha != alpha )
        {
            this.alpha = alpha;
            for ( final Listener listener : listeners )
            {
                listener.onAlphaChanged( alpha );
            }
        }
    }

    public double getFillFraction()
    {
        return fillFraction;
    }

    /**
     * The share left as gap; a fill fraction of 0.8 gives 0.2.
     */
    public double getSpaceFraction()
    {
        return 1 - fillFraction;
    }

    public void setFillFraction( final double fillFraction )
    {
        if ( this.fillFraction != fillFraction )
        {
            this.fillFraction = fillFraction;
            for ( final Listener listener : listeners )
            {
                listener.onFillFractionChanged( fillFraction );
            }
        }
    }

    public void addListener( final Listener listener )
    {
        listeners.add( listener );
    }

    public void removeListener( final Listener listener )
    {
        listeners.remove( listener );
    }

    public FlowStartStackIndexSource getFlowStartStackIndexSource()
    {
        return flowStartStackIndexSource;
    }

    /**
     * The map and set are copied, so later edits to the model do not change a saved State.
     */
    protected State saveModel()
    {
        final State state = new State();
        state.put( FLOW_START_STACK_INDEX_UKEY, flowStartStackIndex );
        final Map<String, Color> ukeyToColorCopy = new HashMap<>( ukeyToColor );
        state.put( UKEY_TO_COLOR_UKEY, ukeyToColorCopy );
        final Set<String> ukeysHiddenCopy = new HashSet<>( ukeysHidden );
        state.put( UKEY_TO_HIDDEN_UKEY, ukeysHiddenCopy );
        state.put( HIDE_COLOR_UKEY, hideColor );
        state.put( ALPHA_UKEY, alpha );
        state.put( FILL_FRACTION_UKEY, fillFraction );
        return state;
    }

    /**
     * Colors and hidden keys are merged into the current map and set rather than replacing them,
     * and entries that are not String to Color, or not String, are skipped. A missing index keeps
     * the current one, while a missing hide color, alpha or fill fraction falls back to its
     * default. No per-field events fire; a single onMultipleChanges is sent at the end.
     */
    protected void loadModel( final State state )
    {
        final Integer incomingFlowStartStackIndex = (Integer) state.get( FLOW_START_STACK_INDEX_UKEY, Integer.class );
        if ( incomingFlowStartStackIndex != null )
        {
            this.flowStartStackIndex = incomingFlowStartStackIndex;
        }
        final Map<?, ?> incomingUkeyToColor = (Map<?, ?>) state.get( UKEY_TO_COLOR_UKEY, Map.class );
        if ( incomingUkeyToColor != null )
        {
            for ( final Map.Entry<?, ?> entry : incomingUkeyToColor.entrySet() )
            {
                if ( entry.getKey() instanceof String ukey )
                {
                    if ( entry.getValue() instanceof Color color )
                    {
                        ukeyToColor.put( ukey, color );
                    }
                }
            }
        }
        final Set<?> incomingUkeysHidden = (Set<?>) state.get( UKEY_TO_HIDDEN_UKEY, Set.class );
        if ( incomingUkeysHidden != null )
        {
            for ( final Object key : incomingUkeysHidden )
            {
                if ( key instanceof String ukey )
                {
                    ukeysHidden.add( ukey );
                }
            }
        }
        hideColor = (Color) state.get( HIDE_COLOR_UKEY, Color.class, HIDE_COLOR_DEFAULT );
        alpha = (Double) state.get( ALPHA_UKEY, Double.class, Double.valueOf( ALPHA_DEFAULT ) );
        fillFraction = (Double) state.get( FILL_FRACTION_UKEY, Double.class, Double.valueOf( FILL_FRACTION_DEFAULT ) );

        fireMultipleChanged();
    }

    /**
     * Restores every persisted field, but keeps the default color provider and the cached item
     * lists.
     */
    public void setToFactory()
    {
        flowStartStackIndex = FLOW_START_STACK_INDEX_DEFAULT;
        ukeyToColor.clear();
        ukeysHidden.clear();
        hideColor = HIDE_COLOR_DEFAULT;
        alpha = ALPHA_DEFAULT;
        fillFraction = FILL_FRACTION_DEFAULT;

        fireMultipleChanged();
    }

    /**
     * Applies the model's current alpha.
     */
    private Color withAlpha( final Color baseColor )
    {
        return withAlpha( baseColor, alpha );
    }

    /**
     * Alpha at 1 or above returns the base color unchanged, keeping any alpha it already has.
     * Below 1, the alpha is replaced and truncated: 0.5 gives 127 and 0.999 gives 254. Because
     * Color rejects components outside 0 to 255, alp must not be negative.
     */
    private static Color withAlpha( final Color baseColor, final double alp )
    {
        if ( alp < 1 )
        {
            final int alphaInt = (int) ( 255 * alp );
            return new Color( baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), alphaInt );
        }
        else
        {
            return baseColor;
        }
    }

    public void beginMultipleChanges()
    {
        fireBeginMultipleChanges();
    }

    public void endMultipleChanges()
    {
        fireEndMultipleChanges();
    }

    private void fireBeginMultipleChanges()
    {
        ListenerSupportingMultipleChanges.fireBeginMultipleChanges( listeners );
    }

    private void fireEndMultipleChanges()
    {
        ListenerSupportingMultipleChanges.fireEndMultipleChanges( listeners );
    }

    /**
     * Calls onMultipleChanges on each listener directly, without a begin/end bracket.
     */
    private void fireMultipleChanged()
    {
        for ( final Listener listener : listeners )
        {
            listener.onMultipleChanges();
        }
    }

    /**
     * Reads the child State under UKEY and hands it to the inherited load.
     */
    public void loadFrom( final State editorState )
    {
        final State state = editorState.getChild( UKEY );
        load( state );
    }

    public void saveTo( final State editorState )
    {
        final State state = save();
        editorState.putChild( UKEY , state );
    }

    /**
     * One choice in the flow-start selector, tying a stack's position to the stack itself.
     */
    public static class FlowStartItem
    {
        private final int stackIndex;
        private final SankeyPlotStack stack;

        public FlowStartItem( final int stackIndex,
                              final SankeyPlotStack stack )
        {
            this.stackIndex = stackIndex;
            this.stack = stack;
        }

        public String getCaption()
        {
            return stack.getCaption();
        }

        public SankeyPlotStack getStack()
        {
            return stack;
        }

        /**
         * Uses only the index, which agrees with equals, since equal items always share an index.
         */
        @Override
        public int hashCode()
        {
            return Integer.hashCode( this.stackIndex );
        }

        @Override
        public boolean equals( final Object obj )
        {
            if ( obj instanceof FlowStartItem that )
            {
                if ( this.stackIndex != that.stackIndex )
                {
                    return false;
                }

                if ( !this.stack.isSameAs( that.stack ) )
                {
                    return false;
                }

                return true;
            }
            return super.equals( obj );
        }

        @Override
        public String toString()
        {
            return getCaption();
        }
    }

    /**
     * Wraps a colorable for the side panel; all color and visibility state is looked up through
     * its coloring key. It does not override equals, so compare items with isSameAs.
     */
    public static class ColorableItem
    {
        private final SankeyPlotColorable colorable;

        public ColorableItem( final SankeyPlotColorable colorable )
        {
            this.colorable = colorable;
        }

        public String getCaption()
        {
            return colorable.getCaption();
        }

        public boolean isSameAs( final ColorableItem item )
        {
            return getUkey().equals( item.getUkey() );
        }

        public String getUkey()
        {
            return colorable.getKeyForColoring();
        }

        @Override
        public String toString()
        {
            return "Item " + getCaption();
        }
    }

    /**
     * Receives one callback per kind of change, plus onMultipleChanges for bulk loads and resets.
     * The begin/end bracket calls come from the extended interface.
     */
    public interface Listener extends ListenerSupportingMultipleChanges
    {
        void onFlowStartStackIndexChanged( int flowStartStackIndex );
        void onColorChanged( ColorableItem item, Color color );
        void onVisibleChanged( ColorableItem item, boolean visible );
        void onHideColorChanged( Color hideColor );
        void onAlphaChanged( double alpha );
        void onFillFractionChanged( double fillFraction );
        void onMultipleChanges();
    }

    /**
     * Routes every callback to onAnyChangeOrRecord from the base class, so subclasses implement
     * only onAnyChange.
     */
    public static abstract class AnyChangeListener extends AnyMultiChangeListenerBase implements Listener
    {
        @Override
        public abstract void onAnyChange();
        @Override
        public void onFlowStartStackIndexChanged( final int flowStartStackIndex )
        {
            onAnyChangeOrRecord();
        }

        @Override
        public void onColorChanged( final ColorableItem item, final Color color )
        {
            onAnyChangeOrRecord();
        }

        @Override
        public void onVisibleChanged( final ColorableItem item, final boolean visible )
        {
            onAnyChangeOrRecord();
        }

        @Override
        public void onHideColorChanged( final Color hideColor )
        {
            onAnyChangeOrRecord();
        }

        @Override
        public void onAlphaChanged( final double alpha )
        {
            onAnyChangeOrRecord();
        }

        @Override
        public void onFillFractionChanged( final double fillFraction )
        {
            onAnyChangeOrRecord();
        }

        @Override
        public void onMultipleChanges()
        {
            onAnyChangeOrRecord();
        }
    }

    /**
     * An inner class that reads the outer model's checked index, so the colorable provider sees 0
     * whenever the stored index is out of range or the plot is unavailable.
     */
    private class ColoringSidePanelAsFlowStartStackIndexSource implements FlowStartStackIndexSource
    {
        @Override
        public int getFlowStartStackIndex()
        {
            return getFlowStartStackIndexDefaultIfInvalid();
        }
    }
}
