// Stand-in for the Butterworth filter design of the Java DSP collection, which no registry serves:
// the members NoiseCaster calls, for the first order that it asks for.
package biz.source_code.dsp.filter;

/**
 * Designs first-order Butterworth filters by the bilinear transform. Cutoff frequencies are
 * fractions of the sampling rate.
 */
public class IirFilterDesignExstrom {

    public static IirFilterCoefficients design(FilterPassType filterPassType, int filterOrder, double fcf1, double fcf2) {
        // The library designs filters of any order; this stub throws for every order but 1.
        if (filterOrder != 1) {
            throw new UnsupportedOperationException("Only first-order filters are designed here");
        }

        // Pre-warped analog cutoffs, for s = (1 - 1/z) / (1 + 1/z)
        double w1 = Math.tan(Math.PI * fcf1);
        double w2 = Math.tan(Math.PI * fcf2);

        IirFilterCoefficients coefficients = new IirFilterCoefficients();
        switch (filterPassType) {
            case lowpass:
                // H(s) = w1 / (s + w1)
                coefficients.b = new double[] { w1 / (1 + w1), w1 / (1 + w1) };
                coefficients.a = new double[] { 1, (w1 - 1) / (1 + w1) };
                break;
            case highpass:
                // H(s) = s / (s + w1)
                coefficients.b = new double[] { 1 / (1 + w1), -1 / (1 + w1) };
                coefficients.a = new double[] { 1, (w1 - 1) / (1 + w1) };
                break;
            default:
                // H(s) = B s / (s^2 + B s + w0^2), with B = w2 - w1 and w0^2 = w1 w2
                double bandwidth = w2 - w1;
                double center = w1 * w2;
                double a0 = 1 + bandwidth + center;
                coefficients.b = new double[] { bandwidth / a0, 0, -bandwidth / a0 };
                coefficients.a = new double[] { 1, 2 * (center - 1) / a0, (1 - bandwidth + center) / a0 };
                break;
        }
        return coefficients;
    }
}
