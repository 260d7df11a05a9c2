/*
 * Models one helix or loop of an RNA secondary structure laid over a shared list of bases. It
 * works out which bases belong to the part, places them, and draws them. init must run before
 * radius, connectedBy, calcRotation or draw, because those methods read realBases, which init
 * fills. attach builds the adjacency list that connectedBy, adjacentLoops and otherEnd walk. draw
 * lays out loop bases on a circle and helix bases on two parallel lines, all relative to the
 * part's own origin. Equality and hashing use only id, while compareTo orders parts by size.
 */
package com.zalvevio.graphics.rna;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SubStructure implements Comparable<SubStructure>
{
	static final int HELIX=1;	
	static final int LOOP=2;
	private final List<SubStructure> connectedTo=new ArrayList<SubStructure>();
	private final int start, end;
	private int type=0;
	private int size;
	private final int id;
	/**
	 * Full base list of the structure, shared by position; start, end and size index into it.
	 */
	private final List<Base> bases;
	/**
	 * Null until init runs.
	 */
	private List<Base> realBases;
	private double rotation=0.0, scale=1.0;
	private Vec vec=new Vec(0, 0);
	private final double[] hx=new double[4], hy=new double[4];
	private static final double HW=15;
	static final double HD=15;
	private final double radiusPerBase=3.0;
	private final RnaDrawer rnaDrawer;
	SubStructure(int id, int type, int start, int end, int size, RnaDrawer rnaDrawer, List<Base>bases)
	{
		this.id=id;
		this.type=type;	
		this.bases=bases;
		this.start=start;
		this.end=end;			
		this.size=size;
		this.rnaDrawer=rnaDrawer;
	}
	/**
	 * For a loop, the walk steps from start to end. When a base other than start is paired to a
	 * later position, the walk jumps to that partner, which skips the enclosed region. Example:
	 * start 10, end 30, base 12 paired with 25 gives 12 and 25, then continues at 26. For a helix,
	 * it takes each base of the first strand if it is real, plus its partner.
	 */
	List<Base> calcRealBases()
	{		
		List<Base> list=new ArrayList<Base>();
		int index=start;//add bases and chosen opposite pairs
			
		if(type==LOOP)
		{
			while(index<=end)
			{
				Base b=bases.get(index);
				if(b.isReal())list.add(b);
					
				Base pair=b.pairedTo();
				// Once at the partner, its pair lies below, so the walk simply advances.
				if(pair!=null&&index!=start) {if(index<pair.getPos())index=pair.getPos(); else ++index;}
				else ++index;
			}	
		}
		else
		{
			for(; index<start+size; ++index) 
			{
				Base b=bases.get(index);
				if(b.isReal())list.add(b);
					
				Base pair=b.pairedTo();
				// The partner is added even when it is null; init skips null entries.
				list.add(pair);
			}
		}
		return list;
	}
	boolean isLoop(){return type==LOOP;}
		
	void scale(double scale)
	{
		this.scale=scale;
	}
	double getScale(){return scale;}
	void translate(double x, double y)
	{
		vec=new Vec(x, y);
	}
	void translate(Vec v)
	{
		this.vec=v.copy();
	}
	void rotate(double angle)
	{
		this.rotation=angle;
	}
	private boolean adjacent(SubStructure other)
	{
		return connectedTo.contains(other);
	}
	List<Base> getRealBases()
	{
		return realBases;
	}
	/**
	 * Returns null unless other was attached. It collects the four helix end positions: first and
	 * last of the start strand, and of the end strand. It then scans the loop's bases for matches,
	 * keeping the first as b1 and a later one as b2. Example: start 5, size 3, end 40 gives
	 * positions 5, 7, 40 and 38.
	 */
	BasePair connectedBy(SubStructure other)
	{
		if(!adjacent(other))return null;
		int p[]=new int[4];
		List<Base> baseslist=new ArrayList<Base>();
		if(isHelix())
		{
			p[0]=start;
			p[1]=start+size-1;
			p[2]=end;
			p[3]=end-size+1;
			baseslist=other.getRealBases();
		}else
		{
			p[0]=other.getStart();
			p[1]=other.getStart()+other.size()-1;
			p[2]=other.getEnd();
			p[3]=other.getEnd()-other.size()+1;
			baseslist=realBases;
		
		}
		Base b1=null, b2=null;
		for(int i=0; i<baseslist.size(); ++i)
		{
			Base b=baseslist.get(i);
			for(int j=0; j<4; ++j)
				if(b.getPos()==p[j])
				{
					if(b1==null)b1=b;
					else b2=b;		
				}
		}
		return new BasePair(b1, b2);
	}
	/**
	 * Grows with the number of bases: 10 bases at scale 1 gives 30.
	 */
	double radius() 
	{ 
		return realBases.size()*radiusPerBase*scale;
	}
	Vec getPosition() {return vec.copy();}
	/**
	 * Sets the rotation so that the gap between b1 and b2 faces angle + 180. Example: with 8 bases
	 * at indices 0 and 7, cur is 7.5 and rotangle is 360 - 337.5 = 22.5. An angle of 90 becomes
	 * 270, so the rotation is 247.5.
	 */
	void calcRotation(Base b1, Base b2, double angle)
	{
		int index1=realBases.indexOf(b1);
		int index2=realBases.indexOf(b2);
		if(index1>index2) {int swap=index2; index2=index1; index1=swap;}
		
		angle+=180.0;
		angle=angle%360.0;
		
		double cur;
		if(index1==0)
			cur=index2+0.5;
		else cur=index1+0.5;
		double rotangle=360.0/realBases.size()*cur;
		//rotate it back at the end:
		rotangle=360.0-rotangle;
		
		//the rotation angle:
		double correction=angle-rotangle;
		rotate(correction);
		
	}
	/**
	 * With drawit false, only the layout, the base angles and the bounding box are computed. The
	 * box starts as a 1x1 square at the origin and grows by a 15x15 square per base, shifted by
	 * the translation.
	 */
	VecRectangle draw(Graphics2D gp, boolean drawit)
	{
		VecRectangle box=new VecRectangle(0, 0, 1, 1);
		
		gp.setColor(Color.black);											
		Font font=new Font("Dialog", Font.BOLD, 12);
		FontMetrics fm=gp.getFontMetrics(font);
		double h=fm.getHeight();
		double stringh=h/2.4;
		
		if(isLoop())
		{
			List<Base> list=this.realBases;
			double rad=list.size()*radiusPerBase*scale;
			gp.setColor(rnaDrawer.lineColor);
			if(drawit)
			DrawingTools.drawcircle(gp, 0, 0, rad, this);
			double rotangle=360.0/list.size();
			double totalangle=0.0;
			for(int i=0; i<list.size(); ++i) 
			{
				Base b=list.get(i);
				// Base i sits at 360 - i*360/n plus rotation, mod 360. With 4 bases and no
				// rotation, that gives 0, 270, 180 and 90.
				totalangle=360.0-rotangle*(i);
				double finalangle=(totalangle+rotation)%360.0;
				b.setAngle(finalangle);
				double curx=rad, cury=0;
				Vec p1=Vec.rotate(curx, cury, finalangle);
				curx=p1.x; cury=p1.y;
				DrawingTools.drawstring(gp, b, curx, cury, drawit, this);
				box=box.createUnion(new VecRectangle((int)(curx+vec.x-5), (int)(cury+vec.y+stringh), 15, 15));
			}
		}
		if(isHelix())
		{
			double len=size-1;
			
			//compute the location of the two lines for the helix
			//that is drawn, but not the bases.
			double d=(len/2.0)*HW*scale;
			hx[0]=-d; hx[1]=d; hx[2]=-d; hx[3]=d;
			hy[0]=HD/2*scale; hy[1]=HD/2*scale; hy[2]=-HD/2*scale; hy[3]=-HD/2*scale;
			for(int i=0; i<4; ++i)
				{
					Vec p=Vec.rotate(hx[i], hy[i], rotation);
					hx[i]=p.x; hy[i]=p.y;
				}
			if(drawit){
				gp.setColor(rnaDrawer.lineColor);
				DrawingTools.drawline(gp, hx[0], hy[0], hx[1], hy[1], this);
				DrawingTools.drawline(gp, hx[2], hy[2], hx[3], hy[3], this);
			}
			
			double addx=(hx[1]-hx[0])/len;
			double addy=(hy[1]-hy[0])/len;

			//draw from top to bottom
			double curx=hx[0], cury=hy[0];
			
			//a single-pair helix holding the first base starts from its end position
			int startpos=start, endpos=end;
			if(size==1)
			{
				
				Base b=bases.get(startpos);
				if(b.getRealPos()==0)
				{
					int temp=startpos;
					startpos=endpos;
					endpos=temp;
				}
			}
			for(int i=startpos; i<startpos+size; ++i)
			{
				Base b=bases.get(i);
				DrawingTools.drawstring(gp, b, curx, cury, drawit, this);
				
				box=box.createUnion(new VecRectangle((int)(curx+vec.x-5), (int)(cury+vec.y+stringh), 15, 15));
				curx+=addx; cury+=addy;	
			}
			curx=hx[2]; cury=hy[2];
			// The end strand is walked downward along the second line, so each base lands opposite
			// the partner drawn on the first line.
			for(int i=endpos; i>endpos-size; --i)
			{
				Base b=bases.get(i);
				DrawingTools.drawstring(gp, b, curx, cury, drawit, this);
				
				box=box.createUnion(new VecRectangle((int)(curx+vec.x-5), (int)(cury+vec.y+stringh), 15, 15));
				curx+=addx; cury+=addy;	
			}
		}
		return box;
		
		
	}
	boolean isHelix(){return type==HELIX;}
	public String toString()
	{
		String res="";
		if(type==HELIX)res+="Type:Helix\n";
		else res+="Type:Loop\n";
		res+="id = "+id+", size = "+size+", start = "+start+", end  = "+end+"\n";
		res+="connected to: "+connectedTo.size()+"\n";
		if(realBases!=null)res+="real size: "+realBases.size()+"\n";
		return res;
	}
	/**
	 * Also registers this part as the loop of every non-null base it owns.
	 */
	void init()
	{
		realBases=calcRealBases();
		
		for(Iterator<Base> iter=realBases.iterator(); iter.hasNext();)
		{
			Base b=iter.next();
			if(b==null)continue;
			b.setLoop(this);
		}
	
		
	}
	/**
	 * Collects loops two steps away through each neighbour, leaving out this one. Any second-step
	 * neighbour that is a helix makes the result empty. Helices also get an empty list.
	 */
	List<SubStructure> adjacentLoops()
	{
		List<SubStructure> list=new ArrayList<SubStructure>();
		if(isHelix())return list;
		
		for(Iterator<SubStructure> iter=connectedTo.iterator(); iter.hasNext();)
		{
			SubStructure other=iter.next();
			for(Iterator<SubStructure> iter2=other.connectedTo().iterator(); iter2.hasNext();)
			{
				SubStructure loop=iter2.next();
				if(loop.isHelix())return new ArrayList<SubStructure>();
				if(loop.id()!=id)list.add(loop);
			}
		}
		return list;
	}
	int id(){return this.id;}
	List<SubStructure> connectedTo(){return this.connectedTo;}
	/**
	 * Gives the first neighbour of a helix that is not notthis, or null for loops or when there is
	 * none.
	 */
	SubStructure otherEnd(SubStructure notthis)
	{
		if(isLoop())return null;
		for(Iterator<SubStructure> iter=connectedTo.iterator(); iter.hasNext();)
		{
			SubStructure s=(SubStructure)iter.next();
			if(!s.equals(notthis)) return s;
		}
		return null;
	}
	int getStart() {return start;}
	double getRotation() {return rotation;}
	Base getStartBase()	{return bases.get(start);}
	int getEnd() {return end;}
	int size(){return size;}
	void setSize(int size) {this.size=size;}
	void attach(SubStructure sub){connectedTo.add(sub);}
	/**
	 * True only for strict nesting on both ends.
	 */
	boolean contains(SubStructure other)
	{
		if(start<other.getStart()&&other.getEnd()<end)return true;
		else return false;
	}
	boolean larger(Object obj)
	{
		SubStructure other=(SubStructure)obj;
		if(size>other.size())return true;
		return false;
	}
	

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final SubStructure other = (SubStructure) obj;
		if (id != other.id)
			return false;
		return true;
	}

	boolean largerEqual(Object obj)
	{
		SubStructure other=(SubStructure)obj;
		if(size>=other.size())return true;
		return false;
	}
	public int compareTo(SubStructure other)
	{
		if(other.size()==this.size())return 0;
		if(this.size<other.size())return -1;else return 1;
	}	
	RnaDrawer getRnaDrawer()
	{
		return rnaDrawer;
	}


	
	
}
