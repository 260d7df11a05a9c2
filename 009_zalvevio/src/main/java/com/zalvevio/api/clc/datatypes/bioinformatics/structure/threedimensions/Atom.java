package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.AtomValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;

public class Atom
extends StructureNode
implements Replaceable
{

	/**
	 * The x coordinate of the atom
	 **/
	private double x = Double.NaN;
	/**
	 * The y coordinate of the atom
	 **/
	private double y = Double.NaN;
	/**
	 * The z coordinate of the atom
	 **/
	private double z = Double.NaN;
	/**
	 * The atomic symbol
	 **/
	private String symbol;
	/**
	 * The alternate location identifier (a letter) for the atom, if the atom position is a disorder. 
	 **/
	private String altIdentifier;


	/**
	 * The position string of the atom.
	 **/
	private String position;
	/**
	 * The occupancy of the atom.
	 **/
	private double occupancy;
	/**
	 * The temperature factor of the atom.
	 **/
	private double tempFactor;
	/**
	 * The charge of the atom.
	 **/
	private String charge;


	/**
	 * The standard deviation of the x-coordinate of the atom
	 **/
	private double stdDeviationX;

	/**
	 * The standard deviation of the y-coordinate of the atom
	 **/
	private double stdDeviationY;

	/**
	 * The standard deviation of the z-coordinate of the atom
	 **/
	private double stdDeviationZ;

	/**
	 * The standard deviation of the occupancy of the atom
	 **/
	private double stdDeviationOcc;

	/**
	 * The standard deviation of the temperature factor of the atom
	 **/
	private double stdDeviationTempFactor;



	/**
	 * U[1,1] defines the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int U1_1;
	/**
	 * U[2,2] defines the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int U2_2;
	/**
	 * U[3,3] defines the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int U3_3;
	/**
	 * U[1,2] defines the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int U1_2;
	/**
	 * U[1,3] defines the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int U1_3;
	/**
	 * U[2,3] defines the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int U2_3;

	/**
	 * U[1,1] defines the standard deviation of the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int devU1_1;
	/**
	 * U[2,2] defines the standard deviation of the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int devU2_2;
	/**
	 * U[3,3] defines the standard deviation of the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int devU3_3;
	/**
	 * U[1,2] defines the standard deviation of the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int devU1_2;
	/**
	 * U[1,3] defines the standard deviation of the anisotropic temperature factor in a crystallographic frame.
	 **/
	private int devU1_3;
	/**
	 * U[2,3] defines the standard deviation anisotropic temperature factor in a crystallographic frame.
	 **/
	private int devU2_3;







	/**
	 * The serial number identifier of the atom
	 **/
	private int seqNum;

	public static int sharedCounter = 0;

	/**
	 * Messages used by toString and verify, stored in encoded form.
	 **/
	private static final String[] MESSAGES;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		MESSAGES = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			// each character is XOR-ed with a repeating five-value key
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 124;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 89;
					break;
				default:
					key = 75;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			MESSAGES[index] = new String(chars).intern();
		}
	}


	/**
	 * Creates a new <code>Atom</code> node of type 2
	 * with the given coordinates and attributes.
	 **/
	public Atom(StructureNode parent, double x, double y, double z, String symbol,
			String description, String position, String altIdentifier,
			double occupancy, double tempFactor, String charge,
			int seqNum){
		super(parent, description, 2);
		this.position = position;
		this.altIdentifier = altIdentifier;
		this.x = x;
		this.y = y;
		this.z = z;
		this.seqNum = seqNum;
		nodesWithAppearance = new ArrayList();
		this.symbol = symbol;
		this.tempFactor = tempFactor;
		this.occupancy = occupancy;
		this.charge = charge;
	}

	public Atom() {
	}

	/**
	 * Gets the radiusAttribute of the Atom object
	 *
	 * @return the radiusAttribute value
	 */
	public double getRadius() {
		return Constants.getAtomRadii(symbol);
	}

	/**
	 * Sets the pointAttribute of the Atom object
	 *
	 * @param x The new pointAttribute value
	 */
	public void setPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Sets the symbolAttribute of the Atom object
	 *
	 * @param symbol The new symbolAttribute value
	 */
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * Gets the symbolAttribute of the Atom object
	 *
	 * @return The symbolAttribute value
	 */
	public String getSymbol() {
		return symbol;
	}

	/**
	 * Gets the xAttribute of the Atom object
	 *
	 * @return the xAttribute value
	 */
	public double getX() {
		return x;
	}

	/**
	 * Gets the yAttribute of the Atom object
	 *
	 * @return the yAttribute value
	 */
	public double getY() {
		return y;
	}

	/**
	 * Gets the zAttribute of the Atom object
	 *
	 * @return the zAttribute value
	 */
	public double getZ() {
		return z;
	}

	/**
	 * Returns the string representation of the <code>Atom</code>.
	 *
	 * @return a string representation of the object
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(	MESSAGES[8] +
				symbol + MESSAGES[10] +
				position + MESSAGES[9] +
				id + MESSAGES[6] +
				x + MESSAGES[7] +
				y + MESSAGES[7] +
				z +
				"");
		return buffer.toString();
	}



	/**
	 * An atom has no children.
	 *
	 * @return null
	 */
	public ArrayList getChildren() {
		return null;
	}

	/**
	 * Gets the seqNum attribute of the parent.
	 *
	 * @return the seqNum of the parent NodeCollection if it has type 3 or 0, otherwise -1
	 */
	@Override
	public int getSeqNum() {
		int returnValue = -1;
		if (parent.getType() == 3 || parent.getType() == 0) {
			returnValue = ((NodeCollection) parent).getSeqNum();
		}
		return returnValue;
	}

	/**
	 * Sets the positionAttribute of the Atom object
	 *
	 * @param position The new positionAttribute value
	 */
	public void setPos(String position) {
		this.position = position;
	}

	/**
	 * Gets the positionAttribute of the Atom object
	 *
	 * @return The positionAttribute value
	 */
	public String getPos() {
		return position;
	}


	/**
	 * Sets the occupancy attribute of the object
	 *
	 * @param value	the value of the occupancy of the atom
	 */
	public void setOccupancy(double value){
		occupancy = value;	
	}

	/**
	 * Sets the temperature factor attribute of the object
	 *
	 */
	public void setTempFactor(double value){
		tempFactor = value;	
	}


	/**
	 * Sets the atomic charge attribute
	 *
	 * @param	value of the charge
	 */
	public void setCharge(String value){
		charge = value;
	}	


	/**
	 * Sets the altIdentifier attribute
	 *
	 * @param	value of the altIdentifier
	 */
	public void setAltIdentifier(String value){
		altIdentifier = value;
	}



	/**
	 * Gets the altIdentifier attribute
	 *
	 * @return altIdentifier value
	 */
	public String getAltIdentifier(){
		return altIdentifier;
	}

	/**
	 * Sets the standard deviation of the x-coordinate to the atom
	 *
	 * @param	value of the stdDeviationX
	 */
	public void setStdDeviationX(double value){
		stdDeviationX = value;
	}

	/**
	 * Gets the standard deviation of the x-coordinate
	 *
	 * @return stdDeviationX value
	 */
	public double getStdDeviationX(){
		return stdDeviationX;
	}

	/**
	 * Sets the standard deviation of the y-coordinate to the atom
	 *
	 * @param	value of the stdDeviationY
	 */
	public void setStdDeviationY(double value){
		stdDeviationY = value;
	}

	/**
	 * Gets the standard deviation of the y-coordinate
	 *
	 * @return stdDeviationY value
	 */
	public double getStdDeviationY(){
		return stdDeviationY;
	}

	/**
	 * Sets the standard deviation of the z-coordinate to the atom
	 *
	 * @param	value of the stdDeviationZ
	 */
	public void setStdDeviationZ(double value){
		stdDeviationZ = value;
	}

	/**
	 * Gets the standard deviation of the z-coordinate
	 *
	 * @return stdDeviationZ value
	 */
	public double getStdDeviationZ(){
		return stdDeviationZ;
	}

	/**
	 * Sets the standard deviation of the Occupancy of the atom
	 *
	 * @param	value of the stdDeviationOcc
	 */
	public void setStdDeviationOccupancy(double value){
		stdDeviationOcc = value;
	}

	/**
	 * Sets the standard deviation of the Temperature Factor of the atom
	 *
	 * @param	value of the stdDeviationTempFactor
	 */
	public void setStdDeviationTempFactor(double value){
		stdDeviationTempFactor = value;
	}

	/**
	 * Sets the anisotropic temperature factors of the atom
	 *
	 * @param u11value of U[1][1] (anisotropic temperature factor)
	 * @param u22value of U[2][2]
	 * @param u33value of U[3][3]
	 * @param u12value of U[1][2]
	 * @param u13value of U[1][3]
	 * @param u23value of U[2][3]  
	 */
	public void setAnisotropicTempFactors(int u11, int u22, int u33, int u12, int u13, int u23){
		U1_1 = u11;
		U2_2 = u22;
		U3_3 = u33;
		U1_2 = u12;
		U1_3 = u13;
		U2_3 = u23;
	}

	/**
	 * Gets anisotropic temperature factor
	 * @return anisotropic temperature factor U[1][1] 
	 */
	public int getAnisotropicTempFactorU1_1(){
		return U1_1;
	}

	/**
	 * Gets anisotropic temperature factor
	 * @return anisotropic temperature factor U[2][2]
	 */
	public int getAnisotropicTempFactorU2_2(){
		return U2_2;
	}

	/**
	 * Gets anisotropic temperature factor
	 * @return U[3][3]
	 */
	public int getAnisotropicTempFactorU3_3(){
		return U3_3;
	}

	/**
	 * Gets anisotropic temperature factor
	 * @return U[1][2]
	 */
	public int getAnisotropicTempFactorU1_2(){
		return U1_2;
	}

	/**
	 * Gets anisotropic temperature factor
	 * @return U[2][3]
	 */
	public int getAnisotropicTempFactorU2_3(){
		return U2_3;
	}

	/**
	 * Gets anisotropic temperature factor
	 * @return U[1][3]
	 */
	public int getAnisotropicTempFactorU1_3(){
		return U1_3;
	}

	/**
	 * Sets the standard deviation of the anisotropic temperature factors
	 *
	 * @param dU11value of U[1][1] (anisotropic temperature factor)
	 * @param dU22value of U[2][2]
	 * @param dU33value of U[3][3]
	 * @param dU12value of U[1][2]
	 * @param dU13value of U[1][3]
	 * @param dU23value of U[2][3]
	 */
	public void setAnisotropicTempFactorDeviation(int dU11, int dU22, int dU33, int dU12, int dU13, int dU23){
		devU1_1 = dU11;
		devU2_2 = dU22;
		devU3_3 = dU33;
		devU1_2 = dU12;
		devU1_3 = dU13;
		devU2_3 = dU23;
	}

	/**
	 * Gets standard deviation of the anisotropic temperature factor
	 * @return standard deviation of anisotropic temperature factor U[1][1] 
	 */
	public int getStdDeviationAnisotropicTempFactorU1_1(){
		return devU1_1;
	}

	/**
	 * Gets standard deviation of anisotropic temperature factor
	 * @return standard deviation of anisotropic temperature factor U[2][2]
	 */
	public int getStdDeviationAnisotropicTempFactorU2_2(){
		return devU2_2;
	}

	/**
	 * Gets standard deviation of anisotropic temperature factor
	 * @return U[3][3]
	 */
	public int getStdDeviationAnisotropicTempFactorU3_3(){
		return devU3_3;
	}

	/**
	 * Gets standard deviation of anisotropic temperature factor
	 * @return U[1][2]
	 */
	public int getStdDeviationAnisotropicTempFactorU1_2(){
		return devU1_2;
	}

	/**
	 * Gets standard deviation of anisotropic temperature factor
	 * @return U[2][3]
	 */
	public int getStdDeviationAnisotropicTempFactorU2_3(){
		return devU2_3;
	}

	/**
	 * Gets standard deviation of anisotropic temperature factor
	 * @return U[1][3]
	 */
	public int getStdDeviationAnisotropicTempFactorU1_3(){
		return devU1_3;
	}

	/**
	 * Gets the occupancy attribute of the object
	 *
	 * @return	occupancy of the atom
	 */
	public double getOccupancy(){
		return occupancy;
	}

	/**
	 * Gets the temperature factor attribute of the object
	 *
	 * @return	temperature factor of the atom
	 */
	public double getTempFactor(){
		return tempFactor;
	}

	/**
	 * Gets the charge attribute of the object
	 *
	 * @return	charge of the atom
	 */
	public String getCharge(){
		return charge;
	}

	/**
	 * Gets the stdDeviationOcc attribute of the object
	 *
	 * @return	Standard Deviation of Occ
	 */
	public double getStdDeviationOcc(){
		return stdDeviationOcc;
	}

	/**
	 * Gets the stdDeviationTempFactor attribute of the object
	 *
	 * @return	stdDeviationTempFactor of the atom
	 */
	public double getStdDeviationTempFactor(){
		return stdDeviationTempFactor;
	}

	/**
	 * Gets the serial number of the atom
	 *
	 * @return	seqNum of the atom
	 */
	public int getIdInt(){
		return seqNum;
	}

	public Object writeReplace() throws ObjectStreamException {
		AtomValue av = new AtomValue();

		av.children = this.children; // list of children

		av.type = this.type;
		av.id = this.id;
		av.description = this.description;
		av.app = this.app; // the appearance of the node

		av.x = this.x; 
		av.y = this.y; 
		av.z = this.z;

		av.symbol = this.symbol; 
		av.seqNum = this.seqNum; 
		av.altIdentifier = this.altIdentifier;
		av.position = this.position;
		av.occupancy = this.occupancy;
		av.tempFactor = this.tempFactor;
		av.charge = this.charge;

		av.stdDeviationX = this.stdDeviationX; 
		av.stdDeviationY = this.stdDeviationY; 
		av.stdDeviationZ = this.stdDeviationZ; 
		av.stdDeviationOcc = this.stdDeviationOcc; 
		av.stdDeviationTempFactor = this.stdDeviationTempFactor;

		av.U1_1 = this.U1_1; 
		av.U2_2 = this.U2_2; 
		av.U3_3 = this.U3_3; 
		av.U1_2 = this.U1_2; 
		av.U1_3 = this.U1_3; 
		av.U2_3 = this.U2_3;

		av.devU1_1 = this.devU1_1; 
		av.devU2_2 = this.devU2_2; 
		av.devU3_3 = this.devU3_3; 
		av.devU1_2 = this.devU1_2; 
		av.devU1_3 = this.devU1_3; 
		av.devU2_3 = this.devU2_3;

		return av;

	}

	public void restoreState(Object o) throws ObjectStreamException {
		AtomValue av = (AtomValue)o;
		this.children = av.children; 
		this.type = av.type;
		this.id = av.id; 
		this.description = av.description; 
		this.app = (NodeAppearance)av.app; 
		this.x = av.x; 
		this.y = av.y; 
		this.z = av.z;
		this.seqNum = av.seqNum; 
		this.symbol = av.symbol; 
		this.altIdentifier = av.altIdentifier;
		this.position = av.position; 
		this.occupancy = av.occupancy;
		this.tempFactor = av.tempFactor;
		this.charge = av.charge;
		this.stdDeviationX = av.stdDeviationX; this.stdDeviationY = av.stdDeviationY; this.stdDeviationZ = av.stdDeviationZ; 
		this.stdDeviationOcc = av.stdDeviationOcc; this.stdDeviationTempFactor = av.stdDeviationTempFactor;
		this.U1_1 = av.U1_1; this.U2_2 = av.U2_2; this.U3_3 = av.U3_3; this.U1_2 = av.U1_2; this.U1_3 = av.U1_3; this.U2_3 = av.U2_3;
		this.devU1_1 = av.devU1_1; this.devU2_2 = av.devU2_2; this.devU3_3 = av.devU3_3; this.devU1_2 = av.devU1_2; this.devU1_3 = av.devU1_3; this.devU2_3 = av.devU2_3;
		this.nodesWithAppearance = new ArrayList();
	}

	/**
	 * Make a textual representation of the node
	 * */
	@Override
	public String makeText(String s, boolean log) {
		return s +  toString();
	}

	/**
	 * Verifies the instance variables state. 
	 * 
	 * @exception StructureException if error occurs
	 */
	@Override
	public void verify() throws StructureException{
		if (symbol.equals("")){
			throw new StructureException(MESSAGES[5]);
		}
		if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)){
			throw new StructureException(MESSAGES[3]);
		}
		if (position.equals("")){
			throw new StructureException(MESSAGES[1]);
		}
		if (this.children != null){
			if (this.children.size() > 0){
				throw new StructureException(MESSAGES[2]);
			}
		}
		if (parent == null || !(parent instanceof NodeCollection)){
			throw new StructureException(MESSAGES[0]);
		}
		else if (getType() != 2){
			throw new StructureException(MESSAGES[4]);
		}
	}

	@Override
	public Atom getAtomRecursive(int atomseqnum){
		return null;
	}


}
