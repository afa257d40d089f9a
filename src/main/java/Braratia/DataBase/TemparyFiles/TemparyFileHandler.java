package Braratia.DataBase.TemparyFiles;

import java.io.File;
import java.util.Vector;

/**
 * TemparyFileHandler.java
 * 
 * A handler for an unspecified type of temporary file created by an interface 
 * sub class.
 * 
 * Handles temporary file creation and cleanup automatically(ish).
 */
public class TemparyFileHandler {
    

    private String directory = "";
    /**
     * Starts with room for 10 stubs and grows by 10 at a time.
     */
    private Vector<Stub> fileStubs = new Vector<Stub>(10, 10);

    /**
     * Basic constructor.
     */
    public TemparyFileHandler(String tempDirectory) {
        directory = tempDirectory;
    }

    /**
     * Intentionally does not clean up the temporary files.
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
    }

    /**
     * cleanUp
     * <p>
     * Deletes all temporary files and forgets their stubs.
     */
    public void cleanUp() {
        // Stubs removed from the list here still keep their files, so a later remove(stub) finds
        // nothing and does nothing.
        for (Stub stub : fileStubs) {
            if(stub.getFile().exists()) {
                stub.getFile().delete();
                }
        }
        fileStubs.clear();
    }
    
    protected void add(Stub e) {
        fileStubs.add(e);
    }
    
    public void remove(Stub stub) {
        // Membership is by identity, because Stub does not override equals.
        if(fileStubs.contains(stub)) {
            File file = stub.getFile();
            file.delete();
            fileStubs.remove(stub);
        }
    }

    public String generateUniqueID() {
        String time = "ID" + System.currentTimeMillis();
        // The first try is "ID" plus the current milliseconds. While that id is taken, a random
        // fraction is appended to make a new one.
        while (exists(time)) {
            time = "ID" + System.currentTimeMillis() + Math.random();
        }
        return time;
    }
    
    public String generateFileName(String id) {
        // The directory is joined without a separator, so it must end with one. For example,
        // "tmp/" and "ID5" give "tmp/ID5.pyr".
        return directory + id + ".pyr";
    }
    
    public boolean exists(String id) {
        // A linear scan over all live stubs.
        for(Stub stub : fileStubs) {
            if(stub.getID().equals(id)) return true;
        }
        return false;
    }
    
}
