package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.framework.FeatureSet;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertThrows;

class LmxCenterTest {

    @Test
    void theLicenceCheckRefusesTheStandInLibrary() {
        // The start creates the centre this way. The library check takes the MD5 of where the LM-X
        // classes come from: the stand-in is no licence library jar, so the check ends the start.
        assertThrows(IOException.class, () -> LmxCenter.initInstance(FeatureSet.MAIN, 1, 0));
    }
}
