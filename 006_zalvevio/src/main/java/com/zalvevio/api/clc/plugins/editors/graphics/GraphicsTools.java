package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.ArrayList;
import java.util.List;

/**
  <P> Collection of tools to help drawing and manipulating images. </P>
  <P> Contains a method to get an <code>AlphabetGlyphInfo</code> for a given font, 
      fontRendererContext an symbol alphabet. </P>
   
*/
public class GraphicsTools {

  /**
     Returns an <code>AlphabetGlyphInfo</code> showing the character name of the symbols in the 
     given alphabet.
  */
  public static AlphabetGlyphInfo getCharGlyphInfo(Font font, FontRenderContext frc, Alphabet alphabet) {
    // One glyph per symbol index from 0 to sizeFull()-1, plus gap ('-') and dot ('.') glyphs.
    // offsetX is the negated centre of the logical bounds, so drawing at x + offsetX centres the
    // glyph on x. Example: logical bounds from 0 to 8 give centre 4 and offsetX -4.
    AlphabetGlyphInfo gi = new AlphabetGlyphInfo();
    int size = alphabet.sizeFull();
    gi.glyphs = new GlyphVector[size];
    gi.offsetX = new float[size];
    gi.strings = new String[size];

    // A single-char buffer is reused for every symbol. new String(ca) copies its contents, so
    // later overwrites do not change strings already stored.
    char[] ca = new char[1];
    for(byte i = 0; i < size; i++) {
      ca[0] = alphabet.getSymbol(i).getCharName();
      gi.glyphs[i] = font.createGlyphVector(frc, ca);
      gi.offsetX[i] = (float)-gi.glyphs[i].getLogicalBounds().getCenterX();
      gi.strings[i] = new String(ca);
    }
    ca[0] = '-';
    gi.gapGlyph  = font.createGlyphVector(frc, ca);
    gi.gapOffsetX = (float)-gi.gapGlyph.getLogicalBounds().getCenterX();
    gi.gapString = "" + ca[0];
    ca[0] = '.';
    gi.dotGlyph  = font.createGlyphVector(frc, ca);
    gi.dotOffsetX = (float)-gi.dotGlyph.getLogicalBounds().getCenterX();
    gi.dotString = "" + ca[0];

    // Fetch the characteristic 'y' offset
    gi.offsetY = (float)-font.getStringBounds("X", frc).getCenterY();

    // offsetY comes from the bounds of "X" and is shared by every symbol, so all symbols sit on
    // one baseline regardless of their own shapes.
    return gi;
  }

  /**
     Returns an <code>AlphabetGlyphInfo</code> showing the short name of the symbols in the 
     given alphabet.
  */
  public static AlphabetGlyphInfo getShortNameGlyphInfo(Font font, FontRenderContext frc, Alphabet alphabet) {
    // Same layout as getCharGlyphInfo, but short names may be several characters long, and offsetX
    // centres the whole name.
    AlphabetGlyphInfo gi = new AlphabetGlyphInfo();
    int size = alphabet.sizeFull();
    gi.glyphs = new GlyphVector[size];
    gi.offsetX = new float[size];
    gi.strings = new String[size];

    for(byte i = 0; i < size; i++) {
      gi.glyphs[i] = font.createGlyphVector(frc, alphabet.getSymbol(i).getShortName());
      gi.offsetX[i] = (float)-gi.glyphs[i].getLogicalBounds().getCenterX();
      gi.strings[i] = alphabet.getSymbol(i).getShortName();
    }
    gi.gapGlyph  = font.createGlyphVector(frc, "-");
    gi.gapOffsetX = (float)-gi.gapGlyph.getLogicalBounds().getCenterX();
    gi.gapString = "-";
    gi.dotGlyph  = font.createGlyphVector(frc, ".");
    gi.dotOffsetX = (float)-gi.dotGlyph.getLogicalBounds().getCenterX();
    gi.dotString = ".";

    // Fetch the characteristic 'y' offset
    gi.offsetY = (float)-font.getStringBounds("X", frc).getCenterY();

    return gi;
  }

  /**
     Returns a <code>GeneralGlyphInfo</code> showing the elements of the given array of strings as glyphs.
  */
  public static GeneralGlyphInfo getGlyphInfo(Font font, FontRenderContext frc, String[] glyphs) {
    // Null entries leave null slots at that index in every array. Unlike the alphabet variants,
    // offsetY is computed per string from its visual bounds, so each string is centred vertically
    // on its own ink.
    GeneralGlyphInfo gi = new GeneralGlyphInfo();
    int size = glyphs.length;
    gi.glyphs = new GlyphVector[size];
    gi.offsetX = new float[size];
    gi.offsetY = new float[size];
    gi.strings = new String[size];

    for(byte i = 0; i < size; i++) {
      if(glyphs[i] != null) {
        gi.glyphs[i] = font.createGlyphVector(frc, glyphs[i]);
        gi.offsetX[i] = (float)-gi.glyphs[i].getLogicalBounds().getCenterX();
        gi.offsetY[i] = (float)-gi.glyphs[i].getVisualBounds().getCenterY();
        gi.strings[i] = glyphs[i];
      }
    }
    return gi;
  }

    /**
     * An infinite width means the plain-text fallback is never truncated.
     */
    public static List<GlyphVector> htmlToGlyph(Font font, FontRenderContext frc, String string){
        return htmlToGlyph(font, frc, string, Double.POSITIVE_INFINITY);
    }

	  /**
	   * Input must be wrapped in <html>...</html> (any case) after trimming. Inside it only <b>,
	   * </b>, <i> and </i> are understood, and each run of equal style becomes one GlyphVector.
	   * Other input, or unbalanced tags, falls back to the whole original string as one plain
	   * glyph.
	   */
	  public static List<GlyphVector> htmlToGlyph(Font font, FontRenderContext frc, String string, double maxWidth) {
		  String initialString = string;
		  string = string.trim();
		  String lowerString = string.toLowerCase(); // supports case independent tags eg <HTML> vs <html>
		  int len = string.length();
		  if (lowerString.startsWith("<html>") && lowerString.endsWith("</html>")) {
			  List<GlyphVector> glyphList = new ArrayList<GlyphVector>();
			  // The offsets 6 and 7 are the lengths of "<html>" and "</html>". The shortest
			  // accepted input is "<html></html>", which leaves an empty body and returns an empty
			  // list.
			  string = string.substring(6, (len - 7));  //strip off outer <html> </html> tag
			  lowerString = string.toLowerCase(); // testing for lower case only in the remaining test
			  int ptr = 0;
			  StringBuffer sb = new StringBuffer();
			  int boldCount = 0;
			  int italicCount = 0;
			  while (true) {
				  int index = lowerString.indexOf('<', ptr);
				  if (index == -1) { // no more tags
					  // Reaching the end with a bold or italic tag still open discards all
					  // formatting.
					  if (boldCount != 0 || italicCount != 0) {
						  return getDefaultGlyphList(font, frc, initialString, maxWidth); // the final </b>, </i> etc tags are not existing
					  }
					  sb.append(string.substring(ptr));
					  formatString(glyphList, font, frc, sb, boldCount, italicCount); // time to add it
					  return glyphList;
				  }

				  sb.append(string.substring(ptr, index)); // add substring up to the start of the tag
				  if (lowerString.startsWith("b>", (index + 1))) {
					  ptr = (index + 3);
					  // A run is flushed only on the 0 to 1 transition, so nested <b><b> do not
					  // split text. The flushed text uses the style from before this tag, because
					  // the count is raised afterwards.
					  if (boldCount == 0) { // first entry of a (possibly series) of bold tags
						  formatString(glyphList, font, frc, sb, boldCount, italicCount); // time to add it
						  sb = new StringBuffer(); // new string
					  }
					  boldCount++;
				  }
				  else if (lowerString.startsWith("/b>", (index + 1))) {
					  ptr = (index + 4);
					  // The flush happens while boldCount is still 1, so the text that is closing
					  // is rendered bold.
					  if (boldCount == 1) {  // last exit of a (possibly series) of bold tags
						  formatString(glyphList, font, frc, sb, boldCount, italicCount); // time to add it
						  sb = new StringBuffer(); // new string
					  }
					  // A stray </b> with no open <b> drives the count negative.
					  if (--boldCount < 0) { // something is wrong in this html fragment. Return default string to preserve layout
						  return getDefaultGlyphList(font, frc, initialString, maxWidth);
					  }

				  }
				  else if (lowerString.startsWith("i>", (index + 1))) {
					  ptr = (index + 3);
					  if (italicCount == 0) { // first entry of a (possibly series) of italic tags
						  formatString(glyphList, font, frc, sb, boldCount, italicCount); // time to add it
						  sb = new StringBuffer(); // new string
					  }
					  italicCount++;
				  }
				  else if (lowerString.startsWith("/i>", (index + 1))) {
					  ptr = (index + 4);
					  if (italicCount == 1) {  // last exit of a (possibly series) of italic tags
						  formatString(glyphList, font, frc, sb, boldCount, italicCount); // time to add it
						  sb = new StringBuffer(); // new string
					  }
					  if (--italicCount < 0) { // something is wrong in this html fragment. Return default string to preserve layout
						  return getDefaultGlyphList(font, frc, initialString, maxWidth);
					  }

				  }
				  else {  // not pattern of interest just add index+1 (ie ordinary char) and advance index
					  sb.append(string.charAt(index)); // add the '<' char anyways
					  ptr = (index + 1); // next search start
				  }
			  }
		  }
		  return getDefaultGlyphList(font, frc, initialString, maxWidth);
	  }

	  /**
	   * For uses where a html conversion fails, this method returns a glyphvector of the given string, truncated when its width exceeds maxWidth. 
	   */
	  private static List<GlyphVector> getDefaultGlyphList(Font font, FontRenderContext frc, String string, double maxWidth){
		  // A null or empty string yields an empty list.
		  List<GlyphVector> list = new ArrayList<GlyphVector>();
		  String displayableString = StringTools.getDisplayableString(string,font);
		  if(string != null && !string.equals("")){
			  GlyphVector gv = font.createGlyphVector(frc, displayableString);
			  double width = gv.getLogicalBounds().getWidth();
			  // Only strings longer than 8 characters are shortened. The number of characters kept
			  // scales with maxWidth/width, with a minimum of 3, and then "..." is appended.
			  // Example: 20 characters that are 200 wide, with maxWidth 100, keep 10 characters
			  // plus "...".
			  if(8 < string.length() && maxWidth < gv.getLogicalBounds().getWidth()){
				  double reduceFactor = maxWidth/width;
				  int newEnd = Math.max(3,(int)(string.length()*reduceFactor));
				  gv = font.createGlyphVector(frc, displayableString.substring(0,newEnd)+"...");
			  }
			  list.add(gv);
		  }

		  return list;
	  }

	  /**
	   * Bold and italic are added on top of the font's own style and never removed. An empty
	   * buffer adds no glyph.
	   */
	  private static void formatString(List<GlyphVector> glyphList, Font font, FontRenderContext frc, StringBuffer sb, int boldCount, int italicCount) {
		  if (sb.length() == 0) { // nothing to add
			  return;
		  }
		  int style = font.getStyle();  //starting point
		  if (italicCount > 0) {
			  style |= Font.ITALIC;
		  }
		  if (boldCount > 0) {
			  style |= Font.BOLD;
		  }
		  font = font.deriveFont(style); // font with the current style
		  String string = sb.toString();
		  if(!string.equals("")){
			  glyphList.add(font.createGlyphVector(frc, StringTools.getDisplayableString(sb.toString(), font)));
		  }
	  }

    /**
     * Antialiasing is forced off only for this one draw, and the previous hint is put back
     * afterwards.
     */
    public static void drawGlyphVector(Graphics2D g2d, GlyphVector gv, float x, float y){
        Object oldAAHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.drawGlyphVector(gv,x,y);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAAHint);
    }

    public static void drawString(Graphics2D g2d, String str, float x, float y){
        Object oldAAHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.drawString(str,x,y);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAAHint);
    }

    public static void drawString(Graphics2D g2d,Font font, String str, float x, float y){
        Object oldAAHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.drawGlyphVector(font.createGlyphVector(g2d.getFontRenderContext(), str), x, y);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAAHint);
    }

    /**
     * Returns a baseline y, not a centre. Example: yCenter 50 with height 16 gives 54.
     */
    public static float getYForDrawGlyphVector(double yCenter, GlyphVector gv){
        return getYForDrawString(yCenter, gv.getLogicalBounds().getHeight());
    }

    /**
     * this method is a crude way to mimick getYForDrawGlyphVector(double yCenter, GlyphVector gv) based on string
     * TODO make this more exact? depends on font (family and size)
     */
    public static float getYForDrawString(double yCenter, double height){
        return (float)(yCenter + height/4);
    }
}
