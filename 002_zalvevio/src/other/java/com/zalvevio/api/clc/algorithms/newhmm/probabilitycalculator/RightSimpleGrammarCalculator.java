/*
 * Extends the simple grammar calculator so a score at a state and position combines the stored
 * score at the far end of a span of the provider's length with the provider's probability for that
 * span. Inside and CYK look back from the position, outside looks forward, and CYK works in log
 * space. The inherited lastProbability rows act as a ring buffer indexed by position modulo the
 * length, so the calculate call for a position must come before the set call that overwrites its
 * slot.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

public class RightSimpleGrammarCalculator extends SimpleGrammarCalculator {

    public RightSimpleGrammarCalculator(ProbabilityProvider probabilityProvider) {
        super(probabilityProvider);
    }

    @Override
    public double calculateProbabilityInside(int state, int position) {
        // The span would begin at position minus the length; it scores 0 when that start falls
        // before the state index.
        if (probabilityProvider.getLength() <= 0 || position-probabilityProvider.getLength() < state) {
            return 0.0;
        } else {
          // The slot for position modulo the length still holds the value set at position minus
          // the length, since both share one remainder.
          return
              lastProbability[position%probabilityProvider.getLength()][state]
              *probabilityProvider.calculateProbability(position-probabilityProvider.getLength())
              ;
        }
    }

    @Override
    public void setProbabilityInside(int state, int position,
        double probability) {
      if (probabilityProvider.getLength() > 0) {
        lastProbability[position%probabilityProvider.getLength()][state] = probability;
      }
    }

    @Override
    public double calculateProbabilityOutside(int state, int position) {
      // The span starts at this position, so it must end within the data: position plus length
      // must not exceed the data length.
      if (probabilityProvider.getLength() <= 0
          || position+probabilityProvider.getLength() > dataObject.getLength()) {
        return 0.0;
      } else {
        return
            lastProbability[position%probabilityProvider.getLength()][state]
            *probabilityProvider.calculateProbability(position)
            ;
      }
    }

    @Override
    public void setProbabilityOutside(int state, int position,
        double probability) {
      if (probabilityProvider.getLength() > 0) {
        lastProbability[position%probabilityProvider.getLength()][state] = probability;
      }
    }

    @Override
    public double calculateProbabilityCYK(int state, int position) {
      // Log-space counterpart of the inside score: negative infinity stands for probability 0, and
      // the span's log probability is added.
      if (probabilityProvider.getLength() <= 0 || position-probabilityProvider.getLength() < state) {
        return Double.NEGATIVE_INFINITY;
      } else {
        return
            lastProbability[position%probabilityProvider.getLength()][state]
                +Math.log(
                    probabilityProvider.calculateProbability(
                      position-probabilityProvider.getLength()
                    )
                )
            ;
      }
    }

    @Override
    public void setProbabilityCYK(int state, int position,
        double probability) {
      if (probabilityProvider.getLength() > 0) {
        lastProbability[position%probabilityProvider.getLength()][state] = probability;
      }
    }

    @Override
    public int[] getBestPath(List<PathInformation> pathInformations,
        int state, int position) {
      // The entered event goes in front, so a walk back from the end builds the list in order from
      // start to end.
      pathInformations.add(0,
          new PathInformation(
            PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), state, position
          )
      );
      return getPositions(state, position);
    }

    @Override
    public int[] getPositions(int state, int position) {
      // The predecessor keeps the same state and moves back by one span length.
      return new int[] { state, position-probabilityProvider.getLength() };
    }
}
