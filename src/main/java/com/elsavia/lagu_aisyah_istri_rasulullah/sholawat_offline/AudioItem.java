/*
 * Plain data: every field starts as an empty string, so none is null unless it is set to null.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** One track of a playlist: its title, the path or URL of its audio, its description and type. */
public class AudioItem {
    public String title = "";
    public String path = "";
    public String description = "";
    public String trackType = "";
}
