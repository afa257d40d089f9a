package Braratia.haar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Effect;
import javax.media.Format;
import javax.media.Processor;
import javax.media.ResourceUnavailableException;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;
import javax.media.util.ImageToBuffer;

/**
 * Media plug-in effect. It runs the face cascade on each video frame and draws a red box around
 * the first face found.
 */
public class HaarTrackerEffect implements Effect {

	// Default variables
	VideoFormat inputFormat, outputFormat;
	Component component; Processor processor; FrameGrabbingControl fgc;
	int[] pix = null;
	
	// The face-finding module variables
	HaarCascade cascade;
	List<Face> facesFound = Collections.synchronizedList(
							new ArrayList<Face>());	
	HaarReader haar; 

	/**
	 * Constructor for the HaarTrackerEffect class. 
	 * @param p The media processor 
	 * @param haar The face haar data 
	 */
	public HaarTrackerEffect(Processor p, HaarReader haar) {
		this.inputFormat = null;
		this.outputFormat = null;
		this.processor = p;
		this.fgc = null;
		this.haar = haar;
	}

	public Object[] getControls() { return new Control[0]; } 

	public Object getControl(String controlType) {return null;}

	public String getName() {return "ColourTrackerEffect";} 

	// Nothing to open
	public void open() throws ResourceUnavailableException {}

	// Nothing to close
	public void close(){}

	// Nothing to reset
	public void reset(){} 
	
	/**
	 * Gets the supported input formats for the Media Processor
	 * @return The list of possible input formats
	 */
	public Format[] getSupportedInputFormats(){
		Format[] inputFormats = new Format[1];
		// Packed 24-bit RGB in byte arrays: 3 bytes per pixel, with red in the third byte, green
		// in the second and blue in the first, and rows stored bottom-up. The null size and -1
		// values leave size, data length, frame rate, line stride and byte order open.
		inputFormats[0] = new RGBFormat(null, 
				-1, Format.byteArray, 
				-1.0f, 24, 3, 2, 1, 3, -1, 1, -1);
		return inputFormats;
	}

	/**
	 * Gets the supported output formats from the input format
	 * @return The list of supported output formats for the given 
	 * input format 
	 */
	public Format[] getSupportedOutputFormats(Format input){
		// The input's size and the other values it settles are kept, as the frame leaves as it came.
		Format[] outputFormats = new Format[1];
		outputFormats[0] = new RGBFormat(null, 
				-1,Format.byteArray,
				-1.0f,24,3,2,1,3,-1,1,-1);
		if (input != null)
			outputFormats[0] = outputFormats[0].intersects(input);
		return outputFormats;
	}

	/**
	 * Sets the input format to a given input format 
	 * @return The processor's input format
	 */
	public Format setInputFormat(Format format){
		// Non-video formats are refused by returning null.
		if ( format instanceof VideoFormat){
			inputFormat=(VideoFormat)format; 
			return inputFormat;
		}
		return null;
	}

	/**
	 * Sets the output format to a given output format 
	 * @return The processor's output format
	 */
	public Format setOutputFormat(Format format){
		if ( format instanceof VideoFormat){
			outputFormat=(VideoFormat)format;
			return outputFormat;
		}
		return null;
	}

	/**
	 * Processes Media for processor, outlining the first face found
	 * @param input The input media buffer; output The output
	 * buffer
	 * @return int Always 0
	 */
	public int process(Buffer input, Buffer output){
		// A frame that cannot be converted to an image passes through unchanged. Otherwise the box
		// is drawn into the frame image itself, which is then turned back into a buffer.
		BufferToImage bti = new BufferToImage(inputFormat);
		Image inImg = bti.createImage(input);

		if (inImg != null) {			
			BufferedImg bimg = new BufferedImg(inImg);
			cascade = new HaarCascade(bimg); 

			double scalingFraction = 1.05;
		
			// Each frame gets a new cascade and a full search over scales 3.0 to 8.0.
			facesFound = cascade.doCascade(haar, 
					scalingFraction, .25, 3.0, 8.0,
					0, 0,
					bimg.getWidth(null), bimg.getHeight(null),
					true);	

			Graphics ig = inImg.getGraphics();
			ig.setColor(Color.red);
			
			if(facesFound.size() > 0){
				Face f = facesFound.get(0); 
				ig.drawRect(f.getXOffset(), f.getYOffset(),
	   					(int)(haar.getWidth() * f.getScale()),
	   					(int)(haar.getHeight() * f.getScale()));
			}	
			ig.dispose();
			
			ImageToBuffer itb = new ImageToBuffer();
			Buffer tmpOut = itb.createBuffer(inImg, 30.0f);
			// The header fields come from the input frame. The re-encoded buffer's format, data array,
			// offset and length are then set on the output explicitly.
			output.copy(input);
			output.setFormat(tmpOut.getFormat());
			output.setData(tmpOut.getData());
			output.setOffset(tmpOut.getOffset());
			output.setLength(tmpOut.getLength());
		}
		else {
			output.copy(input);
			output.setData(input.getData());
		}
		// 0 is the plug-in's processed-OK result.
		return 0;
	}
}
