/*
 * Provides an interactive AWT window for trying Gaussian mixture fitting. Each left click adds a
 * 2-D sample. Once more than five samples exist, every click refits a GMM with about √n clusters
 * over many EM runs and keeps the run that scores highest under prob_sample_given_GMM. paint
 * colours each sample by its per-cluster weights from the kept run and draws each cluster's mean
 * as a cross with an outline scaled by its weight.
 */
package Braratia;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

public class EMtest extends Frame implements MouseListener,
        WindowListener{

    GMM gmm;
    Vector samples;
    /**
     * Holds the per-sample weight arrays returned by the last kept EM run. While it is null, paint
     * draws every sample in black.
     */
    Vector sampW;

    public EMtest(int w, int h) {
        gmm = new GMM(1);
        samples = new Vector();
        setSize(w, h);
        this.setVisible(true);
        addMouseListener(this);
        addWindowListener(this);
    }

    public EMtest(int w, int h, int count) {
        gmm = new GMM(count);
        samples = new Vector();
        setSize(w, h);
        this.show();
        addMouseListener(this);
        addWindowListener(this);
    }

    public void setClusters(int count) {
        gmm = new GMM(count);
    }

    @Override
    public void paint(Graphics g) {
        g.clearRect(0, 0, getWidth(), getHeight());
        int[] rd = {255, 0, 0};
        int[] gn = {0, 255, 0};
        int[] bl = {0, 0, 255};
        for (int i = 0; i < samples.size(); i++) {
            if (sampW != null) {
                double[] weights = (double[]) sampW.elementAt(i);
                double red = 0;
                double green = 0;
                double blue = 0;
                // Mixes red, green and blue by cluster index modulo 3, weighted by membership;
                // weights {0.5, 0.5} give (127, 127, 0).
                for (int j = 0; j < gmm.getCount(); j++) {
                    red += weights[j] * rd[j % 3];
                    green += weights[j] * gn[j % 3];
                    blue += weights[j] * bl[j % 3];
                }
                g.setColor(new Color((int) red, (int) green, (int) blue));
            } else {
                g.setColor(Color.black);
            }
            double p[] = (double[]) samples.elementAt(i);
            g.fillRect((int) p[0] - 2, (int) p[1] - 2, 4, 4);
        }
        double max = 0;
        // Finds the largest cluster weight so that the heaviest cluster is drawn at full colour.
        if (gmm.getCount()>0) max = gmm.getWeight(0);
        for (int i=1;i< gmm.getCount();i++)
        {
            double w = gmm.getWeight(i);
            if ( w > max) max = w;
        }
        for (int i = 0; i < gmm.getCount(); i++) {
            Gaussian gauss = gmm.getCluster(i);
            if (gauss != null) {
                double w = gmm.getWeight(i);
                w /= max; // Faint colour
                // Blends the cluster colour toward white by its relative weight; cluster 0 at half
                // the maximum weight gets (255, 127, 127).
                g.setColor(new Color((int)(w*rd[i%3]+(1-w)*255),(int)(w*gn[i%3]+(1-w)*255),(int)(w*bl[i%3]+(1-w)*255)));
                double mean[] = gauss.getMean();
                g.drawLine((int) mean[0] - 5, (int) mean[1], (int) mean[0] + 5, (int) mean[1]);
                g.drawLine((int) mean[0], (int) mean[1] - 5, (int) mean[0], (int) mean[1] + 5);
                double diag[] = gauss.getDiag();
                // This loop runs only for k = 2, so the outline radii are twice the square roots
                // of the getDiag values.
                for (int k = 2; k < 3; k++) {
                    drawCurvedOval(g, gauss.get(0, 0), gauss.get(1, 0), gauss.get(0, 1), gauss.get(1, 1),
                            k * Math.sqrt(diag[0]), k * Math.sqrt(diag[1]), mean[0],
                            mean[1]);
                }
            }
        }
    }

    public void drawCurvedOval(Graphics g, double x1, double y1,
            double x2, double y2,
            double r1, double r2,
            double kmx, double kmy) {
        // Traces a parametric ellipse centred at (kmx, kmy) along the axes (x1, y1)·r1 and (x2,
        // y2)·r2. It starts at angle 0 and steps by 0.1 radians until 6.3, just past 2π, so the 63
        // segments close the curve.
        int fx = (int) (kmx + r1 * x1);
        int fy = (int) (kmy + r1 * y1);
        for (double th = 0.1; th < 6.4; th += 0.1) {
            double w1 = Math.cos(th);
            double w2 = Math.sin(th);
            int tx = (int) (kmx + r1 * x1 * w1 + r2 * x2 * w2);
            int ty = (int) (kmy + r1 * y1 * w1 + r2 * y2 * w2);
            g.drawLine(fx, fy, tx, ty);
            fx = tx;
            fy = ty;
        }
    }

    public void mouseClicked(MouseEvent me){
        if (me.getButton()==1){
            double p[] = new double[2];
            p[0]= (double)me.getX();
            p[1] = (double)me.getY();
            samples.add(p);
        }
        // The refit runs on every click past five samples, including non-left clicks that add no
        // point. Six samples give (int)√6 = 2 clusters, and nine give 3.
        if (samples.size() > 5) {
            gmm = new GMM((int)Math.sqrt(samples.size()));
            sampW = gmm.EM(samples);
            double maxProb = gmm.prob_sample_given_GMM(samples);
            // Fits 1000 further models with the same cluster count and keeps the weights and model
            // from whichever gives the highest prob_sample_given_GMM score.
            for (int i = 0; i < 1000; i++) {
                GMM tmpGmm = new GMM(gmm.getCount());
                Vector tmpSampW = tmpGmm.EM(samples);
                double prob = tmpGmm.prob_sample_given_GMM(samples);
                if (prob > maxProb) {
                    maxProb = prob;
                    sampW = tmpSampW;
                    gmm = tmpGmm;
                }
            }
        }
        repaint();        
    }
    public void mousePressed(MouseEvent me){ }
    public void mouseReleased(MouseEvent me){}
    public void mouseEntered(MouseEvent me){}
    public void mouseExited(MouseEvent me){
    }

    public static void main(String[] args) {
        new EMtest(400, 400, 10);
    }

    public void windowActivated(WindowEvent windowEvent) {

    }

    /**
     * Closing the window ends the whole program.
     */
    public void windowClosed(WindowEvent windowEvent) {
        System.exit(0);
    }

    public void windowClosing(WindowEvent windowEvent) {
        System.exit(0);
    }

    public void windowDeactivated(WindowEvent windowEvent) {

    }

    public void windowDeiconified(WindowEvent windowEvent) {

    }

    public void windowIconified(WindowEvent windowEvent) {

    }

    public void windowOpened(WindowEvent windowEvent) {

    }
}
