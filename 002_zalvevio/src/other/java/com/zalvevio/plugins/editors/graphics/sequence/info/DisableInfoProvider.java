package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceColorInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.bioinformatics.sequence.misc.SequenceDisableAnnotation;

import java.awt.Color;
import java.awt.Component;

/**
 * Greys out disabled stretches of a sequence, as recorded in its disable annotation.
 */
public class DisableInfoProvider extends AbstractInfoProvider implements SequenceColorInfoProvider {
    public static final String ID = "DisableInfoProvider";
    private String providerName;


    public DisableInfoProvider(WorkbenchManager manager) {
        super(manager);
    }

    public InfoProvider createClone(SequenceTypeEditor editor) {
        // Attaches only to single-sequence editors whose sequence carries a disable annotation;
        // otherwise no provider is created.
        if (!(editor instanceof SequenceEditor)) {
            return null;
        }
        SequenceDisableAnnotation anno = SequenceDisableAnnotation.getAnnotation(((SequenceEditor)editor).getSequence());
        if (anno != null) {
            DisableInfoProvider ip = new DisableInfoProvider(getManager());
            // The display name comes from the annotation, so it can differ per sequence.
            ip.providerName = anno.getInfoProviderName();
            return ip;
        } else {
            return null;
        }
    }

    public void setToFactoryInternal() {
    }

    public String getId() {
        return ID;
    }

    public String getName() {
        return providerName;
    }

    /**
     * Return the foreground color at a given position.
     *
     * @param indexer sequence
     * @param position    position in the sequence.
     * @param nucleotide
     * @return a color that should be used in foreground rendering.
     */
    public Color getFgColor(BasicIndexer indexer, int position, boolean nucleotide) {
        Sequence s = indexer.getSequence();
        // The view position is mapped to a sequence position before the annotation is asked.
        int p = indexer.getSequencePosition(position);
        // Looked up on every call, so annotation changes show on the next repaint.
        SequenceDisableAnnotation anno = SequenceDisableAnnotation.getAnnotation(s);
        if (anno != null) {
            if (anno.isEnabled(p)) {
                // Enabled positions draw black on white, and disabled ones light gray on gray.
                return ColorTools.BLACK;
            } else {
                return ColorTools.LIGHT_GRAY;
            }
        }
        // Null when the sequence has no disable annotation.
        return null;
    }

    /**
     * Return the background color at a given position.
     *
     * @param indexer sequence
     * @param position    position in the sequence.
     * @param nucleotide
     * @return a color that should be used in background rendering.
     */
    public Color getBgColor(BasicIndexer indexer, int position, boolean nucleotide) {
        Sequence s = indexer.getSequence();
        int p = indexer.getSequencePosition(position);
        SequenceDisableAnnotation anno = SequenceDisableAnnotation.getAnnotation(s);
        if (anno != null) {
            if (anno.isEnabled(p)) {
                return ColorTools.WHITE;
            } else {
                return ColorTools.GRAY;
            }
        }
        // Null when the sequence has no disable annotation.
        return null;
    }

    /**
     * If the provider needs to hold a component responsible for foreground colors this method
     * returns it.
     *
     * @return component that can be used for editing foreground colors.
     */
    public Component getFgColorComponent() {
        return null;
    }

    /**
     * If the provider needs to hold a component responsible for background colors this method
     * returns it.
     *
     * @return component that can be used for editing background colors.
     */
    public Component getBgColorComponent() {
        return null;
    }

}
