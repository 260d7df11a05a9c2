package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.NodeAppearanceValue;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Value class for the rendering of the nodes of the tree.<br/>
 * Controls how the nodes should be rendered.
 */
public class NodeAppearance implements Replaceable {

	/** Atom size is defined by VDW values. */
	public static final int atomSizeByVDW = 1;
	/** Atom size is defined by a given radius. */
	public static final int atomSizeByAbsolute = 2;
	/** Tube color defined by the selection color. */
	public static final int colorBySelColor = 3;
	/** Tube color defined by the atom's color. */
	public static final int colorByAtom = 4;
	/** Tube color defined by the rainbow coloring. */
	public static final int colorByRainbow = 5;

	/** Unspecified value */
	public static final int UNDEFINED = -1;

	/**
	 * Default rendering quality.
	 */
	public static final int DEFAULT_RENDERING_QUALITY = 0;

	/**
	 * Default size of an atom.
	 */
	public static final int DEFAULT_ATOM_SIZE = 25;

	/** Default color of an atom */
	public static final Color DEFAULT_ATOM_COLOR = null;

	/** Default opacity of an atom. [0-100]percentage */
	public static final int DEFAULT_ATOM_OPACITY = 100;

	/** Default way to determine the size of atoms */
	public static final int DEFAULT_ATOM_SIZE_BY = NodeAppearance.atomSizeByVDW;

	/** Default visualization of atoms */
	public static final Boolean DEFAULT_ATOM_DISPLAY = Boolean.FALSE;

	/** Default color of Cartoon style */
	public static final Color DEFAULT_CARTOON_COLOR = null;

	/** Default opacity of Cartoon style. [0-100]percentage */
	public static final int DEFAULT_CARTOON_OPACITY = 100;

	/** Determine if Cartoon style are visualized */
	public static final Boolean DEFAULT_CARTOON_DISPLAY = Boolean.TRUE;

	/** Default color of bonds */
	public static final Color DEFAULT_BOND_COLOR = null;

	/** Default opacity of bonds. [0-100]percentage */
	public static final int DEFAULT_BOND_OPACITY = 100;

	/** Default size of bonds. */
	public static final int DEFAULT_BOND_SIZE = 100;

	/** Default visualization of bonds */
	public static final Boolean DEFAULT_BOND_DISPLAY = Boolean.FALSE;

	/** Default visualization of stick model */
	public static final Boolean DEFAULT_STICKMODEL_DISPLAY = Boolean.FALSE;

	/** Default visualization of multiple models */
	public static final Boolean DEFAULT_MULTIPLEMODEL_DISPLAY = Boolean.FALSE;

	/** Default visualization of pipes */
	public static final Boolean DEFAULT_PIPE_DISPLAY = Boolean.FALSE;

	/** Default model to be visualized in pipe mode */
	public static final int DEFAULT_MODEL_TO_DISPLAY = 1;

	/** Default color of a model when rendering multiple model */
	public static final Color DEFAULT_MODEL_COLOR = null;

	/** Default to use random colors for multiple model */
	public static final Boolean DEFAULT_MODEL_RANDOM_COLORS = Boolean.FALSE;

	/** Default opacity of a model. [0-100]percentage */
	public static final int DEFAULT_MODEL_OPACITY = 100;

	private Color cartoonColor = null;

	private int cartoonOpacity = -1;

	private Color atomColor = null;

	private int atomOpacity = -1;

	private int atomSize = -1;

	private int atomSizeBy = -1;

	private Color bondColor = null;

	private int bondOpacity = -1;

	private int bondSize = -1;

	private Color modelColor = null;

	private Boolean modelRandomCols = null;

	private int modelOpacity = -1;

	private int modelToDisplay = -1;

	private HashMap displayOptions = null;

	/** Keys of the display options */
	private static String CARTOON = decode("");

	private static String BONDS = decode("");

	private static String ATOMS = decode("");

	private static String MULTIPLE = decode("");

	private static String PIPES = decode("");

	private static String STICKS = decode("");

	public static boolean skipChecks;

	/** Text pieces used by the string representation */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};

	/**
	 * Decodes a string stored with a repeating XOR key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 82;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 49;
					break;
				default:
					key = 16;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates an instance with default values
	 */
	public NodeAppearance() {
		displayOptions = new HashMap();

		displayOptions.put(NodeAppearance.CARTOON, DEFAULT_CARTOON_DISPLAY);
		displayOptions.put(NodeAppearance.BONDS, DEFAULT_BOND_DISPLAY);
		displayOptions.put(NodeAppearance.ATOMS, DEFAULT_ATOM_DISPLAY);
		displayOptions.put(NodeAppearance.MULTIPLE, DEFAULT_MULTIPLEMODEL_DISPLAY);
		displayOptions.put(NodeAppearance.PIPES, DEFAULT_PIPE_DISPLAY);
        displayOptions.put(NodeAppearance.STICKS, DEFAULT_STICKMODEL_DISPLAY);
	}

	/**
	 * Sets opacity of atoms.
	 *
	 * @param opacity
	 *                opacity
	 */
	public void setAtomOpacity(int opacity) {
		atomOpacity = opacity;
	}

	/**
	 * Sets size of atoms.
	 *
	 * @param size
	 *                size
	 */
	public void setAtomSize(int size) {
		atomSize = size;
	}

	/**
	 * Sets color of bonds.
	 *
	 * @param color
	 *                color
	 */
	public void setBondColor(Color color) {
		bondColor = color;
	}

	/**
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return the way the size of atoms is determined.
	 */
	public int getAtomSizeBy(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && atomSizeBy == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.atomSizeByVDW;
		}
		return atomSizeBy;
	}

	/**
	 * Sets the way the size of atoms is determined.
	 */
	public void setAtomSizeBy(int atomSizeBy) {
		this.atomSizeBy = atomSizeBy;
	}

	/**
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return value of color of bonds.
	 */
	public Color getBondColor(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && bondColor == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_BOND_COLOR;
		}
		return bondColor;
	}

	/**
	 * Sets opacity of bonds.
	 */
	public void setBondOpacity(int opacity) {
		bondOpacity = opacity;
	}

	/**
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return value of opacity of bonds.
	 */
	public int getBondOpacity(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && bondOpacity == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_BOND_OPACITY;
		}
		return bondOpacity;
	}

	/**
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return value of opacity of bonds.
	 */
	public float getBondOpacityFloat(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && bondOpacity == -1 && !StructureNode.skipChecks) {
			return 1;
		}
		if (bondOpacity == -1 && !StructureNode.skipChecks) {
			return -1;
		}
		return ((float) bondOpacity) / 100;
	}

	/**
	 * Sets size of bonds.
	 */
	public void setBondSize(int size) {
		bondSize = size;
	}

	/**
	 * Sets color of cartoon style.
	 *
	 * @param color
	 *                color
	 */
	public void setCartoonColor(Color color) {
		cartoonColor = color;
	}

	/**
	 * Sets opacity of cartoon style.
	 *
	 * @param opacity
	 *                opacity
	 */
	public void setCartoonOpacity(int opacity) {
		cartoonOpacity = opacity;
	}

	/**
	 * Gets color of cartoon style.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return color color
	 */
	public Color getCartoonColor(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && cartoonColor == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_CARTOON_COLOR;
		}
		return cartoonColor;
	}

	/**
	 * Gets opacity of cartoon style.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return opacity opacity
	 */
	public float getCartoonOpacityFloat(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && cartoonOpacity == -1 && !StructureNode.skipChecks) {
			return 1;
		}
		if (cartoonOpacity == -1 && !StructureNode.skipChecks) {
			return -1;
		}
		return ((float) cartoonOpacity) / 100;
	}

	/**
	 * Gets opacity of cartoon style.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return opacity opacity
	 */
	public int getCartoonOpacity(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && cartoonOpacity == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_CARTOON_OPACITY;
		}
		return cartoonOpacity;
	}

	/**
	 * Gets opacity of atoms.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return opacity opacity
	 */
	public int getAtomOpacity(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && atomOpacity == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_ATOM_OPACITY;
		}
		return atomOpacity;
	}

	/**
	 * Gets opacity of atoms.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return opacity opacity
	 */
	public float getAtomOpacityFloat(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && atomOpacity == -1 && !StructureNode.skipChecks) {
			return 1;
		}
		if (atomOpacity == -1 && !StructureNode.skipChecks) {
			return -1;
		}
		return ((float) atomOpacity) / 100;
	}

	/**
	 * Sets color of atoms.
	 *
	 * @param color
	 *                color
	 */
	public void setAtomColor(Color color) {
		atomColor = color;
	}

	/**
	 * Gets color of atoms.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return color color
	 */
	public Color getAtomColor(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && atomColor == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_ATOM_COLOR;
		}
		return atomColor;
	}

	/**
	 * Gets display options of atoms.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return display display
	 */
	public Boolean displayAtoms(boolean rerturnDefaultValue) {
		Boolean display = (Boolean) displayOptions.get(NodeAppearance.ATOMS);

		if (rerturnDefaultValue && display == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_ATOM_DISPLAY;
		}
		return display;
	}

	/**
	 * Gets display options of bonds.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return display display
	 */
	public Boolean displayBonds(boolean rerturnDefaultValue) {
		Boolean display = (Boolean) displayOptions.get(NodeAppearance.BONDS);
		if (rerturnDefaultValue && display == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_BOND_DISPLAY;
		}
		return display;
	}

	/**
	 * Gets display options of cartoon styles.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return display display
	 */
	public Boolean displayCartoon(boolean rerturnDefaultValue) {
		Boolean display = (Boolean) displayOptions.get(NodeAppearance.CARTOON);
		if (rerturnDefaultValue && display == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_CARTOON_DISPLAY;
		}
		return display;
	}

	/**
	 * Sets display options of cartoon styles.
	 *
	 * @param display
	 *                display
	 */
	public void setDisplayCartoon(boolean display) {
		displayOptions.put(NodeAppearance.CARTOON, display);
	}

	/**
	 * Sets display options of atoms.
	 *
	 * @param display
	 *                display
	 */
	public void setDisplayAtoms(boolean display) {
		displayOptions.put(NodeAppearance.ATOMS, display);
	}

	/**
	 * Sets display options of bonds.
	 *
	 * @param display
	 *                display
	 */
	public void setdisplayBonds(boolean display) {
		displayOptions.put(NodeAppearance.BONDS, display);
	}


	/**
	 * Gets display options of Pipes.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return display display
	 */
	public Boolean displayPipes(boolean rerturnDefaultValue) {
		Boolean display = (Boolean) displayOptions.get(NodeAppearance.PIPES);
		if (rerturnDefaultValue && display == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_PIPE_DISPLAY;
		}
		return display;
	}

	/**
	 * Gets display options of Multiple.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return display display
	 */
	public Boolean displayMultiple(boolean rerturnDefaultValue) {
		Boolean display = (Boolean) displayOptions.get(NodeAppearance.MULTIPLE);
		if (rerturnDefaultValue && display == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_MULTIPLEMODEL_DISPLAY;
		}
		return display;
	}

	/**
	 * Gets display options of Stick Model.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return display display
	 */
	public Boolean displayStickModel(boolean rerturnDefaultValue) {
		Boolean display = (Boolean) displayOptions.get(NodeAppearance.STICKS);
		if (rerturnDefaultValue && display == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_STICKMODEL_DISPLAY;
		}
		return display;
	}



	/**
	 * Replaces this object by a NodeAppearanceValue holding its state when serialized.
	 */
	public Object writeReplace() throws ObjectStreamException {
		NodeAppearanceValue res = new NodeAppearanceValue();
		res.atomColor = this.atomColor;
		res.atomOpacity = this.atomOpacity;
		res.atomSize = this.atomSize;
		res.atomSizeBy = this.atomSizeBy;
		res.bondColor = this.bondColor;
		res.bondOpacity = this.bondOpacity;
		res.bondSize = this.bondSize;
		res.cartoonColor = this.cartoonColor;
		res.cartoonOpacity = this.cartoonOpacity;
		res.displayOptions = this.displayOptions;
		res.modelColor = this.modelColor;
		res.modelOpacity = this.modelOpacity;
		res.modelRandomCols = this.modelRandomCols;
		res.modelToDisplay = this.modelToDisplay;

		return res;

	}

	/**
	 * Gets size of atoms.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return size size
	 */
	public int getAtomSize(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && atomSize == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_ATOM_SIZE;
		}
		return atomSize;
	}

	/**
	 * Gets size of bonds.
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return size size
	 */
	public int getBondSize(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && bondSize == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_BOND_SIZE;
		}
		return bondSize;
	}

	/**
	 * @see com.zalvevio.data.Replaceable#restoreState(java.lang.Object)
	 */
	public void restoreState(Object state) throws ObjectStreamException {
		NodeAppearanceValue res = (NodeAppearanceValue) state;
		this.atomColor = res.atomColor;
		this.atomOpacity = res.atomOpacity;
		this.atomSize = res.atomSize;
		this.atomSizeBy = res.atomSizeBy;
		this.bondColor = res.bondColor;
		this.bondOpacity = res.bondOpacity;
		this.bondSize = res.bondSize;
		this.cartoonColor = res.cartoonColor;
		this.cartoonOpacity = res.cartoonOpacity;
		this.displayOptions = res.displayOptions;
		this.modelColor = res.modelColor;
		this.modelOpacity = res.modelOpacity;
		this.modelRandomCols = res.modelRandomCols;
		this.modelToDisplay = res.modelToDisplay;
	}

	/**
	 * Sets display options of pipes and the model shown in pipe mode.
	 *
	 * @param display
	 *                display
	 * @param model
	 *                model to display
	 */
	public void setDisplayPipes(boolean display, int model) {
		displayOptions.put(NodeAppearance.PIPES, display);
		modelToDisplay = model;
	}

	/**
	 * @return the model shown in pipe mode
	 */
	public int getModelToDisplay() {
		if (modelToDisplay == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_MODEL_TO_DISPLAY;
		}
		return modelToDisplay;
	}

	/**
	 * @param display
	 *                display
	 */
	public void setDisplayStickmodel(boolean display) {
		displayOptions.put(NodeAppearance.STICKS, display);
	}

	/**
	 * @param display
	 *                display
	 */
	public void setDisplayMultipleModels(boolean display) {
		displayOptions.put(NodeAppearance.MULTIPLE, display);
	}

	/**
	 * @param modelColor
	 *                color of a model
	 */
	public void setModelColor(Color modelColor) {
		this.modelColor = modelColor;
	}

	/**
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return color of a model
	 */
	public Color getModelColor(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && modelColor == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_MODEL_COLOR;
		}
		return modelColor;
	}

	/**
	 * @param useRandomColors
	 *                whether multiple models use random colors
	 */
	public void setMultipleModelRandomColors(Boolean useRandomColors) {
		modelRandomCols = useRandomColors;
	}

	/**
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return whether multiple models use random colors
	 */
	public Boolean getMultipleModelRandomColors(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && modelRandomCols == null && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_MODEL_RANDOM_COLORS;
		}
		return modelRandomCols;
	}

	/**
	 *
	 * @param opacity
	 *                opacity of a model
	 */
	public void setModelOpacity(int opacity) {
		modelOpacity = opacity;
	}

	/**
	 *
	 * @param rerturnDefaultValue
	 *                Whether or not to return the value for default
	 * @return opacity of a model
	 */
	public int getModelOpacity(boolean rerturnDefaultValue) {
		if (rerturnDefaultValue && modelOpacity == -1 && !StructureNode.skipChecks) {
			return NodeAppearance.DEFAULT_MODEL_OPACITY;
		}
		return modelOpacity;
	}



    @Override
    public String toString()
    {
        return toString("");
    }
	/**
	 * Creates a compact string representation of this object
	 */
	public String toString(String tab) {
        String delimiter = STRINGS[0];
	    boolean disableNullCheck = StructureNode.skipChecks;
		StringBuffer b = new StringBuffer();
		ArrayList attributes = new ArrayList();
		Boolean isOn;
		if (disableNullCheck || (isOn = displayAtoms(true)) != null && isOn.booleanValue() ) {
			b.append(tab + STRINGS[12]);
			if (disableNullCheck || getAtomColor(true) != null) {
				Color c = getAtomColor(true);
				String colorString = c.getRed() + delimiter + c.getGreen() + "" + c.getBlue() + "";
				attributes.add(STRINGS[11] + colorString);
			}
			if (disableNullCheck || getAtomOpacity(true) != NodeAppearance.UNDEFINED) {
				attributes.add(STRINGS[7] + getAtomOpacity(true) + "");
			}
			if (disableNullCheck || getAtomSize(true) != NodeAppearance.UNDEFINED) {
				attributes.add(STRINGS[5] + getAtomSize(true) + STRINGS[2]);
			}
			b.append(commaSeparate(attributes));
			b.append(STRINGS[10]);
		}

		if (disableNullCheck || (isOn = displayBonds(true)) != null && isOn.booleanValue()) {
			b.append(tab + STRINGS[1]);
			if (disableNullCheck || getBondColor(true) != null) {
				Color c = getBondColor(true);
				String colorString = c.getRed() + delimiter + c.getGreen() + "" + c.getBlue() + "";
				attributes.add(STRINGS[11] + colorString);
			}
			if (disableNullCheck || getBondOpacity(true) != NodeAppearance.UNDEFINED) {
				attributes.add(STRINGS[7] + getBondOpacity(true) + "");
			}
			if (disableNullCheck || getBondSize(true) != NodeAppearance.UNDEFINED) {
				attributes.add(STRINGS[5] + getBondSize(true));
			}
			b.append(commaSeparate(attributes));
			b.append(STRINGS[10]);
		}
		if (disableNullCheck || (isOn = displayMultiple(true)) != null && isOn.booleanValue() ) {
			b.append(tab + STRINGS[3]);

			if (disableNullCheck || getModelColor(true) != null) {
				Color c = getModelColor(true);
				String colorString = c.getRed() + delimiter + c.getGreen() + "" + c.getBlue() + "";
				attributes.add(STRINGS[11] + colorString);
			}

			if (disableNullCheck || getModelOpacity(true) != NodeAppearance.UNDEFINED) {
				attributes.add(STRINGS[7] + getModelOpacity(true) + "");
			}

			b.append(commaSeparate(attributes));
			b.append(STRINGS[10]);
		}
		if (disableNullCheck || (isOn = displayPipes(true)) != null && isOn.booleanValue()) {
			b.append(tab + STRINGS[4]);

			if (disableNullCheck || getModelToDisplay() != NodeAppearance.UNDEFINED) {
				attributes.add(STRINGS[9] + getModelToDisplay());
			}

			if (disableNullCheck || getModelColor(true) != null) {
				Color c = getModelColor(true);
				String colorString = c.getRed() + delimiter + c.getGreen() + "" + c.getBlue() + "";
				attributes.add(STRINGS[11] + colorString);
			}

			if (disableNullCheck || getModelOpacity(true) != NodeAppearance.UNDEFINED) {
				attributes.add(STRINGS[7] + getModelOpacity(true) + "");
			}
			b.append(commaSeparate(attributes));
			b.append(STRINGS[10]);
		}
		if (disableNullCheck || (isOn = displayCartoon(true)) != null && isOn.booleanValue()) {
			b.append(tab + STRINGS[6]);
			if (disableNullCheck || getCartoonColor(true) != null) {
				Color c = getCartoonColor(true);
				String colorString = c.getRed() + delimiter + c.getGreen() + "" + c.getBlue() + "";
				attributes.add( STRINGS[11] + colorString);
			}
			if (disableNullCheck || getCartoonOpacity(true) != NodeAppearance.UNDEFINED) {
				attributes.add( STRINGS[7] + getCartoonOpacity(true) + "");
			}
			b.append(commaSeparate(attributes));
			b.append(STRINGS[10]);
		}

		if (disableNullCheck || (isOn = displayStickModel(true)) != null && isOn.booleanValue()) {
			b.append(tab + STRINGS[8]);
			// the stick model uses the cartoon's color and opacity
			if (disableNullCheck || getCartoonColor(true) != null) {
				Color c = getCartoonColor(true);
				String colorString = c.getRed() + delimiter + c.getGreen() + "" + c.getBlue() + "";
				attributes.add( STRINGS[11] + colorString);
			}
			if (disableNullCheck || getCartoonOpacity(true) != NodeAppearance.UNDEFINED) {
				attributes.add( STRINGS[7] + getCartoonOpacity(true) + "");
			}
			b.append(commaSeparate(attributes));
			b.append(STRINGS[10]);
		}
		return b.toString();

	}

	/**
	 * Joins the attributes with the delimiter and clears the list.
	 *
	 * @param attributes
	 *                attributes to join
	 * @return the joined attributes
	 */
	private String commaSeparate(ArrayList attributes) {
        String delimiter = STRINGS[0];
	    String s = "";
	    Iterator i = attributes.iterator();
		while (i.hasNext()) {
			s += i.next();
			if (i.hasNext()) {
				s+=delimiter;
			}

		}
	  	attributes.clear();
		return s;
	}

}
