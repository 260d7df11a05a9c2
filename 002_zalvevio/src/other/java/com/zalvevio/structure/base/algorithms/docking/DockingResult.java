/*
 * Serializable holder for one docking run's outcome: the ligand, its run number, its flexible bond
 * count and the poses found. Each pose is stored as a DockingResultPose with its score and
 * optional RMSD values. Poses are added and read through package-private methods, and the list is
 * created in the constructor, so it is never null.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Pose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for holding the result of a docking run.
 */
public class DockingResult implements Serializable {
  private static final long serialVersionUID = 1;

  

  //--------- General Data ----------------------------

  private String name;

  /**
   * getPoses returns this live list, so callers see later additions.
   */
  private List<DockingResultPose> poses;
  private Ligand ligand;
  private int runNumber;
  private int flexibleBonds;

  

  public DockingResult() {
    poses = new ArrayList<DockingResultPose>();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLigand(Ligand ligand) {
    this.ligand = ligand;
  }

  public Ligand getLigand() {
    return ligand;
  }

  public void setRunNumber(int runNumber) {
    this.runNumber = runNumber;
  }

  public int getRunNumber() {
    return runNumber;
  }

  void addPose(DockingResultPose pose) {
    poses.add(pose);
  }

  List<DockingResultPose> getPoses() {
    return poses;
  }

  public void setFlexibleBonds(int flexibleBonds) {
    this.flexibleBonds = flexibleBonds;
  }

  public int getFlexibleBonds() {
    return flexibleBonds;
  }

  @Override
  public String toString() {
    return "Docking result for " + name;
  }

  /**
   * Name, pose and score are fixed at construction. rmsd and alignedRmsd stay 0.0 until they are
   * set, and DockingAlgorithm copies getRmsd into the RMSD column.
   */
  static class DockingResultPose implements Serializable {
    private static final long serialVersionUID = 5015600433391315103L;

    private String name;
    private double score;
    private double rmsd;
    private double alignedRmsd;

    private Pose pose;

    public DockingResultPose(String name, Pose pose, double score) {
      this.name = name;
      this.pose = pose;
      this.score = score;
    }

    public String getName() {
      return name;
    }

    public Pose getPose() {
      return pose;
    }

    public double getScore() {
      return score;
    }

    public double getRmsd() {
      return rmsd;
    }

    public void setRmsd(double rmsd) {
      this.rmsd = rmsd;
    }

    public double getAlignedRmsd() {
      return alignedRmsd;
    }

    public void setAlignedRmsd(double alignedRmsd) {
      this.alignedRmsd = alignedRmsd;
    }
  }
}
