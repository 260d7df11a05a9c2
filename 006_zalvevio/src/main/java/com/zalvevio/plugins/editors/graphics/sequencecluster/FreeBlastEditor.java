/*
 * Shows a single BLAST result as a graphical cluster view built on the sequence-cluster editor.
 * Before the base initialization runs, validateInit tries to compute the cluster's global
 * alignment; if that throws, it builds a diagnostic text and shows an error view instead of the
 * graphics. When initialization goes ahead, the editor supplies a BLAST GUI provider that wraps a
 * basic provider, an assembly side-panel model without packed compactness, and an editor model
 * backed by a cached thread pool. Tooltips label the query sequence and describe every other
 * sequence from its hit and HSP in the BLAST output.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastTextFormatter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.BlastCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.BlastEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.DefaultBlastEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcStringable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Implementing BlastCanvasRendererContext is what lets the canvas ask this editor for per-sequence
 * tooltips through getToolTipText.
 */
public class FreeBlastEditor extends FreeSequenceClusterEditor<BlastEditorModel> implements BlastCanvasRendererContext {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FreeBlastEditor");
    @Override
    protected EditorGuiProvider createEditorGuiProvider() {
        // The BLAST provider's constructor reads this editor's model through the wrapper's
        // getEditor(), so it depends on this editor implementing
        // SequenceTypeCanvasRendererContext.
        return new FreeBlastEditorGuiProvider(new FreeBasicEditorGuiProvider(this));
    }
    @Override
    protected AssemblySidePanelModel createAssemblyModel() {
        return new AssemblySidePanelModel("Blast layout") {
            {
                // complementOf keeps every CompactnessMode except PACKED, so the side panel cannot
                // offer the packed layout; LOW is the starting choice.
                validCompactnessModes = new ArrayList<>(EnumSet.complementOf(EnumSet.of(CompactnessMode.PACKED)));
                compactness = CompactnessMode.LOW;
            }

            @Override
            public void setToFactory() {
                onlySequencesInView = true;
                compactness = CompactnessMode.LOW;
                fireModelChanged();
            }

            @Override
            public boolean showSequenceEnds() {
                // Sequence ends are never drawn in this layout.
                return false;
            }
        };
    }

    @Override
    public String getSideTitle() {
        return "BLAST";
    }

    @Override
    public String getName() {
        return "BLAST Graphics";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/blast_graphics");
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "BlastEditor";    
    }

    @Override
    protected boolean validateInit(WorkbenchManager manager, ClcObject[] models) {
        try {
            // The alignment is computed only to see whether it throws; any RuntimeException leads
            // to the error view. Other inputs, or more than one model, go straight to the base
            // check.
            if(models.length == 1 && models[0] instanceof SequenceCluster) {
                ((SequenceCluster)models[0]).getGlobalAlignment();
            }
        } catch (RuntimeException e) {
            // The detail text collects the stack trace first and then, if possible, the BLAST
            // text, so the error report carries both.
            StringBuilder advancedMessage = new StringBuilder();
            advancedMessage.append("Exception thrown when calculating global alignment:\n")
                    .append(ClcMessages.createStackTraceString(e));
            LOGGER.error(advancedMessage.toString(), e);

            // Extracting the text has its own guard so that a failing toString still leaves the
            // first trace in the report, with the second failure's trace appended.
            try {
                if (models.length == 1 && models[0] instanceof ClcStringable) {
                    String text = models[0].toString();
                    advancedMessage.append("\n\nBLAST text:\n").append(text);
                }
            } catch (Exception e2) {
                advancedMessage.append("\n\nException thrown at attempt to extract BLAST text:\n")
                        .append(ClcMessages.createStackTraceString(e2));
                LOGGER.error(advancedMessage.toString(), e);
            }

            setErrorView("Invalid BLAST result.\n\nA global alignment for the BLAST result could not be calculated, and therefore the graphical view cannot be shown.\n" +
                    "You may want to inspect the BLAST result using the Table View or the Text Contents View instead.\n\n" +
                    "Please consider submitting an error report about this problem.\n" +
                    "(NB: a textual representation of the BLAST result will be included in the error report by default.)",
                advancedMessage.toString());
            // Returning false skips the base validation, leaving only the error view.
            return false;
        }
        return super.validateInit(manager, models);
    }

    @Override
    protected BlastEditorModel createEditorModel(ClcObject[] models) {
        // The cast assumes a single SequenceCluster input, as canEdit's single BlastOutput check
        // and the cast in getToolTipText both presume.
        return new DefaultBlastEditorModel((SequenceCluster)models[0], Executors.newCachedThreadPool());
    }

    @Override
    public boolean canEdit(Class<?>[] types) {
        // Rejects null, empty or multi-type selections; isAssignableFrom also admits subclasses of
        // BlastOutput.
        return types != null && types.length == 1 && BlastOutput.class.isAssignableFrom(types[0]);
    }

    @Override
    protected ActionGroup getNameActionGroup() {
        return manager.getActionManager().findActionGroup("BlastNameActionGroup");
    }

    @Override
    public String getToolTipText(Sequence sequence) {
        String sb = null;
        BlastOutput blastOutput = (BlastOutput)super.getCluster();
        // Reference equality picks out the query; every other sequence is treated as a hit, and
        // its hit and HSP are looked up in the same output for the formatter.
        if (sequence == blastOutput.getMainSequence()) {
            sb = "Query sequence";
        } else {
            sb = BlastTextFormatter.getToolTip(blastOutput.getHit(sequence), blastOutput.getHsp(sequence), blastOutput);
        }
        return sb;
    }

    @Override
    public String getClcHelpId() {
        return "blast_graphics";
    }

    @Override
    public int getPreferredLocation() {
        return 8;
    }
}
