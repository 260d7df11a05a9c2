/*
 * Renders each tabular object as an HTML table inside one page. Each table gets a heading, a
 * highlighted header row and one row per table row. doExport writes the page frame and then
 * handles each object that isTabular accepts. For such an object it takes the table model, asks
 * the inherited column-skip model which columns to leave out, and writes the header and body cells
 * through the format methods; other objects are passed over. Cell text is cut to 32765 characters
 * and HTML-escaped. Text that starts with digits followed by '-' or '/' is wrapped in quote
 * entities.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Map;

/**
 *
 * Exports a tabular data into HTML format.
 *
 */
public class HtmlExportPlugin extends ColumnSelectableExportPlugin {
	public static final String CLASS_KEY = "html_export";
	public static final String PLUGIN_GROUP = "free";
	/**
	 * The lookup set used by isDigit. Only the ASCII digits 0 to 9 count, so other Unicode digits
	 * are treated as plain text.
	 */
	char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	
	@Override
	public String getName() {
		return "HTML";
	}

	@Override
	public String getDescription() {
		return "Export tables and tabular information in HTML";
	}

	@Override
	public double getVersion() {
		return 1.1;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}
	
	/**
	 * The cast is unchecked, so callers must confirm isTabular first, as doExport does.
	 */
	protected ClcTableModel toTableModel(ClcObject clcObject) {
		Tabular tabular = (Tabular) clcObject;
		return tabular.getTableModel();
	}

	protected boolean isTabular(ClcObject clcObject) {
		return clcObject instanceof Tabular;
	}
	
	@Override
	public boolean canExport(Class<?>[] classes) {
		
		// A null array is refused. An empty array passes, because the loop finds no class to
		// reject.
		if (classes==null)
			return false;
		
		for(Class<?> c: classes) {
			if(!isTabularClass(c)) {
				return false;
			}
		}
		
		return true;
	}
		
	@Override
	protected ClcFileFilter createFileFilter() {
		
		return new ClcFileFilter(new String[] {"html"}, "HTML Format (.html)");
		
	}
	
	
	/**
	 * A string of 32765 or more characters is cut to its first 32765; a shorter string comes back
	 * unchanged. A null argument throws NullPointerException.
	 */
	public String truncate(String str) {
		
		if(str.length() < 32765) {
			return str;
		}
		
		return str.substring(0, 32765);
		
	}
	
	/**
	 * Replaces the characters that have a meaning in HTML by their entities.
	 */
	private static String escapeHtml(String str) {
		// Only &, <, > and the double quote are replaced; single quotes and all other characters
		// are copied as they are.
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Rounds half-up to the given number of decimal places, using a BigDecimal built from the
	 * double's string form. The rounded value is printed again as a double, so trailing zeros
	 * vanish: 2.5 with 5 digits becomes 2.50000, then prints as "2.5" and is padded to "  2.5".
	 */
	static String formatDouble(double d, int digits) {
		
		// Only NaN is handled before BigDecimal. An infinite value reaches it as the string
		// "Infinity" and throws NumberFormatException.
		if(Double.isNaN(d)) {
			return "NaN";
		}
				
		BigDecimal bd = new BigDecimal(Double.toString(d));
		bd = bd.setScale(digits, BigDecimal.ROUND_HALF_UP);
		String str = "" + bd.doubleValue();
		
		// Left-pads with spaces until the result is at least 5 characters long; a longer result is
		// left as it is.
		while(str.length() < 5) {
			str = " " + str;
		}
		
		return str;
		
	}
	
	/**
	 * Only Double values are rounded, to 5 places. Every other Number type is written through its
	 * toString.
	 */
	public String formatNumberCell(Number number) {
		if(number instanceof Double) {
			return "<td>" + formatDouble(((Double) number).doubleValue(), 5) + "</td>";
		}
		
		return "<td>" + number + "</td>";
		
	}
	
	public boolean isDigit(char ch) {
		
		boolean isDigit = false;
		
		for(char d : DIGITS) {
			
			if(ch==d) {
				isDigit = true;
				break;
			}
			
		}
		
		return isDigit;
		
	}
	
	/**
	 * Formats a table cell. Text that starts with digits followed by '-' or '/' (such as a date) is enclosed in quotes.
	 * @param ob the cell value
	 * @return the HTML table cell
	 */
	public String formatCell(Object ob) {
		
		// Example: "2011-02-02" starts with a run of digits followed by '-', so it becomes a
		// quoted cell. "12abc-3" has 'a' after its digits, so it stays a plain cell. A
		// one-character string never gets quotes.
		String str = ob.toString();

		if(str.length() > 1) {
			
			if(isDigit(str.charAt(0))) {
				
				// check if date like 2011-02-02 or 2011/02/02 else return regular string
				
				if(str.contains("-") || str.contains("/")) {
					int i = 0;

					// Skips the run of leading digits. The character right after that run decides
					// whether the cell is quoted.
					while(i < str.length() && isDigit(str.charAt(i))) 										
						i++;
						
					if(i < str.length() && (str.charAt(i)=='-' || str.charAt(i) =='/')) {
						// The quotes are written as &quot; entities around the escaped text.
						return "<td>&quot;" + escapeHtml(truncate(str)) + "&quot;</td>";
					}
					
				}
				
			}
			
		}
		
		// Every value that does not match the date-like pattern becomes a plain escaped and
		// truncated cell.
		return "<td>" + escapeHtml(truncate(str)) + "</td>";
		
	}

	public String formatHeaderCell(Object h) {
		return "<td class=\"header\"><b>"+escapeHtml(truncate(h.toString()))+"</b></td>";
	}

	public String emptyCell() {
		return "<td></td>";
	}

	public String emptyHeaderCell() {
		return "<td class=\"header\"></td>";
	}
	
	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream outstream, Map<String, Object> arg2,
			Activity activity) throws IOException, PersistenceException, InterruptedException {

		// The PrintWriter turns the text into bytes using the platform default charset.
		BufferedWriter out = new BufferedWriter(new PrintWriter(outstream));		
		
		out.write("<html>\n");
		out.write("<head>\n");
		out.write("<style type=\"text/css\">\n");
		out.write("td.header { background-color:yellow; }\n");
		out.write("</style>\n");
		out.write("</head>\n");		
		out.write("<body>\n");
		
		for(int i = 0; i < objects.length; i++) {			
			// Checked once per object, so the activity can stop the export between tables.
			activity.checkStop();
			ClcObject obj = objects[i];
							
			if(isTabular(obj)) {
				// The name goes through String.valueOf, so a null name prints as "null" instead of
				// failing inside escapeHtml.
				out.write("<h1>" + escapeHtml(String.valueOf(obj.getName())) + "</h1>");
				out.write("<table border=\"1\">\n");
			
				ClcTableModel clcTableModel = toTableModel(obj);

				// The skip model comes from the inherited column selection. Header and body
				// consult it with the same column index, which keeps the header aligned with the
				// data columns.
				ColumnSkipModel skipModel = createColumnSkipModel(clcTableModel);
				out.write("<tr>\n");
				for (int row=0; row<clcTableModel.getColumnCount(); row++) {
					if (skipModel.skip(row))
						continue;
					Object header = clcTableModel.getColumnName(row);
					if (header!=null)
						out.write(formatHeaderCell(header));
					else
						out.write(emptyHeaderCell());
				}
				out.write("</tr>\n");
				
				for(int row = 0; row < clcTableModel.getRowCount(); row++) {
					out.write("<tr>\n");

					for(int col = 0; col < clcTableModel.getColumnCount(); col++) {
						if (skipModel.skip(col))
							continue;
						Object val = clcTableModel.getValueAt(row, col); 
						// A null value gives an empty cell. Otherwise the user-facing string is
						// preferred, and the raw value is formatted only when that string is
						// empty.
						String userValue = ClcTableModelTools.getValueAsUserString(val);
						if (val == null)
							out.write(emptyCell());
						else if (!userValue.isEmpty())
							out.write(formatCell(userValue));
						else
							out.write(formatCell(val));
					}
										
					out.write("</tr>\n");
					
				}
			
				out.write("</table>\n");			
			
			}
			
		}
		
		out.write("</body>\n");
		out.write("</html>\n");
		
		// Closing the BufferedWriter closes the PrintWriter and, through it, the caller's output
		// stream.
		out.close();
		
		return true;
		
	}
	
	/**
	 * canExport uses this class test while doExport uses isTabular on each object, so a subclass
	 * that changes accepted types must override both.
	 */
	protected boolean isTabularClass(Class<?> clazz) {
		return Tabular.class.isAssignableFrom(clazz);
	}

}
