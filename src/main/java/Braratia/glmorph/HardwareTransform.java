package Braratia.glmorph;

import Braratia.DelaunayTriangle;
import Braratia.Template;
import Braratia.TessGen;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.gl2.GLUgl2;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 This class is the usual keyframe morph, except that it uses accumulation buffers. It has
 one mode for older graphics cards with no accum buffer which
 works a bit differently.
*/

public class HardwareTransform extends Panel implements GLEventListener, MouseMotionListener, Runnable
{
    private static final long serialVersionUID = -6893826159092555952L;
    private int xsize = 0, ysize = 0; // Width and height of the window.
    private double screenAspect = 0;
    private float alpha = 0;
    private float max = 1, min = 0;

    private boolean loaded = false;

    private int len = 0; // Length of the morph.

    // We're using 3 textures : left, right and middle
    private IO[] images = new IO[3];
    private int[] texIDs = new int[3]; // The three textures

    Point2D.Float[] points = null;

    private GLCanvas canvas = null;

    // ability to get the image this displays as is
    BufferedImage grabbed = null;
    boolean grab = false;

    boolean displayVal = false;

    // True if the computer supports accumulation buffers
    boolean accumulator = true;

    Template normLeftTemplate, normRightTemplate;
    // set true if data changed and graphics need to be reset
    boolean dataChanged = false;

    public HardwareTransform() {
        this(640, 480);
    }

    public HardwareTransform(int w, int h) {
        super();
        GLProfile profile = GLProfile.getGL2ES1();
        System.out.println("GLProfile = " + profile);
        GLCapabilities capabilities = new GLCapabilities(profile);

        capabilities.setHardwareAccelerated(true);
        capabilities.setDoubleBuffered(true);
        // Enable accumulation buffers
        capabilities.setAccumRedBits(16);
        capabilities.setAccumGreenBits(16);
        capabilities.setAccumBlueBits(16);
        capabilities.setAccumAlphaBits(16);

        canvas = new GLCanvas(capabilities);
        canvas.addGLEventListener(this);

        setLayout(new BorderLayout());
        add(canvas);
        this.setSize(w, h);
        canvas.setSize(w, h);
        canvas.setVisible(true);
        screenAspect += 0;
    }

    @Override
    public void addMouseMotionListener(MouseMotionListener mml) {
        // The canvas covers the panel and receives the mouse events, so listeners are registered
        // on it.
        canvas.addMouseMotionListener(mml);
    }


    /**
     @param val set true to display alpha value
     */
    public void setDisplay(boolean val) {
        displayVal = val;
    }

    public void setData(Image subjectImage, Template subjectTemplate, Image leftImage, Template leftTemplate,
                        Image rightImage, Template rightTemplate, float min, float max) {
        this.max = max;
        this.min = min;
        for (int i = 0; i < images.length; i++) {
            images[i] = new IO(this);
        }
        // Normalize the origins and orientations of the meshes before
        // we can morph them
        normLeftTemplate = leftTemplate.clone();
        normRightTemplate = rightTemplate.clone();
        double[][] R = new double[3][2];
        double[] T = new double[2];
        normLeftTemplate.rigidBodyFit(subjectTemplate, R, T);
        normRightTemplate.rigidBodyFit(subjectTemplate, R, T);
        // We set left = 0, right = 1, subject = 2
        images[0].setImage(leftImage);
        images[0].setTemplate(leftTemplate);

        images[1].setImage(rightImage);
        images[1].setTemplate(rightTemplate);

        images[2].setImage(subjectImage);
        images[2].setTemplate(subjectTemplate);

        computeMap(images[0], images[1], images[2]);
        dataChanged = true;
        loaded = true;
        len = 2;
        System.out.println("HWmorph: set data");
    }


    public void init(GLAutoDrawable drawable) {
        xsize = getWidth();
        ysize = getHeight();
        // Double division does not throw when ysize is 0; the aspect becomes infinite or NaN.
        screenAspect = (double) xsize / ysize;
        System.out.println("HWmorph init: xsize = " + xsize + ", ysize = " + ysize + ", aspect = " + screenAspect);
        GL2 gl = (GL2) drawable.getGL();

        gl.glEnable(GL.GL_DEPTH_TEST); // Enable the depth test
        gl.glClearColor(0, 0, 0, 255); // Set black as the clear color
        gl.glClearDepth(1); // Set the maximum depth

        int[] redAccumBits = new int[1];
        // The 16-bit accumulation request in the constructor may not be granted. With zero
        // accumulation bits, the blending and logic-op path is used instead.
        gl.glGetIntegerv(GL2.GL_ACCUM_RED_BITS, IntBuffer.wrap(redAccumBits));
        if (redAccumBits[0] > 0)
            accumulator = true;
        else
            accumulator = false;
        setupOpenGL(gl);
    }

    public void display(GLAutoDrawable drawable) {
        GL2 gl = (GL2) drawable.getGL();

        // setData runs without a GL context, so the textures for new data are uploaded here on the
        // GL thread.
        if (dataChanged) {
            setupOpenGL(gl);
            dataChanged = false;
        }
        gl.glClearColor(0, 0, 0, 255); // Set black as the clear color
        gl.glClearDepth(1); // Set the maximum depth
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        gl.glPushMatrix();

        if (loaded) {
            if (accumulator)
                drawImage(gl);
            else
                drawImageNoAccum(gl);
        }

        gl.glFlush();
        gl.glPopMatrix();

        if (displayVal) {
            GLUT glut = new GLUT();
            // neither the image's depth nor its texture may hide the text
            gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
            gl.glDisable(GL.GL_TEXTURE_2D);
            gl.glRasterPos2i(0, 3 * canvas.getHeight() / 10); // the view has its origin at the centre
            gl.glColor3f(1.0f, 1.0f, 1.0f);
            glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "" + this.alpha);
        }

        gl.glFinish();

        if (grab) {
            grabbed = grab(gl);
            System.out.println("grabbed = " + grabbed);
            grab = false;
        }
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        xsize = width;
        ysize = height;
        screenAspect = (double) xsize / ysize;
        System.out.println("HWmorph reshape: xsize = " + xsize + ", ysize = " + ysize + ", aspect = " + screenAspect);
        setupOpenGL((GL2) drawable.getGL());
    }


    /** This should be called externally to set new alpha value */
    public void redraw(float percent) {
        // Percent is divided by 100 without using min and max, so 50 gives alpha 0.5.
        alpha = (percent / 100);
        paintAll(getGraphics());
    }

    private void drawImage(GL2 gl) {
        gl.glColor4f(1, 1, 1, 1);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_TEXTURE_2D);
        // GL_DECAL ignores the current colour, so each pass copies texels unchanged.
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_DECAL); // No need for GL_MODULATE
        gl.glClearAccum(0, 0, 0, 0);

        if (points == null) return;

        // linearly adjust the non-corner points based on the
        // difference between the left and right templates, masked
        // by the subject(s) template
        for (int i = 0; i < points.length - 24; i++) {
            // Find the difference of the vertices between the left and
            // the right images
            float v0x = normLeftTemplate.getPoint(i).x, v0y = normLeftTemplate.getPoint(i).y,
                    v1x = normRightTemplate.getPoint(i).x, v1y = normRightTemplate.getPoint(i).y;
            float sx = images[2].vertexX[i], sy = images[2].vertexY[i];
            points[i].x = sx + this.alpha * (v1x - v0x);
            // The vertex y axis is flipped relative to template y (see computeAuxMap), so the
            // template difference in y is subtracted. Template points are indexed the same as
            // subject points, so left and right need at least as many points as the subject.
            points[i].y = sy - this.alpha * (v1y - v0y);
        }

        // do the boundary points separately
        // they just don't change position
        for (int i = points.length - 24; i < points.length; i++) {
            float sx = images[2].vertexX[i], sy = images[2].vertexY[i];
            points[i].x = sx;
            points[i].y = sy;
        }


        // Accumulate the right image
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[1]); // Right
        gl.glBegin(GL.GL_TRIANGLES);
        int c, p;
        // Only the subject is triangulated. The left and right textures reuse its triangle indices
        // with their own texture coordinates, so all three templates must list corresponding
        // points in the same order.
        for (c = 0; c < images[2].numTriangles; c++) {
            for (p = 0; p < 3; p++) {
                final int t = images[2].triangles[c][p];

                gl.glTexCoord2f(images[1].textureX[t], images[1].textureY[t]); // right
                gl.glVertex3f(points[t].x, points[t].y, 0.0f); // Vertex Coordinates
            }
        }
        gl.glEnd();

        gl.glAccum(GL2.GL_LOAD, 1);


        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[0]); // Left
        gl.glBegin(GL.GL_TRIANGLES);
        for (c = 0; c < images[2].numTriangles; c++) {
            for (p = 0; p < 3; p++) {
                final int t = images[2].triangles[c][p];

                gl.glTexCoord2f(images[0].textureX[t], images[0].textureY[t]); // left
                gl.glVertex3f(points[t].x, points[t].y, 0.0f); // Vertex Coordinates
            }
        }
        gl.glEnd();


        // The accumulation buffer now holds right minus left. GL_MULT scales that difference by
        // alpha, and the subject pass below is added on top, so each pixel becomes subject + alpha
        // * (right - left). With subject 0.5, left 0.4, right 0.8 and alpha 0.5, the result is 0.5
        // + 0.5 * 0.4 = 0.7.
        gl.glAccum(GL2.GL_ACCUM, -1);

        gl.glAccum(GL2.GL_MULT, alpha);

        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[2]); // Subject
        gl.glBegin(GL.GL_TRIANGLES);
        for (c = 0; c < images[2].numTriangles; c++) {
            for (p = 0; p < 3; p++) {
                final int t = images[2].triangles[c][p];

                gl.glTexCoord2f(images[2].textureX[t], images[2].textureY[t]); // subject
                gl.glVertex3f(points[t].x, points[t].y, 0.0f); // Vertex Coordinates
            }
        }
        gl.glEnd();

        gl.glAccum(GL2.GL_ACCUM, 1);
        gl.glAccum(GL2.GL_RETURN, 1);
    }

    private void drawImageNoAccum(GL2 gl) {
        // this handles the no-accumulator case
        float beta = (alpha > 0) ? alpha : -alpha;
        // Same numbers as the accumulated path, with subject 0.5, left 0.4, right 0.8 and alpha
        // 0.5: inverted subject 0.5, plus 0.5 * 0.4 gives 0.7, inverted gives 0.3, plus 0.5 * 0.8
        // gives 0.7. Unlike the accumulation buffer, each intermediate value is clamped to 0..1.
        int i1 = (alpha > 0) ? 0 : 1, i2 = (alpha > 0) ? 1 : 0;
        gl.glColor4f(1, 1, 1, beta);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
        gl.glEnable(GL.GL_COLOR_LOGIC_OP);
        // The subject is written as 1 - colour, so the later whole-frame invert turns the added
        // left term into a subtraction.
        gl.glLogicOp(GL2.GL_COPY_INVERTED);

        if (points == null) return;

        // linearly adjust the non-corner points based on the
        // difference between the left and right templates, masked
        // by the subject(s) template
        for (int i = 0; i < points.length - 24; i++) {
            // Find the difference of the vertices between the left and
            // the right images
            float v0x = normLeftTemplate.getPoint(i).x, v0y = normLeftTemplate.getPoint(i).y,
                    v1x = normRightTemplate.getPoint(i).x, v1y = normRightTemplate.getPoint(i).y;
            float sx = images[2].vertexX[i], sy = images[2].vertexY[i];
            points[i].x = sx + this.alpha * (v1x - v0x);
            points[i].y = sy - this.alpha * (v1y - v0y);
        }

        // do the boundary points separately
        // they just don't change position
        for (int i = points.length - 24; i < points.length; i++) {
            float sx = images[2].vertexX[i], sy = images[2].vertexY[i];
            points[i].x = sx;
            points[i].y = sy;
        }


        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[2]); // subject
        gl.glBegin(GL.GL_TRIANGLES);
        int c, p;
        for (c = 0; c < images[2].numTriangles; c++) {
            for (p = 0; p < 3; p++) {
                final int t = images[2].triangles[c][p];

                gl.glTexCoord2f(images[2].textureX[t], images[2].textureY[t]); // subject
                gl.glVertex3f(points[t].x, points[t].y, 0.0f); // Vertex Coordinates
            }
        }
        gl.glEnd();


        gl.glEnable(GL.GL_TEXTURE_2D);

        // Every vertex has z = 0 and the depth test is GL_LESS, so depth is cleared before each
        // pass, or pixels already drawn would reject the next layer.
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        gl.glDisable(GL.GL_COLOR_LOGIC_OP);
        gl.glEnable(GL.GL_BLEND);
        // With GL_MODULATE and colour (1, 1, 1, beta), each textured fragment's alpha is beta, so
        // GL_SRC_ALPHA with GL_ONE adds beta times the texel.
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
        gl.glColor4f(1, 1, 1, beta);


        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[i1]); // left morph
        gl.glBegin(GL.GL_TRIANGLES);
        for (c = 0; c < images[2].numTriangles; c++) {
            for (p = 0; p < 3; p++) {
                final int t = images[2].triangles[c][p];

                gl.glTexCoord2f(images[i1].textureX[t], images[i1].textureY[t]); // left
                gl.glVertex3f(points[t].x, points[t].y, 0.0f); // Vertex Coordinates
            }
        }
        gl.glEnd();

        // invert the whole frame
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_COLOR_LOGIC_OP);
        gl.glLogicOp(GL.GL_INVERT);
        gl.glDisable(GL.GL_TEXTURE_2D);
        gl.glColor4f(1, 1, 1, 1);
        // The quad spans the whole orthographic view set in setupOpenGL, so every pixel is
        // inverted.
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2f(-xsize / 2.0F, -ysize / 2.0F); // Vertex Coordinates of the quad,
        gl.glVertex2f(-xsize / 2.0F, ysize / 2.0F); // it's origin being at the center of the screen
        gl.glVertex2f(xsize / 2.0F, ysize / 2.0F);
        gl.glVertex2f(xsize / 2.0F, -ysize / 2.0F);
        gl.glEnd();


        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glDisable(GL.GL_COLOR_LOGIC_OP);
        gl.glColor4f(1, 1, 1, beta);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[i2]); // right post
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        gl.glBegin(GL.GL_TRIANGLES);
        for (c = 0; c < images[2].numTriangles; c++) {
            for (p = 0; p < 3; p++) {
                final int t = images[2].triangles[c][p];

                gl.glTexCoord2f(images[i2].textureX[t], images[i2].textureY[t]); // right
                gl.glVertex3f(points[t].x, points[t].y, 0.0f); // Vertex Coordinates
            }
        }
        gl.glEnd();
    }


    /**
     get the rgb data from the current frame buffer and create
     a BufferedImage by setting the RGB values
     from the returned data of a gl.glReadPixels
     the incoming image has gl origin (lower left) but the result image
     needs to have Java origin (upper left).
     Consequently the nested pixel loops are set up to put the gl
     image data in the bufferedImage in an inverted mode. These two
     datas are identical because their source was this canvas.
     */
    private BufferedImage grab(GL gl) {
        System.out.println("grab start");
        int w = getWidth(), h = getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        float[] pix = new float[w * h * 3];
        gl.glReadPixels(0, 0, w, h, GL2.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
        // for java: y = 0 is upper left
        // for gl:   y = 0 is lower left
        // so invert
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // GL rows start at the bottom and BufferedImage rows start at the top. With h =
                // 480, GL row 0 goes to image row 479.
                int J = (h - 1) - j;
                // The pixels are tightly packed RGB floats, three per pixel, in rows of w.
                Color c = new Color(pix[(i + j * w) * 3], pix[(i + j * w) * 3 + 1],
                        pix[(i + j * w) * 3 + 2]);
                result.setRGB(i, J, c.getRGB());
            }
        }
        System.out.println("result = " + result + ", w = " + w + ", h = " + h);
        return result;
    }


    /**
     Reset window's size and shape and the initial texture parameters.
     */
    private void setupOpenGL(GL2 gl) {
        GLU glu = new GLUgl2();

        xsize = getWidth();
        ysize = getHeight();
        screenAspect = (double) xsize / ysize;
        System.out.println("HWmorph setupOpenGL: xsize = " + xsize + ", ysize = " + ysize + ", aspect = " +
                screenAspect);
        gl.glViewport(0, 0, xsize, ysize); // Reset the current viewport and perspective transformation
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // Set the projection matrix to directly correspond to pixel values of the I/O images
        glu.gluOrtho2D(-xsize / 2, xsize / 2, -ysize / 2, ysize / 2);
        gl.glDepthFunc(GL.GL_LESS); // The type of depth test to do

        gl.glEnable(GL.GL_TEXTURE_2D); // Enable texture mapping
        gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_DECAL); // No need for GL_MODULATE

        if (!loaded) return;

        gl.glDeleteTextures(3, IntBuffer.wrap(texIDs));
        gl.glGenTextures(3, IntBuffer.wrap(texIDs));

        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[0]); // Initialize for the left image
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, 512, 512, 0, GL.GL_RGB, GL.GL_FLOAT,
                IO.toFloatImage(images[0].bpicture));

        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[1]); // Initialize for the right image
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, 512, 512, 0, GL.GL_RGB, GL.GL_FLOAT,
                IO.toFloatImage(images[1].bpicture));

        gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[2]); // Initialize for the middle image
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, 512, 512, 0, GL.GL_RGB, GL.GL_FLOAT,
                IO.toFloatImage(images[2].bpicture));

        gl.glShadeModel(GL2.GL_FLAT);
        System.out.println("HWmorph: setUpOpenGL");
    }

    private void computeMap(IO xa, IO xb, IO xs) {
        // The array has one slot per subject template point plus 24 border points. It is filled
        // each frame by the draw methods.
        points = new Point2D.Float[xs.temp.getPoints().size() + 24];

        computeAuxMap(xa, false);
        computeAuxMap(xb, false);
        computeAuxMap(xs, true);

        for (int i = 0; i < points.length; i++)
            points[i] = new Point2D.Float();
    }

    private void computeAuxMap(IO x, boolean triangulate) {
        int width = x.pictureWidth;
        int height = x.pictureHeight;

        Point2D.Float[] points2D = new Point2D.Float[x.temp.getPoints().size() + 24];
        for (int i = 0; i < points2D.length; i++)
            points2D[i] = new Point2D.Float();

        // Copy the template points over
        for (int i = 0; i < x.temp.getPoints().size(); i++) {
            Point2D.Float p = x.temp.getPoint(i);
            points2D[i].x = p.x;
            // this next line is required for texture mapping to work correctly. drats.
            points2D[i].y = x.pictureHeight - p.y - 1;
        }

        int n = x.temp.getPoints().size();

        // Example width 600: xSplit is 100, top and bottom points sit at x = 0..500, and x = 599
        // comes only from the right column.
        int xSplit = width / 6;
        int ySplit = height / 6;
        for (int i = 0; i < 6; i++) {
            // Calculate the boundary points (24)
            // top
            points2D[n + i].x = points2D[n + i + 6].x = i * xSplit;
            points2D[n + i].y = 0;
            // bottom
            points2D[n + i + 6].y = height - 1;
            // left
            points2D[n + i + 12].x = 0;
            // right
            points2D[n + i + 18].x = width - 1;
            points2D[n + i + 12].y = points2D[n + i + 18].y = i * ySplit;
            // This overrides index n + 12, which the left column at i = 0 would otherwise set to
            // (0, 0), already given by the top row. The border then includes the (width - 1,
            // height - 1) corner. Every pass assigns the same value.
            points2D[n + 12].x = width - 1;
            points2D[n + 12].y = height - 1;
        }
        n += 24;

        // Generate the Delaunay triangulation
        TessGen tGen = new TessGen();

        int numTriangles = 0;
        if (triangulate) {
            DelaunayTriangle[] dtTess = tGen.delaunay(points2D, n, 0, width - 1, 0, height - 1);

            // The first entry is counted without checking, and counting stops at the first
            // triangle whose v[0] is -1.
            numTriangles = 1;
            for (int i = 1; i < dtTess.length && dtTess[i].v[0] != -1; i++)
                numTriangles++;
            System.out.println("numTriangles: " + numTriangles);

            for (int i = 0; i < numTriangles; i++) {
                x.triangles[i][0] = dtTess[i].v[0];
                x.triangles[i][1] = dtTess[i].v[1];
                x.triangles[i][2] = dtTess[i].v[2];
            }
        }
        x.numTriangles = numTriangles;
        x.numVertex = n;
        System.out.println("numVertex: " + n);

        x.textureX = new float[x.numVertex];
        x.textureY = new float[x.numVertex];
        x.vertexX = new float[x.numVertex];
        x.vertexY = new float[x.numVertex];
        // Map texture coordinates to the vertices
        for (int i = 0; i < n; i++) {
            // Texture coordinates are normalised so that pixel width - 1 maps to 1.0.
            x.textureX[i] = points2D[i].x / (width - 1);
            x.textureY[i] = points2D[i].y / (height - 1);
        }

        int w = 0, h = 0;
        for (int i = 0; i < n; i++) {
            x.vertexX[i] = points2D[i].x;
            x.vertexY[i] = points2D[i].y;

            if (x.vertexX[i] > w)
                w = (int) x.vertexX[i];
            if (x.vertexY[i] > h)
                h = (int) x.vertexY[i];
        }
        // Translate the origin
        int hw = w / 2, hh = h / 2;
        for (int i = 0; i < x.numVertex; i++) {
            x.vertexX[i] -= hw;
            x.vertexY[i] -= hh;
        }
    }

    /** use as a mouse motion listener to move the morph */
    @Override
    public void mouseMoved(MouseEvent evt) {
        // Mouse x is mapped linearly onto min..max. With min -1, max 2 and a 640-pixel width, x =
        // 320 gives alpha 0.5.
        alpha = min + (max - min) * evt.getX() / xsize;
        canvas.repaint();
    }

    /** use as a mouse motion listener to move the morph */
    @Override
    public void mouseDragged(MouseEvent evt) {
    }

    /**
     returns the Image which is the rendered frame of this GLCanvas
     as a BufferedImage.

     NOTE: not thread safe. Only call when animator thread is known to
     be stopped.
     */
    public BufferedImage grab() {
        // grabbed is only correct after display produces it
        grab = true;
        canvas.display();
        System.out.println("HardwarMorph.grb: grabbed = " + grabbed);
        return grabbed;
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame("HWmorph test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        HardwareTransform morph = new HardwareTransform();
        morph.addMouseMotionListener(morph);
        morph.setDisplay(true);

        frame.setLayout(new BorderLayout());
        frame.setSize(640, 480);
        morph.setSize(640, 480);
        frame.add(morph, BorderLayout.CENTER);

        try {
            // Arguments are subject image, subject template, left image, left template, right
            // image and right template. Fewer than six throws an ArrayIndexOutOfBoundsException,
            // which is not caught here.
            Template subjectTemplate = new Template();
            subjectTemplate.read(args[1]);
            Template leftTemplate = new Template();
            leftTemplate.read(args[3]);
            Template rightTemplate = new Template();
            rightTemplate.read(args[5]);
            BufferedImage subjectImg = ImageIO.read(new File(args[0]));
            BufferedImage leftImg = ImageIO.read(new File(args[2]));
            BufferedImage rightImg = ImageIO.read(new File(args[4]));
            morph.setData(subjectImg, subjectTemplate, leftImg, leftTemplate, rightImg, rightTemplate, -1, 2);
        } catch (IOException e) {
            System.out.println(e);
        }

        frame.setVisible(true);
        Thread t = new Thread(morph);
        t.start();
    }

    public void dispose(GLAutoDrawable glad) {
    }

    // test code to change the image
    // from alpha min to max
    @Override
    public void run() {
        // i stops at 95, so alpha reaches min + 0.95 * (max - min) but never max. With -1 and 2,
        // the last alpha is 1.85.
        for (int i = 0; i < 100; i += 5) {
            // these next lines are mimicking redraw, but
            // can't be done that way, as the call
            // graphics dumps you right back into the
            // paintAll routine
            alpha = min + (max - min) * i / 100;
            canvas.display();
            this.repaint();
        }
    }
}
