/*
 * A Serializable result of one docking task: its ligand, run series, flexible torsion count and
 * the poses found, each as a PoseData with name, pose, score and two RMSD values. dockLigands
 * reads the ligand, the torsion count and, for each pose, the pose and its symmetry RMSD.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Pose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DockingAlgoResult implements Serializable {
    private static final long serialVersionUID =  1L;

    private String name;
    /**
     * Starts empty so addData works without setup; the package-private accessors expose the live
     * list.
     */
    private List<PoseData> data =  new ArrayList<PoseData>();
    private Ligand ligand;
    private int runSeries;
    private int flexibleTorsionsCount;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setLigand(Ligand ligand) { this.ligand = ligand; }

    public Ligand getLigand() { return ligand; }

    public void setRunSeries(int runSeries) { this.runSeries = runSeries; }

    public int getRunSeries() { return runSeries; }

    void addData(PoseData d) { data.add(d); }

    List<PoseData> getData() { return data; }

    public void setFlexibleTorsionsCount(int count) { flexibleTorsionsCount = count; }

    public int getFlexibleTorsionsCount() { return flexibleTorsionsCount; }

    public String toString() { return "Docking result for " + name; }


    /**
     * Both RMSD fields stay 0.0 until set; the symmetry value is only written to output when RMSD
     * is requested outside screening mode.
     */
    static class PoseData implements Serializable {
    	private static final long serialVersionUID =  5015600433391315103L;

        private String poseName;
        private double score;
        private double rmsdBySymmetry;
        private double rmsdById;
        private Pose pose;

        public PoseData(String poseName, Pose pose, double score) {
            this.poseName = poseName;
            this.pose = pose;
            this.score = score;
        }

        public String getPoseName() { return poseName; }

        public Pose getPose() { return pose; }

        public double getScore() { return score; }

        public double getRmsdBySymmetry() { return rmsdBySymmetry; }

        public void setRmsdBySymmetry(double rmsd) { rmsdBySymmetry =  rmsd; }

        public double getRmsdById() { return rmsdById; }

        public void setRmsdById(double rmsd) { rmsdById =  rmsd; }

    }

}
