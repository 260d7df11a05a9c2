/*
 * Builds 20x20 rate matrices and 20-entry equilibrium frequency arrays for three fixed protein
 * models, each held by one private instance that the static getters delegate to. Every instance
 * stores lower-triangular exchangeabilities and frequencies, both indexed by its own three-letter
 * ordering. getRateMatrix asks getRates for the symmetric exchangeability matrix with a
 * zero-row-sum diagonal, already permuted into the protein alphabet's symbol order. It then scales
 * each row by that symbol's frequency, which getEquiFreq reorders in the same way. Each call
 * builds fresh arrays and a fresh Matrix, so callers may modify the results without touching the
 * shared tables.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

/** This class helps getting the rate matrix and the equilibrium frequencies for
 * Dayhoff, JTT and WAG.
 * 
 * The Dayhoff, JTT and WAG rate matrix are expressed as:
 * Q(i,j) = piI * Sij
 * Q(i,i) = -sum_{j!=i}Q(i,j)
 * where the exchangeability matrix S is symmetric.
 * 
 *
 */
public class ProteinRateHelper {
	/**
	 * Frequencies in this model's own ordering, not the alphabet's; only getEquiFreq reorders
	 * them.
	 */
	private double[] equiFreq;
	/**
	 * Lower-triangular rows in which row i holds i entries for columns j < i, so row 0 is empty
	 * and the full 20x20 matrix is rebuilt by mirroring in getRates.
	 */
	private double[][] rates;
	/**
	 * Three-letter names giving the model index of each row, column and frequency; each must equal
	 * a protein alphabet symbol's short name.
	 */
	private String[] ordering;
	
	// Exchangeabilities S(i,j) in lower triangular form, j < i
	private static final double[][] DAYHOFF_RATES = { 
     { 
     },{ 
     0.267828
     },{ 
     0.984474, 
     0.327059
     },{ 
     1.199805, 
     0.000000, 
     8.931515
     },{ 
     0.360016, 
     0.232374, 
     0.000000, 
     0.000000
     },{ 
     0.887753, 
     2.439939, 
     1.028509, 
     1.348551, 
     0.000000
     },{ 
     1.961167, 
     0.000000, 
     1.493409, 
     11.388659, 
     0.000000, 
     7.086022
     },{ 
     2.386111, 
     0.087791, 
     1.385352, 
     1.240981, 
     0.107278, 
     0.281581, 
     0.811907
     },{ 
     0.228116, 
     2.383148, 
     5.290024, 
     0.868241, 
     0.282729, 
     6.011613, 
     0.439469, 
     0.106802
     },{ 
     0.653416, 
     0.632629, 
     0.768024, 
     0.239248, 
     0.438074, 
     0.180393, 
     0.609526, 
     0.000000, 
     0.076981
     },{ 
     0.406431, 
     0.154924, 
     0.341113, 
     0.000000, 
     0.000000, 
     0.730772, 
     0.112880, 
     0.071514, 
     0.443504, 
     2.556685
     },{ 
     0.258635, 
     4.610124, 
     3.148371, 
     0.716913, 
     0.000000, 
     1.519078, 
     0.830078, 
     0.267683, 
     0.270475, 
     0.460857, 
     0.180629
     },{ 
     0.717840, 
     0.896321, 
     0.000000, 
     0.000000, 
     0.000000, 
     1.127499, 
     0.304803, 
     0.170372, 
     0.000000, 
     3.332732, 
     5.230115, 
     2.411739
     },{ 
     0.183641, 
     0.136906, 
     0.138503, 
     0.000000, 
     0.000000, 
     0.000000, 
     0.000000, 
     0.153478, 
     0.475927, 
     1.951951, 
     1.565160, 
     0.000000, 
     0.921860
     },{ 
     2.485920, 
     1.028313, 
     0.419244, 
     0.133940, 
     0.187550, 
     1.526188, 
     0.507003, 
     0.347153, 
     0.933709, 
     0.119152, 
     0.316258, 
     0.335419, 
     0.170205, 
     0.110506 
     },{ 
     4.051870, 
     1.531590, 
     4.885892, 
     0.956097, 
     1.598356, 
     0.561828, 
     0.793999, 
     2.322243, 
     0.353643, 
     0.247955, 
     0.171432, 
     0.954557, 
     0.619951, 
     0.459901, 
     2.427202
     },{ 
     3.680365, 
     0.265745, 
     2.271697, 
     0.660930, 
     0.162366, 
     0.525651, 
     0.340156, 
     0.306662, 
     0.226333, 
     1.900739, 
     0.331090, 
     1.350599, 
     1.031534, 
     0.136655, 
     0.782857, 
     5.436674
     },{ 
     0.000000, 
     2.001375, 
     0.224968, 
     0.000000, 
     0.000000, 
     0.000000, 
     0.000000, 
     0.000000, 
     0.270564, 
     0.000000, 
     0.461776, 
     0.000000, 
     0.000000, 
     0.762354, 
     0.000000, 
     0.740819, 
     0.000000
     },{ 
     0.244139, 
     0.078012, 
     0.946940, 
     0.000000, 
     0.953164, 
     0.000000, 
     0.214717, 
     0.000000, 
     1.265400, 
     0.374834, 
     0.286572, 
     0.132142, 
     0.000000, 
     6.952629, 
     0.000000, 
     0.336289, 
     0.417839, 
     0.608070
     },{ 
     2.059564, 
     0.240368, 
     0.158067, 
     0.178316, 
     0.484678, 
     0.346983, 
     0.367250, 
     0.538165, 
     0.438715, 
     8.810038, 
     1.745156, 
     0.103850, 
     2.565955, 
     0.123606, 
     0.485026, 
     0.303836, 
     1.561997, 
     0.000000, 
     0.279379 
     }
};
	
	/**
	 * Indexed like DAYHOFF_ORDERING, and read only through getEquiFreq, which moves each value to
	 * the matching alphabet position.
	 */
	private static final double[] DAYHOFF_EQUI_FREQ = { 
         0.087127 ,0.040904 ,0.040432 ,0.046872 ,0.033474 ,0.038255 ,0.049530 ,0.088612 ,0.033619 ,0.036886 ,0.085357 ,0.080481 ,0.014753 ,0.039772 ,0.050680 ,0.069577 ,0.058542 ,0.010494 ,0.029916 ,0.064718
				};
	/**
	 * Position i names the amino acid that row i of DAYHOFF_RATES and entry i of DAYHOFF_EQUI_FREQ
	 * refer to.
	 */
	private static final String[] DAYHOFF_ORDERING = {
		"Ala", "Arg","Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", 
		"Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
	};
	// The singleton to help with Dayhoff
	private static final ProteinRateHelper DAYHOFF_HELPER = new ProteinRateHelper(
			DAYHOFF_EQUI_FREQ, 
			DAYHOFF_ORDERING, 
			DAYHOFF_RATES
			);
	
	// Exchangeabilities in lower triangular form
	private static final double[][] JITT_RATES = { 
        {
       },{ 
       0.531678
       },{ 
       0.557967, 
       0.451095
       },{ 
       0.827445, 
       0.154899, 
       5.549530
       },{ 
       0.574478, 
       1.019843, 
       0.313311, 
       0.105625
       },{ 
       0.556725, 
       3.021995, 
       0.768834, 
       0.521646, 
       0.091304
       },{ 
       1.066681, 
       0.318483, 
       0.578115, 
       7.766557, 
       0.053907, 
       3.417706
       },{ 
       1.740159, 
       1.359652, 
       0.773313, 
       1.272434, 
       0.546389, 
       0.231294, 
       1.115632
       },{ 
       0.219970, 
       3.210671, 
       4.025778, 
       1.032342, 
       0.724998, 
       5.684080, 
       0.243768, 
       0.201696
       },{ 
       0.361684, 
       0.239195, 
       0.491003, 
       0.115968, 
       0.150559, 
       0.078270, 
       0.111773, 
       0.053769, 
       0.181788
       },{ 
       0.310007, 
       0.372261, 
       0.137289, 
       0.061486, 
       0.164593, 
       0.709004, 
       0.097485, 
       0.069492, 
       0.540571, 
       2.335139
       },{ 
       0.369437, 
       6.529255, 
       2.529517, 
       0.282466, 
       0.049009, 
       2.966732, 
       1.731684, 
       0.269840, 
       0.525096, 
       0.202562, 
       0.146481
       },{ 
       0.469395, 
       0.431045, 
       0.330720, 
       0.190001, 
       0.409202, 
       0.456901, 
       0.175084, 
       0.130379, 
       0.329660, 
       4.831666, 
       3.856906, 
       0.624581
       },{ 
       0.138293, 
       0.065314, 
       0.073481, 
       0.032522, 
       0.678335, 
       0.045683, 
       0.043829, 
       0.050212, 
       0.453428, 
       0.777090, 
       2.500294, 
       0.024521, 
       0.436181
       },{ 
       1.959599, 
       0.710489, 
       0.121804, 
       0.127164, 
       0.123653, 
       1.608126, 
       0.191994, 
       0.208081, 
       1.141961, 
       0.098580, 
       1.060504, 
       0.216345, 
       0.164215, 
       0.148483
       },{ 
       3.887095, 
       1.001551, 
       5.057964, 
       0.589268, 
       2.155331, 
       0.548807, 
       0.312449, 
       1.874296, 
       0.743458, 
       0.405119, 
       0.592511, 
       0.474478, 
       0.285564, 
       0.943971, 
       2.788406
       },{ 
       4.582565, 
       0.650282, 
       2.351311, 
       0.425159, 
       0.469823, 
       0.523825, 
       0.331584, 
       0.316862, 
       0.477355, 
       2.553806, 
       0.272514, 
       0.965641, 
       2.114728, 
       0.138904, 
       1.176961, 
       4.777647
       },{ 
       0.084329, 
       1.257961, 
       0.027700, 
       0.057466, 
       1.104181, 
       0.172206, 
       0.114381, 
       0.544180, 
       0.128193, 
       0.134510, 
       0.530324, 
       0.089134, 
       0.201334, 
       0.537922, 
       0.069965, 
       0.310927, 
       0.080556
       },{ 
       0.139492, 
       0.235601, 
       0.700693, 
       0.453952, 
       2.114852, 
       0.254745, 
       0.063452, 
       0.052500, 
       5.848400, 
       0.303445, 
       0.241094, 
       0.087904, 
       0.189870, 
       5.484236, 
       0.113850, 
       0.628608, 
       0.201094, 
       0.747889
       },{ 
       2.924161, 
       0.171995, 
       0.164525, 
       0.315261, 
       0.621323, 
       0.179771, 
       0.465271, 
       0.470140, 
       0.121827, 
       9.533943, 
       1.761439, 
       0.124066, 
       3.038533, 
       0.593478, 
       0.211561, 
       0.408532, 
       1.143980, 
       0.239697, 
       0.165473
       }
};
	

	/**
	 * Indexed like JTT_ORDERING; this array and JITT_RATES together make up the JTT_HELPER
	 * instance below.
	 */
	private static final double[] JTT_EQUI_FREQ = { 
			0.076862 ,0.051057 ,0.042546 ,0.051269 ,0.020279 ,0.041061 ,0.061820 ,0.074714 ,0.022983 ,0.052569 ,0.091111 ,0.059498 ,0.023414 ,0.040530 ,0.050532 ,0.068225 ,0.058518 ,0.014336 ,0.032303 ,0.066374
	};
// The same ordering as in Dayhoff
	private static final String[] JTT_ORDERING = {
		"Ala", "Arg","Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", 
		"Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
	};
	// The singleton to help with Jones Taylor and Thornton
	private static final ProteinRateHelper JTT_HELPER = new ProteinRateHelper(
			JTT_EQUI_FREQ, 
			JTT_ORDERING, 
			JITT_RATES
	);
	
	// Exchangeabilities in lower triangular form
	private static final double[][] WAG_RATES = { 
         {
        },{ 
        0.551571
        },{ 
        0.509848, 
        0.635346
        },{ 
        0.738998, 
        0.147304, 
        5.429420
        },{ 
        1.027040, 
        0.528191, 
        0.265256, 
        0.0302949
        },{ 
        0.908598, 
        3.035500, 
        1.543640, 
        0.616783, 
        0.0988179
        },{ 
        1.582850, 
        0.439157, 
        0.947198, 
        6.174160, 
        0.021352, 
        5.469470
        },{ 
        1.416720, 
        0.584665, 
        1.125560, 
        0.865584, 
        0.306674, 
        0.330052, 
        0.567717
        },{ 
        0.316954, 
        2.137150, 
        3.956290, 
        0.930676, 
        0.248972, 
        4.294110, 
        0.570025, 
        0.249410
        },{ 
        0.193335, 
        0.186979, 
        0.554236, 
        0.039437, 
        0.170135, 
        0.113917, 
        0.127395, 
        0.0304501, 
        0.138190
        },{ 
        0.397915, 
        0.497671, 
        0.131528, 
        0.0848047, 
        0.384287, 
        0.869489, 
        0.154263, 
        0.0613037, 
        0.499462, 
        3.170970
        },{ 
        0.906265, 
        5.351420, 
        3.012010, 
        0.479855, 
        0.0740339, 
        3.894900, 
        2.584430, 
        0.373558, 
        0.890432, 
        0.323832, 
        0.257555
        },{ 
        0.893496, 
        0.683162, 
        0.198221, 
        0.103754, 
        0.390482, 
        1.545260, 
        0.315124, 
        0.174100, 
        0.404141, 
        4.257460, 
        4.854020, 
        0.934276
        },{ 
        0.210494, 
        0.102711, 
        0.0961621, 
        0.0467304, 
        0.398020, 
        0.0999208, 
        0.0811339, 
        0.049931, 
        0.679371, 
        1.059470, 
        2.115170, 
        0.088836, 
        1.190630
        },{ 
        1.438550, 
        0.679489, 
        0.195081, 
        0.423984, 
        0.109404, 
        0.933372, 
        0.682355, 
        0.243570, 
        0.696198, 
        0.0999288, 
        0.415844, 
        0.556896, 
        0.171329, 
        0.161444
        },{ 
        3.370790, 
        1.224190, 
        3.974230, 
        1.071760, 
        1.407660, 
        1.028870, 
        0.704939, 
        1.341820, 
        0.740169, 
        0.319440, 
        0.344739, 
        0.967130, 
        0.493905, 
        0.545931, 
        1.613280
        },{ 
        2.121110, 
        0.554413, 
        2.030060, 
        0.374866, 
        0.512984, 
        0.857928, 
        0.822765, 
        0.225833, 
        0.473307, 
        1.458160, 
        0.326622, 
        1.386980, 
        1.516120, 
        0.171903, 
        0.795384, 
        4.378020
        },{ 
        0.113133, 
        1.163920, 
        0.0719167, 
        0.129767, 
        0.717070, 
        0.215737, 
        0.156557, 
        0.336983, 
        0.262569, 
        0.212483, 
        0.665309, 
        0.137505, 
        0.515706, 
        1.529640, 
        0.139405, 
        0.523742, 
        0.110864
        },{ 
        0.240735, 
        0.381533, 
        1.086000, 
        0.325711, 
        0.543833, 
        0.227710, 
        0.196303, 
        0.103604, 
        3.873440, 
        0.420170, 
        0.398618, 
        0.133264, 
        0.428437, 
        6.454280, 
        0.216046, 
        0.786993, 
        0.291148, 
        2.485390
        },{ 
        2.006010, 
        0.251849, 
        0.196246, 
        0.152335, 
        1.002140, 
        0.301281, 
        0.588731, 
        0.187247, 
        0.118358, 
        7.821300, 
        1.800340, 
        0.305434, 
        2.058450, 
        0.649892, 
        0.314887, 
        0.232739, 
        1.388230, 
        0.365369, 
        0.314730 
        }
};
	
	/**
	 * Indexed like WAG_ORDERING and reordered to the alphabet by getEquiFreq before use.
	 */
	private static final double[] WAG_EQUI_FREQ = { 
		0.0866279 ,0.043972 ,0.0390894 ,0.0570451 ,0.0193078 ,0.0367281 ,0.0580589 ,0.0832518 ,0.0244313 ,0.048466 ,0.086209 ,0.0620286 ,0.0195027 ,0.0384319 ,0.0457631 ,0.0695179 ,0.0610127 ,0.0143859 ,0.0352742 ,0.0708956
	};
	// The same ordering as in Dayhoff
	private static final String[] WAG_ORDERING = {
		"Ala", "Arg","Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", 
		"Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
	};
	// The singleton to help with WAG
	private static final ProteinRateHelper WAG_HELPER = new ProteinRateHelper(
			WAG_EQUI_FREQ, 
			WAG_ORDERING, 
			WAG_RATES
	);
	
	/**
	 * The Dayhoff substitution model
	 * @return the rate matrix
	 */
	public static final Matrix getDayhoffRateMatrix() {
		// Builds a new matrix on every call, with nothing cached, so each call repeats the
		// symbol-name lookups.
		return DAYHOFF_HELPER.getRateMatrix();
	}
	/**
	 * The Dayhoff equilibrium frequencies
	 * @return equilibrium frequencies
	 */
	public static final double[] getDayhoffEquiFreq() {
		// Returns a new array in alphabet order rather than the raw DAYHOFF_EQUI_FREQ table.
		return DAYHOFF_HELPER.getEquiFreq();
	}
	/**
	 * The Jones-Taylor-Thornton's substitution model
	 * @return the rate matrix
	 */
	
	public static final Matrix getJTTRateMatrix() {
		return JTT_HELPER.getRateMatrix();
	}
	/**
	 * The Jones-Taylor-Thornton's equilibrium frequencies
	 * @return equilibrium frequencies
	 */
	public static final double[] getJTTEquiFreq() {
		return JTT_HELPER.getEquiFreq();
	}

	/**
	 * The Whelan and Goldman WAG substitution model
	 * @return the rate matrix
	 */
	public static final Matrix getWAGRateMatrix() {
		// As with the other models, rows and columns follow the protein alphabet's symbol indices
		// 0..19, not WAG_ORDERING.
		return WAG_HELPER.getRateMatrix();
	}
	/**
	 * The Whelan and Goldman WAG equilibrium frequencies
	 * @return equilibrium frequencies
	 */
	public static final double[] getWAGEquiFreq() {
		return WAG_HELPER.getEquiFreq();
	}
	
	
	/** Returns an array with the same ordering as the protein alphabet.
	 * The equilibrium frequencies are the ones given for this model.
	 * @return an array with equilibrium frequencies in the order found in the protein alphabet
	 */
	private double[] getEquiFreq() {
		// Result slot j belongs to alphabet symbol j; a slot whose symbol name matches no ordering
		// entry stays 0.0.
		double[] res = new double[20];
		Alphabet a = AlphabetTools.getProteinAlphabet(); 
		// Byte counters are enough because both loops stop at 20; the search compares all 20
		// alphabet symbols for each model position, which is 400 comparisons.
		for (byte i = 0; i < 20; i++) {
			for (byte j = 0; j < 20; j++) {
				Symbol s = a.getSymbol(j);
				if (s.getShortName().equals(ordering[i])) {
					// If, say, the symbol at alphabet index 5 is named like ordering[0], then
					// res[5] takes the model's first frequency.
					res[j] = equiFreq[i];
				}
			}
		} 
		return res;
	}

	
	/** Returns the rates as symmetric matrix 20x20.
	 * Note that the lower triangular format only holds one direction of each rate, so both entries are filled.
	 * In addition, the rates are in a different ordering than the protein alphabet.
	 * To solve this, a mapping is obtained from the three-letter amino acid abbreviation,
	 * and the mapping is then used for all the entries.
	 * @return a symmetric 2D-array with rate
	 */
	private double[][] getRates() {
		// Row 0 of rates is empty and row i has i entries, so this loop fills every off-diagonal
		// cell, while the diagonal stays 0 until the next loop sets it.
		double[][] ratesTmp = new double[20][20];
		for (int i = 0; i < rates.length; i++) {
			for (int j = 0; j < rates[i].length; j++) {
				ratesTmp[i][j] = rates[i][j];
				// Mirroring makes the matrix symmetric: rates[1][0] fills both (1,0) and (0,1).
				ratesTmp[j][i] = rates[i][j];
			}
		}
		// Calculate sum of each row to get diagonal
		for (int i = 0; i < 20; i++) {
			// The diagonal is set from the unscaled exchangeabilities; since getRateMatrix later
			// multiplies every entry of row i by the same frequency, the scaled diagonal still
			// equals minus the scaled off-diagonal sum, and each row still sums to zero.
			double rowSum = 0;
			for (int j = 0; j < 20; j++) {
				if (i != j) {
					rowSum += ratesTmp[i][j];
				}
			}
			ratesTmp[i][i] = -rowSum;
		
		}
		// "map" the abbreviated position
		int[] mapping = new int[20];
		Alphabet a = AlphabetTools.getProteinAlphabet(); 
		for (byte i = 0; i < 20; i++) {
			for (byte j = 0; j < 20; j++) {
				Symbol s = a.getSymbol(j);
				if (s.getShortName().equals(ordering[i])) {
					mapping[i] = j;
				}
			}
		}
		// and put into the values
		double[][] res = new double[20][20];
		// Rows and columns are permuted with the same mapping, so symmetry and the zero row sums
		// carry over; if two model names mapped to one index, the later row would overwrite the
		// earlier one.
		for (int i = 0; i < 20; i++) {
			int from =  mapping[i];
			for (int j = 0; j < 20; j++) {
				int to =  mapping[j];
				// For example, if model positions 0 and 1 map to alphabet indices a and b, then
				// ratesTmp[0][1] lands in res[a][b].
				res[from][to] = ratesTmp[i][j];
			}
		}
		return res;
	}
	/** Returns a rate matrix for the ordering of the protein alphabet 
	 * 
	 * @return a 20x20 matrix with rows adding to 0.
	 */
	private Matrix getRateMatrix() {
		Matrix rateMatrix = new SimpleMatrix(20);
		// r is already in alphabet order, so the row scaling below must use frequencies in that
		// same order.
		double[][] r = getRates();
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				rateMatrix.setEntry(i, j, r[i][j]);
			}
		}
		// This local array shadows the field: it holds the alphabet-ordered copy from getEquiFreq,
		// not the model-ordered field, and matching it to the reordered rows depends on that.
		double[] equiFreq = getEquiFreq();
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				// Scaling by the row symbol's frequency gives Q(i,j) = pi_i * S(i,j), so Q itself
				// is not symmetric unless the two frequencies are equal.
				rateMatrix.setEntry(i,j, rateMatrix.getEntry(i,j) * equiFreq[i]);
			}
		}
		return rateMatrix;
		
	}
	
	/** Constructor, takes equilibrium frequencies, ordering and rates
	 * @param equiFreq
	 * @param ordering
	 * @param rates
	 */
	private ProteinRateHelper(double[] equiFreq,
			String[] ordering, double[][] rates) {
		// The arrays are stored as given, without copying; all later methods only read them and
		// build new arrays for their results.
		this.equiFreq = equiFreq;
		this.ordering = ordering;
		this.rates = rates;
	}

}
