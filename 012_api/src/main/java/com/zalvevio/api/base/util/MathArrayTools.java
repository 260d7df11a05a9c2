/*
 * Elementwise arithmetic, transcendental functions, boolean masks, simple statistics and text
 * formatting over double vectors (double[]) and matrices stored as arrays of rows (double[][]).
 * Most methods allocate a new result and loop over rows, then columns. ebeMultiplyInPlace,
 * divideByColumn, multiplyByColumn and multiplyByRow instead write into arrays they are given,
 * because a clone of a matrix copies only its outer array. Several methods build on one another:
 * adding two matrices goes row by row through ebeSum, geometricMean goes through log, and subtract
 * goes through add. A predicate from getDoublePredicate feeds logical, whose boolean masks can be
 * combined with and/or. Many matrix methods size their result from row 0, so those inputs are
 * expected to be rectangular and non-empty.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.Predicate;

import java.util.Arrays;

public final class MathArrayTools {
    /**
     * The class holds only static methods, and the private constructor means it cannot be
     * instantiated from outside.
     */
    private MathArrayTools() {
        super();
    }

    /**
     * Returns a new array of the same length and leaves the input untouched; an empty input yields
     * an empty result.
     */
    public static double[] abs(final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                res[i] = Math.abs(arr[i]);
            }
            return res;
        } finally {
        }
    }

    /**
     * Computes the elementwise absolute value of the input matrix
     *
     * @param arr the array
     * @return the array of absolute values
     */
    public static double[][] abs(final double[][] arr) {
        // Rows are sized from arr[0], so the matrix needs at least one row and is expected to be
        // rectangular; an empty outer array throws ArrayIndexOutOfBoundsException here.
        final double[][] res = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    res[i][j] = Math.abs(arr[i][j]);
                }
            } finally {
            }
        }
        return res;
    }

    /**
     * Adds val to every element in a new array; subtract(double[], double) reuses this with the
     * negated value.
     */
    public static double[] add(final double[] arr, final double val) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i] + val;
            }
            return res;
        } finally {
        }
    }

    public static double[][] add(final double[][] arr, final double val) {
        // Same precondition as the matrix abs: every result row is allocated with the length of
        // row 0.
        final double[][] a = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    a[i][j] = arr[i][j] + val;
                }
            } finally {
            }
        }
        return a;
    }

    /**
     * Sums two matrices row by row through ebeSum, which throws IllegalArgumentException when a
     * pair of rows differs in length. vals needs at least as many rows as arr, and its extra rows
     * are ignored; each result row is the array ebeSum builds, so rows may be ragged here.
     */
    public static double[][] add(final double[][] arr, final double[][] vals) {
        final double[][] a = new double[arr.length][];
        try {
            for (int i = 0; i < arr.length; i++) {
                a[i] = ebeSum(arr[i], vals[i]);
            }
            return a;
        } finally {
        }
    }

    /**
     * Adds a column vector to each column of a matrix. The number of rows of
     * the matrix must equal the number of elements in the column.
     *
     * @param arr     the matrix
     * @param columns the column vector
     * @return the sum of arr and columns.
     */
    public static double[][] addColumnToMatrix(final double[][] arr, final double[] columns) {
        // Entry [i][j] gets columns[i], so columns is indexed by row: arr [[1,2],[3,4]] with
        // columns {10,20} gives [[11,12],[23,24]].
        final double[][] a = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    a[i][j] = arr[i][j] + columns[i];
                }
            } finally {
            }
        }
        return a;
    }

    /**
     * Adds a row vector to each row of a matrix. The number of columns of the
     * matrix must equal the number of elements in the row.
     *
     * @param arr  the matrix
     * @param rows the row vector
     * @return the sum of arr and rows.
     */
    public static double[][] addRowToMatrix(final double[][] arr, final double[] rows) {
        // Entry [i][j] gets rows[j]: arr [[1,2],[3,4]] with rows {10,20} gives [[11,22],[13,24]].
        final double[][] a = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    a[i][j] = arr[i][j] + rows[j];
                }
            } finally {
            }
        }
        return a;
    }

    /**
     * Creates a logical AND of N matrices. The resulting element at [i][j] is
     * <code>true</code> if all elements at [i][j] of all N matrices are
     * <code>true</code>.
     *
     * @param matrices the boolean matrices
     * @return the logical matrix
     */
    public static boolean[][] and(final boolean[][]... matrices) {
        // The result size comes from the first matrix, so at least one matrix is required and each
        // of the others must be at least that large.
        final boolean[][] result = new boolean[matrices[0].length][matrices[0][0].length];
        for (int i = 0; i < matrices[0].length; i++) {
            for (int j = 0; j < matrices[0][0].length; j++) {
                // Starts from true and drops to false at the first matrix holding false; values
                // true, false, true at [i][j] stop at k = 1 and give false.
                result[i][j] = true;
                try {
                    for (int k = 0; k < matrices.length; k++) {
                        if (matrices[k][i][j] == false) {
                            result[i][j] = false;
                            break;
                        }
                    }
                } finally {
                }
            }
        }

        return result;
    }

    /**
     * Plain subtraction cannot match the special values: NaN - NaN and Infinity - Infinity are
     * both NaN, and NaN < tolerance is false. The NaN case and the same-sign infinity cases are
     * therefore ORed in separately. The comparison is strict, so a tolerance of 0 returns false
     * even for equal finite numbers; a = 1.0, b = 1.05, tolerance 0.1 gives true.
     */
    public static boolean approximatelyEquals(final double a, final double b, final double tolerance) {
        try {
            boolean result = false;
            result = result | (Math.abs(a - b) < tolerance);
            result = result | Double.isNaN(a) & Double.isNaN(b);
            result = result |
                    (a == Double.NEGATIVE_INFINITY & b == Double.NEGATIVE_INFINITY);
            result = result |
                    (a == Double.POSITIVE_INFINITY & b == Double.POSITIVE_INFINITY);
            return result;
        } finally {
        }
    }

    public static boolean approximatelyEquals(final double[] arr1, final double[] arr2,
                                              final double tolerance) {
        try {
            // Unequal lengths are reported as an error rather than as a false result.
            if (arr1.length != arr2.length) {
                throw new IllegalArgumentException("Cannot compare arrays of " + "unequal length: " + arr1.length + " vs. " +
                        arr2.length);
            }
            // Stops at the first element pair outside the tolerance.
            for (int i = 0; i < arr1.length; i++) {
                if (!approximatelyEquals(arr1[i], arr2[i], tolerance)) {
                    return false;
                }
            }
            return true;
        } finally {
        }
    }

    public static boolean approximatelyEquals(final double[][] arr1, final double[][] arr2,
                                              final double tolerance) {
        try {
            // Two empty matrices are equal, and an empty one against a non-empty one is simply
            // unequal.
            if (arr1.length == 0) {
                if (arr2.length == 0) {
                    return true;
                } else {
                    return false;
                }
            }

            // Only the row 0 lengths are compared here; a later row of different length throws
            // from the one-dimensional overload.
            if (arr1.length != arr2.length ||
                    arr1[0].length != arr2[0].length) {
                throw new IllegalArgumentException("Cannot compare " +
                        "matrices of unequal sizes: (" + arr1.length + "x" +
                        arr1[0].length + ") vs. (" + arr2.length + "x" +
                        arr2[0].length + ")");
            }

            for (int i = 0; i < arr1.length; i++) {
                try {
                    if (!approximatelyEquals(arr1[i], arr2[i], tolerance)) {
                        return false;
                    }
                } finally {
                }
            }
            return true;
        } finally {
        }
    }

    /**
     * Averages only finite elements: for {1, NaN, 3, Infinity} it sums 4 over a count of 2 and
     * returns 2.0. When nothing finite remains, including for an empty array, it returns NaN.
     */
    public static double avgIgnoreNansAndInfinities(final double[] arr) {
        double sum = 0.0;
        double n = 0.0;
        for (final double element : arr) {
            if (Double.isNaN(element) || Double.isInfinite(element)) {
                continue;
            }
            sum += element;
            ++n;
        }
        try {
            if (n > 0.0) {
                return sum / n;
            } else {
                return Double.NaN;
            }
        } finally {
        }
    }

    public static double[][] createFilled(final int rows, final int columns, final double value) {
        // Each row comes from its own ArrayTools.createFilled call; a negative rows value throws
        // NegativeArraySizeException when the outer array is created.
        final double[][] arr = new double[rows][];
        try {
            for (int i = 0; i < rows; i++) {
                arr[i] = ArrayTools.createFilled(columns, value);
            }
            return arr;
        } finally {
        }
    }

    /**
     * Division by zero follows IEEE rules: nonzero elements become signed infinities and zero
     * elements become NaN.
     */
    public static double[] divide(final double[] arr, final double val) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                res[i] = arr[i] / val;
            }
            return res;
        } finally {
        }
    }

    public static double[][] divideByColumn(final double[][] arr, final double[] div) {
        // clone copies only the outer array, so res[i] and arr[i] are the same row object, and the
        // quotients overwrite the caller's matrix as well as being returned.
        final double[][] res = arr.clone();
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    // Each column j is divided by div[j], so the row {2,6} with div {2,3} becomes
                    // {1,2}.
                    res[i][j] = arr[i][j] / div[j];
                }
            } finally {
            }
        }
        return res;
    }

    public static double[][] divideByRow(final double[][] arr, final double[] div) {
        // The outer clone only holds rows: each res[i] is replaced by the new array from divide,
        // so the caller's rows keep their values. Row i is divided by div[i]; the row {2,4} with
        // div[i] = 2 gives {1,2}.
        final double[][] res = arr.clone();
        try {
            for (int i = 0; i < arr.length; i++) {
                res[i] = divide(arr[i], div[i]);
            }
            return res;
        } finally {
        }
    }

    public static double[] ebeAvg(final double[]... arrays) {
        try {
            // At least one array is required, and every array must share the first one's length;
            // otherwise IllegalArgumentException is thrown.
            if (arrays.length < 1) {
                throw new IllegalArgumentException("There must be at least " + "one array");
            }
            final int l = arrays[0].length;
            for (int i = 0; i < arrays.length; i++) {
                if (arrays[i].length != l) {
                    throw new IllegalArgumentException("The length of all " + "arrays must match");
                }
            }
            final double[] res = new double[arrays[0].length];
            for (int i = 0; i < arrays[0].length; i++) {
                double sum = 0;
                for (int j = 0; j < arrays.length; j++) {
                    sum += arrays[j][i];
                }
                // For {1,2} and {3,6}, the column sums 4 and 8 divided by 2 arrays give {2,4}.
                res[i] = sum / (double) arrays.length;
            }
            return res;
        } finally {
        }
    }

    public static double[][] ebeAvg(final double[][] arr1, final double[][] arr2) {
        // No size check is made: both matrices are read with the row count of arr1 and the width
        // of its row 0, so arr2 must be at least that large.
        final double[][] a = new double[arr1.length][arr1[0].length];
        for (int i = 0; i < arr1.length; i++) {
            try {
                for (int j = 0; j < arr1[0].length; j++) {
                    a[i][j] = (arr1[i][j] + arr2[i][j]) / 2.0;
                }
            } finally {
            }
        }
        return a;
    }

    /**
     * Divides the scalar by each element, the reverse of divide: 6 over {2,3} gives {3,2}, and
     * zero elements yield infinities or NaN.
     */
    public static double[] ebeDivide(final double scalar, final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                res[i] = scalar / arr[i];
            }
            return res;
        } finally {
        }
    }

    /**
     * Elementwise multiplication of two matrices of the same size
     *
     * @param arr1 first matrix
     * @param arr2 second matrix
     * @return the elementwise product of the two matrices
     */
    public static double[][] ebeMultiply(final double[][] arr1, final double[][] arr2) {
        try {
            // Only the outer lengths and the row 0 lengths are checked; later rows are assumed to
            // match row 0.
            if (arr1.length != arr2.length || arr1[0].length != arr2[0].length) {
                throw new IllegalArgumentException("Cannot elementwise" +
                        " multiply arrays of unequal dimensions ");
            }
            final double[][] result = new double[arr1.length][arr1[0].length];
            for (int i = 0; i < arr1.length; i++) {
                try {
                    for (int j = 0; j < arr1[0].length; j++) {
                        result[i][j] = arr1[i][j] * arr2[i][j];
                    }
                } finally {
                }
            }
            return result;
        } finally {
        }
    }

    /**
     * Overwrites arr1 with the products and leaves arr2 unchanged; nothing is returned, so callers
     * read the result from arr1.
     */
    public static void ebeMultiplyInPlace(final double[] arr1, final double[] arr2) {
        try {
            if (arr1.length != arr2.length)
                throw new IllegalArgumentException("Cannot elementwise" +
                        " multiply arrays of unequal length: " + arr1.length +
                        " vs. " + arr2.length);
            for (int i = 0; i < arr1.length; ++i)
                arr1[i] *= arr2[i];
        } finally {
        }
    }

    /**
     * Validates the input the same way as ebeAvg but keeps the column total without dividing, so
     * {1,2} and {3,6} give {4,8}.
     */
    public static double[] ebeSum(final double[]... arrays) {
        try {
            if (arrays.length < 1) {
                throw new IllegalArgumentException("There must be at least " +
                        "one array");
            }
            final int l = arrays[0].length;
            for (int i = 0; i < arrays.length; i++) {
                if (arrays[i].length != l) {
                    throw new IllegalArgumentException("The length of all " + "arrays must match");
                }
            }
            final double[] res = new double[arrays[0].length];
            for (int i = 0; i < arrays[0].length; i++) {
                double sum = 0;
                for (int j = 0; j < arrays.length; j++) {
                    sum += arrays[j][i];
                }
                res[i] = sum;
            }
            return res;
        } finally {
        }
    }

    /**
     * Large arguments overflow to Infinity and very negative ones underflow to 0.
     */
    public static double[] exp(final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                res[i] = Math.exp(arr[i]);
            }
            return res;
        } finally {
        }
    }

    public static double[][] exp(final double[][] arr) {
        final double[][] res = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    res[i][j] = Math.exp(arr[i][j]);
                }
            } finally {
            }
        }
        return res;
    }

    public static double[][] expandColumnToMatrix(final double[] arr, final int width) {
        // Copies arr[i] across all width columns of row i, so {1,2} with width 3 gives
        // [[1,1,1],[2,2,2]].
        final double[][] res = new double[arr.length][width];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < width; j++) {
                    res[i][j] = arr[i];
                }
            } finally {
            }
        }
        return res;
    }

    public static double[][] expandRowToMatrix(final double[] row, final int height) {
        // Repeats row as each of height rows, each its own array, so {1,2} with height 2 gives
        // [[1,2],[1,2]].
        final double[][] res = new double[height][row.length];
        for (int i = 0; i < height; i++) {
            try {
                for (int j = 0; j < row.length; j++) {
                    res[i][j] = row[j];
                }
            } finally {
            }
        }
        return res;
    }

    public static String firstTermsToString(final double[] vals, final int nTerms) {
        // Formats with DEFAULT_DIGITS decimal places.
        return firstTermsToString(vals, nTerms, DEFAULT_DIGITS);
    }

    public static String firstTermsToString(final double[] vals, int nTerms, final int digits) {
        final StringBuilder res = new StringBuilder();
        // nTerms is clamped to the array length, so asking for more terms than exist prints all of
        // them with a plain closing bracket.
        if (vals.length < nTerms) {
            nTerms = vals.length;
        }
        // String.format uses the default locale, so the decimal separator may be a comma.
        final String formatString = "%." + digits + "f";
        res.append("[");
        try {
            // All but the last term are joined with a comma and space. The last is appended after
            // the loop, so nTerms must be at least 1, and an empty array throws.
            for (int i = 0; i < nTerms - 1; ++i) {
                res.append("" + String.format(formatString, vals[i]) + ", ");
            }
        } finally {
        }
        // The ellipsis marks truncation: {1,2,3,4,5} with nTerms 3 and digits 2 prints [1.00,
        // 2.00, 3.00 ... ].
        res.append("" + String.format(formatString, vals[nTerms - 1]) +
                (vals.length == nTerms ? "]" : " ... ]"));
        return new String(res);
    }

    public static String firstTermsToString(final double[][] vals, final int nrows, final int ncolumns) {
        return firstTermsToString(vals, nrows, ncolumns, DEFAULT_DIGITS);
    }

    public static String firstTermsToString(final double[][] vals, int nrows, int ncols,
                                            final int digits) {
        final StringBuilder res = new StringBuilder();
        // Rows are clamped to the matrix height and columns to the length of row 0.
        if (vals.length < nrows) {
            nrows = vals.length;
        }
        if (vals[0].length < ncols) {
            ncols = vals[0].length;
        }
        final String formatString = "%." + digits + "f";
        res.append("---\n");
        for (int i = 0; i < nrows; ++i) {
            res.append("[");
            try {
                for (int j = 0; j < ncols - 1; ++j) {
                    res.append("" + String.format(formatString, vals[i][j]) +
                            ", ");
                }
            } finally {
            }
            // Each row checks its own length, so a row longer than ncols ends in ... ] while a row
            // exactly ncols long closes normally.
            res.append("" +
                    String.format(formatString, vals[i][ncols - 1]) +
                    (vals[i].length == ncols ? "]\n" : " ... ]\n"));
        }
        res.append("---\n");
        return new String(res);
    }

    public static double geometricMean(final double[] counts) {
        // Takes exp of the mean of the natural logs, so {1,4} gives logs {0, ln 4}, mean ln 2 and
        // result 2. A zero count turns its log into -Infinity and a negative one into NaN.
        return Math.exp(ArrayTools.avg(log(counts)));
    }

    /**
     * Maps a comparison operator string to a predicate that compares its argument with the
     * captured scalar; any other string, including one with surrounding spaces, throws
     * IllegalArgumentException.
     */
    public static Predicate<Double> getDoublePredicate(final String condition, final double scalar) {
        if (condition.equals("<")) {
            return new Predicate<Double>() {
                @Override
                public boolean isSatisfiedBy(final Double a) {
                    // The Double is unboxed for the comparison, so a null argument throws
                    // NullPointerException.
                    return a < scalar;
                }
            };
        }
        if (condition.equals(">")) {
            return new Predicate<Double>() {
                @Override
                public boolean isSatisfiedBy(final Double a) {
                    return a > scalar;
                }
            };
        }
        if (condition.equals("==")) {
            return new Predicate<Double> () {
                @Override
                public boolean isSatisfiedBy(final Double a) {
                    // Because scalar is a primitive, == unboxes and compares numeric values rather
                    // than object identity; NaN on either side makes == false and != true.
                    return a == scalar;
                }
            };
        }
        if (condition.equals("!=")) {
            return new Predicate<Double> () {
                @Override
                public boolean isSatisfiedBy(final Double a) {
                    return a != scalar;
                }
            };
        }

        if (condition.equals(">=")) {
            return new Predicate<Double> () {
                @Override
                public boolean isSatisfiedBy(final Double a) {
                    return a >= scalar;
                }
            };
        }

        if (condition.equals("<=")) {
            return new Predicate<Double> () {
                @Override
                public boolean isSatisfiedBy(final Double a) {
                    return a <= scalar;
                }
            };
        }
        throw new IllegalArgumentException("Unknown condition: " + condition);
    }

    public static int lastMaxIndex(final double[] arr) {
        // The maximum from ArrayTools.max is passed to ArrayTools.lastIndexOf, so the array is
        // scanned twice, and the result is whatever position that method reports for the value.
        final double max = ArrayTools.max(arr);
        return ArrayTools.lastIndexOf(arr, max);
    }

    public static int lastMinIndex(final double[] arr) {
        // Same two-pass lookup as lastMaxIndex, using the minimum.
        final double min = ArrayTools.min(arr);
        return ArrayTools.lastIndexOf(arr, min);
    }

    public static double[] log(final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                // Math.log maps 0 to -Infinity, and negative numbers or NaN to NaN.
                res[i] = Math.log(arr[i]);
            }
            return res;
        } finally {
        }
    }

    public static double[][] log(final double[][] arr) {
        final double[][] res = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    res[i][j] = Math.log(arr[i][j]);
                }
            } finally {
            }
        }
        return res;
    }

    public static double[] log2(final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                // Change of base: ln x divided by ln 2, so 8 gives 3.
                res[i] = Math.log(arr[i]) / LOG2;
            }
            return res;
        } finally {
        }
    }

    public static double[][] log2(final double[][] arr) {
        final double[][] res = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    res[i][j] = Math.log(arr[i][j]) / LOG2;
                }
            } finally {
            }
        }
        return res;
    }

    public static boolean[] logical(final double[] arr, final Predicate<Double> condition) {
        final boolean[] output = new boolean[arr.length];
        for (int i = 0; i < arr.length; ++i) {
            try {
                // Each double is boxed to a Double for the predicate; {1,5,3} with the predicate
                // for > 2 gives {false,true,true}.
                if (condition.isSatisfiedBy(arr[i])) {
                    output[i] = true;
                } else {
                    output[i] = false;
                }
            } finally {
            }
        }
        return output;
    }

    public static boolean[][] logical(final double[][] arr, final Predicate<Double> condition) {
        // The mask takes its width from row 0, and every row is read only up to that width.
        final boolean[][] output = new boolean[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; ++i) {
            try {
                for (int j = 0; j < arr[0].length; ++j) {
                    if (condition.isSatisfiedBy(arr[i][j])) {
                        output[i][j] = true;
                    } else {
                        output[i][j] = false;
                    }
                }
            } finally {
            }
        }
        return output;
    }

    /**
     * Matrix multiplication of two vectors. The product equals the vector
     * product of vector1 and the transpose of vector2.
     *
     * @param arr1 the first vector where each element represents a row
     * @param arr2 the second vector where each element represents a column
     * @return the matrix product of the two vectors
     */
    public static double[][] matrixMultiply(final double[] arr1, final double[] arr2) {
        // Builds the outer product, so {1,2} and {3,4,5} give [[3,4,5],[6,8,10]].
        final double[][] matrix = new double[arr1.length][arr2.length];
        for (int row = 0; row < arr1.length; ++row) {
            try {
                for (int col = 0; col < arr2.length; ++col) {
                    matrix[row][col] = arr1[row] * arr2[col];
                }
            } finally {
            }
        }
        return matrix;
    }

    public static double[][] multiply(final double[][] arr, final double val) {
        // Every row is read only up to the length of row 0.
        final double[][] res = new double[arr.length][arr[0].length];
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[0].length; j++) {
                    res[i][j] = arr[i][j] * val;
                }
            } finally {
            }
        }
        return res;
    }

    public static double[][] multiplyByColumn(final double[][] arr, final double[] mul) {
        // As in divideByColumn, the outer clone shares its rows with arr, so the products
        // overwrite the caller's matrix. Row i is scaled by mul[i]: [[1,2],[3,4]] with mul {10,2}
        // becomes [[10,20],[6,8]].
        final double[][] res = arr.clone();
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    res[i][j] = res[i][j] * mul[i];
                }
            } finally {
            }
        }
        return res;
    }

    public static double[][] multiplyByRow(final double[][] arr, final double[] mul) {
        // This also writes into the caller's rows. Column j is scaled by mul[j], so [[1,2],[3,4]]
        // with mul {10,2} becomes [[10,4],[30,8]].
        final double[][] res = arr.clone();
        for (int i = 0; i < arr.length; i++) {
            try {
                for (int j = 0; j < arr[i].length; j++) {
                    res[i][j] = res[i][j] * mul[j];
                }
            } finally {
            }
        }
        return res;
    }

    /**
     * Creates a logical OR of N matrices. The resulting element at [i][j] is
     * <code>true</code> if any element at [i][j] of all N matrices is
     * <code>true</code>.
     *
     * @param matrices the boolean matrices
     * @return the logical matrix
     */
    public static boolean[][] or(final boolean[][]... matrices) {
        final boolean[][] result = new boolean[matrices[0].length][matrices[0][0].length];
        for (int i = 0; i < matrices[0].length; i++) {
            for (int j = 0; j < matrices[0][0].length; j++) {
                // Starts from false and switches to true at the first matrix holding true; the
                // first matrix also sets the result size.
                result[i][j] = false;
                try {
                    for (int k = 0; k < matrices.length; k++) {
                        if (matrices[k][i][j] == true) {
                            result[i][j] = true;
                            break;
                        }
                    }
                } finally {
                }
            }
        }

        return result;
    }

    /**
     * Expects percentage as a fraction from 0 to 1 and sorts a copy, so the input keeps its order.
     */
    public static double percentile(final double[] arr, final double percentage) {
        try {
            // A single element is every percentile.
            if (arr.length == 1) {
                return arr[0];
            } else if (percentage == 1) {
                final double[] sarr = arr.clone();
                Arrays.sort(sarr);
                return sarr[sarr.length - 1];
            } else {
                final double[] sarr = arr.clone();
                Arrays.sort(sarr);
                // linear interpolation between the two nearest ranks
                final double pos = (sarr.length - 1) * percentage
                        + 1;
                final double fpos = Math.floor(pos);
                return sarr[(int) fpos - 1] + (pos - fpos)
                        * (sarr[(int) fpos] - sarr[(int) fpos - 1]);
            }
        } finally {
        }
    }

    public static double median(final double[] arr) {
        // Sorts a copy so the caller's array keeps its order.
        final double[] sarr = arr.clone();
        try {
            Arrays.sort(sarr);
            // Odd length takes the middle element, and even length averages the two middle ones:
            // {7,1,5,3} sorts to {1,3,5,7} and gives (5 + 3) / 2 = 4. An empty array takes the
            // even branch and throws ArrayIndexOutOfBoundsException.
            if (sarr.length % 2 == 1) {
                return sarr[(sarr.length - 1) / 2];
            } else {
                return (sarr[sarr.length / 2] + sarr[sarr.length / 2 - 1]) / 2;
            }
        } finally {
        }
    }

    /**
     * Raises the fixed base a to each exponent, so 2 over {0,3} gives {1,8}.
     */
    public static double[] pow(final double a, final double[] b) {
        final double[] res = new double[b.length];
        try {
            for (int i = 0; i < b.length; i++) {
                res[i] = Math.pow(a, b[i]);
            }
            return res;
        } finally {
        }
    }

    public static double[] round(final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                // Math.round returns a long that is widened back to double. Halves round up, so
                // 2.5 gives 3 and -2.5 gives -2, and NaN gives 0.
                res[i] = Math.round(arr[i]);
            }
            return res;
        } finally {
        }
    }

    public static double[] rowSums(final double[][] arr) {
        final double[] result = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; ++i) {
                // Each row is totalled separately by ArrayTools.sum, so rows may differ in length.
                result[i] = ArrayTools.sum(arr[i]);
            }
            return result;
        } finally {
        }
    }

    public static double[] sqrt(final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                // Negative inputs give NaN.
                res[i] = Math.sqrt(arr[i]);
            }
            return res;
        } finally {
        }
    }

    public static double[] subtract(final double val, final double[] arr) {
        final double[] res = new double[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                // Subtracts each element from val, so 10 minus {1,4} gives {9,6}.
                res[i] = val - arr[i];
            }
            return res;
        } finally {
        }
    }

    public static double[] subtract(final double[] arr, final double val) {
        // Adding the negation gives arr[i] - val.
        return add(arr, -val);
    }

    /**
     * Computes the sum of all elements of the 2D array
     *
     * @param arr the array
     * @return the sum of the array
     */
    public static double sum2D(final double[][] arr) {
        double sum = 0;
        for (int i = 0; i < arr.length; ++i) {
            // Adds the per-row totals from ArrayTools.sum, so ragged rows are accepted, and a
            // matrix with no rows sums to 0.
            sum += ArrayTools.sum(arr[i]);
        }
        return sum;
    }

    /**
     * Uses the same filter as avgIgnoreNansAndInfinities, so {1, NaN, 3} gives 4. When no finite
     * element exists the result is NaN instead of 0, which tells an all-skipped input apart from a
     * true zero sum.
     */
    public static double sumIgnoreNansAndInfinities(final double[] arr) {
        double sum = 0.0;
        double n = 0.0;
        for (final double element : arr) {
            if (Double.isNaN(element) || Double.isInfinite(element)) {
                continue;
            }
            sum += element;
            ++n;
        }
        try {
            if (n > 0.0) {
                return sum;
            } else {
                return Double.NaN;
            }
        } finally {
        }
    }

    public static String toBitString(final double d) {
        // Gives the hex form of the raw IEEE 754 bits, keeping NaN payloads as stored.
        // Long.toHexString drops leading zeros, so 1.0 gives 3ff0000000000000 and lengths vary.
        return new StringBuffer(Long.toHexString(Double
                .doubleToRawLongBits(d))).toString();
    }

    public static String toBitString(final double[] d) {
        final StringBuilder t = new StringBuilder();
        t.append("[");
        try {
            // Elements are joined by a comma without a space. The last one is appended after the
            // loop, so an empty array throws.
            for (int i = 0; i < d.length - 1; ++i) {
                t.append("" + toBitString(d[i]) + ",");
            }
        } finally {
        }
        t.append("" + toBitString(d[d.length - 1]) + "]");
        return new String(t);
    }

    public static String toSciString(final double number, final int digits) {
        // Scientific notation with digits decimals in the mantissa: 12345.678 with 2 digits gives
        // 1.23e+04 in a locale that uses a dot.
        final String formatString = "%." + digits + "e";
        return String.format(formatString, number);
    }

    public static String toSciString(final double[] number, final int digits) {
        final StringBuilder res = new StringBuilder();
        final String formatString = "%." + digits + "e";
        res.append("[");
        try {
            // Elements are joined by a comma and space; the last is read after the loop, so an
            // empty array throws.
            for (int i = 0; i < number.length - 1; ++i) {
                res.append("" + String.format(formatString, number[i]) +
                        ", ");
            }
        } finally {
        }
        res.append(String.format(formatString, number[number.length - 1]) +
                "]");
        return new String(res);
    }

    public static String toString(final double number, final int digits) {
        final String formatString = "%." + digits + "f";
        return String.format(formatString, number);
    }

    public static String toString(final double[] number, final int digits) {
        final StringBuilder res = new StringBuilder();
        final String formatString = "%." + digits + "f";
        res.append("[");
        try {
            // Elements are joined by a comma and space; the final element is read after the loop,
            // so an empty array throws.
            for (int i = 0; i < number.length - 1; ++i) {
                res.append("" + String.format(formatString, number[i]) +
                        ", ");
            }
        } finally {
        }
        res.append(String.format(formatString, number[number.length - 1]) +
                "]");
        return new String(res);
    }

    public static String toString(final double[][] number, final int digits) {
        final StringBuilder res = new StringBuilder();
        final String formatString = "%." + digits + "f";
        res.append("---\n");
        for (int i = 0; i < number.length; ++i) {
            res.append("[");
            try {
                // Every row is printed with the width of row 0, and the whole block is framed by
                // --- lines.
                for (int j = 0; j < number[0].length - 1; ++j) {
                    res.append("" + String.format(formatString, number[i][j])
                            + ", ");
                }
            } finally {
            }
            res.append(String.format(formatString,
                    number[i][number[0].length - 1]) +
                    "]\n");
        }
        res.append("---\n");
        return new String(res);
    }

    public static double[][] transpose(final double[][] arr) {
        // The result has arr[0].length rows and arr.length columns, so a 2x3 input gives a 3x2
        // output with result[i][j] = arr[j][i].
        final double[][] result = new double[arr[0].length][arr.length];
        for (int i = 0; i < arr[0].length; i++) {
            try {
                for (int j = 0; j < arr.length; j++) {
                    result[i][j] = arr[j][i];
                }
            } finally {
            }
        }
        return result;
    }

    /**
     * The natural log of 2, used by log2 as the divisor for base-2 logarithms; it is
     * package-private, so code in the same package can read it.
     */
    static final double LOG2 = Math.log(2.0);
    /**
     * Decimal places used by the firstTermsToString overloads that take no digits argument.
     */
    private static final int DEFAULT_DIGITS = 4;
}
