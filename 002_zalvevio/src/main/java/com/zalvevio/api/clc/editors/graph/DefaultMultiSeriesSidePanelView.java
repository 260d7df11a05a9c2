/*
 * Builds and updates a Swing panel for a DefaultMultiSeriesSidePanelModel: a combo box that picks
 * the current sub model (only when there are several), a dot type combo box and a clickable color
 * swatch. The constructor builds the components before attaching listeners, because the listeners
 * need them. User edits go to the current sub model. updateUI writes model state back into the
 * components while isUpdatingViewFromModel is set, so the dot listeners ignore the changes this
 * causes. With a group model, the current name can stand for several sub models, and mixed colors
 * or dot types are shown as unset.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class DefaultMultiSeriesSidePanelView extends SidePanelView
{
    private static final long serialVersionUID = 4605889472041164842L;
    protected ParameterPanel view;
    /**
     * Created only when the model has more than one sub model, so every use checks for null.
     */
    private JComboBox<String> nameBox;
    /**
     * The model's names version when nameBox was built; if the model reports a different value,
     * updateViewFromModel replaces the box's entries.
     */
    private int namesVersion;
    private JComboBox<DotType> dotTypeBox;
    protected JLabel dotColorLabel;

    /**
     * Set while updateViewFromModel writes into the components, so the dot type and color
     * listeners do not write the same values back into the model.
     */
    protected boolean isUpdatingViewFromModel = false;

    /**
     * Shown on the color swatch when the dot colors of the selected sub models differ.
     */
    private Icon icon = IconLoader.loadIcon("buttons/unset_color.png");

    public DefaultMultiSeriesSidePanelView(DefaultMultiSeriesSidePanelModel model)
    {
        super(model);
        populateView();
        addListeners();
    }

    /**
     * Returns null here, which makes updateViewFromModel skip the grouped color and dot type
     * checks; a subclass that returns a group model turns them on.
     */
    protected GroupedMultiSeriesSidePanelModel getGroupModel()
    {
        return null;
    }

    protected DefaultMultiSeriesSidePanelModel getViewModel()
    {
        return (DefaultMultiSeriesSidePanelModel)getModel();
    }


    protected void populateView()
    {
        final DefaultMultiSeriesSidePanelModel model = getViewModel();
        // getNames returns a copy, so the sort below changes only the combo box order, not the
        // model's.
        String[] names = model.getNames();
        String[] sampleNames = model.getSampleNames();
        if (sampleNames != null && sampleNames.length > 0)
        {
            String firstSample = sampleNames[0];
            int sampleIndex = -1;
            for (int c = 0; c < names.length; c++)
            {
                String name = names[c];
                if (name.equals(firstSample))
                {
                    sampleIndex = c;
                    break;
                }
            }
            if (sampleIndex > -1)
            {
                // Sorts from the first sample name up to but not including the last entry, since
                // the end index of Arrays.sort is exclusive. For names [x, s1, b, a, c] with first
                // sample s1, indices 1 to 3 are sorted, giving [x, a, b, s1, c].
                Arrays.sort(names, sampleIndex, names.length - 1);
            }
        }

        view = new ParameterPanel();
        // A single sub model needs no chooser, so nameBox stays null and namesVersion is not
        // recorded.
        if (1 < model.getModelCount())
        {
            namesVersion = model.getNamesVersion();
            nameBox = new JComboBox<String>(names);
            view.addPair(nameBox);
        }

        dotTypeBox = new JComboBox<DotType>(DotType.VALUES.toArray(new DotType[0]));
        view.addPair(new ParameterPair("Dot type", dotTypeBox));

        dotColorLabel = new JLabel();
        dotColorLabel.setOpaque(true);
        dotColorLabel.setPreferredSize(new Dimension(40, 15));
        dotColorLabel.setBorder(new LineBorder(Color.BLACK, 1));
        view.addPair(new ParameterPair("Dot color", dotColorLabel));

    }


    protected void addListeners()
    {
        final DefaultMultiSeriesSidePanelModel model = getViewModel();
        if (nameBox != null)
        {
            nameBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent event)
                {
                    // Only the SELECTED half of a selection change is acted on. This listener has
                    // no isUpdatingViewFromModel guard, but setCurrentName fires nothing when the
                    // name is unchanged, so reselecting the current name during an update causes
                    // no event.
                    if (event.getStateChange() == ItemEvent.SELECTED)
                    {
                        model.setCurrentName((String)event.getItem());
                    }
                }
            });
        }

        dotTypeBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                if (isUpdatingViewFromModel) return;
                if (event.getStateChange() == ItemEvent.SELECTED)
                {
                    // The type is set on the current sub model only; that sub model's listener
                    // then makes the multi model fire its change event.
                    model.getCurrentModel().setDotType((DotType)event.getItem());
                }
            }
        });

        dotColorLabel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                if (isUpdatingViewFromModel) return;
                final DefaultSingleSeriesSidePanelModel viewModel = model.getCurrentModel();
                // showDialog returns null when the dialog is cancelled, and the color is then left
                // as it was.
                Color newColor = JColorChooser.showDialog(DefaultMultiSeriesSidePanelView.this, "Dot color", viewModel.getDotColor());
                if (newColor != null)
                {
                    viewModel.setDotColor(newColor);
                }
            }
        });
    }

    @Override
    public final JComponent getComponent()
    {
        return view;
    }


    /**
     * Does nothing until populateView has created the panel.
     */
    public final void updateUI(SidePanelModel model)
    {
        if (view != null)
        {
            updateViewFromModel();
        }
    }


    protected void updateViewFromModel()
    {
        final DefaultMultiSeriesSidePanelModel model = getViewModel();
        isUpdatingViewFromModel = true;
        if (nameBox != null)
        {
            // The box's entries are replaced whenever the model's names version differs from the
            // one recorded when the box was built; otherwise only the selection moves.
            if (namesVersion != model.getNamesVersion())
            {
                nameBox.setModel(new DefaultComboBoxModel<String>(model.getNames()));
            }
            nameBox.setSelectedItem(model.getCurrentName());
        }
        final DefaultSingleSeriesSidePanelModel viewModel = model.getCurrentModel();
        // Without a group model both flags stay true, so the current sub model's color and dot
        // type are shown. A false flag means the grouped check has already shown a mixed state,
        // which must not be overwritten.
        boolean colorLabelSet = true;
        boolean dotTypeSet = true;
        if (getGroupModel() != null)
        {
            colorLabelSet = setColorLabel(model.getCurrentName());
            dotTypeSet = setDotType(model.getCurrentName());
        }
        if (viewModel != null)
        {
            if (colorLabelSet)
            {
                // Clears any mixed-state icon left by an earlier update before showing the single
                // color.
                dotColorLabel.setIcon(null);
                dotColorLabel.setBackground(viewModel.getDotColor());
            }
            if (dotTypeSet)
            {
                dotTypeBox.setSelectedItem(viewModel.getDotType());
            }
        }
        // Subclass hook, run while isUpdatingViewFromModel is still true so the guarded listeners
        // ignore its component changes.
        updateViewFromModelInner();
        isUpdatingViewFromModel = false;
    }

    protected void updateViewFromModelInner()
    {

    }

    /**
     * Decides whether the swatch can show one color for the sub models behind name. For All it
     * compares every sub model's dot color with the first: colors red, red, blue give a mismatch
     * at index 2, so the swatch turns gray with the unset icon and false is returned. Any other
     * name is looked up as a group through inverseImageOf, and a null set returns true so the
     * current model's color is shown.
     */
    private boolean setColorLabel(String name)
    {
        final DefaultMultiSeriesSidePanelModel model = getViewModel();
        final GroupedMultiSeriesSidePanelModel groupModel = getGroupModel();
        Color lastColor = null;
        if (name.equals("All"))
        {
            for (int i=0; i< model.getNames().length; i++)
            {
                if (lastColor == null)
                {
                    lastColor = model.getModel(i).getDotColor();
                }
                else
                {
                    if (!lastColor.equals(model.getModel(i).getDotColor()))
                    {
                        dotColorLabel.setBackground(Color.GRAY);
                        dotColorLabel.setIcon(icon);
                        return false;
                    }
                }
            }
        }
        else
        {
            Set<String> set = groupModel.sampleGrouping.inverseImageOf(name);
            if (set == null)
            {
                return true;
            }
            final Map<String, DefaultSingleSeriesSidePanelModel> subModels = model.getSubModels();
            for (String key : set)
            {
                DefaultSingleSeriesSidePanelModel m = subModels.get(key);
                if (lastColor == null)
                {
                    lastColor = m.getDotColor();
                }
                else
                {
                    if (!m.getDotColor().equals(lastColor))
                    {
                        dotColorLabel.setBackground(Color.GRAY);
                        dotColorLabel.setIcon(IconLoader.loadIcon("buttons/unset_color.png"));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same comparison as setColorLabel but for dot types: a mismatch clears the combo box
     * selection so that no single type is shown, and returns false.
     */
    private boolean setDotType(String name)
    {
        final DefaultMultiSeriesSidePanelModel model = getViewModel();
        final GroupedMultiSeriesSidePanelModel groupModel = getGroupModel();
        DotType lastDotType = null;
        if (name.equals("All"))
        {
            for (int i=0; i< model.getNames().length; i++)
            {
                if (lastDotType == null)
                {
                    lastDotType = model.getModel(i).getDotType();
                }
                else
                {
                    if (!lastDotType.equals(model.getModel(i).getDotType()))
                    {
                        dotTypeBox.setSelectedItem(null);
                        return false;
                    }
                }
            }
        }
        else
        {
            Set<String> set = groupModel.sampleGrouping.inverseImageOf(name);
            if (set == null)
            {
                return true;
            }
            final Map<String, DefaultSingleSeriesSidePanelModel> subModels = model.getSubModels();
            for (String key : set)
            {
                DefaultSingleSeriesSidePanelModel m = subModels.get(key);
                if (lastDotType == null)
                {
                    lastDotType = m.getDotType();
                }
                else
                {
                    if (!m.getDotType().equals(lastDotType))
                    {
                        dotTypeBox.setSelectedItem(null);
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
