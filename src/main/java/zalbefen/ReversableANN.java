/*
 * A stack of square tanh layers that can be run forward (multiply, add bias, tanh) and backward
 * (atanh, subtract bias, multiply by the matching matrix in invWeights). Training samples a random
 * batch. For each layer it records the input rows going forward and the pre-activation rows
 * reconstructed backward from the targets. It then fits each layer from those pairs using an
 * SVD-based inverse of the recorded inputs, and blends the fit into the weights and biases. The
 * three lists are parallel by layer index, and each invWeights entry is rebuilt whenever its
 * weight changes.
 */
package zalbefen;

import Braratia.BigMat;

import java.util.ArrayList;
import java.util.Random;

public class ReversableANN {
	public ArrayList<BigMat> weights;
	public ArrayList<BigMat> invWeights;
	public ArrayList<double[]> biases ;
	
	public ReversableANN(int layers, int length){
		weights = new ArrayList<BigMat>();
		invWeights = new ArrayList<BigMat>();
		biases = new ArrayList<double[]>();
		for(int i=0; i<layers;i++){
			double[] bias = new double[length];
			for(int k=0;k<bias.length;k++) bias[k] = Math.random();
			biases .add(bias );
			
			BigMat bm = new BigMat(length,length);
			for(int k=0;k<bias.length;k++){
				for(int j=0;j<bias.length;j++){
					bm.put(j, k, Math.random()-0);
				}
			}
			
			weights.add(bm);
			invWeights.add(bm.copy().invertSVD(1e-8).transposeCopy());
		}
		
	}
	
	public double activationFunc(double input){
		return Math.tanh(input);
	}
	
	public double invActivationFunc(double input){
		// Clamping keeps the log finite, because atanh diverges at ±1. For example, an input of 1
		// becomes 0.9999 and maps to 0.5*ln(19999), about 4.95.
		if(input >= 1) input = 0.9999;
		else if(input <= -1) input = -0.9999;
		return 0.5*Math.log((1+input)/(1-input));
	}
	
	public void activationFunc(double[] input){
		for(int i=0; i<input.length; i++){
			input[i] = activationFunc(input[i]);
		}
	}
	
	public void invActivationFunc(double[] input){
		for(int i=0; i<input.length; i++){
			input[i] = invActivationFunc(input[i]);
		}
	}
	
	public double[] forwardPass(double[] inputs){
		double[] vec = inputs;
		int k=0;
		for(BigMat bm : weights){
			// k walks biases in step with the weights list, so layer order must match.
			double[] bias = biases.get(k++);
			vec = bm.multiply(vec);
			for(int i=0;i<vec.length;i++) vec[i] += bias[i];
			activationFunc(vec);
		}
		return vec;
	}
	
	public double[] forwardPassTrain(double[] inputs, ArrayList<BigMat> forward, int iter){
		double[] vec = inputs;
		int k=0;
		for(BigMat bm : weights){
			BigMat ins= forward.get(k);
			for(int j=0;j<vec.length;j++){
				// Row iter of layer k's matrix receives that layer's input, which needs length+1
				// columns to hold the constant.
				ins.put(iter, j, vec[j]);
			}
			// constant column so the bias is fitted along with the weights
			ins.put(iter, vec.length, 1.0);
			double[] bias = biases.get(k++);
			vec = bm.multiply(vec);
			for(int i=0;i<vec.length;i++) vec[i] += bias[i];
			activationFunc(vec);
		}
		return vec;
	}
	
	public double[] backwardPass(double[] inputs){
		// The clone keeps the caller's array, often an entry of the training targets, from being
		// overwritten by the in-place atanh.
		double[] vec = (double[])inputs.clone();
		for(int k=biases.size()-1; k>=0; k--){
			BigMat bm = invWeights.get(k);
			double[] bias = biases.get(k);
			invActivationFunc(vec);
			for(int i=0;i<vec.length;i++) vec[i] -= bias[i];
			vec = bm.multiply(vec);
		}
		return vec;
	}
	
	public double[] backwardPassTrain(double[] inputs, ArrayList<BigMat> backward, int iter){
		double[] vec = (double[])inputs.clone();
		// Layers are undone from last to first, mirroring the forward order.
		for(int k=biases .size()-1; k>=0; k--){
			BigMat bm = invWeights.get(k);
			double[] bias = biases .get(k);
			invActivationFunc(vec);
			BigMat outs= backward.get(k);
			for(int j=0;j<vec.length;j++){
				// The recorded row is the pre-activation before the bias is removed, so it is the
				// value layer k should produce from its recorded input.
				outs.put(iter, j, vec[j]);
			}
			for(int i=0;i<vec.length;i++) vec[i] -= bias[i];
			vec = bm.multiply(vec);
		}
		return vec;
	}
	
	public double distanceSqrd(double[] x, double[] y){
		double dist = 0;
		for(int i=0;i<x.length;i++){
			double k = x[i] - y[i];
			dist += k*k;
		}
		return dist;
	}
	
	public double[] getClosest(double[] output, ArrayList<double[]> targets){
		// targets must be non-empty. On ties the earlier entry wins, and the stored array itself
		// is returned.
		double min = distanceSqrd(output, targets.get(0));
		double[] best = targets.get(0);
		for(int i=1;i<targets.size();i++){
			double d = distanceSqrd(output, targets.get(i));
			if(d < min){
				min = d;
				best = targets.get(i);
			}
		}
		return best;
	}
	
	/**
	 * When matched is true, a sample's target shares its index; otherwise the target nearest to
	 * the network output is used. Samples are drawn with replacement, and every input is assumed
	 * to have the first input's length.
	 */
	public void train(ArrayList<double[]> inputs, ArrayList<double[]> targets, int its, int batchSize, double learningRate, boolean matched){
		int length = inputs.get(0).length;
		Random rand = new Random();
		
		for(int i=0; i<its; i++){
			ArrayList<BigMat> forward = new ArrayList<BigMat>();
			ArrayList<BigMat> backward = new ArrayList<BigMat>();
			for(int k=0;k<weights.size();k++){
				forward.add(new BigMat(batchSize  ,length+1));
				backward.add(new BigMat(batchSize ,length));
			}
			double error = 0;
			double ferror = 0;
			double berror = 0;
			for(int j=0;j<batchSize;j++){
				int index = rand.nextInt(inputs.size());
				double[]input  = inputs .get(index );
				double[]output = forwardPassTrain(input, forward, j);
				double[]targetOutput;
				if(matched) targetOutput = targets.get(index );
				else targetOutput = getClosest(output, targets);
				double[]recovered = backwardPassTrain(targetOutput, backward, j);
				ferror += distanceSqrd(output, targetOutput);
				berror += distanceSqrd(input, recovered);
			}
			error = ferror + berror;
			System.out.println("Batch error["+i+"] = " + error);
			System.out.println("Batch forward error["+i+"] = " + ferror);
			System.out.println("Batch backward error["+i+"] = " + berror);
			for(int k=0;k<weights.size();k++){
				BigMat out = backward.get(k);
				BigMat in  = forward .get(k);
				BigMat inv = in.copy().invertSVD(1e-14).transposeCopy();
				// The row or column at index length of update pairs with the constant column, so
				// it supplies the bias term.
				BigMat update = out.multiply(inv);
				BigMat weight = weights .get(k);
				double[] bias = biases  .get(k);
				for(int x=0;x<length;x++){
					for(int y=0;y<length;y++){
						double v = weight.get(y, x);
						// This is an exponential blend. With learningRate 0.01, an old value of
						// 0.5 and an update of 1.5, it gives 0.99*0.5 + 0.01*1.5 = 0.51.
						v = (1-learningRate)*v + learningRate * update.get(y, x);
						weight.put(y, x, v);
					}
					bias[x] = (bias[x]*(1-learningRate)) + (learningRate * update.get(length, x));
				}
				// Refreshing the inverse keeps the next batch's backward passes consistent with
				// the new weights.
				BigMat invWeight = weight.copy().invertSVD(1e-14).transposeCopy();
				invWeights.set(k, invWeight );
			}
		}
	}
	
	public static void main(String[] args){
		ReversableANN ann = new ReversableANN(3, 10);
		Random rand = new Random();
		ArrayList<double[]> indata = new ArrayList<double[]>();
		ArrayList<double[]> outdata = new ArrayList<double[]>();
		for(int i=0; i<100; i++){
			double[] in = new double[10];
			double[] out = new double[10];
			for(int k=0;k<10;k++) in[k] = rand.nextDouble();
			// For k=0, pow gives 1 plus noise, which the next line clamps to 0.9999 when it
			// exceeds 1.
			for(int k=0;k<5;k++) out[k] = Math.pow(in[k], k) + 0.01*rand.nextGaussian();
			for(int k=5;k<10;k++) out[k] = in[k]*in[k-5] + 0.01*rand.nextGaussian();
			// Keeping targets inside tanh's range avoids the clamp in invActivationFunc during
			// training.
			for(int k=0;k<10;k++) if(out[k] > 1) out[k] = 0.9999; else if(out[k] < -1) out[k] = -0.9999;
			indata.add(in);
			outdata.add(out);
		}
		ann.train(indata, outdata, 10000, 11, 0.01, true);
		for(int i=0;i<100;i++){
			double[] data = indata.get(i);
			double[] od = outdata.get(i);
			double[] res = ann.forwardPass(data);
			for(int j=0;j<res.length;j++) System.out.print(od[j] + ", " + res[j] + "| ");
			System.out.println();
		}
	}
}
