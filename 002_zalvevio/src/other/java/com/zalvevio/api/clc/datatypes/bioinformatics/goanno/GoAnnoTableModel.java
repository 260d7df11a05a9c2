/*
 * Presents GO category rows as a table of seven String columns, where each row is a list of
 * strings indexed by column. getValueAt, getDescription and cellClicked all read the goCategories
 * list directly, so it must be set before the table is used. The no-argument constructor leaves it
 * null until restoreState fills it. The last two columns hold text with a link between single
 * quotes: clicking such a cell opens that link, and its description shows only the link.
 * writeReplace and restoreState carry the rows and column names through a GoAnnoTableModelValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.goanno;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableModelValue;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.List;

import org.slf4j.Logger;

public class GoAnnoTableModel extends RepaintableTableModel implements Replaceable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "GoAnnoTableModel");

    /**
     * Each inner list needs at least as many entries as there are column names, since cells are
     * fetched by column index.
     */
    private List<List<String>> goCategories = null;
    /**
     * Column count and header texts come from this array. It is saved and restored with the rows,
     * so a restored model uses the stored names.
     */
    private String[] columNames = {"Category","Ontology Type","Description","DB","Probability (%)", "AmiGO Link", "EBI QuickGO Link"};
            
    public GoAnnoTableModel() 
    {     
    }
    
    public GoAnnoTableModel( List<List<String>> goCategories ) 
    {
        this.goCategories = goCategories;    
    }

    @Override
    public void restoreState(Object restoreState) throws ObjectStreamException {
        GoAnnoTableModelValue v = ( GoAnnoTableModelValue)restoreState;
        this.goCategories = (List<List<String>>) v.goCategories;        
        this.columNames = v.colNames;
    }

    public Object writeReplace() throws ObjectStreamException {
        // Create value object and set all values that should be saved in the object
        GoAnnoTableModelValue v = new GoAnnoTableModelValue();
        v.goCategories = this.goCategories;
        v.colNames = this.columNames;
        return v;
    }
    
    @Override
    public String getHeaderText() {
        return "GO Annotation table";
    }
    
    @Override
    public int getColumnCount() {
        return columNames.length;
    }   
    
    @Override
    public String getColumnName(int column) {
        return columNames[column];
    }       
    
    @Override
    public int getRowCount() {
        return goCategories.size();
    }
       
    @Override
    public void cellClicked( int row, int col, int[] columnIndices, MouseEvent e ) 
    {          
        List<String> rowElements = goCategories.get(row);
        
        switch(col)
        {
            case 5:
            case 6: 
                try {
                    // Splitting on single quotes and taking index 1 picks the text between the
                    // first and second quote. For a'b'c the pieces are a, b and c, so b is opened.
                    // A cell with no quote yields one piece, and index 1 throws
                    // ArrayIndexOutOfBoundsException.
                    BrowserLauncher.openURL(rowElements.get(col).split("'")[1]);
                }catch( IOException ex ){
                    // A failed launch is only logged, with an empty message; the click has no
                    // other effect.
                    LOGGER.error("", ex);
                }
                break;                      

        }
    }
    
    @Override
    public String getToolTip( int column )
    {
        // Any column outside 0 to 6 gets this empty tooltip.
        String toolTip = "";
        
        switch(column)
        {
            case 0:
                toolTip = "The identifier number of the GO category"; break;
            case 1:
                toolTip = "The ontology type of the category"; break;
            case 2:
                toolTip = "Short description of the category"; break;
            case 3:
                toolTip = "If the category is annotated in UniProt for at least one homolog"; break;
            case 4:
                toolTip = "Probability that the category is present at the query protein"; break;
            case 5:
                toolTip = "Click to be redirected to the category's reference in the AmiGO browser"; break;
            case 6:
                toolTip = "Click to be redirected to the category's reference in the EBI QuickGo browser"; break;
        }
        
        return toolTip;
    }    
    
    @Override
    public String getDescription( int row, int col ) {
        
        String description = "";
        
        switch(col)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:    
                // Plain columns reuse getValueAt, so the description equals the cell text.
                description = getValueAt(row, col).toString();
                break;
            case 5:
            case 6:    
                // Link columns show only the quoted link, extracted the same way as in
                // cellClicked.
                description = goCategories.get(row).get(col).split("'")[1];         
                break;
        }
              
        return description;
    }    
   
    //get the content for the goCategories JTable
    @Override
    public Object getValueAt(int row, int column) 
    {
        return  this.goCategories.get(row).get(column);       
    }    
    
    @Override
    public Class<?> getColumnClass( int columnIndex )
    {
        return  String.class;
    }
        
}
