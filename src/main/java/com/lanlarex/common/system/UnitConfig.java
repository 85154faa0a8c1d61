package com.lanlarex.common.system;

import com.dallelor.system.JANOS;

/**
 * The unit's identity as the registry holds it.
 */
public class UnitConfig {
    
    /**
     * Read once when the class loads, so a later registry change is not seen.
     */
    public static final String SERIAL_NUMBER = JANOS.getRegistryString("$SerialNumber", "");
    public static final String MODEL = JANOS.getRegistryString("$Model", "");
}
