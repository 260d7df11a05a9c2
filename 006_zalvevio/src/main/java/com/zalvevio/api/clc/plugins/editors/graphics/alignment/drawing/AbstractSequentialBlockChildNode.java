package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

/**
 * One row of a block. Coordinates passed to getChildIndex are relative to this node's full offset.
 */
public abstract class AbstractSequentialBlockChildNode extends SequentialChildNode implements ScalingSensitiveLayouter {

  public AbstractSequentialBlockChildNode(final PositionProvider letterPositionProvider,
      final PositionProvider linePositionProvider) {
    super(letterPositionProvider, linePositionProvider);
  }
  

  /** @return the index in the selectable here */
  public abstract SequencePart getSequencePart();

  /** @return  the child at the x and y position */
  public abstract int getChildIndex(double x, double y);

  /** @return the distance below the sequence */
  public abstract double getSequenceDistance();

}
