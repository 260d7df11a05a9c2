package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 Representation of a design matrix for a generalized linear model.
 */
public final class DesignMatrix
{
    private final List<String> coefficientNames;

    private final double[][] designMatrix;

    private final boolean isNonSingular;

    /**
     Use {@link #build()} to create this.
     */
    private DesignMatrix(List<String> coefficientNames, 
        double[][] designMatrix, boolean isNonSingular)
    {
        // The names list is copied. The matrix array is kept as given.
        this.coefficientNames = new ArrayList<>(coefficientNames);
        this.designMatrix = designMatrix;
        this.isNonSingular = isNonSingular;
    }

    /**
     The design matrix.
     
     @return A clone of the design matrix.
     */
    double[][] getDesignMatrix() 
    { 
        // clone copies only the outer array. Row arrays are shared with this object, so writing to
        // a row changes the stored matrix.
        return designMatrix.clone(); 
    }

    /**
     The names associated with the colums of the design matrix.
     
     @return The column names of the design matrix.
     */
    List<String> getCoefficientNames()
    {
        // Returns the stored list itself, not a copy.
        return coefficientNames;
    }

    public boolean isNonSingular()
    {
        return isNonSingular;
    }

    /**
     Creates a builder object.
     
     @return a builder object.
     */
    public static DesignMatrixBuilder build()
    {
        return new DesignMatrixBuilder();
    }

    /**
     A builder for {@link DesignMatrix}.
     */
    public static final class DesignMatrixBuilder
    {
        /**
         * Insertion order fixes the column order. Factor has no equals or hashCode, so every added
         * factor is a separate key, even with equal levels.
         */
        private final Map<Factor, List<Number>> factorToMeasurements = new LinkedHashMap<>();

        /**
         * -1 means no factor yet. The first factor fixes the row count. done() before any factor
         * throws NegativeArraySizeException.
         */
        private int numberOfMeasurements = -1;

        /**
         Use {@link DesignMatrix#build()} to create the builder.
         */
        private DesignMatrixBuilder() {}

        /**
         Add a categorical factor consisting of categorical levels and a list of 
         associated values. Every value in the series must correspond to one of 
         the supplied levels. The category series must have the same number of 
         entries as the list of previously added factors.
         
         @param levels Levels of categories
         @param categories The actual categories for each measurement.
         @return this
         */
        public DesignMatrixBuilder addCategoricalFactor(List<String> levels, List<String> categories)
        {
            List<String> factorLevels = new ArrayList<>(levels);
            List<String> values = new ArrayList<>(categories);
            // Keeps the supplied level order and drops duplicate levels.
            Set<String> trimmedLevels = new LinkedHashSet<>(factorLevels);

            Set<String> unknownLevels = new HashSet<>(values);
            unknownLevels.removeAll(trimmedLevels);
            if(!unknownLevels.isEmpty())
                throw new IllegalArgumentException(
                    String.format("Found unknown %s %s in results.", 
                        StringTools.getCountedForm(unknownLevels.size(), "level"), 
                        unknownLevels));

            // Levels never observed are dropped, so no column is all zeros. The first remaining
            // level is the reference. Levels [a,b,c] with values [b,c,b] give levels [b,c] and
            // encoding [0,1,0].
            trimmedLevels.retainAll(new HashSet<>(values));
            List<String> sortedLevels = new ArrayList<>(trimmedLevels);
            validateValuesForFactor(sortedLevels, values.size());
            Factor f = new Factor(FactorType.CATEGORICAL, sortedLevels);

            List<Number> encoding =  values.stream().map(s -> sortedLevels.indexOf(s)).collect(
                Collectors.toList());
            factorToMeasurements.put(f, encoding);
            return this;
        }

        public DesignMatrixBuilder addContinuousFactor(String name, List<Double> values)
        {
            List<Number> coordinates = new ArrayList<>(values);
            // The one-element list holds the name, which becomes the column name.
            validateValuesForFactor(Collections.singletonList(name), coordinates.size());
            factorToMeasurements.put(new Factor(FactorType.CONTINUOUS, Collections.singletonList(name)), coordinates);
            return this;
        }

        private void validateValuesForFactor(List<String> factorLevels, int numberOfValues)
        {
            if(this.numberOfMeasurements < 0)
            {
                this.numberOfMeasurements = numberOfValues;
                return;
            }
            
            if (this.numberOfMeasurements != numberOfValues) {
                throw new IllegalArgumentException(String.format(
                    "Expected %d values but observed %d for factor %s.",
                    this.numberOfMeasurements, numberOfValues, factorLevels));
            }
        }

        /**
         Calculate and return the {@link DesignMatrix}.
         
         @return The DesignMatrix whose coefficients are decided by the factors that have been added using this builder.
         */
        public DesignMatrix done() 
        {
            // Column 0 is the intercept. A categorical factor with L levels takes L-1 columns, for
            // levels 1..L-1. A continuous factor takes one column named after it. Intercept,
            // [a,b,c] and "age" give Intercept,b,c,age: 4 columns.
            Map<Factor, Integer> factorToStartColumn = new HashMap<>();
            List<String> coefficientNames = CreateList.of("Intercept");
            int currentColumn = 1;
            for (Factor factor : factorToMeasurements.keySet()) {
                factorToStartColumn.put(factor, currentColumn);
                currentColumn += factor.getLevels().size() - 1;
                for (int level = 1; level < factor.getLevels().size(); level++) 
                    coefficientNames.add(factor.getFactorName(level));
                if (factor.getFactorType() == FactorType.CONTINUOUS) 
                {
                    coefficientNames.add(factor.getFactorName(0));
                    currentColumn++;
                }
            }

            double[][] designMatrix = new double[this.numberOfMeasurements][currentColumn];

            for (int i = 0; i < this.numberOfMeasurements; i++)
                designMatrix[i][0] = 1.0;
            for (Map.Entry<Factor,List<Number>> factorPair : this.factorToMeasurements.entrySet()) {
                Factor factor = factorPair.getKey();
                int startColumn = factorToStartColumn.get(factor);
                List<Number> observedValues = factorPair.getValue();
                for (int row = 0; row < this.numberOfMeasurements; row++) {
                    Number observedValue = observedValues.get(row);
                    if (factor.getFactorType() == FactorType.CONTINUOUS) {
                        designMatrix[row][startColumn] = observedValue.doubleValue();
                        continue;
                    }
                    // Code 0 is the reference level and leaves this factor's columns at zero. Code
                    // j sets column start+j-1.
                    if (observedValue.intValue() > 0) {
                        int index = startColumn + observedValue.intValue() - 1;
                        designMatrix[row][index] = 1;
                    }
                }
            }
            // preMultiply(Xt) gives Xt·X. It is singular when columns are linearly dependent, for
            // example with more columns than rows or with confounded factors.
            RealMatrix matrix = new Array2DRowRealMatrix(designMatrix, true);
            RealMatrix XtX = matrix.preMultiply(matrix.transpose());
            DecompositionSolver solver = 
                new LUDecomposition(XtX).getSolver();
            return new DesignMatrix(coefficientNames, designMatrix, solver.isNonSingular());
        }
    }

    /**
     Internal class to keep track of various factors and their attached level or coordinates.
     */
    private static class Factor
    {
        private final FactorType type;

        private List<String> levels;

        Factor(FactorType type, List<String> levels)
        {
            this.type = type;
            this.levels = levels;
        }

        String getFactorName(int k)
        {
            return getLevels().get(k);
        }

        @Override
        public String toString()
        {
            return String.format("%s = %s", getFactorType(), getLevels());
        }

        public List<String> getLevels()
        {
            return new ArrayList<>(levels);
        }

        public FactorType getFactorType()
        {
            return this.type;
        }
    }

    private enum FactorType
    {
        CATEGORICAL,
        CONTINUOUS
    }
}
