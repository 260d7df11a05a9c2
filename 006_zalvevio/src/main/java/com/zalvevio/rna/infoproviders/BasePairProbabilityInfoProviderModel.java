/*
 * Colors each alignment position of an RNA secondary structure by the pairing probability of the
 * residue there. The constructor builds a ColorCalculator from a positional evaluator and the
 * inherited foreground and background color models. The color getters pass that calculator the
 * structure of the bound editor model and the position. A model made by the public constructor has
 * no editor model; createClone produces a bound copy, and only for an
 * RnaSecondaryStructureEditorModel.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorCalculator;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.rna.editors.rnasecondary.RnaSecondaryStructureEditorModel;

import java.awt.Color;

/**
 * This is the model of base pair probability info provider. The class stores the
 * parameter settings and information
 */
public class BasePairProbabilityInfoProviderModel extends AbstractColorInfoProviderModel implements SequenceColorInfoProviderModel
{
  private final ColorCalculator<RnaStructure> calculator;
  /**
   * Assigned only through the private constructor that createClone uses, so it stays null on an
   * instance from the public constructor; the color getters dereference it and so need a cloned,
   * bound instance.
   */
  private RnaSecondaryStructureEditorModel editorModel;

  public BasePairProbabilityInfoProviderModel()
  {
    super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
    // bgColorModel and fgColorModel are inherited, and the superclass constructor has already run
    // by this line.
    calculator = new ColorCalculator<RnaStructure>(new BasePairProbabilityPositionalEvaluator(), bgColorModel, fgColorModel);
  }

  private BasePairProbabilityInfoProviderModel(RnaSecondaryStructureEditorModel editorModel)
  {
    this();
    this.editorModel = editorModel;
  }

  @Override
  public String getId()
  {
    return "BasePairProbabilityInfoProvider";
  }

  @Override
  public String getName()
  {
    return "Base pair probability";
  }

  @Override
  public BasePairProbabilityInfoProviderModel createClone(SequenceTypeEditorModel editorModel)
  {
    // Any other editor type yields null, which the non-interactive provider passes on as "no
    // provider for this editor".
    if (!(editorModel instanceof RnaSecondaryStructureEditorModel))
    {
      return null;
    }
    else
    {
      return new BasePairProbabilityInfoProviderModel((RnaSecondaryStructureEditorModel)editorModel);
    }
  }

  @Override
  public void setToFactoryInternal()
  {
    fgColorModel.setSelectedGradient(ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP);
    bgColorModel.setSelectedGradient(ColorGradientManager.RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP);
  }

  @Override
  public Color getBgColor(BasicIndexer indexer, int alignmentPosition, boolean positiveStrand)
  {
    // The trailing 1 is passed as the represented interval, which the evaluator ignores when it
    // computes the value.
    final Color background = calculator.getBgColor(editorModel.getStructure(), alignmentPosition, 1);
    return background;
  }

  @Override
  public Color getFgColor(BasicIndexer indexer, int alignmentPosition, boolean positiveStrand)
  {
    final Color color = calculator.getFgColor(editorModel.getStructure(), alignmentPosition, 1);
    return color;
  }
}
