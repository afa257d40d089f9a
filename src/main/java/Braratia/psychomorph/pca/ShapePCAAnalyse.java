/*
 * Writes, for each batch template, its shape PCA parameters under the given ASM model as one
 * comma-separated line; the image itself is not used. finish flushes and closes the writer, so it
 * must follow the last process call.
 */
package Braratia.psychomorph.pca;

import Braratia.ASM;
import Braratia.Template;
import Braratia.psychomorph.Batchable;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Batch Shape PCA analyser
 */
public class ShapePCAAnalyse implements Batchable {
	ASM asm;
	PrintWriter pw;

	public ShapePCAAnalyse(ASM asm,
						   File outputFile) throws FileNotFoundException {
		this.asm = asm;
		pw = new PrintWriter(outputFile);
	}

	public boolean process(ImageZoomPanel izp, boolean single) {
		Template tem = izp.getTemplate();

		// The model's own template, normalisation mode and normalisation points are passed, so the
		// result depends only on the model and the input template.
		float[] shifts = tem.getPCAandNormParameters(asm.getPCA(),
				asm.getTemplate(), asm.getNormalisation(),
				asm.getNormalisationPoints());
		for (int i=0;i<shifts.length;i++)
			pw.print(shifts[i] + ", ");
		pw.print("\n");

		return true;
	}

	public void finish() {
		pw.flush();
		pw.close();
	}

	public String getName() {
		return "PCA Analyse Shape";
	}

	public boolean initialise(PsychoMorphForm psychomorph) {
		return true;
	}

	public boolean getReadTemplate() {
		return true;
	}

	public boolean getWriteTemplate() {
		return false;
	}

	public boolean getWriteImage() {
		return false;
	}
}
