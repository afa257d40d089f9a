/*
 * Parses a cascade XML file into a list of stages, each a list of trees holding one feature
 * apiece. The constructor either parses the path directly or first runs stripComments over a local
 * file. It then reads the window size from the first "size" element and adds one HaarStage for
 * each "_" child of the first "stages" element. calcHidRects and flipHorizontal both walk every
 * tree of every stage and hand the scale or window width to its Feature.
 */
package Braratia.haar;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HaarReader extends ArrayList<HaarStage>  {
	
	// An int to use as a serial version ID for serialization 
	public static final long serialVersionUID = 109077127L;
	
	/**
	 * Window size taken from the first two tokens of the "size" text; both stay 0 if parsing fails
	 * before that point.
	 */
	private int width;
	private int height;
	/**
	 * Set only by calcHidRects and 0 until it is called.
	 */
	private int hidWidth;
	private int hidHeight;
	 
	public HaarReader(String file, boolean url) {	
		// Declared outside the loops so the catch block can report the stage, stage-child and tree
		// indices reached when parsing stopped.
		int i = 0;
		int k = 0;
		int j = 0;
		
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Keep the parser from resolving external entities and DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc;
			if (url) {
				doc = docBuilder.parse (file);
			} else {
				// The stripped text has all whitespace collapsed to single spaces, and getBytes
				// encodes it with the platform default charset.
				String data = stripComments(file);
				ByteArrayInputStream bias = new ByteArrayInputStream(data.getBytes());
				doc = docBuilder.parse(bias);
			}
		
			NodeList sizes = doc.getElementsByTagName("size");
			String sizeStr = sizes.item(0).getTextContent();
			
			StringTokenizer st = new StringTokenizer(sizeStr);
			width = Integer.parseInt(st.nextToken());
			height = Integer.parseInt(st.nextToken());
			
			// Only direct children are visited, so whitespace text nodes between elements fail the
			// "_" name test and are skipped.
			NodeList stages = doc.getElementsByTagName("stages").item(0).getChildNodes();
			
			for (i = 0; i < stages.getLength(); i++) {
				Node node = stages.item(i);
				if (node.getNodeName().equalsIgnoreCase("_")) {
					// The stage is added before its children are read, so a failure partway leaves
					// a partly filled stage in the list. Its threshold stays 0 unless a
					// "stage_threshold" child is found.
					HaarStage s = new HaarStage(0.0);
					add(s);
					NodeList stageDataList = node.getChildNodes();
					
					double stage_threshold = 0.0;
					ArrayList<Tree> trees = new ArrayList<Tree>();
					
					for (j = 0; j < stageDataList.getLength(); j++) {
						Node item = stageDataList.item(j);
						if (item.getNodeName().equalsIgnoreCase("stage_threshold")) {
							stage_threshold = Double.parseDouble(item.getTextContent());
							s.setThreshold(stage_threshold);
						} else if (item.getNodeName().equalsIgnoreCase("trees")) {
							// These searches cover all descendants in document order, and the k-th
							// match of each list is paired into one tree. Every tree therefore
							// needs exactly one of each tag, because the arrays are sized by the
							// threshold count alone.
							NodeList thresholdNodes = ((Element)item).getElementsByTagName("threshold");
							NodeList leftValNodes = ((Element)item).getElementsByTagName("left_val");
							NodeList rightValNodes = ((Element)item).getElementsByTagName("right_val");
							NodeList featureNodes = ((Element)item).getElementsByTagName("feature");
							
							double thresholds[] = new double[thresholdNodes.getLength()];
							double leftVals[] = new double[thresholdNodes.getLength()];
							double rightVals[] = new double[thresholdNodes.getLength()];
							int tilted[] = new int[thresholdNodes.getLength()];
							ArrayList <Rect> rectArray[] = new ArrayList[thresholdNodes.getLength()];
							
							for (k = 0; k < thresholds.length; k++) {
								thresholds[k] = Double.parseDouble(thresholdNodes.item(k).getTextContent());
								leftVals[k] = Double.parseDouble(leftValNodes.item(k).getTextContent());
								rightVals[k] = Double.parseDouble(rightValNodes.item(k).getTextContent());
								
								NodeList tiltedList = ((Element)featureNodes.item(k)).getElementsByTagName("tilted");								
								tilted[k] = Integer.parseInt(tiltedList.item(0).getTextContent());
								
								// Reads the "_" entries of the feature's first "rects" element,
								// each with five tokens x y w h weight; for example "3 7 14 4 -1."
								// yields Rect(3, 7, 14, 4, -1.0).
								NodeList rectList = ((Element)((Element)featureNodes.item(k)).getElementsByTagName("rects").item(0)).getElementsByTagName("_");
								ArrayList <Rect> rects = new ArrayList<Rect>();
								
								for (int rectIdx = 0; rectIdx < rectList.getLength(); rectIdx++) {
									String rectStr = rectList.item(rectIdx).getTextContent();
									StringTokenizer strtok = new StringTokenizer(rectStr);
									
									int x = Integer.parseInt(strtok.nextToken());
									int y = Integer.parseInt(strtok.nextToken());
									int w = Integer.parseInt(strtok.nextToken());
									int h = Integer.parseInt(strtok.nextToken());
									double weight = Double.parseDouble(strtok.nextToken());
									
									Rect r = new Rect (x, y, w, h, weight);
									rects.add(r);
								}
								
								rectArray[k] = rects;
								// Any nonzero "tilted" value marks the feature as tilted.
								Feature f = new Feature(rectArray[k], tilted[k] != 0);								
								Tree t = new Tree(f, thresholds[k], leftVals[k], rightVals[k]);								
								s.add(t);
							}
							
						}
					}
					
				}
			
			}

		} catch (Exception e) {
			// Any exception ends parsing, and the list keeps the stages already added.
			e.printStackTrace();
			System.out.println(e + "\ni = " + i + ", j = " + j + ", k = " + k);
		}	
	}
	 
	/**
	 * The file is split on whitespace and rejoined with single spaces. A token starting with
	 * "<!--" turns skipping on unless it also ends with "-->", and one ending with "-->" turns it
	 * off. Both marker tokens are dropped.
	 */
	public String stripComments(String fileName) throws FileNotFoundException {
        FileReader fis = new FileReader(fileName);
        BufferedReader br = new BufferedReader(fis);
        Scanner sc = new Scanner(br);
		StringBuffer sb = new StringBuffer();
		boolean skip = false;

		while (sc.hasNext()) {
			String s = sc.next();
            // For tokens "<!--", "a", "-->", all three are dropped. A single token "<!--a-->" is
            // dropped too, and skipping stays off after it.
            if (s.startsWith("<!--")) {
            	skip = !s.endsWith("-->");
            	continue;
            } else if (s.endsWith("-->")) {
            	skip = false;
            	continue;
            }
            if (!skip) {
			    sb.append(s);
			    sb.append(" ");
            }
		}

		sc.close();
		return sb.toString();
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getHidWidth() {
		return hidWidth;
	}
	
	public int getHidHeight() {
		return hidHeight;
	}

	public void calcHidRects(double scale) {
		// Cast truncates, so scale 1.25 with width 19 gives 23 from 23.75.
		hidWidth = (int)(scale * width);
		hidHeight = (int)(scale * height);
		
		for (int i = 0; i < this.size(); i++) {
			HaarStage stage = get(i);
			for (int j = 0; j < stage.size(); j++) {
				Tree tree = stage.get(j);
				Feature feature = tree.getFeature();
				feature.calcHidRects(scale);
			}
		}
	}

	/**
	 * Passes the window width so each Feature can mirror its rectangles within the window.
	 */
	public void flipHorizontal() {
		for (int i = 0; i < this.size(); i++) {
			HaarStage stage = get(i);
			for (int j = 0; j < stage.size(); j++) {
				Tree tree = stage.get(j);
				Feature feature = tree.getFeature();
				feature.flipHorizontal(width);
			}
		}
	}
	
	 /**
   	 * This main function reads the haar data file provided as the
   	 * first command line argument.
   	 * @param args Command-line arguments; only the first, which should
   	 * be the input haar file, is used
   	 */
	 public static void main(String[] args) {
		 // The reader is built and discarded, so this only shows parse errors; args[0] must be
		 // present.
		 new HaarReader(args[0], false);
	 }
}
