/*
 * Defines diversity measures as enum constants, each turning a sequence of counts into one double
 * through its own computeFromSample(Iterator) body. The Iterable overload reaches the same bodies.
 * Every body reads the iterator to its end in one pass, so an iterator serves only one index.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.util.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.special.Gamma;

/**
 * The diversity index indicates how strong the repertoire diversity is. Each diversity index measures diversity in
 * a different way.
 *
 */
public enum DiversityIndex implements Named {
    /**
     * Counts the entries above zero: counts 3, 0, 1 give 2.
     */
    TOTAL_NUMBER("Total number") {
        @Override
        public double computeFromSample(Iterator<Long> counts) {
            double n = 0;
            while (counts.hasNext()) {
                long ni = counts.next();
                if (ni > 0) {
                    n++;
                }
            }
            return n;
        }
    },
    TOTAL_NUMBER_CHAOE("Extrapolated diversity (chaoE)") {
        @Override
        public double computeFromSample(Iterator<Long> counts) {
            double n = 0;
            double d = 0;
            double f1 = 0;
            double f2 = 0;
            while (counts.hasNext()) {
                long ni = counts.next();
                n += ni;
                if (ni > 0) {
                    d += 1;
                }
                if (ni == 1) {
                    f1 += 1;
                }
                if (ni == 2) {
                    f2 += 1;
                }
            }

            // Counts 1, 1, 2, 5 give n = 9, d = 4, f1 = 2 and f2 = 1, so the result is 4 + (8/9) *
            // 4 / 2 ≈ 5.78. With one singleton and no doubletons, or with no singletons, the
            // observed d is returned.
            if (f1 > 0 && f2 > 0) {
                return d + ((n-1)/n)* Math.pow(f1, 2) / (2* f2);
            } else if (f1 > 1 && f2 == 0) {
                return d + ((n - 1) / n) * f1 * (f1-1) / (2 * (f2 +1));
            } else {
                return d;
            }
        }
    },
    LORENZ_50("Lorenz curve at 50% of total") {
        @Override
        public double computeFromSample(Iterator<Long> counts) {
            List<Long> list = new ArrayList<>();
            counts.forEachRemaining(list::add);
            long total = list.stream().mapToLong(i -> i).sum();
            long nPositive = list.stream().filter(n -> n > 0).count();

            // Sorting the largest counts first lets the loop find how few top entries hold half
            // the total; counts 5, 3, 1, 1 reach 5 of 10 at the first entry and give 1/4 = 0.25.
            Collections.sort(list, Collections.reverseOrder());
            int cumSum = 0;
            for (int i = 0; i < list.size(); i++) {
                cumSum += list.get(i);
                if (cumSum >= 0.5*total) {
                    return (double)(i+1)/ (double) nPositive;
                }
            }
            // Reached when the loop never returns, as for an empty input.
            return 1.0;
        }
    },
    INVERSE_SIMPSON_INDEX("Inverse Simpson's index") {
        @Override
        public double computeFromSample(Iterator<Long> counts) {
            double s = 0;
            double n = 0;
            while (counts.hasNext()) {
                long ci = counts.next();
                n += ci;
                s += ci * ci;
            }
            // Counts 2, 2 give 16 / 8 = 2, the number of equally frequent entries.
            return n * n / s;
        }
    },
    INVERSE_SIMPSON_CHAOE("Extrapolated Inverse Simpson's index (chaoE)") {
        @Override
        public double computeFromSample(Iterator<Long> counts) {
            double n = 0;
            double s = 0;
            while (counts.hasNext()) {
                long ci = counts.next();
                n += ci;
                s += ci * (ci - 1);
            }
            // Counts 2, 2 give 4 * 3 / (2 + 2) = 3.
            return n * (n-1)/s;
        }
    },
    SHANNON("Shannon-Wiener index") {
        @Override
        public double computeFromSample(Iterator<Long> counts) {
            double h = 0;
            double n = 0;
            while (counts.hasNext()) {
                long ci = counts.next();
                n += ci;

                // Using the substitution n*log(n) = 0 when n is 0
                if (ci > 0) {
                    h += ci * Math.log(ci);
                }
            }
            // Equals minus the sum of p ln p with p = ci / n, in natural log; counts 2, 2 give ln
            // 4 - ln 2 ≈ 0.693.
            return Math.log(n) - h / n;
        }
    },
    SHANNON_CHAOE("Extrapolated Shannon-Wiener index (chaoE)") {
        @Override
        public double computeFromSample(Iterator<Long> counts) {
            double n = 0;
            double f1 = 0;
            double f2 = 0;
            double sumNiDigammaNi = 0;

            while (counts.hasNext()) {
                long ni = counts.next();
                n += ni;

                if (ni == 1) {
                    f1++;
                }

                if (ni == 2) {
                    f2++;
                }

                // Zero counts contribute nothing to the sum
                if (ni > 0) {
                    sumNiDigammaNi += ni * Gamma.digamma(ni);
                }
            }

            double temp1 = Gamma.digamma(n) - sumNiDigammaNi / n;
            // Estimated number of unseen entries, using the same two forms as TOTAL_NUMBER_CHAOE.
            double f0est = f2 == 0? ((n-1)/n) * f1 * (f1-1) / 2:((n-1)/n) * f1 * f1 / 2 / f2;
            double temp2;
            // Without singletons only the first term is returned; counts 2, 2 give digamma(4) -
            // digamma(2) ≈ 1.256 - 0.423 = 0.833.
            if (f1 > 0) {
                double a = n * f0est / (n * f0est + f1);
                double b = 0;
                // Partial series of a^l / l for l below n; it is subtracted from -ln(1 - a), which
                // is the full series.
                for (int l = 1; l < n; l++) {
                    b += Math.pow(a,l)/l;
                }
                temp2 = f1/n * Math.pow(a, 1-n) * (-Math.log(1-a)-b);
            } else {
                return temp1;
            }
            return temp1 + temp2;
        }
    },
    ;
    private final String name;

    private DiversityIndex(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    public abstract double computeFromSample(Iterator<Long> counts);

    public double computeFromSample(Iterable<Long> counts) {
        return computeFromSample(counts.iterator());
    }

    /**
     * Returns the constants in declaration order, as a fixed-size list backed by a new values()
     * array.
     */
    public static Collection<DiversityIndex> getAll() {
        return Arrays.asList(DiversityIndex.values());
    }
}
