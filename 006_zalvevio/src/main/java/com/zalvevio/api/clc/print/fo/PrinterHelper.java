/*
 * Converts Swing tables and images into elements of a W3C DOM document for a formatting pipeline.
 * Images are embedded either as base-64 PNG data URIs or as inline SVG. The public table append
 * splits the columns into slices that fit the page width, and the private one emits one table
 * element per slice, choosing for each cell between wrapped text lines, truncated preformatted
 * lines, icons, rasterised renderer output or SVG renderer output. Text wrapping is measured with
 * a fixed Helvetica 10 font through LineBreakMeasurer. PNG encoding runs across two extra threads
 * joined by piped streams, and the caller blocks until both pipes drain.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.TableUtilBase;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.Base64EncoderStream;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class PrinterHelper {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, PrinterHelper.class.getSimpleName());
	private static final String TABLE_CELL_FAMILY = "Helvetica";
	private static final int TABLE_CELL_SIZE = 10;
	/**
	 * Style 0 is the plain style. This font is used only to measure wrap widths; the emitted lines
	 * carry the family and size as attributes.
	 */
	private static final Font TABLE_CELL_FONT = new Font(TABLE_CELL_FAMILY, 0, TABLE_CELL_SIZE);

	/**
	 * Paints the icon at the origin, with no component, into a fixed 16 by 16 ARGB image, so only
	 * the top-left 16 by 16 pixels of a larger icon reach the PNG.
	 */
	public static String binaryToBase64(Icon icon) {
		BufferedImage bIcon = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
		icon.paintIcon(null, bIcon.getGraphics(), 0, 0);
		return binaryToBase64(bIcon);
	}

	/**
	 * Encodes the image as PNG and returns it as base-64 text.
	 */
	static String binaryToBase64(BufferedImage image) {

		// create PNG in a memory buffer
		final PipedInputStream pRawIn = new PipedInputStream();
		// StringBuffer is synchronized; it is filled by the reader thread and read here only after
		// join, which orders those writes before the read.
		final StringBuffer sb = new StringBuffer();
		final PipedInputStream pBase64In = new PipedInputStream();
		Thread base64Reader = getBase64Reader(pBase64In, sb);
		PipedOutputStream pBase64Out = null;
		Base64EncoderStream base64 = null;
		// This value is returned unchanged when the join is interrupted. After a transcoding or
		// I/O error, the result holds whatever the reader had collected.
		String result = "";
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final PNGTranscoder t = new PNGTranscoder();
			final TranscoderOutput to = new TranscoderOutput(out);
			// The whole PNG is encoded into memory first, and only then piped to the encoder.
			t.writeImage(image, to);

			// wrap into PipedStream and do base-64 encoding into buffer
			final PipedOutputStream pRawOut = new PipedOutputStream(pRawIn);
			// Piped streams block when their buffer is full, so the raw bytes are written from a
			// separate thread while this thread reads them; doing both on one thread could stall
			// once the PNG exceeds the pipe buffer.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						out.writeTo(pRawOut);
						out.close();
						// Closing the writing end is what makes pRawIn.read return -1 and ends the
						// copy loop below.
						pRawOut.close();
					} catch (IOException e) {
						LOGGER.error("", e);
					}
				}
			}).start();

			// encode as base-64 in a buffer
			pBase64Out = new PipedOutputStream(pBase64In);
			base64 = new Base64EncoderStream(pBase64Out);
			byte[] base64Image = new byte[100];
			base64Reader.start();
			int res;
			// Copies at most 100 bytes per read. Flushing both streams after each chunk hands the
			// encoded text to the reader thread as it is produced.
			while ((res = pRawIn.read(base64Image)) != -1) {
				base64.write(base64Image, 0, res);
				base64.flush();
				pBase64Out.flush();
			}
		} catch (IOException | TranscoderException e) {
			LOGGER.error("", e);
		} finally {
			// Closing pBase64Out gives the reader thread end of stream, so its readLine loop
			// finishes and the join below can return.
			try {
				pRawIn.close();
				base64.close();
				pBase64Out.close();
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}
		try {
			// Waits for the reader so that sb holds every encoded line before it becomes the
			// result.
			base64Reader.join();
			result = sb.toString();
		} catch (InterruptedException e) {
			LOGGER.error("", e);
		}
		return result;

	}

	private static Thread getBase64Reader(final PipedInputStream pBase64In, final StringBuffer sb) {
		Thread base64Reader = new Thread(new Runnable() {

			@Override
			public void run() {
				try (BufferedReader bf = new BufferedReader(new InputStreamReader(pBase64In))) {
					// A newline is appended after each line read, so the result ends with a
					// newline and keeps any line breaks the encoder emitted.
					for (String line = bf.readLine(); line != null; line = bf.readLine()) {
						sb.append(line);
						sb.append('\n');
					}
				} catch (IOException e) {
					LOGGER.error("", e);
				}
			}
		});
		return base64Reader;
	}

	/**
	 * The new JTable supplies the column widths from its default column model.
	 */
	public static void append(Element parent, Document doc, TableModel table, double tableWidth) {
		append(parent, doc, new JTable(table), tableWidth);
	}

	/**
	 * Each call writes one pretext element holding one line of text; the size gets a "pt" suffix,
	 * so 10 becomes "10pt".
	 */
	public static void appendPreformattedTextLine(Element parent, Document doc, String s, String fontFamily, int fontSize) {
		Element elem = doc.createElement("pretext");
		parent.appendChild(elem);
		elem.setAttribute("fontSize", fontSize + "pt");
		elem.setAttribute("fontFamily", fontFamily);
		elem.appendChild(doc.createTextNode(s));
	}

	/**
	 * Greedily packs consecutive columns until the next one would exceed pageWidth, then emits
	 * that slice. For example, with page width 500 and columns of 200, 200 and 200, columns 0 and
	 * 1 fill 400 and column 2 would make 600. A two-column slice of width 400 is emitted with
	 * breakAfter set to page, then column 2 alone with breakAfter set to auto.
	 */
	public static void append(Element parent, Document doc, JTable table, double pageWidth) {
		// This is to make multi-page (wide) tables work:
		int currentColumn = 0;
		int firstColumnOnPage = 0;
		int widthOfIncludedColumns = 0;
		// A single column may be too wide to fit on a page.
		// There is currently no way of breaking a table column over multiple pages.
		// Work out the column breaks:
		while (currentColumn < table.getColumnCount()) {
			int width = table.getColumnModel().getColumn(currentColumn).getWidth();
			// if current column doesn't fit on the page, print out what we have.
			if (currentColumn != firstColumnOnPage && widthOfIncludedColumns + width > pageWidth) {
				append(parent, doc, table, firstColumnOnPage, currentColumn - firstColumnOnPage, widthOfIncludedColumns, pageWidth, true);
				//Reset and go on from current column:
				firstColumnOnPage = currentColumn;
				widthOfIncludedColumns = 0;
			}
			else {
				// current column fits on page and we have more columns, so continue:
				widthOfIncludedColumns += width;
				currentColumn++;
			}
		}

		// do the actual printout if needed
		if (firstColumnOnPage < currentColumn) {
			append(parent, doc, table, firstColumnOnPage, currentColumn - firstColumnOnPage, widthOfIncludedColumns, pageWidth, false);
		}

	}

	/**
	 * Emits one table element covering columns columnOffset through columnOffset+columnCount-1.
	 * Column, header and cell numbers are 1-based within the slice, so the first column of every
	 * slice is numbered 1.
	 */
	private static void append(Element parent, Document doc, JTable table, int columnOffset, int columnCount, int totalColumnModelWidth, double pageWidth, boolean pageBreakAfter) {

		// With no rows nothing is emitted for this slice, not even the header row.
		if (table.getRowCount() == 0) {
			return;
		}

		Element tableElement = doc.createElement("table");
		// The width is the sum of the included column widths, written in points.
		tableElement.setAttribute("width", Integer.toString(totalColumnModelWidth) + "pt");
		tableElement.setAttribute("breakAfter", pageBreakAfter ? "page" : "auto");
		parent.appendChild(tableElement);

		for (int col = columnOffset; col < columnOffset + columnCount; col++) {
			Element columnElement = doc.createElement("tablecolumn");
			columnElement.setAttribute("colnumber", Integer.toString(1 + col - columnOffset));
			int colWidth = table.getColumnModel().getColumn(col).getWidth();
			columnElement.setAttribute("colwidth", Integer.toString(colWidth));
			tableElement.appendChild(columnElement);
		}

		Element headerRow = doc.createElement("headerrow");
		tableElement.appendChild(headerRow);
		for (int col = columnOffset; col < columnOffset + columnCount; col++) {
			// Columns with an empty name get no header cell; the remaining header cells keep their
			// col number, so they still line up with their columns.
			if (!"".equals(table.getColumnName(col))) {
				Element headerCell = doc.createElement("headercell");
				headerCell.setAttribute("col", Integer.toString(1 + col - columnOffset));
				headerRow.appendChild(headerCell);
				Text text = doc.createTextNode(table.getColumnName(col));
				headerCell.appendChild(text);
			}
		}

		// Caches the base-64 icon text by hash code, for the cells of this slice only, since a new
		// map is made on each call.
		Map<Integer, String> iconMap = new HashMap<Integer, String>();
		// Computed once per slice and indexed by position within the slice.
		boolean[] rightAligned = new boolean[columnCount];
		for (int col = columnOffset; col < columnOffset + columnCount; col++) {
			rightAligned[col - columnOffset] = TableUtilBase.isNumberColumn(col, table);
		}

		for (int row = 0; row < table.getRowCount(); row++) {
			Element tableRow = doc.createElement("tablerow");
			tableRow.setAttribute("row", Integer.toString(row));
			tableElement.appendChild(tableRow);

			for (int col = columnOffset; col < columnOffset + columnCount; col++) {
				final int colModelWidth = table.getColumnModel().getColumn(col).getWidth();

				// 72 points per inch divided by 25.4 mm per inch gives about 2.835 points per mm.
				// A 2 mm padding on each side makes colPadding about 11.34, so a column 100 wide
				// wraps its text at about 88.66.
				final double mmToUnits = (72.0 / 25.4);
				final int padding = 2;
				final float colPadding = (float) (2 * padding * mmToUnits);

				Element tableCell = doc.createElement("tablecell");
				// This is the default alignment; the text branch below may overwrite it with right
				// for number columns.
				tableCell.setAttribute("align", "left");
				tableCell.setAttribute("col", Integer.toString(1 + col - columnOffset));
				tableRow.appendChild(tableCell);
				Object o = table.getValueAt(row, col);
				if (o instanceof HtmlString) {
					// HTML strings are shown as raw lines in Courier 10, each line cut to the
					// column width rather than wrapped.
					appendPreformattedText(tableCell, doc, o.toString(), new Font("Courier", 0, 10), "Courier", 10, colModelWidth - colPadding);
				}
				else if (o instanceof Icon) {
					appendIcon(doc, tableCell, table, (Icon) o, iconMap);
				}
				else if (o instanceof TableCellSvgPrintable) {

					// The renderer is chosen by the value's class through getDefaultRenderer,
					// unlike the final branch, which asks getCellRenderer for this row and column.
					TableCellRenderer renderer = table.getDefaultRenderer(o.getClass());
					Component comp = table.prepareRenderer(renderer, row, col);

					int width = colModelWidth - 10;
					int height = table.getRowHeight(row);
					comp.setBounds(0, 0, width, height);

					// The SVG graphics builds its elements using doc as the factory. Drawing is
					// clipped to the cell and cleared to white before the component paints.
					SVGGraphics2D g = new SVGGraphics2D(doc);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g.clip(new Rectangle(0, 0, width, height));
					g.setBackground(Color.WHITE);
					g.clearRect(0, 0, width, height);

					// FIXME not sure why we need to set this manually here
					comp.setBackground(Color.WHITE);
					comp.paint(g);

					// The SVG is sized 10 units narrower than the column and as tall as the row.
					Element imageElement = createGraphicsSvgElement(doc, g, width, height);
					tableCell.appendChild(imageElement);
				}
				else if (o instanceof RnaSecondaryStructure) {
					TableCellRenderer renderer = table.getDefaultRenderer(o.getClass());
					Component comp = table.prepareRenderer(renderer, row, col);

					// The image is rasterised with a 4-unit margin. A column width or row height
					// of 4 or less gives a non-positive size, which BufferedImage rejects.
					int width = colModelWidth - 4;
					int height = table.getRowHeight(row) - 4;
					comp.setBounds(0, 0, width, height);
					BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

					// ... Render the component into the image.
					Graphics2D g = (Graphics2D) bi.getGraphics();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g.clip(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
					g.setBackground(Color.WHITE);
					g.clearRect(0, 0, width, height);

					// FIXME not sure why we need to set this manually here
					comp.setBackground(Color.WHITE);

					comp.paint(g);

					Element imageElement = doc.createElement("image");
					tableCell.appendChild(imageElement);
					// Each such cell is encoded on its own; there is no cache like the one used
					// for icons.
					imageElement.setAttribute("image", "data:image/png;base64," + binaryToBase64(bi));
					imageElement.setAttribute("width", "" + width);
					imageElement.setAttribute("height", "" + height);
				}
				else if (o instanceof Feature) {
					Feature feature = (Feature) o;
					// A feature prints only its region's user string, wrapped like other text.
					String text = feature.getRegion().toUserString();
					appendText(doc, tableCell, colModelWidth - colPadding, text);
					tableCell.setAttribute("align", "left");
				}
				else {
					TableCellRenderer renderer = table.getCellRenderer(row, col);
					Component rendererComponent = table.prepareRenderer(renderer, row, col);

					// When a label renderer has an icon, only the icon is printed and the label's
					// text is dropped.
					if (rendererComponent instanceof JLabel && ((JLabel) rendererComponent).getIcon() != null) {
						appendIcon(doc, tableCell, table, ((JLabel) rendererComponent).getIcon(), iconMap);
					}
					else {
						String text = null;
						if (rendererComponent instanceof JLabel) {
							text = ((JLabel) rendererComponent).getText();
						}
						else if (rendererComponent instanceof JCheckBox) {
							text = String.valueOf(((JCheckBox) rendererComponent).isSelected());
						}
						else if (rendererComponent instanceof JEditorPane) {
							text = String.valueOf(((JEditorPane) rendererComponent).getText());
						}
						// Null label text and unhandled component types both end up as an empty
						// cell. Non-null text has its HTML markup stripped.
						if (text == null) {
							text = "";
						}
						else {
							text = StringTools.removeHtml(text);
						}

						appendText(doc, tableCell, colModelWidth - colPadding, text);
						if (rightAligned[col - columnOffset]) {
							tableCell.setAttribute("align", "right");
						}
						else {
							tableCell.setAttribute("align", "left");
						}

					}
				}
			}
		}
	}

	/**
	 * Strips HTML again, then writes one pretext line per wrapped line. wrapPositions holds the
	 * end offset of each line, the last being the text length, so consecutive substrings cover the
	 * whole text. For example, positions 6 and 10 on "alpha beta" give "alpha " and "beta".
	 */
	private static void appendText(Document doc, Element tableCell, float columnWidth, String text) {
		text = StringTools.removeHtml(text);
		List<Integer> wrapPositions = PrinterHelper.getWrapPositions(text, columnWidth, PrinterHelper.TABLE_CELL_FONT);
		// The list is empty only for empty text, which is then written as a single empty line.
		if (wrapPositions.isEmpty()) {
			PrinterHelper.appendPreformattedTextLine(tableCell, doc, text, TABLE_CELL_FAMILY, TABLE_CELL_SIZE);
		}
		else {
			int startPos = 0;
			Iterator<Integer> iter = wrapPositions.iterator();
			while (iter.hasNext()) {
				int endPos = iter.next().intValue();
				String ss = text.substring(startPos, endPos);
				PrinterHelper.appendPreformattedTextLine(tableCell, doc, ss, TABLE_CELL_FAMILY, TABLE_CELL_SIZE);
				startPos = endPos;
			}
		}
	}

	private static void appendIcon(Document doc, Element tableCell, JTable table, Icon icon, Map<Integer, String> iconMap) {
		// The icon is first drawn at its natural size with the table as the component. It is then
		// wrapped as an ImageIcon and encoded through the 16 by 16 Icon overload.
		BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		icon.paintIcon(table, bi.getGraphics(), 0, 0);
		ImageIcon imageIcon = new ImageIcon(bi);
		// The key is the hash code of the freshly made ImageIcon; a hit reuses the text encoded
		// earlier.
		String value = iconMap.get(imageIcon.hashCode());
		if (value == null) {
			value = binaryToBase64(imageIcon);
			iconMap.put(imageIcon.hashCode(), value);
		}

		Element iconElement = doc.createElement("icon");
		tableCell.appendChild(iconElement);
		iconElement.setAttribute("image", "data:image/png;base64," + value);
	}

	/**
	 * Records the measurer's position after each layout as that line's end offset. Empty text
	 * returns an immutable empty list before any measurer is built, since adding a font attribute
	 * to a zero-length AttributedString throws.
	 */
	static List<Integer> getWrapPositions(String value, float wrappingWidth, Font font) {
		if (value.length() == 0) {
			return Collections.emptyList();
		}
		List<Integer> result = new ArrayList<Integer>();
		LineBreakMeasurer measurer = getLineBreakMeasurer(value, font);
		while (true) {
			// nextLayout returns null once the whole text has been consumed. A word wider than
			// wrappingWidth is split inside the word.
			TextLayout layout = measurer.nextLayout(wrappingWidth);
			if (layout == null) {
				break;
			}
			result.add(measurer.getPosition());
		}
		return result;
	}

	private static LineBreakMeasurer getLineBreakMeasurer(String string, Font line1Font) {
		AttributedString as = new AttributedString(string);
		as.addAttribute(TextAttribute.FONT, line1Font);
		AttributedCharacterIterator styledText = as.getIterator();
		// Uses the identity transform, with anti-aliasing and fractional metrics on.
		FontRenderContext frc = new FontRenderContext(null, true, true);
		return new LineBreakMeasurer(styledText, BreakIterator.getWordInstance(), frc);
	}

	/**
	 * Appends each line of s, truncated to fit into truncateWidth.
	 */
	private static void appendPreformattedText(Element parent, Document doc, String s, Font font, String fontFamily, int fontSize, float truncateWidth) {
		String line;

		// Uses a different context from the wrapping code, with anti-aliasing and fractional
		// metrics off.
		FontRenderContext frc = new FontRenderContext(null, false, false);
		double charWidth = font.getStringBounds("X", frc).getWidth();// this is supposed to work for monospaced fonts ...
		// The character count is the width divided by the width of one "X". For example, if "X"
		// measures 6 units, a width of 88.66 keeps 14 characters per line.
		int truncatePos = (int) (truncateWidth / charWidth);

		// split drops trailing empty strings, so trailing newlines add no empty lines.
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; i++) {
			line = lines[i].substring(0, Math.min(lines[i].length(), truncatePos));
			appendPreformattedTextLine(parent, doc, line, fontFamily, fontSize);
		}
	}

	private static Element createGraphicsSvgElement(Document doc, SVGGraphics2D svgGraphics, int width, int height) {
		Element graphics = doc.createElement("graphics-svg");

		// copy the SVG tree into the target document
		final Element rootElement = svgGraphics.getRoot();
		boolean deep = true;
		// A deep import copies the whole SVG subtree into doc. The copy's root then gets the xlink
		// prefix and a pixel size matching the cleared clip area.
		final Element svg = (Element) doc.importNode(rootElement, deep);
		svg.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		svg.setAttribute("width", width + "px");
		svg.setAttribute("height", height + "px");
		graphics.appendChild(svg);

		return graphics;

	}

}
