package filters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with the given prefix.
 */
public class PrefixFilter implements FilenameFilter {

    private final String prefix;

    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
