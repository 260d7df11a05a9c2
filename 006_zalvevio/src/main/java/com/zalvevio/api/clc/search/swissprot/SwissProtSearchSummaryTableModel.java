/*
 * Presents a list of UniProt hits as twelve table columns. Header names, relative widths and cell
 * values are given by column index. Accession, ID and PubMed cells are returned as HTML links
 * built through the qualifier recognizers' URL helpers. The length column is parsed to an Integer.
 */
package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.PubMedDbQualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.UniProtKbAndSwissProtQualifierRecognizer;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SummaryTableModel;

import java.util.List;

public class SwissProtSearchSummaryTableModel extends SummaryTableModel {

	private static final long serialVersionUID = 979957833710607722L;
	/**
	 * This array runs in parallel with getColumnSizes and with the cases in getValueAt, so adding
	 * a column means changing all three.
	 */
	String[] columnNames = {"Hit", "Accession", "ID", "Protein Names", "Gene Names", "Organism", "Created", "Modified", "Length", "Protein Existence", "PubMed Entries", "Reviewed" };
		
	public SwissProtSearchSummaryTableModel(List<SeqDbSummary> summaries) {
		super(summaries);
	}
	
	@Override
	public int[] getColumnSizes() {
		return new int[] { 1, 4, 4, 10, 6, 4 ,2, 2, 2, 4, 10, 4};
	}
	
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Every stored summary must be a SwissProtSummary for these casts to succeed. A column
		// index outside 0 to 11 returns null.
		switch (columnIndex) {
		case 0:
			return ((SwissProtSummary)summaries.get(rowIndex)).arrivalOrder;
		case 1:
			return createUniProtLink(((SwissProtSummary)summaries.get(rowIndex)).accession, ((SwissProtSummary)summaries.get(rowIndex)).accession);
		case 2:
			return createUniProtLink(((SwissProtSummary)summaries.get(rowIndex)).accession, ((SwissProtSummary)summaries.get(rowIndex)).id);
		case 3:
			return ((SwissProtSummary)summaries.get(rowIndex)).definition;
		case 4:
			return ((SwissProtSummary)summaries.get(rowIndex)).geneNames;
		case 5:
			return ((SwissProtSummary)summaries.get(rowIndex)).organism;
		case 6:
			return ((SwissProtSummary)summaries.get(rowIndex)).dateCreated;
		case 7:
			return ((SwissProtSummary)summaries.get(rowIndex)).dateModified;
		case 8:
			String length = ((SwissProtSummary)summaries.get(rowIndex)).length;
			// An empty, null or non-numeric length, such as "abc", becomes -1 instead of throwing.
			Integer integerLgt = -1;
			if(length != null && length.length() > 0){		
				try{
				   integerLgt = Integer.valueOf(length);
				}catch(NumberFormatException e){
					integerLgt = -1;
				}
			}			
			return integerLgt;
		case 9:
			return ((SwissProtSummary)summaries.get(rowIndex)).proteinExistence;
		case 10:
			return createPubMedSingleLink(((SwissProtSummary)summaries.get(rowIndex)).pubMedId);
		case 11:
			return ((SwissProtSummary)summaries.get(rowIndex)).reviewed;	
		}
		return null;
	}
	
	

	
	private HtmlString createUniProtLink(String id, String title){
		String url = "";
		// A blank accession leaves the URL empty, and createLink then shows only the text.
		if(!id.isBlank()){
			url = UniProtKbAndSwissProtQualifierRecognizer.getUniProtUrl(id);
		}		
		return createLink(url, title);		
	}
	
	private HtmlString createPubMedSingleLink(String pubMedIDs){
		String url = "";
		if(!pubMedIDs.isBlank()){
			// Several IDs go into one link: "123; 456" is sent as "123,456", while the shown text
			// stays "123; 456".
			String param = pubMedIDs.replace("; ", ",");
			url= PubMedDbQualifierRecognizer.getPubMedUrl(param);
		}
		
		return createLink(url,pubMedIDs);
	}
	
	private HtmlString createLink(String url, String title){
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		// A link is written only when both title and url are non-blank; otherwise the markup is
		// just "<html></html>". In every case the plain title is also set through setString.
		if(!title.isBlank() && !url.isBlank()){
			sb.append(HtmlTools.getHyperlink(url, title));
		}		
		sb.append("</html>");
		HtmlString htmlString = new HtmlString(sb.toString());
		htmlString.setString(title);
		return htmlString;
	}
}
