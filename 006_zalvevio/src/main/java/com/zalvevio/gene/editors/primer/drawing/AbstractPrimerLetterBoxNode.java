/*
 * Abstract base that adds no behaviour to LetterBoxNode; its one constructor passes the letter and
 * line position providers straight to the superclass.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;

public abstract class AbstractPrimerLetterBoxNode extends LetterBoxNode{


    public AbstractPrimerLetterBoxNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider) {
        super(letterPositionProvider, linePositionProvider);
    }
}
