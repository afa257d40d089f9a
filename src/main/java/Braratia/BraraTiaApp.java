/*
 * Guides a user through marking a face in a photo, then shows and saves transformed versions of
 * it. init loads an average template, a PCA model, the subject image and eight example images, and
 * scales the subject to fit a 480-pixel area. handleEvent drives everything through the stage
 * counter: at stage -1 the user drags a crop rectangle; Next crops the original and places default
 * eye and mouth landmarks; at stage 0 Next fits the subject template and moves to stage 6, where
 * choosing from the list runs a transform and Save uploads the shown image. The fields width,
 * height, subjectImage and zoom are shared state that the two resizing helpers read and the
 * handlers rewrite.
 */
package Braratia;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.geom.Point2D;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class BraraTiaApp extends java.applet.Applet {
    
    /**
     * Starts as a copy of the average template in init, is fitted to the subject's landmarks and
     * pixels at stage 0, and is then the input shape for every transform.
     */
    Template subjectTemplate;
    /**
     * Read from the URL in the averageTemplate parameter; it is also the reference passed to
     * fitPCA together with the average image.
     */
    Template averageTemplate;
    /**
     * Replaced each time a transform that is not yet cached is chosen, read from the URLs in the
     * parameters template<index>a and template<index>b.
     */
    Template leftTemplate;
    Template rightTemplate;
    
    /**
     * Back is disabled at stage -1, Next is relabelled Save at stage 6, and About toggles its own
     * label between About and Help.
     */
    Button go_button, back_button, about_button;
    
    /**
     * Item 0 is a placeholder, so the selected index minus one is the transform index; the list is
     * enabled only after the fit at stage 0.
     */
    Choice type;
    
    /**
     * One entry per transform, parsed from the parameter tscale<index>; any failure, including a
     * missing parameter, leaves 1.0.
     */
    double tscale[];
    
    /* state booleans */
    boolean inPoint = false;
    boolean leftPoint = true;
    boolean inContourPoint = false;
    boolean subjectPoint = false;
    /**
     * True while the text area shows the applet info; Back and Next both clear it, so the next
     * About press shows the info again.
     */
    boolean aboutDisplayed = false;
    
    int pointNum = -1;
    /**
     * -1 is cropping, 0 is landmark placement and 6 is transform and save; Next moves -1 to 0 and
     * 0 to 6, and Back from 6 returns to 0.
     */
    int stage = -1;
    int lineNum = -1, linePointNum = -1;
    
    java.awt.Panel buttons;
    java.awt.Panel infoArea;
    /**
     * The working image in display coordinates, reset from uncropped at each crop and whenever the
     * user goes back to stage -1.
     */
    java.awt.Image subjectImage;
    java.awt.Image averageImage;
    java.awt.Image zoomedImage1;
    java.awt.Image zoomedImage2;
    java.awt.Image zoomedImage3;
    /**
     * A full-size copy of the loaded subject image, kept unscaled so that crops are always cut
     * from the original pixels.
     */
    java.awt.Image uncropped;
    /**
     * The image currently shown, and the one Save uploads.
     */
    java.awt.Image displayImage;
    /**
     * Cache of transform results by index, valid only while the matching tfdone entry is true.
     */
    java.awt.Image newImage[];
    
    /**
     * Guide images shown beside the work area, chosen as examples[stage+1], so stage -1 shows the
     * first one and stage 6 the last.
     */
    java.awt.Image examples[];
    
    /**
     * The current size of subjectImage; zoomImage reads these as its source size, so they must be
     * updated after each replacement of subjectImage.
     */
    int width,height;
    
    int subjectWidth, subjectHeight;
    
    java.awt.Image img1, img2;
    
    boolean newContour = true;
    boolean checkFlag  = true;
    
    int currentContour = 0;
    
    Point2D.Float leftEye,rightEye,mouth;
    /**
     * cropStart and cropSize come from imageArea in display coordinates, and cropSize may be
     * negative when the drag goes up or left; the crop_ fields hold the same rectangle in
     * uncropped pixel coordinates.
     */
    Point2D.Float cropStart,cropSize;
    int crop_x,crop_y,crop_w,crop_h;
    
    java.awt.TextArea textArea;
    
    int size, count, tfcount;
    
    ImageArea imageArea;
    ImagePanel exampleImageArea;
    
    float xzoom,yzoom;
    /**
     * A positive zoom n means the display is the original enlarged n times, a negative -n means
     * shrunk by n, and 1 means unchanged; oldZoom keeps the value from when stage -1 was left.
     */
    int zoom,oldZoom;
    int width1,height1,width2,height2;
    String lts;
    String spec;
    
    /**
     * IDs used: 0 for the subject, 1 for the average image, 2 to 9 for the examples, and 2*index+1
     * and 2*index+2 for the two images of a transform.
     */
    java.awt.MediaTracker tracker;
    
    PCA pca;
    
    java.net.URL url;
    Transformer transformer;
    
    /**
     * Cleared on entering stage 6 and on returning to stage 0 or 5, so every transform is
     * recomputed after the landmarks are refitted.
     */
    boolean tfdone[];
    
    DataInputStream in;
    
    public void init() {
        // If the code base host ends with none of these four suffixes, init returns before
        // creating any template or component.
        if(!getCodeBase().getHost().endsWith(".university-one.example") &&
           !getCodeBase().getHost().endsWith(".university-one-alt.example") &&
           !getCodeBase().getHost().endsWith(".university-two.example") &&
           !getCodeBase().getHost().endsWith(".university-two-alt.example") )
            return;
        subjectTemplate = new Template();
        averageTemplate = new Template();
        boolean checkReadFlag = true;
        String temNameStr = "eve.txt";
        try{
            temNameStr = getParameter("averageTemplate");
            URL temUrl = new URL(getDocumentBase(),temNameStr);
            DataInputStream dis = new DataInputStream(temUrl.openStream());
            checkReadFlag = averageTemplate.read(dis);
            dis.close();
            // The subject template starts out identical to the average shape before any fitting.
            subjectTemplate.copy(averageTemplate);
            
            pca = new PCA();
            pca.readText(new URL(getDocumentBase(), getParameter("PCA")));
            
        } catch (MalformedURLException e) {
            System.out.println("MalformedURLException error" + temNameStr);
            return;
        } catch (IOException e) {System.out.println("IOException error reading template "); return;}
        
        // read returns false when the template text cannot be converted, and in that case the rest
        // of the setup is skipped.
        if(!checkReadFlag) {
            System.out.println("Error converting template ");
            return;
        }
        
        // tfcount is required: if the parameter is missing or is not a number, parseInt throws and
        // init ends with that exception.
        tfcount = Integer.parseInt(getParameter("tfcount"));
        
        newImage = new java.awt.Image[tfcount];
        
        tfdone = new boolean[tfcount];
        
        for(int i=0; i<tfcount; i++) {
            tfdone[i] = false;
        }
        
        transformer = new Transformer();
        
        
        
        setLayout(new java.awt.BorderLayout(15,15));
        
        java.awt.Panel userArea = new java.awt.Panel();
        
        infoArea = new java.awt.Panel();
        add("East",infoArea);
        infoArea.setLayout(new BorderLayout(15,15));
        
        userArea.setLayout(new BorderLayout(15,15));
        infoArea.add("North",userArea);
        
        buttons = new java.awt.Panel();
        userArea.add("North",buttons);
        buttons.setLayout(new BorderLayout(10,10));
        
        back_button   = new Button("Back");
        buttons.add("East",back_button);
        back_button.disable();
        
        go_button = new Button("Next");
        buttons.add("Center",go_button);
        
        about_button   = new Button("About");
        buttons.add("West",about_button);
        
        type = new java.awt.Choice();
        type.disable();
        
        tscale = new double[tfcount];
        
        // The placeholder goes first so that list positions 1..tfcount map to transform indexes
        // 0..tfcount-1.
        type.addItem("*Choose Transform*");
        for(int i=0; i<tfcount; i++) {
            type.addItem(getParameter(new String("tf"+i)));
            try{
                Double dbl = new Double(getParameter(new String("tscale"+i)));
                tscale[i] = dbl.doubleValue();
                System.out.println("tscale["+i+"] = " + tscale[i]);
            }catch(Exception e) {
                System.out.println(e);
                tscale[i] = 1.0;
            }
        }
        
        userArea.add("Center", type);
        
        textArea = new java.awt.TextArea(wrapText("Click and drag on the image to select a rectangle around the face, then click Next to zoom in.\n" +
                "If you don't need to zoom into a part of the image just click Next.",30),10,30);
        textArea.setEditable(false);
        textArea.setFont(new Font("Helevitica",Font.PLAIN,14));
        
        infoArea.add("South",textArea);
        
        exampleImageArea = new ImagePanel(300,300,createImage(300,300));
        infoArea.add("Center",exampleImageArea);
        
        tracker = new MediaTracker(this);
        // read subject image
        java.awt.Image image = getImage(getDocumentBase(), getParameter("subjectImage"));
        subjectImage = image;
        zoomedImage3 = image;
        zoomedImage2 = image;
        zoomedImage1 = image;
        uncropped = image;
        displayImage = image;
        tracker.addImage(subjectImage, 0);
        showStatus("Loading image: " + getParameter("subjectImage"));
        // An interrupted wait with no load error falls through to the check below, so the image is
        // still checked before use.
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            if(tracker.isErrorID(0)) {
                System.out.println("Error loading image " + getParameter("subjectImage") + " quitting");
                return;
            }
        }
        
        if(tracker.isErrorID(0)) {
            System.out.println("Error loading image " + getParameter("subjectImage") + " quitting");
            return;
        }
        
        // A same-size scaled instance gives a copy of the original that later shrinking or
        // enlarging of subjectImage cannot change.
        uncropped = subjectImage.getScaledInstance(subjectImage.getWidth(this),subjectImage.getHeight(this),Image.SCALE_DEFAULT);
        
        // read initial average image
        averageImage = getImage(getDocumentBase(), getParameter("averageImage"));
        tracker.addImage(averageImage, 1);
        showStatus("Loading image: " + getParameter("averageImage"));
        try {
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            if(tracker.isErrorID(1)) {
                showStatus("Error loading image " + getParameter("averageImage") + " quitting");
                return;
            }
        }
        
        width  = subjectImage.getWidth(this);
        height = subjectImage.getHeight(this);
        
        
        imageArea = new ImageArea(480,480,createImage(480,480));
        
        add("West", imageArea);
        
        System.out.println("width = " + width + ", height = " + height);
        
        // Shrink or zoom images to required size if necessary
        xzoom = width/480.0f;
        yzoom = height/480.0f;
        if(yzoom>1.0 || xzoom>1.0) {
            if(yzoom>xzoom)
                xzoom = yzoom;
            zoom = (int)Math.ceil(xzoom);
            System.out.println("Shrinking by : " + zoom);
            subjectImage = zoomImage(1,zoom);
            width  = subjectImage.getWidth(this);
            height = subjectImage.getHeight(this);
            zoom   = -zoom;
        } else if(yzoom<0.5 && xzoom<0.5) {
            if(yzoom>xzoom)
                xzoom = yzoom;
            xzoom = 1.0f/xzoom;
            zoom = (int)xzoom;
            System.out.println("Zooming by : " + zoom);
            subjectImage = zoomImage(zoom,1);
            width  = subjectImage.getWidth(this);
            height = subjectImage.getHeight(this);
        } else {
            zoom = 1;
        }
        
        // set up landmarks
        leftEye   = new Point2D.Float(3*width/8,height/2);
        rightEye  = new Point2D.Float(5*width/8,height/2);
        mouth     = new Point2D.Float(  width/2,3*height/4);
        
        // set up cropping area
        cropStart = new Point2D.Float(0,0);
        cropSize  = new Point2D.Float(width,height);
        
        crop_y = 0;
        crop_x = 0;
        crop_w = width;
        crop_h = height;
        
        // set default values
        imageArea.setCropStart(cropStart);
        imageArea.setCropSize(cropSize);
        imageArea.setImage(subjectImage);
        
        // read example images
        examples = new java.awt.Image[8];
        // Examples are read from the code base, not the document base, under tracker IDs 2 to 9.
        for(int i=0; i<8; i++) {
            int j = i+2;
            examples[i] = getImage(getCodeBase(),"example"+i+".jpg");
            tracker.addImage(examples[i],j);
            showStatus("Loading image: " + "example"+i+".jpg");
            System.out.println("Loading image:" + getCodeBase() + "example"+i+".jpg");
            try {
                tracker.waitForID(j);
            } catch (InterruptedException e) {
                if(tracker.isErrorID(j)) {
                    showStatus("Error loading image example" + j + ".jpg, quitting");
                    return;
                }
            }
        }
        
        exampleImageArea.setImage(examples[0]);
    }
    
    /**
     * Only asks the two image panels to repaint; the applet itself draws nothing.
     */
    public void paint(java.awt.Graphics g) {
        imageArea.repaint();
        exampleImageArea.repaint();
    }
    
    /**
     * Uses the old AWT event model: returning true marks the event as handled, and any event not
     * matched falls through to the superclass.
     */
    public boolean handleEvent(Event e) {
        
        if (e.target == back_button && e.id == Event.ACTION_EVENT) {
            // go back one step
            about_button.setLabel("About");
            aboutDisplayed = false;
            
            // Back from stage 6 skips straight to stage 0 and disables the transform list, because
            // Next at stage 0 had jumped to 6.
            if(stage==6) {
                stage = 0;
                type.disable();
            } else {
                --stage;
            }
            imageArea.setStage(stage);
            
            // Going back to cropping rebuilds subjectImage from the uncropped original with the
            // same rules as init. zoom is then set back to the value saved when Next left stage
            // -1, which came from the same computation on the same original size.
            if (stage == -1) {
                java.awt.Image image = uncropped.getScaledInstance(uncropped.getWidth(this),uncropped.getHeight(this),Image.SCALE_DEFAULT);
                zoomedImage3 = image;
                zoomedImage2 = image;
                zoomedImage1 = image;
                displayImage = image;
                subjectImage = image;
                width  = uncropped.getWidth(this);
                height = uncropped.getHeight(this);
                
                // Shrink or zoom images to required size if necessary
                xzoom = width/480.0f;
                yzoom = height/480.0f;
                System.out.println("size = " + width + ", " + height);
                System.out.println("zoom = " + xzoom + ", " + yzoom);
                if(yzoom>1.0 || xzoom>1.0) {
                    if(yzoom>xzoom)
                        xzoom = yzoom;
                    zoom = (int)Math.ceil(xzoom);
                    System.out.println("Shrinking by : " + zoom);
                    subjectImage = zoomImage(1,zoom);
                    width  = subjectImage.getWidth(this);
                    height = subjectImage.getHeight(this);
                    zoom   = -zoom;
                } else if(yzoom<0.5 && xzoom<0.5) {
                    if(yzoom>xzoom)
                        xzoom = yzoom;
                    xzoom = 1.0f/xzoom;
                    zoom = (int)xzoom;
                    System.out.println("Zooming by : " + zoom);
                    subjectImage = zoomImage(zoom,1);
                    width  = subjectImage.getWidth(this);
                    height = subjectImage.getHeight(this);
                } else {
                    zoom = 1;
                }
                imageArea.setImage(subjectImage);
                zoom = oldZoom;
                
                textArea.setText(wrapText("Click and drag on the image to select a rectangle around the face, then click Next to zoom in.\n" +
                        "If you don't need to zoom into a part of the image just click Next.",30));
                exampleImageArea.setImage(examples[0]);
                back_button.disable();
                type.disable();
            } else if (stage == 0) {
                textArea.setText(wrapText("Move the circles onto your eyes and the oval onto your mouth, then press Next.\nUse the example above as a guide.",30));
                go_button.setLabel("Next");
                // The landmarks may now change, so every cached transform is marked stale.
                for(int i=0; i<tfcount; i++) {
                    tfdone[i] = false;
                }
                imageArea.setImage(subjectImage);
                type.disable();
            } else if (stage == 1) {
                textArea.setText("Adjust the points by clicking and dragging, then press Next.");
                type.disable();
            } else if (stage == 2) {
                textArea.setText(wrapText("Adjust the points to fit your eye and eyebrow, then press Next.\nUse the example above as a guide.",30));
                type.disable();
            } else if (stage == 3) {
                textArea.setText(wrapText("Adjust the points to fit your other eye and eyebrow, then press Next\nUse the example above as a guide.",30));
                type.disable();
            } else if (stage == 4) {
                textArea.setText(wrapText("Adjust the points to best fit your mouth and nose, then press Next\nUse the example above as a guide.",30));
                go_button.setLabel("Next");
                type.disable();
            } else if (stage == 5) {
                for(int i=0; i<tfcount; i++) {
                    tfdone[i] = false;
                }
                imageArea.setImage(subjectImage);
                type.disable();
            }
            // The example index is stage+1, which is why stage -1 uses examples[0].
            exampleImageArea.setImage(examples[stage+1]);
            
            System.out.println("Stage = " + stage);
            
            repaint();
            
            return true;
            
        } else if (e.target == go_button && e.id == Event.ACTION_EVENT) {
            about_button.setLabel("About");
            aboutDisplayed = false;
            // Crop step: turns the rectangle dragged on the display into original pixels, then
            // cuts and rescales that part.
            if (stage == -1) {
                // Continue
                back_button.enable();
                stage = 0;
                imageArea.setStage(stage);
                // oldZoom saves the scale of the full-picture display so that a later Back can
                // restore it.
                oldZoom = zoom;
                // subjectImage is reset to a full-size copy here because zoomImageArea reads its
                // crop from subjectImage in original pixel coordinates.
                java.awt.Image image = uncropped.getScaledInstance(uncropped.getWidth(this),uncropped.getHeight(this),Image.SCALE_DEFAULT);
                subjectImage = image;
                zoomedImage3 = image;
                zoomedImage2 = image;
                zoomedImage1 = image;
                // xzoom becomes the display-to-original factor: a zoom of -3 gives 3, and a zoom
                // of 2 gives 0.5.
                if(zoom<0)
                    xzoom = -1*zoom;
                else
                    xzoom = 1.0f/zoom;
                cropSize  = imageArea.getCropSize();
                cropStart = imageArea.getCropStart();
                // A drag up or left gives a negative size, so the rectangle starts at start+size.
                // Example with factor 3: a start of (300,200) and a size of (-100,-50) give crop
                // (600,450) and a size of 300x150.
                if(cropSize.x<0) {
                    crop_x = (int)((cropStart.x+cropSize.x)*xzoom);
                    crop_w = Math.round(-xzoom*cropSize.x);
                } else {
                    crop_x = (int)(xzoom*cropStart.x);
                    crop_w = Math.round(xzoom*cropSize.x);
                }
                if(cropSize.y<0) {
                    crop_y = (int)(xzoom*(cropStart.y+cropSize.y));
                    crop_h = Math.round(-xzoom*cropSize.y);
                } else {
                    crop_y = (int)(xzoom*cropStart.y);
                    crop_h = Math.round(xzoom*cropSize.y);
                }
                xzoom = crop_w/480.0f;
                yzoom = crop_h/480.0f;
                System.out.println("cropSize = " + cropSize);
                System.out.println("cropStart = " + cropStart);
                System.out.println("crop = (" + crop_x + ", " + crop_y + "), (" + crop_w + ", " + crop_h + ")");
                System.out.println("zoom = " + xzoom + ", " + yzoom);
                // Unlike init, the threshold is 0.5. A crop at least 240 wide or tall goes to the
                // shrink branch, where ceil gives 1 for ratios up to 1.0, so it is copied at the
                // same size and zoom becomes -1. A crop under 240 both ways is enlarged. Example:
                // 100x120 gives ratios 0.21 and 0.25, zoom 4, 400x480.
                if(yzoom>=0.5 || xzoom>=0.5) {
                    if(yzoom>xzoom)
                        xzoom = yzoom;
                    zoom = (int)Math.ceil(xzoom);
                    System.out.println("Shrinking by : " + zoom);
                    subjectImage = zoomImageArea(crop_x,crop_y,crop_w,crop_h,1,zoom);
                    width  = subjectImage.getWidth(this);
                    height = subjectImage.getHeight(this);
                    zoom   = -zoom;
                } else if(yzoom<0.5 && xzoom<0.5) {
                    if(yzoom>xzoom)
                        xzoom = yzoom;
                    xzoom = 1.0f/xzoom;
                    zoom = (int)xzoom;
                    System.out.println("Zooming by : " + zoom);
                    subjectImage = zoomImageArea(crop_x,crop_y,crop_w,crop_h,zoom,1);
                    width  = subjectImage.getWidth(this);
                    height = subjectImage.getHeight(this);
                }
                
                // set up landmarks
                leftEye   = new Point2D.Float(3*width/8,height/2);
                imageArea.setLeftEye(leftEye);
                rightEye  = new Point2D.Float(5*width/8,height/2);
                imageArea.setRightEye(rightEye);
                mouth     = new Point2D.Float(  width/2,3*height/4);
                imageArea.setMouth(mouth);
                
                displayImage = subjectImage;
                imageArea.setImage(displayImage);
                
                textArea.setText(wrapText("Move the circles onto your eyes and the oval onto your mouth, then press Next.\nUse the example above as a guide.",30));
                
                exampleImageArea.setImage(examples[stage+1]);
            } else if (stage == 0) {
                // Continue
                back_button.disable();
                go_button.disable();
                about_button.disable();
                
                for(int i=0; i<tfcount; i++) {
                    tfdone[i] = false;
                }
                
                stage = 6;
                imageArea.setStage(stage);
                
                // Both images are turned into pixel arrays and converted to FloatImage, because
                // fitPCA works on pixel data and not on AWT images.
                FloatImage averageFloatImage = new FloatImage();
                FloatImage subjectFloatImage = new FloatImage();
                
                int w   = averageImage.getWidth(this);
                int h   = averageImage.getHeight(this);
                int pix[] = new int[w*h];
                PixelGrabber pg = new PixelGrabber(averageImage, 0, 0, w, h, pix, 0, w);
                try {
                    pg.grabPixels();
                } catch (InterruptedException ie) {System.out.println(ie); return false;}
                averageFloatImage.convertImage(pix, w, h);
                
                w   = subjectImage.getWidth(this);
                h   = subjectImage.getHeight(this);
                pix = new int[w*h];
                pg  = new PixelGrabber(subjectImage, 0, 0, w, h, pix, 0, w);
                try {
                    pg.grabPixels();
                } catch (InterruptedException ie) {System.out.println(ie); return false;}
                subjectFloatImage.convertImage(pix, w, h);
                
                // The fit has two steps in a fixed order: affineFit first places the subject
                // template from the three landmarks the user set, then fitPCA refines it against
                // the average image, average template and PCA model.
                subjectTemplate.affineFit(imageArea.getLeftEye(),imageArea.getRightEye(),imageArea.getMouth(), 0, 1, 96);
                subjectTemplate.fitPCA(averageFloatImage,subjectFloatImage,averageTemplate,pca, 0, 1, 96);
                textArea.setText("Click on the list to select a transform.");
                
                exampleImageArea.setImage(examples[stage+1]);
                
                type.enable();
                back_button.enable();
                go_button.setLabel("Save");
                go_button.enable();
                about_button.enable();
                type.enable();
                
                repaint();
            } else if (stage == 6) {
                // Upload the displayed image as a jpeg to the save URL
                BufferedReader br = null;
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    String extension = ".jpg";
                    
                    ImageToJpeg.writeJpeg(displayImage, bout, displayImage.getWidth(this), displayImage.getHeight(this));
                    bout.flush();
                    extension = ".jpg";
   
                    System.out.println("Created jpeg array");
                    
                    byte imageBytes[] = bout.toByteArray();
                    
                    ByteArrayInputStream bin = new ByteArrayInputStream(imageBytes);
                    
                    System.out.println("Attempting to save to " + getCodeBase().toString()+getParameter("saveURL"));
                    
                    ClientHttpRequest chr = new ClientHttpRequest(getCodeBase().toString()+getParameter("saveURL"));
                    
                    chr.setParameter("userfile", "test.jpg", bin);
                    
                    // the reply holds the page to show and its target frame
                    br = new BufferedReader(new InputStreamReader(chr.post()));
                    String page   = br.readLine();
                    String target = br.readLine();
                    br.close();
                    
                    System.out.println("page = " + page + ", target = " + target);
                    // On success the browser opens the returned page in the named frame; the
                    // applet's own state does not change.
                    if(page!=null && !page.equalsIgnoreCase("error") && target!=null) {
                        getAppletContext().showDocument(new URL(getCodeBase().toString()+page), target);
                    } else if(page!=null && page.equalsIgnoreCase("error") && target!=null) {
                        System.out.println("Error: " + target);
                        textArea.setText(wrapText("ERROR! Sorry, unable to save image, debug info: " + target,30));
                    } else {
                        System.out.println("Error in save, unknown cause, debug info: page = " + page + ", target = " + target);
                        textArea.setText(wrapText("ERROR! Sorry, unable to save image, debug info: page = " + page + ", target = " + target,30));
                    }
                } catch (IOException ex) {
                    System.out.println("Error sending image: " + ex);
                    textArea.setText(wrapText("ERROR! Sorry, unable to save image, please try again.",30));
                    if(br!=null) {
                        try { br.close(); } catch (IOException ce) {}
                    }
                }
                return true;
            }
        }  else if ((e.target == type) && e.id == Event.ACTION_EVENT) {
            Mask msk = null;
            textArea.setText(wrapText("Processing image, please wait...",30));
            displayImage = subjectImage;
            imageArea.setImage(displayImage);
            // The placeholder gives -1, which just shows the fitted subject image again.
            int index = type.getSelectedIndex() - 1;
            if (index < 0) {
                displayImage = subjectImage;
                imageArea.setImage(displayImage);
                return true;
            }
            if (!tfdone[index]) {
                
                displayImage = subjectImage;
                imageArea.setImage(displayImage);
                
                System.out.println("Painting original");
                try{
                    leftTemplate = new Template();
                    rightTemplate = new Template();
                    // Parameter names are built from the index, so transform 2 reads template2a,
                    // template2b, mask2, image2a and image2b.
                    lts = new String("template" + index + "a");
                    spec=getParameter(lts);
                    System.out.println(spec);
                    url = new URL(getDocumentBase(), spec);
                    in = new DataInputStream(url.openStream());
                    checkFlag = leftTemplate.read( in);
                    // A template that fails to convert ends the handling with false, and tfdone
                    // stays false, so choosing that transform again retries it.
                    if(!checkFlag){
                        System.out.println("Error converting template: " + index);
                        in.close();
                        return false;
                    }
                    in.close();
                    
                    lts = new String("template" + index + "b");
                    System.out.println(lts);
                    spec=getParameter(lts);
                    System.out.println(spec);
                    url = new URL(getDocumentBase(), spec);
                    in = new DataInputStream(url.openStream());
                    checkFlag = rightTemplate.read( in);
                    if(!checkFlag){
                        System.out.println("Error converting template: " + index);
                        in.close();
                        return false;
                    }
                    in.close();
                    
                    // Read the mask, might be null...
                    lts = new String("mask" + index);
                    System.out.println(lts);
                    spec=getParameter(lts);
                    System.out.println(spec);
                    // The mask is optional: with no mask parameter, msk stays null and the
                    // overload without a mask is used below.
                    if(spec!=null) {
                        url = new URL(getDocumentBase(), spec);
                        in = new DataInputStream(url.openStream());
                        InputStreamReader isr = new InputStreamReader(in);
                        msk = new Mask();
                        msk.read(isr);
                        isr.close();
                    }
                } catch (MalformedURLException ex){System.out.println(ex + " - reading template: " + index); return false;}
                catch (IOException ex)      {
                    System.out.println(ex + " - reading template: " + index);
                    try { if(in!=null) in.close(); } catch (IOException ce) {}
                    return false;
                }
                
                img1 = getImage(getDocumentBase(), getParameter(new String("image"+index+"a")));
                // The two images of transform index n are tracked under IDs 2n+1 and 2n+2, for
                // example 1 and 2 for index 0.
                tracker.addImage(img1, 1+2*index);
                showStatus("Processing image, Please wait");
                try {
                    tracker.waitForID(2*index+1);
                } catch (InterruptedException ex) {
                    if(tracker.isErrorID(2*index+1)) {
                        showStatus("Error loading image " + getParameter(new String("image"+index+"a")) + " quitting");
                        return false;
                    }
                }
                
                int j = 2*index+1;
                
                img2 = getImage(getDocumentBase(), getParameter(new String("image"+index+"b")));
                tracker.addImage(img2, 2*index+2);
                showStatus("Processing image, Please wait");
                try {
                    tracker.waitForID(2*index+2);
                } catch (InterruptedException ex) {
                    if(tracker.isErrorID(2*index+2)) {
                        showStatus("Error loading image " + getParameter(new String("image"+index+"b")) + " quitting");
                        return false;
                    }
                }
                
                System.out.println("Transforming ...");
                
                Template outTemplate = new Template();
                // The result is stored in both the cache and displayImage, so it is shown at once
                // and Save uploads it.
                if(msk==null)
                    displayImage = newImage[index] = Transformer.transform(subjectTemplate, leftTemplate, rightTemplate,
                    outTemplate, subjectImage, img1, img2,tscale[index],this,false);
                else
                    displayImage = newImage[index] = Transformer.transform(subjectTemplate, leftTemplate, rightTemplate,
                    outTemplate, subjectImage, img1, img2,tscale[index],this,msk,false);
                
                System.out.println("Transforming Complete");
                
                imageArea.setImage(displayImage);
                
                // Set only after the transform finishes, so a failed load above leaves the index
                // to be retried.
                tfdone[index] = true;
            } else {
                displayImage = newImage[index];
                imageArea.setImage(displayImage);
            }
            
            textArea.setText(wrapText("Select the transform you want to do from the list above.\n" +
                    "Click Save Image to output the displayed image to a new browser window for saving to your hard disk.",30));
            showStatus("Please select transform from list!");
            repaint();
            return true;
            
        } else if(e.target == about_button && e.id == Event.ACTION_EVENT) {
            // About works as a toggle: the second press puts back the instructions for the current
            // stage and restores the label.
            if(aboutDisplayed) {
                about_button.setLabel("About");
                if (stage == -1) {
                    textArea.setText(wrapText("Click and drag on the image to select a rectangle around the face, then click Next to zoom in.\n" +
                            "If you don't need to zoom into a part of the image just click Next.",30));
                } else if (stage == 0) {
                    textArea.setText(wrapText("Move the circles onto your eyes and the oval onto your mouth, then press Next.\nUse the example above as a guide.",30));
                } else if (stage == 1) {
                    textArea.setText(wrapText("Adjust the curve to fit your chin with the ends at the bottom of your ears, then press Next.\nUse the example above as a guide.",30));
                } else if (stage == 2) {
                    textArea.setText(wrapText("Adjust the points to fit your eye and eyebrow, then press Next.\nUse the example above as a guide.",30));
                } else if (stage == 3) {
                    textArea.setText(wrapText("Adjust the points to fit your other eye and eyebrow, then press Next\nUse the example above as a guide.",30));
                } else if (stage == 4) {
                    textArea.setText(wrapText("Adjust the points to best fit your mouth and nose, then press Next\nUse the example above as a guide.",30));
                } else if (stage == 5) {
                    textArea.setText(wrapText("Adjust the points so that they are correctly positioned on your face, then press Save to save the template.\nUse the example above as a guide.",30));
                }
                aboutDisplayed = false;
            } else {
                about_button.setLabel("Help");
                textArea.setText(wrapText(this.getAppletInfo(),30));
                aboutDisplayed = true;
            }
            
            return true;
        } 
        
        return super.handleEvent(e);
    }
    
    /**
     * Returns the fixed credit text that the About button shows in the text area.
     */
    public String getAppletInfo() {
        return("Delineation Applet\n" +
                "Copyright property of:\n" +
                "Alex Sample\n" +
                "Perception Laboratory\n" +
                "School of Psychology\n" + 
                "Example University\n" +
                "Email: imaging@university-one.example\n");
    }
    
    // breaks lines at the last space before rowwidth characters
    String wrapText(String text, int rowwidth) {
        // line_len counts the characters since the last newline. When it reaches rowwidth, the
        // scan steps back to the nearest space, turns it into a newline and restarts the count
        // after it. Example with rowwidth 10: in "aaaa bbbbbb cc", i=9 backs up to the space at 4,
        // and line_len becomes 5. Precondition: a space must lie at or before i, or j drops below
        // zero and the array access throws.
        int len = text.length();
        char[] textArray = text.toCharArray();
        int line_len= 0;
        for(int i=0; i<len; i++) {
            line_len++;
            if(textArray[i]=='\n') {
                line_len = 0;
            }
            if(line_len==rowwidth) {
                int j;
                for(j=i; textArray[j]!=' '; j--);
                textArray[j] = '\n';
                line_len = i-j;
            }
            
        }
        return new String(textArray);
    }
    
    /**
     * Cuts the w x h block at (x,y) from subjectImage and resamples it to (w*zoom/sub) x
     * (h*zoom/sub). Each sub-th source pixel is copied into a zoom x zoom block, and the bounds
     * tests clip overflow. Example: w=1000 with sub=3 gives new_w=333 but 334 samples, so the last
     * sample column is dropped. Returns null if the grab is interrupted.
     */
    Image zoomImageArea(int x, int y, int w, int h,int zoom, int sub)
    {
        java.awt.image.PixelGrabber pg;
        int pix1[] = new int[w*h];
        int new_w = w*zoom/sub;
        int new_h = h*zoom/sub;
        int i,j,s,t,u,v;
        
        
        pg = new java.awt.image.PixelGrabber(subjectImage,x,y,w,h, pix1,0,w);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.out.println("zoomImageArea grabPixels: " + e);
            return null;
        }
        
        
        int pix2[] = new int[new_w*new_h];
        for(j=0,v=0; j<h; j+=sub,v+=zoom) {
            for(i=0,u=0; i<w; i+=sub,u+=zoom) {
                for(t=0; t<zoom && (v+t)<new_h ; t++) {
                    for(s=0; s<zoom && (u+s)<new_w; s++) {
                        pix2[(u+s)+(v+t)*new_w] = pix1[i+j*w];
                    }
                }
            }
        }
        Image zoomedImage = createImage(new java.awt.image.MemoryImageSource
                (new_w, new_h, java.awt.image.ColorModel.getRGBdefault(), pix2, 0, new_w));
        return zoomedImage;
        
    }
    
    /**
     * Same resampling as zoomImageArea, but over the whole subjectImage, with its size taken from
     * the width and height fields. Example: 1200x900 with sub=3 gives 400x300, and 200x150 with
     * zoom=2 gives 400x300, each pixel becoming a 2x2 block.
     */
    Image zoomImage(int zoom, int sub)
    {
        java.awt.image.PixelGrabber pg;
        int w = width*zoom/sub;
        int h = height*zoom/sub;
        // The fields must match subjectImage's real size, since the grab reads exactly width x
        // height pixels into this array.
        int pix1[] = new int[width*height];
        int i,j,s,t,x,y;
        
        pg = new java.awt.image.PixelGrabber(subjectImage,0,0,width,height, pix1,0,width);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.out.println("zoomImage grabPixels: " + e);
            return null;
        }
        
        
        int pix2[] = new int[w*h];
        for(j=0,y=0; j<height; j+=sub,y+=zoom) {
            for(i=0,x=0; i<width; i+=sub,x+=zoom) {
                for(t=0; t<zoom && (y+t)<h ; t++) {
                    for(s=0; s<zoom && (x+s)<w; s++) {
                        pix2[(x+s)+(y+t)*w] = pix1[i+j*width];
                    }
                }
            }
        }
        Image zoomedImage = createImage(new java.awt.image.MemoryImageSource
                (w, h, java.awt.image.ColorModel.getRGBdefault(), pix2, 0, w));
        return zoomedImage;
    }
}
