/*
 * Holds the primer design parameters that a side panel edits: length, GC content and melting
 * temperature ranges, concentrations, limits named sa, sea and secondary structure, GC end
 * settings and four mode flags. Setters store a value and, for most fields, call fireModelChanged.
 * That call stays silent until startupDone ends the boot phase and fires once. Paired minimum and
 * maximum setters keep min no greater than max by moving the other bound. loadModel and saveModel
 * map every field to a string key in a State, restoreDefaults returns each field to its initial
 * value, and the class also keeps button action listeners and draws small glyphs for the
 * constraint types.
 */
package com.zalvevio.gene.editors.primer.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrimerSidePanelModel extends SidePanelModel
{
    /**
     * Defaults repeated in restoreDefaults; the two lists must be kept equal.
     */
    private int maxLength = 22;
    private int minLength = 18;

    private double minGcContent = 0.4;
    private double maxGcContent = 0.6;

    private double minMeltTemp = 48.0;
    private double maxMeltTemp = 58.0;

    /**
     * A second melting temperature range with its own setters that keep specialMinMeltTemp no
     * greater than specialMaxMeltTemp.
     */
    private double specialMinMeltTemp = 52.0;
    private double specialMaxMeltTemp = 62.0;

    /**
     * Concentration and additive settings; none of their setters check ranges, and the last three
     * default to 0.0.
     */
    private double saltConc = 100;
    private double primerConc = 200;

    private double dmsoVolumePercent = 0.0;
    private double dNTPconentration = 0.0;
    private double magnesiumConcentration = 0.0;

    private double maxSa = 18.0;
    private double maxSea = 8.0;
    private double maxSecStruct = 16.0;

    /**
     * End GC settings: a length plus a min and a max count for each end; no setter here checks min
     * against max or against the length.
     */
    private int gc3endLgt = 2;
    private int gc3endMin = 0;
    private int gc3endMax = 0;
    private int gc5endLgt = 2;
    private int gc5endMin = 0;
    private int gc5endMax = 2;

    private boolean useGc3end = false;
    private boolean useGc5end = false;
    /**
     * Four independent mode flags; nothing in this class makes them mutually exclusive, and by
     * default only isNormalMode is true.
     */
    private boolean isNormalMode = true;
    private boolean isNested = false;
    private boolean isSequencing = false;
    private boolean isTaqman = false;

    /**
     * State keys; the save and load sides must use the same constant for each field.
     */
    private static final String KEY_GC3ENDLGT = "gc3endLgt";
    private static final String KEY_GC3ENDMIN = "gc3endMin";
    private static final String KEY_GC3ENDMAX = "gc3endMax";
    private static final String KEY_GC5ENDLGT = "gc5endLgt";
    private static final String KEY_GC5ENDMIN = "gc5endMin";
    private static final String KEY_GC5ENDMAX = "gc5endMax";

    private static final String KEY_MAX_LENGTH = "maxLength";
    private static final String KEY_MIN_LENGTH = "minLength";

    private static final String KEY_MAX_GC = "maxGc";
    private static final String KEY_MIN_GC = "minGc";

    private static final String KEY_MAX_MELT = "maxMelt";
    private static final String KEY_MIN_MELT = "minMelt";
    private static final String KEY_SPECIAL_MAX_MELT = "maxSpecMelt";
    private static final String KEY_SPECIAL_MIN_MELT = "minSpecMelt";

    private static final String KEY_SALT_CONC = "saltConc";
    private static final String KEY_MAGNESIUM_CONC = "magnesiumConcentration";
    private static final String KEY_DNTP_CONC = "dNTPConcentraion";
    private static final String KEY_DMSO_VOL = "dmsoVolumePercent";
    private static final String KEY_PRIMER_CONC = "primerConc";

    private static final String KEY_SA = "sa";
    private static final String KEY_SEA = "sea";
    private static final String KEY_GC_3 = "gc_3";
    private static final String KEY_GC_5 = "gc_5";
    private static final String KEY_SEC = "sec";

    // Modes
    private static final String KEY_MODE_NESTED = "nested";
    private static final String KEY_MODE_STANDARD = "standard";
    private static final String KEY_MODE_SEQUENCING = "sequencing";
    private static final String KEY_MODE_TAQMAN = "taqman";

    
    // The booting is used to prevent changes being fired during boot
    private boolean isBooting = true;

    /**
     * fireModelChanged(): Overrides fireModelChanged() to prevent model changes being fired during the boot phase.
     */
    protected void fireModelChanged()
    {
        // Skipped while booting; changes made then are not replayed one by one, and only the
        // single fire in startupDone reports them.
        if (!isBooting)
            super.fireModelChanged();
    }

    /**
     * Resets all fields, then fires once; during boot that fire is suppressed like any other.
     */
    public void restoreDefaults()
    {
        maxLength = 22;
        minLength = 18;

        minGcContent = 0.4;
        maxGcContent = 0.6;

        minMeltTemp = 48.0;
        maxMeltTemp = 58.0;

        specialMinMeltTemp = 52.0;
        specialMaxMeltTemp = 62.0;

        saltConc = 100;
        primerConc = 200;

        dmsoVolumePercent = 0.0;
        dNTPconentration = 0.0;
        magnesiumConcentration = 0.0;

        maxSa = 18.0;
        maxSea = 8.0;
        maxSecStruct = 16.0;

        gc3endLgt = 2;
        gc3endMin = 0;
        gc3endMax = 0;
        gc5endLgt = 2;
        gc5endMin = 0;
        gc5endMax = 2;

        useGc3end = false;
        useGc5end = false;
        isNormalMode = true;
        isNested = false;
        isSequencing = false;
        isTaqman = false;

        fireModelChanged();
    }

    /**
     * Triggers the side panel to fire model changes.
     */
    public void startupDone()
    {
        // Clear the flag before firing, otherwise the override would swallow this notification
        // too.
        isBooting = false;
        fireModelChanged();
    }

    /**
     * Creates the PrimerSidePanelModel.
     *
     */
    public PrimerSidePanelModel()
    {
        // Passes a fixed string to the SidePanelModel constructor; the fields keep their declared
        // defaults.
        super("Primer parameters");
    }

    /**
     * Loads the model from a State object.
     *
     * @param model the model to load.
     */
    protected void loadModel(State model)
    {
        // Fields are assigned directly rather than through the setters, so the min/max adjustments
        // are not applied; each read passes the current value as fallback, and the cast result is
        // unboxed, so a null would throw NullPointerException.
        maxLength = (Integer)model.get(KEY_MAX_LENGTH, Integer.class, maxLength);
        minLength = (Integer)model.get(KEY_MIN_LENGTH, Integer.class, minLength);

        minMeltTemp = (Double)model.get(KEY_MIN_MELT, Double.class, minMeltTemp);
        maxMeltTemp = (Double)model.get(KEY_MAX_MELT, Double.class, maxMeltTemp);

        specialMinMeltTemp = (Double)model.get(KEY_SPECIAL_MIN_MELT, Double.class, specialMinMeltTemp);
        specialMaxMeltTemp = (Double)model.get(KEY_SPECIAL_MAX_MELT, Double.class, specialMaxMeltTemp);

        maxSa = (Double)model.get(KEY_SA, Double.class, maxSa);
        maxSea = (Double)model.get(KEY_SEA, Double.class, maxSea);
        maxSecStruct = (Double)model.get(KEY_SEC, Double.class, maxSecStruct);

        gc3endLgt = (Integer)model.get(KEY_GC3ENDLGT, Integer.class, gc3endLgt);
        gc5endLgt = (Integer)model.get(KEY_GC5ENDLGT, Integer.class, gc5endLgt);

        gc3endMax = (Integer)model.get(KEY_GC3ENDMAX, Integer.class, gc3endMax);
        gc5endMax = (Integer)model.get(KEY_GC5ENDMAX, Integer.class, gc5endMax);

        gc3endMin = (Integer)model.get(KEY_GC3ENDMIN, Integer.class, gc3endMin);
        gc5endMin = (Integer)model.get(KEY_GC5ENDMIN, Integer.class, gc5endMin);

        minGcContent = (Double)model.get(KEY_MIN_GC, Double.class, minGcContent);
        maxGcContent = (Double)model.get(KEY_MAX_GC, Double.class, maxGcContent);

        primerConc = (Double)model.get(KEY_PRIMER_CONC, Double.class, primerConc);
        saltConc = (Double)model.get(KEY_SALT_CONC, Double.class, saltConc);
        magnesiumConcentration = (Double)model.get(KEY_MAGNESIUM_CONC, Double.class, magnesiumConcentration);
        dNTPconentration = (Double)model.get(KEY_DNTP_CONC, Double.class, dNTPconentration);
        dmsoVolumePercent = (Double)model.get(KEY_DMSO_VOL, Double.class, dmsoVolumePercent);

        useGc3end = (Boolean)model.get(KEY_GC_3, Boolean.class, useGc3end);
        useGc5end = (Boolean)model.get(KEY_GC_5, Boolean.class, useGc5end);

        // Mode flags are read independently, so a stored state may set several of them true at
        // once.
        isNested = (Boolean) model.get(KEY_MODE_NESTED, Boolean.class, isNested);
        isSequencing = (Boolean) model.get(KEY_MODE_SEQUENCING, Boolean.class, isSequencing);
        isNormalMode = (Boolean) model.get(KEY_MODE_STANDARD, Boolean.class, isNormalMode);
        isTaqman = (Boolean) model.get(KEY_MODE_TAQMAN, Boolean.class, isTaqman);

        // One notification after all fields are set, so listeners never see a half-loaded model;
        // it is suppressed while booting.
        fireModelChanged();
    }

    /**
     * Saves the model to the specified state object.
     *
     * @return The saved state
     */
    protected State saveModel()
    {
        // A new State on each call; the subclass adds its own keys to this same object before
        // returning it.
        State map = new State();

        map.put(KEY_MAX_LENGTH, maxLength);
        map.put(KEY_MIN_LENGTH, minLength);

        map.put(KEY_MAX_GC, maxGcContent);
        map.put(KEY_MIN_GC, minGcContent);
        map.put(KEY_SALT_CONC, saltConc);
        map.put(KEY_PRIMER_CONC, primerConc);
        map.put(KEY_MAGNESIUM_CONC, magnesiumConcentration);
        map.put(KEY_DNTP_CONC, dNTPconentration);
        map.put(KEY_DMSO_VOL, dmsoVolumePercent);

        map.put(KEY_MAX_MELT, maxMeltTemp);
        map.put(KEY_MIN_MELT, minMeltTemp);

        map.put(KEY_SPECIAL_MAX_MELT, specialMaxMeltTemp);
        map.put(KEY_SPECIAL_MIN_MELT, specialMinMeltTemp);

        map.put(KEY_SA, maxSa);
        map.put(KEY_SEA, maxSea);
        map.put(KEY_SEC, maxSecStruct);

        map.put(KEY_GC_3, useGc3end);
        map.put(KEY_GC_5, useGc5end);

        map.put(KEY_MODE_NESTED, isNested);
        map.put(KEY_MODE_TAQMAN, isTaqman);
        map.put(KEY_MODE_STANDARD, isNormalMode);
        map.put(KEY_MODE_SEQUENCING, isSequencing);

        map.put(KEY_GC3ENDLGT, gc3endLgt);
        map.put(KEY_GC5ENDLGT, gc5endLgt);

        map.put(KEY_GC3ENDMAX, gc3endMax);
        map.put(KEY_GC5ENDMAX, gc5endMax);

        map.put(KEY_GC3ENDMIN, gc3endMin);
        map.put(KEY_GC5ENDMIN, gc5endMin);

        return map;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * Moves minLength down to the new maximum when needed: with min 18, setMaxLength(15) leaves
     * both at 15. No check rejects zero or negative lengths.
     */
    public void setMaxLength(int length)
    {
        maxLength = length;
        if (minLength > maxLength)
            minLength = maxLength;

        fireModelChanged();
    }

    public int getMinLength()
    {
        return minLength;
    }

    /**
     * Mirror of setMaxLength: the new minimum pushes maxLength up, so setMinLength(25) with max 22
     * makes both 25.
     */
    public void setMinLength(int minLength)
    {
        this.minLength = minLength;
        if (this.minLength > maxLength)
            maxLength = this.minLength;

        fireModelChanged();
    }

    public double getMinGcContent()
    {
        return minGcContent;
    }

    /**
     * Same rule for GC fractions: setMinGcContent(0.7) with max 0.6 raises max to 0.7.
     */
    public void setMinGcContent(double minGcContent)
    {
        this.minGcContent = minGcContent;
        if (this.minGcContent > maxGcContent)
            maxGcContent = this.minGcContent;

        fireModelChanged();
    }

    public double getMaxGcContent()
    {
        return maxGcContent;
    }

    /**
     * Lowers minGcContent when it exceeds the new maximum; equal bounds are allowed.
     */
    public void setMaxGcContent(double maxGcContent)
    {
        this.maxGcContent = maxGcContent;
        if (minGcContent > this.maxGcContent)
            minGcContent = this.maxGcContent;

        fireModelChanged();
    }

    public double getMaxMeltTemp()
    {
        return maxMeltTemp;
    }

    /**
     * Lowers minMeltTemp if it exceeds the new maximum: with min 48.0, setMaxMeltTemp(45.0) leaves
     * both at 45.0.
     */
    public void setMaxMeltTemp(double maxMeltTemp)
    {
        this.maxMeltTemp = maxMeltTemp;
        if (minMeltTemp > this.maxMeltTemp)
            minMeltTemp = this.maxMeltTemp;

        fireModelChanged();
    }

    public double getMinMeltTemp()
    {
        return minMeltTemp;
    }

    public double getMaxSa()
    {
        return maxSa;
    }

    /**
     * Stores the limit with no range check and fires a change; setMaxSea and setMaxSecStructure
     * follow the same pattern.
     */
    public void setMaxSa(double maxSa)
    {
        this.maxSa = maxSa;
        fireModelChanged();
    }

    public void setMinMeltTemp(double minMeltTemp)
    {
        this.minMeltTemp = minMeltTemp;
        if (this.minMeltTemp > maxMeltTemp)
            maxMeltTemp = this.minMeltTemp;

        fireModelChanged();
    }

                
    

    public double getSpecialMaxMeltTemp()
    {
        return specialMaxMeltTemp;
    }

    /**
     * @see #setSpecialMinMeltTemp(double)
     */
    public void setSpecialMaxMeltTemp(double maxSpecialMeltTemp)
    {
        // Pulls specialMinMeltTemp down to match: 52.0 becomes 50.0 after
        // setSpecialMaxMeltTemp(50.0).
        this.specialMaxMeltTemp = maxSpecialMeltTemp;
        if (specialMinMeltTemp > specialMaxMeltTemp)
            specialMinMeltTemp = specialMaxMeltTemp;

        fireModelChanged();
    }

    public double getSpecialMinMeltTemp()
    {
        return specialMinMeltTemp;
    }

    /**
     * @see #setSpecialMaxMeltTemp(double)
     */
    public void setSpecialMinMeltTemp(double minSpecialMeltTemp)
    {
        // Pushes specialMaxMeltTemp up to match when the new minimum is larger.
        this.specialMinMeltTemp = minSpecialMeltTemp;
        if (specialMinMeltTemp > specialMaxMeltTemp)
            specialMaxMeltTemp = specialMinMeltTemp;

        fireModelChanged();
    }

    public String getId()
    {
        // Fixed identifier string, the same for every instance.
        return "PrimerSidePanelModel";
    }

    /**
     * Listeners added through addButtonActionListener; ArrayList allows the same listener twice,
     * and remove drops only its first occurrence.
     */
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    public void addButtonActionListener(ActionListener listener)
    {
        listeners.add(listener);
    }

    public void removeButtonActionListener(ActionListener listener)
    {
        listeners.remove(listener);
    }

    public List<ActionListener> getButtonActionListeners()
    {
        // Read-only view over the live list, so later adds and removes show through it, but
        // callers cannot modify it.
        return Collections.unmodifiableList(listeners);
    }

    public boolean isNested()
    {
        return isNested;
    }

    public void setNested(boolean isNested)
    {
        // Unlike the numeric setters, the mode setters store the flag without calling
        // fireModelChanged.
        this.isNested = isNested;
    }

    public boolean isTaqman()
    {
        return isTaqman;
    }

    public void setTaqman(boolean isTaqman)
    {
        this.isTaqman = isTaqman;
    }

    public boolean isSequencing()
    {
        return isSequencing;
    }

    public void setSequencing(boolean isSequencing)
    {
        this.isSequencing = isSequencing;
    }

    public boolean isNormalMode()
    {
        return isNormalMode;
    }

    public void setNormalMode(boolean isNormalMode)
    {
        this.isNormalMode = isNormalMode;
    }

    public double getMaxSea()
    {
        return maxSea;
    }

    public void setMaxSea(double maxSea)
    {
        this.maxSea = maxSea;
        fireModelChanged();
    }

    public double getMaxSecStructure()
    {
        return maxSecStruct;
    }

    public void setMaxSecStructure(double maxSecStruct)
    {
        this.maxSecStruct = maxSecStruct;
        fireModelChanged();
    }

    public boolean useGc3end()
    {
        return useGc3end;
    }

    public void setUseGc3end(boolean useGcClamp)
    {
        // Toggling useGc3end fires a change, unlike the mode flag setters.
        this.useGc3end = useGcClamp;
        fireModelChanged();
    }

    public boolean useGc5end()
    {
        return useGc5end;
    }

    public void setUseGc5end(boolean useGcClamp)
    {
        this.useGc5end = useGcClamp;
        fireModelChanged();
    }
    
    public int getGc3endLgt()
    {
        return gc3endLgt;
    }

    public void setGc3endLgt(int gc3endLgt)
    {
        this.gc3endLgt = gc3endLgt;
        fireModelChanged();
    }

    public int getGc3endMax()
    {
        return gc3endMax;
    }

    public void setGc3endMax(int gc3endMax)
    {
        this.gc3endMax = gc3endMax;
        fireModelChanged();
    }

    public int getGc3endMin()
    {
        return gc3endMin;
    }

    public void setGc3endMin(int gc3endMin)
    {
        this.gc3endMin = gc3endMin;
        fireModelChanged();
    }

    public int getGc5endLgt()
    {
        return gc5endLgt;
    }

    public void setGc5endLgt(int gc5endLgt)
    {
        this.gc5endLgt = gc5endLgt;
        fireModelChanged();
    }

    public int getGc5endMax()
    {
        return gc5endMax;
    }

    public void setGc5endMax(int gc5endMax)
    {
        this.gc5endMax = gc5endMax;
        fireModelChanged();
    }

    public int getGc5endMin()
    {
        return gc5endMin;
    }

    public void setGc5endMin(int gc5endMin)
    {
        this.gc5endMin = gc5endMin;
        fireModelChanged();
    }

    public double getPrimerConc()
    {
        return primerConc;
    }

    public void setPrimerConc(double primerConc)
    {
        // Primer and salt concentration setters store the value as given and fire a change; no
        // unit conversion happens here.
        this.primerConc = primerConc;
        fireModelChanged();
    }

    public double getSaltConc()
    {
        return saltConc;
    }

    public void setSaltConc(double saltConc)
    {
        this.saltConc = saltConc;
        fireModelChanged();
    }

    public double getMagnesiumConcentration()
    {
        return magnesiumConcentration;
    }

    /**
     * The setter names for magnesium, DMSO and dNTP differ from their getters; the values go to
     * magnesiumConcentration, dmsoVolumePercent and dNTPconentration.
     */
    public void setMagnesiumConc(double magnesiumConcentration)
    {
        this.magnesiumConcentration = magnesiumConcentration;
        fireModelChanged();
    }

    public void setDmsoConc(double dmsoVolumePercent)
    {
        this.dmsoVolumePercent = dmsoVolumePercent;
        fireModelChanged();
    }

    public double getDmsoVolumePercent()
    {
        return dmsoVolumePercent;
    }

    public void setDNTPConc(double dNTPConcentration)
    {
        this.dNTPconentration = dNTPConcentration;
        fireModelChanged();
    }

    public double getDNTPconentration()
    {
        return dNTPconentration;
    }

    /////////////////////////////////////////////////////////////////////////////
    // The following methods generate the symbols for different constraints
    /////////////////////////////////////////////////////////////////////////////

    public void drawGcShape(Graphics graphics)
    {
        // Filled 9x9 circle starting 3 pixels down; these glyphs use fixed pixel coordinates
        // relative to the graphics origin.
        graphics.fillOval(0, 3, 9, 9);
    }

    public void drawMeltShape(Graphics graphics)
    {
        int[] xs, ys;

        // Vertices (0,3), (7,3) and (3,9) give a flat top edge with the apex below it, since AWT y
        // grows downward.
        xs = new int[] {0, 7, 3};
        ys = new int[] {3, 3, 9};
        Polygon p = new Polygon(xs, ys, 3);

        // Drawing the outline after the fill adds the right and bottom edge pixels that
        // fillPolygon leaves out.
        graphics.fillPolygon(p);
        graphics.drawPolygon(p);
    }

    public void drawSaShape(Graphics graphics)
    {
        int[] xs, ys;

        // The same triangle flipped: base at y=9 and apex at (3,3), pointing up.
        xs = new int[] {0, 7, 3};
        ys = new int[] {9, 9, 3};
        Polygon p = new Polygon(xs, ys, 3);

        graphics.fillPolygon(p);
        graphics.drawPolygon(p);
    }

    /**
     * Filled 7x7 square from (0,3); the Graphics2D cast requires the passed graphics to be a
     * Graphics2D, or a ClassCastException results.
     */
    public void drawSeaShape(Graphics graphics)
    {
        ((Graphics2D)graphics).fillRect(0, 3, 7, 7);
    }

    public void draw3endShape(Graphics graphics)
    {
        // Unlike the other glyphs, this path is centred on the origin: two triangles spanning -2.5
        // to 2.5 on each axis meet at (0,0) in an hourglass, and it is stroked, not filled.
        GeneralPath gp = new GeneralPath();

        gp.moveTo(-2.5f, -2.5f);
        gp.lineTo(2.5f, -2.5f);
        gp.lineTo(0f,0f);

        gp.lineTo( 2.5f,  2.5f);
        gp.lineTo(-2.5f,  2.5f);
        gp.lineTo(0f,0f);

        // Closing adds the segment from (0,0) back to (-2.5,-2.5), the last edge of the top
        // triangle.
        gp.closePath();

        ((Graphics2D)graphics).draw(gp);
    }
}
