package Braratia.DataBase.TemparyFiles;

import Braratia.Pyramid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PyramidStub.java
 * <p>
 * A stub type to avoid storing all pyramid objects in the RAM.
 */

public class PyramidStub extends Stub {
    
    /**
     * Construct a new pyramid stub.
     */
    public PyramidStub(Pyramid object) throws FileNotFoundException, IOException {
        // The superclass constructor has already registered this stub and picked its file. A write
        // failure escapes from the constructor after the stub is in the handler's list.
        object.write(getFile());
    }
    
    /**
     * Update the stub to represent a different pyramid object.
     */
    public void update(Pyramid object) throws FileNotFoundException, IOException {
        object.write(getFile());
    }
    
    /**
     * Return a copy of this stubs pyramid object.
     */
    public Pyramid get() throws FileNotFoundException, IOException {
        // Returns a new Pyramid each call, so edits are not kept until update is called. The file
        // field is null after remove().
        File file = getFile();
        if(file.exists()) {
            Pyramid ret = new Pyramid();
            ret.read(file.getAbsolutePath());
            return ret;
        }
        return null;
    }
}
