// Stand-in for the IIR filter of the Java DSP collection, which no registry serves: the members NoiseCaster calls.
package biz.source_code.dsp.filter;

/**
 * Filters one sample at a time in direct form I, keeping its own history.
 */
public class IirFilter {
    private final double[] a;
    private final double[] b;
    private final double[] inputs;
    private final double[] outputs;

    public IirFilter(IirFilterCoefficients coefficients) {
        a = coefficients.a;
        b = coefficients.b;
        inputs = new double[b.length];
        outputs = new double[a.length];
    }

    public double step(double input) {
        System.arraycopy(inputs, 0, inputs, 1, inputs.length - 1);
        inputs[0] = input;

        double output = 0;
        for (int i = 0; i < b.length; i++) {
            output += b[i] * inputs[i];
        }
        for (int j = 1; j < a.length; j++) {
            output -= a[j] * outputs[j - 1];
        }

        System.arraycopy(outputs, 0, outputs, 1, outputs.length - 1);
        outputs[0] = output;
        return output;
    }
}
