/*
 * Sends each element given to handleElement to one of three abstract handlers by its concrete
 * class, so a subclass gets links, stems and loops already cast. handleElement is final, so
 * subclasses supply only the handlers; an element of any other class reaches none of them.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

public abstract class TypeSpecificRnaSecondaryElementCallBackIterator
        implements
            RnaSecondaryStructureElementCallBackIterator
{

    public final void handleElement(
            final RnaSecondaryStructureElement element)
    {
        if (element instanceof RnaSecondaryStructureLinkElement) {
            handleLink((RnaSecondaryStructureLinkElement) element);
        }
        else if (element instanceof RnaSecondaryStructureStemElement) {
            handleStem((RnaSecondaryStructureStemElement) element);
        }
        else if (element instanceof RnaSecondaryStructureLoopElement) {
            handleLoop((RnaSecondaryStructureLoopElement) element);
        }
    }

    protected abstract void handleLink(final RnaSecondaryStructureLinkElement link);

    protected abstract void handleStem(
            final RnaSecondaryStructureStemElement stem);

    protected abstract void handleLoop(final RnaSecondaryStructureLoopElement loop);

}
