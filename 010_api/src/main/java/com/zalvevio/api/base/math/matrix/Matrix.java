package com.zalvevio.api.base.math.matrix;

/**
* This interface describes a basic Matrix. 
*/
public interface Matrix  {
	/**
	*Sets the entry (row, column) of this matrix to the value v.
	*/
	public void setEntry(int row, int column, double v);
	/**
	Sets the row r in this matrix to the vector v.
	*/
	public void setRow(int r, double[] v);
	/**
	*Sets the column c in this matrix to the vector v.
	*/
	public void setColumn(int c, double[] v);
	/**
	*Returns entry (row, column) from this matrix.
	*/
	public double getEntry(int row, int column);
	/**
	*Returns number of rows in this matrix.
	*/
	public int numRows();
	/**
	*Returns number of columns in this matrix.
	*/
	public int numColumns();
	/**
	*Converts each element of this matrix element into its absolute value.
	*/
	public void absValue();
	/**
	*Returns a matrix with all elements of this matrix set to their absolute value.
	*/
	public Matrix getAbsValue();
	/**
	*Returns the largest value within the matrix.
	*/
	public double maxValue();
	/**
	*Returns the smallest value within the matrix.
	*/
	public double minValue();
	/**
	*Returns the sum of all entries in this matrix.
	*/
	public double sumEntries();
	/**
	Returns a transpose of this matrix.
	*/
	public Matrix getTranspose();
	/**
	Replaces this matrix with its transpose matrix.
	*/
	public void transpose();
	/**
	*Returns sum of this matrix with a matrix M.
	*/
	public Matrix sum(Matrix M);
	/**
	*Adds M to this matrix
	*/
	public void add(Matrix M);
	/**
	*Returns difference of this matrix and a matrix M.
	*/
	public Matrix difference(Matrix M);
	/**
	*Subtracts M from this matrix
	*/
	public void subtract(Matrix M);
	/**
	*Returns difference of a matrix M and this matrix.
	*/
	public Matrix differenceLeft(Matrix M);
	/**
	*Subtracts this matrix from M
	*/
	public void subtractLeft(Matrix M);
	/**
	*Returns product of this matrix and a scalar k.
	*/
	public Matrix product(double k);
	/**
	*Multiplies this matrix by a scalar k.
	*/
	public void multiply(double k);	
	/**
	*Returns product of this matrix and a matrix M.
	*/
	public Matrix product(Matrix M);
	/**
	*Multiplies this matrix by a matrix M.
	*/
	public void multiply(Matrix M);
	/**
	*Returns product of a matrix M and this matrix.
	*/
	public Matrix productLeft(Matrix M);
	/**
	*Multiplies left this matrix by a matrix M.
	*/
	public void multiplyLeft(Matrix M);
	
	/**
	*Return a one-dimensional array (vector) of values in this matrix
	*/
	public double[] toArray();	
	
	/**
	*Returns sum of this matrix with an array representing a column
	*/
	public Matrix sum(double[] M);
	/**
	*Adds external array to this matrix
	*/
	public void add(double[] M);
	/**
	*Returns difference of this matrix and an array representing a column.
	*/
	public Matrix difference(double[] M);
	/**
	*Subtracts M from this matrix
	*/
	public void subtract(double[] M);
	/**
	*Returns difference of an array and this matrix.
	*/
	public Matrix differenceLeft(double[] M);
	/**
	*Subtracts this matrix from an array
	*/
	public void subtractLeft(double[] M);
	/**
	*Returns product of this matrix and an array.
	*/
	public Matrix product(double[] M);
	/**
	*Multiplies this matrix by an array.
	*/
	public void multiply(double[] M);	
	/**
	*Returns product of an array and this matrix.
	*/
	public Matrix productLeft(double[] M);
	/**
	*Multiplies left this matrix by an array.
	*/
	public void multiplyLeft(double[] M);	
	
	/**
	Multiplies each element in this matrix by a double.
	*/
	public Matrix coefficient(double k);
	/**
	Multiplies each element in this matrix by 1/k.
	*/
	public void divide(double k);
	
	/**
	*	Calculate the Frobenius norm of this matrix, which is the square root 
	* of the sum of the squared element values.
	*/
	public double frobeniusNorm();
	
	/**
	* Get the matrix exponential
	*/
	public Matrix getExponential();
	
	/**
	* Get the matrix exponentiator
	*/
	public MatrixExponentiator getExponentiator();
	

	/**
	 * Return <tt>true</tt> if this matrix is equal to the Object o.
	 * If o is of a class other than Matrix, it should not equal this object.
	 * @param o the object to compare with
	 */
	public boolean equals(Object o);
	/**
	 * Returns a clone of this matrix.
	 */
	public Object clone();
	

	
	/**
	 * Return inverse matrix 
	 */
	public double[][] getInverse();
	
	/**
	 * Return determinant
	 */
	public double getDeterminant();


    /**
     * Get all the matrix entries as a 2D double array
     */
    double[][] getEntries();

}
