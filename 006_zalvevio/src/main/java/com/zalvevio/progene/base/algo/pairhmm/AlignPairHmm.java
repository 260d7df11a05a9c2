package com.zalvevio.progene.base.algo.pairhmm;

/**
 * This class is a quick implementation of a simple PairHMM based on a
 * simple protein substitution model and an indel model.
 */
public class AlignPairHmm extends AbstractPairHmmNew {

    private PairHmmJttMatchState matchState;
    private PairHmmInsertState insertState;

    /**
     * Default constructor.
     */
    public AlignPairHmm() {
        // State order fixes the indices used in setTransitions: 0 match, 1 delete, 2 insert, 3
        // end.
        super(new PairHmmState[]{new PairHmmJttMatchState(),
                new PairHmmJttDeleteState(),
                new PairHmmJttInsertState()});
        matchState = (PairHmmJttMatchState)states[0];
        insertState = (PairHmmJttInsertState)states[2];
    }

    public void setSeq1Breakpoints(int[] seq1breakpoints) {
        // Breakpoint insertions use the same insert state, so they share its emissions.
        super.setSeq1Breakpoints(seq1breakpoints, insertState);
    }

    /**
     * Set transition probabilities for a particular substitution time.
     *
     * <p>
     * The substitution model is done according to a JTT model at this
     * point.
     * </p>
     *
     * @param time A substitution time in arbitrary units.
     * @param indelRate An indel rate measured in inverse time units.
     * @param identity The average sequence identity at complete conversion,
     * meaning to time of infinity.
     */
    public void setTransitions(double time, double indelRate, double identity) {
        // time and indelRate must be positive, since 2·indelRate·time = 0 gives 0/0 below. Example
        // time 1, indelRate 0.1: pid ≈ 0.181, pidp ≈ 0.094.
        double pid = 1-Math.exp(-2*indelRate*time);
        double pidp = 1 - pid / (2*indelRate*time);
        double e00 = 1 - pid * (1 - (1 - identity) / (4 + 4 * identity) * pidp);
        double e10 = 1 - identity + identity * (1 - identity) / (2 + 2 * identity) * pidp - (7 - 7 * identity) / 8 * pid;
        // identity must be below 1, because 1 - identity² and 2 - 2·identity are divisors.
        double e11 = identity + identity * identity / (1 - identity * identity) * pidp + (1 - identity) / 2 * pid;
        double e12 = identity * identity / (2 + 2 * identity) * pidp + (3 - 3 * identity) / 8 * pid;
        double e1 = 1 + identity / (2 - 2 * identity) * pidp;

        // The other start entries are never written and stay 0, so every path starts in match.
        startTransitions[0] = 1.0;
        // match
        transitions[0][0] = e00;
        transitions[0][1] = 0.5 - 0.5 * e00;
        transitions[0][2] = 0.5 - 0.5 * e00;
        transitions[0][3] = e00;
        // delete (state 1)
        transitions[1][0] = e10 / e1;
        transitions[1][1] = e11 / e1;
        transitions[1][2] = e12 / e1;
        transitions[1][3] = e10 / e1; 
        // insert (state 2)
        transitions[2][0] = e10 / e1;
        transitions[2][1] = e12 / e1;
        transitions[2][2] = e11 / e1;
        transitions[2][3] = e10 / e1;

        // The match state gets the same time value.
        matchState.setTime(time);
    }
}
