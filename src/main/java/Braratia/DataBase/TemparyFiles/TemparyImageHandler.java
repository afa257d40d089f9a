package Braratia.DataBase.TemparyFiles;

import Braratia.FloatImage;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * TemparyImageHandler.java
 * 
 * A handler for temporary FloatImage files, addressed by stubs.
 */
public class TemparyImageHandler {
    

    private String directory = "";
    /**
     * The nested Stub class, not the package Stub. This instance only serves as the comparator,
     * and compare never reads its own hash.
     */
    private Map<Stub, File> fileMap = new TreeMap<Stub, File>(new Stub(""));

    /**
     * Basic constructor.
     */
    public TemparyImageHandler(String tempDirectory) {
        directory = tempDirectory;
    }

    /**
     * tempFileCleaner finalize
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // cleanUp is empty, so collection of the handler leaves its files on disk.
        cleanUp();
    }

    /**
     * cleanUp
     * <p>
     * Currently does nothing; temporary files are left in place.
     */
    public void cleanUp() {
    }

    /**
     * Adds the image to the TempImageHandlers cache and returns its stub.
     *
     * @param image
     * @param id
     * @return the stub for the stored image
     */
    public Stub add(FloatImage image, String id) {
        // Keys are matched by hash, so adding an id that already exists replaces the old entry and
        // overwrites its file.
        Stub ret = new Stub(id);
        // The directory is concatenated directly and must end in a separator.
        String fileName = directory + id + ".fimg";
        File newFile = new File(fileName);
        image.write(fileName);
        fileMap.put(ret, newFile);
        return ret;
    }

    /**
     * Updates the value of the image in the cache that the stub represents.
     *
     * @param image
     * @param stub
     */
    public void update(FloatImage image, Stub stub) {
        // Stubs that are not in the map are ignored without an error.
        if(!fileMap.containsKey(stub)) return;
        File file = fileMap.get(stub);
        image.write(file.getAbsolutePath());
    }

    /**
     * Returns a copy of the image that this stub maps to.
     *
     * @param stub
     * @return the image, or null if there is none
     */
    public FloatImage get(Stub stub) {
        // Any stub with an equal hash string matches, not just the instance that add returned.
        if(fileMap.containsKey(stub)) {
            File file = fileMap.get(stub);
            if(file.exists()) {
                FloatImage ret = new FloatImage();
                ret.read(file.getAbsolutePath());
                return ret;
            }
        }
        // Returns null for an unknown stub or a file that has been deleted.
        return null;
    }

    /**
     * Removes the value of the stub from the cache if it exists. Note the
     * handler does not ensure that this stub has only come from this handler.
     * All that is checked is if the stub is already in the cache. Avoid
     * duplicate stubs.
     *
     * @param stub
     */
    public void remove(Stub stub) {
        if(fileMap.containsKey(stub)) {
            File file = fileMap.get(stub);
            // The file is deleted before the map entry is dropped.
            file.delete();
            fileMap.remove(stub);
        }
    }

    /**
     * Stub for a FloatImage cache object, compared by its hash string.
     */
    public static class Stub implements Comparator<Stub> {

        String hash = "";

        /**
         * Basic stub constructor.
         *
         * @param h
         */
        public Stub(String h) {
            hash = h;
        }

        /**
         * Compares hash strings lexicographically, so equal ids are treated as one key.
         */
        public int compare(TemparyImageHandler.Stub o1, TemparyImageHandler.Stub o2) {
            return o1.hash.compareTo(o2.hash);
        }
    }
    
}
