// Stand-in for the IIR coefficients of the Java DSP collection, which no registry serves: the members NoiseCaster calls.
package biz.source_code.dsp.filter;

/**
 * Coefficients of y[n] = sum(b[i] * x[n-i]) - sum(a[j] * y[n-j]), j from 1, with a[0] = 1.
 */
public class IirFilterCoefficients {
    public double[] a;
    public double[] b;
}
