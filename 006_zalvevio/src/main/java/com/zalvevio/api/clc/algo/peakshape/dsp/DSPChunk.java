package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DSPChunk is a container class for enclosing a data block of a given data type.
 * Many common operations are offered on a DSPChunk. Internally real double
 * algebra is used whenever it is possible.
 * <p/>
 * The block of data need not be stored inside the instance but can be
 * re-routed instead. This can occur in operations that transform the data.
 * <p/>
 * All modifying operations return "this" such that operations can be chained:
 * <pre><code>
 * (new DSPChunk(someData)).convolve(otherChunk).lowpass(wc);
 * </pre><code>
 * <p/>
 * The default data format is <code>DSPDataType.REAL_VECTOR<code>.
 */
public final class DSPChunk {
	
	/**
	 * Used only by wrap and copy, which set data and dataType right after; both stay null until
	 * then.
	 */
	private DSPChunk() {}

    /**
     * Current cache of FFT settings. This aids immensely in limiting the
     * number of setup calculations made by the DoubleFFT_1D instances.
     */
    static Map<Integer, DoubleFFT_1D> cache = new ConcurrentHashMap<Integer, DoubleFFT_1D>();

    /**
     * Clear the cache of DoubleFFT_1D instances.
     */
    public final static void clearCache() {
        // The next transform of any size builds a new DoubleFFT_1D and puts it back in the cache.
        cache.clear();
    }
    /*
     * Data storage
     */
    /**
     * Data contents.
     */
    public double[] data;
    /**
     * Current format of the matrix of data
     */
    public DSPDataType dataType;

    /**
     * Constructs a new DSP data matrix from the input int array. The input
     * values are converted and copied into real time data.
     *
     * @param data real time data
     */
    public DSPChunk(int ... data) {
        // The converted array is copied again by the two-argument constructor, so a null or empty
        // input throws IllegalArgumentException there.
        this(DSPDataType.REAL_VECTOR, LinearAlgebra.toDoubleArray(data));
    }
    /**
     * Constructs a new DSP data matrix from the input double array. A copy of
     * the input data is stored inside.
     *
     * @param data real time data
     */
    public DSPChunk(double[] data) {
        // Delegates, so the caller's array is copied and a null or empty array throws
        // IllegalArgumentException.
        this(DSPDataType.REAL_VECTOR, data);
    }
    /**
     * Constructs a new DSP data matrix from an empty data. Data type can be
     * set to all available values of <code>DSPDataType</code>.
     *
     * @param dataType The type of internal data intended
     * @param size     The size of the vector
     */
    public DSPChunk(DSPDataType dataType, int size) {
        this.dataType = dataType;
        // The size counts samples. Complex types store interleaved real and imaginary pairs, so
        // COMPLEX_VECTOR with size 4 holds 8 doubles.
        switch (dataType) {
            case REAL_VECTOR:
            case COMPRESSED_FFT:
                data = new double[size];
                break;
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                data = new double[2 * size];
                break;
        }
        this.dataType = dataType;
    }
    /**
     * Makes a DSPChunk instance based on a copy of the input data. If the
     * domain does not match the data type, errors will occur later when
     * calculations are done using this chunk.
     *
     * @param dataType The type corresponding to the input data.
     * @param data     The data
     */
    DSPChunk(DSPDataType dataType, double[] data) {
        // The same checks as in wrap. Complex types need an even length because every sample is a
        // real and imaginary pair.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Empty data vector in input!");
        }
        switch (dataType) {
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                if (data.length % 2 != 0) {
                    throw new IllegalArgumentException("Input data of type " + dataType + " should be of even length! Found: " + data.length);
                }
                break;
        }
        this.dataType = dataType;
        // Copied, so later changes to the caller's array never reach this chunk.
        this.data = Arrays.copyOf(data, data.length);
    }
    /*
     * Constructors and static building methods
     */
    /**
     * Debugging function which constructs the data according to
     * <code>DSPTransferFunction</code>.
     *
     * @param n The size of the chunk desired
     * @param f The function to wrap
     */
    DSPChunk(int n, DSPTransferFunction f) {
        // n complex bins, filled in FFT order: bin 0, then +i at slot i and -i at slot n-i. z[1]
        // stays 0, so the function only ever sees a real argument.
        data = new double[2 * n];
        dataType = DSPDataType.COMPLEX_FFT;
        double[] z = new double[2];
        // Essentially only true for Fourier domain transform functions
        f.f(z, 0, data, 0);
        // For n = 8, ex = 4 and slot 4 is written twice, first for +4 and then for -4, so the -4
        // value is kept. For n = 7, slots 1..3 and 6..4 are each written once.
        final int ex = (n / 2);
        for (int i = 1; i <= ex; i++) {
            z[0] = i; f.f(z, 0, data, 2 * i);
            z[0] = -i; f.f(z, 0, data, 2 * n - 2 * i);
        }
    }
    /**
     * Wraps the double data together with a DSPChunk instance which allows for realtime methods.
     * No copies are made.
     *
     * @param data one or more data vectors.
     * @return
     */
    public final static DSPChunk wrap(double... data) {
        // No copy is made. Writes through the chunk show up in the caller's array until an
        // operation swaps in a new array, such as resize or a real/complex conversion.
        return wrap(DSPDataType.REAL_VECTOR, data);
    }
    /**
     * Wraps the double data together with a DSPChunk instance which allows for realtime methods.
     * No copies are made.
     *
     * @param data one or more data vectors.
     * @return
     */
    public final static DSPChunk[] wrap(double[]... data) {
        return wrap(DSPDataType.REAL_VECTOR, data);
    }
    /**
     * Wraps the double data together with a DSPChunk instance which allows for realtime methods.
     * No copies are made.
     *
     * @param dataType The type corresponding to the input data.
     * @param data     The data
     * @return
     */
    public final static DSPChunk wrap(DSPDataType dataType, double... data) {
        // Same validation as the copying constructor, so a wrapped chunk obeys the same length
        // rules.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Empty data vector in input!");
        }
        switch (dataType) {
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                if (data.length % 2 != 0) {
                    throw new IllegalArgumentException("Input data of type " + dataType + " should be of even length! Found: " + data.length);
                }
                break;
        }
        DSPChunk db = new DSPChunk();
        db.data = data;
        db.dataType = dataType;
        return db;
    }
    /**
     * Wraps the double data together with a DSPChunk instance which allows for realtime methods.
     * No copies are made.
     *
     * @param dataType The type corresponding to the input data.
     * @param data     The data
     * @return
     */
    public final static DSPChunk[] wrap(DSPDataType dataType, double[]... data) {
        // A null or empty entry makes the single-array wrap throw, and any chunks already wrapped
        // are discarded.
        DSPChunk[] r = new DSPChunk[data.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = wrap(dataType, data[i]);
        }
        return r;
    }
    /**
     * Performs a deep copy of the DSPChunk. This includes the data format type
     * and the data.
     *
     * @return The copy of the data
     */
    public final DSPChunk copy() {
        DSPChunk c = new DSPChunk();
        c.dataType = dataType;
        // A new array, so the copy and this chunk never share storage.
        c.data = Arrays.copyOf(data, data.length);
        return c;
    }
    /**
     * Wrapper operation around resize which makes the chunk "bigger" by simple
     * extending with zero-padding at the ends. The chunk is actually resized
     * correctly but it is unclear to decide exactly which endpoint is correct
     * when mirror-imaging is done. The function makes a trade-off of simpler
     * code with a possible middle-point inconsistency.
     * <p/>
     * For expert users: Switching between an odd number and an even chunk size
     * is a bit special. The problem occurs in the middle of the chunk where
     * there is no logical answer to the question: "this point exactly
     * corresponds to a sampling of the input signal, what is then the
     * information content in its mirror image". In this case one way of
     * interpolating is chosen which has the benefit of being symmetric but
     * there is no theory backing this choice up.
     *
     * @param newSize the new size of the vector
     * @return this DSPChunk is returned
     */
    public final DSPChunk resizeCentered(int newSize) {
        if (newSize == size()) {
            return this; // No need to resize anything!
        }
        // Time domain 
        to(DSPDomain.TIME);
        // How much shall we "grab" from each side
        // An odd n gets less in the lower side 
        final int sizeToCopy = Math.min(newSize, size());
        // The data is read with index 0 as the centre and the top of the array as negative
        // indices, so padding or cropping happens in the middle of the array, not at its end.
        switch (dataType) {
            case REAL_VECTOR:
                double[] drdata = new double[newSize];
                // nn samples come from the front, including index 0, and nn-1 from the tail.
                // Growing 8 to 12 gives nn = 4: data[0..3] go to the front and data[5..7] go to
                // drdata[9..11].
                int nn = (sizeToCopy + 1) / 2;
                System.arraycopy(data, 0, drdata, 0, nn);
                System.arraycopy(data, data.length - nn + 1, drdata, drdata.length - nn + 1, nn - 1);
                // When an even size grows, the unpaired middle sample is placed on both sides. For
                // 8 to 12, data[4] goes to drdata[4] and drdata[8].
                if ((size() & 1) == 0 && newSize > size()) {
                    drdata[nn] = data[nn];
                    drdata[drdata.length - nn] = data[nn];
                }
                // When shrinking to an even size, the new middle is the mean of its two mirror
                // images. For 8 to 6, drdata[3] = (data[3] + data[5]) / 2.
                if ((newSize & 1) == 0 && newSize < size()) {
                    drdata[nn] = .5 * (data[nn] + data[data.length - nn]);
                }
                data = drdata;
                break;
            case COMPLEX_VECTOR:
                double[] dfdata = new double[2 * newSize];
                // Same scheme as the real case, but n counts doubles, so every copy moves whole
                // real and imaginary pairs.
                int n = 2 * ((sizeToCopy + 1) / 2);
                System.arraycopy(data, 0, dfdata, 0, n);
                System.arraycopy(data, data.length - n + 2, dfdata, dfdata.length - n + 2, n - 2);
                if ((size() & 1) == 0 && newSize > size()) {
                    dfdata[n] = data[n];dfdata[n+1] = data[n+1];
                    dfdata[dfdata.length-n] = data[n];dfdata[dfdata.length-n+1] = data[n+1];
                }
                if ((newSize & 1) == 0 && newSize < size()) {
                    dfdata[n] = .5 * (data[n] + data[data.length - n]);
                    dfdata[n+1] = .5 * (data[n+1] + data[data.length - n + 1]);
                }
                data = dfdata;
                break;
            default:
                throw new IllegalAccessError("Add " + dataType + " here");
        }
        return this;
    }
    /**
     * Resizes this vector to a new size by zero-padding or truncating.
     *
     * @param newSize the new size of the vector
     * @return the vector
     */
    public final DSPChunk resize(int newSize) {
        return resize(newSize, 0, 0);
    }
    /**
     * Resizes this vector to a new size by zero-padding or truncating.
     *
     * @param newSize         the new size of the vector
     * @param defaultValue    the padded value
     * @return the vector
     */
    public final DSPChunk resize(int newSize, double defaultValue) {
        return resize(newSize, defaultValue, 0);
    }
    /**
     * Resizes this vector to a new size by zero-padding or truncating.
     *
     * @param newSize         the new size of the vector
     * @param defaultReal    the padded value
     * @param defaultImaginary the imaginary parts value if the data is complex
     * @return the vector
     */
    public final DSPChunk resize(int newSize, double defaultReal, double defaultImaginary) {
        // Same size returns immediately, for every data type.
        if (newSize == size()) {
            return this; // No need to resize anything!
        }
        double[] ndata;
        switch (dataType) {
            case REAL_VECTOR:
                ndata = new double[newSize];
                // Keeps the prefix. Truncation drops samples from the end, not from the centre.
                System.arraycopy(data, 0, ndata, 0, Math.min(ndata.length, data.length));
                if (ndata.length > data.length) {
                    Arrays.fill(ndata, data.length, ndata.length, defaultReal);
                }
                break;
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                ndata = new double[2 * newSize];
                System.arraycopy(data, 0, ndata, 0, Math.min(ndata.length, data.length));
                // Starts padding at the old sample count, so when shrinking the loop body never
                // runs.
                for (int i = data.length / 2; i < newSize; i++) {
                    ndata[2 * i] = defaultReal;
                    ndata[2 * i + 1] = defaultImaginary;
                }
                break;
            default:
                throw new IllegalAccessError("Add " + dataType + " here");
        }
        data = ndata;
        return this;
    }
    /**
     * Time reverses the data
     *
     * @return The time reversed data
     */
    public final DSPChunk timeReverse() {
        // Index 0 stays fixed and index i swaps with n-i, giving x[t] -> x[-t] cyclically. For n =
        // 6 the pairs (1,5) and (2,4) are swapped, and 3 maps to itself.
        final int n = size();
        switch (dataType) {
            case REAL_VECTOR:
                for (int i = 1; i < n / 2; i++) {
                    LinearAlgebra.swap(data, i, n - i);
                }
                break;
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                for (int i = 1; i < n / 2; i++) {
                    ComplexAlgebra.swap(data, 2 * i, data, 2 * (n - i));
                }
                break;
            default:
                throw new IllegalAccessError("Add " + dataType + " here");
        }
        return this;
    }
    /**
     * Changes to a given domain and does either forward or inverse applying
     * the needed transforms for completing that. It renders the data obsolete.
     * If the data type does not change then no data is in fact changed.
     *
     * @param newDomain The data domain to transform the data into
     * @return The data with the data set to the given domain
     */
    public final DSPChunk to(DSPDomain newDomain) {
        // Only the domain is compared. A COMPRESSED_FFT chunk counts as already in FREQUENCY and
        // is left unchanged.
        if (dataType.getDomain() == newDomain) {
            return this;
        }

        // Taken before any real-to-complex conversion. That conversion keeps the sample count, so
        // the FFT length still matches.
        final int n = size();

        // Check FFT work memory
        DoubleFFT_1D fft = cache.remove(n);
        // The instance is removed while in use, so two threads working on the same size never
        // share one. A miss builds a new instance, and the later put simply replaces the cached
        // one.
        if (fft == null) {
            fft = new DoubleFFT_1D(n);
        }
        assert (fft != null);


        if (newDomain == DSPDomain.FREQUENCY) {
            // Real input goes through COMPLEX_VECTOR, so this path always ends in COMPLEX_FFT,
            // never in COMPRESSED_FFT.
            to(DSPDataType.COMPLEX_VECTOR);
            if (dataType == DSPDataType.COMPLEX_VECTOR) {
                fft.complexForward(data);
                dataType = DSPDataType.COMPLEX_FFT;
            }
        } else {
            if (dataType == DSPDataType.COMPRESSED_FFT) {
                // Scaled inverse (divides by n), so a forward transform followed by an inverse
                // returns the original samples.
                fft.realInverse(data, true);
                dataType = DSPDataType.REAL_VECTOR;
            } else
            if (dataType == DSPDataType.COMPLEX_FFT) {
                fft.complexInverse(data, true);
                dataType = DSPDataType.COMPLEX_VECTOR;
            }
        }

        // Put back ffft for reuse
        cache.put(n, fft);
        return this;
    }

    /**
     * Changes to a given data type and does either forward or inverse applying
     * the needed transforms for completing that. It renders the data obsolete.
     * If the data type does not change then no data is in fact changed.
     * <p/>
     * If the new domain does not fit at all then results may be unpredictable.
     * Also if the new domain is the same but the input type is for some reason
     * is inconsistant with this data type and results are unpredictable
     *
     * @param newDataType The data type to transform the data into
     * @return The data with the type changed
     */
    public final DSPChunk to(DSPDataType newDataType) {
        if (newDataType == dataType) {
            return this;
        }

        // Crossing domains runs the FFT first. Any remaining real/complex change within the target
        // domain is handled below.
        if (dataType.getDomain() != newDataType.getDomain()) {
            // Some generic computations involved
            final int n = size();
            DoubleFFT_1D fft = cache.remove(n);
            if (fft == null) {
                fft = new DoubleFFT_1D(n);
            }
            assert (fft != null);

            if (newDataType.getDomain() == DSPDomain.FREQUENCY) {
                // From time to freq
                if (dataType == DSPDataType.REAL_VECTOR && newDataType == DSPDataType.COMPRESSED_FFT) {
                    fft.realForward(data);
                    dataType = DSPDataType.COMPRESSED_FFT;
                } else {
                    to(DSPDataType.COMPLEX_VECTOR);
                    fft.complexForward(data);
                    dataType = DSPDataType.COMPLEX_FFT;
                }
            } else {
                // Frequency to time (since we new that one of the domains differ
                if (dataType == DSPDataType.COMPRESSED_FFT) {
                    fft.realInverse(data, true);
                    dataType = DSPDataType.REAL_VECTOR;
                } else
                if (dataType == DSPDataType.COMPLEX_FFT) {
                    fft.complexInverse(data, true);
                    dataType = DSPDataType.COMPLEX_VECTOR;
                }
            }
            // Put back ffft for reuse
            cache.put(n, fft);
        }
        // Reached after a transform that already produced the requested type, such as REAL_VECTOR
        // to COMPRESSED_FFT.
        if (newDataType == dataType) {
            return this;
        }


        if (newDataType.domain == DSPDomain.FREQUENCY) {
            // Unpacks the packed half spectrum into the full 2n-double complex spectrum.
            if (dataType == DSPDataType.COMPRESSED_FFT && newDataType == DSPDataType.COMPLEX_FFT) {
                data = ComplexCompressedFFTAlgebra.toCompleteFFT(data);
                dataType = newDataType;
                return this;
            }
        } else if (newDataType.domain == DSPDomain.TIME) {
            // COMPRESSED_FFT to COMPLEX_VECTOR arrives here as REAL_VECTOR after the inverse and
            // is made complex. COMPLEX_FFT to REAL_VECTOR arrives as COMPLEX_VECTOR and keeps only
            // the real parts.
            if (dataType == DSPDataType.REAL_VECTOR && newDataType == DSPDataType.COMPLEX_VECTOR) {
                data = ComplexAlgebra.toComplex(data);
                dataType = newDataType;
                return this;
            } else if (dataType == DSPDataType.COMPLEX_VECTOR && newDataType == DSPDataType.REAL_VECTOR) {
                data = ComplexAlgebra.real(data);
                dataType = newDataType;
                return this;
            } else {
                throw new IllegalAccessError("Added new types in time domain !?");
            }
        }
        dataType = newDataType;
        return this;
    }
    /**
     * Calculates the power spectrum for the object which is set to the
     * Fourier domain in the process.
     *
     * @return The power spectrum
     */
    public final double[] getPowerSpectrum() {
        // Side effect: the chunk stays in the frequency domain afterwards.
        to(DSPDomain.FREQUENCY);
        return ComplexAlgebra.powerSpectrum(data);
    }
    /*
     * Various common operations on DSP Data Blocks
     */
    /**
     * Sets the values of another DSPChunk. Instantly has a migrate
     * effect if the data was not allocated in this chunk.
     * The size of this chunk will thus also change according to the size of
     * the other chunk.
     *
     * @param c The chunk to set the contents from
     * @return this
     */
    public final DSPChunk set(DSPChunk c) {

        dataType = c.dataType;
        // With equal lengths, the existing array is overwritten, so an array given to wrap sees
        // the new values. Otherwise a new copy replaces it and that link is lost.
        if (c.data.length == data.length) {
            System.arraycopy(c.data, 0, data, 0, data.length);
        } else {
            data = Arrays.copyOf(c.data, c.data.length);
        }
        return this;
    }
    /**
     * Performs a fast convolution between this signal and a filter. This is a
     * common operation which is performed fast. This instance will be set to
     * the FFT domain initially and ends up as a real time vector.
     *
     * @param filter The filter signal. This should be set such that
     *               dc-component is at 0.
     */
    public final DSPChunk fastConvolve(DSPChunk filter) {
        // The filter is transformed in place, so the caller's filter chunk is left in
        // COMPRESSED_FFT.
        to(DSPDataType.COMPRESSED_FFT);
        filter.to(DSPDataType.COMPRESSED_FFT);
        // Multiplication in (fft) frequency domain corresponds to time domain convolution
        ComplexCompressedFFTAlgebra.mul(data, filter.data, data);
        to(DSPDataType.REAL_VECTOR);
        return this;
    }
    /**
     * Ask for the size of the vector
     *
     * @return
     */
    public final int size() {
        // Returns samples, not doubles. COMPRESSED_FFT returns data.length because n real samples
        // pack into n doubles.
        switch (dataType) {
            case REAL_VECTOR:
            case COMPRESSED_FFT:
                return data.length;
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                return data.length / 2;
            default:
                throw new IllegalAccessError("Add " + dataType + " here");
        }
    }
    /**
     * Normalizes the object to have unit norm
     *
     * @return This DSPChunk
     */
    public final DSPChunk normalize() {
        // Only REAL_VECTOR is supported. Every other type throws IllegalAccessError.
        switch (dataType) {
            case REAL_VECTOR:
                LinearAlgebra.normalize(data);
                break;
            case COMPRESSED_FFT:
                throw new IllegalAccessError("Add " + dataType + " here");
            case COMPLEX_VECTOR:
                throw new IllegalAccessError("Add " + dataType + " here");
            case COMPLEX_FFT:
                throw new IllegalAccessError("Add " + dataType + " here");
        }
        return this;
    }
    /**
     * Dilates or resizes the signal up to a new size in a way such that the
     * energy of the new vector is the same.
     *
     * @param newSize The size of the new vector
     * @return The resized vector object
     */
    public final DSPChunk dilate(int newSize) {
        // Zero-pads the spectrum in the middle, which interpolates in time. The chunk is left in
        // COMPLEX_FFT at newSize bins.
        to(DSPDataType.COMPLEX_FFT);
        double[] dfdata = new double[2 * newSize];
        // n doubles cover bin 0 up to just below the Nyquist bin. Growing 4 to 8 gives n = 4: bins
        // 0 and 1 go to the front and bin 3 goes to bin 7.
        int n = 2 * ((size() + 1) / 2);
        System.arraycopy(data, 0, dfdata, 0, n);
        System.arraycopy(data, data.length - n + 2, dfdata, dfdata.length - n + 2, n-2);
        // With an even size, the Nyquist bin is split over both halves and scaled by sqrt(2)/2, so
        // its energy a^2 = 2 * (a/sqrt 2)^2 is kept. For 4 to 8, bin 2 goes to bins 2 and 6.
        if ((size() & 1) == 0) {
            dfdata[n] = Math.sqrt(2d)/2 * data[n]; dfdata[n+1] = Math.sqrt(2d)/2 * data[n+1];
            dfdata[dfdata.length-n] = Math.sqrt(2d)/2 * data[n]; dfdata[dfdata.length-n+1] = Math.sqrt(2d)/2 * data[n+1];
        }
        data = dfdata;
        return this;
    }
    /**
     * Roughly rotates the data such that <i>zero is in the center</i>. This
     * counterbalances the offset of the center of mass offset made by rotating 
     * larger steps than half the data. 
     * 
     * @return This DSPChunk
     */
    public final DSPChunk center() {
        // The conversion happens first, so size() counts real samples. For size 8, rotate(-4)
        // becomes a right rotation by 4.
        return to(DSPDataType.REAL_VECTOR).rotate(-size() / 2);
    }
    /**
     * Rotates the data sequence cyclically; a negative distance rotates left.
     *
     * @param distance Count a new of positions to rotate right
     * @return The rotated vector
     */
    public final DSPChunk rotate(int distance) {
        // Maps any distance, negative or larger than the size, into [0, size).
        distance = ModulusTools.nonNegativeMod(distance, size());
        if (distance == 0) {
            return this;
        }
        switch (dataType) {
            case COMPRESSED_FFT:
                throw new IllegalAccessError("Add " + dataType + " here");
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                // Deliberate fall-through into default. The distance is doubled so that real and
                // imaginary pairs move together.
                distance *= 2;
            default:
                final int size = data.length;
                double a, b;
                int nMoved = 0;

                // In-place cycle-following rotation. Cycles that start at 0, 1, ... are disjoint,
                // and the loop ends once every element has moved. Size 6 with distance 2 gives two
                // cycles: 0,2,4 and 1,3,5.
                for (int cycleStart = 0; nMoved != size; cycleStart++) {
                    a = data[cycleStart];
                    int i = cycleStart;
                    do {
                        i += distance;
                        if (i >= size) {
                            i -= size;
                        }
                        b = data[i];
                        data[i] = a;
                        a = b;
                        nMoved++;
                    } while (i != cycleStart);
                }
                break;
        }
        return this;
    }
    /**
     * Common lowpass filtering operation.
     *
     * @param wc The cutoff frequency. Should be a positive frequency
     * @return The lowpass filtered signal
     */
    public final DSPChunk lowpass(double wc) {
        return lowpass(wc, 6);
    }
    /**
     * Common lowpass filtering operation.
     *
     * @param wc     The cutoff frequency. Should be a positive frequency
     * @param degree the number of ignored frequencies. See
     *               {@link com.zalvevio.api.clc.algo.peakshape.dsp.DSPCommonFunctions#lowpassNoPhase(double, int) }
     * @return The lowpass filtered signal
     */
    public final DSPChunk lowpass(double wc, int degree) {
        // The filter is built directly as a COMPLEX_FFT spectrum of the same size, so convolve
        // multiplies it without transforming it.
        DSPChunk filt = new DSPChunk(size(), DSPCommonFunctions.lowpassNoPhase(wc, degree));
        to(DSPDataType.COMPLEX_FFT);
        return convolve(filt);
    }
    /**
     * Convolves the filter with the data.
     * This instance will end up in frequency domain.
     *
     * @param filter The filter to apply. May be shorter than the signal, in
     *               which case it is resized; longer filters are rejected.
     */
    public final DSPChunk convolve(DSPChunk filter) {
        // resize changes the filter in place by zero-padding its end, so the caller's chunk grows
        // and is left in the frequency domain.
        if (filter.size() < size()) {
            filter = filter.resize(size());
        } else if (filter.size() > size()) {
            throw new IllegalAccessError("Filters can't be longer than signal");
        }
        to(DSPDomain.FREQUENCY);
        filter.to(DSPDomain.FREQUENCY);
        // Bin-wise product, so the result is a cyclic convolution and remains in frequency domain.
        DSPTools.complexMultiply(data, filter.data, data);
        return this;
    }
    /**
     * Deconvolves the filter with the data.
     * This instance will end up in frequency domain.
     *
     * @param filter The filter to deconvolve with. May be shorter than the
     *               signal, in which case it is resized; longer filters are
     *               rejected.
     * @return This DSPChunk is returned.
     */
    public final DSPChunk deconvolve(DSPChunk filter) {
        if (filter.size() < size()) {
            // As in convolve, the caller's filter is padded and transformed in place.
            filter.resize(size());
        } else if (filter.size() > size()) {
            throw new IllegalAccessError("Filters can't be longer that signal");
        }
        to(DSPDomain.FREQUENCY);
        filter.to(DSPDomain.FREQUENCY);
        DSPTools.complexDivide(data, filter.data, data);
        return this;
    }
    /**
     * Auto-correlates the signal and puts it back into this object.
     * It is assumed that the signal is symmetric and ends up near
     * 0  such  that the correlation function looks something like
     * a narrow pulse.
     *
     * @return This DSPChunk is returned.
     */
    public final DSPChunk autocorrelation() {
        return crosscorrelation(this);
    }
    /**
     * Correlates the signal with g and puts it back into this object.
     * This function is essentially the same as convolving with a shifted g.
     *
     * @param g The wavelet to correlate with
     * @return This DSPChunk is returned.
     */

    public final DSPChunk crosscorrelation(DSPChunk g) {
        to(DSPDomain.FREQUENCY);
        // A COMPRESSED_FFT chunk stays as it is in to(FREQUENCY) and is rejected here.
        switch (dataType) {
            case COMPLEX_FFT:
                // Conjugating this spectrum before multiplying by g's spectrum turns the
                // convolution into a correlation.
                for (int i = 0; i < size(); i++) {
                    data[2 * i + 1] = -data[2 * i + 1];
                }
                convolve(g);
                break;
            default:
                throw new IllegalAccessError("Add " + dataType + " here");
        }

        return this;
    }
    /**
     * Returns the simplistic string representation of this object. This is not
     * usually what is intended to be stored but is rather meant for debugging.
     *
     * @return The string representation of this object
     */

    public final String toString() {
        switch (dataType) {
            case REAL_VECTOR:
                return Arrays.toString(data);
            case COMPRESSED_FFT:
                // The packed layout has no printer here, so this throws instead of printing.
                throw new IllegalAccessError("Add " + dataType + " here");
            case COMPLEX_VECTOR:
            case COMPLEX_FFT:
                return ComplexAlgebra.toString(data);
            default:
                throw new IllegalAccessError("Add " + dataType + " here");
        }
    }
    /**
     * Creates a DSPChunk from a data series. Clients should try to use and
     * maintain high-quality data series which understands the signal
     * processing context better than the DSP Chunks. Most functions will
     * return DataSeries.
     * This function can be handy if signal processing routines does not need
     * the powerful functions that come with DataSeries anyways. Especially
     * DSP routines which try to optimize performance can benefit from this
     * conversion. Note that this is in general not the only way to
     * interpolate data series and clients may in general need to experiment
     * with their data to find a final interpolation strategy.
     * <p/>
     * Also note that this function does not take into account
     * regularly distributed x-axes but disregard these implicitly. This is
     * really a simplification of a fully fledged interpolation scheme but
     * the assumption is that sensible and fast results can be derived using
     * these "quick and dirty" DSPChunks calculations.
     *
     * @param data The data to convert into a DSPChunk. The y values are
     *             interpreted as represented using <code>REAL_VECTOR</code> format.
     * @return The DSP Data Block with at the correct domain
     */
    public static final DSPChunk fromDataSeries(DataSeries data) {
        // The constructor copies the y values, so the series is not affected by later chunk
        // operations. x values are dropped.
        return new DSPChunk(DSPDataType.REAL_VECTOR, data.getYdata());

    }
    /**
     * Creates a DSPChunk from the first data series of a plot whose name
     * matches the given name, ignoring case.
     *
     * @param plot The plot to derive the DSP chunk from
     * @param name The name of the data series
     * @return The DSPChunk representation of the plot
     * @throws IllegalArgumentException the plot does not contain a
     *                                  data series corresponding to the required name
     * @see DSPChunk#fromPlot(com.zalvevio.api.clc.datatypes.graph.Plot) - this assumes the series is appended in the array
     */
    public static final DSPChunk fromPlot(Plot plot, String name) {
        // The first series whose name matches, ignoring case, is used. Later duplicates are
        // ignored.
        for (int i = 0; i < plot.getSeriesCount(); i++) {
            DataSeries ds = plot.getSeries(i);
            if (ds.getName().equalsIgnoreCase(name)) {
                return fromDataSeries(ds);
            }
        }
        throw new IllegalArgumentException("No data named found in plot for series " + name);
    }
    /**
     * Creates a DSPChunk from a plot. This is done by simple collecting the
     * data series from each series in this chunk and returns the result. Note
     * that data is assumed to be appended in the given array. x-values are
     * thrown away in this process.
     *
     * @param plot The plot to derive the DSP chunk from
     * @return The DSPChunk representation of the plot
     * @see DSPChunk#fromPlot(com.zalvevio.api.clc.datatypes.graph.Plot, java.lang.String)
     */
    public static final DSPChunk fromPlot(Plot plot) {
        if (plot.getSeriesCount() < 1) {
            throw new IllegalArgumentException("No data found in plot");
        }

        final int nseries = plot.getSeriesCount();
        int totSize = 0;
        for (int i = 0; i < nseries; i++) {
            // The total is sized with getLength, but the copy below uses getYdata().length. The
            // two must agree for every series.
            totSize += plot.getSeries(i).getLength();
        }
        double[] profile = new double[totSize];
        int k = 0;
        for (int i = 0; i < nseries; i++) {
            final int len = plot.getSeries(i).getYdata().length;
            System.arraycopy(plot.getSeries(i).getYdata(), 0, profile, k, len);
            k += len;
        }
        // profile is a new array, so wrapping it without a copy shares nothing with the plot.
        return wrap(DSPDataType.REAL_VECTOR, profile);
    }
    /**
     * Smooths the spectrum using a simple mean calculation. Boundaries are
     * handled by wrapping around.
     *
     * @param windowSize the window size to calculate the mean from. Must be 
     *        an odd number
     * @return this
     */
    public final DSPChunk smoothMean(int windowSize) {
        // Forces a real time-domain signal. Spectra are inverted first, and complex data keeps
        // only its real parts.
        to(DSPDataType.REAL_VECTOR);
        data = DSPSmoothing.smoothMean(data, windowSize);
        return this;
    }
    /**
     * Smooths the spectrum using a simple median calculation. Boundaries are
     * handled by wrapping around.
     *
     * @param windowSize the window size to calculate the median from. Must be 
     *        an odd number
     * @return this
     */
    public final DSPChunk smoothMedian(int windowSize) {
        to(DSPDataType.REAL_VECTOR);
        data = DSPSmoothing.smoothMedian(data, windowSize);
        return this;
    }
    /**
     * Finished and simply returns a copy of the data contained in this block.
     * This chunk is in all cases converted to a REAL_VECTOR type of chunk
     * before decoding the array.
     * <p/>
     * Note this counts as the "done" operation of this object and no future
     * changes should be performed on it. This is also good practice
     * that new data should be created into which this result (or better the
     * average of many such) should be copied into.
     *
     * @return The finished data
     */
    public final double[] done() {
        // Returns a copy, so later use of this chunk does not change the returned array.
        to(DSPDataType.REAL_VECTOR);
        return Arrays.copyOf(data, data.length);
    }

}
