package com.zalvevio.api.free.gui.components;

import javax.swing.event.HyperlinkEvent;
import javax.swing.table.TableModel;

/**
 * Simple interface to allow the user of a table with a Html-column
 * to listen to and handle hyperlink events for said column, independent
 * from the table/column model.
 * 
 *
 * @param <T>   The type of the objects used in the table model
 */
public interface CustomHtmlHandler<T> {

    /**
     * A hyperlink event has occurred with this column
     * 
     * @param cellObject    The cell object (object instance from the table model)
     *                      that belongs to the cell where a hyperlink event has occurred.
     * @param hle           HyperLinkEvent description
     * @param model         The table model
     */
    void hyperlinkUpdate(T cellObject, HyperlinkEvent hle, TableModel model);
    
    /**
     * Returns the HTML code used by the renderer and editor.
     * 
     * @param cellObject    the cell object
     * 
     * @return  The HTML code
     */
    String getHtml(T cellObject);
    
}
