/*
 * Remote BLAST runner fixed to the tblastx program.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;

public class RemoteTblastx extends RemoteBlast {

    public RemoteTblastx() {
        super(BlastProgram.tblastx);
    }

}
