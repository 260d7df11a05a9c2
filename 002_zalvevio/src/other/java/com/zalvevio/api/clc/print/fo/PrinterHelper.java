/*
 * Converts Swing tables and images into elements of a DOM document for the print layout: a table
 * becomes one or more table elements, and its cells become wrapped pretext lines, inline icons,
 * PNG images or embedded SVG. The public append methods split a table by column width into
 * page-sized slices. The private append then walks each slice row by row and picks an output form
 * from the cell value's type or from its renderer component. Text wrapping is measured with a
 * LineBreakMeasurer in a fixed 10 point Helvetica font. Images are turned into base64 PNG strings
 * through a chain of piped streams and helper threads.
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
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
			"PrinterHelper");

	/**
	 * The same font is used to measure wrap points and, by family and size, to tag every wrapped
	 * table-cell line, so measurement and output stay in step.
	 */
	private static final String TABLE_CELL_FAMILY = "Helvetica";
	private static final int TABLE_CELL_SIZE = 10;
	private static final Font TABLE_CELL_FONT = new Font(TABLE_CELL_FAMILY,
			Font.PLAIN, TABLE_CELL_SIZE);

	/**
	 * 
	 * @param icon
	 * @return base64 version of the icon
	 */
	public static String binaryToBase64(ImageIcon icon) {
		// Draws the icon into a fixed 16 by 16 transparent image and then encodes that image, so a
		// larger icon is cropped to its top-left corner and a smaller one keeps transparent
		// margins.
		BufferedImage img = new BufferedImage(16, 16,
				BufferedImage.TYPE_4BYTE_ABGR);
		img.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		return binaryToBase64(img);
	}

	/**
	 * 
	 * @param img
	 * @return base64 version of the img, the string does NOT have "data:..."
	 *         inside
	 */
	static String binaryToBase64(final BufferedImage img) {
		// the PNG bytes are piped through a Base64 encoder and collected by a
		// reader thread
		PipedInputStream pipeIn = new PipedInputStream();
		// Data flows in three stages: a writer thread copies the PNG bytes into pipeIn, this
		// thread reads them in 100-byte chunks and pushes them through the Base64 encoder into
		// pipeOut, and the reader thread drains pipeInStr into sb. Each end of a pipe runs on its
		// own thread because a piped stream blocks once its buffer fills and nobody reads the
		// other end.
		final ByteArrayOutputStream pngBytes;
		final PipedOutputStream rawPipeOut;
		PipedOutputStream pipeOut = null;

		// StringBuffer is shared with the reader thread; its contents are read only after the join
		// below.
		final StringBuffer sb = new StringBuffer();
		PipedInputStream pipeInStr = new PipedInputStream();
		Thread reader = getBase64Reader(pipeInStr, sb);

		Base64EncoderStream b64encoded = null;
		String result = "";
		try {
			pngBytes = new ByteArrayOutputStream();

			// The whole image is transcoded to PNG in memory first, so the pipes only move bytes
			// that are already finished.
			new PNGTranscoder().writeImage(img, new TranscoderOutput(pngBytes));
			rawPipeOut = new PipedOutputStream(pipeIn);

			Thread pngDataWriter = new Thread(new Runnable() {
				public void run() {
					try {
						// Closing rawPipeOut after the copy is what makes pipeIn.read return -1
						// and ends the loop below.
						pngBytes.writeTo(rawPipeOut);
						pngBytes.close();
						rawPipeOut.close();
					} catch (IOException e) {
						LOGGER.error("", e);
					}
				}
			});
			pngDataWriter.start();
			pipeOut = new PipedOutputStream(pipeInStr);
			b64encoded = new Base64EncoderStream(pipeOut);

			int read;
			byte[] buf = new byte[100];

			// The reader must be running before encoded bytes are written, otherwise writes to
			// pipeOut would block once that pipe's buffer fills.
			reader.start();
			while ((read = pipeIn.read(buf)) != -1) {
				try {
					b64encoded.write(buf, 0, read);
					// Flushing after every chunk passes encoded bytes on to the reader thread as
					// they are produced, rather than holding them in the encoder.
					b64encoded.flush();
					pipeOut.flush();
				} catch (IOException e) {
					throw e;
				}
			}
		} catch (IOException e) {
			LOGGER.error("", e);
		} catch (TranscoderException e) {
			LOGGER.error("", e);
		} finally {
			try {
				pipeIn.close();
				pipeOut.close();
				// Closing these streams ends the encoded pipe, so the reader thread's readLine
				// eventually returns null and the thread finishes.
				b64encoded.close();
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}

		try {
			// Waits for the reader so that sb holds every encoded line; each line is followed by a
			// newline, so a non-empty result ends with one. If interrupted, the empty string is
			// returned.
			reader.join();
			result = sb.toString();
		} catch (InterruptedException e) {
			LOGGER.error("", e);
		}

		return result;
	}

	private static Thread getBase64Reader(final PipedInputStream pipeInStr,
			final StringBuffer sb) {
		// Reads the Base64 text line by line and appends a newline after each line, so the line
		// breaks produced by the encoder are kept in the output.
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader str = new BufferedReader(
							new InputStreamReader(pipeInStr));
				String line = str.readLine();
				while (line != null) {
					sb.append(line);
					sb.append('\n');
					line = str.readLine();
				}

				} catch (IOException e) {
					LOGGER.error("", e);
				} finally {
					try {
						pipeInStr.close();
					} catch (IOException e) {
						LOGGER
								.error("", e);
					}
				}
			}
		});
		return reader;
	}

	/**
	 * Appends the table model as one or more table elements.
	 */
	public static void append(Element parent, Document doc, TableModel model,
			double pageWidth) {
		// Wrapping the model in a new JTable supplies default column widths and renderers, which
		// the width-based splitting and cell rendering depend on.
		PrinterHelper.append(parent, doc, new JTable(model), pageWidth);
	}

	/**
	 * 
	 * @param parent
	 * @param doc
	 * @param text
	 *            Text must not contain newline - if the text does contain
	 *            newline characters they must be removed for this method to
	 *            work.
	 * @param fontFamily
	 * @param pointSize
	 */
	public static void appendPreformattedTextLine(Element parent,
			Document doc, String text, String fontFamily, int pointSize) {
		// Each call adds exactly one pretext child, so callers that wrap text add one element per
		// visual line; the size is written in points, for example 10 becomes "10pt".
		Element pretext = doc.createElement("pretext");
		parent.appendChild(pretext);
		pretext.setAttribute("fontSize", pointSize + "pt");
		pretext.setAttribute("fontFamily", fontFamily);
		pretext.appendChild(doc.createTextNode(text));
	}

	public static void append(Element parent, Document doc, JTable table,
			double pageWidth) {
		// split the table into several tables if it is wider than the page width
		int start = 0;
		// Columns are summed left to right; when the next column would push the sum past
		// pageWidth, the columns gathered so far are emitted as one table with a page break after
		// it. Example: widths 200, 200, 200 on a page 500 wide give one table of columns 0 and 1
		// (width 400, page break) and one table of column 2 (width 200).
		int width = 0;
		for (int i = 0; i < table.getColumnCount(); i++) {
			int colWidth = table.getColumnModel().getColumn(i).getWidth();
			// The i != start guard keeps at least one column per slice, so a single column wider
			// than the page is emitted on its own instead of as an empty table.
			if (i != start && width + colWidth > (double) pageWidth) {
				PrinterHelper.append(parent, doc, table, start, i - start,
						width, pageWidth, true);
				start = i;
				width = colWidth;
			} else {
				width += colWidth;
			}
		}
		// The last slice gets no forced page break; this check is false only for a table with no
		// columns, which then emits nothing.
		if (start < table.getColumnCount()) {
			PrinterHelper.append(parent, doc, table, start, table
					.getColumnCount()
					- start, width, pageWidth, false);
		}
	}

	private static void append(Element parent, Document doc, JTable table,
			int start, int count, int width, double pageWidth,
			boolean pageBreak) {
		// A slice with no rows produces no element at all, not even a header row.
		if (table.getRowCount() == 0) {
			return;
		}

		Element tableElement = doc.createElement("table");
		tableElement.setAttribute("width", Integer.toString(width) + "pt");
		tableElement.setAttribute("breakAfter", pageBreak ? "page" : "auto");
		parent.appendChild(tableElement);
		for (int i = start; i < start + count; i++) {
			Element col = doc.createElement("tablecolumn");
			// Column numbers restart at 1 within each slice, so header and body cells refer to
			// positions in this table, not in the source JTable.
			col.setAttribute("colnumber", Integer.toString(i + 1 - start));
			int colwidth = table.getColumnModel().getColumn(i).getWidth();
			col.setAttribute("colwidth", Integer.toString(colwidth));
			tableElement.appendChild(col);
		}

		Element headerRow = doc.createElement("headerrow");
		tableElement.appendChild(headerRow);
		for (int i = start; i < start + count; i++) {
			if (table.getColumnName(i) != "") {
				Element header = doc.createElement("headercell");
				header.setAttribute("col", Integer.toString(i + 1 - start));
				headerRow.appendChild(header);
				Text text = doc
						.createTextNode(table.getColumnName(i));
				header.appendChild(text);
			}
		}

		// Icon base64 strings are cached for this slice only, keyed by the hash code of the
		// converted icon image.
		Map<Integer, String> icons = new HashMap<Integer, String>();

		// Alignment is decided once per column and is applied only to plain text cells in the
		// renderer branch at the end.
		boolean[] rightAligned = new boolean[count];
		for (int column = start; column < start + count; ++column) {
			boolean isNumberColumn = TableUtilBase.isNumberColumn(column, table);
			rightAligned[column - start] = isNumberColumn;
		}

		for (int i = 0; i < table.getRowCount(); i++) {
			Element tablerow = doc.createElement("tablerow");
			tablerow.setAttribute("row", Integer.toString(i));
			tableElement.appendChild(tablerow);
			for (int j = start; j < start + count; j++) {
				int colwidth = table.getColumnModel().getColumn(j).getWidth();
				// default padding is 2 * 2 mm
				// Default unit is pt (points), a mm is 2.834645669 pt
				float padding = (float) (2 * 2 * 2.834645669291339);
				Element cell = doc.createElement("tablecell");
				cell.setAttribute("align", "left");
				cell.setAttribute("col", Integer.toString(j + 1 - start));
				tablerow.appendChild(cell);
				// The branch is chosen by the runtime type of the cell value, checked in this
				// order; any other value falls through to its cell renderer component.
				Object obj = table.getValueAt(i, j);
				// HTML strings are printed line by line in 10 point Courier and cut, not wrapped,
				// to the column width minus padding.
				if (obj instanceof HtmlString) {
					Font f = new Font("Courier", Font.PLAIN, 10);
					appendPreformattedText(cell, doc, obj.toString(), f,
							"Courier", 10, colwidth - padding);
				} else if (obj instanceof Icon) {
					appendIcon(doc, cell, table, (Icon) obj, icons);
				} else if (obj instanceof TableCellSvgPrintable) {
					// The default renderer for the value's class paints into an SVG graphics
					// context bound to doc, so the output stays vector. The drawing area is the
					// column width minus 10 by the row's height.
					TableCellRenderer renderer = table
							.getDefaultRenderer(obj.getClass());
					Component component = table.prepareRenderer(renderer, i, j);
					int cellPadding = 10;
					int width1 = colwidth - cellPadding;
					int height = table.getRowHeight(i);
					component.setBounds(0, 0, width1, height);
					SVGGraphics2D graphics = new SVGGraphics2D(doc);
					graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					graphics.setRenderingHint(
							RenderingHints.KEY_TEXT_ANTIALIASING,
							RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
							RenderingHints.VALUE_RENDER_QUALITY);
					graphics.clip(new Rectangle(0, 0, width1,
							height));
					// Clearing to white gives the drawing an opaque background before the
					// component paints over it.
					graphics.setBackground(Color.WHITE);
					graphics
							.clearRect(
									0,
									0, width1,
									height);
					component.setBackground(Color.WHITE);
					component.paint(graphics);
					Element svg = createGraphicsSvgElement(doc, graphics,
							width1, height);
					cell.appendChild(svg);
				} else if (obj instanceof RnaSecondaryStructure) {
					// RNA structures are rasterised instead: the renderer paints into an ARGB
					// image 4 smaller than the cell in each direction, and that image is embedded
					// as a base64 PNG.
					TableCellRenderer renderer = table
							.getDefaultRenderer(obj.getClass());
					Component component = table.prepareRenderer(renderer, i, j);
					int width1 = colwidth - 4;
					int height = table.getRowHeight(i) - 4;
					component.setBounds(0, 0, width1, height);

					BufferedImage image = new BufferedImage(width1, height,
							BufferedImage.TYPE_4BYTE_ABGR);
					Graphics2D graphics = (Graphics2D) image.getGraphics();
					graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					graphics.setRenderingHint(
							RenderingHints.KEY_TEXT_ANTIALIASING,
							RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
							RenderingHints.VALUE_RENDER_QUALITY);
					graphics.clip(new Rectangle(0, 0,
							image.getWidth(), image.getHeight()));
					graphics.setBackground(Color.WHITE);
					graphics
							.clearRect(
									0,
									0, width1,
									height);
					component.setBackground(Color.WHITE);
					component.paint(graphics);

					// data:image/png;base64,iVBORw0KGgo...
					Element pngElement = doc.createElement("image");
					cell.appendChild(pngElement);
					pngElement.setAttribute("image", "data:image/png;base64,"
							+ binaryToBase64(image));
					pngElement.setAttribute("width", "" + width1);
					pngElement.setAttribute("height", "" + height);

				} else if (obj instanceof Feature) {
					// Features print only their region as user text, wrapped like other text
					// cells.
					Feature feature = (Feature) obj;
					String text = feature.getRegion().toUserString();
					appendText(doc, cell, colwidth - padding, text);
					cell.setAttribute("align", "left");
				} else {
					// Uses the renderer for this exact cell, so per-cell renderers and their
					// formatting apply; a label that carries an icon prints only the icon.
					TableCellRenderer renderer = table.getCellRenderer(i, j);
					Component component = table.prepareRenderer(renderer, i, j);
					if (component instanceof JLabel
							&& ((JLabel) component).getIcon() != null) {
						appendIcon(doc, cell, table, ((JLabel) component)
								.getIcon(), icons);
					} else {
						String text = null;
						if (component instanceof JLabel) {
							text = ((JLabel) component).getText();
						} else if (component instanceof JCheckBox) {
							// Check boxes print as the text true or false.
							text = String.valueOf(((JCheckBox) component)
									.isSelected());
						} else if (component instanceof JEditorPane) {
							text = String.valueOf(((JEditorPane) component)
									.getText());
						}
						// Components other than the three handled here give an empty text cell.
						if (text == null) {
							text = "";
						} else {
							text = StringTools.removeHtml(text);
						}
						appendText(doc, cell, colwidth - padding, text);
						if (rightAligned[j - start]) {
							cell.setAttribute("align", "right");
						} else {
							cell.setAttribute("align", "left");
						}
					}

				}
			}
		}
	}

	/**
	 * Splits the text at the measured wrap positions and writes each piece as its own pretext
	 * line. Because the last position equals the text length, the pieces cover the whole text.
	 * Empty text yields one empty line.
	 */
	private static void appendText(Document doc, Element cell, float colwidth,
			String text) {
		// pretext objects must never contain newline characters
		text = StringTools.removeHtml(text);

		List<Integer> wrapPositions = getWrapPositions(text, colwidth,
				TABLE_CELL_FONT);

		if (wrapPositions.isEmpty()) {
			appendPreformattedTextLine(cell, doc, text, TABLE_CELL_FAMILY,
					TABLE_CELL_SIZE);
		} else {
			int start = 0;
			for (int wrapPosition : wrapPositions) {
				appendPreformattedTextLine(cell, doc, text.substring(start,
						wrapPosition), TABLE_CELL_FAMILY, TABLE_CELL_SIZE);
				start = wrapPosition;
			}
		}
	}

	private static void appendIcon(Document doc, Element cell, JTable table,
			Icon icon, Map<Integer, String> iconCache) {

		// Render the icon onto an ImageIcon as this object can compute a good
		// hashcode
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon
				.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		// The icon paints onto a new transparent image of its own size, with the table as the
		// component passed to paintIcon.
		icon.paintIcon(table, img.getGraphics(), 0, 0);
		final ImageIcon converted = new ImageIcon(img);

		String base64 = iconCache.get(new Integer(converted.hashCode()));
		if (base64 == null) {
			base64 = binaryToBase64(converted);
			iconCache.put(converted.hashCode(), base64);
		}

		Element iconElement = doc.createElement("icon");
		cell.appendChild(iconElement);

		// data:image/png;base64,iVBORw0KGgo...
		iconElement.setAttribute("image", "data:image/png;base64," + base64);
	}

	/**
	 * Each entry is the character offset just past one line that fits in wrapWidth points,
	 * breaking at word boundaries, so the list increases and its last entry is text.length().
	 * Empty text returns an immutable empty list.
	 */
	static List<Integer> getWrapPositions(String text, float wrapWidth,
			Font font) {
		if (text.length() == 0) {
			return Collections.emptyList();
		}
		List<Integer> wrapPositions = new ArrayList<Integer>();
		LineBreakMeasurer lineBreakMeasurer = getLineBreakMeasurer(text, font);
		TextLayout layout = lineBreakMeasurer.nextLayout(wrapWidth);

		while (layout != null) {
			wrapPositions.add(Integer.valueOf(lineBreakMeasurer.getPosition()));
			layout = lineBreakMeasurer.nextLayout(wrapWidth);
		}
		return wrapPositions;
	}

	private static LineBreakMeasurer getLineBreakMeasurer(String text,
			Font font) {
		AttributedString line = new AttributedString(text);
		line.addAttribute(TextAttribute.FONT, font);
		AttributedCharacterIterator aci = line.getIterator();
		// A null transform means identity, with anti-aliasing and fractional metrics on, so widths
		// are measured in points at the font's nominal size.
		FontRenderContext densityFrc = new FontRenderContext(null, true,
				true);
		LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(aci,
				BreakIterator.getWordInstance(), densityFrc);
		return lineBreakMeasurer;
	}

	private static void appendPreformattedText(Element cell, Document doc,
			String text, Font f, String fontFamily, int pointSize, float width) {
		// Uses the width of X as the width of every character, which suits a monospace font. For
		// example, if X measures 6 points, a width of 88.66 allows 14 characters per line, and
		// longer lines are cut.
		double charWidth = f.getStringBounds("X",
				new FontRenderContext(null, false, false)).getWidth();
		int maxLength = (int) (width / charWidth);
		// Each newline-separated line becomes its own pretext line, since a pretext line must not
		// hold a newline.
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; ++i) {
			int length = Math.min(lines[i].length(), maxLength);
			String line = lines[i].substring(0, length);
			appendPreformattedTextLine(cell, doc, line, fontFamily, pointSize);
		}
	}

	private static Element createGraphicsSvgElement(Document doc,
			SVGGraphics2D graphics, int width, int height) {
		Element svgE = doc.createElement("graphics-svg");
		// The SVG root built by the graphics context is copied deep into doc and given an xlink
		// namespace declaration plus a pixel size that matches the drawing area. It is then
		// wrapped in a graphics-svg element.
		Element svg = (Element) doc.importNode(graphics.getRoot(), true);
		svg.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		svg.setAttribute("width", width + "px");
		svg.setAttribute("height", height + "px");
		svgE.appendChild(svg);
		return svgE;
	}
}
