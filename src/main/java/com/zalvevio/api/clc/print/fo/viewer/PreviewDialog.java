/*
 * Shows a modal print preview of the pages held by the PreviewRenderer that is set as the renderer
 * override of the FOP user agent, one page at a time, and can print them. reload has the
 * Renderable, when there is one, lay the content out again into that renderer before the current
 * page is shown again. Each page change goes through showPage, which clamps the page index, sets
 * the image and updates the buttons and page info. The info and status labels are set through the
 * Swing event queue. Printing hands the same renderer to a PrinterJob as its Pageable.
 */
package com.zalvevio.api.clc.print.fo.viewer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.print.fo.AbstractPrinterGraphical;
import com.zalvevio.api.clc.print.fo.render.PreviewRenderer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.Renderer;
import org.slf4j.Logger;

/**
 * A print preview: shows the pages that the preview renderer of the user agent has rendered, one
 * at a time, and can send them to a printer.
 */
public class PreviewDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "PreviewDialog");

    private final FOUserAgent foUserAgent;
    private final Renderable renderable;
    private final AbstractPrinterGraphical printer;

    private final JLabel pageLabel = new JLabel();
    private final JLabel infoLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    private final JButton previousButton = new JButton("Previous");
    private final JButton nextButton = new JButton("Next");
    /**
     * Zero-based index of the page on display; it is kept within the rendered pages by showPage.
     */
    private int currentPage = 0;

    public PreviewDialog(Frame owner, FOUserAgent foUserAgent, Renderable renderable) {
        this(owner, foUserAgent, renderable, null);
    }

    /**
     * @param renderable laid out again on reload; may be null
     * @param printer the printer the preview is for; may be null
     */
    public PreviewDialog(Frame owner, FOUserAgent foUserAgent, Renderable renderable, AbstractPrinterGraphical printer) {
        // The dialog is modal, so setVisible(true) blocks the caller until the dialog is hidden or
        // disposed.
        super(owner, "Print Preview", true);
        this.foUserAgent = foUserAgent;
        this.renderable = renderable;
        this.printer = printer;

        pageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Each button passes the neighbouring index without checking it; showPage clamps it, so at
        // the last page Next cannot move past the end.
        previousButton.addActionListener(e -> showPage(currentPage - 1));
        nextButton.addActionListener(e -> showPage(currentPage + 1));
        JButton printButton = new JButton("Print...");
        printButton.addActionListener(e -> startPrinterJob(true));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(previousButton);
        buttons.add(nextButton);
        buttons.add(infoLabel);
        buttons.add(printButton);
        buttons.add(closeButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buttons, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(pageLabel), BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * The printer this preview was made for, or null.
     */
    public AbstractPrinterGraphical getPrinter() {
        return printer;
    }

    private PreviewRenderer getRenderer() {
        Renderer renderer = foUserAgent.getRendererOverride();
        // With no override, or an override of another type, this gives null, and getPageCount then
        // reports 0 pages.
        return renderer instanceof PreviewRenderer ? (PreviewRenderer) renderer : null;
    }

    private int getPageCount() {
        PreviewRenderer renderer = getRenderer();
        return renderer == null ? 0 : renderer.getNumberOfPages();
    }

    /**
     * Shows the number of pages rendered so far.
     */
    public void setInfo() {
        // The text is built when the queued task runs, so it shows currentPage and the page count
        // at that time, one-based: index 0 of 4 pages reads "Page 1 of 4".
        SwingUtilities.invokeLater(() -> infoLabel.setText("Page " + (currentPage + 1) + " of " + getPageCount()));
    }

    public void setStatus(String message) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(message));
    }

    /**
     * Lays out the content again when there is a renderable, and shows the current page.
     */
    public void reload() {
        if (renderable != null) {
            try {
                // A render failure is logged and reported in the status line, and the currently
                // rendered pages are still shown below.
                renderable.renderTo(foUserAgent, PreviewRenderer.MIME_TYPE);
            } catch (FOPException e) {
                LOGGER.warn("Could not render the preview", e);
                setStatus("Could not render the preview: " + e.getMessage());
            }
        }
        showPage(currentPage);
    }

    private void showPage(int page) {
        int count = getPageCount();
        // With no pages, only the image is cleared; currentPage and the button states stay as they
        // were.
        if (count == 0) {
            pageLabel.setIcon(null);
            setInfo();
            return;
        }
        // Clamps to 0..count-1; with 3 pages, 5 becomes 2 and -1 becomes 0.
        currentPage = Math.max(0, Math.min(page, count - 1));
        try {
            // A count above zero means getRenderer found a PreviewRenderer, so it is not null
            // here.
            BufferedImage image = getRenderer().getPageImage(currentPage);
            pageLabel.setIcon(image == null ? null : new ImageIcon(image));
        } catch (FOPException e) {
            LOGGER.warn("Could not show page " + currentPage, e);
            setStatus("Could not show page " + (currentPage + 1) + ": " + e.getMessage());
        }
        previousButton.setEnabled(currentPage > 0);
        nextButton.setEnabled(currentPage < count - 1);
        setInfo();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Shows the current page before the blocking modal display in super.setVisible, so the
            // dialog opens with an image.
            showPage(currentPage);
        }
        super.setVisible(visible);
    }

    /**
     * Prints the rendered pages.
     *
     * @param showDialog when true the user chooses the printer and settings first, and may cancel
     */
    public void startPrinterJob(boolean showDialog) {
        PreviewRenderer renderer = getRenderer();
        if (renderer == null) {
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        // The renderer itself serves as the Pageable, so the job prints the same rendered pages as
        // the preview.
        job.setPageable(renderer);
        // Short-circuit: without a dialog it prints straight away; with one, printing happens only
        // if the user confirms.
        if (!showDialog || job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                LOGGER.warn("Printing failed", e);
                setStatus("Printing failed: " + e.getMessage());
            }
        }
    }
}
