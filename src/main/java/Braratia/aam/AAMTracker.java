/*
 * Runs an active appearance model tracker over a video stream played through a JMF Processor, with
 * the class serving both as the display window and as the effect plug-in placed in the video
 * track. open() drives the processor through configure and prefetch, blocking in waitForState
 * until controllerUpdate reports each transition or a resource failure through the shared waitSync
 * monitor and stateTransitionOK flag. Each decoded frame then reaches process(), which fits the
 * model starting from the template of the previous frame, draws the fitted template onto the
 * frame, saves it as a numbered .tem file, and hands the annotated image back for display.
 */
package Braratia.aam;

import Braratia.ASM;
import Braratia.Mask;
import Braratia.PCI;
import Braratia.Template;
import Braratia.mask.MaskInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Codec;
import javax.media.ConfigureCompleteEvent;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Effect;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.ResourceUnavailableException;
import javax.media.UnsupportedPlugInException;
import javax.media.control.TrackControl;
import javax.media.format.H261Format;
import javax.media.format.H263Format;
import javax.media.format.JPEGFormat;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.util.BufferToImage;
import javax.media.util.ImageToBuffer;

public class AAMTracker extends Frame implements ControllerListener, Effect {
    /**
     * Multiscale model fitted to every frame, built in the constructor from the mask, shape model
     * and appearance model, with the further arguments 3 and 0 passed as given.
     */
    MultiscaleAAM mAAM;
    Processor p;
    /**
     * Monitor that waitForState waits on and controllerUpdate notifies; stateTransitionOK is only
     * read and written while holding it.
     */
    Object waitSync = new Object();
    /**
     * Set false when the processor reports ResourceUnavailableEvent, which ends a pending wait in
     * waitForState with failure; the completion events set it back to true.
     */
    boolean stateTransitionOK = true;
    VideoFormat inputFormat;
    VideoFormat outputFormat;
    /**
     * Current shape estimate; each fit in process replaces it, so every frame starts from the
     * result of the one before.
     */
    Template template;
    /**
     * Frame index used in output file names; advanced once per process call, including frames that
     * could not be turned into an image.
     */
    int counter = 0;
    String fileRoot;

    Component cc, vc;

    /**
     * The media is opened inside the constructor, after the frame is sized and shown, so the
     * window exists before the processor's visual component is added to it.
     */
    public AAMTracker(Template template, MaskInterface mask, ASM asm, PCI pci, String fileRoot, String url) {
        mAAM = new MultiscaleAAM(mask, asm, pci, 3, 0);

        MediaLocator ml;

        this.template = template;
        this.fileRoot = fileRoot;

        if ((ml = new MediaLocator(url)) == null) {
            System.err.println("Cannot build media locator from: " + url);
        }

        setSize(720,576);
        setVisible(true);
        open(ml);
    }

    /**
     * Arguments: appearance model file, shape model file, mask file, starting template, media
     * source, output file prefix, and, only when exactly eight are given, a neutral image and its
     * template whose shape and appearance replace the model means.
     */
    public static void main(String[] args) {
        try {
            PCI pci = new PCI();
            pci.read(args[0], 10);

            ASM asm = new ASM();
            asm.read(args[1], 0.95);

            Mask mask = new Mask();
            mask.read(new File(args[2]));

            Template template = new Template();
            template.read(args[3]);

            String url;
            // A source beginning with vfw is passed on as a capture-device locator; anything else
            // is taken as a path relative to the working directory and turned into a file URL.
            if (args[4].startsWith("vfw"))
                url = args[4];
            else
                url = "file:///" + System.getProperty("user.dir") + System.getProperty("file.separator") + args[4];

            if (args.length == 8) {
                // The neutral appearance was given
                BufferedImage neutralImg = ImageIO.read(new File(args[6]));

                Template neutralTemplate = new Template();
                neutralTemplate.read(args[7]);

                asm.replaceMean(neutralTemplate, false);
                pci.replaceMean(neutralImg, neutralTemplate, false);
            }

            AAMTracker track = new AAMTracker(template, mask, asm, pci, args[5], url);
        } catch (Exception e) { System.out.println(e); }
    }



    /**
     * Blocks until the processor reaches the requested state or a resource failure clears
     * stateTransitionOK, then returns the flag; the loop re-checks the state after every wake-up
     * because notifyAll also fires for transitions to other states. An exception from wait,
     * including interruption, ends the wait silently.
     */
    boolean waitForState(int state) {
        synchronized(waitSync) {
            try {
                while(p.getState() != state && stateTransitionOK)
                    waitSync.wait();
            } catch(Exception e) {}
        }
        return stateTransitionOK;
    }

    /**
     * Runs on the processor's event thread: completion events wake waitForState with success, a
     * resource failure wakes it with failure, and end of media closes the processor.
     */
    public void controllerUpdate(ControllerEvent evt) {
        if(evt instanceof ConfigureCompleteEvent ||
           evt instanceof RealizeCompleteEvent ||
           evt instanceof PrefetchCompleteEvent) {
            synchronized (waitSync) {
                stateTransitionOK = true;
                waitSync.notifyAll();
            }
        } else if (evt instanceof ResourceUnavailableEvent) {
            synchronized (waitSync) {
                stateTransitionOK = false;
                waitSync.notifyAll();
            }
        } else if (evt instanceof EndOfMediaEvent) {
            p.close();
        }
    }

    /**
     * Returns false at the first failing step after printing a reason; a track that rejects the
     * effect chain is only reported, and playback then continues without tracking.
     */
    public boolean open(MediaLocator ml) {
        try {
                p = Manager.createProcessor(ml);
        } catch (Exception e) {
            System.err.println("Failed to create a processor from the given url: " + e);
            return false;
        }

        p.addControllerListener(this);

        p.configure();
        if (!waitForState(Processor.Configured)) {
            System.err.println("Failed to configure the processor.");
            return false;
        }

        // A null content descriptor makes the processor render its output instead of producing a
        // data stream, which is what gives it a visual component.
        p.setContentDescriptor(null);

        TrackControl tc[] = p.getTrackControls();

        if (tc == null) {
            System.err.println("Failed to obtain track controls from the processor.");
            return false;
        }

        TrackControl videoTrack = null;

        // Only the first video track found gets the effect; later video tracks and all other
        // tracks pass through untouched.
        for (int i = 0; i < tc.length; i++) {
            if (tc[i].getFormat() instanceof VideoFormat) {
                videoTrack = tc[i];
                break;
            }
        }

        if (videoTrack == null) {
            System.err.println("The input media does not contain a video track.");
            return false;
        }

        System.err.println("Video format: " + videoTrack.getFormat());

        try {
            // Installing this object as the only codec in the chain is what routes each decoded
            // video frame through process.
            Codec codec[] = { this };
            videoTrack.setCodecChain(codec);
        } catch (UnsupportedPlugInException e) {
            System.err.println("The processor does not support effects.");
        }

        // Prefetching also realizes a processor that is not yet realized, so the processor is
        // already realized when realize is called below.
        p.prefetch();
        if (!waitForState(Controller.Prefetched)) {
            System.err.println("Failed to realize the processor.");
            return false;
        }

        p.realize();

        setLayout(new BorderLayout());

        if ((vc = p.getVisualComponent()) != null)
            add("Center", vc);
        // JMF's control panel calls Component.getPeer, which Java 9 and later lack: it is then left out.
        if ((cc = p.getControlPanelComponent()) != null)
            try { add("South", cc); } catch (NoSuchMethodError e) { remove(cc); }

        // The preferred size is only printed; the video component is forced to the same 720 by 576
        // size as the window.
        Dimension dim = vc.getPreferredSize();
        System.out.println("Prefered dimensions = " + dim);
        vc.setSize(720, 576);

        p.start();
        setVisible(true);

        validate();

        // Closing the window closes the processor but does not dispose the frame or exit the
        // program.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) { p.close(); }
        });

        return true;
    }



    /**
     * Five format objects with no fields set, so each matches any format of its encoding; the
     * output list ignores its input and offers the same five.
     */
    public Format[] getSupportedInputFormats() {
        Format[] formats = new Format[5];
        formats[0] = new H261Format();
        formats[1] = new H263Format();
        formats[2] = new JPEGFormat();
        formats[3] = new RGBFormat();
        formats[4] = new YUVFormat();

        return formats;
    }

    public Format[] getSupportedOutputFormats(Format input) {
        Format[] formats = new Format[5];
        formats[0] = new H261Format();
        formats[1] = new H263Format();
        formats[2] = new JPEGFormat();
        formats[3] = new RGBFormat();
        formats[4] = new YUVFormat();

        return formats;
    }

    /**
     * The output format follows the input format, so frames leave in the encoding they arrived in
     * unless setOutputFormat changes it afterwards; non-video formats are refused with null.
     */
    public Format setInputFormat(Format format) {
        if (format instanceof VideoFormat) {
            inputFormat = (VideoFormat)format;
            outputFormat = (VideoFormat)format;
            return inputFormat;
        }
        return null;
    }

    public Format setOutputFormat(Format format) {
        if (format instanceof VideoFormat) {
            outputFormat = (VideoFormat)format;
            return outputFormat;
        }
        return null;
    }

    /**
     * Converters between JMF buffers and AWT images; itb is shared across all frames.
     */
    ImageToBuffer itb = new ImageToBuffer();
    Graphics ig = null;
    Image inImg = null;
    BufferToImage bti = null;

    public int process(Buffer input, Buffer output) {
        PrintStream ps;
        Buffer tmpOut;

        // Created on the first frame, after setInputFormat has supplied inputFormat, and kept for
        // all later frames with that same format.
        if (bti == null)
            bti = new BufferToImage(inputFormat);

        inImg = bti.createImage(input);

        if (inImg != null) {
            // The fit starts from the template found on the previous frame, or the one given at
            // start-up, and its result replaces it.
            template = mAAM.fitAAM(inImg, template, 5, 1, -1);

            ig = inImg.getGraphics();
            template.draw(ig,0,0);

            try {
                // One template file per frame, named prefix plus frame index, so prefix out_ and
                // frame 12 give out_12.tem; a write failure ends the whole program.
                ps = new PrintStream(fileRoot + counter + ".tem", "US-ASCII");
                template.write(ps);
                ps.flush();
                ps.close();
            } catch (Exception e) {
                System.out.println(e);
                System.exit(0);
            }

             // The annotated image is turned back into a buffer tagged with a frame rate of 30 and
             // copied into the output.
             tmpOut = itb.createBuffer(inImg, 30f);

             output.copy(tmpOut);
        } else {
            // Frames that cannot be converted to an image pass on unchanged, with no fit and no
            // template file.
            output.copy(input);
            output.setData(input.getData());
        }
        inImg = null;

        counter++;
        return BUFFER_PROCESSED_OK;
    }

    public Object[] getControls() {
        return new Control[0];
    }

    public Object getControl(String controlType) {
        return null;
    }

     public String getName() {
        return "AAMTrackerEffect";
    }

    public void open() throws ResourceUnavailableException {}

    public void close() {}

    public void reset() {}
}
