/*
 * Turns a report tree into an intermediate XML DOM that the print/report2FO.xsl stylesheet step
 * turns into FO. The report calls back into each visit method, and each method appends one element
 * per report item to the current parent. Captioned composites push their new element onto a stack,
 * so their children nest beneath it and get a depth level. Front-page strings always go to the
 * separate front-page element. Both table kinds are adapted to one exportable model, split into
 * column groups when wider than the allowed column count, and written as header and data rows
 * whose cell text is pre-wrapped with zero-width spaces.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.base.report.ReportGraphicsEngine;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportElementVisitor;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueAlign;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.table.DefaultTableDisplayConstants;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This visitor exports report elements to XML.
 */

class FOExportReportVisitor implements ReportElementVisitor {
	/**
	 * Inserted between measured line segments in wrapString; it has no visible width but marks a
	 * place where the text may break.
	 */
	private static final char ZERO_WIDTH_WHITE_SPACE = '\u200b';
	private final Document doc;
	private final Element frontPage;
	private final Element body;
	private final ReportGraphicsContext graphicsContext;
	/**
	 * Full width available to a table: wrapString scales it by the table's share of maxColumns to
	 * get the width each column's text is wrapped to, and ReportGraphicsEngine.append also
	 * receives it.
	 */
	private final double graphicsWidth;
	private final PageSetupModel model;
	/**
	 * Chain of open captioned composite elements: its size is the nesting level, and an empty
	 * stack means content goes straight into body. Each push in visitComposite is matched by a pop
	 * after the children are visited.
	 */
	private final Stack<Element> parentElements = new Stack<>();
	/**
	 * One formatter shared by every structured table visited, handed to each
	 * ReportTableAsExportableReportTableModel.
	 */
	private final ReportTableCellValueFormatter tableCellValueFormatter =
            new ReportTableCellValueFormatter();
	
	public FOExportReportVisitor(Document doc, Element frontPage, 
			Element body, ReportGraphicsContext graphicsContext, double graphicsWidth, PageSetupModel model) {
		this.doc = doc;
		this.frontPage = frontPage;
		this.body = body;
		this.graphicsContext = graphicsContext;
		this.graphicsWidth = graphicsWidth;
		this.model = model;
	}

	/**
	 * Returns the innermost open composite, or body when none is open.
	 */
	private Element getParent() {
		if(parentElements.isEmpty())
			return body;
		else
			return parentElements.peek();
	}
	
	private int getLevel() {
		return parentElements.size();
	}

	@Override
	public void visit(Report report) {
		
	}

	@Override
	public void visit(ReportElement element) {}

	@Override
	public void visitComposite(ReportCompositeElement element) {
		// Only captioned composites produce a composite element; an uncaptioned one adds no
		// element, so its children land in the current parent at the current level. Example: a
		// captioned composite inside one other captioned composite gets level 1, and its captioned
		// child gets level 2.
		if(element.hasCaption()) {
			Element parent = getParent();
			int level = getLevel();
			Element composite = doc.createElement("composite");
			composite.setAttribute("level", Integer.toString(level));
			parent.appendChild(composite);

			Element captionElement = doc.createElement("caption");
			composite.appendChild(captionElement);
			Text textElement = doc.createTextNode(element.getCaption());
			ReportElementIdentifier identifier = element.getIdentifier();
			// With an identifier, the caption is wrapped in an internalanchor named by the
			// identifier string, the same string getAnchor gives table internallink cells, so a
			// link cell points at this caption.
			if(identifier != null) {
				Element anchor = doc.createElement("internalanchor");
				anchor.setAttribute("anchor", getAnchor(identifier));
				anchor.appendChild(textElement);
				captionElement.appendChild(anchor);
			} else {
				captionElement.appendChild(textElement);
			}
			parentElements.push(composite);
		}
		// Children are visited while this composite is on top of the stack, so getParent and
		// getLevel place them inside it.
		element.acceptInChildren(this);
		// hasCaption is asked again here, so it must give the same answer as above, or the stack
		// would be popped without a push or left holding an extra element.
		if(element.hasCaption()) {
			parentElements.pop();
		}
	}
	
	/**
	 * Anchor names are the identifier's string form, used both for the anchor target and for links
	 * to it.
	 */
	private static String getAnchor(ReportElementIdentifier identifier) {
		return identifier.getAsString();
	}

	@Override
	public void visitFrontPage(ReportFrontPageStringElement element) {
		// Front-page items ignore the composite stack and are always appended to the front-page
		// element.
		Element child = doc.createElement("frontpageinfo");
		frontPage.appendChild(child);
		Text text = doc.createTextNode(element.getContent());
		child.appendChild(text);
	}

	@Override
	public void visitGraphicsElement(ReportGraphicsElement element) {
		Element parent = getParent();
		// Graphics are rendered by ReportGraphicsEngine into the current parent, given the shared
		// width and page setup.
		ReportGraphicsEngine.append(graphicsContext, element, parent, doc, graphicsWidth, model);
	}

	@Override
	public void visitLinkElement(ReportLinkElement element) {
		// A link is a string element with the URL added as an attribute.
		Element child = addForStringElement("link", element);
		child.setAttribute("url", element.getURL());
	}

	@Override
	public void visitStringElement(ReportStringElement element) {
		addForStringElement("string", element);
	}

	@Override
	public void visitTextElement(ReportTextElement element) {
		Element parent = getParent();
		Element child = doc.createElement("text");
		parent.appendChild(child);
		
		Font font = element.getFont();
		int fontSize = font.getSize();
		String fontFamily;
		// Elements for which isBlast is true keep the font's own family but are forced to 10pt;
		// all others inherit the family from the surrounding markup and keep the font's size.
		if(element.isBlast()) {
			fontFamily = font.getName();
			fontSize = 10;
		} else {
			fontFamily = "inherit";
		}
		
		child.setAttribute("font-family", fontFamily);
		child.setAttribute("font-size", Integer.toString(fontSize) + "pt");
		populateFontStyleAndWeight(font, child);
		Text text = doc.createTextNode(element.getContent());
		child.appendChild(text);
	}
	
    @Override
    public void visitTableElement(ReportTableElement tableElement) {
        final ClcReportTableModel table = tableElement.getTable();
        final int columnCount = table.getColumnCount();
        final int rowCount = table.getRowCount();
        // A table empty in either dimension writes nothing, not even an empty table element.
        if(columnCount == 0 || rowCount == 0) {
            // Do nothing as the table model does not have any data.
            return;
        }
        ExportableReportTableModel tableModel = new ClcReportTableModelAsExportableReportTableModel(table);
        boolean leftColumnFixed = tableElement.isLeftColumnFixed();
        // The element's maxColumns is passed as is; appendTable compares it with the column count
        // to decide whether to split.
        appendTable(getParent(), tableModel, tableElement.getMaxColumns(), leftColumnFixed);
    }

	@Override
	public void visitTableElement(ReportStructuredTableElement tableElement) {
        final ReportTable table = tableElement.getTable();
        final int columnCount = table.getColumnCount();
        final int rowCount = table.getRowCount();
        if(columnCount == 0 || rowCount == 0) {
            // Do nothing as the table model does not have any data.
            return;
        }
        final Element parent = getParent();
        int maxColumns = tableElement.getPrintMaxColumns();
        // A non-positive limit is rejected here, before it can be used as a divisor for relative
        // widths or as a partition size.
        if(maxColumns <= 0) {
            throw new FOProviderException("Max columns must be positive, got " + maxColumns);
        }
        ExportableReportTableModel tableModel = new ReportTableAsExportableReportTableModel(table, tableCellValueFormatter);
        boolean fixedLeftCol = tableElement.isPrintRepeatLeftColumn();
        appendTable(parent, tableModel, maxColumns, fixedLeftCol);
	}

	/**
	 * Shared by string and link elements: appends an element with the font size in points plus
	 * style and weight but no font family, and returns it so callers can add attributes.
	 */
	private Element addForStringElement(String tagName, ReportStringElement element) {
		Element parent = getParent();
		Element child = doc.createElement(tagName);
		parent.appendChild(child);
		
		Font font = element.getFont();
		child.setAttribute("font-size", Integer.toString(font.getSize()) + "pt");
		populateFontStyleAndWeight(font, child);
		Text text = doc.createTextNode(element.getContent());
		child.appendChild(text);
		return child;
	}

	/**
	 * Italic maps to font-style italic and bold to weight 800, otherwise normal and 500; a bold
	 * italic font gets both.
	 */
	private void populateFontStyleAndWeight(Font font, Element child) {
		if(font.isItalic()) {
			child.setAttribute("font-style", "italic");
		} else {
			child.setAttribute("font-style", "normal");
		}
		if(font.isBold()) {
			child.setAttribute("font-weight", "800");
		} else {
			child.setAttribute("font-weight", "500");
		}
	}
	
	/**
	 * Any align value beyond the three handled throws, so a new enum constant needs a case here.
	 */
	private static String toFoAlign(ReportTableValueAlign align) {
		switch(align) {
		case LEFT:
			return "left";
		case RIGHT:
			return "right";
		case CENTER:
			return "center";
		default:
			throw new IllegalArgumentException("Unexpected align " + align);
		}
	}
	
	/**
	 * If the table fits, it is written once with its own column count as the limit, giving 100%
	 * width. Otherwise PartitionedExportableReportTableModel.partition splits it, and each part is
	 * written against maxColumns, so a part with fewer columns is proportionally narrower.
	 * fixedLeftCol is handed only to the partitioner.
	 */
	private void appendTable(Element parent, ExportableReportTableModel tableModel, int maxColumns, boolean fixedLeftCol) {
		int columnCount = tableModel.getColumnCount();
		if(columnCount <= maxColumns) {
			appendTable(parent, tableModel, columnCount);
		} else {
			List<PartitionedExportableReportTableModel> partitioned = PartitionedExportableReportTableModel.partition(tableModel, maxColumns, fixedLeftCol);
			for(PartitionedExportableReportTableModel sub : partitioned) {
				appendTable(parent, sub, maxColumns);
			}
		}
	}
	private void appendTable(Element parent, ExportableReportTableModel tableModel, int maxColCount) {
		int columnCount = tableModel.getColumnCount();
		Element tableElement = doc.createElement("table");
		// Width is the share of the column limit this table uses. Example: 3 columns with
		// maxColCount 6 gives 0.5, written as tablewidth 50.0%, and text is wrapped to 0.5 times
		// graphicsWidth split across the 3 columns.
		double relativeTableWidth = columnCount;
		relativeTableWidth /= maxColCount;
		tableElement.setAttribute("tablewidth", 100D * relativeTableWidth + "%");
		tableElement.setAttribute("colcount", Integer.toString(columnCount));
		parent.appendChild(tableElement);
		LineWidth frameWidth = DefaultTableDisplayConstants.FRAME_WIDTH;
		Color frameColor = DefaultTableDisplayConstants.FRAME_COLOR;
		
		// The headerrow element is always added, even when it stays empty because no column has a
		// name.
		Element headerRow = doc.createElement("headerrow");
		tableElement.appendChild(headerRow);
		
		// Header cells are written only if at least one column name is not empty per Null.isEmpty;
		// null names among them become empty cells.
		boolean allColumnsEmpty = true;
		for(int col = 0; col < columnCount; col++) {
			String columnName = tableModel.getColumnName(col);
			if(!Null.isEmpty(columnName)) {
				allColumnsEmpty = false;
			}
		}
		
		if(!allColumnsEmpty) {
			Color headerBackgroundColor = DefaultTableDisplayConstants.HEADER_BACKGROUND;
			for(int col = 0; col < columnCount; col++) {
				String columnName = tableModel.getColumnName(col);
				if(columnName == null) {
					columnName = "";
				}
				Element headerCell = doc.createElement("headercell");
				headerCell.setAttribute("col", Integer.toString(col));
				headerCell.setAttribute("color", getRGBStringOrTransparent(headerBackgroundColor));
				headerCell.setAttribute("border-width", getBorderWidth(frameWidth, frameColor));
				headerCell.setAttribute("border-color", getRGBStringOrWhite(frameColor));
				headerRow.appendChild(headerCell);
				String value = wrapString(columnCount, relativeTableWidth*graphicsWidth, columnName);
				Text text = doc.createTextNode(value);
				headerCell.appendChild(text);
			}
		}
		int rowCount = tableModel.getRowCount();
		for(int row = 0; row < rowCount; row++) {
			Element tableRow = doc.createElement("tablerow");
			tableRow.setAttribute("row", Integer.toString(row));
			tableElement.appendChild(tableRow);
			for(int col = 0; col < columnCount; col++) {
				String rawValue = tableModel.getCell(row, col);
				String value;
				// Null cell values become empty text and skip wrapping.
				if(rawValue == null) {
					value = "";
				} else {
					value = wrapString(columnCount, relativeTableWidth*graphicsWidth, rawValue);
				}
				Element tableCell = doc.createElement("tablecell");
				tableCell.setAttribute("col", Integer.toString(col));
				ReportTableValueAlign align = tableModel.getAlign(row, col);
				tableCell.setAttribute("align", toFoAlign(align));
				Color overrideCellColor = tableModel.getBackgroundColor(row, col);
				Color cellColor;
				// A model-supplied background goes through getRowBackgroundGivenColor rather than
				// being used directly. Without one, the default row background is used, and a null
				// result is written as transparent.
				if(overrideCellColor != null) {
					cellColor = DefaultTableDisplayConstants.getRowBackgroundGivenColor(row, col, overrideCellColor);
				} else {
					cellColor = DefaultTableDisplayConstants.getRowBackground(row, col);
				}
				tableCell.setAttribute("color", getRGBStringOrTransparent(cellColor));
				// With no frame color and a visible header, each last-row cell without a
				// background gets no top border, base-width right, bottom and left borders, and a
				// bottom border in the header background color; border lists follow top, right,
				// bottom, left order. Other cells use getBorderWidth, which with no frame color
				// draws only the left and right sides.
				if(frameColor == null && row == (rowCount-1) && !allColumnsEmpty && cellColor == null) {
					DefaultTableDisplayConstants.assertTrailingFrameWithHeaderColor();
					String baseBorderWidth = getBaseBorderWidth(frameWidth);
					String borderWidth = "0px " + baseBorderWidth + " " + baseBorderWidth + " " + baseBorderWidth;
					tableCell.setAttribute("border-width", borderWidth);
					String frameRgb = getRGBStringOrWhite(frameColor);
					Color headerBackgroundColor = DefaultTableDisplayConstants.HEADER_BACKGROUND;
					String headerRgb = getRGBStringOrWhite(headerBackgroundColor);
					String borderColor = frameRgb + " " + frameRgb + " " + headerRgb + " " + frameRgb;
					tableCell.setAttribute("border-color", borderColor);					
				} else {
					tableCell.setAttribute("border-width", getBorderWidth(frameWidth, frameColor));
					tableCell.setAttribute("border-color", getRGBStringOrWhite(frameColor));
				}
				tableRow.appendChild(tableCell);
				
				Text text = doc.createTextNode(value);
				// A cell linking to another element wraps its text in internallink, whose anchor
				// matches the internalanchor written by visitComposite for the same identifier.
				ReportElementIdentifier linkToIdentifier = tableModel.getLinkToElement(row, col);
				if(linkToIdentifier != null) {
					Element internalLink = doc.createElement("internallink");
					internalLink.setAttribute("anchor", getAnchor(linkToIdentifier));
					tableCell.appendChild(internalLink);
					internalLink.appendChild(text);
				} else {
					tableCell.appendChild(text);
				}
			}
		}
		
	}

	/**
	 * A visible frame gets one uniform width; without a frame color only the left and right sides
	 * keep the width, e.g. MEDIUM gives 0px 1px 0px 1px.
	 */
	private static String getBorderWidth(LineWidth lineWidth, Color frameColor) {
		String baseBorderWidth = getBaseBorderWidth(lineWidth);
		if(frameColor != null) {
			return baseBorderWidth;
		} else {
			DefaultTableDisplayConstants.assertOnlyVerticalFrameWhenInvisible();
			return "0px " + baseBorderWidth + " 0px " + baseBorderWidth;
		}
	}

	/**
	 * THIN and MEDIUM both map to 1px, a null width to 0px, and any other value throws.
	 */
	private static String getBaseBorderWidth(LineWidth lineWidth) {
		if(lineWidth != null) {
			switch(lineWidth) {
			case THIN:
			case MEDIUM:
				return "1px";
			case WIDE:
				return "2px";
			case EXTRA_WIDE:
				return "3px";
			default:
				throw new IllegalArgumentException("Unsupported lineWidth " + lineWidth);
			}
		} else {
			return "0px";
		}
	}

	/**
	 * A null color means no fill, written as transparent.
	 */
	private static String getRGBStringOrTransparent(Color color) {
		if(color != null) {
			return getRGBString(color);
		} else {
			return "transparent";
		}
	}
	
	/**
	 * A null border color falls back to white.
	 */
	private static String getRGBStringOrWhite(Color color) {
		if(color != null) {
			return getRGBString(color);
		} else {
			return getRGBString(Color.WHITE);
		}
	}

	/**
	 * Alpha is dropped; e.g. pure red gives rgb(255,0,0).
	 */
	private static String getRGBString(Color color) {
		StringBuilder sb = new StringBuilder();
		sb.append("rgb(");
		sb.append(color.getRed());
		sb.append(",");
		sb.append(color.getGreen());
		sb.append(",");
		sb.append(color.getBlue());
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Splits text into lines that fit one column at a fixed plain 10-point font and joins them
	 * with zero-width spaces, leaving the characters otherwise unchanged. The empty string is
	 * returned as is, as there is no text to attach the font to or measure.
	 */
	private static String wrapString(int columnCount, double tableWidth, String value) {
		if(!"".equals(value)) {
	        AttributedString as = new AttributedString(value);
	        as.addAttribute(TextAttribute.FONT, new Font("Helvetica", Font.PLAIN, 10));
	        AttributedCharacterIterator styledText = as.getIterator();
	        FontRenderContext frc = new FontRenderContext(null, true, true);
	        LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
	        StringBuffer newValue = new StringBuffer();
	        // Scales millimetres by 360/127, about 2.835, which is the ratio of 72 to 25.4.
	        double mmToUnits=1D/127D*360D;
	        int padding = 2; // for both sides (each side get half)
	        // Each side loses its share of the 2 mm padding: 4 mm in all, times the factor.
	        // Example: tableWidth 500 over 4 columns gives 125 minus 11.34, about 113.66.
	        float wrappingWidth = (float)(tableWidth/columnCount-padding*2*mmToUnits);
	        int pos = 0;
	        while (true) {
	        	// nextLayout returns null once all text is consumed, ending the loop; the
	        	// measurer's position after each call is the end of the line just measured.
	        	TextLayout layout = measurer.nextLayout(wrappingWidth);

	        	if (layout == null)
	        		break;
	        	
	        	int nextPos = measurer.getPosition();
	        	// No separator goes before the first segment, so a value that fits on one line
	        	// comes back unchanged.
	        	if(pos > 0) {
	        		newValue.append(ZERO_WIDTH_WHITE_SPACE);
	        	}
	        	newValue.append(value.substring(pos,nextPos));
	        	pos = nextPos;
	        }
	        value = newValue.toString();
		}
		return value;
	}
}
