/*
 * Shows an isolate list as a three-column string table with one row per gene. Row r maps to the
 * list's 1-based position r+1 and gives the gene name, the name of the object in that slot, and
 * the allele type from the list's map keyed by gene name.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class IsolateTableModel extends RepaintableTableModel
{
	
  private static final long serialVersionUID = -2724666204442024222L;
private final IsolateClcObjectsList list;

public IsolateTableModel(IsolateClcObjectsList list){
	super();
	this.list = list;
}
   
    private String columnNames[] = {
        "Gene", "Assigned sequence(s)", "Allele type"
    }  ;
    
    public String getColumnName(int col)
    {
        return columnNames[col];
    }
    
    public Class<?> getColumnClass(int c)
    {
      return String.class;
    }

   
    public int getColumnCount()
    {
        return columnNames.length;
    }
    
      public int getRowCount()
    {
        return list.getGeneCount();
    }
    
    @Override
	public String getDescription(int row, int col) {
    	// A null value, as from a column index above 2, is shown as an empty string.
    	Object o = getValueAt(row, col);
    	if(o == null)
            return "";
        else
            return o.toString();
	}
    
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        switch(columnIndex)
        {
      
		case 0:// gene name
			return list.getGeneName(rowIndex+1);
	    
		case 1:// gene Sequence (assigned)			
            ClcObject obj = list.getElementAt(rowIndex+1);
            if(obj != null)
                return obj.getName();
            else
                return "Data not assigned";
            
		case 2:// Type
			// Looked up by gene name, not by slot, so a type can show for an empty slot; a missing
			// entry falls through to "Data not assigned".
			Integer type = list.alleleType.get(list.getGeneName(rowIndex+1));
			if (type!=null) {
				int typeValue = type;
				// negative values encode why no allele matched
				if (typeValue<0) {
					return AlleleProfile.NotMatchedSequence.valueOf(typeValue).getStringToUser();
				}else{
				return type.toString();
				}
			}
						return "Data not assigned";
	}
		return null;
    }

    public String getHeaderText()
    {
        return "Isolate content";
    }
}
