/*
 * Base for graphlets that holds the region and builds table rows, tooltip text, equality and hash
 * codes by reflection. It reads public fields annotated with GraphletParameter. Subclasses supply
 * the resolution, the min/max pair and the value function. Priority defaults to the reciprocal of
 * the second min/max component.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.graphlet;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractGraphlet implements Graphlet {

    /**
     * Protected so subclasses can assign it directly, as HotSpotGraphlet does when it derives its
     * own region.
     */
    protected Region region;

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public void initialize() {}

    // This abstract method must be implemented in all concrete classes
    @Override
    public abstract GraphletResolution getResolution();

    // This abstract method must be implemented in all concrete classes
    @Override
    public abstract DoubleDouble getMinMax();

    @Override
    public double getPriority() {
        // The division is done in double, so a second component of 4 gives 0.25 and 0 gives
        // infinity.
        return 1/getMinMax().d2;
    }

    // This abstract method must be implemented in all concrete classes
    @Override
    public abstract double value(Interval interval, double position);

    @Override
    public Map<String, Object> getTableRow() {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        // getFields yields only public fields, inherited ones included, so annotated fields that
        // are not public never appear. The LinkedHashMap keeps columns in the order reflection
        // returns them.
        for(Field f: this.getClass().getFields()) {
            try{
                GraphletParameter p = f.getAnnotation(GraphletParameter.class);
                if(p != null) {
                    Object o = f.get(this);
                    // Arrays of any element type are flattened through Array.get, so {1, 2, 3}
                    // becomes "1, 2, 3". Other values are stored as they are.
                    if(o.getClass().isArray()) {
                        StringBuilder sb = new StringBuilder();
                        for(int i=0;i<Array.getLength(o);i++) {
                            if(i>0) {
                                sb.append(", ");
                            }
                            sb.append(Array.get(o, i));
                        }
                        row.put(f.getName(), sb.toString());
                    }
                    else {
                        row.put(f.getName(), o);
                    }
                }
            }
            catch(IllegalAccessException e) {
                //do nothing
            }
        }
        return row;
    }

    @Override
    public String getToolTipText() {
        try {
            StringBuilder sb = new StringBuilder();
            // Each annotated public field becomes a "name = value" line ended by the platform line
            // separator. Array elements are joined with ";" and no space, so {1, 2} gives "1;2".
            for(Field f: this.getClass().getFields()) {
                GraphletParameter p = f.getAnnotation(GraphletParameter.class);
                if(p != null) {
                    Object o = f.get(this);
                    sb.append(f.getName()).append(" = ");
                    if(o.getClass().isArray()) {
                        int i;
                        for(i=0;i<Array.getLength(o);i++) {
                            if(i>0) {
                                sb.append(";");
                            }
                            sb.append(Array.get(o, i));
                        }
                    }
                    else {
                        sb.append(o);
                    }
                    sb.append(Platform.getLineSeparator());
                }
            }
            return sb.toString();
        }
        catch(IllegalAccessException e) {
            //do nothing
        }
        // An access failure abandons the whole text, not just one field, and this fixed message is
        // returned instead.
        return "Error during tooltip text generation";
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a subclass instance never equals a
        // parent-class instance.
        if(o == null || !this.getClass().equals(o.getClass())) {
            return false;
        }

        if(!getRegion().equals(((Graphlet)o).getRegion())) {
            return false;
        }

        // After the regions match, each annotated public field must be equal. A field that cannot
        // be read is skipped and does not count against equality.
        for(Field f : this.getClass().getFields()) {
            GraphletParameter graphletParameter = f.getAnnotation(GraphletParameter.class);
            if(graphletParameter != null) {
                try {
                    if(!f.get(this).equals(f.get(o))) {
                        return false;
                    }
                }
                catch (IllegalAccessException e) {
                    //do nothing
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Adds the hash of each annotated field value to the region hash, so it covers the same
        // values equals compares.
        int hash = getRegion().hashCode();

        for(Field f : this.getClass().getFields()) {
            GraphletParameter graphletParameter = f.getAnnotation(GraphletParameter.class);
            if(graphletParameter != null) {
                try {
                    hash += f.get(this).hashCode();
                }
                catch (IllegalAccessException e) {
                    //do nothing
                }
            }
        }

        return hash;
    }

    @Override
    public Color getLineColor(boolean isHighlighted) {
        // No colours by default; subclasses such as HotSpotGraphlet override the ones they need.
        return null;
    }

    @Override
    public Color getFillColor(boolean isHighlighted) {
        return null;
    }


}
