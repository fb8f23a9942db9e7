// Stand-in for the filter type of the Java DSP collection, which no registry serves: the members NoiseCaster calls.
package biz.source_code.dsp.filter;

public enum FilterPassType {
    lowpass, highpass, bandpass
}
