/*
 * Orders features by region position, then by feature type and name, and reads each later key only
 * when every earlier key ties. Regions rank by smallest start, then largest end, then interval
 * count; regions that are not equal but tie on those three are ranked by their text form.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Comparator;

class FeatureRegionComparator
  implements Comparator<Feature>
{
  public int compare(Feature feature1, Feature feature2)
  {
    boolean flag = false;
    Region region1 = feature1.getRegion();
    Region region2 = feature2.getRegion();
    // A negative result puts first the feature whose region can start earlier; for example,
    // minimums 10 and 25 give -15.
    int i = region1.getFirstPos().getMin() - region2.getFirstPos().getMin();
    if (flag == false)
    {
      if (i != 0)
        return i;
      i = region1.getLastPos().getMax() - region2.getLastPos().getMax();
    }
    if (flag == false)
    {
      if (i != 0)
        return i;
      i = region1.numIntervals() - region2.numIntervals();
    }
    if (flag == false)
    {
      if (i != 0)
        return i;
      // 1 when the regions are equal, which skips the textual comparison
      i = region1.equals(region2) ? 1 : 0;
    }
    if (flag == false)
    {
      if (i == 0)
      {
        String regionText1 = region1.toString();
        String regionText2 = region2.toString();
        i = regionText1.compareTo(regionText2);
        if (flag == false)
        {
          if (i != 0)
            return i;
          i = Null.compare(feature1.getType(), feature2.getType());
        }
      }
      else
      {
        // Equal regions arrive here, so the type comparison replaces the 1 set above instead of it
        // being returned.
        i = Null.compare(feature1.getType(), feature2.getType());
      }
    }
    if (flag == false)
    {
      if (i != 0)
        return i;
      i = Null.compare(feature1.getName(), feature2.getName());
    }
    if (flag == false)
    {
      if (i != 0)
        return i;
      i = 0;
    }
    return i;
  }
}
