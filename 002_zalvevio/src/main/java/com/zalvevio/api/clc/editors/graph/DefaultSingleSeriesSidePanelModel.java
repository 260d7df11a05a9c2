package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;
import java.util.List;

/** Side panel model holding the dot style of a single data series.
 * Changes are announced through model change events. */
public class DefaultSingleSeriesSidePanelModel extends SidePanelModel
{

    /**
     * Keys get the series index appended, e.g. "dotType2", so several series can share one State.
     */
    protected static final String UKEY_DOT_TYPE="dotType";
    protected static final String UKEY_DOT_COLOR="dotColor";

    /**
     * Cycled by setToFactoryInternal; for 7 colors, index 0 gives 8 % 7 = 1, which is BLUE.
     */
    protected final Color[] defaultColors = new Color[]{
        Color.ORANGE,Color.BLUE,Color.RED,Color.BLACK,Color.CYAN,Color.PINK,
        Color.GREEN
    };

    /** Dot style*/
    protected DotType dotType=DotType.POINT;

    /** Color of the dots */
    protected Color dotColor=Color.BLUE;

    /** Last modified property */
    protected String changedProperty;

    /** Index of the series this model belongs to */
    protected int index;

    public DefaultSingleSeriesSidePanelModel(final int index)
    {
        super("Dot properties");
        this.index=index;
    }

    public DefaultSingleSeriesSidePanelModel(final int index,final String name)
    {
        super(name);
        this.index=index;
    }

    public final void loadFromOtherModel(final DefaultSingleSeriesSidePanelModel panelModel,
                                   final SidePanelEvent event){
        loadFromOtherModelInternal(panelModel,event);
        fireModelChanged();
    }

    /**
     * Accepts a multi-series event directly or wrapped in a MultiSeriesSidePanelEvent. Only the
     * properties it flags are copied; any other event copies nothing.
     */
    protected void loadFromOtherModelInternal
            (final DefaultSingleSeriesSidePanelModel panelModel,SidePanelEvent event)
    {
        SidePanelMultiDataSeriesEvent multiEvent=null;
        if(event instanceof SidePanelMultiDataSeriesEvent){
            multiEvent=(SidePanelMultiDataSeriesEvent)event;
        }
        if (event instanceof DefaultMultiSeriesSidePanelModel.MultiSeriesSidePanelEvent) {
            final SidePanelEvent originalEvent
                    = ((DefaultMultiSeriesSidePanelModel.MultiSeriesSidePanelEvent) event).getOriginalEvent();
            if(originalEvent instanceof SidePanelMultiDataSeriesEvent){
                multiEvent = (SidePanelMultiDataSeriesEvent)originalEvent;
            }
        }

        if(multiEvent!=null){
            // Copy the changed properties from the other model
            if (multiEvent.hasDotTypeChanged()) {
                dotType = panelModel.dotType;
            }

            if (multiEvent.hasDotColorChanged()) {
                dotColor = panelModel.dotColor;
            }
        }
    }

    /** Loads the properties from the given state and fires a change event. */
    public final void loadModel(final State hashMap) {
        loadModelInternal(hashMap);
        // Both flags are true because loading may have replaced both properties.
        fireModelChanged(new SidePanelMultiDataSeriesEvent(true, true));
    }

    protected void loadModelInternal(final State hashMap)
    {
        // The stored int is used as a position in DotType.VALUES, so it must match what asInt()
        // saved.
        final Integer integer = (Integer) hashMap.get(UKEY_DOT_TYPE + index, Integer.class);
        if (integer!=null)
        {
            dotType= DotType.VALUES.get(integer);
        }

        // The current color is the default, so a missing key keeps it.
        final Color color = (Color) hashMap.get(UKEY_DOT_COLOR + index, Color.class, dotColor);
        if(color!=null)
        {
            dotColor=color;
        }

    }
    /** Saves the properties to a new state. */
    public State saveModel()
    {
        final State state = new State();
        state.put(UKEY_DOT_TYPE + index, dotType.asInt());
        state.put(UKEY_DOT_COLOR + index, dotColor);
        return state;
    }

    public DotType getDotType()
    {
        return dotType;
    }

    /** Changes the dot style and fires an event. */
    public void setDotType(final DotType dotType)
    {
        this.dotType=dotType;
        changedProperty=UKEY_DOT_TYPE;
        fireModelChanged(new SidePanelMultiDataSeriesEvent(true,false));
    }

    public Color getDotColor()
    {
        return dotColor;
    }

    /** Here model property is changed. Fires event */
    public void setDotColor(final Color dotColor)
    {
        this.dotColor=dotColor;
        changedProperty=UKEY_DOT_COLOR;
        fireModelChanged(new SidePanelMultiDataSeriesEvent(false,true));
    }

    public String getChangedProperty()
    {
        return changedProperty;
    }

    public String getId()
    {
        return "SingleGraphModel"+index;
    }

    public final void setToFactory() {
        setToFactoryInternal();
        fireModelChanged();
    }

    protected void setToFactoryInternal()
    {
        final List<DotType> usedTypes=DotType.VALUES.subList(1,DotType.VALUES.size());  // exclude the first type
        // The +8 offset shifts which type and color each series starts with. Both use the floored
        // modulo, so negative indices still map into range.
        dotType = usedTypes.get(flooredPositiveDivisorModulo(index+8,usedTypes.size()));
        dotColor = defaultColors[flooredPositiveDivisorModulo(index + 8,defaultColors.length)];
    }

    /** Floored division modulo.
     *  Well defined for negative numerators when the divisor is positive, in contrast to Java's modulo operator %.
     * @param numerator number of which the modulo is calculated (numerator).
     * @param divisor number by which the modulo is calculated (divisor).
     * @return floored division modulo of the inputted arguments.
     * @throws ArithmeticException when divisor is 0.
     */
    static int flooredPositiveDivisorModulo(int numerator, int divisor) {
        // For -3 and 7: -3 % 7 is -3, then (-3 + 7) % 7 gives 4. A plain % would return -3 and
        // break array indexing.
        return numerator < 0 ? ((numerator % divisor) + divisor) % divisor : numerator % divisor;
    }

}
