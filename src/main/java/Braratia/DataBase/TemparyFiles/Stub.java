package Braratia.DataBase.TemparyFiles;

import java.io.File;
import java.util.Comparator;

/**
 * Stub
 * <p>
 * Stub for temporary files.
 */

public class Stub implements Comparator<Stub> {
    
    /**
     * Shared by all stubs. Both constructors call cache.add, so setCacheHandler must run before
     * the first stub is built.
     */
    private static TemparyFileHandler cache = null;
    private String hash = "";
    private File file = null;
    
    /**
     * Primary constructor for a Stub.
     */
    protected Stub(String id, File f) {
        hash = id;
        file = f;
        cache.add(this);
    }
    
    /**
     * Basic constructor for child classes.
     */
    protected Stub() {
        hash = cache.generateUniqueID();
        file =  new File(cache.generateFileName(hash));
        cache.add(this);
    }
    
    /**
     * Removes this stub and its file when the stub is collected.
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // The file is deleted once the stub is collected, so a stub must stay reachable for as
        // long as its file is needed.
        remove();
    }
    
    /**
     * Orders by hash only and ignores the receiving instance, so any stub can act as the
     * comparator.
     */
    @Override
    public int compare(Stub o1, Stub o2) {
        return o1.hash.compareTo(o2.hash);
    }
    
    protected File getFile() {
        return file;
    }
    
    protected String getID() {
        return hash;
    }
    
    /**
     * A second call no longer finds the stub in the handler, so it only clears the fields again.
     */
    public void remove() {
        cache.remove(this);
        hash = "";
        file = null;
    }
    
    /**
     * Sets the cache that each stub will clear up after.
     * 
     * Note, I check to see if it has not already been set and default to the 
     * first set in the case that it has been. No way to set it back to null
     * 
     * @param handler 
     */
    public static void setCacheHandler(TemparyFileHandler handler) {
        // The first handler set wins. Later calls are ignored and there is no way to reset it.
        if(cache == null) {
            cache = handler;
        } 
    }
}
