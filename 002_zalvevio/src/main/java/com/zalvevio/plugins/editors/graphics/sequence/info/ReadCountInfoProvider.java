/*
 * Plots per-position read symbol counts kept on each sequence in the transient annotation
 * "readSymbolCount", a list holding one int array of counts per position. getValue turns each
 * array into the share of the most frequent symbol, and getReadCounts hands out the raw array,
 * mirrored in position and complemented in symbol for reversed sequences. layout builds a
 * SequenceLogoGraph node for each sequence part carrying the annotation, and that node reads the
 * colour scheme through getSelectedColorName. Only the private constructor, reached through
 * createClone, builds colorBox, so methods that read colorBox need an instance made that way.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

public class ReadCountInfoProvider extends AbstractSequencePlotInfoProvider implements CutSiteLayout{

    public static final String ID="ReadInfoProvider";

    /**
     * Stays false unless the constructor scan finds a sequence carrying the annotation.
     */
    private boolean hasReadCounts; // Whether the panels are enabled

    private final String LABEL = "Read count";

    private JComboBox<String> colorBox;

    private final String[] colorLabels = new String[]{"Black", "Rasmol"};
    private final String[] colorNames = new String[]{null, "rasmol"};

    ReadCountInfoProvider(WorkbenchManager manager, ColorGradient[] gradients)
    {
        super(manager, gradients, null, null);
    }

    private ReadCountInfoProvider(WorkbenchManager manager, ColorGradient[] gradients,
            SequenceTypeEditor me)
    {
        super(manager, gradients, "0", "1");
        // Sequences are scanned only when the object has fewer children than
        // EditorThresholds.TOO_MANY_CHILDREN; the scan stops at the first sequence with read
        // counts.
        if(me.getObject().getContainedObjects().size()<EditorThresholds.TOO_MANY_CHILDREN)
        {
            Iterator it = SequenceTools.getSequenceIterator(SequenceType.ALL, new Object[]{ me.getObject()});
            while(it.hasNext())
            {
                Sequence s = (Sequence) it.next();
                if(s.hasTransientAnnotation("readSymbolCount"))
                {
                    hasReadCounts=true;
                    break;
                }
            }
        }else{
            hasReadCounts=false;    // Assume that the object does not carry reads
        }

        // The combo lists colorLabels, and its index also selects the matching entry of colorNames
        // in getSelectedColorName.
        colorBox = new JComboBox<String>(colorLabels);
        colorBox.setSelectedIndex(1); // Default to rasmol
        // Any change of colour scheme fires a graph change so the plot is redrawn.
        colorBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                fireGraphChange();
            }
        });
        graphPanel.addPair(new ParameterPair("Colors", colorBox));

        // The colour panels and the graph component stay disabled when no sequence carries read
        // counts.
        setPanelsEnabled(hasReadCounts); // Determine enable state
    }

    @Override
    public boolean showGraphByDefault()
    {
        return false;
    }

    @Override
    public float getMaximumLimit(BasicIndexer data)
    {
        return 1f;
    }

    @Override
    public float getMinimumLimit(BasicIndexer data)
    {
        return 0f;
    }

    public float getValue(Sequence basicSequence, int i)
    {
        if(basicSequence.hasTransientAnnotation("readSymbolCount"))
        {
            List l = (List) basicSequence.getTransientAnnotation("readSymbolCount");
            if(ReverseTools.isReversed(basicSequence))
            {
                // The stored list follows the unreversed sequence, so the index is mirrored:
                // length 10, i = 2 reads entry 7.
                i = basicSequence.getLength()-i-1;
            }
            int[] a = (int[]) l.get(i);
            int max = 0;
            int total=0;
            for(int j=0; j<a.length; j++)
            {
                int n = a[j];
                if(n>max)
                {
                    max= n;
                }
                total+=n;
            }
            // Example: counts {3, 1, 0, 0} give max 3 and total 4, so 0.75. If every count is
            // zero, the float division 0/0 yields NaN.
            return (float) max/total;
        }else{
            // NaN is returned for sequences without read counts.
            return Float.NaN;
        }
    }

    private int[] complementCounts(Sequence s, int[] a)
    {
        int[] b = new int[a.length];
        for(int i=0; i<a.length; i++)
        {
            // Each count moves to the index of its symbol's complement in the sequence's alphabet,
            // so the array describes the strand as shown.
            b[s.getAlphabet().getComplement((byte)i)]=a[i];
        }
        return b;
    }

    public int[] getReadCounts(Sequence basicSequence, int i)
    {
        // Unlike getValue, positions outside 0 to length-1 are checked here and give null, as does
        // a sequence without the annotation.
        if(basicSequence.hasTransientAnnotation("readSymbolCount") &&  0<=i && i<basicSequence.getLength())
        {
            List l = (List) basicSequence.getTransientAnnotation("readSymbolCount");
            if(ReverseTools.isReversed(basicSequence))
            {
                i = basicSequence.getLength()-i-1;
            }
            int[] coverage = (int[]) l.get(i);
            if(ReverseTools.isReversed(basicSequence))
            {
                // For a reversed sequence both the position and the symbols are flipped; a forward
                // sequence returns the stored array itself.
                coverage = complementCounts(basicSequence, coverage);
            }
            return coverage;
        }else{
            return null;
        }
    }


    public InfoProvider createClone(SequenceTypeEditor me)
    {
        return new ReadCountInfoProvider(getManager(), getGradients(), me);
    }

    public String getId()
    {
        return ID;
    }

    public String getName()
    {
        return LABEL;
    }

    public String getGraphLabel()
    {
        return "Stacked read count";
    }

    public void loadModel(State st)
    {
        super.loadModel(st);
        if(st!=null)
        {
            Map m = st.asMap();
            // The key matches the one written by saveModel; a missing key leaves the current
            // choice unchanged.
            Integer n = (Integer) m.get("readColor");
            if(n!=null)
            {
                int i = n.intValue();
                // A stored index outside the combo's range is ignored.
                if(0<=i && i<colorBox.getItemCount())
                {
                    colorBox.setSelectedIndex(i);
                }
            }
        }
    }

    public State saveModel()
    {
        State st = new State();
        // Only the combo index is written, under the key "readColor".
        if(graphPanel!=null)
        {
            st.put("readColor",new Integer(colorBox.getSelectedIndex()));
        }
        return st;
    }

    @Override
    protected void setToFactoryInternal()
    {
        super.setToFactoryInternal();
        colorBox.setSelectedIndex(1); // Default to rasmol
    }

    @Override
    public boolean showForSequence(Sequence s)
    {
        return s.hasTransientAnnotation("readSymbolCount");
    }

    public String getSelectedColorName()
    {
        // Index 0 ("Black") maps to a null name.
        return colorNames[colorBox.getSelectedIndex()];

    }

    protected void setModes()
    {
    }

    private void setPanelsEnabled(boolean enabled)
    {
        bgColorPanel.setEnabled(enabled);
        fgColorPanel.setEnabled(enabled);
        getGraphComponent().setEnabled(enabled);
    }

    public NumberFormat getUserFormat()
    {
        return NumberFormat.getInstance();
    }

    @Override
    protected String getStartString()
    {
        return "0";
    }

    @Override
    protected String getEndString()
    {
        return "1";
    }

    public LayoutEntry[] layout(PositionProvider myPos,
            PositionProvider otherPos, AbstractLinearSequenceTypeEditor me,
            AlignmentDrawingNode alignmentNode, MultiIndexer data,
            SequencePart things)
    {
        // Wraps the alignment indexer and this part into a single-sequence indexer, which the
        // check and the graph node use.
        BasicIndexer idx = new DefaultBasicIndexer(data, things);
        if(!showForSequence(idx.getSequence()))
        {
            // An empty array lays out nothing for sequences without read counts.
            return new LayoutEntry[]{};
        }
        SequentialChildNode node = new com.zalvevio.plugins.editors.graphics.sequence.SequenceLogoGraph(myPos, otherPos, me, idx, this);
        return LayoutEntry.createNamed(node, getCanvasName());
    }

}
