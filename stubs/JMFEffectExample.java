import Braratia.haar.HaarReader;
import Braratia.haar.HaarTrackerEffect;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.media.Codec;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;

/**
 * Example host for the JMF plug-in Braratia.haar.HaarTrackerEffect, which nothing in the project
 * registers: builds a JMF Processor on a video file, puts the effect in the video track's codec
 * chain and plays the result in a window. Needs the project's classes and libraries on the class path.
 * usage: JMFEffectExample video.avi face.xml
 */
public class JMFEffectExample
{
	public static void main(String[] args) throws Exception
	{
		Processor p = Manager.createProcessor(new MediaLocator(new File(args[0]).toURI().toURL()));
		p.configure();
		waitForState(p, Processor.Configured);
		// no content descriptor: the processor renders its output
		p.setContentDescriptor(null);
		for (TrackControl tc : p.getTrackControls())
			if (tc.getFormat() instanceof VideoFormat)
				tc.setCodecChain(new Codec[] { new HaarTrackerEffect(p, new HaarReader(args[1], false)) });
		p.realize();
		waitForState(p, Processor.Realized);

		Frame frame = new Frame("HaarTrackerEffect: " + args[0]);
		frame.add(p.getVisualComponent());
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				p.close();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		p.start();
	}

	/** Waits until p has reached state; a processor that fails stops short of it, which ends the example. */
	static void waitForState(Processor p, int state) throws InterruptedException
	{
		for (int i = 0; p.getState() < state; i++)
		{
			if (i == 600)
				throw new IllegalStateException("The processor did not reach state " + state);
			Thread.sleep(50);
		}
	}
}
