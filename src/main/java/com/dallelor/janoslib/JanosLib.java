/*
 * Keeps two fixed strings and returns cleaned forms of them: filler characters are filtered out of
 * the version text, and the label is cut off the build stamp.
 */
package com.dallelor.janoslib;

public class JanosLib {

    private static final String VERSION = "9./****/19290./*//*/2181";
    
    
    private static final String BUILD_TIME = "build-time:10/17/19 13:12 -04:00";
    
    public static String getVersion(){
    	StringBuilder versionBuilder = new StringBuilder();
    	char c;
    	// Drop the '+', '/' and '*' filler characters
    	for(int i = 0; i < VERSION.length(); i++){
    		c = VERSION.charAt(i);
    		if(c != '+' && c != '/' && c != '*'){
    			versionBuilder.append(c);
    		}
    	}
    	
    	return versionBuilder.toString();
    	
    }
    
    
    public static String getBuildTime(){
    	// We only need the stamp date/time
    	int colonIndex = BUILD_TIME.indexOf(":");
    	// Only the first colon counts, so any later colons in the stamp stay in the result.
    	return BUILD_TIME.substring(colonIndex+1);
    }
}
