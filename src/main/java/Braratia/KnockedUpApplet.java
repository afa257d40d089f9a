/*
 * Loads subject faces, their templates, an average template, a PCA model and a baby face and
 * template from applet parameters, then builds a tabbed UI where the user picks a dad and then a
 * mum. Picking a mum runs makeAverage, which averages the selected faces with Transformer and
 * transforms the baby image toward that average. It then fills the shared morph field with frames,
 * which a separate thread running run() plays into imagePanel. loadFormImage adds a new subject
 * with a temporary Delineate tab whose Save button builds a template through autoDelineate. The
 * Save to browser button posts the shown image as a JPEG to a server page. Subject, template and
 * button lists are read in parallel by index.
 */
package Braratia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class KnockedUpApplet extends JApplet implements ChangeListener, ActionListener, Runnable
{
    //holds the average image
    Image average = null;
    /**
     * Reference face for PCA fitting in autoDelineate, also passed to Transformer.transform in
     * makeAverage.
     */
    Image pcaImage = null;
    /**
     * Overwritten by each loadFormImage call with the newest subject image.
     */
    Image img = null;
    //holds the subject images
    ArrayList<Image> femaleSubjects = new ArrayList<Image>();
    /**
     * Parallel to femaleSubjects: makeAverage reads the template at the same index as the selected
     * button. A subject added by loadFormImage gets its template only when its Delineate Save is
     * pressed.
     */
    ArrayList<Template> femaleSubjectTems = new ArrayList<Template>();
    ArrayList<Image> maleSubjects = new ArrayList<Image>();
    ArrayList<Template> maleSubjectTems = new ArrayList<Template>();
    /**
     * imagePanel shows the result on the Make Baby tab. delinPanel is the editable panel of the
     * most recently created Delineate tab.
     */
    AveragerPanel imagePanel = null;
    AveragerPanel delinPanel = null;
    /**
     * Parallel to the subject lists; makeAverage maps button i to subject i and template i.
     */
    ArrayList<JToggleButton> maleButtons = new ArrayList<JToggleButton>();
    ArrayList<JToggleButton> femaleButtons = new ArrayList<JToggleButton>();
    JPanel maleGridPanel = null;
    JPanel femaleGridPanel = null;
    /**
     * Read in init. autoDelineate copies it as its starting fit, and makeAverage passes it as the
     * source template to Transformer.transform.
     */
    Template averageTemplate = new Template();
    PCA pca = null;
    /**
     * Only ever reset to zero here, in stateChanged.
     */
    int numberSelected = 0;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTabbedPane jTabbedPane1;

    //this method is called as part of the applet construction process
    public void init()
    {
        // Any exception here returns before initComponents, so a failed load leaves the applet
        // with no UI at all.
        try
        {
            //get the number of subjects
            int fcount = Integer.parseInt(this.getParameter("fcount"));
            int mcount = Integer.parseInt(this.getParameter("mcount"));
            for (int i = 0; i < fcount; i++)
            {
                // Each parameter female0, female1, ... is a base name: for example female0=f01
                // loads f01.jpg and f01.tem, both resolved against the document base.
                Image image = loadImage(this.getParameter("female" + i) + ".jpg");
                femaleSubjects.add(image);
                //load the template
                Template tem = new Template();
                URL url = new URL(getDocumentBase(), this.getParameter("female" + i) + ".tem");
                DataInputStream in = new DataInputStream(url.openStream());
                tem.read(in);
                in.close();
                femaleSubjectTems.add(tem);
            }
            for (int i = 0; i < mcount; i++)
            {
                Image image = loadImage(this.getParameter("male" + i) + ".jpg");
                maleSubjects.add(image);
                //load the template
                Template tem = new Template();
                URL url = new URL(getDocumentBase(), this.getParameter("male" + i) + ".tem");
                DataInputStream in = new DataInputStream(url.openStream());
                tem.read(in);
                in.close();
                maleSubjectTems.add(tem);
            }
            //load the average template
            System.out.print("Loading average template " + this.getParameter("averageTemplate"));
            // Unlike the subject parameters, averageTemplate holds a full file name, extension
            // included.
            URL url = new URL(this.getDocumentBase(), this.getParameter("averageTemplate"));
            System.out.print("Opening input stream");
            DataInputStream in = new DataInputStream(url.openStream());
            averageTemplate.read(in);
            in.close();
            //create the pca
            System.out.print("Loading PCA " + this.getParameter("PCA"));
            pca = new PCA();
            pca.readText(new URL(getDocumentBase(), getParameter("PCA")));
            //create the pca image
            System.out.print("Loading pca image " + this.getParameter("pcaImage"));
            pcaImage = loadImage(this.getParameter("pcaImage"));
            System.out.print("Loading baby image " + this.getParameter("babyImage"));
            // babyTemplate is declared below init, but field initialisers run during construction,
            // so it is already a Template here.
            babyImage = loadImage(this.getParameter("babyImage"));
            System.out.print("Loading baby template " + this.getParameter("babyTemplate"));
            url = new URL(this.getDocumentBase(), this.getParameter("babyTemplate"));
            System.out.print("Opening input stream");
            in = new DataInputStream(url.openStream());
            babyTemplate.read(in);
            in.close();
        } catch (Exception e)
        {
            System.out.println(e);
            return;
        }
        try
        {
            // Builds the Swing components on the event dispatch thread and blocks init until that
            // finishes.
            java.awt.EventQueue.invokeAndWait(new Runnable()
            {

                public void run()
                {
                    initComponents();
                }
            });
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * The baby face and template that the averaged parents are transformed toward and morphed
     * into.
     */
    Template babyTemplate = new Template();
    Image babyImage;

    /**
     * Tabs are added as 0 Make Baby, 1 Choose Dad, 2 Choose Mum. Every listener in this class
     * enables and selects tabs by these indices.
     */
    private void initComponents()
    {
        jTabbedPane1 = new JTabbedPane();

        //add parent image tab
        System.out.println("Adding imagePanel");
        average = loadImage(this.getParameter("image1"));
        imagePanel = new AveragerPanel();
        imagePanel.setImage(average);
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BorderLayout());
        jTabbedPane1.addTab("Make Baby", jPanel);
        jPanel.add(imagePanel, BorderLayout.CENTER);
        add(jTabbedPane1);

        //add selection panels
        maleGridPanel = new JPanel();
        femaleGridPanel = new JPanel();
        // Rows are size/4+1 with four columns. For example, 9 subjects give 3 rows (12 cells), and
        // 8 subjects also give 3 rows.
        maleGridPanel.setLayout(new GridLayout(maleSubjects.size() / 4 + 1, 4));
        femaleGridPanel.setLayout(new GridLayout(femaleSubjects.size() / 4 + 1, 4));
        for (int i = 0; i < maleSubjects.size(); i++)
        {
            System.out.println("Adding button " + i);
            // Icons are fitted into a fifth of the applet's width and height. The selected icon is
            // the same picture with a red border.
            JToggleButton but = new JToggleButton(getIcon(maleSubjects.get(i), getWidth() / 5, getHeight() / 5, false));
            but.setSelectedIcon(getIcon(maleSubjects.get(i), getWidth() / 5, getHeight() / 5, true));
            maleGridPanel.add(but);
            maleButtons.add(but);
            but.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    // After a dad is picked, the flow moves to the mum tab and locks the dad tab
                    // so it cannot be reselected mid-choice.
                    jTabbedPane1.setSelectedIndex(2);
                    jTabbedPane1.setEnabledAt(1, false);
                    jTabbedPane1.setEnabledAt(2, true);
                }
            });
        }
        for (int i = 0; i < femaleSubjects.size(); i++)
        {
            System.out.println("Adding button " + i);
            JToggleButton but = new JToggleButton(getIcon(femaleSubjects.get(i), getWidth() / 5, getHeight() / 5, false));
            but.setSelectedIcon(getIcon(femaleSubjects.get(i), getWidth() / 5, getHeight() / 5, true));
            femaleGridPanel.add(but);
            femaleButtons.add(but);
            but.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    // Picking a mum opens Make Baby and calls makeAverage on the event thread,
                    // with the chosen dad button still selected.
                    jTabbedPane1.setEnabledAt(2, false);
                    jTabbedPane1.setEnabledAt(0, true);
                    jTabbedPane1.setSelectedIndex(0);
                    repaint();
                    makeAverage();
                }
            });
        }
        jScrollPane1 = new JScrollPane(maleGridPanel);
        jScrollPane2 = new JScrollPane(femaleGridPanel);
        jTabbedPane1.addTab("Choose Dad", jScrollPane1);
        jTabbedPane1.addTab("Choose Mum", jScrollPane2);
        // Selected before the change listener is attached, so this initial selection does not run
        // stateChanged.
        jTabbedPane1.setSelectedIndex(1);
        jTabbedPane1.setEnabledAt(0, false);
        jTabbedPane1.setEnabledAt(1, true);
        jTabbedPane1.setEnabledAt(2, false);
        jTabbedPane1.addChangeListener(this);
        JButton savebutton = new JButton("Save to browser");
        // The applet's own actionPerformed handles the upload.
        savebutton.addActionListener(this);
        jPanel.add(savebutton, BorderLayout.SOUTH);
    }

    /**
     * A sex of "male" (any case) files the subject under the male lists; any other value uses the
     * female lists. Separately, only "female" gets the mum-button behaviour, and every other value
     * gets the dad behaviour.
     */
    public void loadFormImage(String url, final String sex)
    {
        System.out.println("Adding " + sex + " " + url);

        img = loadImage(url);
        final ArrayList<Image> subjects;
        final JPanel gridPanel;
        final ArrayList<JToggleButton> buttons;
        final ArrayList<Template> subjectTems;
        if (sex.equalsIgnoreCase("male"))
        {
            subjects = maleSubjects;
            gridPanel = maleGridPanel;
            subjectTems = maleSubjectTems;
            buttons = maleButtons;
        } else
        {
            subjects = femaleSubjects;
            gridPanel = femaleGridPanel;
            subjectTems = femaleSubjectTems;
            buttons = femaleButtons;
        }
        subjects.add(img);
        // Index of the just-added image, and the index its button and later template must share.
        int i = subjects.size() - 1;
        System.out.println("Adding button " + i);
        JToggleButton but = new JToggleButton(getIcon(subjects.get(i), getWidth() / 5, getHeight() / 5, false));
        but.setSelectedIcon(getIcon(subjects.get(i), getWidth() / 5, getHeight() / 5, true));
        if (sex.equalsIgnoreCase("female"))
        {
            but.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    jTabbedPane1.setEnabledAt(2, false);
                    jTabbedPane1.setEnabledAt(0, true);
                    jTabbedPane1.setSelectedIndex(0);
                    repaint();
                    makeAverage();
                }
            });
        } else
        {
            but.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    jTabbedPane1.setSelectedIndex(2);
                    jTabbedPane1.setEnabledAt(1, false);
                    jTabbedPane1.setEnabledAt(2, true);
                }
            });
        }
        gridPanel.add(but);
        buttons.add(but);

        repaint();

        //add to delineate tab and highlight
        delinPanel = new AveragerPanel();
        delinPanel.setImage(img);
        delinPanel.setEditable(true);
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BorderLayout());
        // The enabling and remove calls below address this tab as index 3, which holds when only
        // the three base tabs are present.
        jTabbedPane1.addTab("Delineate", jPanel);
        jPanel.add(delinPanel, BorderLayout.CENTER);
        JButton saveButton = new JButton("Save");
        // Carries the sex into the listener, which uses it to choose the template list.
        saveButton.setActionCommand(sex);
        jTabbedPane1.setEnabledAt(0, false);
        jTabbedPane1.setEnabledAt(1, false);
        jTabbedPane1.setEnabledAt(2, false);
        jTabbedPane1.setEnabledAt(3, true);
        jTabbedPane1.setSelectedIndex(3);
        // img and delinPanel are fields that the next loadFormImage call overwrites, so the
        // listener captures this call's values.
        final Image subjectImg = img;
        final AveragerPanel subjectPanel = delinPanel;
        saveButton.addActionListener(new ActionListener()
        {
            //create template

            public void actionPerformed(ActionEvent e)
            {
                jTabbedPane1.setEnabledAt(0, false);
                jTabbedPane1.setEnabledAt(1, true);
                jTabbedPane1.setEnabledAt(2, false);
                jTabbedPane1.setSelectedIndex(1);
                // The Delineate tab is removed before the template is built. The point data is
                // read from the captured panel, not from the tab.
                jTabbedPane1.remove(3);
                // This uses the image and panel held when the tab was made.
                Template tem = autoDelineate(subjectImg, subjectPanel.getPoints());
                // Case-insensitive: only "male" goes to the male list, and anything else is
                // appended to the female templates.
                if (e.getActionCommand().equalsIgnoreCase("male"))
                {
                    maleSubjectTems.add(tem);
                } else
                {
                    femaleSubjectTems.add(tem);
                }
            }
        });
        jPanel.add(saveButton, BorderLayout.SOUTH);
    }

    /**
     * Starts from a copy of the average template, moves it affinely onto three user-placed points,
     * then refines it with the PCA model by comparing the pcaImage pixels with the subject's
     * pixels. Returns null if either pixel grab is interrupted.
     */
    public Template autoDelineate(Image subjectImage, Point[] points)
    {
        FloatImage averageFloatImage = new FloatImage();
        FloatImage subjectFloatImage = new FloatImage();
        Template subjectTemplate = new Template();
        // Copying keeps the shared averageTemplate unchanged, since it is also passed to fitPCA as
        // the reference.
        subjectTemplate.copy(averageTemplate);

        //create the float image from the average of the subjects
        int width = pcaImage.getWidth(this);
        int height = pcaImage.getHeight(this);
        // Row-major buffer with scansize equal to width. For example, a 200x250 image needs 50,000
        // ints.
        int[] pix = new int[width * height];
        PixelGrabber pg = new PixelGrabber(pcaImage, 0, 0, width, height, pix, 0, width);
        try
        {
            // Blocks until the pixels have been delivered into pix.
            pg.grabPixels();
        } catch (InterruptedException ie)
        {
            System.out.println(ie);
            return null;
        }
        //create float image
        averageFloatImage.convertImage(pix, width, height);


        //create the float image from the selected subject
        width = subjectImage.getWidth(this);
        height = subjectImage.getHeight(this);
        pix = new int[width * height];
        pg = new PixelGrabber(subjectImage, 0, 0, width, height, pix, 0, width);
        try
        {
            pg.grabPixels();
        } catch (InterruptedException ie)
        {
            System.out.println(ie);
            return null;
        }
        //create float image
        subjectFloatImage.convertImage(pix, width, height);


        //get the two eye and the mouth points
        Point2D.Float left = new Point2D.Float(points[0].x, points[0].y);
        Point2D.Float right = new Point2D.Float(points[1].x, points[1].y);
        Point2D.Float mouth = new Point2D.Float(points[2].x, points[2].y);

        //the subject template is the average template fitted to the eye positions
        //from the subject template, but with morph parameters obtained from the automatic
        //fitting process
        subjectTemplate.affineFit(left, right, mouth, 0, 1, 96);
        subjectTemplate.fitPCA(averageFloatImage, subjectFloatImage, averageTemplate, pca, 0, 1, 96);
        return subjectTemplate;
    }

    /**
     * Handles only the Save to browser button: the image shown in imagePanel is encoded to JPEG in
     * memory and posted as the file field userfile.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            String extension = ".jpg";
            // The image is encoded at its own pixel size, not at the panel's size.
            ImageToJpeg.writeJpeg(imagePanel.getImage(), bout, imagePanel.getImage().getWidth(this), imagePanel.getImage().getHeight(this));
            bout.flush();
            extension = ".jpg";
            System.out.println("Created jpeg array");
            byte buffer[] = bout.toByteArray();
            ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
            System.out.println("Attempting to save to " + this.getCodeBase().toString() + this.getParameter("saveURL"));
            // The target is built by plain string concatenation of the codebase and saveURL, not
            // by URL resolution, so saveURL must fit directly after the codebase text.
            ClientHttpRequest chr = new ClientHttpRequest(this.getCodeBase().toString() + this.getParameter("saveURL"));
            chr.setParameter("userfile", "test.jpg", bin);
            BufferedReader in = new BufferedReader(new InputStreamReader(chr.post()));
            // The server replies with two lines: a page, then a target window. A page other than
            // "error" with a target opens that page. "error" plus a message only logs the message.
            // Anything else, such as a missing line, logs both values.
            String page = in.readLine();
            String target = in.readLine();
            in.close();
            System.out.println("page = " + page + ", target = " + target);
            if (page != null && !page.equalsIgnoreCase("error") && (target != null))
            {
                // The page is again appended to the codebase string and opened in the named
                // browser target.
                getAppletContext().showDocument(new URL(getCodeBase().toString() + page), target);
            } else if ((page != null) && (page.equalsIgnoreCase("error")) && (target != null))
            {
                System.out.println("Error: " + target);
            } else
            {
                System.out.println("Error in save, unknown cause, debug info: page = " + page + ", target = " + target);
            }
        } catch (IOException ex)
        {
            System.out.println("Error sending image: " + ex);
        }
    }

    /**
     * Runs on every tab change. Returning to Choose Dad clears all picks in both lists and
     * disables Make Baby until a new mum is chosen.
     */
    public void stateChanged(ChangeEvent ae)
    {
        if ((jTabbedPane1.getSelectedIndex() == 1))
        {
            jTabbedPane1.setTitleAt(0, "Make Baby");

            //deselect the buttons and disable make baby
            for (int i = 0; i < maleButtons.size(); i++)
            {
                JToggleButton but = maleButtons.get(i);
                but.setSelected(false);
            }
            for (int i = 0; i < femaleButtons.size(); i++)
            {
                JToggleButton but = femaleButtons.get(i);
                but.setSelected(false);
            }
            jTabbedPane1.setEnabledAt(0, false);
            numberSelected = 0;
        }
    }

    public void makeAverage()
    {
        jTabbedPane1.setTitleAt(0, "Processing ...");
        imagePanel.setImage(null);
        // Called from a button listener on the event thread, so painting immediately is the only
        // way the Processing title and blank panel appear before the long work below.
        update(getGraphics());
        setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
        //average the selected subjects
        ArrayList<Image> imgToAv = new ArrayList<Image>();
        ArrayList<Template> temToAv = new ArrayList<Template>();
        // Collects the male picks first, then the female ones, keeping each image paired with the
        // template at the same index.
        for (int i = 0; i < maleButtons.size(); i++)
        {
            if (maleButtons.get(i).isSelected())
            {
                imgToAv.add(maleSubjects.get(i));
                temToAv.add(maleSubjectTems.get(i));
            }
        }
        for (int i = 0; i < femaleButtons.size(); i++)
        {
            if (femaleButtons.get(i).isSelected())
            {
                imgToAv.add(femaleSubjects.get(i));
                temToAv.add(femaleSubjectTems.get(i));
            }
        }
        Template avTem = new Template();
        Image[] imToAv = new Image[imgToAv.size()];
        Template[] tmToAv = new Template[temToAv.size()];
        // The average is rendered at imagePanel's current size. avTem is passed in empty and then
        // used as the average's template in the morph.
        average = Transformer.averageImages(imgToAv.toArray(imToAv), temToAv.toArray(tmToAv), avTem, imagePanel.getWidth(), imagePanel.getHeight(), this, true);
        imagePanel.setImage(average);
        repaint();
        try
        {
            // Pauses about 300 ms so the plain average stays visible before the morph starts.
            Thread.sleep(300);
        } catch (InterruptedException ie)
        {
        }

        //morph the average
        //apply the average template to the baby
        Template babyTem = new Template();
        // babyTem starts empty and is used afterwards as babyAverage's template, pairing the
        // result image with its shape.
        Image babyAverage = Transformer.transform(avTem, averageTemplate, babyTemplate, babyTem, average, pcaImage, babyImage, 1.0, this);

        //morph to it
        morph = null;
        System.out.println("Morphing in make average");
        morph = Transformer.morph(average, avTem, babyAverage, babyTem, 10, this);
        // The animation runs off the event thread, so the event thread is free again once
        // makeAverage returns.
        Thread animator = new Thread(this);
        animator.start();
    }
    Vector<Image> morph;

    /**
     * Waits for morph frames, shows each for about 100 ms (n frames take about n×100 ms), then
     * names tab 0 Baby!, re-enables Choose Dad and restores the cursor.
     */
    public void run()
    {
        while (morph == null)
        {
            try
            {
                Thread.sleep(300);
            } catch (InterruptedException e)
            {
            }
        }
        for (int i = 0; i < morph.size(); i++)
        {
            imagePanel.setImage(morph.get(i));
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
            }
        }
        jTabbedPane1.setTitleAt(0, "Baby!");
        jTabbedPane1.setEnabledAt(1, true);
        setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    }

    /**
     * Blocks on a MediaTracker until the image finishes loading or fails. It returns null only if
     * the wait is interrupted, so a failed load still returns the image object.
     */
    private Image loadImage(String name)
    {
        Image image = getImage(getDocumentBase(), name);
        System.out.println("Trying to force image load: " + name);
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(image, 0);
        try
        {
            mt.waitForID(0);
        } catch (InterruptedException e)
        {
            System.out.println("Failed to force image load: " + name);
            return null;
        }
        System.out.println("Managed to force image load");
        return image;
    }

    /**
     * Scales by the smaller of the two ratios to keep the aspect ratio. For example, a 400x500
     * image in a 160x120 box gives xscale 0.4 and yscale 0.24, so it becomes 96x120.
     */
    private ImageIcon getIcon(Image img, int w, int h, boolean selected)
    {
        //first scale the image to fit within the given size
        float xscale = (float) w / (float) img.getWidth(this);
        float yscale = (float) h / (float) img.getHeight(this);
        float scaleFactor = xscale > yscale ? yscale : xscale;
        int newW = (int) ((float) img.getWidth(this) * scaleFactor);
        int newH = (int) ((float) img.getHeight(this) * scaleFactor);
        Image im = img.getScaledInstance(newW, newH, Image.SCALE_DEFAULT);
        //force the image to construct
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(im, 0);
        try
        {
            mt.waitForID(0);
        } catch (InterruptedException e)
        {
            System.out.println("Failed to force image load");
            return null;
        }

        if (selected)
        {
            System.out.println("w = " + newW + ", h = " + newH);
            // The copy goes into an ARGB buffer so the border can be drawn without touching the
            // shared scaled image.
            BufferedImage bimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
            Graphics g = bimg.getGraphics();
            g.drawImage(im, 0, 0, this);
            g.setColor(java.awt.Color.red);
            // Three nested one-pixel rectangles, each inset by one more pixel, form a solid red
            // border three pixels wide along the icon's edge.
            g.drawRect(0, 0, newW - 1, newH - 1);
            g.drawRect(1, 1, newW - 3, newH - 3);
            g.drawRect(2, 2, newW - 5, newH - 5);
            im = bimg;
        }

        ImageIcon ii = new ImageIcon(im);
        return ii;
    }
}
