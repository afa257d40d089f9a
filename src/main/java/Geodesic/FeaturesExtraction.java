/*
 * Turns photometric capture data into labelled texture-feature files in Weka's ARFF format.
 * generateSamples crops the regions named forehead, cheek and eye corner out of each subject's
 * normal map and fourteen photos, then cuts each crop into square tiles on disk.
 * get_samples_from_FIDB gathers the tiles of one sample type and region into a file list, with
 * three rating lists that grow in step with it. The extract_ methods build a small image pyramid
 * per tile, describe each level with SAC, rotation-invariant LBP or Gabor histograms, and join all
 * levels of a tile into one ARFF row. The folder overloads instead take each class from the file
 * name and write a single ARFF; main uses the list path for normal-map tiles of all three regions.
 */
package Geodesic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state: every member is static, and the only data shared between methods are
 * the constants, the lowPass kernel used by every pyramid step, and the lists callers pass in.
 */
public class FeaturesExtraction {

    /**
     * Bins per channel in every SAC and Gabor histogram; the LBP methods also ask for this many
     * bins, spread over the fixed range 0 to the pattern-map size.
     */
    final static int NB_BINS = 128;
    final static int WIN_SIZE = 5;

    // Gaussian filter for multiscale representation
    final static float[] lowPass = GeodesicUtils.generateGaussian(5, 5);

    /**
     * Side in pixels of the square tiles generateSamples cuts; a cropped region narrower or
     * shorter than this yields no tile at all.
     */
    final static int SAMPLE_SIZE = 20;

    /**
     * Chooses the folders get_samples_from_FIDB reads: normal/ for NORMAL, and for DIFFUSE and
     * SPECULAR the numbered per-photo subfolders under albedos/diff/ and albedos/spec/.
     */
    enum SampleType {NORMAL, DIFFUSE, SPECULAR};
    /**
     * Chooses the region folder, the offset of the three ratings within each classes-file row (0,
     * 3 or 6), and the side-view folder (l for FOREHEAD, s otherwise).
     */
    enum SampleLocation { CHEEK, EYECORNER, FOREHEAD}

    /**
     * Collects the normal-map tiles of all three regions into one list, then runs six extractors
     * on that list; each writes three ARFF files, one per rating, under its own output folder.
     */
    public static void main(String[] args) {

        // files and the three lists in classes are parallel: the tile at files[k] has its ratings
        // at classes.get(0..2).get(k). All three gathering calls append to the same lists, so they
        // end up holding cheek tiles, then eye-corner tiles, then forehead tiles.
        ArrayList<File> files = new ArrayList<File>();
        ArrayList<ArrayList<Float>> classes = new ArrayList<ArrayList<Float>>();

        // Exactly three rating lists, one per value of a classes-file triplet;
        // get_samples_from_FIDB indexes 0 to 2, and each list becomes the class column of one ARFF
        // file.
        for( int i = 0; i < 3; ++i )
            classes.add(new ArrayList<Float>());

        String sample_dir = "/samples_70/";

        // The order of these calls fixes the row order of every ARFF file written below, since
        // rows follow the order of files.
        get_samples_from_FIDB("/media/INTENSO/FIDB/" +sample_dir+"/samples", files, classes, SampleType.NORMAL, SampleLocation.CHEEK);
        get_samples_from_FIDB("/media/INTENSO/FIDB/" +sample_dir+"/samples", files, classes, SampleType.NORMAL, SampleLocation.EYECORNER);
        get_samples_from_FIDB("/media/INTENSO/FIDB/" +sample_dir+"/samples", files, classes, SampleType.NORMAL, SampleLocation.FOREHEAD);

        // SAC on tangent maps, then on slant-tilt maps, both with radius 5 and three pyramid
        // levels; each extractor reads every tile from disk again.
        extract_tan_SAC(files, classes, 5, 3, "/media/INTENSO/FIDB/" +sample_dir+"tan_SAC");
        extract_slant_tilt_SAC(files, classes, 5, 3, "/media/INTENSO/FIDB/" +sample_dir+"slant_SAC");

        // Gabor arguments are radius 5, lamnda 3, aspect_ratio 1 and three pyramid levels, for
        // both tangent and slant-tilt maps.
        extract_tan_Gabor(files, classes, 5, 3, 1, 3, "/media/INTENSO/FIDB/" +sample_dir+"tan_Gabor");
        extract_slant_tilt_Gabor(files, classes, 5, 3, 1, 3, "/media/INTENSO/FIDB/" +sample_dir+"slant_Gabor");

        // The two LBP runs differ: tangent maps use radius 5, 12 neighbours and two levels, while
        // slant-tilt maps use radius 3, 12 neighbours and three levels.
        extract_tan_LBP(files, classes, 5, 12, 2, "/media/INTENSO/FIDB/" +sample_dir+"tan_LBP");
        extract_slant_tilt_LBP(files, classes, 3, 12, 3, "/media/INTENSO/FIDB/" +sample_dir+"slant_LBP");
    }

    /**
     * Collects the sample files of the given type and location, together with
     * the three ratings of each subject, read from the classes file.
     */
    public static void get_samples_from_FIDB(String folder, ArrayList<File> files, ArrayList<ArrayList<Float>> classes, SampleType type, SampleLocation location)
    {
        // Each entry of folder, in sorted name order, is taken as one subject directory, and the
        // i-th entry is paired with the i-th data row of the classes file. This call is outside
        // the try, so a missing folder throws to the caller.
        ArrayList<File> dirs = FeaturesExtraction.readFolder(folder);
        String classeFile = "/home/researcher/out_skinrating/classes.txt";

        try {

            // Each non-comment line must hold three |-separated groups of three comma-separated
            // numbers, in the order cheek, eye corner, forehead. A blank or short line, or a bad
            // number, throws; the outer catch logs it, and nothing is appended because parsing
            // ends before any appending starts.
            BufferedReader br = new BufferedReader(new FileReader(new File(classeFile)));
            ArrayList<ArrayList<Float>> classesByPatch = new ArrayList<ArrayList<Float>>();

            try {
            for (String line = br.readLine(); line != null; line = br.readLine()) {

                // Lines starting with # are skipped and do not count as subject rows, so they
                // don't shift the pairing of rows with subject folders.
                if (line.startsWith("#")) {

                    continue;

                }

                ArrayList<Float> tmp = new ArrayList<Float>();
                StringTokenizer st = new StringTokenizer(line, "|");
                String cheek = st.nextToken();
                String eyecorner = st.nextToken();
                String forehead = st.nextToken();

                st = new StringTokenizer(cheek, ",");

                tmp.add(Float.parseFloat(st.nextToken()));
                tmp.add(Float.parseFloat(st.nextToken()));
                tmp.add(Float.parseFloat(st.nextToken()));

                st = new StringTokenizer(eyecorner, ",");

                tmp.add(Float.parseFloat(st.nextToken()));
                tmp.add(Float.parseFloat(st.nextToken()));
                tmp.add(Float.parseFloat(st.nextToken()));

                st = new StringTokenizer(forehead, ",");

                tmp.add(Float.parseFloat(st.nextToken()));
                tmp.add(Float.parseFloat(st.nextToken()));
                tmp.add(Float.parseFloat(st.nextToken()));

                // Row index equals subject index. Only the three ratings of the requested location
                // are kept.
                int offset = location == SampleLocation.EYECORNER ? 3 : (location == SampleLocation.FOREHEAD ? 6 : 0);
                // tmp holds the cheek ratings at 0 to 2, eye corner at 3 to 5 and forehead at 6 to
                // 8. For the row 1,2,3|4,5,1|2,2,3 and FOREHEAD, offset 6 keeps [2, 2, 3]; for
                // EYECORNER, offset 3 keeps [4, 5, 1].
                classesByPatch.add(new ArrayList<Float>(tmp.subList(offset, offset + 3)));
            }
            } finally {
                // finally closes the reader whether or not a row fails to parse; the exception
                // still goes on to the outer catch.
                br.close();
            }

            // If the number of subjects differs from the number of rows, the method stops before
            // appending anything, leaving files and classes as the caller passed them.
            if (classesByPatch.size() != dirs.size()) {

                System.err.println("Number of classes != number of samples...exiting....");

                return;
            }

            String strType = "", strLocation = "";

            switch (type) {

                case NORMAL:

                    strType = "normal/";
                break;

                case DIFFUSE:

                    strType = "albedos/diff/";
                break;

                case SPECULAR:

                    strType = "albedos/spec/";
                break;
            }

            switch (location) {

                case CHEEK:

                    strLocation = "cheek/";
                break;

                case EYECORNER:

                    strLocation = "eyecorner/";
                break;

                case FOREHEAD:

                    strLocation = "forehead/";
                break;
            }

            // Besides the frontal view f, each region has one side view. Forehead tiles come from
            // l, while cheek and eye-corner tiles come from s, matching the folders
            // generateSamples writes.
            String sidePose = "s";

            if (location == SampleLocation.FOREHEAD) {

                sidePose = "l";
            }

            for (int i = 0; i < dirs.size(); ++i) {

                if (type == SampleType.NORMAL) {

                    // The path comes out as subject/cheek//f/normal// because strLocation and
                    // strType already end in a slash; the doubled separators resolve to single
                    // ones.
                    String patch_dir = dirs.get(i).getAbsolutePath() + "/" + strLocation + "/f/" + strType + "/";
                    // readFolder throws if this folder is missing. The exception reaches the outer
                    // catch, so tiles already appended for earlier subjects stay in the lists, and
                    // the remaining subjects are not read.
                    ArrayList<File> inNormalDir = FeaturesExtraction.readFolder(patch_dir);

                    for (int j = 0; j < inNormalDir.size(); ++j) {

                        // Names starting with patch are the crop and the tile-border overlay that
                        // generateSamples writes beside the tiles, so of its output only the
                        // s_N.bmp tiles are collected.
                        if (!inNormalDir.get(j).getName().startsWith("patch")) {

                            files.add(inNormalDir.get(j));
                            // files and the three rating lists grow together. Each appended file
                            // adds exactly one value to each list, taken from the three ratings of
                            // the requested location in the subject's row.
                            classes.get(0).add(classesByPatch.get(i).get(0));
                            classes.get(1).add(classesByPatch.get(i).get(1));
                            classes.get(2).add(classesByPatch.get(i).get(2));
                        }
                    }

                    // The side view is read the same way, so for each subject the frontal tiles
                    // come before the side tiles in files.
                    patch_dir = dirs.get(i).getAbsolutePath() + "/" + strLocation + "/" + sidePose + "/" + strType + "/";
                    inNormalDir = FeaturesExtraction.readFolder(patch_dir);

                    for (int j = 0; j < inNormalDir.size(); ++j) {

                        if (!inNormalDir.get(j).getName().startsWith("patch")) {

                            files.add(inNormalDir.get(j));
                            classes.get(0).add(classesByPatch.get(i).get(0));
                            classes.get(1).add(classesByPatch.get(i).get(1));
                            classes.get(2).add(classesByPatch.get(i).get(2));
                        }
                    }

                } else {

                    // For DIFFUSE and SPECULAR, each numbered photo folder has its own tile set,
                    // so a subject can add one copy of a tile position per photo and view, all
                    // carrying the same three ratings.
                    if (type == SampleType.SPECULAR || type == SampleType.DIFFUSE) {

                        // 8 to 14 are the folders albedos/spec/8 to albedos/spec/14, and 1 to 7
                        // the folders albedos/diff/1 to albedos/diff/7, that generateSamples fills.
                        for (int l = (type == SampleType.SPECULAR ? 8 : 1); l <= (type == SampleType.SPECULAR ? 14 : 7); ++l) {

                            // Example: SPECULAR with l = 9 reads
                            // subject/cheek//f/albedos/spec//9/, then the same path under the side
                            // view.
                            String patch_dir = dirs.get(i).getAbsolutePath() + "/" + strLocation + "/f/" + strType + "/" + l + "/";
                            ArrayList<File> inNormalDir = FeaturesExtraction.readFolder(patch_dir);

                            for (int j = 0; j < inNormalDir.size(); ++j) {

                                if (!inNormalDir.get(j).getName().startsWith("patch")) {

                                    files.add(inNormalDir.get(j));
                                    classes.get(0).add(classesByPatch.get(i).get(0));
                                    classes.get(1).add(classesByPatch.get(i).get(1));
                                    classes.get(2).add(classesByPatch.get(i).get(2));
                                }
                            }

                            patch_dir = dirs.get(i).getAbsolutePath() + "/" + strLocation + "/" + sidePose + "/" + strType + "/" + l + "/";
                            inNormalDir = FeaturesExtraction.readFolder(patch_dir);

                            for (int j = 0; j < inNormalDir.size(); ++j) {

                                if (!inNormalDir.get(j).getName().startsWith("patch")) {

                                    files.add(inNormalDir.get(j));
                                    classes.get(0).add(classesByPatch.get(i).get(0));
                                    classes.get(1).add(classesByPatch.get(i).get(1));
                                    classes.get(2).add(classesByPatch.get(i).get(2));
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {

            // Logged with no message. The method then returns with whatever had been appended
            // before the failure, and the parallel lists still match in length because each append
            // adds to all four together.
            Logger.getLogger(FeaturesExtraction.class.getName()).log(Level.SEVERE, null, ex);

            return;
        }
    }

    /**
     * Builds a texton dictionary of nbTexton centres from the given files with the given radius,
     * and saves it to dic_texton.txt in the output folder, which is created first if needed.
     */
    public static void extract_BTF_Texton(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int nbTexton, String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>();
        data.add(new Vector<Histogram>(files.size()));

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        ArrayList<Texton> centres = MultiChannelFloatImage.buildTextonDictionary(files, radius, nbTexton);

        try {

            // FileWriter opens without append, so an earlier dic_texton.txt is replaced. An
            // IOException is logged, and the method goes on.
            BufferedWriter bw = new BufferedWriter(new FileWriter(outputDirStr + "/dic_texton.txt"));

            for (int i = 0; i < centres.size(); ++i) {

                Texton tn = centres.get(i);

                for (int j = 0; j < tn.featureVect.size(); ++j) {

                    // Each line is one centre: its feature values in order, each followed by a
                    // comma, including the last value on the line.
                    bw.write(tn.featureVect.get(j) + ",");
                }

                bw.write("\n");
            }

            bw.close();

        } catch (IOException ex) {

            Logger.getLogger(FeaturesExtraction.class.getName()).log(Level.SEVERE, null, ex);
        }

        int index = 0;

        for (File file : files) {

            MultiChannelFloatImage img = new MultiChannelFloatImage();
            img.readRGB(file.getAbsolutePath());

            index++;
        }
    }

    /**
     * Compute SAC histograms on tangent maps
     */
    public static void extract_tan_SAC(String folder, int radius, int depth, String outputDirStr) {

       // Every entry of folder is taken as a normal-map tile, in sorted name order. Each tile's
       // class is parsed from its file name rather than taken from a ratings list.
       ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        // data.get(d).get(k) will be the histogram of file k at pyramid level d. writeARFF walks
        // this layout to put all levels of one file on one row.
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        // Ratings start at 0 and are filled as the files are processed; the slot for file k is
        // index k.
        float[] classes = new float[files.size()];

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            // Level 0 is the tile as read. Each further level is made by reducing the previous
            // level, not the original, so level d has been reduced d times.
            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                // The map is computed with the base vector (0, 0, 1). It is recomputed at every
                // level from that level's reduced normal map.
                TangentMap tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1});
                tan.shiftImage(1);

                MultiChannelFloatImage lbpImg = tan.computeSACImage(radius);

                // The bin edges span this image's own minimum and maximum, so a given bin covers a
                // different value range in each sample. The LBP methods use a fixed range instead.
                Histogram h = lbpImg.computeHistogram(lbpImg.getMinf(), lbpImg.getMaxf(), NB_BINS);

                data.get(d).add(h);

                // The rating is the single digit after sample_<digits>_, for example 3 for
                // sample_12_3.bmp. It is parsed again at each level and stored in the same slot
                // each time.
                int rating = extractRatingFromName(file.getName());

                // One badly named file ends the whole run. The method returns before writeARFF, so
                // no ARFF is written, though level images already saved stay on disk.
                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");
                    return;
                }

                classes[index] = rating;

                (new TangentMap(lbpImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + file.getName(), 0);
            }

            // index moves once per file, not once per level, which keeps classes[k] aligned with
            // data.get(d).get(k) at every level.
            index++;
        }

        // writeARFF checks that level 0 holds exactly classes.length histograms, and writes
        // nothing otherwise.
        writeARFF(data, classes, outputDirStr + File.separator + "sac_tan.arff", "sac_tan_r" + radius);
    }

    /**
     * Computes the same SAC-on-tangent-map features as the folder overload. Here the classes come
     * from the three rating lists built by get_samples_from_FIDB, and no level images are written.
     */
    public static void extract_tan_SAC(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int depth,
        String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            // Same pyramid as the folder overload: each level after the first is a reduction of
            // the previous one.
            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                TangentMap tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1});
                tan.shiftImage(1);

                MultiChannelFloatImage lbpImg = tan.computeSACImage(radius);
                Histogram h = lbpImg.computeHistogram(lbpImg.getMinf(), lbpImg.getMaxf(), NB_BINS);
                data.get(d).add(h);
            }

            index++;
        }

        // The same feature rows are written three times, once per rating list, so the three files
        // differ only in their class column. Each list must hold one value per entry of files, or
        // writeARFF silently writes nothing.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "sac_tan_w_r.arff", "sac_tan_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "sac_tan_p_r.arff", "sac_tan_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "sac_tan_a_r.arff", "sac_tan_a_r" + radius);
    }

    /**
     * Compute rotation invariant local binary patterns on tangent maps
     */
    public static void extract_tan_LBP(String folder, int radius, int nbNeighbour, int depth, String outputDirStr) {

        // Every entry of folder is read as a normal-map tile, and its class comes from the file
        // name, as in the folder SAC overload.
        ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];
        // The pattern map is built once for nbNeighbour and shared by every file and level. Its
        // size also sets the upper end of the histogram range below.
        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                TangentMap tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1});
                // The tangent map gets the same shiftImage(1) step as in the SAC path before the
                // LBP codes are computed.
                tan.shiftImage(1);

                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);
                // Unlike SAC, the range 0 to map.size() is the same for every sample, so a bin
                // index stands for the same code range in every row of the ARFF file.
                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);
                data.get(d).add(h);

                // A single file whose name doesn't match sample_<digits>_<digit> aborts the run
                // before writeARFF, as in the other folder overloads.
                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");

                    return;
                }

                classes[index] = rating;

                (new TangentMap(lbpImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + file.getName(), 0);
            }

            index++;
        }

        // Output file rlbp_tan.arff; the relation name inside it is spelled rlpb_tan_r followed by
        // the radius.
        writeARFF(data, classes, outputDirStr + File.separator + "rlbp_tan.arff", "rlpb_tan_r" + radius);
    }

    /**
     * Computes tangent-map LBP features for the shared file list and writes the three rating
     * files. No level images are written.
     */
    public static void extract_tan_LBP(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int nbNeighbour, int depth,
            String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        // Built once, so all files and levels are coded against the same pattern map and share the
        // histogram range 0 to map.size().
        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                TangentMap tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1});
                tan.shiftImage(1);

                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);
                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);
                data.get(d).add(h);
            }

            index++;
        }

        // Each call pairs the same LBP rows with one rating list; the files are named
        // rlpb_tan_w_r, _p_r and _a_r.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "rlpb_tan_w_r.arff", "rlpb_tan_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "rlpb_tan_p_r.arff", "rlpb_tan_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "rlpb_tan_a_r.arff", "rlpb_tan_a_r" + radius);
    }

    /**
     * Compute gabor transform on tangent map
     */
    public static void extract_tan_Gabor(String folder, int radius, float lamnda, float aspect_ratio, int depth, String outputDirStr) {

        // Every entry of folder is read as a normal-map tile, with its class parsed from the file
        // name.
        ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];

        File outputDir = new File(outputDirStr);

        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                TangentMap tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1});
                tan.shiftImage(1);

                // Three Gabor responses, at orientations 0, PI/3 and PI/2 radians, all with the
                // same radius, lamnda and aspect_ratio. Their histograms are joined into h in that
                // order, so for each level a row holds the three orientation histograms back to
                // back.
                MultiChannelFloatImage gabImg = tan.computeGaborImage(radius, 0, lamnda, aspect_ratio, 0);
                // Each orientation's histogram spans that response's own minimum and maximum, so
                // the three joined parts can have different bin widths.
                Histogram h = gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS);

                (new TangentMap(gabImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + "_o0" + file.getName(), 0);

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 3, lamnda, aspect_ratio, 0);

                gabImg.wrinteGrey(0, "text.pgm");
                gabImg.wrinteGrey(1, "text.pgm");

                // append extends h in place. h is added to data only after all three orientations,
                // so each level contributes one joined histogram.
                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                (new TangentMap(gabImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + "_o45" + file.getName(), 0);

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 2, lamnda, aspect_ratio, 0);

                gabImg.wrinteGrey(0, "text.pgm");
                gabImg.wrinteGrey(1, "text.pgm");

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                (new TangentMap(gabImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + "_o90" + file.getName(), 0);

                // One entry per file per level, added after the third orientation, so data.get(d)
                // stays index-aligned with classes.
                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");

                    return;
                }

                classes[index] = rating;
            }

            index++;
        }

        // One ARFF for the folder, whose rows hold the joined three-orientation histograms of
        // every level.
        writeARFF(data, classes, outputDirStr + File.separator + "gabor_tan.arff", "gabor_tan_r" + radius);
    }

    /**
     * Computes the same three-orientation Gabor features as the folder overload, one joined
     * histogram per level, and writes them three times with the three rating lists. No Gabor
     * images go to the output folder.
     */
    public static void extract_tan_Gabor(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, float lamnda,
            float aspect_ratio, int depth, String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        File outputDir = new File(outputDirStr);

        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                TangentMap tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1});
                tan.shiftImage(1);

                // Orientation 0 comes first, then PI/3, then PI/2. Changing this order changes the
                // attribute order in every row.
                MultiChannelFloatImage gabImg = tan.computeGaborImage(radius, 0, lamnda, aspect_ratio, 0);
                Histogram h = gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS);

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 3, lamnda, aspect_ratio, 0);

                gabImg.wrinteGrey(0, "text.pgm");
                gabImg.wrinteGrey(1, "text.pgm");

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 2, lamnda, aspect_ratio, 0);

                gabImg.wrinteGrey(0, "text.pgm");
                gabImg.wrinteGrey(1, "text.pgm");

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                // Added once per level, after all three histograms are joined.
                data.get(d).add(h);
            }

            index++;
        }

        writeARFF(data, classes.get(0), outputDirStr + File.separator + "gabor_tan_w_r.arff", "gabor_tan_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "gabor_tan_p_r.arff", "gabor_tan_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "gabor_tan_a_r.arff", "gabor_tan_a_r" + radius);
    }

    //-------------------------------------------------- Slant-tilt representation ----------------------------

    /**
     * Compute SAC histograms on slant-tilt maps
     */
    public static void extract_slant_tilt_SAC(String folder, int radius, int depth, String outputDirStr) {

       // Every entry of folder is read as a normal-map tile, with its class parsed from the file
       // name.
       ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                // slant_tilt_Map replaces the log map used by the tangent methods; despite its
                // name, tan holds a SlantTiltMap here.
                SlantTiltMap tan = GeodesicUtils.slant_tilt_Map(nm);
                tan.shiftImage(1);

                MultiChannelFloatImage lbpImg = tan.computeSACImage(radius);

                // The bin edges span this image's own minimum and maximum, as in the tangent SAC
                // method.
                Histogram h = lbpImg.computeHistogram(lbpImg.getMinf(), lbpImg.getMaxf(), NB_BINS);

                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");
                    // A file name without a parsable rating ends the run before any ARFF is
                    // written.
                    return;
                }

                classes[index] = rating;

                (new TangentMap(lbpImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + file.getName(), 0);
            }

            index++;
        }

        // One ARFF, named sac_slant_tilt.arff, for the whole folder.
        writeARFF(data, classes, outputDirStr + File.separator + "sac_slant_tilt.arff", "sac_slant_tilt_r" + radius);
    }

    /**
     * Computes SAC histograms on slant-tilt maps of the shared file list and writes one ARFF per
     * rating list, without level images.
     */
    public static void extract_slant_tilt_SAC(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int depth,
            String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                // Each level's normal map is converted to slant-tilt form afresh, and then shifted
                // as in the tangent path.
                SlantTiltMap tan = GeodesicUtils.slant_tilt_Map(nm);
                tan.shiftImage(1);

                MultiChannelFloatImage lbpImg = tan.computeSACImage(radius);
                Histogram h = lbpImg.computeHistogram(lbpImg.getMinf(), lbpImg.getMaxf(), NB_BINS);
                data.get(d).add(h);
            }

            index++;
        }

        // These output names have no _r in the file name, unlike the tangent SAC files; the radius
        // appears only in the relation name.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "sac_slant_tilt_w.arff", "sac_slant_tilt_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "sac_slant_tilt_p.arff", "sac_slant_tilt_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "sac_slant_tilt_a.arff", "sac_slant_tilt_a_r" + radius);
    }

    /**
     * Compute rotation invariant local binary patterns on slant-tilt maps
     */
    public static void extract_slant_tilt_LBP(String folder, int radius, int nbNeighbour, int depth, String outputDirStr) {

        // Every entry of folder is read as a normal-map tile, with its class parsed from the file
        // name.
        ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];
        // A single pattern map serves every file and level; its size fixes the histogram range.
        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                SlantTiltMap tan = GeodesicUtils.slant_tilt_Map(nm);
                tan.shiftImage(1);

                // Rotation-invariant LBP codes are computed on the slant-tilt map with the shared
                // pattern map.
                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);
                // A fixed range from 0 to map.size() keeps bins comparable across samples.
                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);
                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");

                    return;
                }

                classes[index] = rating;

                (new TangentMap(lbpImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + file.getName(), 0);
            }

            index++;
        }

        // The file is rlbp_slant_tilt.arff; the relation inside is named rlpb_slant_tilt_r plus
        // the radius.
        writeARFF(data, classes, outputDirStr + File.separator + "rlbp_slant_tilt.arff", "rlpb_slant_tilt_r" + radius);
    }

    /**
     * Computes slant-tilt LBP features for the shared file list and writes the three rating files,
     * without images.
     */
    public static void extract_slant_tilt_LBP(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int nbNeighbour, int depth,
            String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                SlantTiltMap tan = GeodesicUtils.slant_tilt_Map(nm);
                tan.shiftImage(1);

                // Same steps as the folder overload: reduce, convert to slant-tilt, shift, then
                // code with the shared map.
                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);

                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);

                data.get(d).add(h);
            }

            index++;
        }

        // Three files with the same rows and different class columns.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "rlbp_slant_tilt_w.arff", "rlpb_slant_tilt_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "rlbp_slant_tilt_p.arff", "rlpb_slant_tilt_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "rlbp_slant_tilt_a.arff", "rlpb_slant_tilt_a_r" + radius);
    }

    /**
     * Compute gabor transform on slant-tilt map
     */
    public static void extract_slant_tilt_Gabor(String folder, int radius, float lamnda, float aspect_ratio, int depth, String outputDirStr) {

        // Every entry of folder is read as a normal-map tile, with its class parsed from the file
        // name.
        ArrayList<File> files = FeaturesExtraction.readFolder(folder);

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];

        File outputDir = new File(outputDirStr);

        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                SlantTiltMap tan = GeodesicUtils.slant_tilt_Map(nm);
                tan.shiftImage(1);

                // The same three orientations as the tangent Gabor method (0, PI/3, PI/2), applied
                // to the slant-tilt map.
                MultiChannelFloatImage gabImg = tan.computeGaborImage(radius, 0, lamnda, aspect_ratio, 0);
                Histogram h = gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS);

                (new TangentMap(gabImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + "_o0" + file.getName(), 0);

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 3, lamnda, aspect_ratio, 0);

                // append joins each orientation's histogram onto the first, giving one histogram
                // per level.
                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                (new TangentMap(gabImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + "_o45" + file.getName(), 0);

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 2, lamnda, aspect_ratio, 0);

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                (new TangentMap(gabImg)).writeImage(outputDir.getAbsolutePath() + File.separator + "l" + d + "_o90" + file.getName(), 0);

                // Stored once per level, after all three orientations, keeping data.get(d) aligned
                // with classes.
                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");

                    return;
                }

                classes[index] = rating;
            }

            index++;
        }

        // One ARFF for the folder, with rows of joined Gabor histograms.
        writeARFF(data, classes, outputDirStr + File.separator + "gabor_slant_tilt.arff", "gabor_slant_tilt_r" + radius);
    }

    /**
     * Computes three-orientation Gabor features on slant-tilt maps of the shared file list and
     * writes one ARFF per rating list, without images.
     */
    public static void extract_slant_tilt_Gabor(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, float lamnda,
            float aspect_ratio, int depth, String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        File outputDir = new File(outputDirStr);

        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                SlantTiltMap tan = GeodesicUtils.slant_tilt_Map(nm);
                tan.shiftImage(1);

                MultiChannelFloatImage gabImg = tan.computeGaborImage(radius, 0, lamnda, aspect_ratio, 0);
                Histogram h = gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS);

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 3, lamnda, aspect_ratio, 0);

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 2, lamnda, aspect_ratio, 0);

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                // The joined histogram for this level goes into data.get(d) at the file's
                // position.
                data.get(d).add(h);
            }

            index++;
        }

        // Three outputs whose rows are identical apart from the class column.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "gabor_slant_tilt_w.arff", "gabor_slant_tilt_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "gabor_slant_tilt_p.arff", "gabor_slant_tilt_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "gabor_slant_tilt_a.arff", "gabor_slant_tilt_a_r" + radius);
    }

    //-------------------------------- Albedo Representation --------------------

    /**
     * Compute SAC histograms on albedo images
     */
    public static void extract_albedo_SAC(String folder, int radius, int depth, String outputDirStr) {

       // Every entry of folder is read as an RGB albedo tile, with its class parsed from the file
       // name.
       ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            // The image is read as RGB into a three-channel buffer, and then nbChannels is set to
            // 1, so every later step that goes by nbChannels works on one channel.
            MultiChannelFloatImage tan = new MultiChannelFloatImage(0, 0, 3);
            tan.readRGB(file.getAbsolutePath());
            tan.nbChannels = 1;

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    // Here reduce is called on the image itself, and the result replaces tan, so
                    // the next level is built from this one.
                    tan = tan.reduce(lowPass, 2, 5, 5);
                }

                // Unlike the normal-map methods, there is no map conversion or shift step: SAC
                // runs directly on the albedo image.
                MultiChannelFloatImage lbpImg = tan.computeSACImage(radius);
                Histogram h = lbpImg.computeHistogram(lbpImg.getMinf(), lbpImg.getMaxf(), NB_BINS);

                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");
                    return;
                }

                classes[index] = rating;

                for (int c = 0; c < lbpImg.nbChannels; ++c) {

                    lbpImg.wrinteGrey(c, outputDir.getAbsolutePath() + File.separator + "l" + d + "_c" + c + "_" + file.getName());
                }
            }

            index++;
        }

        // One ARFF, sac_albedo.arff, for the whole folder.
        writeARFF(data, classes, outputDirStr + File.separator + "sac_albedo.arff", "sac_albedo_r" + radius);
    }

    /**
     * Computes SAC features on albedo tiles for the shared file list and writes one ARFF per
     * rating list. Unlike the normal-map list overloads, it also writes per-channel level images.
     */
    public static void extract_albedo_SAC(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int depth,
            String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            // Read as three channels, then limited to one by lowering nbChannels, as in the folder
            // overload.
            MultiChannelFloatImage tan = new MultiChannelFloatImage(0, 0, 3);
            tan.readRGB(file.getAbsolutePath());
            tan.nbChannels = 1;

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    tan = tan.reduce(lowPass, 2, 5, 5);
                }

                MultiChannelFloatImage lbpImg = tan.computeSACImage(radius);
                Histogram h = lbpImg.computeHistogram(lbpImg.getMinf(), lbpImg.getMaxf(), NB_BINS);

                data.get(d).add(h);

                for (int c = 0; c < lbpImg.nbChannels; ++c) {

                    lbpImg.wrinteGrey(c, outputDir.getAbsolutePath() + File.separator + "l" + d + "_c" + c + "_" + file.getName());
                }
            }

            index++;
        }

        // Same rows three times, each paired with one rating list.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "sac_albedo_w.arff", "sac_albedo_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "sac_albedo_p.arff", "sac_albedo_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "sac_albedo_a.arff", "sac_albedo_a_r" + radius);
    }

    /**
     * Compute rotation invariant local binary patterns on albedo images
     */
    public static void extract_albedo_LBP(String folder, int radius, int nbNeighbour, int depth, String outputDirStr) {

        // Every entry of folder is read as an RGB albedo tile, with its class parsed from the file
        // name.
        ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];
        // The shared pattern map, whose size sets the histogram range for every sample.
        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            MultiChannelFloatImage tan = new MultiChannelFloatImage(0, 0, 3);
            tan.readRGB(file.getAbsolutePath());
            // Only the first channel is described from here on, since nbChannels is set to 1.
            tan.nbChannels = 1;

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    tan = tan.reduce(lowPass, 2, 5, 5);
                }

                // LBP runs directly on the single-channel albedo image at this level.
                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);
                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);
                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");

                    return;
                }

                classes[index] = rating;

                // Each channel of the LBP image is saved as its own grey file for this level.
                for (int c = 0; c < lbpImg.nbChannels; ++c) {

                    lbpImg.wrinteGrey(c, outputDir.getAbsolutePath() + File.separator + "l" + d + "_c" + c + "_" + file.getName());
                }
            }

            index++;
        }

        // The file is rlbp_albedo.arff, with relation rlpb_albedo_r plus the radius.
        writeARFF(data, classes, outputDirStr + File.separator + "rlbp_albedo.arff", "rlpb_albedo_r" + radius);
    }

    /**
     * Computes albedo LBP features for the shared file list, writes per-channel level images, and
     * writes one ARFF per rating list.
     */
    public static void extract_albedo_LBP(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int nbNeighbour,
            int depth, String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            MultiChannelFloatImage tan = new MultiChannelFloatImage(0, 0, 3);
            tan.readRGB(file.getAbsolutePath());
            tan.nbChannels = 1;

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    tan = tan.reduce(lowPass, 2, 5, 5);
                }

                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);
                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);
                data.get(d).add(h);

                for (int c = 0; c < lbpImg.nbChannels; ++c) {

                    lbpImg.wrinteGrey(c, outputDir.getAbsolutePath() + File.separator + "l" + d + "_c" + c + "_" + file.getName());
                }
            }

            index++;
        }

        // Three files, with the same LBP rows and different class columns.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "rlbp_albedo_w.arff", "rlpb_albedo_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "rlbp_albedo_p.arff", "rlpb_albedo_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "rlbp_albedo_a.arff", "rlpb_albedo_a_r" + radius);
    }

    /**
     * Compute gabor transform on albedo images
     */
    public static void extract_albedo_Gabor(String folder, int radius, float lamnda, float aspect_ratio, int depth, String outputDirStr) {

        // Every entry of folder is read as an RGB albedo tile, with its class parsed from the file
        // name.
        ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];

        File outputDir = new File(outputDirStr);

        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            MultiChannelFloatImage tan = new MultiChannelFloatImage(0, 0, 3);
            tan.readRGB(file.getAbsolutePath());
            // The albedo is treated as one channel from here on, as in the other albedo methods.
            tan.nbChannels = 1;

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    tan = tan.reduce(lowPass, 2, 5, 5);
                }

                MultiChannelFloatImage gabImg = tan.computeGaborImage(radius, 0, lamnda, aspect_ratio, 0);
                Histogram h = gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS);

                // Only channel 0 of each Gabor response is saved, one file per orientation in the
                // order 0, PI/3, PI/2, named by level and position.
                gabImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + "_o0" + file.getName());

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 3, lamnda, aspect_ratio, 0);

                // The PI/3 histogram is appended to the orientation-0 one; the PI/2 histogram
                // follows below.
                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                gabImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + "_o45" + file.getName());

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 2, lamnda, aspect_ratio, 0);

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                gabImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + "_o90" + file.getName());

                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");

                    return;
                }

                classes[index] = rating;
            }

            index++;
        }

        // One ARFF, gabor_albedo.arff, for the folder.
        writeARFF(data, classes, outputDirStr + File.separator + "gabor_albedo.arff", "gabor_albedo_r" + radius);
    }

    /**
     * Computes three-orientation Gabor features on albedo tiles for the shared file list. It
     * writes channel 0 of each response as an image and one ARFF per rating list.
     */
    public static void extract_albedo_Gabor(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, float lamnda,
            float aspect_ratio, int depth, String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        File outputDir = new File(outputDirStr);

        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            MultiChannelFloatImage tan = new MultiChannelFloatImage(0, 0, 3);
            tan.readRGB(file.getAbsolutePath());
            tan.nbChannels = 1;

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    tan = tan.reduce(lowPass, 2, 5, 5);
                }

                MultiChannelFloatImage gabImg = tan.computeGaborImage(radius, 0, lamnda, aspect_ratio, 0);
                Histogram h = gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS);

                gabImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + "_o0" + file.getName());

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 3, lamnda, aspect_ratio, 0);

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                gabImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + "_o45" + file.getName());

                gabImg = tan.computeGaborImage(radius, (float) Math.PI / 2, lamnda, aspect_ratio, 0);

                h.append(gabImg.computeHistogram(gabImg.getMinf(), gabImg.getMaxf(), NB_BINS));

                gabImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + "_o90" + file.getName());

                // One joined histogram per level, stored after all three orientations.
                data.get(d).add(h);
            }

            index++;
        }

        // The same Gabor rows are paired with each rating list in turn.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "gabor_albedo_w.arff", "gabor_albedo_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "gabor_albedo_p.arff", "gabor_albedo_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "gabor_albedo_a.arff", "gabor_albedo_a_r" + radius);
    }

    //----------------------------------------- APDI --------------------------------------

    /**
     * Compute rotation invariant local binary patterns on the APDI of tangent maps
     */
    public static void extract_apdi_LBP(String folder, int radius, int nbNeighbour, int depth, String outputDirStr) {

        // Every entry of folder is read as a normal-map tile, with its class parsed from the file
        // name.
        ArrayList<File> files = FeaturesExtraction.readFolder(folder);
        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        float[] classes = new float[files.size()];
        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                // The log map with base (0, 0, 1) is turned by getAPDI into the image the LBP runs
                // on. Unlike the tangent LBP path, no shiftImage step is applied.
                MultiChannelFloatImage tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1}).getAPDI();

                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);

                // The fixed range from 0 to map.size() makes bins comparable across samples.
                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);
                data.get(d).add(h);

                int rating = extractRatingFromName(file.getName());

                if (rating == -1) {

                    System.err.println("Couldn't extract the rating for patch " + file.getName() + "!\n Wrong Format");

                    return;
                }

                classes[index] = rating;

                // Only channel 0 of the LBP image is saved per level.
                lbpImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + file.getName());
            }

            index++;
        }

        // The file is rlbp_apdi.arff, with relation rlpb_apdi_r plus the radius.
        writeARFF(data, classes, outputDirStr + File.separator + "rlbp_apdi.arff", "rlpb_apdi_r" + radius);
    }

    /**
     * Computes APDI LBP features for the shared file list. It saves channel 0 of each level's LBP
     * image and writes one ARFF per rating list.
     */
    public static void extract_apdi_LBP(ArrayList<File> files, ArrayList<ArrayList<Float>> classes, int radius, int nbNeighbour, int depth,
            String outputDirStr) {

        Vector<Vector<Histogram>> data = new Vector<Vector<Histogram>>(depth);

        for (int d = 0; d < depth; ++d) {

            data.add(new Vector<Histogram>(files.size()));
        }

        Vector<boolean[]> map = MultiChannelFloatImage.generateLBPMap(nbNeighbour);

        File outputDir = new File(outputDirStr);
        if (outputDir.exists() == false) {
            outputDir.mkdirs();
        }

        int index = 0;

        for (File file : files) {

            NormalMap nm = new NormalMap();
            nm.read(file.getAbsolutePath());

            for (int d = 0; d < depth; ++d) {

                if (d > 0) {

                    nm = nm.reduce(lowPass, 2, 5, 5);
                }

                // The APDI is recomputed at every level from that level's reduced normal map.
                MultiChannelFloatImage tan = GeodesicUtils.log_Map(nm, new float[]{0, 0, 1}).getAPDI();

                MultiChannelFloatImage lbpImg = tan.computeRILBP(radius, nbNeighbour, map);

                Histogram h = lbpImg.computeHistogram(0, map.size(), NB_BINS);
                data.get(d).add(h);

                lbpImg.wrinteGrey(0, outputDir.getAbsolutePath() + File.separator + "l" + d + file.getName());
            }

            index++;
        }

        // Three ARFF files, identical except for the class column.
        writeARFF(data, classes.get(0), outputDirStr + File.separator + "rlbp_apdi_w.arff", "rlpb_apdi_w_r" + radius);
        writeARFF(data, classes.get(1), outputDirStr + File.separator + "rlbp_apdi_p.arff", "rlpb_apdi_p_r" + radius);
        writeARFF(data, classes.get(2), outputDirStr + File.separator + "rlbp_apdi_a.arff", "rlpb_apdi_a_r" + radius);
    }

    //------------------------------------------ Utils -----------------------------

    public static ArrayList<File> readFolder(String folderStr) {

        // Returns every entry, directories and plain files alike, sorted by name, as listFiles
        // guarantees no order, so subjects pair with the rating rows in name order. listFiles
        // returns null when the path is not a directory.
        ArrayList<File> res = new ArrayList<File>();
        // A path that is not a readable directory makes listFiles return null, and the loop below
        // then throws NullPointerException.
        final File folder = new File(folderStr);

        for (final File fileEntry : folder.listFiles()) {

            res.add(fileEntry);
        }
        // File objects sort by their path strings, so numbered folders sort as text (1, 10, 2),
        // not as numbers; the rows of the classes file must follow this text order.
        Collections.sort(res);

        return res;
    }

    /**
     * Returns the single digit that follows sample_<digits>_ anywhere in name, or -1 when no such
     * text occurs.
     */
    public static int extractRatingFromName(String name) {

        // Group 2 is exactly one digit, so sample_4_12.bmp gives 1. Group 1 may be empty, so
        // sample__3.bmp gives 3.
        String pattern = "sample_([0-9]*)_([0-9])(.*)";
        Pattern r = Pattern.compile(pattern);

        Matcher m = r.matcher(name);

        // find searches anywhere in the name, so a prefixed name such as l0sample_7_2.bmp still
        // matches and yields 2.
        if (m.find()) {

            return Integer.parseInt(m.group(2));

        } else {

            return -1;
        }
    }

    /**
     * Writes one ARFF relation: nbAttr numeric attributes f_0 to f_(nbAttr-1), a nominal class
     * declared as {1,2,3,4}, then one data row per sample.
     */
    public static void writeARFF(Vector<Vector<Histogram>> data, float[] classes, String fileStr, String name) {

        // With no levels, no samples, or a different count in level 0 than in classes, nothing is
        // written and no message is printed.
        if (data.size() == 0 || data.get(0).size() == 0 || data.get(0).size() != classes.length) {

            return;
        }

        // The attribute count comes from the first histogram: 128 bins, 3 channels and 3 levels
        // give 128 * 3 * 3 = 1152. Rows are written from each histogram's own counts, so the
        // header matches them only while all histograms agree.
        int nbAttr = data.get(0).get(0).nbBins * data.get(0).get(0).nbChannels * data.size();

        File arffFile = new File(fileStr);
        BufferedWriter writer = null;

        try {

            writer = new BufferedWriter(new FileWriter(arffFile));

            writer.write("@RELATION " + name + "\n");

            for (int i = 0; i < nbAttr; ++i) {

                writer.write("@ATTRIBUTE f_" + i + " NUMERIC\n");
            }

            writer.write("@ATTRIBUTE class  {1,2,3,4}\n\n@DATA\n");

            for (int i = 0; i < classes.length; ++i) {

                // A row goes level by level, and within a level bin by bin with channels
                // innermost: level 0 bin 0 channel 0, then level 0 bin 0 channel 1, and so on.
                // Every value is followed by a comma, and the class comes last.
                for (int d = 0; d < data.size(); ++d) {

                    for (int j = 0; j < data.get(d).get(i).nbBins; ++j) {

                        for (int c = 0; c < data.get(d).get(i).nbChannels; ++c) {

                            writer.write(data.get(d).get(i).bins[c][j] + ",");
                        }
                    }
                }

                // The float rating is cast to int, so 3.0 is written as 3.
                writer.write((int) classes[i] + "\n");
            }

            writer.close();

        } catch (Exception e) {

            // Any failure, even midway through a row, only prints this line, and the file may be
            // left incomplete.
            System.err.println("Echec while creating output ARFF file!");
        }
    }

    /**
     * Same layout as the float[] overload, but for a rating list. The class set is declared as
     * {1,2,3,4,5}, and a row's class is the rating's intValue, which drops any fraction, so 2.7 is
     * written as 2.
     */
    public static void writeARFF(Vector<Vector<Histogram>> data, ArrayList<Float> classes, String fileStr, String name) {

        // classes.size() must equal the number of level-0 histograms; otherwise nothing is written
        // and no message is printed.
        if (data.size() == 0 || data.get(0).size() == 0 || data.get(0).size() != classes.size()) {

            return;
        }

        // Attribute count = bins × channels × levels of the first histogram, as in the other
        // overload.
        int nbAttr = data.get(0).get(0).nbBins * data.get(0).get(0).nbChannels * data.size();

        File arffFile = new File(fileStr);
        BufferedWriter writer = null;

        try {

            writer = new BufferedWriter(new FileWriter(arffFile));

            writer.write("@RELATION " + name + "\n");

            for (int i = 0; i < nbAttr; ++i) {

                writer.write("@ATTRIBUTE f_" + i + " NUMERIC\n");
            }

            writer.write("@ATTRIBUTE class  {1,2,3,4,5}\n\n@DATA\n");

            for (int i = 0; i < classes.size(); ++i) {

                for (int d = 0; d < data.size(); ++d) {

                    for (int j = 0; j < data.get(d).get(i).nbBins; ++j) {

                        for (int c = 0; c < data.get(d).get(i).nbChannels; ++c) {

                            writer.write(data.get(d).get(i).bins[c][j] + ",");
                        }
                    }
                }

                // The class follows the last feature value's trailing comma on the same row.
                writer.write(classes.get(i).intValue() + "\n");
            }

            writer.close();

        } catch (Exception e) {

            // The failure is reported only on standard error; the caller isn't told.
            System.err.println("Echec while creating output ARFF file!");
        }
    }

    /**
     * For each subject listed in patches.txt, crops the forehead, cheek and eye
     * corner regions of the normal maps and albedo images and tessellates them
     * into square samples.
     */
    public static void generateSamples(String folder) {

        // Any exception, such as a missing image or a short line, is caught at the end and stops
        // the whole run, so subjects processed earlier keep their written samples and later ones
        // get none.
        try {

            // Each line of patches.txt is subject:eyecorner:cheek. The second and third fields
            // pick the side view used for those regions, while the forehead is always taken from
            // the f, l and r views.
            BufferedReader br = new BufferedReader(new FileReader(folder + "/patches.txt"));
            // Maps the two-digit photo number to the name part of its TIFF file. Photos 01 to 07
            // go under albedos/diff/<n> and photos 08 to 14 under albedos/spec/<n>.
            HashMap pmNames = new HashMap<String, String>();

            pmNames.put("01", "X_d");
            pmNames.put("02", "Y_d");
            pmNames.put("03", "Z_d");
            pmNames.put("04", "X2_d");
            pmNames.put("05", "Y2_d");
            pmNames.put("06", "Z2_d");
            pmNames.put("07", "C_d");
            pmNames.put("08", "C_s");
            pmNames.put("09", "X_s");
            pmNames.put("10", "Y_s");
            pmNames.put("11", "Z_s");
            pmNames.put("12", "X2_s");
            pmNames.put("13", "Y2_s");
            pmNames.put("14", "Z2_s");

            for (String line = br.readLine(); line != null; line = br.readLine()) {

                // A line with fewer than three colon-separated fields throws
                // NoSuchElementException, which ends the run in the catch below.
                StringTokenizer st = new StringTokenizer(line, ":");

                String nb = st.nextToken();
                String eycorner = st.nextToken();
                String cheek = st.nextToken();
                MultiChannelFloatImage mask, nm;
                MultiChannelFloatImage[] tmp;
                ArrayList<MultiChannelFloatImage> samples;
                MultiChannelFloatImage tmp_g;

                //******************************************** Forehead ***********************************
                mask = new MultiChannelFloatImage(0, 0, 1);
                // Frontal forehead: this one mask selects the region in the normal map and in
                // every frontal photo, so all crops of this view share one bounding box.
                mask.readGreyImage(folder + "/" + nb + "/" + nb + "/data/07_C_d_f/region_masks/forehead.png");

                nm = new MultiChannelFloatImage(0, 0, 3);
                nm.readRGB(folder + "/" + nb + "/" + nb + "/data/07_C_d_f/spec_normal.bmp");

                // tmp[0] is the normal map cut to the mask's bounding box and tmp[1] the mask cut
                // to the same box; the tiling uses tmp[1] to reject squares that leave the region.
                tmp = cropImageAndMask(nm, mask);

                // patch.png is the crop and mask.png its mask. The tiles follow as s_0.bmp,
                // s_1.bmp and so on, and patch_b.png is the crop with the tile borders drawn on
                // it.
                tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/f/normal/patch.png", tmp[1]);
                tmp[1].wrinteGrey(0, folder + "/samples/" + nb + "/forehead/f/mask.png", tmp[1]);

                tmp_g = new MultiChannelFloatImage(0, 0, 3);
                // tmp_g is passed in empty and comes back holding a copy of the crop with white
                // tile borders drawn on it.
                samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                for (int s = 0; s < samples.size(); ++s) {

                    samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/f/normal/s_" + s + ".bmp");
                }

                tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/f/normal/patch_b.png", tmp[1]);

                for (int a = 1; a <= 7; ++a) {

                    // For a = 3 the key is 03 and the file is 03_<name>_aligned.tiff; only a = 7
                    // drops the _aligned part.
                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Frontal/linearized/resized/undistorted/" + fname);

                    // Cropped with the same mask as the normal map, so tile s_k of this photo
                    // covers the same box as tile s_k of the normal map, provided both images
                    // share the mask's frame.
                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/f/albedos/diff/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/f/albedos/diff/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/f/albedos/diff/" + a + "/patch_b.png", tmp[1]);
                }

                // Photos 08 to 14 always use the _aligned file name.
                for (int a = 8; a <= 14; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);
                    fname += "_aligned.tiff";

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Frontal/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/f/albedos/spec/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/f/albedos/spec/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/f/albedos/spec/" + a + "/patch_b.png", tmp[1]);
                }

                mask = new MultiChannelFloatImage(0, 0, 1);
                // The left view l repeats the steps above with its own mask and normal map, and
                // with the Left profile photos.
                mask.readGreyImage(folder + "/" + nb + "/" + nb + "/data/07_C_d_l/region_masks/forehead.png");

                nm = new MultiChannelFloatImage(0, 0, 3);
                nm.readRGB(folder + "/" + nb + "/" + nb + "/data/07_C_d_l/spec_normal.bmp");

                tmp = cropImageAndMask(nm, mask);

                tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/l/normal/patch.png", tmp[1]);
                tmp[1].wrinteGrey(0, folder + "/samples/" + nb + "/forehead/l/mask.png", tmp[1]);

                tmp_g = new MultiChannelFloatImage(0, 0, 3);
                samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                for (int s = 0; s < samples.size(); ++s) {

                    samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/l/normal/s_" + s + ".bmp");
                }

                tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/l/normal/patch_b.png", tmp[1]);

                for (int a = 1; a <= 7; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Left profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/l/albedos/diff/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/l/albedos/diff/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/l/albedos/diff/" + a + "/patch_b.png", tmp[1]);
                }

                for (int a = 8; a <= 14; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);
                    fname += "_aligned.tiff";

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Left profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/l/albedos/spec/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/l/albedos/spec/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/l/albedos/spec/" + a + "/patch_b.png", tmp[1]);
                }

                mask = new MultiChannelFloatImage(0, 0, 1);
                // The right view r does the same with its mask, its normal map and the Right
                // profile photos.
                mask.readGreyImage(folder + "/" + nb + "/" + nb + "/data/07_C_d_r/region_masks/forehead.png");

                nm = new MultiChannelFloatImage(0, 0, 3);
                nm.readRGB(folder + "/" + nb + "/" + nb + "/data/07_C_d_r/spec_normal.bmp");

                tmp = cropImageAndMask(nm, mask);

                tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/r/normal/patch.png", tmp[1]);
                tmp[1].wrinteGrey(0, folder + "/samples/" + nb + "/forehead/r/mask.png", tmp[1]);

                tmp_g = new MultiChannelFloatImage(0, 0, 3);
                samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                for (int s = 0; s < samples.size(); ++s) {

                    samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/r/normal/s_" + s + ".bmp");
                }

                tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/r/normal/patch_b.png", tmp[1]);

                for (int a = 1; a <= 7; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Right profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/r/albedos/diff/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/r/albedos/diff/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/r/albedos/diff/" + a + "/patch_b.png", tmp[1]);
                }

                for (int a = 8; a <= 14; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);
                    fname += "_aligned.tiff";

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Right profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/forehead/r/albedos/spec/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/forehead/r/albedos/spec/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/forehead/r/albedos/spec/" + a + "/patch_b.png", tmp[1]);
                }

                //******************************************** Cheek ***********************************
                String as, as1, as2;

                // Cheek side: a cheek field of r selects the l view folder, the Left profile
                // photos and the right_cheek mask, while any other value selects r, Right profile
                // and left_cheek. as1 ends with a space so that it forms the folder name Left
                // profile or Right profile.
                if ("r".equals(cheek)) {

                    as = "l";
                    as1 = "Left ";
                    as2 = "right";

                } else {

                    as = "r";
                    as1 = "Right ";
                    as2 = "left";
                }

                mask = new MultiChannelFloatImage(0, 0, 1);
                // Frontal view of the chosen cheek, stored under cheek/f.
                mask.readGreyImage(folder + "/" + nb + "/" + nb + "/data/07_C_d_f/region_masks/" + as2 + "_cheek.png");

                nm = new MultiChannelFloatImage(0, 0, 3);
                nm.readRGB(folder + "/" + nb + "/" + nb + "/data/07_C_d_f/spec_normal.bmp");

                tmp = cropImageAndMask(nm, mask);

                tmp[0].writeRGB(folder + "/samples/" + nb + "/cheek/f/normal/patch.png", tmp[1]);
                tmp[1].wrinteGrey(0, folder + "/samples/" + nb + "/cheek/f/mask.png", tmp[1]);

                tmp_g = new MultiChannelFloatImage(0, 0, 3);
                samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                for (int s = 0; s < samples.size(); ++s) {

                    samples.get(s).writeRGB(folder + "/samples/" + nb + "/cheek/f/normal/s_" + s + ".bmp");
                }

                tmp_g.writeRGB(folder + "/samples/" + nb + "/cheek/f/normal/patch_b.png", tmp[1]);

                for (int a = 1; a <= 7; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Frontal/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/cheek/f/albedos/diff/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/cheek/f/albedos/diff/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/cheek/f/albedos/diff/" + a + "/patch_b.png", tmp[1]);
                }

                for (int a = 8; a <= 14; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Frontal/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/cheek/f/albedos/spec/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/cheek/f/albedos/spec/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/cheek/f/albedos/spec/" + a + "/patch_b.png", tmp[1]);
                }

                mask = new MultiChannelFloatImage(0, 0, 1);
                // Side view of the same cheek, stored under cheek/s whichever side was picked; s
                // is the folder get_samples_from_FIDB reads for cheek side tiles.
                mask.readGreyImage(folder + "/" + nb + "/" + nb + "/data/07_C_d_" + as + "/region_masks/" + as2 + "_cheek.png");

                nm = new MultiChannelFloatImage(0, 0, 3);
                nm.readRGB(folder + "/" + nb + "/" + nb + "/data/07_C_d_" + as + "/spec_normal.bmp");

                tmp = cropImageAndMask(nm, mask);

                tmp[0].writeRGB(folder + "/samples/" + nb + "/cheek/s/normal/patch.png", tmp[1]);
                tmp[1].wrinteGrey(0, folder + "/samples/" + nb + "/cheek/s/mask.png", tmp[1]);

                tmp_g = new MultiChannelFloatImage(0, 0, 3);
                samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                for (int s = 0; s < samples.size(); ++s) {

                    samples.get(s).writeRGB(folder + "/samples/" + nb + "/cheek/s/normal/s_" + s + ".bmp");
                }

                tmp_g.writeRGB(folder + "/samples/" + nb + "/cheek/s/normal/patch_b.png", tmp[1]);

                for (int a = 1; a <= 7; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    // The side-view photos come from the profile folder chosen by the cheek field.
                    nm.readTiff(folder + "/" + nb + "/Photometric/" + as1 + "profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/cheek/s/albedos/diff/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/cheek/s/albedos/diff/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/cheek/s/albedos/diff/" + a + "/patch_b.png", tmp[1]);
                }

                for (int a = 8; a <= 14; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/" + as1 + "profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/cheek/s/albedos/spec/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/cheek/s/albedos/spec/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/cheek/s/albedos/spec/" + a + "/patch_b.png", tmp[1]);
                }

                //******************************************** Eyecorner ***********************************
                if ("r".equals(eycorner)) {

                    as = "l";
                    as1 = "Left ";
                    as2 = "right";

                } else {

                    as = "r";
                    as1 = "Right ";
                    as2 = "left";
                }

                // Eye corner follows the same side rule, driven by the eyecorner field, using the
                // <side>_down_eyelid masks, starting with the frontal view under eyecorner/f.
                mask = new MultiChannelFloatImage(0, 0, 1);
                mask.readGreyImage(folder + "/" + nb + "/" + nb + "/data/07_C_d_f/region_masks/" + as2 + "_down_eyelid.png");

                nm = new MultiChannelFloatImage(0, 0, 3);
                nm.readRGB(folder + "/" + nb + "/" + nb + "/data/07_C_d_f/spec_normal.bmp");

                tmp = cropImageAndMask(nm, mask);

                tmp[0].writeRGB(folder + "/samples/" + nb + "/eyecorner/f/normal/patch.png", tmp[1]);
                tmp[1].wrinteGrey(0, folder + "/samples/" + nb + "/eyecorner/f/mask.png", tmp[1]);

                tmp_g = new MultiChannelFloatImage(0, 0, 3);
                samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                for (int s = 0; s < samples.size(); ++s) {

                    samples.get(s).writeRGB(folder + "/samples/" + nb + "/eyecorner/f/normal/s_" + s + ".bmp");
                }

                tmp_g.writeRGB(folder + "/samples/" + nb + "/eyecorner/f/normal/patch_b.png", tmp[1]);

                for (int a = 1; a <= 7; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Frontal/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/eyecorner/f/albedos/diff/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/eyecorner/f/albedos/diff/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/eyecorner/f/albedos/diff/" + a + "/patch_b.png", tmp[1]);
                }

                for (int a = 8; a <= 14; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/Frontal/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/eyecorner/f/albedos/spec/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/eyecorner/f/albedos/spec/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/eyecorner/f/albedos/spec/" + a + "/patch_b.png", tmp[1]);
                }

                mask = new MultiChannelFloatImage(0, 0, 1);
                // Side view of the eye corner, stored under eyecorner/s, with photos from the
                // profile folder the eyecorner field chose.
                mask.readGreyImage(folder + "/" + nb + "/" + nb + "/data/07_C_d_" + as + "/region_masks/" + as2 + "_down_eyelid.png");

                nm = new MultiChannelFloatImage(0, 0, 3);
                nm.readRGB(folder + "/" + nb + "/" + nb + "/data/07_C_d_" + as + "/spec_normal.bmp");

                tmp = cropImageAndMask(nm, mask);

                tmp[0].writeRGB(folder + "/samples/" + nb + "/eyecorner/s/normal/patch.png", tmp[1]);
                tmp[1].wrinteGrey(0, folder + "/samples/" + nb + "/eyecorner/s/mask.png", tmp[1]);

                tmp_g = new MultiChannelFloatImage(0, 0, 3);
                samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                for (int s = 0; s < samples.size(); ++s) {

                    samples.get(s).writeRGB(folder + "/samples/" + nb + "/eyecorner/s/normal/s_" + s + ".bmp");
                }

                tmp_g.writeRGB(folder + "/samples/" + nb + "/eyecorner/s/normal/patch_b.png", tmp[1]);

                for (int a = 1; a <= 7; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/" + as1 + "profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/eyecorner/s/albedos/diff/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/eyecorner/s/albedos/diff/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/eyecorner/s/albedos/diff/" + a + "/patch_b.png", tmp[1]);
                }

                for (int a = 8; a <= 14; ++a) {

                    String key = String.format("%02d", a);
                    String fname = key + "_" + pmNames.get(key);

                    if (a != 7) {

                        fname += "_aligned.tiff";

                    } else {

                        fname += ".tiff";
                    }

                    nm = new MultiChannelFloatImage(0, 0, 3);
                    nm.readTiff(folder + "/" + nb + "/Photometric/" + as1 + "profile/linearized/resized/undistorted/" + fname);

                    tmp = cropImageAndMask(nm, mask);
                    tmp[0].writeRGB(folder + "/samples/" + nb + "/eyecorner/s/albedos/spec/" + a + "/patch.png", tmp[1]);

                    tmp_g = new MultiChannelFloatImage(0, 0, 3);
                    samples = tesselate2Squares(tmp[0], tmp[1], SAMPLE_SIZE, tmp_g);

                    for (int s = 0; s < samples.size(); ++s) {

                        samples.get(s).writeRGB(folder + "/samples/" + nb + "/eyecorner/s/albedos/spec/" + a + "/s_" + s + ".bmp");
                    }

                    tmp_g.writeRGB(folder + "/samples/" + nb + "/eyecorner/s/albedos/spec/" + a + "/patch_b.png", tmp[1]);
                }
            }

            br.close();
        } catch (Exception ex) {

            // The exception is logged with no message and nothing is rethrown, so the caller
            // cannot tell a partial run from a complete one.
            Logger.getLogger(FeaturesExtraction.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Finds the bounding box of the mask's nonzero pixels (channel 0) and cuts both the image and
     * the mask at that box, returning the image crop first and the mask crop second.
     */
    public static MultiChannelFloatImage[] cropImageAndMask(MultiChannelFloatImage img, MultiChannelFloatImage mask) {

        MultiChannelFloatImage res[] = new MultiChannelFloatImage[2];

        // The corners start inverted, top-left at (width, height) and bottom-right at (0, 0), so
        // the first nonzero pixel sets both. An all-zero mask leaves them unchanged, giving the
        // origin (width, height) and sizes -width and -height.
        int[] topLeft = new int[]{mask.width, mask.height};
        int[] bottomRight = new int[]{0, 0};

        for (int i = 0; i < mask.width; ++i) {

            for (int j = 0; j < mask.height; ++j) {

                // i runs over x and j over y, so topLeft and bottomRight hold (x, y) pairs.
                if (mask.get(i, j)[0] != 0) {

                    if (i < topLeft[0]) {

                        topLeft[0] = i;
                    }

                    if (j < topLeft[1]) {

                        topLeft[1] = j;
                    }

                    if (i > bottomRight[0]) {

                        bottomRight[0] = i;
                    }

                    if (j > bottomRight[1]) {

                        bottomRight[1] = j;
                    }
                }
            }
        }

        // The sizes are the differences of the corner indices: nonzero pixels spanning x 10 to 29
        // and y 5 to 14 give origin (10, 5) and sizes 19 and 9. The image is cut at the mask's
        // coordinates, so it must cover the mask's frame.
        res[0] = img.getSubImage(topLeft[0], topLeft[1], bottomRight[0] - topLeft[0], bottomRight[1] - topLeft[1]);
        res[1] = mask.getSubImage(topLeft[0], topLeft[1], bottomRight[0] - topLeft[0], bottomRight[1] - topLeft[1]);

        return res;
    }

    /**
     * Cuts img into non-overlapping winSize squares on a grid anchored at (0, 0), keeping those
     * whose mask pixels are all nonzero. img_b receives a copy of img with a white border drawn
     * inside each kept square.
     */
    public static ArrayList<MultiChannelFloatImage> tesselate2Squares(MultiChannelFloatImage img, MultiChannelFloatImage mask, int winSize, MultiChannelFloatImage img_b) {

        ArrayList<MultiChannelFloatImage> res = new ArrayList<MultiChannelFloatImage>();
        boolean drawBoundaries = true;

        if (drawBoundaries) {

            // img_b is overwritten with img, so the caller passes an empty image and gets the
            // overlay back through it.
            img_b.copy(img);
        }

        // Grid positions step by winSize and stop where a full square no longer fits: width 67 and
        // winSize 20 give x = 0, 20, 40, and the last 7 columns are never sampled.
        for (int i = 0; i < img.width - winSize + 1; i += winSize) {

            // The outer loop is over x, so kept squares are ordered column by column: s_0 is the
            // first kept square in the leftmost column, and the next kept square lower in that
            // column follows it.
            for (int j = 0; j < img.height - winSize + 1; j += winSize) {

                MultiChannelFloatImage tmp = new MultiChannelFloatImage(winSize, winSize, img.nbChannels);
                boolean valid = true;

                for (int k = 0; k < winSize; ++k) {

                    for (int l = 0; l < winSize; ++l) {

                        // One zero mask pixel rejects the whole square. The break leaves the inner
                        // loop and the check after it leaves the outer one, so the partly filled
                        // tmp is discarded.
                        if (mask.get(i + k, j + l)[0] == 0) {

                            valid = false;

                            break;
                        }

                        float[] v = img.get(i + k, j + l);
                        // Only the first three channels are copied, so img needs at least three;
                        // any further channels of tmp are not set here.
                        tmp.set(k, l, new float[]{v[0], v[1], v[2]});
                    }

                    if (!valid) {

                        break;
                    }
                }

                if (valid) {

                    res.add(tmp);
                    tmp.writeRGB("/media/INTENSO/FIDB/1/1/z_" + i + "_" + j + ".png");

                    if (drawBoundaries) {

                        for (int k = 0; k < winSize; ++k) {

                            // A white (255) line one pixel wide along the square's top and bottom
                            // rows, then its left and right columns, drawn inside the square's own
                            // pixels.
                            img_b.set(i + k, j, new float[]{255, 255, 255});
                            img_b.set(i + k, j + winSize - 1, new float[]{255, 255, 255});
                        }

                        for (int k = 0; k < winSize; ++k) {

                            img_b.set(i, j + k, new float[]{255, 255, 255});
                            img_b.set(i + winSize - 1, j + k, new float[]{255, 255, 255});
                        }
                    }
                }
            }
        }

        // An empty list is returned when no square lies fully inside the mask, for example when
        // the crop is smaller than winSize.
        return res;
    }
}
