package com.zalvevio.api.clc.search.ui;

import com.zalvevio.api.base.icon.IconLoader;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * View controller that handles paging through search results.
 * Shows to user which results are shown and lets the user move to the previous or next page.
 * 
 * Internally the instances keeps count of the pages and calls the {@code search} method
 * to get search results
 * 
 * 
 * The subclass is responsible for searching the correct search page and update the model.
 */
public abstract class SearchResultPageController extends JPanel {	
	/**
	 * Called when a search finishes. update treats a totalResults of zero or less as no results.
	 */
	public interface ResultDoneHandler {
		public void resultReady(int totalResults, int resultsFound);
	}

	private static final long serialVersionUID = 4094091253072344824L;

	private JLabel preResultLabel = new JLabel(IconLoader.loadIcon("buttons/blue_arrow_left_16_n_p.png"));

	private JLabel nextResultLabel = new JLabel(IconLoader.loadIcon("buttons/blue_arrow_right_16_n_p.png"));
	/**
	 * Shows the results shown 
	 */
	private JLabel infoLabel;
	/**
	 * Page size to run for each search
	 */
	private int searchResultPageSize = 30;


	private int currentPage;
	
	/**
	 * Constructor
	 * @param pageSize
	 */
	public SearchResultPageController(int pageSize) {
		// Both arrows start disabled and are enabled only after a result arrives through update.
		super(new FlowLayout());
		searchResultPageSize = pageSize;
		preResultLabel.setDisabledIcon(IconLoader.loadIcon("buttons/blue_arrow_left_16_d_p.png"));
		nextResultLabel.setDisabledIcon(IconLoader.loadIcon("buttons/blue_arrow_right_16_d_p.png"));
		infoLabel = new JLabel();
		add(infoLabel);

		preResultLabel.addMouseListener(new MouseAdapter() {				

			// Acts only while enabled, so clicks during a running search do nothing.
			public void mouseReleased(MouseEvent evt) {
				if (preResultLabel.isEnabled()) {
					previousSearchPage();						
				}
			}
		});
		
		// Tooltips use the page size given here; setPageSize does not change them.
		preResultLabel.setToolTipText("Show previous " + searchResultPageSize
				+ " results");
		nextResultLabel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				if (nextResultLabel.isEnabled()) {
					nextSearchPage();
				}					
			}
		});
		nextResultLabel.setToolTipText("Show next " + searchResultPageSize
				+ " results");
		preResultLabel.setEnabled(false);
		nextResultLabel.setEnabled(false);
		add(preResultLabel);
		add(nextResultLabel);
		setBackground(Color.white);
		setOpaque(false);
		revalidate();
	}

	public final void setPageSize(int pageSize) {
		searchResultPageSize = pageSize;
	}
	
	/**
	 * Pages are zero-based. currentPage is set one lower because nextSearchPage increments it
	 * before searching. With page size 30, setPage(2) fetches from result 60.
	 */
	public void setPage(int page) {
		currentPage = page - 1;
		nextSearchPage();
	}
	
	/**
	 * Updates the search result info 
	 * @param totalResults the total results of the search
	 * @param currentResults the number of results returned (can be less than pagesize)
	 */
	private void update(int totalResults, int currentResults) {
		if(totalResults > 0) {
			preResultLabel.setVisible(true);
			nextResultLabel.setVisible(true);
			// Shown numbers are one-based. Page 2 with 30 per page and 30 results shows "Showing
			// 61 - 90".
			int start = currentPage*searchResultPageSize;
			infoLabel.setText("Showing " + (start+1) + " - " + (start+currentResults) + "    ");
			preResultLabel.setEnabled(currentPage > 0);
			nextResultLabel.setEnabled(totalResults == searchResultPageSize);
		} else {
			preResultLabel.setVisible(false);
			nextResultLabel.setVisible(false);
			infoLabel.setText("No results to show");
		}
		revalidate();
	}
	
	/**
	 * 
	 * @param start start from this result
	 * @param size get number of results
	 * @param done handler to call when the results are ready
	 */
	protected abstract void search(int start, int size, ResultDoneHandler done);
	
	/**
	 * Searches and shows previous pagesize results.
	 */
	private void previousSearchPage() {
		if (currentPage > 0) {
			currentPage--;
			search();
		}
	}

	/**
	 * Searches and shows next pagesize results.
	 */
	private void nextSearchPage() {
			// No upper bound is checked here; only update enables the next arrow.
			currentPage++;
			search();
	}
	
	private void search() {
		// Both arrows stay disabled until resultReady calls update, so they cannot start another
		// request before this one reports back.
		preResultLabel.setEnabled(false);
		nextResultLabel.setEnabled(false);
		preResultLabel.repaint();
		nextResultLabel.repaint();
 		search(currentPage * searchResultPageSize, searchResultPageSize, new ResultDoneHandler() {
		@Override
		public void resultReady(int totalResults, int resultsFound) {
				update(totalResults, resultsFound);
			}			
		});
	}
}
