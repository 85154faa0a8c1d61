/*
 * Holds an application's name, id, version, build time and release notes in protected fields that
 * subclasses assign in their constructors; getVersion and getBuildTime clean the raw values before
 * returning them.
 */
package com.lanlarex.common.system;

public class AssemblyBase {
    
    protected String NAME = "";
    protected String UUID = "";
    protected String VERSION = "";
    protected String BUILD_TIME = "build-time:";
    protected ReleaseInfo[] RELEASE_NOTES = null;
    
    public String getName() {
        return NAME;
    }
    
    public String getUUID() {
        return UUID;
    }
    
    public String getVersion() {
        
        // strip the placeholder characters (+ / * d a t e) from the version string
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < VERSION.length(); i++) {
            char c = VERSION.charAt(i);
            if (!(c == '+' || c == '/' || c == '*' || c == 'd' || c == 'a' || c == 't' || c == 'e')) {
                sb.append(c);
            }
        }
        
        return sb.toString();
        
    }
    
    public String getBuildTime() {
        int colonIndex = BUILD_TIME.indexOf(":");
        // Returns the text after the first colon; the default build-time: yields an empty string.
        return BUILD_TIME.substring(colonIndex+1);
    }
    
    public ReleaseInfo[] getReleaseNotes() {
        return RELEASE_NOTES;
    }
}
