package com.zalvevio.plugins.editors.graphics;

/**
 * PositionConverter for this renderer which
 * transforms globalPositions to the reference
 * main (i.e. non-gappy) positions
 */
class MainPositionConverter implements ScaleModel.PositionConverter
{

    final MatchTrackRenderer mtr;

    MainPositionConverter(MatchTrackRenderer mtr)
    {
        this.mtr=mtr;
    }

    @Override
    public int convert(int globalPos)
    {
        // The lookup counts from 0 and global positions here count from 1, hence both shifts.
        return mtr.globalAlignment.getAlignmentPositionMain(true,globalPos - 1,true) + 1;
    }
}
