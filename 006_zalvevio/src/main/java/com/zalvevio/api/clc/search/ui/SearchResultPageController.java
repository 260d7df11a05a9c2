/*
 * Swing panel that pages through search results. Clicks on the arrow labels move a zero-based page
 * counter, and each move disables both arrows and calls the subclass's search with an offset and
 * limit. The subclass reports back through a ResultDoneHandler, whose counts decide the info text
 * and which arrows are enabled. Both arrows begin disabled, so paging starts with a call to
 * setPage.
 */
package com.zalvevio.api.clc.search.ui;

import com.zalvevio.api.base.icon.IconLoader;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class SearchResultPageController extends JPanel {

    private static final long serialVersionUID = 4094091253072344824L;
    private JLabel preResultLabel = new JLabel(IconLoader.loadIcon("buttons/blue_arrow_left_16_n_p.png"));
    private JLabel nextResultLabel = new JLabel(IconLoader.loadIcon("buttons/blue_arrow_right_16_n_p.png"));
    private JLabel infoLabel;
    private int searchResultPageSize = 30;
    /**
     * Zero-based index of the page shown; the search offset is this times the page size.
     */
    private int currentPage;

    public interface ResultDoneHandler {
        void resultReady(int resCounter, int visibleResCounter);
    }

    /**
     * Implementations fetch up to limit results starting at offset and must call rdh.resultReady
     * when done, because only that call re-enables the arrows.
     */
    protected abstract void search(int offset, int limit, ResultDoneHandler rdh);

    public SearchResultPageController(int pageSize) {
        super(new FlowLayout());
        this.searchResultPageSize = pageSize;
        preResultLabel.setDisabledIcon(IconLoader.loadIcon("buttons/blue_arrow_left_16_d_p.png"));
        nextResultLabel.setDisabledIcon(IconLoader.loadIcon("buttons/blue_arrow_right_16_d_p.png"));
        infoLabel = new JLabel();
        this.add(infoLabel);

        preResultLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                if (preResultLabel.isEnabled()) {
                    previousSearchPage();
                }
            }
        });
        preResultLabel.setToolTipText("Show previous " + this.searchResultPageSize + " results");

        nextResultLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                if (nextResultLabel.isEnabled()) {
                    nextSearchPage();
                }
            }
        });
        nextResultLabel.setToolTipText("Show next " + this.searchResultPageSize + " results");
        preResultLabel.setEnabled(false);
        nextResultLabel.setEnabled(false);

        this.add(preResultLabel);
        this.add(nextResultLabel);
        this.setBackground(Color.white);
        this.setOpaque(false);
        this.revalidate();
    }

    public final void setPageSize(int pageSize) {
        searchResultPageSize = pageSize;
    }

    /**
     * Takes a zero-based page: the counter is set one below and then stepped up by nextSearchPage,
     * so setPage(0) searches offset 0.
     */
    public void setPage(int pageNumber) {
        currentPage = pageNumber - 1;
        nextSearchPage();
    }

    private void update(int resCounter, int visibleResCounter) {
        // Covers any non-empty page and the first page. For example, page 2 with size 30 and 25
        // visible hits gives t = 60 and "Showing 61 - 85". Next is enabled only when resCounter
        // equals the page size, so a short page ends forward paging.
        if (resCounter > 0 || currentPage == 0) {
            preResultLabel.setVisible(true);
            nextResultLabel.setVisible(true);
            int t = currentPage * searchResultPageSize;
            infoLabel.setText("Showing " + (t + 1) + " - " + (t + visibleResCounter) + "    ");
            preResultLabel.setEnabled(currentPage > 0);
            nextResultLabel.setEnabled(resCounter == searchResultPageSize);
        } else if (resCounter == 0 && currentPage > 0) {
            preResultLabel.setEnabled(true);
            nextResultLabel.setEnabled(false);
            nextResultLabel.setVisible(false);
            infoLabel.setText("End of results");
        } else {
            preResultLabel.setVisible(false);
            nextResultLabel.setVisible(false);
            infoLabel.setText("No results to show");
        }
        this.revalidate();
    }

    private void previousSearchPage() {
        if (currentPage > 0) {
            currentPage--;
            search();
        }
    }

    private void nextSearchPage() {
        currentPage++;
        search();
    }

    private void search() {
        // Both arrows are disabled and repainted at once, so no further page move can start until
        // update re-enables them from the handler.
        preResultLabel.setEnabled(false);
        nextResultLabel.setEnabled(false);
        preResultLabel.repaint();
        nextResultLabel.repaint();
        search(currentPage * searchResultPageSize, searchResultPageSize, new ResultDoneHandler() {

            @Override
            public void resultReady(int resCounter, int visibleResCounter) {
                update(resCounter, visibleResCounter);
            }
        });
    }
}
