/*
 * Sends a typed query to the server's query call with the current session ID and lists each item
 * in the answer as a link. The Search button and the Enter key both lead to search(), whose
 * callback re-enables the button and hands the answer to showResults(). A click on a link goes to
 * show(), which needs the tree or the tab panel to have been set through the two setters first;
 * with neither set, the click does nothing. The results panel is emptied when a search starts and
 * again when its results arrive.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.query.ModelQueryResults;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

/**
 * Searches the data locations: the query is sent to the server, and each object found is listed
 * as a link that selects it in the tree, which shows it in the tab panel.
 */
public class QueryPanel extends VerticalPanel {

    private final TextBox queryBox = new TextBox();
    private final Button searchButton = new Button("Search");
    private final VerticalPanel resultsPanel = new VerticalPanel();
    private MainTabPanel previewTabPanel;
    private ModelTree modelTree;

    public QueryPanel() {
        super();
        searchButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                search();
            }
        });
        queryBox.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                // Only Enter starts a search; other keys just edit the text.
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    search();
                }
            }
        });
        // The query box and the button share one row, and the results panel sits below it.
        HorizontalPanel queryRow = new HorizontalPanel();
        queryRow.add(queryBox);
        queryRow.add(searchButton);
        add(queryRow);
        add(resultsPanel);
    }

    private void search() {
        String query = queryBox.getText().trim();
        // A blank or whitespace-only query sends nothing and leaves the previous results on
        // screen.
        if (query.length() == 0) {
            return;
        }
        // The button stays disabled until one of the two callback branches re-enables it.
        searchButton.setEnabled(false);
        resultsPanel.clear();
        // The session ID is read from the login manager at the moment of the call.
        ServiceLocator.getClcService().query(query, LoginManager.getManager().getSessionID(),
                new AsyncCallback<ModelQueryResults>() {

                    @Override
                    public void onSuccess(ModelQueryResults result) {
                        searchButton.setEnabled(true);
                        showResults(result);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        searchButton.setEnabled(true);
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    private void showResults(ModelQueryResults result) {
        resultsPanel.clear();
        // A null answer, a null item list and an empty list all end up as the single "Nothing
        // found" label.
        List<CLCTreeItem> items = result == null ? null : result.getTreeItems();
        if (items == null || items.isEmpty()) {
            resultsPanel.add(new Label("Nothing found"));
            return;
        }
        // The loop variable is final so that each click handler keeps its own item.
        for (final CLCTreeItem item : items) {
            // The link text is the item title, and its hover tooltip is the item description.
            Anchor link = new Anchor(item.getTitle());
            link.setTitle(item.getDescription());
            link.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    show(item);
                }
            });
            resultsPanel.add(link);
        }
    }

    private void show(CLCTreeItem item) {
        // An item with a URL parameter goes to the tree when one is set; otherwise it is shown
        // directly in the preview tab panel, if that is set.
        if (modelTree != null && item.getClcUrlParameter() != null) {
            modelTree.select(item.getClcUrlParameter()); // the tree shows the object it selects
        } else if (previewTabPanel != null) {
            previewTabPanel.populate(item);
        }
    }

    /**
     * Clears the query and what it found, as when the data locations change.
     */
    @Override
    public void clear() {
        // This overrides the panel's clear without calling super, so the query row and the results
        // panel stay attached and only their contents are emptied.
        queryBox.setText("");
        resultsPanel.clear();
    }

    public void setPreviewTabPanel(MainTabPanel previewTabPanel) {
        this.previewTabPanel = previewTabPanel;
    }

    public void setModelTree(ModelTree modelTree) {
        this.modelTree = modelTree;
    }
}
