/*
 * Describes this library's assembly. The constructor fills the inherited name, version, build time
 * and release notes fields. Each release is one ReleaseInfo carrying its notes.
 */
package com.lanlarex.common;

import com.lanlarex.common.system.AssemblyBase;
import com.lanlarex.common.system.ReleaseInfo;

public class CommonLib extends AssemblyBase
{
    public CommonLib() 
    {
        NAME = "INTEG.CommonLib";
        VERSION = "2.1./*//*/226";
        BUILD_TIME = "build-time:11/24/20 09:38 -05:00";
        // Releases are listed oldest first, and addNote returns a ReleaseInfo, so notes chain onto
        // each entry.
        RELEASE_NOTES = new ReleaseInfo[] {
        	new ReleaseInfo("1.0", "19 oct 2019")
        		.addNote("initial release"),
        	new ReleaseInfo("2.0", "16 jan 2020")
        		.addNote("added external device classes"),
        	new ReleaseInfo("2.1", "08 may 2020")
        		.addNote("added ApplicationUtils class")
        		.addNote("added duplicate instance check to ApplicationUtils")
        };	
    }
}
