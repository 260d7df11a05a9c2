/*
 * Colors each sequence position by whether a disable annotation on the sequence marks that
 * position enabled or disabled. The model only gets a name when it is cloned, and that name is
 * read from the annotation. Without an annotation, cloning yields null and both color methods
 * return null. A position is first mapped through the indexer to a sequence position and then
 * checked against the annotation.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.datatypes.bioinformatics.sequence.misc.SequenceDisableAnnotation;

import java.awt.Color;

/**
 * InfoProvider providing the colors for sequences. The sections of the sequences that are disabled are shown
 * as gray letters.
 */
public class DisableInfoProviderModel extends AbstractInfoProviderModel implements SequenceColorInfoProviderModel{

    public final static String ID = "DisableInfoProvider";

    /**
     * Set only in createClone from the annotation's provider name; an instance created directly
     * keeps null here.
     */
    private String name;

    /**
     * Implementation of the corresponding method of {@link InfoProviderModel}.
     * 
     * @return the name of this {@link InfoProviderModel}
     */
    @Override
    public String getName(){
        return name;
    }

    /**
     * Implementation of the corresponding method of {@link InfoProviderModel}.
     * 
     * @return the id string of this {@link InfoProviderModel}
     */
    @Override
    public String getId(){
        return ID;
    }

    @Override
    public DisableInfoProviderModel createClone(SequenceTypeEditorModel editorModel){
        // Null is returned for any editor model that is not a SequenceEditorModel, such as an
        // alignment model.
        if (!(editorModel instanceof SequenceEditorModel)){
            return null;
        }
        DisableInfoProviderModel clone;
        Sequence sequence = ((SequenceEditorModel) editorModel).getSequence();
        SequenceDisableAnnotation annotation = SequenceDisableAnnotation.getAnnotation(sequence);
        // A clone exists only when the sequence carries a disable annotation; without one the
        // whole provider is skipped by its createClone.
        if (annotation != null){
            clone = new DisableInfoProviderModel();
            clone.name = annotation.getInfoProviderName();
        }else{
            clone = null;
        }
        return clone;
    }

    @Override
    public Color getFgColor(BasicIndexer basicIndexer, int position, boolean positiveStrand){
        Sequence sequence = basicIndexer.getSequence();
        // The view position is translated to a sequence position before the annotation is asked,
        // because the annotation works in sequence coordinates.
        int seqPos = basicIndexer.getSequencePosition(position);
        Color fgColor;
        SequenceDisableAnnotation annotation = SequenceDisableAnnotation.getAnnotation(sequence);
        if (annotation != null){
            // An enabled position gets black letters and a disabled one light gray; null leaves
            // the letter color to others.
            if (annotation.isEnabled(seqPos)){
                fgColor = ColorTools.BLACK;
            }else{
                fgColor = ColorTools.LIGHT_GRAY;
            }
        }else{
            fgColor = null;
        }
        return fgColor;
    }

    @Override
    public Color getBgColor(BasicIndexer basicIndexer, int position, boolean positiveStrand){
        Sequence sequence = basicIndexer.getSequence();
        Color bgColor;
        int seqPos = basicIndexer.getSequencePosition(position);
        SequenceDisableAnnotation annotation = SequenceDisableAnnotation.getAnnotation(sequence);
        if (annotation != null){
            // The background is white where the sequence is enabled and gray where it is disabled,
            // which pairs with the foreground colors above.
            if (annotation.isEnabled(seqPos)){
                bgColor = ColorTools.WHITE;
            }else{
                bgColor = ColorTools.GRAY;
            }
        }else{
            bgColor = null;
        }
        return bgColor;
    }

    /**
     * There is nothing to reset here, because the only state is the name that the annotation
     * supplies.
     */
    @Override
    protected void setToFactoryInternal(){
        // do nothing
    }
}
