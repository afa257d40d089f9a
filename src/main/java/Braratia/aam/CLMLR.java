package Braratia.aam;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.PCA;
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
 * Patch-based point locator. For each point it keeps a linear patch model with threshold C and a
 * Gaussian prior on position, all in a 128 x 128 face-box frame. It also keeps a PCA shape model
 * built over the templates.
 */
public class CLMLR {
  BigMat       pcaMat;
  PCA          pca;
  Template     average;
  ArrayList<FloatImage> models;
  ArrayList<double[]> priors;
  int pwidth = 20;
  int count;
  float C[];


  public CLMLR() {
  }

  public void build(String file, HaarReader haar) throws FileNotFoundException, IOException {
    File f = new File(file);
    Scanner sc = new Scanner(f);
    String dir = f.getAbsoluteFile().getParent() + File.separator;

    ArrayList<Template> templates;
    
    priors = new ArrayList<double[]>();
    templates = new ArrayList<Template>();
    models = new ArrayList<FloatImage>();
    ArrayList<FloatImage[]> patches = new ArrayList<FloatImage[]>();
    ArrayList<FloatImage[]> negativePatches = new ArrayList<FloatImage[]>();
    ArrayList<FloatImage[]> tuningPatches = new ArrayList<FloatImage[]>();  
    ArrayList<FloatImage[]> tuningNegativePatches = new ArrayList<FloatImage[]>();
    Matcher m;
    String regex = "\"([^\"]*)\"|(\\S+)";
    int iterator = 0;
    int samples = 0;  //Some images do not get used :-(
    boolean first = true;
    String tname, iname;
    

    BufferedImage bimg;
    FloatImage fimg;

    while (sc.hasNextLine()) {
      String line = sc.nextLine();
      m = Pattern.compile(regex).matcher(line);
      // Each field is either a double-quoted string, which may contain spaces, or a run of
      // non-space characters. Lines with fewer than two fields are skipped.
      if (!m.find()) continue;
      if (m.group(1) != null)
        iname = m.group(1);
      else
        iname = m.group(2);   //First field is the training image name
      if (!m.find()) continue;
      if (m.group(1) != null)
        tname = m.group(1);
      else
        tname = m.group(2);    //Second field is the points file

      //Read the training image
      System.out.println("Training: " + iname);
      try {
        bimg = ImageIO.read(new File(dir + iname));
      } catch (IOException ex) {
        System.out.println("File not found: " + iname + ", skipping ...");
        continue;
      }
      if (bimg == null) {
        System.out.println("Cannot read image: " + iname + ", skipping ...");
        continue;
      }
      //Read the template
      Template tem = new Template();
      if (tname.endsWith(".tem")) {
        if (!tem.read(dir + tname)) {
          System.out.println("File not found: " + tname + ", skipping ...");
          continue;
        }
      } else if (tname.endsWith(".pts")) {
        if (!tem.readPTS(dir + tname)) {
          System.out.println("File not found: " + tname + ", skipping ...");
          continue;
        }
      } else {
        System.out.println("Unknown template format: " + tname + ", skipping ...");
        continue;
      }

      // The first template read fixes count and the prior slots. Later templates are assumed to
      // have the same number of points.
      if (first) {
        count = tem.size();
        for (int z = 0; z < tem.size(); z++) //there are just 5 parameters, it doesn't depend on the size
          priors.add(new double[5]);
        C = new float[count];

        first = false;
      }

      //Find the face in the training image
      Rectangle rect = OESF.detectFace(bimg, haar);
      if (rect == null) {
        System.out.println("No face detected in image " + iname);
        continue;
      }
      rect = enlarge(1.2f, rect);

      Template tem1 = tem.clone();

      boolean pointsInRect = true;

      for (int i = 0; i < tem.size(); i++)
        pointsInRect = pointsInRect && rect.contains(tem.getPoint(i));

      // samples counts every image with a detected face, even when the points fall outside it.
      // Only iterator counts the images actually used.
      samples++;
      if (pointsInRect == false) {
        System.out.println("Detected face does not contain all template points in image " + iname);
        continue;
      }

      //Roughly one in ten images is put in the tuning set
      boolean tuning = (Math.random() < 0.1);

      templates.add(tem);

      fimg = new FloatImage();
      fimg.convertImage(bimg);
      // Crops to the enlarged face box and resizes it to 128 x 128. All point coordinates, priors
      // and patches below are in this frame, scaled by 128 / rect.width and 128 / rect.height.
      fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
      fimg = fimg.resize(128, 128);

      int maxOff = 0;
      int minOff = 0;
      //Four positive strips of support P+ sample the neighbourhood of each point
      for (int i = 0; i < 4; i++) {
        // The first pass has both offsets zero. This is the only call where getStrip adds the
        // point's position to the priors, so each accepted image contributes exactly once and the
        // division by iterator below gives a mean. The other three passes use maxOff 1, which
        // gives an offset of -1, 0 or 1 on each axis.
        FloatImage[] strip = getStrip(tem, fimg, rect, minOff, maxOff);
        patches.add(strip);
        if (tuning) tuningPatches.add(strip);
        maxOff = 1;
      }

      maxOff = 10;
      minOff = 2;
      //Four negative strips of support P- sample the neighbourhood round each point
      for (int i = 0; i < 4; i++) {
        // With minOff 2 and maxOff 10 the raw offset lies in [-8, 8] and is then pushed outward by
        // 2. Negatives therefore sit 2 to 10 pixels away on each axis, and a raw 0 becomes +2.
        FloatImage[] strip = getStrip(tem, fimg, rect, minOff, maxOff);
        negativePatches.add(strip);
        if (tuning) tuningNegativePatches.add(strip);
      }
      iterator++;
    }
    sc.close();

    processPatches(patches, negativePatches, false);

    for (int j = 0; j < priors.size(); j++) {
      double[] pr = priors.get(j);
      for (int z = 0; z < 5; z++)
        pr[z] /= iterator;
      // Turns the accumulated sums into variances and a covariance. Example: X samples 60 and 64
      // give a mean of 62 and E[X*X] of 3848, so the variance is 3848 - 3844 = 4. At least one
      // image must be accepted; with iterator zero these values become NaN.
      pr[2] -= pr[0] * pr[0];
      pr[3] -= pr[1] * pr[1];
      pr[4] -= pr[0] * pr[1];
    }

    pca = new PCA();
    average = pca.build(templates, 2, null);
    pcaMat = pca.getComponents();

  }

  /**
   *
   * @param bimg - input image
   * @param haar - haar cascade
   * @param template - if null the template is initialised from the training set
   * @param izp - zoom image panel for display
   */
  public Template delineateELS(BufferedImage bimg, HaarReader haar, Template template, ImageZoomPanel izp) throws PowellException {
    Rectangle rect = OESF.detectFace(bimg, haar);
    System.getProperty("user.dir");

    if (rect == null) {
      System.out.println("Face not detected!");
      return null;
    }
    rect = enlarge(1.2f, rect);

    if (template == null) {
      float scale = rect.width / 128f;

      template = new Template();
      //Set the initial points to the mean position in the training set, normalised to the detected haar
      for (int i = 0; i < priors.size(); i++) {
        double[] pr = priors.get(i);
        template.addPoint((float) pr[0], (float) pr[1]);
      }

    } else {
      // A start template in image coordinates is moved into the 128 x 128 face frame.
      template = template.clone();
      template.zoom(128f / rect.width, 128f / rect.height, rect.x, rect.y);
    }

    Template result = template.clone();
    Template dispTemp = result.clone();

    FloatImage fimg = new FloatImage();
    fimg.convertImage(bimg);
    fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
    fimg = fimg.resize(128, 128);

    result.getPCAandNormParameters(pca, average, 2, null);

    //Let's minimise C(s,t), which is a function of shape and location

    //First, let's minimise C(s) with respect to translation, rotation, zoom:  solve dC/ds = 0

    double shrink = 1.0;

    // Each of the 10 passes halves shrink, scaling the prior variances and covariance used by
    // getResponse by 1, 0.5, 0.25 and so on.
    for (int k = 0; k < 10; k++) {

      double[] mean = new double[result.size() * 2];
      BigMat covar = new BigMat(mean.length, mean.length);

      //First let's get /hat{x}(t*) and /Lambda(t*), solving the exhaustive linear discriminant analysis at the AAM points
      for (int i = 0; i < result.size(); i++) {
        Point2D.Float q = result.getPoint(i);

        float[] maxPix = { 0, 0 };
        FloatImage resp = getResponse(fimg, result, i, 25, pwidth, maxPix, shrink);
        // Writes each point's response map to clmlrResp<i>.fimg relative to the working directory,
        // overwriting it on every pass.
        resp.write("clmlrResp" + i + ".fimg");
        q.x = maxPix[0];
        q.y = maxPix[1];
      }

      // Projecting the moved points onto the PCA shape model and reconstructing them keeps the
      // template within that model after the independent per-point moves.
      float[] params = result.getPCAandNormParameters(pca, average, 2, null);

      System.out.print("ORASM params = {" + params[0]);
      for (int z = 1; z < params.length; z++)
        System.out.print(", " + params[z]);
      System.out.print("}\n");

      result.reconstructPCAandNorm(pca, average, params, 2, null);

      shrink *= 0.5;
    }

    for (int i = 0; i < result.size(); i++) {
      Point2D.Float q = result.getPoint(i);
      q.x = rect.x + q.x * rect.width / 128;
      q.y = rect.y + q.y * rect.height / 128;
    }

    result.recalculateContours();

    return result;
  }


  /**
   * Loops over all points and optimises the location using an exhaustive Gauss Newton linear minimisation
   */
  public Template delineate(BufferedImage bimg, HaarReader haar, Template template, ImageZoomPanel izp) throws PowellException {
    Rectangle rect = OESF.detectFace(bimg, haar);

    if (rect == null) {
      System.out.println("Face not detected!");
      return null;
    }
    rect = enlarge(1.2f, rect);

    if (template == null) {
      float scale = rect.width / 128f;

      template = new Template();
      //Set the initial points to the mean position in the training set, normalised to the detected haar
      for (int i = 0; i < priors.size(); i++) {
        double[] pr = priors.get(i);
        template.addPoint((float) pr[0], (float) pr[1]);
      }

    } else {
      // A start template in image coordinates is moved into the 128 x 128 face frame.
      template = template.clone();
      template.zoom(128f / rect.width, 128f / rect.height, rect.x, rect.y);
    }

    Template result = template.clone();
    Template dispTemp = result.clone();

    FloatImage fimg = new FloatImage();
    fimg.convertImage(bimg);
    fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
    fimg = fimg.resize(128, 128);

    //Let's minimise C(s,t), which is a function of shape and location

    //First, let's minimise C(s) with respect to translation, rotation, zoom:  solve dC/ds = 0

    double lambda = 1.0;
    double[] avvec = average.vectorise(false);

    BigMat pcaM = pca.getComponents(avvec, false);

    // Entries 0 to 3 of the normalisation parameters are read as angle, inverse scale and x/y
    // translation. scale, theta, tx and ty then carry the current pose from one iteration to the
    // next.
    float[] pcaUpdate = result.getPCAandNormParameters(pca, average, 2, null);
    double scale = 1 / pcaUpdate[1];
    double theta = -pcaUpdate[0];
    double Cs = Math.cos(pcaUpdate[0]);
    double Ss = Math.sin(pcaUpdate[0]);
    double tx = -scale * Cs * pcaUpdate[2] + scale * Ss * pcaUpdate[3];
    double ty = -scale * Ss * pcaUpdate[2] - scale * Cs * pcaUpdate[3];

    for (int k = 0; k < 20; k++) {

      //Maximise along the filter m(/hat{x; t}) w.r.t. /hat{x} ... the mean positions
      //These quantities are returned in the index positions 0x,1x,0xx,1xx,0/1xy for all pixels
      double[] mean = new double[result.size() * 2];
      BigMat covar = new BigMat(mean.length, mean.length);

      //First let's get /hat{x}(t*) and /Lambda(t*), solving the exhaustive linear discriminant analysis at the AAM points
      for (int i = 0; i < result.size(); i++) {
        Point2D.Float q = result.getPoint(i);

        float[] maxPix = { 0, 0 };
        double[] response = getModelResponse(fimg, result, i, 25, pwidth, maxPix);
        // mean holds each point's shift from its current position to the response-weighted centre.
        // covar is block-diagonal, with one 2 x 2 spread block per point in the same x, y
        // interleaving as mean.
        mean[2 * i] = response[0] - q.x;
        mean[2 * i + 1] = response[1] - q.y;
        covar.put(2 * i, 2 * i, response[2]);
        covar.put(2 * i + 1, 2 * i + 1, response[3]);
        covar.put(2 * i + 1, 2 * i, response[4]);
        covar.put(2 * i, 2 * i + 1, response[4]);
      }

      //Scaled rotation matrix
      BigMat rot = new BigMat(result.size() * 2, result.size() * 2);
      double Cos = Math.cos(theta) * scale;
      double S = Math.sin(theta) * scale;
      for (int i = 0; i < result.size(); i++) {
        rot.put(2 * i, 2 * i, Cos);
        rot.put(2 * i + 1, 2 * i + 1, Cos);
        rot.put(2 * i + 1, 2 * i, S);
        rot.put(2 * i, 2 * i + 1, -S);
      }

      covar = covar.invertSVD(0.0001);
      covar = rot.multiply(covar);

      BigMat CAt = pcaM.multiplyTranspose(covar);
      BigMat CtAC = CAt.multiply(rot.transposeCopy());
      CtAC = CtAC.multiply(pcaM);

      // Only the shape coefficients are regularised. Column i from 4 upward pairs with eigenvalue
      // getD(i - 4), and the first four columns are the pose terms. Eigenvalues at or below 1e-4
      // get no added term here.
      for (int i = 4; i < CtAC.getWidth(); i++)
        if (pca.getD(i - 4) > 1e-4)
          CtAC.put(i, i, CtAC.get(i, i) + lambda / pca.getD(i - 4));

      CtAC = CtAC.invertSVD(0.0001);

      double[] tmp = CAt.multiply(mean);

      // Pulls the shape coefficients toward zero by lambda over the eigenvalue, matching the
      // diagonal term added above.
      for (int i = 4; i < tmp.length; i++)
        tmp[i] -= lambda * pcaUpdate[i] / pca.getD(i - 4);

      double[] update = CtAC.multiply(tmp);

      System.out.print("CLMLR CQF params = {" + update[0]);
      for (int z = 1; z < update.length; z++)
        System.out.print(", " + update[z]);
      System.out.print("}\n");

      //Rotate the translation vector and add it
      Cos = Math.cos(theta) * scale;
      S = Math.sin(theta) * scale;
      // The translation step is expressed in the rotated, scaled frame, so it is mapped through
      // the current pose before being added to tx and ty.
      double Tx = Cos * update[2] + S * update[3] + tx;
      double Ty = -S * update[2] + Cos * update[3] + ty;

      tx = Tx;
      ty = Ty;
      // The pose entries are zeroed once folded into scale, theta and translation. pcaM.multiply
      // then rebuilds only the shape deformation, which is added to the average and posed by
      // result.transform.
      update[3] = 0;
      update[2] = 0;

      //We shouldn't let the zoom get negative!
      scale *= (1.0 + update[0]);

      System.out.println("Scale = " + scale);

      update[0] = 0;
      theta -= update[1];
      update[1] = 0;

      update = pcaM.multiply(update);

      for (int i = 0; i < mean.length; i++)
        update[i] += avvec[i];

      result.unvectorise(update);

      double[] T = new double[2];

      T[0] = tx;
      T[1] = ty;

      double[][] R = new double[2][2];
      R[0][0] = R[1][1] = Math.cos(theta);
      R[0][1] = Math.sin(theta);
      R[1][0] = -R[0][1];

      float[][] mat = Template.calculateNormalisationMatrix(R, T, scale);

      result.transform(mat);

      // Only the display copy is mapped to image coordinates; result stays in the 128 x 128 frame
      // for the next iteration. izp must be non-null here.
      dispTemp.copy(result);

      for (int i = 0; i < dispTemp.size(); i++) {
        Point2D.Float q = dispTemp.getPoint(i);
        q.x = rect.x + q.x * rect.width / 128;
        q.y = rect.y + q.y * rect.height / 128;
      }

      izp.setTemplate(dispTemp);
      izp.paint(izp.getGraphics());
    }

    // Maps from the 128 x 128 crop back to the image. Example: with rect.x 100 and width 256, q.x
    // 64 becomes 100 + 64 * 2 = 228.
    for (int i = 0; i < result.size(); i++) {
      Point2D.Float q = result.getPoint(i);
      q.x = rect.x + q.x * rect.width / 128;
      q.y = rect.y + q.y * rect.height / 128;
    }

    result.recalculateContours();

    return result;
  }

  public FloatImage[] getStrip(Template tem, FloatImage fimg, Rectangle rect, int minOffset, int maxOffset) {
    FloatImage[] strip = new FloatImage[tem.size()];

    for (int i = 0; i < tem.size(); i++) {

      //Pick a random integer (using maximum offset pixels in x and y, excluding minOffset pixels from the origin
      int xoff = (int) Math.round(2 * (Math.random() - 0.5) * (maxOffset - minOffset));
      int yoff = (int) Math.round(2 * (Math.random() - 0.5) * (maxOffset - minOffset));
      xoff = xoff < 0 ? xoff - minOffset : xoff + minOffset;
      yoff = yoff < 0 ? yoff - minOffset : yoff + minOffset;

      Point2D.Float p = tem.getPoint(i);
      float X = (p.x - rect.x) * 128f / rect.width;
      float Y = (p.y - rect.y) * 128f / rect.height;

      // Offsets are in the 128 x 128 frame. The patch is pwidth square and centred on the offset
      // point, with pwidth / 2 rounded down.
      FloatImage patch = fimg.getSubImage((int) (X + xoff - pwidth / 2), (int) (Y + yoff - pwidth / 2), pwidth, pwidth);
      patch.normalise(0, 1);
      strip[i] = patch;

      //Tabulate a gaussian prior probability of this point localised in the bounding box
      if (rect != null && maxOffset == 0 && minOffset == 0) {
        double[] pr = priors.get(i);
        pr[0] += X;
        pr[1] += Y;
        pr[2] += X * X;
        pr[3] += Y * Y;
        pr[4] += X * Y;
      }
    }

    return strip;
  }

  /**
   * Loop over each pixel in a block
   */
  private FloatImage getResponse(FloatImage fimg, Template tem, int pnum, int size, int swidth, float[] maxPix, double shrink) {

    FloatImage response = new FloatImage(size, size);

    double[] pr = priors.get(pnum);
    double prx = pr[0];
    double pry = pr[1];
    double prxx = pr[2] * shrink;
    double pryy = pr[3] * shrink;
    double prxy = pr[4] * shrink;
    double det = prxx * pryy - prxy * prxy;
    det = det < 1 ? 1 : det;
    double weight = 1 / (2 * Math.PI * Math.sqrt(det));

    //Calulate the 2 x 2 inverse of the covariance matrix
    double PXX = pryy / det;
    double PYY = prxx / det;
    double PXY = -prxy / det;

    Point2D.Float p = tem.getPoint(pnum);

    FloatImage model = models.get(pnum);

    double max = -1e30;
    for (float y = p.y - size / 2; y < p.y + size / 2; y += 1) {
      for (float x = p.x - size / 2; x < p.x + size / 2; x += 1) {

        FloatImage patch = fimg.getSubImage((int) (x - swidth / 2), (int) (y - swidth / 2), swidth, swidth);
        patch = patch.resize(pwidth, pwidth);
        patch.normalise(0, 1);

        float resp = patch.dotProduct(model) - C[pnum];

        // Support vector classifier  y = 1 on the good side, y = 0 on the bad side of the decision hyperplane boundary C
        // so the probability of +ve class is y = 1 / (1 + exp (-(<x, w> - C))
        // For a linear discriminator that separates classes well, y will always be a big positive or
        // a big negative, so it is only useful to use the discriminant function directly as an
        // exhaustive linear discriminant function
        // However, we might want to combine the responses from two different classifiers A and B, so
        // we think p(X | omega = A || omega = B) = w_A p(y_A | omega = A) + w_B p(y_B | B) (Mixture of Experts
        // - in which the expertise may be for difficult task decomposition where different frames are being considered).

        resp = 1f / (float) (1 + Math.exp(-resp));

        //Calculate the PDF of the gaussian prior

        //distance from centre
        double dx = (x - prx);
        double dy = (y - pry);
        //multiply by the inverse covariance matrix
        double dX = PXX * dx + PXY * dy;
        double dY = PXY * dx + PYY * dy;

        double d = -0.5 * (dx * dX + dy * dY);

        double u = weight * Math.exp(d) * resp;

        response.set((int) (x - p.x + size / 2), (int) (y - p.y + size / 2), (float) u);

        if (u > max) {
          max = u;
          maxPix[0] = x;
          maxPix[1] = y;
        }
      }
    }

    return response;
  }

  private double[] getModelResponse(FloatImage fimg, Template tem, int pnum, int size, int swidth, float[] maxPix) {

    double[] pr = priors.get(pnum);
    double prx = pr[0];
    double pry = pr[1];
    double prxx = pr[2];
    double pryy = pr[3];
    double prxy = pr[4];
    double det = prxx * pryy - prxy * prxy;
    // Clamping det to at least 1 keeps weight finite and the inverse defined for a degenerate
    // prior. The inverse then uses the clamped value.
    det = det < 1 ? 1 : det;
    double weight = 1 / (2 * Math.PI * Math.sqrt(det));

    //Calulate the 2 x 2 inverse of the covariance matrix
    double PXX = pryy / det;
    double PYY = prxx / det;
    double PXY = -prxy / det;

    Point2D.Float p = tem.getPoint(pnum);

    double px = 0, py = 0, pxx = 0, pyy = 0, pxy = 0;
    double w = 0;

    double max = -1e30;
    FloatImage model = models.get(pnum);

    // With size 25, size / 2 is 12 in integer arithmetic, so x and y run from p - 12 to p + 11,
    // which is 24 positions per axis.
    for (float y = p.y - size / 2; y < p.y + size / 2; y += 1) {
      for (float x = p.x - size / 2; x < p.x + size / 2; x += 1) {

        // The patch is cut at swidth and resized to pwidth so the dot product always matches the
        // model size.
        FloatImage patch = fimg.getSubImage((int) (x - swidth / 2), (int) (y - swidth / 2), swidth, swidth);
        patch = patch.resize(pwidth, pwidth);
        patch.normalise(0, 1);

        float resp = patch.dotProduct(model) - C[pnum];

        // Support vector classifier  y = 1 on the good side, y = 0 on the bad side of the decision hyperplane boundary C
        // so the probability of +ve class is y = 1 / (1 + exp (-(<x, w> - C))
        // For a linear discriminator that separates classes well, y will always be a big positive or
        // a big negative, so it is only useful to use the discriminant function directly as an
        // exhaustive linear discriminant function
        // However, we might want to combine the responses from two different classifiers A and B, so
        // we think p(X | omega = A || omega = B) = w_A p(y_A | omega = A) + w_B p(y_B | B) (Mixture of Experts
        // - in which the expertise may be for difficult task decomposition where different frames are being considered).

        resp = 1f / (float) (1 + Math.exp(-resp));

        //Calculate the PDF of the gaussian prior

        //distance from centre
        double dx = (x - prx);
        double dy = (y - pry);
        //multiply by the inverse covariance matrix
        double dX = PXX * dx + PXY * dy;
        double dY = PXY * dx + PYY * dy;

        double d = -0.5 * (dx * dX + dy * dY);

        // u is the prior density times the sigmoid of the classifier score, so it is non-negative
        // and at most weight.
        double u = weight * Math.exp(d) * resp;

        //Lets multiply it by the model probability function
        px += x * u;
        py += y * u;
        pxx += x * x * u;
        pxy += x * y * u;
        pyy += y * y * u;

        w += u;
        if (u > max) {
          maxPix[0] = x;
          maxPix[1] = y;
          max = u;
        }
      }
    }
    // The results are the u-weighted mean and covariance of the visited positions. When every
    // weight is zero, the point stays where it is, with variance 100 on each axis and no cross
    // term.
    if (w != 0) {
      px /= w;
      py /= w;
      pxx /= w;
      pyy /= w;
      pxy /= w;
      pxx -= px * px;
      pxy -= px * py;
      pyy -= py * py;
    } else {
      px = p.x;
      py = p.y;
      pxy = 0;
      pyy = 100;
      pxx = 100;
    }

    // The order x, y, xx, yy, xy matches the prior layout and the covar.put indices in delineate.
    double[] response = { px, py, pxx, pyy, pxy };

    return response;

  }

  /**
   * Enlarge a rectangular by a percentage bigger but don't let it sink below the top
   */
  private Rectangle enlarge(float percent, Rectangle rect) {
    // Grows the width symmetrically about the centre but keeps y, so all the extra height is added
    // below. Example: x 100 and width 200 with 1.2 give x 80 and width 240.
    Rectangle big = new Rectangle((int) (rect.x - (percent - 1) * rect.width / 2), rect.y, (int) (rect.width * percent), (int) (rect.height * percent));
    return big;
  }

  /**
   * Process the feature vectors.   Produce Support Vector Classifiers for each vector set by setting C
   * @param patches arraylist containing patches ordered by point of interest
   */
  public boolean processPatches(ArrayList<FloatImage[]> patches, ArrayList<FloatImage[]> negativePatches, boolean doCV) throws IOException {

    C = new float[count];
    models = new ArrayList<FloatImage>();

    for (int i = 0; i < count; i++) {
      // patches must be non-empty and every strip must hold count patches. The first strip's patch
      // size fixes the model size.
      FloatImage patch = patches.get(0)[i];

      FloatImage positiveMean = new FloatImage(patch.getWidth(), patch.getHeight());
      FloatImage negativeMean = new FloatImage(patch.getWidth(), patch.getHeight());

      for (int j = 0; j < patches.size(); j++) {
        patch = patches.get(j)[i];
        positiveMean.addToAverage(patch, j);
      }
      for (int j = 0; j < negativePatches.size(); j++) {
        patch = negativePatches.get(j)[i];
        negativeMean.addToAverage(patch, j);
      }

      // The model is the positive mean minus the negative mean, so a patch's dot product with it
      // scores resemblance to the point over its surroundings.
      positiveMean.subtract(negativeMean);

      models.add(positiveMean);

      //LOGISTIC ANALYSIS
      // Instead of modelling p(x | y) and p(y), model p(x)p(y | x) with parameters beta
      // p(y = 1 | x, beta) = 1 / (1 + e^-beta^t [1 x]^t)

      //To calculate the average discriminant distance from the hyperplane
      double difference[] = new double[patches.size()];
      //To calculate the average non-discriminant difference from the hyper plane
      double nondiff[] = new double[negativePatches.size()];

      //Project each positive and negative patch onto the model
      int[] orderP = new int[patches.size()];
      int[] orderN = new int[negativePatches.size()];

      for (int j = 0; j < patches.size(); j++) {
        patch = patches.get(j)[i];
        difference[j] = positiveMean.dotProduct(patch);
        orderP[j] = j;
      }

      for (int j = 0; j < negativePatches.size(); j++) {
        patch = negativePatches.get(j)[i];
        nondiff[j] = positiveMean.dotProduct(patch);
        orderN[j] = j;
      }

      PCA.quickSort(difference, orderP, 0, difference.length);
      PCA.quickSort(nondiff, orderN, 0, nondiff.length);

      //Slide along the positive and negative values to find C that minimises the total error
      int j = 0;
      int minMisClass = nondiff.length + difference.length;
      int minIndex = 0;
      for (int k = 0; k < difference.length; k++) {
        if (j == nondiff.length)
          break;
        double val = difference[k];
        while (j < nondiff.length && nondiff[j] > val)
          j++;
        // The candidate thresholds are the positive scores themselves. The error at difference[k]
        // counts difference.length - k positives plus the j negatives skipped because they score
        // above val. Example: 10 positives with k = 3 and j = 2 gives 9.
        int numMisClass = difference.length - k + j;
        // orderP is reused to hold these counts, since the sort order is not read again.
        orderP[k] = numMisClass;
        if (numMisClass < minMisClass) {
          minMisClass = numMisClass;
          minIndex = k;
        }
      }

      //Set C[i] to the value that gives the lowest combined error.
      C[i] = (float) difference[minIndex];
    }

    return true;
  }

  /**
   * Expects "Version 1", then the average template, PCA and matrix file names relative to this
   * file's directory, then pwidth and the point count. After that come, per point, five prior
   * values, C and a model file name. Any other version only prints a message and leaves the fields
   * unchanged.
   */
  public void read(String file) throws IOException {
    FileReader fr = new FileReader(file);
    StreamTokenizer st = new StreamTokenizer(fr);
    st.wordChars('_', '_');
    st.wordChars(':', ':');
    st.eolIsSignificant(false);
    st.parseNumbers();

    File f = new File(file).getAbsoluteFile();
    String directory = f.getParent();
    String separator = File.separator;

    int version = 0;

    st.nextToken();
    if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("Version")) {
      st.nextToken();
      version = (int) st.nval;
    }

    if (version == 1) {

      st.nextToken();
      average = new Template();
      average.read(directory + separator + st.sval);

      st.nextToken();
      pca = new PCA();
      String pcaName = directory + separator + st.sval;

      st.nextToken();
      pcaMat = new BigMat();
      pcaMat.read(directory + separator + st.sval);

      st.nextToken();
      pwidth = (int) st.nval;

      st.nextToken();
      count = (int) st.nval;

      pca.readBinary(pcaName, 0.9);

      int i = 0;

      models = new ArrayList<FloatImage>();
      C = new float[count];
      priors = new ArrayList<double[]>();

      for (i = 0; i < count; i++) {
        double[] pr = new double[5];
        priors.add(pr);
        for (int k = 0; k < 5; k++)
          pr[k] = PCA.readDouble(st);
        C[i] = (float) PCA.readDouble(st);
        st.nextToken();
        FloatImage model = new FloatImage();
        model.read(directory + separator + st.sval);
        models.add(model);
      }

    } else
      System.out.println("Unknown file version CLMLR");
    fr.close();

  }

  public void write(String file) throws IOException {
    File f = new File(file).getAbsoluteFile();
    String directory = f.getParent();
    String separator = File.separator;

    if (!f.getParentFile().exists())
      f.getParentFile().mkdirs();

    FileWriter fr = new FileWriter(file);

    // The write order here must stay in step with read: names, pwidth, count, then per point the
    // priors, C and the model name. The sidecar files in the same directory are overwritten.
    fr.write("Version 1\n");
    fr.write("average.tem\n");
    average.write(new PrintStream(directory + separator + "average.tem"));
    pca.writeBinary(directory + separator + "average.pca");
    pcaMat.write(directory + separator + "pcaMat.mat");
    fr.write("average.pca\n");
    fr.write("pcaMat.mat\n");
    fr.write(pwidth + "\n");
    fr.write(priors.size() + "\n");

    for (int i = 0; i < priors.size(); i++) {
      double[] pr = priors.get(i);
      for (int k = 0; k < 5; k++)
        fr.write(pr[k] + " ");
      fr.write("\n");
      fr.write(C[i] + "\n");
      FloatImage model = models.get(i);
      model.write(directory + separator + "model_" + i + ".fimg");
      fr.write("model_" + i + ".fimg\n");
    }

    fr.flush();
    fr.close();
  }

  public static void main(String args[]) throws FileNotFoundException, IOException {
    // Splits the lines of args[0] at random: each line goes to args[2] with probability args[1],
    // otherwise to args[3]. Example: 0.8 sends about 80% of the lines to args[2].
    File f = new File(args[0]);
    Scanner sc = new Scanner(f);
    //The directory where all the files are specified, used for consistency no matter where the program is launched from
    String dir = f.getAbsoluteFile().getParent() + File.separator;

    float percentage = Float.parseFloat(args[1]);
    FileWriter fw1 = new FileWriter(args[2]);
    FileWriter fw2 = new FileWriter(args[3]);
    while (sc.hasNextLine()) {
      String line = sc.nextLine();

      if (Math.random() < percentage)
        fw1.write(line + "\n");
      else
        fw2.write(line + "\n");
    }
    fw1.flush();
    fw1.close();
    fw2.flush();
    fw2.close();
  }


}
