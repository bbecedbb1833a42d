// Stand-in for Croperino's CroperinoConfig (com.mikelau.croperino, not obtainable here): holds the
// image name prefix, the final image folder and the raw (temp) folder for the other Croperino classes.
package com.mikelau.croperino;

public class CroperinoConfig {
    private static String sImageName;
    private static String sDirectory;
    private static String sRawDirectory;

    public CroperinoConfig(String imageName, String directory, String rawDirectory) {
        sImageName = imageName;
        sDirectory = directory;
        sRawDirectory = rawDirectory;
    }

    public static String getsImageName() {
        return sImageName;
    }

    public static String getsDirectory() {
        return sDirectory;
    }

    public static String getsRawDirectory() {
        return sRawDirectory;
    }
}
