/*
 * Callback that TypeMonitor calls with each newly computed selected type.
 */
package com.talviza.cameracounter;

public interface TypeChangedListener {
    public void onTypeChanged( int typeId );
}
