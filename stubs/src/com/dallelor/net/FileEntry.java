/*
 * Stand-in for the controller runtime's com.dallelor.net.FileEntry: one entry of a directory
 * listing, with the fields the project sets.
 */
package com.dallelor.net;

public class FileEntry {
    public String name;
    public long size;
    public long modified;
    public boolean directory;
}
