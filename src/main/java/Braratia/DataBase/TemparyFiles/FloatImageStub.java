package Braratia.DataBase.TemparyFiles;

import Braratia.FloatImage;

import java.io.File;

/**
 * FloatImageStub.java
 * <p>
 * A stub type to avoid storing all floatImage objects in the RAM.
 */

public class FloatImageStub extends Stub {

    /**
     * Construct a new float image stub.
     */
    public FloatImageStub(FloatImage object) {
        // The superclass constructor has already registered this stub and chosen its file, so
        // getFile is set here. The file name ends in ".pyr" because the handler gives every stub
        // that suffix.
        object.write(getFile().getAbsolutePath());
    }

    /**
     * Update the stub to represent a different float image object.
     */
    public void update(FloatImage object) {
        object.write(getFile().getAbsolutePath());
    }

    /**
     * Return a copy of this stubs FloatImage object.
     */
    public FloatImage get() {
        // Each call reads a fresh object from disk. Changes to it reach the file only through
        // update. After remove() the file field is null, so get must not be called then.
        File file = getFile();
        if (file.exists()) {
            FloatImage ret = new FloatImage();
            ret.read(file.getAbsolutePath());
            return ret;
        }
        // Returns null when the file is gone, for instance after the handler's cleanUp deleted it.
        return null;
    }
}
