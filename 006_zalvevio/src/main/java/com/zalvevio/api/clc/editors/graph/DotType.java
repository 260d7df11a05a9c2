/*
 * Fixed set of dot marker shapes, each drawn centered on the current graphics origin by its own
 * drawInternal. draw applies a thin stroke around that call and then restores the caller's stroke.
 * VALUES lists the constants in the order of their indexes, so getFromInt(i) returns the constant
 * whose asInt() is i. VISIBLE_DOTS is the same list without NONE. Shapes are looked up by name
 * either exactly or ignoring case.
 */
package com.zalvevio.api.clc.editors.graph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DotType{
	/**
	 * Half the width of the outline shapes: they span -4..4, an 8-pixel box around the origin.
	 */
	public static final int BASE_SIZE=4;
	/**
	 * Radius of the small center dot, which fills a 2-by-2 oval.
	 */
	private static final int DOT_SIZE=1;
	public static final Stroke STROKE=new BasicStroke(.7f);

	public static final DotType NONE=new DotType("None",0){
		@Override
		public void drawInternal(final Graphics2D g2d){}};

	public static final DotType CROSS=new DotType("Cross",1){
		@Override
		public void drawInternal(final Graphics2D g2d){
			g2d.drawLine(-BASE_SIZE,-BASE_SIZE,BASE_SIZE,BASE_SIZE);
			g2d.drawLine(-BASE_SIZE,BASE_SIZE,BASE_SIZE,-BASE_SIZE);
		}
	};

	public static final DotType PLUS=new DotType("Plus",2){
		@Override
		public void drawInternal(final Graphics2D g2d){
			g2d.drawLine(0,-BASE_SIZE,0,BASE_SIZE);
			g2d.drawLine(-BASE_SIZE,0,BASE_SIZE,0);
		}
	};

	public static final DotType SQUARE=new DotType("Square",3){
		@Override
		public void drawInternal(final Graphics2D g2d){
			g2d.drawRect(-BASE_SIZE,-BASE_SIZE,2*BASE_SIZE,2*BASE_SIZE);
			drawSmallDot(g2d);
		}
	};

	public static final DotType DIAMOND=new DotType("Diamond",4){
		@Override
		public void drawInternal(final Graphics2D g2d){
			// Rotating by 45 degrees turns the square into a diamond. Rotating back restores the
			// transform before the center dot is drawn and before control returns to the caller.
			g2d.rotate(Math.PI/4);
			g2d.drawRect(-BASE_SIZE,-BASE_SIZE,2*BASE_SIZE,2*BASE_SIZE);
			g2d.rotate(-Math.PI/4);
			drawSmallDot(g2d);
		}
	};

	public static final DotType CIRCLE=new DotType("Circle",5){
		@Override
		public void drawInternal(final Graphics2D g2d){
			g2d.drawOval(-BASE_SIZE,-BASE_SIZE,2*BASE_SIZE,2*BASE_SIZE);
			drawSmallDot(g2d);
		}
	};

	public static final DotType TRIANGLE=new DotType("Triangle",6){
		@Override
		public void drawInternal(final Graphics2D g2d){
			// The vertices (-4,3), (4,3) and (0,-3) put the base below the apex, since screen y
			// grows downward, so the triangle points up.
			g2d.drawPolygon(new int[]{-BASE_SIZE,BASE_SIZE,0},new int[]{3,3,-3},3);
			drawSmallDot(g2d);
		}
	};

	public static final DotType REVERSE_TRIANGLE=new DotType("Reverse triangle",7){
		@Override
		public void drawInternal(final Graphics2D g2d){
			// A half turn flips the same triangle to point down; the inverse turn afterwards
			// restores the transform.
			g2d.rotate(Math.PI);
			g2d.drawPolygon(new int[]{-BASE_SIZE,BASE_SIZE,0},new int[]{3,3,-3},3);
			g2d.rotate(-Math.PI);
			drawSmallDot(g2d);
		}
	};

	public static final DotType DOT=new DotType("Dot",8){
		@Override
		public void drawInternal(final Graphics2D g2d){
			g2d.fillOval(-BASE_SIZE,-BASE_SIZE,2*BASE_SIZE,2*BASE_SIZE);
		}
	};

	public static final DotType POINT=new DotType("Point",9){
		@Override
		public void drawInternal(final Graphics2D g2d){
			g2d.fillOval(-DOT_SIZE,-DOT_SIZE,2*DOT_SIZE,2*DOT_SIZE);
		}
	};

	public static final List<DotType> VALUES;
	public static final List<DotType> VISIBLE_DOTS;

	static{
		// The order here must match the index given to each constructor, because getFromInt and
		// asInt rely on list position equaling the index.
		final List<DotType> list=new ArrayList<>();
		list.add(NONE);
		list.add(CROSS);
		list.add(PLUS);
		list.add(SQUARE);
		list.add(DIAMOND);
		list.add(CIRCLE);
		list.add(TRIANGLE);
		list.add(REVERSE_TRIANGLE);
		list.add(DOT);
		list.add(POINT);
		VALUES=Collections.unmodifiableList(list);
		// The subList from position 1 leaves out only NONE, which has index 0.
		VISIBLE_DOTS=Collections.unmodifiableList(VALUES.subList(1,VALUES.size()));
	}

	private final String name;
	private final int index;

	protected DotType(final String name,final int index){
		this.name=name;
		this.index=index;
	}

	public final void draw(final Graphics2D g2d){
		// The caller's stroke is saved and put back, so drawing a marker does not change the
		// stroke used for later drawing.
		final Stroke stroke=g2d.getStroke();
		g2d.setStroke(STROKE);
		drawInternal(g2d);
		g2d.setStroke(stroke);
	}

	protected abstract void drawInternal(final Graphics2D g2d);

	private static void drawSmallDot(final Graphics2D g2d){
		g2d.fillOval(-DOT_SIZE,-DOT_SIZE,2*DOT_SIZE,2*DOT_SIZE);
	}

	public int asInt(){
		return index;
	}

	public String getName(){
		return name;
	}

	@Override
	public String toString(){
		return getName();
	}

	/**
	 * An index outside 0..9 throws IndexOutOfBoundsException from List.get.
	 */
	public static DotType getFromInt(final int index){
		return VALUES.get(index);
	}

	/**
	 * Returns null when no name matches exactly; a null s matches nothing, so it also gives null.
	 */
	public static DotType tryGetFromString(final String s){
		for(final DotType dotType : VALUES){
			if(dotType.getName().equals(s)){
				return dotType;
			}
		}
		return null;
	}

	/**
	 * Same exact-name lookup, but an unknown name throws IllegalArgumentException instead of
	 * returning null.
	 */
	public static DotType getFromString(final String s){
		final DotType dotType=tryGetFromString(s);
		if(dotType==null){
			throw new IllegalArgumentException("Unrecognized dot type " + s);
		} else{
			return dotType;
		}
	}

	/**
	 * For example, "circle" and "CIRCLE" both return CIRCLE.
	 */
	public static DotType tryGetFromStringIgnoreCase(final String s){
		for(final DotType dotType : VALUES){
			if(dotType.getName().equalsIgnoreCase(s)){
				return dotType;
			}
		}
		return null;
	}
}
