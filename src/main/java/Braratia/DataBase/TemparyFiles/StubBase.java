package Braratia.DataBase.TemparyFiles;

import java.io.File;
import java.util.Comparator;

/**
 * StubBase
 * <p>
 * A stub for generic objects that can't be put in memory.
 */
class StubBase implements Comparator<StubBase> {
    
    private String hash = "";
    private File file = null;
    
    protected StubBase(String id, File f) {
        hash = id;
        file = f;
    }
    
    /**
     * Orders by hash alone, so two stubs with the same id compare as equal.
     */
    public int compare(StubBase o1, StubBase o2) {
        return o1.hash.compareTo(o2.hash);
    }
    
    File getFile() {
        return file;
    }
    
}
