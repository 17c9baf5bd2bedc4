package beldetia.util;

import java.io.File;

/**
 * Files of the user's own settings folder, ".beldetia" under the home directory.
 */
public class DotfileUtil {

    /**
     * Returns the file of the given relative path in the user's settings folder.
     *
     * @param path the relative path
     * @return the file, which may not exist
     */
    public static File getDotFile(String path) {
        // Resolved on every call, so a changed user.home takes effect. Nothing is created on disk.
        return new File(new File(System.getProperty("user.home"), ".beldetia"), path);
    }
}
