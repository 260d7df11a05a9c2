/*
 * Plots the information content of each alignment column in bits and supplies AlignmentLogoGraph
 * nodes through createNode for drawing logos. getValue subtracts the column's residue entropy from
 * log2 of the alphabet size and scales the result by the share of non-gap entries, so values run
 * from 0 up to getMaximumLimit. A combo box chooses the colour scheme; getSelectedColorName maps
 * its index to a name, and the index is saved and restored under the key "color".
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.swing.JComboBox;

public class SequenceLogoInfoProvider extends AbstractAlignmentPlotInfoProvider implements SequenceNodeFactory{

    /**
     * The quoted text is appended literally, so 1.5 is shown as "1.5bits".
     */
    private static final NumberFormat BITS_FORMAT = new DecimalFormat("0.0'bits'");


    private boolean proteinColors;
    private JComboBox<String> colorBox;

    private String[] colorLabels = new String[]{"Black", "Rasmol"};
    private String[] colorNames = new String[]{null, "rasmol"};
    private String[] polarityColorLabels = new String[]{"Black", "Rasmol", "Polarity"};
    private String[] polarityColorNames = new String[]{null, "rasmol", "polarity"};

    public static final String ID = "LogoInfoProvider";


    public SequenceLogoInfoProvider(WorkbenchManager manager, ColorGradient[] gradients,
            boolean proteins)
    {
        super(manager, gradients, "Min", "Max");

        // createClone passes true for alphabets that are not protein; true gives the two-entry
        // Black/Rasmol list and false the three-entry list that adds Polarity.
        this.proteinColors = proteins;
        String[] s;
        if (proteinColors)
        {
            s = colorLabels;
            colorBox = new JComboBox<String>(s);
            colorBox.setSelectedIndex(1); // Default to rasmol
        } else
        {
            s = polarityColorLabels;
            colorBox = new JComboBox<String>(s);
            colorBox.setSelectedIndex(2); // Default to polarity
        }
        colorBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                fireGraphChange();
            }
        }
                );
        graphPanel.addPair(new ParameterPair("Colors", colorBox));

    }

    @Override
    public InfoProvider createClone(SequenceTypeEditor me)
    {
        return new SequenceLogoInfoProvider(getManager(), getGradients(),
                !me.getAlphabet().getType().equals(AlphabetTools.PROTEINTYPE));

    }

    public String getName()
    {
        return "Sequence logo";
    }

    public SequentialChildNode createNode(PositionProvider provider,
            final PositionProvider other, AbstractLinearSequenceTypeEditor me,
            MultiIndexer data)
    {
        return new com.zalvevio.plugins.editors.graphics.sequence.AlignmentLogoGraph(provider, other, me, data, this);

    }

    public String describe(PositionProvider myPos, PositionProvider other, AbstractLinearSequenceTypeEditor me, MultiIndexer indexer)
    {
        return getName();
    }


    @Override
    public float getValue(MultiIndexer idx, int column, int lay)
    {

        if (idx.getSequenceCount(false, true) == 0)
        {
            return 0.f;
        }
        // The alphabet size sizes the counters and is also the base of the log2(size) maximum.
        byte size = idx.getAlphabet().size();
        int[] count = new int[size];
        int num = 0;
        for (Iterator itr = idx.getAlignmentColumn(column); itr.hasNext();)
        {
            AlignmentColumnEntry e = (AlignmentColumnEntry) itr.next();

            for (int pos : e.getSequencePositions())
            {
                // num counts every entry including gaps, while tot below counts only residues that
                // land in a counter.
                num++;
                if (pos >= 0)
                {
                    byte id = idx.getBasicSequence(e.getSequenceLocator()).getResidueIndexAt(pos);
                    if (0 <= id && id < count.length)
                    {
                        count[id]++;
                    }
                }
            }
        }

        int tot = 0;
        for (int i = 0; i < count.length; i++)
        {
            if (count[i] > 0)
            {
                tot += count[i];
            }
        }
        // e accumulates sum of f*log2(f), which is the negative of the column's entropy; zero
        // counts are skipped because log2(0) is undefined.
        double e = 0;
        for (int i = 0; i < count.length; i++)
        {
            if (count[i] > 0)
            {
                double f = (double) count[i] / (double) tot;
                e += f * NumericTools.log2(f);
            }
        }
        // Example: alphabet size 4 and column A, A, C, C give f = 0.5 twice, e = -1, so 2 - 1 = 1
        // bit.
        double ret = e + NumericTools.log2(size);

        // Scale by the fraction of non-gap entries in the column
        if (num > 0)
        {
            // Example: column A, A, A plus one gap gives e = 0 and 2 bits, scaled by 3/4 to 1.5
            // bits. An all-gap column has tot 0 and scales to 0.
            ret *= (double) tot / num;
        }
        return (float) ret;
    }

    @Override
    public float getMinimumLimit(MultiIndexer idx)
    {
        return 0.0f;
    }

    @Override
    public float getMaximumLimit(MultiIndexer idx)
    {
        // With no sequences the maximum is 1 and the alphabet is not read.
        if (idx.getSequenceCount(false, true) == 0)
        {
            return 1.f;
        }
        byte id = idx.getAlphabet().size();
        // For an alphabet of size 4 the ceiling is 2 bits.
        return (float) NumericTools.log2(id);
    }

    public String getSelectedColorName()
    {
        String s;
        if (proteinColors)
        {
            // Each branch reads the names array that matches the list the combo box was built
            // from, so the index stays in range.
            s = colorNames[colorBox.getSelectedIndex()];
        } else
        {
            s = polarityColorNames[colorBox.getSelectedIndex()];
        }
        return s;
    }

    @Override
    protected void setModes()
    {
        showModes = null; // This will hide the mode selection box
    }

    @Override
    public void loadModel(State st)
    {
        super.loadModel(st);

        Integer i = (Integer) st.get("color", Integer.class);
        if (i != null)
        {
            int n = i.intValue();
            if (0 <= n && n < colorBox.getItemCount())
            {
                colorBox.setSelectedIndex(n);
            }

        }

    }

    public State saveModel()
    {
        State s = super.saveModel();
        // loadModel reads this key back and ignores indices outside the combo's range.
        s.put("color", colorBox.getSelectedIndex());
        return s;
    }

    @Override
    protected void setToFactoryInternal()
    {
        super.setToFactoryInternal();
        // Restores the same defaults as the constructor for each list.
        if (proteinColors)
        {
            // Rasmol
            colorBox.setSelectedIndex(1);
        } else
        {
            // Polarity
            colorBox.setSelectedIndex(2);
        }
    }

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public String getGraphLabel()
    {
        return "Logo";
    }

    @Override
    public NumberFormat getUserFormat()
    {
        return BITS_FORMAT;
    }

}
