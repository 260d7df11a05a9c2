package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue;

import java.io.ObjectStreamException;

/**
 * Implementation of a xy-scatter plot, representing potentially multiple series
 * of data points by x,y-coordinates.
 */
final public class XYScatterPlotImpl extends AbstractPlot implements Replaceable, XYScatterPlot {

    private static final long serialVersionUID = 5420173354887153844L;
    private String[] dataPointNames;

    /**
     * The real work is performed in the AbstractPlot parent of this class.
     *
     * @param title A text showing a spoken title of the plot in the local
     * language.
     */
    public XYScatterPlotImpl(String title) {
        super(title);
    }

    /**
     * Serialization of this object is possible by using the object writeReplace
     * to return an instance of the otherwise package internal value object. The
     * value object will then be serialized instead
     */
    @Deprecated
    public XYScatterPlotImpl() {
    }

    public Object writeReplace() throws ObjectStreamException {
        XYScatterPlotValue ret = new XYScatterPlotValue();
        super.writeReplaceAbstractPlot(ret);
        ret.dataPointNames = this.dataPointNames;
        return ret;
    }

    public void restoreState(Object obj) throws ObjectStreamException {
        XYScatterPlotValue theData = (XYScatterPlotValue) obj;
        super.restoreStateAbstractPlot(theData);
        this.dataPointNames = theData.dataPointNames;
    }

    /**
     * @param dataPointNames The datapointNames to set.
     */
    public void setDataPointNames(String[] dataPointNames) {
        this.dataPointNames = dataPointNames;
    }

    /**
     * @return Returns the datapointNames.
     */
    @Override
    public String[] getDataPointNames() {
        return dataPointNames;
    }


    /**
     * The key that can be used to identify the type of plot
     *
     * @return the key that can be used to identify this type of plot.
     */
    @Override
    public String getClassKey() {
        return strings[0];
    }

    /**
     * A string representing the plot
     *
     * @return a string representing the plot.
     */
    @Override
    public String toString() {
        return strings[1] + super.getTitle() + "";
    }

    private static final String[] strings;

    /**
     * Reverses the XOR masking of the string constants.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] tmp = new String[2];
        tmp[0] = unmask("&\u000b*cT");
        tmp[1] = unmask("\u001d\t/M\u0017\u0003#Dh=\u0018\u0019\"\u001c{Dh?\u0000\u001e%ET");
        strings = tmp;
    }
}
