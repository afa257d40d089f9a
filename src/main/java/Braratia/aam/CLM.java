package Braratia.aam;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.PCA;
import Braratia.Powell;
import Braratia.PowellException;
import Braratia.Template;
import Braratia.haar.HaarReader;
import Braratia.oesf.OESF;
import Braratia.psychomorph.ImageZoomPanel;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The image patches around all template points of a face are joined
 * into a strip, and the strips are modelled with PCA. The components
 * are computed from mean-subtracted strips and scaled to unit length.
 *
 * A template is fitted to an image by optimizing its shape model
 * parameters with Powell's method, so that the patches match the
 * projected patch model.
 */

public class CLM {

	PCA pca;
	Template average;
	ArrayList<FloatImage> patches;
	FloatImage mean;
	ArrayList<double[]> priors;
	
	int pwidth = 20;
	int count;

	double totalVariance = 0;
	float[] variance;
	
	Rectangle rect;

	/**
	 * The most important method. The faces are detected, and features are learned.
	 *
	 * @param file contains a list of face images
	 * and their template names
	 */
	
	public void build(String file,
	HaarReader haar, double varianceToExplain) 
	throws FileNotFoundException, IOException {

		// pull out the directory from the file
		File f = new File(file);
		Scanner sc = new Scanner(f);
		String dir = f.getAbsoluteFile().getParent() + File.separator;

		ArrayList<Template> allpts = new ArrayList<Template> ();

		priors = new ArrayList<double[]> ();
		ArrayList<Template> templates = new ArrayList<Template> ();

		patches = new ArrayList<FloatImage> ();
		ArrayList<BufferedImage> origimgs = new ArrayList<BufferedImage> ();

		int k=0;

		// Each line names an image and a template. Either may be quoted to allow spaces. Lines
		// with fewer than two names are skipped.
		String regex = "\"([^\"]*)\"|(\\S+)";
		BufferedImage bimg;
		String iname, tname;
		Template tem, tem2;
		double[] pr;
		Rectangle rct;

		int d = 0;
		boolean first = true;

		while (sc.hasNextLine()) {

			String line = sc.nextLine();
			Matcher m = Pattern.compile(regex).matcher(line);

			if (m.find()==false) continue;
			if (m.group(1)!=null){
				iname = m.group(1);
			} else{
				iname = m.group(2);
			}

			if (m.find()==false) continue;
			if (m.group(1)!=null){
				tname = m.group(1);
			} else{
				tname = m.group(2);
			}

			System.out.println("Training: " + iname);
				
			// Load the image file and the template
			try {
				bimg = ImageIO.read(new File(dir + iname));
			} catch(IOException ex){
				System.out.println("File not found: " + iname + ", skipping ...");
				continue;
			}
			if (bimg == null){
				System.out.println("Cannot read image: " + iname + ", skipping ...");
				continue;
			}
			tem = new Template();

			if (tname.endsWith(".tem")){
				if (!tem.read(dir + tname)){
					System.out.println("File not found: " + tname + ", skipping ...");
					continue;
				}
			} else if (tname.endsWith(".pts")){
				if (!tem.readPTS(dir + tname)){
					System.out.println("File not found: " + tname + ", skipping ...");
					continue;
				}
			} else {
				System.out.println("Unknown template format: " + tname + ", skipping ...");
				continue;
			}
				
			// The priors are sized from the first template that loads, even if that face is later
			// rejected. Every later template must have at least as many points.
			if (first == true){
				for(int z = 0; z<tem.size(); z++){
					priors.add(new double[5]);
				}
				first = false;
			}

			// get the face-coordinates from the face detector
			rct = OESF.detectFace(bimg, haar);
			if (rct == null){
				System.out.println("No face detected in image " +iname);
				continue;
			}
			rct = this.enlarge(1.2f, rct);

			tem2 = tem.clone();
			boolean pointsInRect = true;
			for (int i=0; i<tem.size(); i++){
				pointsInRect = pointsInRect && rct.contains(tem.getPoint(i));
			}
			// getSubimage throws if the rectangle leaves the image, so crops are written only when
			// the rectangle lies fully inside. d counts every detected face, including ones
			// rejected below.
			if (rct.x > 0 && rct.y > 0 && rct.x+rct.width < bimg.getWidth() && rct.y+rct.height < bimg.getHeight()){
				tem2.zoom(1, 1, rct.x, rct.y);
				BufferedImage bimg2 = bimg.getSubimage(rct.x, rct.y, rct.width, rct.height);
				tem2.write(dir + "crop" + d + "_" + pointsInRect + ".tem");
				ImageIO.write(bimg2, "jpeg", new File(dir + "crop" + d + "_" + pointsInRect + ".jpg"));
			}
			d++;
			
			// skip faces whose detected rectangle does not contain all template points
			if (pointsInRect == false){
				System.out.println("Detected face does not contain all template points in image " +iname);
				continue;
			}
			templates.add(tem);

			// get the pixels in each patch
			FloatImage fimg = new FloatImage();
			fimg.convertImage(bimg);
			FloatImage strip = getStrip(tem, fimg, rct);

			// add the strip to the mean

			if (mean == null){
				mean = new FloatImage(strip.getWidth(), strip.getHeight());
			}
			// k counts only accepted faces. It is also the divisor for the priors below.
			mean.addToAverage(strip, k);

			// store the strip for use later on
			patches.add(strip);

			k++;
		}
		sc.close();
		
		processPatches(varianceToExplain);
		
		// Each prior holds five sums per template point, gathered by getStrip: x, y, x², y² and xy
		// in a 128-unit face-rectangle frame. After dividing by k, slots 0 and 1 become mean x and
		// y, and slots 2 to 4 become the x variance, the y variance and the xy covariance.
		for (int j=0; j<priors.size(); j++){
			pr = priors.get(j);
			for (int z=0; z<5; z++){
				pr[z] = pr[z] / k;
			}
			pr[2] = pr[2] - pr[0]*pr[0];
			pr[3] = pr[3] - pr[1]*pr[1];
			pr[4] = pr[4] - pr[0]*pr[1];
		}
		

		// use the PCA to build a shared shape model for the face
		pca = new PCA();

		average = pca.build(templates, 2, null);
	}


	/**
	 * Delineate an image based on the Powell algorithm
	 * for building CLM representations
	 */
	
	public Template delineate(BufferedImage bimg, HaarReader haar, Template template, ImageZoomPanel izp)
	throws PowellException {

		Template result = average.clone();
				
		// detect the face
		if (template == null){
	
			rect = OESF.detectFace(bimg, haar);
		
			if (rect == null){
				System.out.println("Face not detected!");
				return null;
			}
			
			rect = this.enlarge(1.2f, rect);
						
			// Priors live in the 128-unit frame. Only the width sets the scale for both axes. A
			// 256-wide rect gives scale 2, so a prior at (64, 40) lands at rect.x+128, rect.y+80.
			float scale = rect.width / 128.f;
			
			template = new Template();
			for (int i=0; i<this.priors.size(); i++){
				double pr[] = priors.get(i);
				template.addPoint((float) (rect.x+scale*pr[0]),
					(float) (rect.y + scale*pr[1]));
			}
		}

		// load the image into an FloatImage
		FloatImage fimg = new FloatImage();
		fimg.convertImage(bimg);

		// an iterative loop
		for (int k=0; k<5; k++){

			FloatImage strip = getStrip(template, fimg, null);

			FloatImage modelStrip = this.project(strip);

			class CLMPowell extends Powell {

				public Template result;
				double[] rb;
				public float[] rbpca;
				ImageZoomPanel izp;
				FloatImage target;
				FloatImage model;
				double alpha = 5;

				public CLMPowell(Template start, FloatImage target, FloatImage model, ImageZoomPanel izp){
					this.izp = izp;
					
					this.target = target;
					this.model = model;

					Template tmp = new Template();
					for (int i=0; i<priors.size(); i++){
						double pr[] = priors.get(i);
						tmp.addPoint((float) pr[0], (float) pr[1]);
					}

					this.result = start.clone();

					int[] index = new int[0];
					rbpca = result.getPCAandNormParameters(pca, average, 2, index);
					rb = new double[4];
					for (int i=0; i<rb.length; i++){
						rb[i] = rbpca[i];
					}
				}


				@Override
				public double func(double[] params){

					return func(params, false);
				}

				public double func(double[] params,  boolean display){

					float[] fparams =  new float[params.length];
					// Powell searches offsets from the starting parameters, and starts at all
					// zeros, which is the start template. Pose terms 0, 2 and 3 move 10 units per
					// step and term 1 moves 0.1. Shape term i moves 10 standard deviations per
					// step.
					fparams[0] = (float) (rb[0] + params[0]*10);
					fparams[1] = (float) (rb[1] + params[1]/10.0);
					fparams[2] = (float) (rb[2] + params[2]*10);
					fparams[3] = (float) (rb[3] + params[3]*10);

					double error = 0;

					for (int i=4; i<params.length; i++){
						fparams[i] = (float) (rbpca[i] + params[i] * Math.sqrt(pca.getD(i-4)) * 10);
						// penalty is relative to standard deviation
						error += Math.sqrt(fparams[i] * fparams[i] / pca.getD(i-4));
					}

					// construct a new template from the parameters
					int[] np = new int[0];
					result.reconstructPCAandNorm(pca, average, fparams, 2, np);

					// load the patches corresponding to the current template
					FloatImage strip = getStrip(result, target, null);

					// evaluate the distance: ncc
					error += - alpha * strip.nccPatches(model);

					if (display){
						izp.setTemplate(result);
						izp.repaint();

						System.out.println("Error = " + error);

						try {
							Thread.sleep(10);
						} catch (InterruptedException e){}
					}

					return error;
				}

				@Override
				public void onIteration(double[] params){

					this.func(params, true);

				}
			}

			CLMPowell powell = new CLMPowell(template, fimg, modelStrip, izp);

			double[] param = new double[powell.rbpca.length];

			int[] iter = new int[1];
			iter[0] = 0;
			powell.powell(param, 0.0001, iter, 100);

			result = powell.result;
			result.recalculateContours();
			template = result;
		}

		return result;
	}

	/**
	 * Extracts a horizontal strip of an image,
	 * around all the points in the template
	 * and normalizes their size
	 */

	public FloatImage getStrip(Template tem, FloatImage fimg, Rectangle rect){

		double eyesep = tem.getPoint(0).distance(tem.getPoint(1));
		// Patch i fills columns i*pwidth to i*pwidth+pwidth-1. Templates need at least two points.
		FloatImage strip = new FloatImage(pwidth*tem.size(), pwidth);
		Point2D.Float p;
		int swidth;
		FloatImage patch;
		float x, y;
		double[] pr;

		for (int i=0; i < tem.size(); i++){
			p = tem.getPoint(i);
			// patch size scales with the distance between the first two points
			swidth = (int) (eyesep * this.pwidth / 40);
			swidth = swidth < 2 ? 2 : swidth;
			patch = fimg.getSubImage ((int)(p.x-swidth/2), (int)(p.y-swidth/2),
			swidth, swidth);
			patch = patch.resize(this.pwidth, this.pwidth);

			for (int y1=0; y1<pwidth; y1++){
				for (int x1=0; x1<pwidth; x1++){

					strip.set_nocheck(x1+pwidth*i, y1, patch.get_nocheck(x1, y1));
				}
			}

			// A non-null rect makes this call add the point's coordinates to the priors as a side
			// effect. x and y are scaled so the rectangle spans 0 to 128; a point 50 pixels into a
			// 200-pixel-wide rect gives x = 32.
			if (rect != null){
				
				x = (p.x - rect.x) * 128.0f / rect.width;
				y = (p.y - rect.y) * 128.0f / rect.height;
				
				pr = priors.get(i);
				pr[0] += x;
				pr[1] += y;
				pr[2] += x * x;
				pr[3] += y * y;
				pr[4] += x * y;
			}
		}

		return strip;
	}

	/**
	 * Projects a strip onto the first patch component
	 * and returns the reconstruction
	 */

	public FloatImage project(FloatImage strip){

		// This modifies the caller's strip in place. Only the first component is used, so at least
		// one component must exist.
		strip.subtract(mean);

		FloatImage result = mean.copy();

		float w;
		for(int i=0; i<1; i++){
			w = strip.dotProduct(patches.get(i));
			result.add(patches.get(i), w);
		}

		return result;
	}

	private Rectangle enlarge(float percent, Rectangle rect){

		// The rectangle grows about its horizontal centre but keeps its top edge. At 1.2, x=100
		// and width=100 become x=90 and width=120, and the height grows downward.
		Rectangle big = new Rectangle((int)(rect.x - ((percent-1f) * ((float) rect.width))/2), rect.y,
		(int) (rect.width * percent), (int) (rect.height * percent));
		return big;
	}

	public boolean processPatches(double varianceToExplain){

		// The n×n Gram matrix of the mean-subtracted strips stands in for the pixel covariance, so
		// the matrix size depends on the image count, not the strip size.
		BigMat covar = new BigMat(patches.size(), patches.size());

		FloatImage patch, patch2;

		// subtract each image with the mean
		for (int j=0; j < patches.size(); j++){
			patch = patches.get(j);
			patch.subtract(mean);
		}

		// calculate the inner product
		// and the covariance matrix
		double dp;
		for (int j=0; j < patches.size(); j++){
			patch = patches.get(j);
			for (int i=j; i < patches.size(); i++){
				patch2 = patches.get(i);
				dp = patch2.dotProduct(patch);
				covar.put(i, j, dp);
				covar.put(j, i, dp);
			}
		}
		// now the matrix is symmetric and has to be diagonalized.
		BigMat V = new BigMat(patches.size(), patches.size());
		double[] d = new double[patches.size()];
		int[] nrot = new int[1];
		nrot[0] = 0;

		if (covar.jacobi(d, V, nrot) == false) return false;


		int[] order = new int[d.length];
		for (int i=0; i<d.length; i++) order[i] = i;

		// order the eigenvalues
		PCA.quickSort(d, order, 0, d.length);

		// find how many components are needed
		double var = 0;
		count = d.length;

		int maxCount = 0;
		totalVariance = 0;
		for (int i=0; i<d.length; i++) totalVariance += d[i];

		// maxCount becomes the smallest number of leading eigenvalues whose fractions reach
		// varianceToExplain. With fractions 0.5, 0.3, 0.2 and a target of 0.75, it is 2.
		while (var < varianceToExplain && maxCount < d.length){

			var += d[maxCount] / totalVariance;
			maxCount++;
		}

		// reconstruct the eigenimages themselves
		// it can be shown that the images take the form
		// eigenimage = sum(V(i) * inputimage(i))
		// for eigenvector V

		FloatImage comp;
		ArrayList<FloatImage> comps = new ArrayList<FloatImage> ();

		variance = new float[d.length];

		for (int i=0; i<maxCount; i++){

			comp = new FloatImage(mean.getWidth(), mean.getHeight());
			variance[i] = (float) (d[i]/totalVariance);
			for (int j=0; j<V.getWidth(); j++){
				patch = patches.get(j);
				comp.add(patch, (float)V.get(j, order[i]));
			}

			// normalize the component to unit length

			float dp2 = 0;
			dp2 += comp.dotProduct(comp);
			dp2 = (float) Math.sqrt(dp2);
			comp.scale(1/dp2);
			comps.add(comp);
		}
		
		for (int i=maxCount; i<count; i++){
			variance[i] = (float) (d[i]/totalVariance);
		}
		
		// From here on, patches holds unit-length components, not training strips. variance keeps
		// a fraction for every eigenvalue, while count drops to maxCount.
		patches = comps;
		count = maxCount;

		return true;
	}

	/**
	 * Read in the models from files
	 */
	
	public void read(String file) throws IOException {

		FileReader fr = new FileReader(file);
		StreamTokenizer st = new StreamTokenizer(fr);

		// These characters are treated as word characters so that file names containing them read
		// as single tokens.
		st.wordChars('_', '_');

		st.wordChars(':', ':');
		st.eolIsSignificant(false);
		st.parseNumbers();

		File f = new File(file).getAbsoluteFile();
		String directory = f.getParent();
		String separator = File.separator;

		int version = 0;
		st.nextToken();
		// Version 1 files list the template, PCA and mean file names first. Other files begin
		// directly with the component count.
		if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("Version")){
			st.nextToken();
			version = (int) st.nval;
		}

		if (version == 1){

			st.nextToken();
			average = new Template();
			average.read(directory + separator + st.sval);

			st.nextToken();
			pca = new PCA();
			String pcaName = directory + separator + st.sval;

			mean = new FloatImage();       // load the mean

			st.nextToken();
			mean.read(directory + separator + st.sval);

			totalVariance = PCA.readDouble(st);

			pca.readBinary(pcaName, 0.9);
			st.nextToken();
			count = (int) st.nval;

		} else {

			count = (int) st.nval;
		}

		// read in the counts and the eigenimages
		int i = 0;
		patches = new ArrayList<FloatImage> ();

		variance = new float[count];
		// totalVariance is rebuilt from the stored eigenvalues, replacing the value read above.
		// The variances then become fractions of it.
		totalVariance = 0.0;
		for (i = 0; i < count; i++) {
			variance[i] = (float) PCA.readDouble(st);
			totalVariance += variance[i];
			FloatImage patch = new FloatImage();
			st.nextToken();
			patch.read(directory + separator + st.sval);
			patches.add(patch);
		}
		for (i = 0; i<count; i++){
			variance[i] = (float) (variance[i] / totalVariance);
		}

		st.nextToken();
		int psize = (int) st.nval;
		priors = new ArrayList<double[]> ();
		double[] pr;
		
		for (i=0; i<psize; i++){
			pr = new double[5];
			priors.add(pr);
			for (int k=0; k<5; k++){
				pr[k] = PCA.readDouble(st);
			}
		}	
		fr.close();
	}

	public void write(String file) throws IOException {
		File f = new File(file).getAbsoluteFile();
		String directory = f.getParent();
		String separator = File.separator;

		if (!f.getParentFile().exists()){
			f.getParentFile().mkdirs();
		}
		FileWriter fr = new FileWriter(file);

		// Fields must follow the order read expects. The referenced files are written beside this
		// one under fixed names, replacing any earlier ones.
		fr.write("Version 1\n");
		fr.write("average.tem\n");
		average.write(new PrintStream(directory + separator + "average.tem"));
		pca.writeBinary(directory + separator + "average.pca");
		fr.write("average.pca\n");

		fr.write("average.fimg\n");
		mean.write(directory + separator + "average.fimg");

		// write the total variance and the number of components
		fr.write(this.totalVariance + "\n");
		fr.write(this.count + "\n");

		// write out all the component images
		FloatImage comp;
		float var;
		for (int i = 0; i < count; i++) {
			// Stored variances are eigenvalues, not fractions, matching what read divides back
			// out.
			var = (float) (variance[i] * totalVariance);
			fr.write(var + "\n");
			fr.write("pca" + i + ".fimg\n");
			comp = patches.get(i);
			comp.write(directory + separator + "pca" + i + ".fimg");
		}
		
		fr.write(priors.size() + "\n");
		double[] pr;
		for (int i=0; i<priors.size(); i++){
			pr = priors.get(i);
			for (int k=0; k<5; k++){
				fr.write(pr[k] + " ");
			}
			fr.write("\n");
		}

		fr.flush();
		fr.close();
	}
	
}
