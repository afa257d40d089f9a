/*
 * Holds a pyramid of a normal map: a low-pass normal map plus two arrays of tangent maps, one slot
 * per level. build_pyramid copies the given normal map into lowPass. main builds a four-level
 * chain. At each level it averages the normal map with an 11x11 Gaussian, takes the log map of the
 * normals about that mean, and writes both images. It then reduces the map to feed the next level.
 */
package Geodesic;

public class GeodesicPyramid
{
	public NormalMap lowPass;
	public TangentMap[] bandPass1;
	public TangentMap[] bandPass2;
	public int level;

	public GeodesicPyramid(){level = 0; bandPass2 = null; bandPass1 = null;}
	public GeodesicPyramid(int baseWidth,int baseHeight,int level)
	{
		this.level = level;
		lowPass = new NormalMap(baseWidth,baseHeight);
		// The arrays hold level slots whose elements start null.
		bandPass1 = new TangentMap[level];
		bandPass2 = new TangentMap[level];
		for(int i=0;i<level;i++)
		{
			bandPass1 = new TangentMap[level];
			bandPass2 = new TangentMap[level];
		}
	}

	public void build_pyramid(NormalMap normalMap,int level)
	{
		float[] loFilt  = {(float)0.0625, (float)0.125, (float)0.0625, (float)0.125,  (float)0.25,  (float)0.125, (float)0.0625, (float)0.125, (float)0.0625};
		float[] bp1Filt = {(float)-0.03125, (float)0.0625, (float)-0.03125, (float)-0.1875,  (float)0.375, (float)-0.1875, (float)-0.03125, (float)0.0625, (float)-0.03125};
		float[] bp2Filt = {(float)-0.03125, (float)-0.1875, (float)-0.03125, (float)0.0625,  (float)0.375,  (float)0.0625, (float)-0.03125, (float)-0.1875, (float)-0.03125};
		lowPass = new NormalMap();
		lowPass.copy(normalMap);
		
		NormalMap tmp = new NormalMap();		
	}
	
	
	public static void main(String[] args)
	{
		String dir = "/media/ARIADNE/FIDB/24/24/";
		String dir1 = "/media/ARIADNE/FIDB/41/41/";
		float[] loFilt = GeodesicUtils.generateGaussian(31,31);
		NormalMap nm = new NormalMap();
		nm = new NormalMap();
		nm.read("/home/user/Desktop/capt11.png");	
		int i=0;
		do
		{			
			float[] loFilt1 = GeodesicUtils.generateGaussian(11,11);
			NormalMap nmMean = nm.weightedMeanMap(loFilt1,5,11,11, null, false);
			TangentMap tm = GeodesicUtils.log_Map(nm,nmMean);
			tm.writeImage("/home/user/Desktop/tmp_" + i + ".bmp",0.0f);
			nm.writeImage("/home/user/Desktop/tmp_n_" + i + ".bmp");
			// Reducing with the same Gaussian shrinks the map, so each loop pass, i = 0..3, works
			// one level coarser.
			nm = nm.reduce(loFilt1,5,11,11);
			i++;
		}
		while(i<4);

	}
}
