package com.lanlarex.common.system;

import java.util.ArrayList;
import java.util.List;

/**
 * One release of an assembly: its version, its date and the notes added in the order given.
 */
public class ReleaseInfo {
    
    private final String _version;
    private final String _date;
    private final ArrayList<String> _releaseNotes = new ArrayList<>();
    
    public ReleaseInfo(String version, String date) {
        _version = version;
        _date = date;
    }
    
    /**
     * Returns this so that notes can be chained after the constructor.
     */
    public ReleaseInfo addNote(String note) {
        _releaseNotes.add(note);
        return this;
    }
    
    public String getVersion() {
        return _version;
    }
    
    public String getDate() {
        return _date;
    }
    
    public List<String> getReleaseNotes() {
        // This is the live list, so a caller's changes show in this release.
        return _releaseNotes;
    }
}
