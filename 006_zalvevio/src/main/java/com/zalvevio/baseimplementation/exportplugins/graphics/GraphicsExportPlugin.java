/*
 * Renders one exported object, or each object a subclass derives from it, onto a
 * NonInteractiveCanvas and writes it as a raster image, as SVG, or as EPS, PS or PDF transcoded
 * from SVG. doExport reads the format key and any named view settings from the subclass's
 * parameters, asks the subclass for a canvas per object and dispatches by format. Each path first
 * fixes a scale from the requested pixel size, capped by a pixel limit, then paints the canvas,
 * repainting at a recomputed scale until the paint reports NORMAL. Subclasses supply the accepted
 * class, the parameters and the canvas, and may override the rendered objects, dimension and
 * painting.
 */
package com.zalvevio.baseimplementation.exportplugins.graphics;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.BatikBugWorkaroundGraphics2D;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvas;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.baseimplementation.exportplugins.graphics.GraphicsExportAlgoParameters.GraphicsExportFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.ImageOutputStream;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.render.ps.EPSTranscoder;
import org.apache.fop.render.ps.PSTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public abstract class GraphicsExportPlugin extends ExportPlugin {

  @Override
  public final boolean canExport(Class<?>[] classes) {
    // Only a selection of exactly one class is accepted; null, empty or multi-class selections
    // return false before the subclass's single-class check is reached.
    if (classes == null || classes.length != 1) {
      return false;
    }
    return canExport(classes[0]);
  }

  @Override
  public Optional<String> getHelpID() {
    return Optional.of("Graphics_export");
  }

  protected ClcFileFilter createFileFilter() {
    // Extensions are taken in enum declaration order, so a format's position in the filter equals
    // its ordinal, which getExportFileExtensionIndex relies on.
    List<String> extensions = Arrays.stream(GraphicsExportFormat.values()).map(GraphicsExportFormat::getDefaultFileExtension).collect(Collectors.toList());
    // The description is the plugin name followed by the dotted extensions joined with slashes,
    // e.g. two formats with extensions a and b give "Name (.a/.b)".
    String exportDescription = getName() + " (" + extensions.stream().map(e -> "." + e).collect(Collectors.joining("/")) + ")";
    return new ClcFileFilter(extensions.toArray(String[]::new), exportDescription);
  }

  @Override
  public int getExportFileExtensionIndex() {
    // Maps the chosen format key back to its enum constant; its ordinal indexes the extension
    // array built in createFileFilter.
    return GraphicsExportFormat.fromName(getGraphicsExportAlgoParameters().formatKey.get()).ordinal();
  }

  @Override
  public boolean doExport(ClcObject[] clcObjects, BufferedOutputStream stream, Map<String , Object> executionContext, Activity activity) throws IOException, PersistenceException, InterruptedException, ExportException {
    // Only one input object is allowed per call, although a subclass may expand it into several
    // rendered objects below.
    if (clcObjects.length != 1) {
      throw new IllegalStateException("Graphics export only supports exporting of a single object per execution");
    }

    // The ExportAlgoState stored under "export_algo_state" supplies status posting and the output
    // stream for each rendered object after the first.
    ExportAlgoState eas = (ExportAlgoState) executionContext.get("export_algo_state");
    if (eas == null) {
      throw new IllegalArgumentException("The required ExportAlgoState is missing from the execution context");
    }

    Optional<State> viewSettingsFromParameters = getViewSettingsFromParameters(getGraphicsExportAlgoParameters(), Optional.of(eas));
    // Without exactly one named view setting in the parameters, an empty State is passed to
    // createCanvas.
    State viewSettings = new State();
    if (viewSettingsFromParameters.isPresent()) {
      viewSettings = viewSettingsFromParameters.get();
    }

    boolean result = true;
    boolean isFirstExport = true;
    List<? extends ClcObject> renderedObjects = getRenderedObjects(clcObjects[0]);
    for (ClcObject clcObject : renderedObjects) {
      final BufferedOutputStream exportOutputStream;
      // The first rendered object goes to the stream handed in; each further one is written to a
      // stream fetched from the ExportAlgoState.
      if (isFirstExport) {
        exportOutputStream = stream;
        isFirstExport = false;
      }
      else {
        exportOutputStream = eas.getOutputStream();
      }

      // The canvas is built at unit scale; sizing to the requested pixels happens later in
      // getImageScaledDimension.
      NonInteractiveCanvas canvas = createCanvas(clcObject, viewSettings, 1d, 1d, eas);
      // The format is read from the parameters again for each rendered object.
      GraphicsExportFormat graphicsFormat = GraphicsExportFormat.fromName(getGraphicsExportAlgoParameters().formatKey.get());
      try {
        switch (graphicsFormat) {
          case PNG:
          case JPG:
          case TIF: {
            // The export call stands before "&& result" so every rendered object is still written
            // after an earlier one returned false; the overall result is false if any did.
            result = exportRasterFormat(canvas, graphicsFormat.getName(), exportOutputStream, activity) && result;
            break;
          }
          case SVG: {
            // SVG export is implemented with batik
            result = exportSvg(canvas, exportOutputStream, activity) && result;
            break;
          }
          case EPS:
          case PS:
          case PDF: {
            // formats based on SVG uses batik as well
            result = exportSvgBasedFormat(canvas, graphicsFormat, exportOutputStream, activity) && result;
            break;
          }
          default:
            throw new IllegalStateException("Attempting graphics export with unsupported format");
        }
      }
      catch (TranscoderException e) {
        // Transcoder failures from the EPS/PS/PDF path are rethrown as ExportException, and the
        // finally block still cleans up the canvas.
        throw new ExportException(e);
      }
      finally {
        canvas.cleanup();
      }
    }

    return result;
  }

  protected abstract boolean canExport(Class<?> clazz);

  /**
   * Treats the view-settings State as a map from one setting name to its settings: only when it
   * holds exactly one key is the child under that key returned, with a status message posted if an
   * ExportAlgoState is given; zero or several keys give empty.
   */
  protected static final Optional<State> getViewSettingsFromParameters(GraphicsExportAlgoParameters parameters, Optional<ExportAlgoState> exportAlgoState) {
    State viewSettingsName = parameters.getViewSettings();
    if (viewSettingsName != null && viewSettingsName.keySet().size() == 1) {
      String name = viewSettingsName.keySet().iterator().next();
      exportAlgoState
        .ifPresent(
          state -> state.postStatus(String.format("Graphics exported with named settings [%s]", name))
        );
      return Optional.of(viewSettingsName.getChild(name));
    }
    return Optional.empty();
  }

  /**
   * Chooses the largest uniform scale that fits the rendered size inside the requested width and
   * height, then shrinks it if the image would reach BUFFERED_IMAGE_LIMIT_PIXELS. E.g. a 400x400
   * canvas with 800x600 requested gives scale min(2, 1.5) = 1.5 and a 600x600 image; a
   * 100000x100000 canvas at scale 1 has area 1e10, so scale is multiplied by sqrt(715827881 /
   * 1e10), about 0.2675, giving roughly 26754 pixels per side.
   */
  private ScaledDimension getImageScaledDimension(NonInteractiveCanvas canvas) {
    int requestedHeight = getGraphicsExportAlgoParameters().getHeightInPixels();
    int requestedWidth = getGraphicsExportAlgoParameters().getWidthInPixels();

    Dimension renderedDimension = getRenderedDimension(canvas);
    double scale = Math.min(requestedWidth / renderedDimension.getWidth(), requestedHeight / renderedDimension.getHeight());

    // The scaled area is computed in double, as the pixel count could exceed the integer range
    double messedUpArea = renderedDimension.getWidth() * renderedDimension.getHeight() * scale * scale;

    if (messedUpArea >= BUFFERED_IMAGE_LIMIT_PIXELS) {
      // Down scale even more
      double bufferedImageSafeRescalingFactor = Math.sqrt(BUFFERED_IMAGE_LIMIT_PIXELS / messedUpArea);
      scale *= bufferedImageSafeRescalingFactor;
    }

    return new ScaledDimension(renderedDimension, scale);
  }

  /**
   * Paints into a white 3-byte BGR image and writes it with the first ImageIO writer for the
   * format name; returns false without writing when no writer exists, true after a completed
   * write.
   */
  private boolean exportRasterFormat(NonInteractiveCanvas canvas, String format, BufferedOutputStream stream, Activity activity) throws IOException {
    ScaledDimension scaledDimension = getImageScaledDimension(canvas);
    BufferedImage bufferedImage = new BufferedImage(scaledDimension.dimension.width, scaledDimension.dimension.height, BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D g2d = getBufferedImageGraphicsContext(bufferedImage, scaledDimension);
    try {
      DrawingResult drawingResult = renderCanvas(g2d, canvas);
      // Any result other than NORMAL discards the image and context and repaints into a fresh
      // image whose size is recomputed from the canvas's current width and height.
      while (drawingResult != DrawingResult.NORMAL) {
        g2d.dispose();
        bufferedImage = null;
        scaledDimension = getImageScaledDimension(canvas);
        bufferedImage = new BufferedImage(scaledDimension.dimension.width, scaledDimension.dimension.height, BufferedImage.TYPE_3BYTE_BGR);
        g2d = getBufferedImageGraphicsContext(bufferedImage, scaledDimension);

        drawingResult = renderCanvas(g2d, canvas);
      }
    }
    finally {
      // Disposes whichever context is current when painting ends or throws.
      g2d.dispose();
    }

    /*
    Get a image writer for the desired format
    */
    ImageTypeSpecifier imageTypeSpecifier = ImageTypeSpecifier.createFromRenderedImage(bufferedImage);
    // The writer must accept both the format name and this image's type; only the first match is
    // used.
    Iterator<ImageWriter> iter = ImageIO.getImageWriters(imageTypeSpecifier, format);
    final ImageWriter writer;
    if (iter.hasNext()) {
      writer = iter.next();
    }
    else {
      writer = null;
    }

    if (writer == null) {
      // We did not have an image writer for the desired format available
      return false;
    }

    try (ImageOutputStream ioStream = ImageIO.createImageOutputStream(stream)) {
      writer.setOutput(ioStream);

      writer.addIIOWriteProgressListener(
        new IIOWriteProgressListener() {
          @Override
          public void imageComplete(ImageWriter source) {

          }

          @Override
          public void imageProgress(ImageWriter source, float percentageDone) {
            // Checked on each progress callback, so a stop request aborts the write part way;
            // percentages from 0 to 100 are mapped to the 0 to 1 progress range, e.g. 40 becomes
            // 0.4.
            if (activity.shouldStop()) {
              writer.abort();
            }
            double pct = percentageDone / 100.0;
            activity.setProgress(pct);
          }

          @Override
          public void imageStarted(ImageWriter source, int imageIndex) {

          }

          @Override
          public void thumbnailComplete(ImageWriter source) {

          }

          @Override
          public void thumbnailProgress(ImageWriter source, float percentageDone) {

          }

          @Override
          public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {

          }

          @Override
          public void writeAborted(ImageWriter source) {

          }
        }
      );

      /*
      Write to the stream
      */
      writer.write(bufferedImage);
      // Pushes buffered image bytes through to the given stream before the try block closes the
      // ImageOutputStream.
      ioStream.flush();
    }
    finally {
      // The writer is released even when writing fails.
      writer.dispose();
    }

    return true;
  }

  /**
   * Clip and white fill are applied in image pixels before scaling, so the background covers the
   * whole image; everything drawn afterwards is in canvas units multiplied by the scale.
   */
  private Graphics2D getBufferedImageGraphicsContext(BufferedImage bufferedImage, ScaledDimension scaledDimension) {
    Graphics2D g2d = bufferedImage.createGraphics();
    g2d.setClip(new Rectangle2D.Double(0, 0, scaledDimension.dimension.width, scaledDimension.dimension.height));
    g2d.setColor(Color.WHITE);
    g2d.fill(new Rectangle2D.Double(0, 0, scaledDimension.dimension.width, scaledDimension.dimension.height));
    g2d.scale(scaledDimension.scale, scaledDimension.scale);

    return g2d;
  }

  /**
   * Closing the OutputStreamWriter at the end of the try block also closes the stream passed in;
   * returns true whenever no exception is thrown.
   */
  private boolean exportSvg(NonInteractiveCanvas canvas, BufferedOutputStream stream, Activity activity) throws IOException {
    SVGGraphics2D g2d = createSvg(canvas, activity);
    try (Writer out = new OutputStreamWriter(stream, "UTF-8")) {
      g2d.stream(out);
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Unexpected error. UFT-8 encoding must be supported encoding");
    }
    finally {
      g2d.dispose();
    }
    return true;
  }

  /**
   * The SVG is produced on a separate thread writing into one end of a pipe while this thread
   * transcodes from the other end into the output stream.
   */
  private boolean exportSvgBasedFormat(NonInteractiveCanvas canvas, GraphicsExportFormat graphicsFormat, BufferedOutputStream stream, Activity activity) throws IOException, TranscoderException {
    SVGGraphics2D g2d = createSvg(canvas, activity);
    // Stream the SVG through a PipedOutputStream/PipedInputStream pair to avoid holding the whole SVG document in memory.
    try (PipedInputStream in = new PipedInputStream(); PipedOutputStream out = new PipedOutputStream(in); Writer outWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"))) {
      // The writer thread must close outWriter after streaming the SVG; that ends the piped input
      // and lets transcode finish reading.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            g2d.stream(outWriter);
            try {
              outWriter.close();
            }
            catch (IOException e) {
            }
          }
          catch (SVGGraphics2DIOException e) {
          }
        }
      }).start();
      // EPS and PS get width and height hints from the SVG canvas size; PDF is transcoded without
      // them.
      Transcoder transcoder = null;
      // Pick implementation of transcoder
      switch (graphicsFormat) {
        case EPS: {
          transcoder = new EPSTranscoder();
          setTranscoderHints(transcoder, g2d);
          break;
        }
        case PS: {
          transcoder = new PSTranscoder();
          setTranscoderHints(transcoder, g2d);
          break;
        }
        case PDF: {
          transcoder = new PDFTranscoder();
          break;
        }
        default: {
          // Only EPS, PS and PDF reach this method from doExport.
          throw new IllegalStateException(String.format("The graphics format [%s] is not supported for SVG based export", graphicsFormat.getName()));
        }
      }
      // Associate the source SVG image with the transcoder
      TranscoderInput input = new TranscoderInput(in);

      // Associate the output stream with the transcoder
      TranscoderOutput output = new TranscoderOutput(stream);

      // Perform the transcoding
      transcoder.transcode(input, output);
    }
    return true;
  }

  /**
   * Builds an SVG DOM document and paints the canvas into a Batik graphics context on it, retrying
   * like the raster path with a freshly sized context on the same document until the paint reports
   * NORMAL; the returned context is left for the caller to dispose.
   */
  private SVGGraphics2D createSvg(NonInteractiveCanvas canvas, Activity activity) {

    DOMImplementation dom = SVGDOMImplementation.getDOMImplementation();
    Document document = dom.createDocument("http://www.w3.org/2000/svg", "svg", null);

    ScaledDimension scaledDimension = getImageScaledDimension(canvas);
    BatikBugWorkaroundGraphics2D g2d = getSvgGraphicsContext(document, scaledDimension);
    DrawingResult drawingResult = renderCanvas(g2d, canvas);
    while (drawingResult != DrawingResult.NORMAL) {
      g2d.dispose();
      scaledDimension = getImageScaledDimension(canvas);
      g2d = getSvgGraphicsContext(document, scaledDimension);
      drawingResult = renderCanvas(g2d, canvas);
    }
    return g2d;
  }

  // 715 Mpixels is marginally lower than Integer.MAX_VALUE / 3.
  // The division by 3 is to account for the 3 rgb-bytes.
  // This type representation appear hardcoded.
  private static final int BUFFERED_IMAGE_LIMIT_PIXELS = 715_827_881;

  /**
   * Pairs a scale with the pixel size it yields; each side is truncated to an int and held at no
   * less than 1, e.g. scale 1.5 on a width of 333 gives 499, and scale 0.001 on 500 gives 1.
   */
  private static class ScaledDimension {

    public final Dimension dimension;
    public final double scale;

    public ScaledDimension(Dimension renderedDimension, double scale) {
      this.dimension = new Dimension((int) Math.max(1d, scale * renderedDimension.width), (int) Math.max(1d, scale * renderedDimension.height));
      this.scale = scale;
    }
  }

  /**
   * Sets the SVG canvas size and clip in scaled pixels, then applies the scale so painting happens
   * in canvas units, matching the raster context but without a background fill.
   */
  private BatikBugWorkaroundGraphics2D getSvgGraphicsContext(Document document, ScaledDimension scaledDimension) {
    BatikBugWorkaroundGraphics2D g2d = new BatikBugWorkaroundGraphics2D(document);
    g2d.setSVGCanvasSize(scaledDimension.dimension);
    g2d.setClip(new Rectangle(scaledDimension.dimension));
    g2d.scale(scaledDimension.scale, scaledDimension.scale);
    return g2d;
  }

  private void setTranscoderHints(Transcoder transcoder, SVGGraphics2D svgGraphics2D) {

    /*
    Width and height hints are set from the svgGraphics2D size (rather then exporting a more "natural" size)
    */
    transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) svgGraphics2D.getSVGCanvasSize().getHeight());
    transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) svgGraphics2D.getSVGCanvasSize().getWidth());
  }

  protected Dimension getRenderedDimension(NonInteractiveCanvas canvas) {
    // Each side is held at no less than 1, which keeps the divisions in getImageScaledDimension
    // away from zero.
    return new Dimension(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()));
  }

  protected DrawingResult renderCanvas(Graphics2D g2d, NonInteractiveCanvas canvas) {
    // Anything but NORMAL from the canvas makes the raster and SVG paths repaint at a recomputed
    // size.
    return canvas.paint(g2d);
  }

  protected abstract GraphicsExportAlgoParameters getGraphicsExportAlgoParameters();

  protected List<? extends ClcObject> getRenderedObjects(ClcObject clcObject) {
    // By default the input object is the only one rendered; an override returning several makes
    // doExport write each to its own stream.
    return Collections.singletonList(clcObject);
  }

  /**
   * doExport calls this with scale 1 in both directions.
   */
  protected abstract NonInteractiveCanvas createCanvas(ClcObject clcObject, State viewSettings, double scaleX, double scaleY, ExportAlgoState eas);
}
