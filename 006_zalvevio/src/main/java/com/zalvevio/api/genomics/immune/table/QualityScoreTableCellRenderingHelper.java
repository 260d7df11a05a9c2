package com.zalvevio.api.genomics.immune.table;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that helps with rendering of quality score tables cells.
 */
public abstract class QualityScoreTableCellRenderingHelper {

    /**
     * Get quality scores side panel model.
     *
     * @return model object
     */
    protected abstract QualityScoresSidePanelModel getQualityScoresSidePanelModel();

    /**
     * Get CDR3 sequence in specified view row.
     *
     * @param viewRowIndex view row index
     *
     * @return CDR3 sequence
     */
    protected abstract String getCdr3Sequence(int viewRowIndex);

    /**
     * Get values of average CDR3 quality scores for every amino acid in specified view row.
     * Number of qualify scores to be returned must be same as the number of amino acids in CDR3 sequence.
     *
     * @param viewRowIndex view row index
     *
     * @return values of average amino acid quality scores
     */
    protected abstract double[] getAverageCdr3QualityScores(int viewRowIndex);

    /**
     * Populate quality score colors for the given cell if it is enabled.
     * If not, this method won't do anything.
     *
     * @param renderer cell renderer component
     * @param viewRowIndex view row index
     */
    public void populateQualityScoreColorsIfAvailable(Component renderer, int viewRowIndex) {
        // The renderer must be a JLabel, because its text is replaced with an HTML string. If
        // coloring is off or no scores are returned, the renderer is left as it was.
        QualityScoresSidePanelModel sidePanelModel = getQualityScoresSidePanelModel();
        if (!sidePanelModel.isShowQualityScoresSelectedAndAvailable()) {
            return;
        }

        double[] qualityScores = getAverageCdr3QualityScores(viewRowIndex);
        if (qualityScores == null) {
            return;
        }

        ColorGradientModel colorGradientModel = sidePanelModel.getColorGradientModel();

        String cdr3Sequence = getCdr3Sequence(viewRowIndex);
        StringBuilder sb = new StringBuilder();
        // The nobr element keeps the whole sequence on one line inside the cell.
        sb.append("<html><nobr>");

        String prevHexString = null;
        for (int i = 0; i < cdr3Sequence.length(); i++) {
            char ch = cdr3Sequence.charAt(i);
            // There must be at least one score per character of the CDR3 sequence, otherwise
            // indexing here throws.
            double qs = qualityScores[i];
            // Scores are divided by 64 to get the gradient position, so a score of 32 maps to 0.5
            // and 64 maps to 1.0.
            Color color = colorGradientModel.getColor((float) (qs / 64.0));
            String hexString = "#" + toHexColor(color.getRed()) + toHexColor(color.getGreen()) +
                    toHexColor(color.getBlue());

            // A new font element opens only when the color changes, so neighbouring residues with
            // the same color share one element. For example, colors A, A, B give two elements.
            if (!hexString.equals(prevHexString)) {
                if (prevHexString != null) {
                    sb.append("</font>");
                }
                sb.append("<font color=\"").append(hexString).append("\">");
                prevHexString = hexString;
            }

            sb.append(ch);
        }

        // prevHexString is still null only for an empty sequence, which gives just
        // "<html><nobr></nobr></html>".
        if (prevHexString != null) {
            sb.append("</font>");
        }

        sb.append("</nobr></html>");

        ((JLabel) renderer).setText(sb.toString());
    }

    private static String toHexColor(int c) {
        // Each channel is padded to two digits so the color is always six hex digits. For example,
        // 10 becomes "0a" and not "a".
        return StringUtils.leftPad(Integer.toHexString(c), 2, "0");
    }
}
