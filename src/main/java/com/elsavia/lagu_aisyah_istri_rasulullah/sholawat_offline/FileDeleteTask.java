package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** SKELETON: to be written. */
public class FileDeleteTask {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    public FileDeleteTask(FileDeleteCallback callback) { }

    public void execute(String path) { throw new UnsupportedOperationException(); }
}
