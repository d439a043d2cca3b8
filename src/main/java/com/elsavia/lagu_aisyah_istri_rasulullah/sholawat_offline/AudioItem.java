package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** SKELETON: to be written. One track of a playlist. */
public class AudioItem {
    public String title = "";
    public String path = "";
    public String description = "";
    public String trackType = "";
}
