/*
 * Warps an image piecewise-affinely by rendering a triangle mesh with OpenGL into an offscreen
 * drawable and reading the framebuffer back as float channel images. The source points are
 * Delaunay-triangulated, and each triangle is drawn with texture coordinates taken from the source
 * points and vertices placed at the target points. A call to getResult or display makes the
 * offscreen drawable run this listener's callbacks: init sets up the projection and uploads the
 * texture once, and display draws in the chosen mode and then fills result through grab. In warp
 * mode, target coordinates are drawn as colours instead, which yields per-pixel displacement
 * fields. Static helpers add border points, fit an affine map, sample bilinearly and move alpha
 * between images, and two metrics score a triangulation against the point sets.
 */
package Braratia.aam;

import Braratia.DelaunayTriangle;
import Braratia.FloatImage;
import Braratia.Mask;
import Braratia.Matrix3;
import Braratia.Template;
import Braratia.TessGen;
import Braratia.Vector3;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.imageio.ImageIO;

public class OpenGLwarp implements GLEventListener {
    /**
     * Receives this object as its GLEventListener, so calling its display() runs init and
     * display(GLAutoDrawable) here with its context current.
     */
    GLOffscreenAutoDrawable offscreenRenderer;

    int width;
    int height;
    /**
     * Size of the texture source image, used to normalise source points into texture coordinates
     * in drawImage.
     */
    int twidth, theight;
    BufferedImage bimg;
    BufferedImage resized;
    /**
     * Each triangle holds three indices into both sourcePoints and targetPoints. Every loop over
     * it stops at the first triangle whose v[0] is -1, so that sentinel entry must be present.
     */
    DelaunayTriangle[] triangulation;

    /**
     * The two vectors are paired by index, so they must have the same length and order; setPoints
     * does not recompute the triangulation.
     */
    Vector<Point2D.Float> sourcePoints;
    Vector<Point2D.Float> targetPoints;
    /**
     * Single GL texture name. Zero means none has been generated yet, which setupOpenGL checks
     * before deleting.
     */
    int[] texIDs = new int[1];
    /**
     * Channel images filled by grab. getResult replaces this array with three or four fresh images
     * on each call.
     */
    FloatImage[] result = new FloatImage[3];
    /**
     * Set by setImage because the texture can only be uploaded while a GL context is current, that
     * is, inside the display callback.
     */
    boolean imageChanged = false;
    /**
     * When drawWarp and drawTriangulation are both set, drawWarp takes precedence in display.
     */
    boolean drawWarp = false;
    boolean drawTriangulation = false;

    GLAutoDrawable canvas;

    private Frame f = null;

    /**
     * Shows an AWT frame holding its own GLCanvas tied to this listener, then creates the width x
     * height offscreen drawable. width and height must be assigned before computeTriangulation
     * runs, because they bound the triangulation.
     */
    public OpenGLwarp(int width, int height, BufferedImage bimg, Vector<Point2D.Float> sourcePoints, Vector<Point2D.Float> targetPoints) {
        GLCapabilities glcaps = new GLCapabilities(GLProfile.getGL2GL3());
        canvas = new GLCanvas(glcaps);
        ((GLCanvas) canvas).addGLEventListener(this);

        f = new Frame();
        f.setLayout(new FlowLayout());
        f.add(((GLCanvas) canvas));
        f.setVisible(true);


        // Texture coordinates in drawImage are divided by twidth-1 and theight-1, so the image
        // needs at least two pixels in each direction.
        twidth = bimg.getWidth();
        theight = bimg.getHeight();

        this.width = width;
        this.height = height;
        this.bimg = bimg;
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;

        for (int i = 0; i < 3; i++) {
            result[i] = new FloatImage(width, height);
        }
        // Requests 32 bits for each colour and alpha channel and 1 depth bit.
        int floatBits = 32;



        int texmode = 34837;

        int floatAlphaBits = floatBits;
        int floatDepthBits = 1;

        GLCapabilities caps = new GLCapabilities(GLProfile.getGL2GL3());

        // A single-buffered pbuffer lets glReadPixels in grab read the buffer that was just drawn.
        caps.setDoubleBuffered(false);
        caps.setPBuffer(true);
        caps.setRedBits(floatBits);
        caps.setGreenBits(floatBits);
        caps.setBlueBits(floatBits);
        caps.setAlphaBits(floatAlphaBits);
        caps.setDepthBits(floatDepthBits);

        triangulation = computeTriangulation(sourcePoints);

        // On a newly built object the field is still null here, so nothing is destroyed.
        if (offscreenRenderer != null)
            offscreenRenderer.destroy();

        offscreenRenderer = null;
        System.gc();

        // Null device and chooser arguments take the factory defaults. The drawable matches the
        // output size, so grab reads exactly width x height pixels.
        offscreenRenderer = GLDrawableFactory.getDesktopFactory().
                createOffscreenAutoDrawable(
                        null,
                        caps,
                        null,
                        width, height);
        offscreenRenderer.addGLEventListener(this);


    }

    /**
     * Replaces the offscreen drawable with one of the new size; init then runs again on it at the
     * next display. The triangulation keeps the bounds it was computed with, and the result images
     * take the new size at the next getResult.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;

        int floatBits = 32;
        int texmode = 34837;

        int floatAlphaBits = floatBits;
        int floatDepthBits = 1;


        GLCapabilities caps = new GLCapabilities(GLProfile.getGL2GL3());

        caps.setDoubleBuffered(false);
        caps.setPBuffer(true);
        caps.setRedBits(floatBits);
        caps.setGreenBits(floatBits);
        caps.setBlueBits(floatBits);
        caps.setAlphaBits(floatAlphaBits);
        caps.setDepthBits(floatDepthBits);

        if(offscreenRenderer!=null)
            offscreenRenderer.destroy();

        offscreenRenderer= null;
        System.gc();

        offscreenRenderer = GLDrawableFactory.getDesktopFactory().
                    createOffscreenAutoDrawable(
                            null,
                            caps,
                            null,
                            width, height);
            offscreenRenderer.addGLEventListener(this);
    }

    /**
     * Builds the same offscreen drawable without opening a frame, so f stays null and dispose()
     * does nothing. The given drawable is only stored.
     */
    public OpenGLwarp(int width, int height, BufferedImage bimg, Vector<Point2D.Float> sourcePoints, Vector<Point2D.Float> targetPoints,GLAutoDrawable canvas) {
        this.canvas = canvas;

        twidth = bimg.getWidth();
        theight = bimg.getHeight();

        this.width = width;
        this.height = height;
        this.bimg = bimg;
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        for (int i = 0; i < 3; i++) {
            result[i] = new FloatImage(width, height);
        }


        int floatBits = 32;
        int texmode = 34837;

        int floatAlphaBits = floatBits;
        int floatDepthBits = 1;


        GLCapabilities caps = new GLCapabilities(GLProfile.getGL2GL3());

        caps.setDoubleBuffered(false);
        caps.setPBuffer(true);
        caps.setRedBits(floatBits);
        caps.setGreenBits(floatBits);
        caps.setBlueBits(floatBits);
        caps.setAlphaBits(floatAlphaBits);
        caps.setDepthBits(floatDepthBits);

        triangulation = computeTriangulation(sourcePoints);

       if (offscreenRenderer != null)
            offscreenRenderer.destroy();

        offscreenRenderer = null;
        System.gc();

        offscreenRenderer = GLDrawableFactory.getDesktopFactory().
               createOffscreenAutoDrawable(
                null,
                caps,
                null,
                width, height);


       offscreenRenderer.addGLEventListener(this);
    }

    @Override
    public void dispose(GLAutoDrawable glad) {

    }

    /**
     * Closes the window opened by the first constructor. It is separate from the GLEventListener
     * callback dispose(GLAutoDrawable) and from destroy(), which releases the offscreen drawable;
     * main calls both.
     */
    public void dispose(){
        if (f != null) {
            f.setVisible(false);
            f.dispose();
            f = null;

        }

    }

    /**
     * Stores the drawable, recomputes the triangulation from the current source points and the
     * stored size, and replaces the offscreen drawable.
     */
    public void setGLAutoDrawable(GLAutoDrawable drawable){
        this.canvas=drawable;


        GLCapabilities caps = new GLCapabilities(GLProfile.getGL2GL3());

        caps.setDoubleBuffered(false);
        caps.setPBuffer(true);
        int floatBits = 32;
        int floatAlphaBits = floatBits;
        int floatDepthBits = 1;
        caps.setRedBits(floatBits);
        caps.setGreenBits(floatBits);
        caps.setBlueBits(floatBits);
        caps.setAlphaBits(floatAlphaBits);
        caps.setDepthBits(floatDepthBits);
        triangulation = computeTriangulation(sourcePoints);

        if (offscreenRenderer != null)
            offscreenRenderer.destroy();

        offscreenRenderer = GLDrawableFactory.getDesktopFactory().
                createOffscreenAutoDrawable(
                        null,
                        caps,
                        null,
                        width, height);
        offscreenRenderer.addGLEventListener(this);
    }

    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }

    /**
     * Three-channel RGB result without alpha.
     */
    public FloatImage[] getResult() {
        return getResult(false);
    }

    /**
     * Allocates new channel images on each call, so arrays returned earlier are not overwritten.
     * With alpha set, four images are made and grab reads RGBA instead of RGB. All images have the
     * current width x height.
     */
    public FloatImage[] getResult(boolean alpha) {

        if (alpha) {
            result = new FloatImage[4];
            for (int i = 0; i < 4; i++) {
                result[i] = new FloatImage(width, height);
            }
        } else {
            result = new FloatImage[3];
            for (int i = 0; i < 3; i++) {
                result[i] = new FloatImage(width, height);
            }
        }

            // rendering fills result via display(GLAutoDrawable) and grab()
            offscreenRenderer.display();

        return result;
    }

    // checkError: For debugging to check if an OpenGL error has been detected.
    public void checkError(GL2 gl) {
        // glGetError returns one recorded error flag and clears it, so a second call may report a
        // different error or none. A line is printed for every value, including no error.
        int error = gl.glGetError();
        switch (error) {
            case GL.GL_NO_ERROR:
                System.out.println("Error = no error"); // The value of this symbolic constant is guaranteed to be 0.
                break;
            case GL.GL_INVALID_ENUM:
                System.out.println("Error = GL_INVALID_ENUM");
                break;
            case GL.GL_INVALID_VALUE:
                System.out.println("Error = GL_INVALID_VALUE");
                break;
            case GL.GL_INVALID_OPERATION:
                System.out.println("Error = GL_INVALID_OPERATION");
                break;
            case GL2ES2.GL_STACK_OVERFLOW:
                System.out.println("Error = GL_STACK_OVERFLOW");
                break;
            case GL2ES2.GL_STACK_UNDERFLOW:
                System.out.println("Error = GL_STACK_UNDERFLOW");
                break;
            case GL.GL_OUT_OF_MEMORY:
                System.out.println("Error = GL_OUT_OF_MEMORY");
                break;
            default:
                System.out.println("Error = unknown");
                break;
        }
    }

    /**
     * After this the offscreen drawable is gone, so getResult and display must not be called
     * again.
     */
    public void destroy() {

        offscreenRenderer.destroy();
    }

    /**
     * Only the reference and size are stored here. The 512x512 float upload happens at the start
     * of the next display callback.
     */
    public void setImage(BufferedImage img) {
        bimg = img;
        twidth = bimg.getWidth();
        theight = bimg.getHeight();
        imageChanged = true;
    }

    /**
     * The triangulation is kept, so both vectors must still line up with the indices it holds;
     * main swaps the two point sets this way to warp back.
     */
    public void setPoints(Vector<Point2D.Float> sourcePoints, Vector<Point2D.Float> targetPoints) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
    }

    /**
     * Renders into the current result array without reallocating it, so the images from the last
     * getResult are overwritten.
     */
    public void display() {

            offscreenRenderer.display();


    }

    public void setDrawWarp(boolean drawWarp) {
        this.drawWarp = drawWarp;
    }

    public void setDrawTriangulation(boolean drawTriangulation) {
        this.drawTriangulation = drawTriangulation;
    }

    /**
     * Sets up an orthographic projection centred on the origin that spans width x height; display
     * then shifts by half the size so that vertex coordinates 0..width and 0..height land on the
     * viewport pixels.
     */
    private void setupOpenGL(GL2 gl) {
        GLU glu = new GLU();

        int xsize = getWidth();
        int ysize = getHeight();
        double screenAspect = (double) xsize / ysize;

        gl.glViewport(0, 0, xsize, ysize); // Set Display Viewport

        gl.glMatrixMode(GL2.GL_PROJECTION); // Select The Projection Matrix
        gl.glLoadIdentity(); // Reset The Projection Matrix

        glu.gluOrtho2D(-xsize / 2.0f, xsize / 2.0f, -ysize / 2.0f, ysize / 2.0f);

        gl.glDepthFunc(GL.GL_LESS);

        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);

        // reshape calls this again, so the previous texture name is deleted before a new one is
        // generated.
        if (texIDs[0] != 0) gl.glDeleteTextures(1, texIDs, 0);
        gl.glGenTextures(1, IntBuffer.wrap(texIDs));	// one texture

        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[0]);

        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);

        // The texture is always 512x512 RGBA floats resampled from bimg, whatever the image size;
        // normalised texture coordinates make this independent of resolution.
        gl.glTexImage2D(GL.GL_TEXTURE_2D,
                0,
                GL.GL_RGBA,
                512,
                512,
                0,
                GL2.GL_RGBA,
                GL.GL_FLOAT,
                toFloatBuffer(bimg));

        // drawWarp switches to smooth shading so vertex colours are interpolated across each
        // triangle.
        gl.glShadeModel(GL2.GL_FLAT);
    }

    /**
     * Bilinear sample with clamping. Coordinates are limited to 0..size-2 so that X+1 and Y+1 stay
     * inside the image. For example, x=2.25 and y=3.5 give X=2, s=0.25, Y=3, t=0.5, so c00 is
     * weighted 0.375, c10 0.125, c01 0.375 and c11 0.125.
     */
    public static Color sample(BufferedImage img, float x, float y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= img.getWidth() - 1) x = img.getWidth() - 2;
        if (y >= img.getHeight() - 1) y = img.getHeight() - 2;

        // Truncation equals floor here, because negative coordinates were clamped to zero above.
        int X = (int) x;
        int Y = (int) y;

        float s = x - X;
        float t = y - Y;

        Color c00 = new Color(img.getRGB(X, Y), true);
        Color c01 = new Color(img.getRGB(X, Y + 1), true);
        Color c10 = new Color(img.getRGB(X + 1, Y), true);
        Color c11 = new Color(img.getRGB(X + 1, Y + 1), true);

        float red = s * t * c11.getRed() +
                (1 - s) * t * c01.getRed() +
                s * (1 - t) * c10.getRed() +
                (1 - s) * (1 - t) * c00.getRed();

        float green = s * t * c11.getGreen() +
                (1 - s) * t * c01.getGreen() +
                s * (1 - t) * c10.getGreen() +
                (1 - s) * (1 - t) * c00.getGreen();

        float blue = s * t * c11.getBlue() +
                (1 - s) * t * c01.getBlue() +
                s * (1 - t) * c10.getBlue() +
                (1 - s) * (1 - t) * c00.getBlue();


        float alpha = s * t * c11.getAlpha() +
                (1 - s) * t * c01.getAlpha() +
                s * (1 - t) * c10.getAlpha() +
                (1 - s) * (1 - t) * c00.getAlpha();


        // The weights sum to one, so each channel stays within 0..255 and the float Color
        // constructor receives values in 0..1.
        return new Color(red / 255, green / 255, blue / 255, alpha / 255);

    }

    /**
     * Resamples the image into a 512x512 RGBA float array, with i as column and j as row. Rows are
     * stored bottom-up to match OpenGL's lower-left texture origin.
     */
    public static FloatBuffer toFloatBuffer(BufferedImage bimg) {
        float[] fimg = new float[512 * 512 * 4];
        for (int i = 0; i < 512; i++) {
            for (int j = 0; j < 512; j++) {
                // Maps the texture column onto the image width; with a 256-pixel-wide image, i=100
                // samples x=50.
                float I = i * bimg.getWidth() / 512.0f;
                // j=0 samples near the bottom image row, and j=511 samples row 0.
                float J = (512 - j - 1) * bimg.getHeight() / 512.0f;
                Color col = sample(bimg, I, J);
                // Dividing by 256 maps 255 to about 0.996; grab multiplies by 256 to undo this.
                fimg[(i + j * 512) * 4] = col.getRed() / 256.0f;
                fimg[(i + j * 512) * 4 + 1] = col.getGreen() / 256.0f;
                fimg[(i + j * 512) * 4 + 2] = col.getBlue() / 256.0f;
                fimg[(i + j * 512) * 4 + 3] = col.getAlpha() / 256.0f;
            }
        }
        return FloatBuffer.wrap(fimg);
    }

    /**
     * Delaunay triangulation of the points inside the box 0..width-1 by 0..height-1 of the output
     * size. The returned array is read up to the triangle with v[0] == -1.
     */
    public DelaunayTriangle[] computeTriangulation(Vector<Point2D.Float> points) {
        TessGen tGen = new TessGen();
        Point2D.Float[] points2D = new Point2D.Float[points.size()];

        points.toArray(points2D);
        DelaunayTriangle[] dtTess = tGen.delaunay(points2D, points.size(), 0.0f, width - 1, 0.0f, height - 1);

        return dtTess;
    }

    public void setTriangulation(DelaunayTriangle[] dtTess) {
        triangulation = dtTess;
    }


    // Initialize JOGL drawable
    public void init(GLAutoDrawable drawable) {

        // Runs once for each new context, before its first display callback.
        int xsize = getWidth();
        int ysize = getHeight();
        double screenAspect = (double) xsize / ysize;
        GL2 gl = (GL2) drawable.getGL();

        gl.glEnable(GL.GL_DEPTH_TEST); // Enables Depth Buffering
        // display sets its own clear colour before each clear, so this value is replaced there.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 255.0f); // defined RGBA color for clearing

        gl.glClearDepth(1.0f);      // Depth value used when clearing the depth buffer
        setupOpenGL(gl);
    }

    // Redraw the drawable. This method is triggered by display().
    public void display(GLAutoDrawable drawable) {
        // Upload, clear, translate, draw, flush, pop, then read back. grab must come after drawing
        // and the flush, because it reads the colour buffer.
        GL2 gl = (GL2) drawable.getGL();

        // The texture bound here is the one created in setupOpenGL for this context.
        if (imageChanged) {
            gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[0]);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, 512, 512, 0, GL2.GL_RGBA, GL.GL_FLOAT, toFloatBuffer(bimg));

            imageChanged = false;
        }

        // Alpha 0 makes pixels outside every triangle, and pixels rejected by the alpha test, read
        // back with zero alpha in four-channel results.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); // defined RGBA color for clearing (for alpha, use 0.0f)
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        gl.glMatrixMode(GL2.GL_MODELVIEW);

        gl.glPushMatrix();
        // Moves the origin to the lower-left corner of the centred projection, so (0,0) is the
        // bottom-left pixel.
        gl.glTranslatef(-width / 2.0f, -height / 2.0f, 0.0f);

        if (drawWarp) drawWarp(gl);
        else if (drawTriangulation) drawTriangulation(gl);
        else drawImage(gl);

        // This flush call lets us be sure we are finished with all GL commands,
        // which is necessary since we will now access the color buffer.
        gl.glFlush();
        gl.glPopMatrix();

        // Fills the array from the latest getResult, or the one allocated in the constructor.
        grab(gl, result);
        gl.glFinish();
    }

    /**
     * Reads the whole framebuffer as floats, bottom row first, and writes each pixel to row
     * J=(h-1)-j so that row 0 of the images is the top. The stride per pixel is the channel count,
     * 3 for RGB or 4 for RGBA.
     */
    public void grab(GL gl, FloatImage[] result) {
        int w = getWidth(), h = getHeight();
        float[] pix = new float[w * h * result.length];
        if (result.length == 3)
            gl.glReadPixels(0, 0, w, h, GL2.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
        else if (result.length == 4)
            gl.glReadPixels(0, 0, w, h, GL2.GL_RGBA, GL.GL_FLOAT, FloatBuffer.wrap(pix));
        // Normal images scale colour by 256 to undo the /256 in toFloatBuffer; alpha stays in
        // 0..1.
        float sR = 256, sG = 256, sB = 256, sA = 1.0f;
        // In warp mode, red and green hold target x/(width-1) and y/(height-1) from drawWarp.
        // Scaling back and subtracting the pixel position gives the displacement: with width 101,
        // i=10 and red 0.12, 100*0.12-10 = 2.0. Any fourth image is left as allocated.
        if (drawWarp) {
            sR = width - 1;
            sG = height - 1;
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    int J = (h - 1) - j;
                    result[0].set(i, J, sR * pix[(i + j * w) * result.length] - i);
                    result[1].set(i, J, sG * pix[(i + j * w) * result.length + 1] - J);
                    result[2].set(i, J, sB * pix[(i + j * w) * result.length + 2]);
                }
            }
        } else {
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    int J = (h - 1) - j;

                    result[0].set(i, J, sR * pix[(i + j * w) * result.length]);
                    result[1].set(i, J, sG * pix[(i + j * w) * result.length + 1]);
                    result[2].set(i, J, sB * pix[(i + j * w) * result.length + 2]);
                    if (result.length == 4) result[3].set(i, J, sA * pix[(i + j * w) * result.length + 3]);
                }
            }
        }
    }

    /**
     * Ignores the new size and reruns setupOpenGL with the stored width and height, which also
     * recreates the texture from bimg.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        int xsize = width;
        int ysize = height;
        double screenAspect = (double) xsize / ysize;
        setupOpenGL((GL2) drawable.getGL());
    }

    /**
     * Fits an affine map from the first dstPoints.size() source points to the destination points
     * by least squares, then maps the 20 border points that follow them in srcPoints into
     * dstPoints. If addBorder is false, srcPoints must already hold those 20 extra points.
     */
    public static void addAffineBorderPoints(Vector<Point2D.Float> srcPoints, Vector<Point2D.Float> dstPoints, int width, int height, boolean addBorder) {
        // find affine transformation from srcPoints to dstPoints
        Matrix3 mat = new Matrix3();
        // Normal-equation matrix of sums [xx xy x; xy yy y; x y n], with Xsum and Ysum as the
        // right-hand sides for the destination x and y.
        mat.set(0, 0, 0, 0, 0, 0, 0, 0, 0);

        Vector3 Xsum = new Vector3(0, 0, 0);
        Vector3 Ysum = new Vector3(0, 0, 0);

        for (int i = 0; i < dstPoints.size(); i++) {
            Point2D.Float p = srcPoints.get(i);
            Point2D.Float q = dstPoints.get(i);

            mat.set(0, 0, mat.get(0, 0) + p.x * p.x);
            mat.set(1, 0, mat.get(1, 0) + p.y * p.x);
            mat.set(2, 0, mat.get(2, 0) + p.x);

            // The matrix is symmetric, so these entries copy sums already accumulated rather than
            // adding again.
            mat.set(0, 1, mat.get(1, 0));
            mat.set(1, 1, mat.get(1, 1) + p.y * p.y);
            mat.set(2, 1, mat.get(2, 1) + p.y);

            mat.set(0, 2, mat.get(2, 0));
            mat.set(1, 2, mat.get(2, 1));

            Xsum.x += p.x * q.x;
            Xsum.y += p.y * q.x;
            Xsum.z += q.x;

            Ysum.x += p.x * q.y;
            Ysum.y += p.y * q.y;
            Ysum.z += q.y;
        }
        mat.set(2, 2, dstPoints.size());

        Vector3 affine_x;
        Vector3 affine_y;
        // A zero magnitude falls back to the identity map, so the border points are copied
        // unchanged.
        if (mat.magnitude() == 0) {
            mat.set(1, 0, 0, 0, 1, 0, 0, 0, 1);
            affine_x = new Vector3(1, 0, 0);
            affine_y = new Vector3(0, 1, 0);
        } else {
            mat.inverse();
            // Each solved vector holds coefficients (a, b, c) applied below as a*x + b*y + c.
            affine_x = Xsum.transform(mat);
            affine_y = Ysum.transform(mat);
        }

        // Inverse of the fitted map: the reciprocal determinant of its 2x2 part, left at 0 when
        // that part is singular.
        float mag = affine_x.x * affine_y.y - affine_x.y * affine_y.x;
        if (mag != 0) mag = 1 / mag;

        Xsum.x = affine_y.y * mag;
        Xsum.y = -affine_x.y * mag;
        Xsum.z = (affine_x.y * affine_y.z - affine_y.y * affine_x.z) * mag;

        Ysum.x = -affine_y.x * mag;
        Ysum.y = affine_x.x * mag;
        Ysum.z = (affine_y.x * affine_x.z - affine_x.x * affine_y.z) * mag;

        // addBorderPoints appends exactly 20 points, which is the count the loop below expects
        // after index n.
        if (addBorder) addBorderPoints(srcPoints, width, height);

        int n = dstPoints.size();
        for (int i = 0; i < 20; i++) {
            Point2D.Float p = srcPoints.get(n + i);
            // Border point mapped through the fitted affine coefficients into the destination
            // frame.
            Point2D.Float q = new Point2D.Float(p.x * affine_x.x + p.y * affine_x.y + affine_x.z, p.x * affine_y.x + p.y * affine_y.y + affine_y.z);
            dstPoints.add(q);
        }

    }

    /**
     * Appends 20 points just outside the image: 6 each along the top (y=-1) and bottom (y=height),
     * then 4 each along the left (x=-1) and right (x=width). Top and bottom points alternate, as
     * do left and right.
     */
    public static void addBorderPoints(Vector<Point2D.Float> points, int width, int height) {
        // Integer steps: width 100 gives x = 0, 20, ..., 100, while width 103 also stops at 100.
        int xSplit = width / 5;
        int ySplit = height / 5;
        Point2D.Float p;
        for (int i = 0; i < 6; i++) {
            p = new Point2D.Float(i * xSplit, -1);
            points.add(p);
            p = new Point2D.Float(i * xSplit, height);
            points.add(p);
        }

        for (int i = 1; i < 5; i++) {
            p = new Point2D.Float(-1, i * ySplit);
            points.add(p);
            p = new Point2D.Float(width, i * ySplit);
            points.add(p);
        }
    }

    /**
     * Draws each triangle textured from its source points at its target positions, so the image is
     * warped piecewise-affinely.
     */
    private void drawImage(GL2 gl) {
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        gl.glEnable(GL.GL_TEXTURE_2D);

        // Fragments whose texel alpha is 0 are discarded, so masked-out areas keep the clear alpha
        // 0.
        gl.glEnable(GL2.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL.GL_GREATER, 0.0f);

        // REPLACE makes the texel colour the output, independent of the current colour.
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);

        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[0]);

        gl.glBegin(GL2.GL_TRIANGLES);
        for (int i = 0; triangulation[i].v[0] != -1; i++) {
            for (int p = 0; p < 3; p++) {
                int t = triangulation[i].v[p];

                Point2D.Float pt = sourcePoints.get(t);
                Point2D.Float qt = targetPoints.get(t);

                // Normalised source position. Y is flipped because the texture rows were stored
                // bottom-up.
                gl.glTexCoord2f(pt.x / (twidth - 1), 1.0f - pt.y / (theight - 1)); // flip in Y
                // Image rows run top-down while GL y runs bottom-up, so y becomes height-1-y.
                gl.glVertex2f(qt.x, height - qt.y - 1.0f);

            }
        }

        gl.glEnd();

        gl.glDisable(GL2.GL_ALPHA_TEST);
    }

    /**
     * Draws the whole texture as a quad over the output, then outlines each source triangle in
     * red.
     */
    private void drawTriangulation(GL2 gl) {
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        gl.glEnable(GL.GL_TEXTURE_2D);

        gl.glDisable(GL2.GL_ALPHA_TEST);


        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[0]);

        // Texture coordinate (0,0) at the bottom-left vertex shows the bottom-up texture upright.
        gl.glBegin(GL2.GL_QUADS);
        gl.glTexCoord2f(0, 0);
        gl.glVertex2f(0, 0);

        gl.glTexCoord2f(0, 1);
        gl.glVertex2f(0, height);

        gl.glTexCoord2f(1, 1);
        gl.glVertex2f(width, height);

        gl.glTexCoord2f(1, 0);
        gl.glVertex2f(width, 0);
        gl.glEnd();

        // Texturing is turned off so the lines take the plain red colour.
        gl.glDisable(GL.GL_TEXTURE_2D);

        gl.glColor3f(1.0f, 0.0f, 0.0f);

        // The lines lie at the same depth as the quad, so clearing depth lets them pass the
        // GL_LESS test.
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);


        for (int i = 0; triangulation[i].v[0] != -1; i++) {
            gl.glBegin(GL2.GL_LINE_LOOP);
            for (int p = 0; p < 3; p++) {
                int t = triangulation[i].v[p];

                Point2D.Float qt = sourcePoints.get(t);

                gl.glVertex2f(qt.x, height - qt.y - 1.0f);
            }
            gl.glEnd();
        }
    }


    /**
     * Draws each triangle at its source position, coloured by its normalised target position.
     * Smooth shading interpolates that colour linearly, so every pixel encodes where it maps to,
     * which grab decodes. For example, a target of (50,25) with width and height 101 gives the
     * colour (0.5, 0.25, 0).
     */
    private void drawWarp(GL2 gl) {
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        gl.glDisable(GL.GL_TEXTURE_2D);

        gl.glShadeModel(GL2.GL_SMOOTH);

        gl.glBegin(GL2.GL_TRIANGLES);

        for (int i = 0; triangulation[i].v[0] != -1; i++) {
            for (int p = 0; p < 3; p++) {
                int t = triangulation[i].v[p];

                Point2D.Float pt = sourcePoints.get(t);
                Point2D.Float qt = targetPoints.get(t);
                gl.glColor3f(qt.x / (width - 1), qt.y / (height - 1), 0);
                gl.glVertex2f(pt.x, height - pt.y - 1.0f);
            }
        }
        gl.glEnd();
    }

    /**
     * Sums, over all triangles, the target-triangle area times (1-J)^2, where J is formed from the
     * coefficients solved for that triangle. Triangles whose target vertex matrix has zero
     * magnitude are skipped.
     */
    public double jacobianError() {
        int i = 0;
        Point2D.Float[] pt = new Point2D.Float[3];
        Point2D.Float[] qt = new Point2D.Float[3];
        Matrix3 m3 = new Matrix3();

        double error = 0.0;

        while (triangulation[i].v[0] != -1) {
            for (int p = 0; p < 3; p++) {
                int t = triangulation[i].v[p];

                pt[p] = sourcePoints.get(t);
                qt[p] = targetPoints.get(t);
            }

            // Rows are the target vertices with a trailing 1. Its inverse turns the source x
            // column and the source y column into affine coefficients.
            m3.set(qt[0].x, qt[0].y, 1.0f, qt[1].x, qt[1].y, 1.0f, qt[2].x, qt[2].y, 1.0f);

            if (m3.magnitude() == 0) {
                i++;
                continue;
            }

            m3.inverse();

            Vector3 v1 = new Vector3(pt[0].x, pt[1].x, pt[2].x);
            v1 = v1.transform(m3);

            Vector3 v2 = new Vector3(pt[0].y, pt[1].y, pt[2].y);
            v2 = v2.transform(m3);

            // J is the 2x2 determinant of the first two entries of v1 and v2.
            double J = v1.x * v2.y - v1.y * v2.x;

            double area = (qt[1].x - qt[0].x) * (qt[2].y - qt[0].y) -
                    (qt[1].y - qt[0].y) * (qt[2].x - qt[0].x);

            area = Math.abs(area) * 0.5;

            // For example, a target area of 8 with J=0.5 adds 8*0.25 = 2.
            error += area * (1.0 - J) * (1.0 - J);
            i++;
        }

        return error;
    }


    /**
     * Finds the smallest positive root below 1 of a per-triangle quadratic in a blend factor. The
     * quadratic is built from the target vertices and the source-target differences, scaled by the
     * inverse source area, and reduced by minArea. With adjust set and a root found, every target
     * point is pulled toward its source by that factor.
     */
    public double overlap(double minArea, boolean adjust) {
        int i = 0;
        Point2D.Float[] pt = new Point2D.Float[3];
        Point2D.Float[] qt = new Point2D.Float[3];

        double min = 1.0;
        double beta;

        while (triangulation[i].v[0] != -1) {
            for (int p = 0; p < 3; p++) {
                int t = triangulation[i].v[p];

                pt[p] = sourcePoints.get(t);
                qt[p] = targetPoints.get(t);
            }

            double Area = (pt[1].x - pt[0].x) * (pt[2].y - pt[0].y) -
                    (pt[1].y - pt[0].y) * (pt[2].x - pt[0].x);

            // Triangles with zero or negative signed source area are skipped.
            if (Area <= 0) {
                i++;
                continue;
            }

            Area = 1 / Area;

            double A = pt[1].x - qt[1].x - pt[0].x + qt[0].x;
            double B = pt[2].y - qt[2].y - pt[0].y + qt[0].y;
            double C = pt[1].y - qt[1].y - pt[0].y + qt[0].y;
            double D = pt[2].x - qt[2].x - pt[0].x + qt[0].x;

            double E = qt[2].y - qt[0].y;
            double F = qt[1].x - qt[0].x;
            double G = qt[2].x - qt[0].x;
            double H = qt[1].y - qt[0].y;

            double a = (A * B - C * D) * Area;
            double b = (A * E - F * B - C * G + D * H) * Area;
            double c = (E * F - G * H) * Area - minArea;

            double alpha;

            // When the quadratic term vanishes, the single linear root is used for both roots.
            if (a == 0)
                alpha = beta = -c / b;
            else {
                double gamma = b * b - 4 * a * c;

                if (gamma >= 0) {
                    gamma = (float) Math.sqrt(gamma);
                    alpha = (-b + gamma) / (2 * a);
                    beta = (-b - gamma) / (2 * a);
                } else if (gamma > -0.01) {
                    alpha = beta = -b / (2 * a);
                } else {
                    System.out.println("Error: -ve sqrt, gamma = " + gamma);
                    return 0;
                }
            }

            // Keeps the smaller positive root as beta, so the earliest positive crossing counts.
            if (alpha > 0 && (beta <= 0 || alpha < beta)) beta = alpha;
            if (beta > 0 && beta < min) min = beta;
            i++;
        }


        // min still 1.0 means no root was found below 1, and nothing is moved.
        if (!adjust || min == 1.0) return min;

        // Moves the Point2D objects held in targetPoints in place, so callers sharing them see the
        // change. With min 0.5, p=(10,10) and q=(20,10), q becomes (15,10).
        for (i = 0; i < sourcePoints.size(); i++) {
            Point2D.Float p = sourcePoints.get(i);
            Point2D.Float q = targetPoints.get(i);
            q.x = p.x + (float) min * (q.x - p.x);
            q.y = p.y + (float) min * (q.y - p.y);
        }

        return min;
    }

    /**
     * Copies each RGB pixel into a new ARGB image with alpha from the float image; alpha must
     * cover every pixel of bimg.
     */
    public static BufferedImage setAlpha(BufferedImage bimg, FloatImage alpha) {
        BufferedImage rgbaImg = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_ARGB);

        for (int i = 0; i < bimg.getWidth(); i++) {
            for (int j = 0; j < bimg.getHeight(); j++) {
                int rgb = bimg.getRGB(i, j);
                // Truncated, so 0.5 becomes 127 rather than 128.
                int a = (int) (alpha.get_nocheck(i, j) * 255);
                rgb = (rgb & 0xffffff) | (a << 24);
                rgbaImg.setRGB(i, j, rgb);
            }
        }

        return rgbaImg;
    }

    /**
     * Extracts the top byte of each ARGB pixel as a value in 0..1, so 127 becomes about 0.498. A
     * round trip through setAlpha can lose up to 1/255.
     */
    public static FloatImage getAlpha(BufferedImage bimg) {
        FloatImage alpha = new FloatImage(bimg.getWidth(), bimg.getHeight());
        for (int i = 0; i < bimg.getWidth(); i++) {
            for (int j = 0; j < bimg.getHeight(); j++) {
                int rgb = bimg.getRGB(i, j);
                int a = (rgb >> 24) & 0xff;
                alpha.set_nocheck(i, j, a / 255.0f);
            }
        }

        return alpha;
    }


    /**
     * Opens a window through the first constructor, warps the masked image from template 1 to
     * template 2, saves it, then warps the result back and saves that. The intermediate alpha
     * images are written to .fimg files.
     */
    public static void main(String[] args) {
        /* args should be:
         image template1 template2 output-image output-image2
        */

        OpenGLwarp warp = null;
        try {
            BufferedImage bimg = ImageIO.read(new File(args[0]));
            Mask mask = new Mask();
            // The mask is read from a fixed file in the working directory.
            mask.read(new File("dat_with_ears.msk"));
            Template temp1 = new Template();
            temp1.read(args[1]);
            Template temp2 = new Template();
            temp2.read(args[2]);

            Vector<Point2D.Float> vec1 = temp1.getPoints();
            Vector<Point2D.Float> vec2 = temp2.getPoints();

            // Both templates receive the same 20 border points, so the two vectors stay the same
            // length when the templates match in point count.
            addBorderPoints(vec1, bimg.getWidth(), bimg.getHeight());
            addBorderPoints(vec2, bimg.getWidth(), bimg.getHeight());

            FloatImage alpha = mask.getAsFloatImage(temp1, bimg.getWidth(), bimg.getHeight(), 0, 1f);
            alpha.write("alpha_pre.fimg");

            bimg = setAlpha(bimg, alpha);
            alpha = getAlpha(bimg);
            alpha.write("alpha_post.fimg");

            // The triangulation is built from vec1 here and reused for the backward warp.
            warp = new OpenGLwarp(bimg.getWidth(), bimg.getHeight(), bimg, vec1, vec2);
            FloatImage[] fimg = warp.getResult(true);
            BufferedImage result = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
            ImageIO.write(result, "jpeg", new File(args[3]));

            fimg[3].write("alpha_test.fimg");

            result = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2],fimg[3]);
            alpha = getAlpha(result);
            alpha.write("result_alpha.fimg");

            // The new image is uploaded at the next display, and swapping the point sets reverses
            // the warp with the same triangle indices.
            warp.setImage(result);
            warp.setPoints(vec2, vec1);
            fimg = warp.getResult(true);
            BufferedImage result2 = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
            ImageIO.write(result2, "jpeg", new File(args[4]));

            fimg[3].write("alpha_test2.fimg");
        } catch (IOException e) {
            System.out.println(e);
        } finally {
            // dispose closes the window, and destroy releases the offscreen drawable.
            if (warp != null) {
                warp.dispose();
                warp.destroy();
            }
        }

    }
}
