/*
 * A mutable 2D point: add, mul, normalize and rotate change it in place and return it for
 * chaining, while copy and the static rotate make new instances.
 */
package com.zalvevio.graphics.rna;

class Vec
{
	double x, y;
	private double len;
	Vec(double x, double y){this.x=x; this.y=y;}
	private double length(){len=Math.sqrt(x*x+y*y); return len;}
	Vec normalize(){mul(1.0/length()); return this;}
	Vec add(Vec v){ x+=v.x; y+=v.y; return this;}
	Vec mul(double s){x*=s; y*=s; return this;}
	Vec copy(){ return new Vec(x, y);}
	/**
	 * Rotates counter-clockwise in standard axes, so (1,0) turned by 90 gives about (0,1).
	 */
	Vec rotate(double angle) {//angle in degrees
		double theta=(angle/180.0)*Math.PI;
	    double cosv=Math.cos(theta), sinv=Math.sin(theta);
	  
	    double temp1 = cosv*x - y*sinv; 
	    double temp2 = sinv*x + y*cosv;
	    this.x=temp1;
	    this.y=temp2;
	    
	    return this;
	   }
	public String toString(){return "("+x+","+y+")";}
	static Vec rotate(double x, double y, double angle){Vec v=new Vec(x, y); return v.rotate(angle);}
}
