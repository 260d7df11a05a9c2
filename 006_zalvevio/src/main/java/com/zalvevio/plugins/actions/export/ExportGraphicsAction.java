/*
 * Shows an export wizard and, once the user approves, writes the current editor's view to the
 * chosen file in a busy dialog that reports progress. A run goes from execute to executeWizard and
 * then to writeOutput, which either calls createOutput or hands PDF export to the editor's own
 * toPDF. createOutput picks the path by file filter: direct SVG streaming, Batik/FOP transcoding
 * fed through a pipe by a second thread, or ImageIO raster writing. Every later step reads file,
 * filter, print setting and quality from wModel, so executeWizard must run first. Checked
 * exceptions raised inside the memory handler are held and rethrown afterwards as IOException.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.DirectExportable;
import com.zalvevio.api.clc.graphics.ImageProducer;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.importplugins.filters.ExportGraphicsFileFilters;
import com.zalvevio.plugins.editors.WorkflowEditorClassKeyTool;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.configuration.ConfigurationException;
import org.apache.fop.configuration.DefaultConfiguration;
import org.apache.fop.render.ps.EPSTranscoder;
import org.apache.fop.render.ps.PSTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.slf4j.Logger;

/**
 * The action to export a graphics/image from the current viewing mode.
 */
public class ExportGraphicsAction extends ClcAction implements UserSettingsStateable {

    /**
     * Used only when exportImage cannot open the target file.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ExportGraphicsAction");
    /**
     * The class key ID
     */
    public static final String ID = "exportgraphics_action";
    /**
     * The plugin group
     */
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -5715090134802399780L;
    /**
     * Turns a fraction into a percentage with one decimal, e.g. 0.25 becomes "25.0%".
     */
    private final NumberFormat userFormat = new DecimalFormat("0.0%");
    private WorkbenchManager manager;
    /**
     * Saved wizard step states, exposed through the user-state methods so earlier choices come
     * back. It is null until set and changes only when a wizard run is approved.
     */
    private Serializable wizardState = null;
    /**
     * Holds the model of the latest wizard run. It is replaced on each executeWizard and read
     * later, from the busy-dialog runnables, for the selected file, filter, print setting and
     * quality.
     */
    private ExportGraphicsWizardModel wModel;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean appliesTo(Class<?>[] classList) {
        // Ignores the class list; the answer follows the enabled state that the container listener
        // in init keeps up to date.
        return isEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Serializable getUserState() {
        return wizardState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserState(Serializable state) {
        // The stored state is loaded into a fresh wizard model on the next executeWizard.
        wizardState = state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Both the mnemonic and the accelerator use G; the accelerator adds the platform menu
        // shortcut mask.
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_SHORTCUT_KEY_MASK));

        // An SVG producer decides for itself through enableSVG, so one that returns false stays
        // disabled even if it is also an image producer. Any other container enables the action
        // only if it is an exportable editor or an image producer.
        getManager().getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            @Override
            public void currentContainerChanged(CurrentObjectsContainer oc, CurrentObjectsContainer container) {

                if (container instanceof SVGProducer) {
                    setEnabled(((SVGProducer) container).enableSVG());
                } else {
                    setEnabled(container instanceof ClcExportableEditor || container instanceof ImageProducer);
                }
            }
        });

        // Used to find the current main frame for the wizard and busy dialogs.
        this.manager = manager;

        StaticActionGroupDefinitions.FILE_EXPORT_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/picture");
    }

    @Override
    public String getName() {
        return "Export Graphics";
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    @Override
    public String getToolbarDescription() {
        return "Graphics";
    }

    @Override
    public String getToolTip() {
        return "Export graphics of the current view";
    }

    public double getVersion() {
        return 1.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPreferredMenuLocation() {
        return 30;
    }

    public boolean isInToolBar() {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    /**
     * Runs the wizard on the calling thread, then does the export inside a busy dialog; a wizard
     * cancel ends the action with nothing written.
     */
    protected void execute(ActionEvent e) {
        // The editor is captured before the wizard opens, so the export targets the view that was
        // current when the action fired.
        final Editor ed = getManager().getEditorManager().getCurrentEditor();
        final TextObservable textObservable = new TextObservable();
        final Activity progressMeasurer = new ProgressMeasurer();

        if (executeWizard()) {
            // Image producers get the cancellable dialog variant, wired to the shared text
            // observable and progress measurer so the export code can report status and check for
            // cancel.
            if (ed instanceof ImageProducer) {
                BusyDialog.showBusyMessageWithLabelAndCancelOption("Exporting Graphics", manager.getCurrentMainFrame(), textObservable, progressMeasurer, true, new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Direct-exportable producers skip writeOutput, so the wizard's print
                            // setting is replaced by VIEW. A PDF from such an editor is therefore
                            // always transcoded and never built by toPDF.
                            if (!(ed instanceof DirectExportable)) {
                                writeOutput(ed, wModel.getSelectedFile(), (ClcFileFilter) wModel.getFileFilter(), textObservable, progressMeasurer);
                            } else {
                                createOutput(PrintSetting.VIEW, (ClcFileFilter) wModel.getFileFilter(), (ImageProducer) ed, textObservable, progressMeasurer);
                            }
                        } catch (IOException e) {
                            // Reports the failure with the selected file's path; the dialog work
                            // itself is handed to Edt.execute.
                            ExportIoExceptionTools.showExportFailedDialog(wModel.getSelectedFile(), e);
                        }
                    }
                });
            } else if (ed instanceof ClcExportableEditor) {
                // Editors that are exportable but not image producers get the plain busy dialog,
                // without the text or progress wiring.
                BusyDialog.showBusyMessage("Exporting Graphics", manager.getCurrentMainFrame(), true, new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Editors that are not image producers can only be exported as PDF
                            if (wModel.getFileFilter() == ExportGraphicsFileFilters.PDF_FILTER) {
                                // Any filter other than PDF leaves such an editor with no file
                                // written and no message shown.
                                writeOutput(ed, wModel.getSelectedFile(), ExportGraphicsFileFilters.PDF_FILTER, textObservable, progressMeasurer);
                            }
                        } catch (IOException e) {
                            ExportIoExceptionTools.showExportFailedDialog(wModel.getSelectedFile(), e);
                        }

                    }
                }, false);
            }
        }
    }

    /**
     * Builds a fresh model each time, restores the saved step states into it, shows the dialog,
     * and reads the approval once setVisible returns.
     */
    private boolean executeWizard() {
        wModel = new ExportGraphicsWizardModel(manager, "ExportGraphics");
        wModel.loadStepStates(State.fromSerializable(wizardState));
        ClcWizardDialog dialog = new ClcWizardDialog(manager.getCurrentMainFrame(), wModel);
        dialog.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"), HelpFetcher.fetchHelpReference(wModel.getHelpPropertyId()));
        dialog.setVisible(true);
        if (dialog.userHasApproved()) {
            // Only approved runs are saved, so a cancel keeps the choices from the previous run.
            wizardState = wModel.saveStepStates().asSerializable();
        }
        return dialog.userHasApproved();
    }

    /**
     * Non-PDF formats always go to createOutput with the wizard's print setting, and the editor is
     * cast to ImageProducer. For PDF, a VIEW setting on a non-workflow editor is transcoded, as is
     * any editor that is not a ClcExportableEditor. A workflow editor, or any other setting on an
     * exportable editor, uses the editor's own toPDF.
     */
    private void writeOutput(Editor editor, File outFile, ClcFileFilter filter,
            TextObservable textObservable, Activity progressMeasurer) throws IOException {
        if (filter != ExportGraphicsFileFilters.PDF_FILTER) {
            createOutput(wModel.getPrintSetting(), filter, (ImageProducer) editor, textObservable, progressMeasurer);
        } else {
            // Example: a workflow editor with VIEW makes the first part false; being a
            // ClcExportableEditor makes the second part false too, so control goes to toPDF.
            if (((wModel.getPrintSetting() == PrintSetting.VIEW) && !isWorkflowEditor(editor)) || !(editor instanceof ClcExportableEditor)) {
                createOutput(wModel.getPrintSetting(), ExportGraphicsFileFilters.PDF_FILTER, (ImageProducer) editor, textObservable, progressMeasurer);
            } else {
                if (editor instanceof ClcExportableEditor) {
                    ((ClcExportableEditor) editor).toPDF(outFile, wModel.getPrintSetting(), textObservable, progressMeasurer);
                }
            }
        }
    }

    /**
     * False for a null editor; otherwise compares the editor's class key with the workflow editor
     * key.
     */
    static boolean isWorkflowEditor(Editor editor) {
        return editor != null && editor.getClassKey().equals(WorkflowEditorClassKeyTool.WORKFLOW_EDITOR_CLASS_KEY);
    }

    /**
     * The Runnable given to the memory handler cannot throw checked exceptions, so it stores them
     * in thrownException. They are rethrown after handle returns. Transcoder and configuration
     * errors become an IOException that carries only their message.
     */
    private void createOutput(final PrintSetting exportSetting, final ClcFileFilter filter,
            final ImageProducer imageProducer,
            final TextObservable textObservable, final Activity progressMeasurer) throws IOException {
        MemoryUtil.MemoryHandler h = MemoryUtil.createMemoryHandler(getManager(), "Export too big");
        final AtomicReference<Exception> thrownException = new AtomicReference<>();
        h.handle(new Runnable() {

            @Override
            public void run() {
                try {
                    // Vector formats are buffered in memory and written at the end; the raster
                    // branches write the file themselves and clear this flag.
                    boolean writeToStream = true;
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (filter == ExportGraphicsFileFilters.SVG_FILTER) {
                        textObservable.setText("Creating SVG...");
                        // SVG is built here directly on the current thread with false as the first
                        // argument, unlike the transcoded formats, which go through createSVG.
                        final SVGGraphics2D svg = ((SVGProducer) imageProducer).createSVG(false, exportSetting, progressMeasurer);
                        try {
                            Writer out = new OutputStreamWriter(stream, "UTF-8");
                            textObservable.setText("Writing SVG...");
                            svg.stream(out);
                            out.close();
                        } catch (UnsupportedEncodingException e) {
                            throw new AssertionError("Cannot happen; UTF-8 is supported everuwhere by Java specification");
                        }
                    } else if (filter == ExportGraphicsFileFilters.PS_FILTER) {
                        // PostScript and EPS transcoders later get width and height hints scaled
                        // by the wizard quality.
                        final Transcoder t = new PSTranscoder();
                        writeToStream = writeOutput(true, (SVGProducer) imageProducer, t, stream, exportSetting, textObservable, progressMeasurer);
                    } else if (filter == ExportGraphicsFileFilters.EPS_FILTER) {
                        final Transcoder t = new EPSTranscoder();
                        writeToStream = writeOutput(true, (SVGProducer) imageProducer, t, stream, exportSetting, textObservable, progressMeasurer);
                    } else if (filter == ExportGraphicsFileFilters.PDF_FILTER) {
                        final PDFTranscoder t = new PDFTranscoder();
                        // The PDF transcoder gets a configuration before use and later skips the
                        // size hints.
                        t.configure(new DefaultConfiguration("default-configuration"));
                        writeToStream = writeOutput((SVGProducer) imageProducer, t, stream, exportSetting, textObservable, progressMeasurer);
                    } else if (filter == ExportGraphicsFileFilters.JPG_FILTER) {
                        // Raster formats write straight to the selected file through ImageIO.
                        exportImage(wModel.getSelectedFile(), exportSetting, imageProducer, "jpg", textObservable, progressMeasurer);
                        writeToStream = false;
                    } else if (filter == ExportGraphicsFileFilters.PNG_FILTER) {
                        exportImage(wModel.getSelectedFile(), exportSetting, imageProducer, "png", textObservable, progressMeasurer);
                        writeToStream = false;
                    } else if (filter == ExportGraphicsFileFilters.TIF_FILTER) {
                        exportImage(wModel.getSelectedFile(), exportSetting, imageProducer, "tif", textObservable, progressMeasurer);
                        writeToStream = false;
                    }
                    // Bytes are dropped when the transcoding step returned false after a cancel,
                    // or when a cancel was requested later, so no file is created.
                    if (writeToStream && !progressMeasurer.shouldStop()) {
                        // The file is opened only after the whole buffer exists, so a failed
                        // transcoding leaves any existing file untouched.
                        final FileOutputStream foStream = new FileOutputStream(wModel.getSelectedFile());
                        foStream.write(stream.toByteArray());
                        foStream.close();
                    }
                    stream.close();

                    // Set even after a cancel, or when a raster format had no ImageIO writer.
                    textObservable.setText("Done.");

                } catch (IOException e) {
                    thrownException.set(e);
                } catch (TranscoderException | ConfigurationException e) {
                    thrownException.set(e);
                }
            }
        });
        // Read only after handle returns; an empty reference means the export finished without a
        // checked exception.
        final Exception e = thrownException.get();
        if (e instanceof IOException) {
            throw (IOException) e;
        } else if (e instanceof TranscoderException || e instanceof ConfigurationException) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes the image of the producer to the selected file.
     *
     * @param type Should be jpg, png or tif
     */
    private void exportImage(final File selectedFile, final PrintSetting exportSetting, final ImageProducer editor, final String type,
            final TextObservable textObservable, final Activity progressMeasurer) throws IOException {
        try {
            textObservable.setText("Creating image...");
            BufferedImage im;
            try {
                // Passes the wizard quality to the producer; producer failures become IOException
                // with the same message.
                im = editor.getImage(exportSetting, wModel.getQuality(), progressMeasurer);
            } catch (ImageProducer.ImageProducerException e) {
                throw new IOException(e.getMessage());
            }
            // The file is created or truncated before a writer is found, so if no writer exists an
            // empty file remains and the method returns without an error.
            final FileOutputStream foStream = new FileOutputStream(selectedFile);

            final ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromRenderedImage(im);

            // Writers are looked up for both the image's type and the format name, and the first
            // match is used.
            final Iterator<ImageWriter> iter = ImageIO.getImageWriters(typeSpecifier, type);
            final ImageWriter writer;
            if (iter.hasNext()) {
                writer = iter.next();
            } else {
                writer = null;
            }
            if (writer == null) {
                foStream.close();
                return;
            }
            final ImageOutputStream ioStream = ImageIO.createImageOutputStream(foStream);
            writer.setOutput(ioStream);

            writer.addIIOWriteProgressListener(new IIOWriteProgressListener() {
                @Override
                public void imageComplete(ImageWriter source) {
                }

                @Override
                public void imageProgress(ImageWriter source, float percentageDone) {
                    // A cancel aborts the writer, but progress is still updated for this callback.
                    if (progressMeasurer.shouldStop()) {
                        writer.abort();
                    }
                    // ImageIO reports 0 to 100, and the value is scaled to a fraction; e.g. 42.0
                    // becomes 0.42 and the text "Writing image... 42.0% complete."
                    final double pct = percentageDone / 100.0;
                    progressMeasurer.setProgress(pct);
                    textObservable.setText("Writing image... " + userFormat.format(pct) + " complete.");
                }

                @Override
                public void imageStarted(ImageWriter source, int imageIndex) {
                }

                @Override
                public void thumbnailComplete(ImageWriter source) {
                }

                @Override
                public void thumbnailProgress(ImageWriter source, float percentageDone) {
                }

                @Override
                public void thumbnailStarted(ImageWriter source, int imageIndex,
                        int thumbnailIndex) {
                }

                @Override
                public void writeAborted(ImageWriter source) {
                }
            });
            // The stream is flushed before the writer is disposed and both streams are closed.
            writer.write(im);
            ioStream.flush();
            writer.dispose();
            ioStream.close();
            foStream.close();

            // A cancel during writing deletes the partial file.
            if (progressMeasurer.shouldStop()) {
                selectedFile.delete();
            }
        } catch (FileNotFoundException e) {
            // The error is only logged and not rethrown, so the caller shows no failure dialog.
            LOGGER.error("", e);
        }
    }

    /**
     * Checks for a cancel before building the SVG, after building it and before transcoding;
     * returning false tells createOutput not to write the buffer. Returns true only after the
     * transcoder has filled the stream.
     */
    private boolean writeOutput(final boolean isPS, final SVGProducer editor, final Transcoder t, final OutputStream stream,
            final PrintSetting exportSetting, final TextObservable textObservable, final Activity progressMeasurer) throws IOException, TranscoderException {
        // PDF transcoding passes true to createSVG and skips the size hints; every other
        // transcoder gets them.
        final boolean isPDF = t instanceof PDFTranscoder;

        if (progressMeasurer.shouldStop()) {
            return false;
        }
        textObservable.setText("Creating image...");
        final SVGGraphics2D svg = createSVG(editor, exportSetting, progressMeasurer, isPDF);
        if (progressMeasurer.shouldStop()) {
            return false;
        }
        textObservable.setText("Writing image...");

        // SVG text flows through a pipe as UTF-8. A second thread writes into it while the
        // transcoder reads on this thread, because a piped pair used from one thread can block
        // once the pipe buffer is full.
        final PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        final Writer outWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        // The writer thread closes outWriter after streaming, which gives the transcoder end of
        // input.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    svg.stream(outWriter);
                    try {
                        outWriter.close();
                    } catch (final IOException e1) {
                        // Errors on the writer thread are logged and shown later through
                        // SwingUtilities.invokeLater, not thrown back to this method.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                final String errorMsg = "Export failed. Couldn't close stream.";
                                ClcLogger.getLogger(ClcLogger.Plugin, ExportGraphicsAction.class).warn(errorMsg, e1);
                                ClcMessages.showError(getManager().getCurrentMainFrame(),
                                        "Export Error",
                                        errorMsg, e1, BugSubmission.CLC_URL);
                            }
                        });
                    }
                } catch (final SVGGraphics2DIOException e1) {
                    // SVG streaming failures show the same message as failures to close the
                    // stream.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            final String errorMsg = "Export failed. Couldn't close stream.";
                            ClcLogger.getLogger(ClcLogger.Plugin, ExportGraphicsAction.class).warn(errorMsg, e1);
                            ClcMessages.showError(getManager().getCurrentMainFrame(),
                                    "Export Error",
                                    errorMsg, e1, BugSubmission.CLC_URL);
                        }
                    });
                }
            }
        }).start();

        if (!isPDF) {
            // The hints are the canvas size times the quality; e.g. an 800 by 600 canvas at
            // quality 2.0 gives a 1600 by 1200 hint.
            t.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) (svg.getSVGCanvasSize().getHeight() * wModel.getQuality()));
            t.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) (svg.getSVGCanvasSize().getWidth() * wModel.getQuality()));
        }

        if (progressMeasurer.shouldStop()) {
            return false;
        }
        textObservable.setText("Creating " + (isPDF ? "PDF" : "PostScript") + "...");
        final TranscoderInput input = new TranscoderInput(in);

        final TranscoderOutput output = new TranscoderOutput(stream);

        // Reads the pipe until the writer thread closes it, then writes the result into the
        // caller's stream.
        t.transcode(input, output);
        stream.flush();
        // Closing the ByteArrayOutputStream has no effect, so createOutput can still call
        // toByteArray afterwards.
        stream.close();
        return true;
    }

    /**
     * Waits through Edt.executeAndWait for the producer's SVG. Any exception is wrapped in a
     * RuntimeException, which is not among the exceptions createOutput catches.
     */
    private SVGGraphics2D createSVG(final SVGProducer editor, final PrintSetting exportSetting, final Activity progressMeasurer,
            final boolean isPDF) {
        try {
            return (SVGGraphics2D) Edt.executeAndWait(() -> editor.createSVG(isPDF, exportSetting, progressMeasurer));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overload that passes false for isPS; createOutput uses it for PDF.
     */
    private boolean writeOutput(final SVGProducer editor, final Transcoder t, final OutputStream stream,
            final PrintSetting exportSetting, final TextObservable textObservable, final Activity progressMeasurer) throws IOException, TranscoderException {
        return writeOutput(false, editor, t, stream, exportSetting, textObservable, progressMeasurer);
    }
}
