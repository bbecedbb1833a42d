/*
 * Returns heap headroom in megabytes: the runtime's maximum heap minus the heap it currently has
 * allocated.
 */
package app.shoplist.text;

public abstract class MemoryUtils {
    public static float getAvailableMemoryMb() {
        float totalMemory;
        Runtime runtime = Runtime.getRuntime();
        totalMemory = runtime.totalMemory() / (1024f * 1024f);

        return (runtime.maxMemory() / (1024f * 1024f)) - totalMemory;
    }
}
