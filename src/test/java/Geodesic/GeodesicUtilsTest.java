package Geodesic;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeodesicUtilsTest {

    /** Normals 0.1 rad from the reference, in eight directions around it. */
    static float[][] around(float[] ref) {
        float[][] res = new float[8][];
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            res[k] = GeodesicUtils.normalize(new float[]{ref[0] + 0.1f * (float) Math.cos(a),
                ref[1] + 0.1f * (float) Math.sin(a), ref[2]});
        }
        return res;
    }

    /** log then exp gives the normal back, at the pole (0,0,1) the jobs use and at an oblique reference. */
    @Test
    public void expInvertsLog() {
        float[][] refs = {{0, 0, 1}, GeodesicUtils.normalize(new float[]{0.3f, 0.2f, 0.9f})};
        for (float[] ref : refs) {
            for (float[] n : around(ref)) {
                float[] back = GeodesicUtils.exp_Map(GeodesicUtils.log_Map(n, ref), ref);
                assertArrayEquals(n, back, 1e-5f);
            }
        }
    }

    /** The tangent vector's length is the angle between the normal and the reference. */
    @Test
    public void logLengthIsGeodesicDistance() {
        float[] ref = GeodesicUtils.normalize(new float[]{-0.5f, 0.1f, 0.86f});
        for (float[] n : around(ref)) {
            float angle = (float) Math.acos(GeodesicUtils.dotProduct(n, ref));
            assertEquals(angle, GeodesicUtils.norm(GeodesicUtils.log_Map(n, ref)), 1e-4f);
        }
    }

    /** A normal equal to its reference has a zero tangent vector, not NaN. */
    @Test
    public void logOfReferenceIsZero() {
        float[][] refs = {{0, 0, 1}, GeodesicUtils.normalize(new float[]{0.3f, 0.2f, 0.9f})};
        for (float[] ref : refs) {
            assertArrayEquals(new float[]{0, 0}, GeodesicUtils.log_Map(ref, ref), 1e-5f);
        }
    }
}
