/*
 * Walks a folder tree of PDB structure files, imports each one into a new Project with
 * PdbImporter, opens a StructureViewer window on it and saves a PNG snapshot named after the file.
 * main creates the output folder and a tab-separated error report, times the whole run, and calls
 * parseFiles. parseFiles recurses into subfolders and hands every plain file to parse. parse
 * imports and counts only .ent and .pdb files, writing one report line and skipping the file when
 * the import fails or yields an empty project. Static fields hold the paths, the file counter and
 * the report writer shared by all these calls.
 */
package com.zalvevio.api.structure.viewer.regressiontest;

import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.Importer;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.StructureViewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Registered as a GL event listener on its own panel, but all four callbacks are empty, so
 * snapshots come from the viewer's own getImage rather than from these callbacks.
 */
public class StructureViewerTester implements GLEventListener {
    private GLJPanel canvas;
    private JFrame frame;
    private StructureViewer viewer;
    private static String screenshotPath = "/Users/jdoe/Desktop/Screenshots/";
    private static String pdbPath = "/Users/jdoe/PDB/RTCollection/";
    private static int filesParsed = 0;
    private static BufferedWriter errorsReport;

    /**
     * Builds a 640x480 frame holding the viewer, with fog off and the background set from
     * Vector3(1.0F). It then sets the project on the viewer's assembler and emits a rebuild before
     * calling fitToScreen.
     */
    StructureViewerTester(final Project p) {
        GLProfile glp = GLProfile.getDefault();
        GLCapabilities caps = new GLCapabilities(glp);
        // Requests 2-sample multisampling for the panel's GL surface.
        caps.setNumSamples(2);
        caps.setSampleBuffers(true);
        canvas = new GLJPanel(caps);

        frame = new JFrame("StructureViewer Test");
        frame.setSize(640, 480);
        viewer = StructureViewer.createStructureViewerCanvas();
        viewer.getContext3D().getSettings().setFogEnabled(false);
        viewer.getContext3D().getSettings().setBackgroundColor(new Vector3(1.0F));
        frame.add(viewer);
        viewer.getAssembler().setProject(p);
        p.emitProjectRebuild();
        viewer.fitToScreen();

        // Closing the window runs the no-argument dispose, which disposes the frame.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        canvas.addGLEventListener(this);
        frame.setVisible(true);
    }

    public void init(GLAutoDrawable drawable) {
    }

    /**
     * This overload is separate from the GLEventListener dispose(GLAutoDrawable) further down; it
     * drops the panel reference and disposes the frame.
     */
    public void dispose() {
        canvas = null;
        frame.dispose();
    }

    /**
     * The capture is queued on the Swing event thread with invokeLater, so it runs after this
     * method returns rather than inline. The task marks the viewer dirty before reading its image.
     */
    public void makeScreenshot(final File file) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                viewer.setDirty();
                viewer.getImage();
                BufferedImage img = viewer.getImage();
                try {
                    ImageIO.write(img, "png", file);

                } catch (IOException e) {
                    // A failed write is only logged, and the caller is not told.
                    Logger.clcWarn("Could not save screenshot for file: " + file.getName());
                }
            }
        });
    }

    public void dispose(GLAutoDrawable drawable) {
    }

    public void display(GLAutoDrawable drawable) {
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
    }

    /**
     * Walks depth-first in listing order: folders recurse and every other file goes to parse,
     * which does the extension filtering. A missing root logs a warning and returns without
     * writing to the report.
     */
    private static void parseFiles(File pdbFolder) {
        if (!pdbFolder.exists()) {
            Logger.warn("Invalid PDB path: " + pdbFolder);
            return;
        }

        File[] files = pdbFolder.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                parseFiles(file);
            } else {
                parse(file);
            }
        }
    }

    private static void parse(File file) {
        System.out.println("Parsing file: " + file);

        // Log, time, warn, dev and debug output are switched off on every call, before the
        // extension check, so they stay off while the importer runs.
        Logger.setEnableLogCommand(false);
        Logger.setEnableTimeCommand(false);
        Logger.setEnableWarnCommand(false);
        Logger.setEnableDevCommand(false);
        Logger.setEnableDebugData(false);

        // Only names ending in .ent or .pdb are imported and counted in filesParsed; any other
        // file is just printed.
        if (file.getName().endsWith(".ent") || file.getName().endsWith(".pdb")) {
            filesParsed++;
            final Project project = new Project();
            final Importer importer = new PdbImporter(project);
            try {
                importer.readFromFile(file);
            } catch (IOException e) {
                System.out.println("Errors reading PDB file: " + file.getName());
                e.printStackTrace();
                try {
                    errorsReport.write(file.getName() + "\tIOException\n");
                    errorsReport.flush();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            } catch (OutOfMemoryError err) {
                System.out.println("OutOfMemoryError Exception from PDB parser when reading PDB file: " + file.getName());
                err.printStackTrace();
                try {
                    errorsReport.write(file.getName() + "\tOutOfMemoryError\n");
                    errorsReport.flush();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            } catch (NullPointerException err) {
                System.out.println("NullPointer Exception from PDB parser when reading PDB file: " + file.getName());
                err.printStackTrace();
                try {
                    errorsReport.write(file.getName() + "\tNullPointer\n");
                    errorsReport.flush();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            } catch (AssertionError e) {
                System.out.println("AssertionError Exception from PDB parser when reading PDB file: " + file.getName());
                e.printStackTrace();
                try {
                    errorsReport.write(file.getName() + "\tAssertionError\n");
                    errorsReport.flush();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            }

            // An import that throws nothing but leaves the project empty is reported as
            // EmptyProject and skipped.
            if (project.isEmpty()) {
                try {
                    errorsReport.write(file.getName() + "\tEmptyProject\n");
                    errorsReport.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }

            final StructureViewerTester cr = new StructureViewerTester(project);

            // The PNG name is the file name up to its first dot, so 1abc.pdb becomes 1abc.png and
            // x.y.ent becomes x.png.
            cr.makeScreenshot(new File(screenshotPath + File.separator + file.getName().substring(0, file.getName().indexOf(".")) + ".png"));

            cr.dispose();
        }

    }

    public static void main(String args[]) {
        //Automatically perform a screenshot for all PDB files in folder , name screenshot accordingly
        File folderScreenshot = new File(screenshotPath);
        if (!folderScreenshot.exists()) {
            if (!folderScreenshot.mkdirs())
                throw new RuntimeException("Could not create folder");
        }
        // The report name carries the start time as two-digit day, month and year, then hour on
        // the 12-hour clock, minutes and seconds.
        DateFormat dateFormat = new SimpleDateFormat("ddMMyy_hhmmss");
        Date date = new Date();
        File errReport = new File(screenshotPath + File.separator + "errorsReport_" + dateFormat.format(date) + ".txt");

        // The header row sets the two tab-separated columns that parse appends to.
        try {
            FileWriter fw = new FileWriter(errReport);
            errorsReport = new BufferedWriter(fw);
            errorsReport.write("Filename \tException/Error\n");
            errorsReport.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        long timerStart = System.nanoTime();
        parseFiles(new File(pdbPath));
        long timerStop = System.nanoTime();

        // The nanoTime difference divided by 1e9 gives seconds. For example, 30e9 ns over 12 files
        // prints 30.0 seconds in total and 2.5 per file.
        double totalSecs = ((double) (timerStop - timerStart)) / 1.0E9;
        System.out.println("#Files parsed: " + filesParsed + ", total time (seconds): " + totalSecs + ", time per file: " + totalSecs / filesParsed);
    }
}
