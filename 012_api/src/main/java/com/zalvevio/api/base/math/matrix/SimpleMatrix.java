package com.zalvevio.api.base.math.matrix;

/**
 An implementation of {@link Matrix} which uses a straightforward
 two-dimensional double array of storage.

 @see Matrix
 */
public final class SimpleMatrix implements Matrix, Cloneable {
	/**
	 * Invariant kept by every method: entries holds rows arrays, each of length columns.
	 */
	private double[][] entries;
	private int rows;
	private int columns;


	/**
	 Constructs a new matrix of size <tt>rows</tt> x
	 <tt>columns</tt>.

	 @param	rows		rows of the matrix.
	 @param	columns		columns of the matrix.
	 */
	public SimpleMatrix(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;

		entries = new double[rows][];

		for (int i=0; i<rows; i++) entries[i] = new double[columns];

	}

	/**
	 Constructs an unit matrix of size <tt>size</tt> x <tt>size</tt>.

	 @param	size size of the matrix (both rows and columns).
	 */
	public SimpleMatrix(int size) {
		rows = size;
		columns = size;

		entries = new double[rows][];

		for (int i=0; i<size; i++) {
			entries[i] = new double[columns];
			// Only the diagonal is set; new double arrays start at 0.0.
			entries[i][i] = 1.0;
		}

	}

	/**
	 Constructs a vector from a double array.  The array
	 will be interpreted as a row vector.

	 @param	arg array to initialise a matrix from.
	 */
	public SimpleMatrix(double[] arg) {
		this(arg, true);
	}

	/**
	 Constructs a vector from a double array.  The array
	 will be interpreted as a row vector if <tt>isRowVector</tt>
	 is true and a column vector if <tt>isRowVector</tt> is false.

	 @param	arg array to initialise a matrix from.
	 @param isRowVector <code>true</code> if this is a row vector, <code>false</code> if it is a column vector.
	 */
	public SimpleMatrix(double[] arg, boolean isRowVector) {

		if( isRowVector ) {
			rows = 1;
			columns = arg.length;

			entries = new double[1][];
			// Copies arg, so later changes to the caller's array do not alter this vector.
			entries[0] = arg.clone();
		} else {
			rows = arg.length;
			columns = 1;

			entries = new double[rows][];

			// Each element goes into its own one-element row, copied from arg.
			for (int i=0; i<rows; i++) entries[i] = new double[] {arg[i]};
		}

	}

	/**
	 Constructs a matrix from a double array.  The array
	 must consist of an equal number of elements in each
	 sub-array.

	 @param	arg array to initialise a matrix from.
	 */
	public SimpleMatrix(double[][] arg) {
		// The column count comes from the first row. A longer later row makes setEntry throw
		// IndexOutOfBoundsException, and a shorter one leaves its tail at 0. An empty array fails
		// at arg[0].
		rows = arg.length;
		columns = arg[0].length;

		entries = new double[rows][columns];

		for (int i=0; i<arg.length; i++)
			for (int j=0; j<arg[i].length; j++) {
				setEntry(i,j,arg[i][j]);
			}

	}

	/**
	 Returns this <tt>Matrix</tt> as a one-dimensional array.  This
	 method is only implemented for row vectors and column
	 vectors.

	 @return One-dimensional array made by the elements of this
	row or column vector.
	 @exception IllegalStateException This matrix is neither a column or row vector.
	 */
	public double[]	toArray() { 
		double[] result;
		
		// columns is tested first, so a 1x1 matrix takes this branch. Both branches return a new
		// array, so writes to it do not reach the matrix.
		if(columns==1) { // Column vector
			result = new double[this.rows];
			for(int i=0 ; i<result.length ; i++)
				result[i] = entries[i][0];

		} else if(rows==1) { // Row vector
			result = new double[this.columns];
			result = entries[0].clone();

		} else throw new IllegalStateException("Matrix cannot be transformed to array, since its dimensions are: "+rows+"x"+columns);

		return result;
	}

	/**
	 Returns number of rows in this matrix.

	 @return number of rows in matrix.
	 */
	public int	numRows() { 
		return rows; 
	}

	/**
	 Returns number of columns in this matrix.

	 @return number of columns in matrix.
	 */
	public int	numColumns() { 
		return columns;
	}

	/**
	 Sets one element in the matrix.

	 @param row row index of the element to set.
	 @param column column index of the element to set.
	 @param value new value of the element.
	 */
	public void setEntry(int row, int column, double value) {
		if( row<0 || row >= rows || column <0 || column>=columns ) {
			throw new IndexOutOfBoundsException("Matrix entry outside bounds:" + row + "," + column + " in matrix of size " + rows + "x" + columns);
		}

		entries[row][column] = value;
	}

	/**
	 Sets a row in the matrix.

	 @param row row index of the row to set.
	 @param values new values to set for the row.
	 @throws IndexOutOfBoundsException If the row index is wrong.
	 */
	public void setRow(int row, double[] values) {
		// The row must already exist, and values must have exactly columns elements.
		if( row<0 || row >= rows || values.length != columns){
			throw new IndexOutOfBoundsException("Row values out of bounds " + values.length + " != " + columns);
		}

		entries[row] = values;
	}

	/**
	 Sets a column in the matrix.

	 @param column column index of the column to set.
	 @param values new values to set for the column.
	 @throws IndexOutOfBoundsException If the column index is wrong.
	 */
	public void setColumn(int column, double[] values) {
		if( column<0 || column >= columns || values.length != rows) {
			throw new IndexOutOfBoundsException("Column values out of bounds " + values.length + " != " + rows);
		}

		for (int row=0; row<values.length; row++) {
			entries[row][column] = values[row];
		}
	}

	public double[][] getEntries() {
		return entries;
	}


	/**
	 Gets one entry in the matrix.

	 @param row row index of the element to get
	 @param column column index of the element to get
	 @return value of the element
	 */
	public double getEntry(int row, int column) {
		if( row<0 || row >= rows || column <0 || column>=columns ) {
			throw new IndexOutOfBoundsException("Matrix entry outside bounds:"
					+ row + "," + column + " in matrix of size " + rows + "x" + columns);
		}

		return entries[row][column];
	}

	/**
	 Returns the absolute value of this matrix.  This method does
	 not change this matrix, but to avoid the creation of a new
	 one, consider {@link #absValue()}.

	 @return the absValue of this matrix.
	 */
	public Matrix getAbsValue() {
		Matrix result = (Matrix)this.clone();
		result.absValue();
		return result;
	}

	/**
	 Modifies this matrix by setting each entry to its absolute value.
	 To avoid the change in this matrix, consider {@link #getAbsValue()}.
	 */
	public void absValue() {
		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				entries[i][j] = Math.abs(entries[i][j]);
	}

	/**
	 Calculates the maximum value of this matrix.

	 @return the maximum value of the entries in this matrix.
	 */
	public double maxValue() {
		// An empty matrix returns negative infinity. NaN entries fail the comparison and are never
		// chosen.
		double max = Double.NEGATIVE_INFINITY;

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				if (max < entries[i][j]) max = entries[i][j];

		return max;
	}

	/**
	 Calculates the minimum value of this matrix.

	 @return the minimum value of the entries in this matrix.
	 */
	public double minValue() {
		// An empty matrix returns positive infinity. NaN entries fail the comparison and are never
		// chosen.
		double min = Double.POSITIVE_INFINITY;

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				if (min > entries[i][j]) min = entries[i][j];

		return min;
	}

	/**
	 Calculates the sum of all elements in the matrix, that is, if the elements in
	 the matrix are numbers <i>x</i><sub>11</sub>, ..., <i>x</i><sub>1c</sub>,
	 <i>x</i><sub>21</sub>, ..., <i>x</i><sub>2c</sub>, ..., <i>x</i><sub>r1</sub>, ..., <i>x</i><sub>rc</sub>
	 the result of this method will be the sum
	 <i>x</i><sub>11</sub> + ... + <i>x</i><sub>1c</sub>
	 + <i>x</i><sub>21</sub> + ... + <i>x</i><sub>2c</sub>
	 + ... + <i>x</i><sub>r1</sub> + ... + <i>x</i><sub>rc </sub>.

	 @return the sum of all elements in this matrix.
	 */
	public double sumEntries() {
		double sum = 0;

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				sum += entries[i][j];

		return sum;
	}

	/**
	 gets a new matrix which equals the transpose of this
	matrix.  To change this matrix to its transpose and avoid
	creating a new matrix, consider {@link #transpose()}.

	 @return A matrix that is the transpose of this matrix.
	 */
	public Matrix getTranspose() {
		SimpleMatrix result;

		// Dimensions are swapped: a 2x3 matrix gives a 3x2 result with new storage.
		result = new SimpleMatrix(columns, rows);

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				result.entries[j][i] = entries[i][j];

		return result;
	}

	/**
	 Modifies this matrix by setting it to its transpose.
	 To avoid the change this matrix, consider {@link #getTranspose()}.
	 */
	public void transpose() { setTo( (SimpleMatrix) getTranspose() ); }

	/**
	 Gets a new matrix which equals the sum of this matrix
	 and the another matrix.  To avoid the creation of
	 a new matrix, consider {@link #add(Matrix)}.

	 @param arg Matrix to add to this matrix.
	 @return matrix sum.
	 */
	public Matrix sum(Matrix arg) {
		Matrix result = (Matrix)this.clone();
		result.add(arg);

		return result;
	}

	/**
	 Modifies this matrix by adding the argument to it.
	 To avoid the change to this matrix,
	 consider {@link #sum(Matrix)}.

	 @param arg Matrix to add.
	 @exception IllegalArgumentException Attempted addition where matrices were not of the same size.
	 */
	public void add(Matrix arg) {
		if (rows != arg.numRows() || columns != arg.numColumns())
			throw new IllegalArgumentException( "Matrix addition attempted on matrices of incompatible sizes: " + arg.numRows()+"x"+arg.numColumns()+ " add to " + rows+"x"+columns);

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++) {
				entries[i][j] += arg.getEntry(i,j);
			}
	}

	/**
	 Gets a new matrix which equals the sum of this matrix
	 and the another matrix.  To avoid the creation of
	 a new matrix, consider {@link #add(double[])}.

	 @param arg Matrix to add to this matrix.
	 @return matrix sum.
	 */
	public Matrix sum(double[] arg) {
		Matrix result = (Matrix)this.clone();
		result.add(arg);

		return result;
	}

	/**
	 Modifies this matrix by adding the argument to it.
	 To avoid the change to this matrix,
	 consider {@link #sum(double[])}. This array must be compatible with
	 this matrix.

	 @param arg Array to add.
	 @exception IllegalArgumentException Attemped addition where the array was not compatible with this matrix.
	 */
	public void add(double[] arg) {
		// columns is tested first, so a 1x1 matrix is treated as a column and needs an array of
		// length 1. The subtract methods taking arrays follow the same shape rules.
		if (columns == 1) {
			if (rows != arg.length)
				throw new IllegalArgumentException( "Matrix addition attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to " + arg.length+"x1");

			for (int i=0; i<rows; i++)
				entries[i][0] += arg[i];
		} else if (rows == 1) {
			if (columns != arg.length)
				throw new IllegalArgumentException( "Matrix addition attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to 1x" + arg.length);

			for (int i=0; i<columns; i++)
				entries[0][i] += arg[i];

		} else throw new IllegalArgumentException( "Matrix addition attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to 1x" + arg.length);

	}

	/**
	 Gets a new matrix which equals the difference of this matrix
	 and the another matrix.  To avoid the creation of
	 a new matrix, consider {@link #subtract(Matrix)}.

	 @param arg Matrix to subtract from this matrix.
	 @return matrix difference.
	 */
	public Matrix difference(Matrix arg) {
		Matrix result = (Matrix)this.clone();
		result.subtract(arg);
		return result;
	}

	/**
	 Modifies this matrix by subtracting the argument
	 from it.  To avoid the change in this matrix,
	 consider {@link #difference(Matrix)}.

	 @param arg Matrix to subtract.
	 @exception IllegalArgumentException Attempted subtraction where the matrices weren't of the same size.
	 */
	public void subtract(Matrix arg) {
		if (rows != arg.numRows() || columns != arg.numColumns())
			throw new IllegalArgumentException( "Matrix subtraction attempted on matrices of incompatible sizes: " + arg.numRows()+"x"+arg.numColumns()+ " subtracted from " + rows+"x"+columns);

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++) {
				entries[i][j] -= arg.getEntry(i,j);
			}
	}

	/**
	 Gets a new matrix which equals the difference of this matrix
	 and the another matrix.  To avoid the creation of
	 a new matrix, consider {@link #subtract(double[])}.

	 @param arg Matrix to subtract from this matrix.
	 @return matrix difference.
	 */
	public Matrix difference(double[] arg) {
		Matrix result = (Matrix)this.clone();
		result.subtract(arg);

		return result;
	}

	/**
	 Modifies this matrix by subtracting the argument from it.
	 To avoid the change to this matrix,
	 consider {@link #difference(double[])}.

	 @param arg Array to subtract.
	 @exception IllegalArgumentException Attemped subtraction where the array was not compatible with the matrix.
	 */
	public void subtract(double[] arg) {
		if (columns == 1) {
			if (rows != arg.length) 
				throw new IllegalArgumentException( "Matrix subtraction attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to " + arg.length+"x1");

			for (int i=0; i<rows; i++)
				entries[i][0] -= arg[i];
		} else if (rows == 1) {
			if (columns != arg.length)
				throw new IllegalArgumentException( "Matrix subtraction attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to 1x" + arg.length);

			for (int i=0; i<columns; i++)
				entries[0][i] -= arg[i];

		} else throw new IllegalArgumentException( "Matrix subtraction attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to 1x" + arg.length);

	}

	/**
	 Gets a new matrix which equals the difference of another
	 matrix and this matrix.  To avoid the creation of
	 a new matrix, consider {@link #subtractLeft(Matrix)}.

	 @param arg Matrix that this matrix is subtracted from.
	 @return matrix difference.
	 */
	public Matrix differenceLeft(Matrix arg) {
		Matrix result = (Matrix)this.clone();
		result.subtractLeft(arg);
		return result;
	}

	/**
	 Modifies this matrix by subtracting it from the argument.
	 To avoid the change to this matrix,
	 consider {@link #differenceLeft(Matrix)}.

	 @param arg Matrix to subtract this matrix from.
	 @exception IllegalArgumentException Attempted subtraction where the matrices weren't of the same size.
	 */
	public void subtractLeft(Matrix arg) {
		if (rows != arg.numRows() || columns != arg.numColumns()) 
			throw new IllegalArgumentException( "Matrix subtraction attempted on matrices of incompatible sizes: " + arg.numRows()+"x"+arg.numColumns()+ " subtracted from " + rows+"x"+columns);

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++) {
				entries[i][j] = arg.getEntry(i,j) - entries[i][j];
			}
	}

	/**
	 Gets a new matrix which equals the difference of an
	 array and this matrix.  To avoid the creation of
	 a new matrix, consider {@link #subtractLeft(double[])}.

	 @param arg Array that this matrix is subtracted from.
	 @return matrix difference.
	 */
	public Matrix differenceLeft(double[] arg) {
		Matrix result = (Matrix)this.clone();
		result.subtractLeft(arg);

		return result;
	}

	/**
	 Modifies this matrix by subtracting it from the argument.
	 To avoid the change to this matrix, consider {@link #differenceLeft(double[])}.

	 @param arg Array to subtract this from.
	 @exception IllegalArgumentException Attemped subtraction where the array was not compatible with the matrix.
	 */
	public void subtractLeft(double[] arg) {
		if (columns == 1) {
			if (rows != arg.length)
				throw new IllegalArgumentException( "Matrix subtraction attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to " + arg.length+"x1");

			for (int i=0; i<rows; i++)
				entries[i][0] = arg[i] - entries[i][0];
		} else if (rows == 1) {
			if (columns != arg.length)
				throw new IllegalArgumentException( "Matrix subtraction attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to 1x" + arg.length);

			for (int i=0; i<columns; i++)
				entries[0][i] = arg[i] - entries[0][i];

		} else throw new IllegalArgumentException( "Matrix subtraction attempted on matrix and array of incompatible sizes: " + rows+"x"+columns + " added to 1x" + arg.length);

	}

	/**
	 Gets a new matrix which equals the scalar product
	 of the number <tt>arg</tt> and this matrix.
	 To avoid the creation of
	 a new matrix, consider {@link #multiply(double)}.

	 @param arg Coefficient to multiply matrix with.
	 @return matrix product.
	 */
	public Matrix product(double arg) {
		Matrix result = (Matrix)this.clone();
		result.multiply(arg);

		return result;
	}

	/**
	 Modifies this matrix by multiplying it with an argument.
	 To avoid the change to this matrix,
	 consider {@link #product(double)}.

	 @param arg Coefficient to adjust matrix with.
	 */
	public void multiply(double arg) {
		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				entries[i][j] *= arg;
	}

	/**
	 Gets a new matrix which equals the product of an argument
	 matrix and this matrix.  To avoid the creation of
	 a new matrix, consider {@link #multiply(Matrix)}.

	 @param arg Matrix to multiply onto.
	 @return result of multiplication.
	 */
	public Matrix product(Matrix arg) {
		SimpleMatrix result;

		// The result is rows x arg.numColumns(); a 2x3 times a 3x4 gives a 2x4 whose entries each
		// sum 3 products.
		if (columns != arg.numRows())
			throw new IllegalArgumentException( "Matrix multiplication attempted on matrices of incompatible sizes: " + rows+"x"+columns + " multiplied by " + arg.numRows()+"x"+arg.numColumns());

		result = new SimpleMatrix(rows, arg.numColumns());

		double tmp;

		for (int i=0; i<result.numRows(); i++)
			for (int j=0; j<result.numColumns(); j++) {
				tmp = 0;
				for (int k=0; k<columns; k++) {
					// arg is read through getEntry, so any Matrix implementation works here.
					tmp = tmp + entries[i][k] * arg.getEntry(k,j);
				}
				result.setEntry(i,j,tmp);
			}

		return result;
	}

	/**
	 Modifies this matrix by multiplying it with an argument.
	 To avoid the change to this matrix,
	 consider {@link #product(Matrix)}.

	 @param arg Matrix to multiply onto.
	 @exception IllegalArgumentException  Attempted multiplication where the matrix sizes weren't compatible.
	 */
	@Override
	public void multiply(Matrix arg) {
		// The new storage is rows x arg.numColumns(), so the column count can change.
		setTo( (SimpleMatrix) product(arg) );
	}

	/**
	 Gets a new matrix which equals the product of an argument
	 array and this matrix.  To avoid the creation of
	 a new matrix, consider {@link #multiply(double[])}.
	 This array must be compatible with the matrix.

	 @param arg Args to multiply onto.
	 @return result of multiplication.
	 @exception IllegalArgumentException Attempted multiplication with array of incompatible size.
	 */
	public Matrix product(double[] arg) {
		Matrix result;

		// arg is treated as a column vector, and the result is rows x 1.
		if (columns != arg.length)
			throw new IllegalArgumentException( "Matrix multiplication attempted on matrices of incompatible sizes: " + rows+"x"+columns + " multiplied by " + arg.length+"x1");

		result = new SimpleMatrix(rows, 1);

		double tmp;

		for (int i=0; i<result.numRows(); i++) {
			tmp = 0;
			for (int k=0; k<columns; k++)
				tmp = tmp + entries[i][k] * arg[k];

			result.setEntry(i, 0, tmp);
		}

		return result;
	}

	/**
	 Modifies this matrix by multiplying it with an argument.
	 To avoid the change to this matrix,
	 consider {@link #product(double[])}.
	 This array must be compatible with the matrix.

	 @param arg Array to multiply onto.
	 @exception IllegalArgumentException Attempted multiplication with array of incompatible size.
	 */
	public void multiply(double[] arg) {
		// Replaces this matrix with the rows x 1 product, so its shape changes.
		setTo( (SimpleMatrix) product(arg) );
	}

	/**
	 Gets a new matrix which equals the product
	 of this matrix and the another matrix.
	 To avoid the creation of
	 a new matrix, consider {@link #multiplyLeft(Matrix)}.

	 @param arg Matrix to multiply with.
	 @return result of the multiplication.
	 @exception IllegalArgumentException Attempted multiplication where the matrix sizes weren't compatible.
	 */
	public Matrix productLeft(Matrix arg) {
		Matrix result;

		// Computes arg times this matrix, so arg's column count must equal this matrix's row
		// count.
		if (arg.numColumns() != rows)
			throw new IllegalArgumentException( "Matrix multiplication attempted on matrices of incompatible sizes: " + arg.numRows()+"x"+arg.numColumns() + " multiplied by " + rows+"x"+columns );

		result = new SimpleMatrix(arg.numRows(), columns);

		double tmp;

		for (int i=0; i<result.numRows(); i++)
			for (int j=0; j<result.numColumns(); j++) {
				tmp = 0;
				for (int k=0; k<rows; k++) {
					tmp = tmp + arg.getEntry(i,k) * entries[k][j];
				}
				result.setEntry(i,j,tmp);
			}

		return result;
	}

	/**
	 Modifies this matrix by calculating and setting
	 its product with another matrix.
	 To avoid the change to this matrix,
	 consider {@link #productLeft(Matrix)}.

	 @param arg Matrix to multiply with.
	 @exception IllegalArgumentException Attempted multiplication where the matrix sizes weren't compatible.
	 */
	@Override
	public void multiplyLeft(Matrix arg) {
		setTo((SimpleMatrix) productLeft(arg));
	}

	/**
	 Gets a new matrix which equals the product
	 of this matrix and the another matrix.
	 To avoid the creation of
	 a new matrix, consider {@link #multiplyLeft(double[])}.
	 This array must be compatible with the matrix.

	 @param arg Array to multiply with.
	 @return result of the multiplication.
	 @exception IllegalArgumentException Attempted multiplication with array not compatible with matrix.
	 */
	public Matrix productLeft(double[] arg) {
		Matrix result;

		// arg is treated as a 1 x rows row vector, and the result is 1 x columns.
		if (arg.length != rows)
			throw new IllegalArgumentException( "Matrix multiplication attempted on matrices of incompatible sizes: 1x" + arg.length + " multiplied by " + rows+"x"+columns );

		result = new SimpleMatrix(1, columns);

		double tmp;

		for (int j=0; j<result.numColumns(); j++) {
			tmp = 0;
			for (int k=0; k<rows; k++) {
				tmp = tmp + arg[k] * entries[k][j];
			}
			result.setEntry(0,j,tmp);
		}

		return result;
	}

	/**
	 Modifies this matrix by calculating and setting
	 its product with an array.
	 To avoid the change to this matrix,
	 consider {@link #productLeft(double[])}.
	 This array must be compatible with the matrix.

	 @param arg Array to multiply with.
	 @exception IllegalArgumentException Attempted multiplication with array of incompatible size.
	 */
	public void multiplyLeft(double[] arg) {
		// Replaces this matrix with the 1 x columns product, so its shape changes.
		setTo((SimpleMatrix) productLeft(arg));
	}

	/**
	 Gets a new matrix which equals the quotient of
	 this matrix and the argument. To avoid the creation of
	 a new matrix, consider {@link #divide(double)}.

	 @param arg Coefficient to divide by.
	 @return Result of the division.
	 */
	public Matrix coefficient(double arg) {
		Matrix result;

		result = (Matrix)this.clone();
		result.divide(arg);

		return result;
	}

	/**
	 Modifies this matrix by dividing it with an argument.
	 To avoid the change to this matrix, consider
	 {@link #coefficient(double)}.

	 @param arg Coefficient to divide by.
	 */
	public void divide(double arg) {
		// Division by zero follows IEEE rules, giving infinities or NaN without throwing.
		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				entries[i][j] /= arg;

	}

	/**	Matrix norm.
	 @return The square root of the sum of the squares of all elements in the matrix. */
	public double frobeniusNorm() {
		double norm = 0.0;

		for (int i=0; i<rows; i++)
			for (int j=0; j<columns; j++)
				norm += entries[i][j] * entries[i][j];

		return Math.sqrt(norm);
	}

	/**
	 calculated the matrix exponential of this square matrix.

	 @return The matrix exponential of this matrix.
	 @see #getExponentiator()
	 */
	public Matrix getExponential() {
		return getExponentiator().exponential();
	}

	/**
	 Constructs and returns a {@link MatrixExponentiator} object
	 that is optimized for calculating exponentials of this matrix.

	 @return An object which can calculate the matrix exponential of this matrix.
	 @exception IllegalStateException This matrix is not square.
	 @see #getExponential()
	 */
	public MatrixExponentiator getExponentiator() {
		// Only square matrices are accepted; the check runs before any powers are built.
		if (columns != rows)
			throw new IllegalStateException("Cannot exponentiate non-square matrix:" + rows + "x" + columns);

		return (new Exponentiator());
	}

	/**
	 Computes the inverse of this square matrix from its adjoint
	 and determinant.

	 @return the inverse as an array, or <code>null</code> if the determinant is zero.
	 */
	public double[][] getInverse() {
		// Requires a square matrix, since getDeterminant throws otherwise. Example [[2,1],[4,3]]:
		// det 2, adjoint [[3,-1],[-4,2]], inverse [[1.5,-0.5],[-2,1]].
		double det = getDeterminant();

		// Only an exactly zero determinant yields null. A tiny nonzero determinant still produces
		// an inverse.
		if (det == 0.0 || det == -0.0) return null;

		double invDet = 1.0 / det;
		double[][] inverse = new double[rows][rows];
		double[][] adjoint = getAdjoint();

		for (int i=0; i<rows; i++)
			for (int j=0; j<rows; j++)
				inverse[i][j] = invDet * adjoint[i][j];

		return inverse;
	}

	/**
	 Computes the adjoint (transposed cofactor matrix) of this square matrix.

	 @return the adjoint as an array.
	 @exception IllegalArgumentException This matrix is not square.
	 */
	double[][] getAdjoint() {
		if (rows != columns)
			throw new IllegalArgumentException("Attempted to compute adjoint of non-square matrix " + this);

		int length = rows;
		double[][] adjoint = new double[length][length];
		double det = 0.0;

		for (int i=0; i<length; i++)
			for (int j=0; j<length; j++) {
				int ja = 0;
				int ia = 0;
				// Minor with row i and column j removed
				SimpleMatrix ap = new SimpleMatrix(length - 1, length - 1);

				for (int ii=0; ii<length; ii++) {
					int jj;
					for (jj=0; jj<length; jj++) {
						if (ii != i && jj != j) {
							ap.setEntry(ia, ja, getEntry(ii, jj));
							ja++;
						}
					}
					// After the inner loop jj equals length, which never equals j, so ia advances
					// exactly once per kept row.
					if (ii != i && jj != j) ia++;
					ja = 0;
				}

				// Each cofactor costs a full elimination of an (n-1)x(n-1) minor, so the whole
				// adjoint grows with the fifth power of n. A 1x1 matrix gets a 0x0 minor with
				// determinant 1, giving adjoint [[1]].
				det = ap.getDeterminant();
				// Stored at [j][i], which transposes the cofactors. For [[a,b],[c,d]] this gives
				// [[d,-b],[-c,a]].
				adjoint[j][i] = Math.pow(-1.0, i + j) * det;
			}

		return adjoint;
	}

	/**
	 Reduces this square matrix in place to upper triangular form
	 by row elimination, swapping rows where a pivot is zero.

	 @return the factor the determinant changes by: 1 or -1 from the row swaps, or 0 if no nonzero pivot could be found.
	 @exception IllegalStateException This matrix is not square.
	 */
	int makeUpperTriangular() {
		if (rows != columns)
			throw new IllegalStateException("Attempted to make non-square matrix upper triangular " + this);

		int length = rows;
		int rowSwitches = 1;
		int adjustmentFactor = 1;

		// Gaussian elimination: for each column, every entry below the diagonal is zeroed using
		// row col as pivot. Example [[2,1],[4,3]]: f1 = -4/2 = -2, row 1 becomes [0,1], and the
		// diagonal product 2*1 = 2 is the determinant.
		for (int col=0; col<length-1; col++)
			for (int row=col+1; row<length; row++) {
				// Reset for every target row, so the pivot search for this column restarts just
				// below row col.
				rowSwitches = 1;

				// Each pass swaps row col with the next lower row and flips the sign of the
				// determinant. Swapping continues until a nonzero pivot arrives or the rows run
				// out.
				while (entries[col][col] == 0) {
					if (col + rowSwitches >= length) {
						// No nonzero pivot is left in this column, so the determinant is 0. Once
						// zero, the factor stays zero, because later swaps only negate it.
						adjustmentFactor = 0;
						break;
					}

					for (int c=0; c<length; c++) {
						double temp = entries[col][c];
						entries[col][c] = entries[col + rowSwitches][c];
						entries[col + rowSwitches][c] = temp;
					}

					rowSwitches++;
					adjustmentFactor = -adjustmentFactor;
				}

				// Guards the division. A column without a pivot is left as it is, and the zero
				// factor already decides the determinant.
				if (entries[col][col] != 0) {
					double f1 = -1.0 * entries[row][col] / entries[col][col];
					// Starts at col because entries left of col are already zero in both rows.
					for (int i=col; i<length; i++)
						entries[row][i] = f1 * entries[col][i] + entries[row][i];
				}
			}

		return adjustmentFactor;
	}

	/**
	 Calculates the determinant of this square matrix.

	 @return the determinant.
	 */
	public double getDeterminant() {
		// makeUpperTriangular rewrites entries in place, so it works on a copy and this matrix
		// stays unchanged. A non-square matrix throws IllegalStateException from there.
		SimpleMatrix clone = (SimpleMatrix)this.clone();
		double det = clone.makeUpperTriangular();

		// A triangular matrix's determinant is the product of its diagonal, times the swap sign.
		// For a 0x0 matrix the loop does not run and the result is 1.
		for (int i=0; i<rows; i++)
			det *= clone.getEntry(i,i);

		return det;
	}


	/**
	 This class calculates the matrix exponential by simple scale-square
	 Taylor expansion.

	 <p/>
	 Not particularly accurate outside the standard norm spheres.
	 */
	public class Exponentiator implements MatrixExponentiator {
		/**
		 * matrixPowers[i] holds B^i / i! with B = scale times the matrix, so a series term for a
		 * factor t is t^i times one stored entry.
		 */
		private Matrix[] matrixPowers;
		private static final int NUM_MAT = 16;
		private double scale;
		private double minEps;

		/**
		 * Constructor
		 */
		public Exponentiator() {
			// The powers are computed once here from the matrix as it is now. Later changes to the
			// outer matrix do not reach this object.
			double norm = SimpleMatrix.this.frobeniusNorm();
			double maxD = 1.0;
			// Scales the matrix to Frobenius norm 1, so each stored power has norm at most 1 and
			// the terms shrink with the factorials.
			scale = maxD / norm;
			Matrix mat = SimpleMatrix.this.product(scale);
			matrixPowers = new SimpleMatrix[NUM_MAT];
			matrixPowers[0] = new SimpleMatrix(rows);
			matrixPowers[1] = mat;
			for (int i = 2; i < NUM_MAT; i++) {
				matrixPowers[i] = matrixPowers[i - 1].product(mat);
				// Dividing by i at every step builds up i!, so entry i is B^i / i! without a
				// separate factorial.
				matrixPowers[i].divide(i);
			}
			// minEps ends as 1/16!, matching the last term the 16-entry table can hold. The series
			// stops once its running bound falls below this.
			minEps = 1.0;
			for (int i = 0; i < NUM_MAT; i++)
				minEps *= maxD / (i + 1);
		}

		/**
		 Returns the exponential of the original matrix.

		 @return matrix exponential.
		 */
		public Matrix exponential() {
			return exponential(1.0);
		}

		/**
		 Returns the exponential of the original matrix multiplied
		 with a scalar.

		 @return matrix exponential.
		 */
		public Matrix exponential(double factor) {
			// t = factor * norm is the true size of the exponent. power = ceil(log2 t) halvings
			// bring t to about 1 or below, and for t up to 1 power stays 0. Example: norm 5 and
			// factor 1 give t = 5, power 3, then t = 0.625.
			factor = factor / scale;
			int power = (int) Math.ceil(Math.log(factor) / Math.log(2.0));
			if (power < 0)
				power = 0;
			for (int i = 0; i < power; i++)
				factor /= 2.0;
			Matrix result = new SimpleMatrix(rows, rows);
			double eps = 1.0;
			double multiplier = 1.0;
			for (int i = 0; i < NUM_MAT; i++) {
				// Adds t^i * B^i / i!, which equals (factor * matrix / 2^power)^i / i!.
				result.add(matrixPowers[i].product(multiplier));
				multiplier *= factor;
				// eps tracks t^(i+1)/(i+1)!, which bounds the next term given unit-norm powers.
				// With t = 1 it never drops below minEps, so all 16 terms are used.
				eps *= factor / (i + 1);
				if (eps < minEps)
					break;
			}
			// Squaring power times undoes the halving: e^X = (e^(X/2^power))^(2^power). Squaring
			// in place works because multiply builds the product in a new matrix before adopting
			// it.
			for (int i = 0; i < power; i++)
				result.multiply(result);
			return result;
		}
	}


	/**
	 Returns <code>true</code> if the argument is the same matrix as this one,
	 that is <code>true</code> if and only if all elements of the arguments and this
	 matrix are equal.

	 @param arg An <code>Object</code> to check for equality with this <code>Matrix</code>.
	 @return <code>true</code> if the <code>arg</code> is equal to this <code>Matrix</code>.
	 */
	@Override
	public boolean equals(Object arg) {
		Matrix mat;
		if (arg == this)
			return true;
		else if (!(arg instanceof Matrix))
			return false;
		else {
			mat = (Matrix) arg;

			if (mat.numRows() != rows || mat.numColumns() != columns)
				return false;

			// Accepts any Matrix implementation. Entries compare with ==, so a NaN entry makes two
			// distinct matrices unequal, while 0.0 and -0.0 match.
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < columns; j++)
					if (entries[i][j] != mat.getEntry(i, j)) return false;

			return true;
		}
	}

	/**
	 Returns a hash code for this object. The hash code is
	 calculated as a nontrivial function of all the elements
	 in this matrix.

	 @return The hash code of this object.
	 */
	@Override
	public int hashCode() {
		// The hash depends on the entries, so a matrix changed while held in a hash-based
		// collection will no longer be found there.
		int result = 19; // Arbitrary number.
		// The strategy is simply to multiply the
		// result by a prime for every entry.
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
				result = 31 * result + Double.hashCode(entries[i][j]);

		return result;
	}

	/**
	 Represents the matrix as a string.

	 @return String representation of this matrix.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append('[');
		// Example: [[1,2],[3,4]] prints as "[ 1.0 2.0; 3.0 4.0;]".
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				sb.append(' ');
				sb.append(entries[i][j]);
			}
			sb.append(';');
		}
		sb.append(']');
		
		return sb.toString();
	}

	/**
	 Returns a new Matrix which contains the same elements
	 as this one.

	 @return A clone of this <code>Matrix</code> object.
	 */
	@Override
	public Object clone() {
		// Builds a new matrix with its own arrays rather than using Object.clone, so the copy
		// shares no rows with this one.
		Matrix result = new SimpleMatrix(rows, columns);

		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
				result.setEntry(i,j,entries[i][j]);

		return result;
	}

	/**
	 * Multiplies this matrix by an array, writing the result into a given array.
	 *
	 * @param arg Args to multiply onto.
	 * @param destination The place to put the result.
	 * destination must have exactly the same length as this object has rows.
	 * @exception IllegalArgumentException Attempted multiplication with array of incompatible size.
	 */
	public void product(double[] arg, double[] destination) {
		// arg and destination must be distinct arrays, because destination[i] is zeroed before the
		// sum reads arg[i]. Any earlier contents of destination are ignored.
		if (columns != arg.length) throw new IllegalArgumentException( "Matrix multiplication attempted on matrices of incompatible sizes: " + rows+"x"+columns + " multiplied by " + arg.length+"x1");
		if (rows != destination.length) throw new IllegalArgumentException("Attempt to put the result of a matrix multiplication in an array of the wrong size.");

		for (int i=0; i<rows; i++) {
			destination[i] = 0;
			for (int k=0; k<columns; k++)
				destination[i] = destination[i] + entries[i][k] * arg[k];
		}

	}

	/**
	 * Adopts arg's arrays by reference rather than copying them. Every caller passes a matrix it
	 * has just built, so no other matrix shares this storage. The dimensions may change; for
	 * example, multiply(double[]) turns this into a rows x 1 column.
	 */
	private void setTo(SimpleMatrix arg) {
		entries = arg.entries;
		rows = arg.numRows();
		columns = arg.numColumns();
	}
}
