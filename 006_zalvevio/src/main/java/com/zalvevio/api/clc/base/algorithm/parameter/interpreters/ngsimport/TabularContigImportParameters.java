/*
 * Holds the parameters for importing contig alignments from tabular text files. Each setting names
 * the column that holds the reference name, mapped position, orientation, end position, match
 * descriptor or read name, or gives a fixed read length. Values are stored as string-keyed
 * parameters through the inherited put and get methods and the factory pf. Each setter rebuilds
 * the full parameter definition with its option letter, label and allowed range. A string
 * parameter picks one of three ways to find a read's length, and that choice decides which other
 * keys getHistoryKeyToIgnore leaves out.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class TabularContigImportParameters extends AlgoParametersInterpreter
{
	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, TabularContigImportParameters.class);

    private static final String KEY_FILES = "Alignment Files";
    private static final String KEY_REFERENCE_COLUMN = "Reference name column";
    private static final String KEY_POSITION_COLUMN = "Mapped postion column";
    private static final String KEY_ORIENTATION_COLUMN = "Read orientation columns";
    private static final String KEY_COLUMN_NAMES = "Show name column";
    private static final String KEY_ENDPOSITION_COLUMN = "Mapped end position column";
    private static final String KEY_READ_LENGTH = "Read length";
    private static final String KEY_MATCH_DESCRIPTOR = "Match descriptor column";
    private static final String KEY_READ_END_BY = "Length of read";

    /**
     * Filled on the first call to getKeys and then shared by every instance; it lists the same
     * nine keys as step1Keys.
     */
    private static Set<String> keys;

	public TabularContigImportParameters(AlgoParameters algoParameters)
	{
		super(algoParameters);
	}

	public Set<String> getKeys()
	{
        if(keys == null) {
            keys = CreateSet.of();
            keys.add(KEY_FILES);
            keys.add(KEY_READ_LENGTH);
            keys.add(KEY_ORIENTATION_COLUMN);
            keys.add(KEY_POSITION_COLUMN);
            keys.add(KEY_REFERENCE_COLUMN);
            keys.add(KEY_ENDPOSITION_COLUMN);
            keys.add(KEY_MATCH_DESCRIPTOR);
            keys.add(KEY_READ_END_BY);
            keys.add(KEY_COLUMN_NAMES);
        }
        return keys;
    }

	@Override
	public void setToDefault()
	{
        // Defaults are no files (an empty URL list), read length 30, reference column 0, position
        // 1, orientation 2, end position 3, read-name column 0, fixed read length and descriptor
        // column 0, so the reference and read-name columns both start at 0.
        setFiles(null);
        setReadLength(30);
        setNameColumn(0);
        setPositionColumn(1);
        setOrientationColumn(2);
        setEndPositionColumn(3);
        setReadNameColumn(0);
        setReadEndBy(ReadlengthEnum.FIXED.toString());
        setMatchDescriptor(0);
	}

    /**
     * Maps the stored text back to a constant by its description; text that matches no description
     * falls back to FIXED.
     */
    private ReadlengthEnum getReadEndBy() {
        final String value = (String)getStringParameter(KEY_READ_END_BY).getValue();
        for (ReadlengthEnum e : ReadlengthEnum.values())
        {
			if (e.toString().equals(value))
			{
				return e;
			}
		}
		return ReadlengthEnum.FIXED;
	}

	public Set<String> getHistoryKeyToIgnore()
	{
        // The files key is always ignored, and the chosen mode adds the two keys it does not use.
        // With DESCRIPTOR, for example, the end position column and read length are ignored and
        // the descriptor column is kept. This local set shadows the static keys field.
        Set<String> keys = CreateSet.of(KEY_FILES);
		switch(getReadEndBy())
		{
		case FIXED:
			keys.add(KEY_MATCH_DESCRIPTOR);
			keys.add(KEY_ENDPOSITION_COLUMN);
			break;
		case DESCRIPTOR:
			keys.add(KEY_ENDPOSITION_COLUMN);
			keys.add(KEY_READ_LENGTH);
			break;
		case ENDPOSITION:
			keys.add(KEY_MATCH_DESCRIPTOR);
			keys.add(KEY_READ_LENGTH);
			break;
		}
		return keys;
	}

    /**
     * Built lazily like keys and holding the same nine names; it is static so callers can get it
     * without an instance.
     */
    private static Set<String> step1Keys;

	public static Set<String> getFirstStepParameters()
	{
        if(step1Keys == null) {
            step1Keys = CreateSet.of();
            step1Keys.add(KEY_FILES);
            step1Keys.add(KEY_READ_LENGTH);
            step1Keys.add(KEY_ORIENTATION_COLUMN);
            step1Keys.add(KEY_POSITION_COLUMN);
            step1Keys.add(KEY_REFERENCE_COLUMN);
            step1Keys.add(KEY_ENDPOSITION_COLUMN);
            step1Keys.add(KEY_MATCH_DESCRIPTOR);
            step1Keys.add(KEY_READ_END_BY);
            step1Keys.add(KEY_COLUMN_NAMES);
        }
        return step1Keys;

	}

	public void setFiles(File[] files)
	{
        List<ClcUrlBean> urls = new ArrayList<>();
        if(files != null) {
            for (File file : files) {
                ClcUrlBean url = pf.createClcUrl(file, true);
                urls.add(url);
            }
        }
		// Option a with no default; each file is turned into a local URL, and a null array stores
		// an empty list.
		putClcUrl(KEY_FILES, pf.createClcUrlParameter("a", "Tabular contig alignment Files", null, pf.createUrlValueDefinition("alignment files"), true, urls));
	}

    public void setReadLength(int length)
	{
		// Allowed range is 1 to 10000, while the column setters below allow 0 to 100.
		putIntegerParameter(KEY_READ_LENGTH, pf.createIntegerParameter("rl", "Read length",null, pf.createIntegerParameterValueDefinition(1, 10000), false, length));
	}

	public void setReadNameColumn(int column)
	{
		putIntegerParameter(KEY_COLUMN_NAMES, pf.createIntegerParameter("s", "Show name column",null, pf.createIntegerParameterValueDefinition(0, 100), false, column));
	}

	public void setNameColumn(int column)
	{
		putIntegerParameter(KEY_REFERENCE_COLUMN, pf.createIntegerParameter("r", "Reference name column",null, pf.createIntegerParameterValueDefinition(0, 100), false, column));
	}

	public void setMatchDescriptor(int selectedIndex)
	{
		putIntegerParameter(KEY_MATCH_DESCRIPTOR, pf.createIntegerParameter("t", "Match descriptor column",null, pf.createIntegerParameterValueDefinition(0, 100), false, selectedIndex));
	}

	public void setPositionColumn(int column)
	{
		putIntegerParameter(KEY_POSITION_COLUMN, pf.createIntegerParameter("m", "Mapped postion column",null, pf.createIntegerParameterValueDefinition(0, 100), false, column));
	}

	public void setOrientationColumn(int column)
	{
		putIntegerParameter(KEY_ORIENTATION_COLUMN, pf.createIntegerParameter("e", "Read orientation columns",null, pf.createIntegerParameterValueDefinition(0, 100), false, column));
	}

	public void setEndPositionColumn(int selectedIndex)
	{
		putIntegerParameter(KEY_ENDPOSITION_COLUMN, pf.createIntegerParameter("p", "Mapped end position column",null, pf.createIntegerParameterValueDefinition(0, 100), false, selectedIndex));
    }

    /**
     * toString returns the description, and that text, not the constant name, is what gets stored
     * under KEY_READ_END_BY and compared when read back.
     */
    private static enum ReadlengthEnum {
        FIXED("Fixed length"),
        DESCRIPTOR("Match descriptor"),
        ENDPOSITION("End position");

        private String desc;

        ReadlengthEnum(String description) { desc = description; }

        @Override
        public String toString() { return desc; }
    }

    private void setReadEndBy(String enumString)
    {
        // A null enumString throws a NullPointerException here, because toString is called on it.
        putStringParameter(KEY_READ_END_BY, pf.createStringParameter("l", "Length of read",null, pf.createStringParameterValueDefinition(), false, enumString.toString()));
    }

    /**
     * Only true changes the mode; false leaves the current choice in place, so a mode is
     * deselected by selecting another one.
     */
    public void setEndPositionSelected(boolean selected)
	{
		if(selected)
		{
			setReadEndBy(ReadlengthEnum.ENDPOSITION.toString());
		}
	}

	public void setReadLengthSelected(boolean selected)
	{
		if(selected)
		{
			setReadEndBy(ReadlengthEnum.FIXED.toString());
		}
	}

	public void setReadDescriptorSelected(boolean selected)
	{
		if(selected)
		{
			setReadEndBy(ReadlengthEnum.DESCRIPTOR.toString());
		}
	}

    public int getReadLength()
	{
		// Unboxes the stored Integer, so a missing value throws NullPointerException here; the
		// column getters below behave the same way.
		return (Integer)getIntegerParameter(KEY_READ_LENGTH).getValue();
	}

	public File[] getFiles(ApplicationContext context) throws IOException, PersistenceException
	{
        // As in the SAM helper, URLs that cannot become files are logged and left out, so the
        // returned array can be shorter than the stored list.
        final List<ClcUrlBean> values = getClcUrl(KEY_FILES).getValues();
        List<File> files = new ArrayList<>();
        for(ClcUrlBean clcUrlBean : values) {
            try {
                files.add(pf.getFileFromUrl(clcUrlBean));
            } catch (InvalidClcUrlException e) {
                LOGGER.warn("", e);
            }
        }
        return files.toArray(new File[0]);
    }

	public int getReadNameColumn()
	{
		return (Integer)getIntegerParameter(KEY_COLUMN_NAMES).getValue();
	}

	public int getNameColumn()
	{
		return (Integer)getIntegerParameter(KEY_REFERENCE_COLUMN).getValue();
	}

	public int getPostionColumn()
	{
		return (Integer)getIntegerParameter(KEY_POSITION_COLUMN).getValue();
	}

	public int getOrientationColumn()
	{
		return (Integer)getIntegerParameter(KEY_ORIENTATION_COLUMN).getValue();
	}

	public int getEndPositionColumn()
	{
		return (Integer)getIntegerParameter(KEY_ENDPOSITION_COLUMN).getValue();
	}

	public int getDescriptorColumn()
	{
		return (Integer)getIntegerParameter(KEY_MATCH_DESCRIPTOR).getValue();
	}

	public boolean getEndPositionSelected()
	{
		// Compares the stored text with one mode's description. When the text is one of the three
		// descriptions exactly one of these three getters is true; otherwise none is, while
		// getReadEndBy reports FIXED.
		return ((String)getStringParameter(KEY_READ_END_BY).getValue()).equals(ReadlengthEnum.ENDPOSITION.toString());
	}

	public boolean getReadLengthSelected()
	{
		return ((String)getStringParameter(KEY_READ_END_BY).getValue()).equals(ReadlengthEnum.FIXED.toString());
	}

	public boolean getReadDescriptorSelected()
	{
        return ((String)getStringParameter(KEY_READ_END_BY).getValue()).equals(ReadlengthEnum.DESCRIPTOR.toString());
	}

	public String getClassKey()
	{
		return "TabularContigImportParameters";
	}
}
