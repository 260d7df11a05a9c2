package com.zalvevio.api.genomics.genomics.base.fusion.util;

/**
 * The two ends of a breakpoint. The 5'/3' diagram below shows how they relate to strand.
 */
public enum BreakPointPosition{
        BEGINNING,
        END;

        /*
        definitions of 5' and 3' ends:

        forward strand ======================>  reverse strand <==================

              5' end              3' end          3' end               5' end

              /\                    |           | /\
                                    |           |               /\
                                offset=0    offset=0        /\
                    reference position      reference position


         */
        public BreakPointPosition opposite(){
            switch (this){
                case BEGINNING:
                    return END;
                case END:
                    return BEGINNING;
            }
            throw new UnsupportedOperationException("Unexpected breakpoint");
        }
    }
