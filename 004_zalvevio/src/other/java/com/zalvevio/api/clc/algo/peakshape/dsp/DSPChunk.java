package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple interface to data that requires multiple processing steps. 
 */
public final class DSPChunk {


    private DSPChunk() { }

    /**
     * Raw data. In some cases (like frequency information), the data is stored as an unpacked complex array  
     * with even Real parts at even indices and odd Imaginary parts at odd indices.
     */
    public double[] data;

    /**
     * Type of data. Reported to help in matching domain and complex/real cases. 
     */
    public DSPDataType dataType;

    /**
     * Clears DSP cache. 
     * <p>
     * DSPChunk objects keep a cache of {@link DoubleFFT_1D} objects for operations, which can be cleared using 
     * this. 
     */
    public static final void clearCache() {
        // The cache is static, so this clears the transforms for every chunk of every size.
        cache.clear(); 
    }



    /**
     * Creates a chunk of data with the same contents as the original array.
     * @param data data to copy into chunk; assumes the data vector is REAL_VECTOR
     */
    public DSPChunk(int... data) {
        this(DSPDataType.REAL_VECTOR, LinearAlgebra.toDoubleArray(data)); 
    }


    /**
     * Creates a REAL_VECTOR chunk from a double[] array.
     * <p>
     * Copies contents. 
     * @param wrapped Data to copy into the chunk
     * 
     * @see #wrap(double...) 
     * @see #wrap(double[]...) 
     */
    public DSPChunk(double[] wrapped) {
        this(DSPDataType.REAL_VECTOR, wrapped); 
    }


    /**
     * Creates an empty chunk of data. 
     * <p>
     * Depending on the data type specification, the raw data vector may be complex; the chunk size input will be adjusted to account 
     * for this. 
     * @param dataType data type to specify
     * @param size size of data chunk; for complex types each element takes two slots in the raw data vector
     * @see #size
     */
    public DSPChunk(DSPDataType dataType, int size) {
        // For REAL_VECTOR and COMPRESSED_FFT, size counts doubles. For complex types it counts
        // elements of two doubles each.
        this.dataType = dataType; 
        switch(dataType) {
        case REAL_VECTOR: {
            data = new double[size]; 
            break; 
        }
        case COMPRESSED_FFT: {
            data = new double[size]; 
            break; 
        }
        case COMPLEX_FFT: {
            data = new double[2*size]; 
            break; 
        }
        case COMPLEX_VECTOR: {
            data = new double[2*size]; 
            break; 
        }
        }
        this.dataType = dataType; 
    }




    /**
     * Copies data into a dsp chunk. 
     * @param dataType type of data
     * @param data raw data
     */
    DSPChunk(DSPDataType dataType, double[] data) {
        // Rejects null or empty input, and odd lengths for complex types, whose doubles come in
        // re/im pairs.
        if(data==null || data.length==0)
            throw new IllegalArgumentException("Empty data vector in input!");
        switch(dataType) {
        case COMPLEX_FFT: case COMPLEX_VECTOR: {
            if(data.length%2!=0) 
                throw new IllegalArgumentException("Input data of type "+dataType+" should be of even length! Found: "+data.length); 
        } 
        }
        this.dataType = dataType; 
        // The constructor copies, so later in-place steps leave the caller's array untouched.
        this.data = Arrays.copyOf(data, data.length); 
    }

    /**
     * Fills a COMPLEX_FFT spectrum by evaluating tf at integer bin numbers. Bin 0 goes to index 0,
     * bin +i to 2*i, and bin -i to the mirrored slot 2*size-2*i. Only x[0] is set; x[1] stays 0.
     */
    DSPChunk(int size, DSPTransferFunction tf) {
        this.data = new double[2*size];
        this.dataType = DSPDataType.COMPLEX_FFT; 

        double[] x = new double[2]; 
        tf.f(x, 0, data, 0);
        // For even size, the last pass writes bin size/2 and bin -size/2 into the same slot, and
        // the negative value is kept. Example: size 8, i=4 writes index 8 twice.
        for(int i=1; i<=size/2; i++) {
            x[0] = i;
            tf.f(x, 0, data, 2*i);
            x[0] = -i;
            tf.f(x, 0, data, 2*size-2*i);

        }
    }



    /**
     * Converts data into a chunk.
     * @param data data to gather 
     * @return data chunk for data
     */
    public static final DSPChunk wrap(double... data) {
        return wrap(DSPDataType.REAL_VECTOR, data); 
    }

    /**
     * Converts data into a chunk.
     * @param data data to gather 
     * @return data chunk for data
     */
    public static final DSPChunk[] wrap(double[]... data) {
        return wrap(DSPDataType.REAL_VECTOR, data); 
    }

    /**
     * Converts data into a chunk.
     * @param dataType data type to assign
     * @param data new chunk data as input array
     * @return data chunk for data
     */
    public static final DSPChunk wrap(DSPDataType dataType, double... data) {
        if(data==null || data.length==0)
            throw new IllegalArgumentException("Empty data vector in input!");
        switch(dataType) {
        case COMPLEX_FFT: case COMPLEX_VECTOR: {
            if(data.length%2!=0) 
                throw new IllegalArgumentException("Input data of type "+dataType+" should be of even length! Found: "+data.length); 
            break; 
        } 
        }
        // Unlike the constructors, wrap does not copy: the chunk uses the caller's array, and
        // in-place operations write into it.
        DSPChunk ret = new DSPChunk(); 
        ret.data = data; 
        ret.dataType = dataType; 
        return ret; 
    }

    /**
     * Converts data into a chunk.
     * @param dataType data type to assign
     * @param data new chunk data as input array
     * @return data chunk for data
     */
    public static final DSPChunk[] wrap(DSPDataType dataType, double[]... data) {
        DSPChunk[] ret = new DSPChunk[data.length]; 
        for(int i=0; i<ret.length; i++) {
            ret[i] = wrap(dataType, data[i]); 
        }
        return ret; 
    }



    /**
     * Copies the chunk including its internal raw data
     * @return copy of this chunk
     */
    public final DSPChunk copy() {
        DSPChunk ret = new DSPChunk(); 
        ret.dataType = dataType; 
        ret.data = Arrays.copyOf(data, data.length); 
        return ret; 
    }
    
    
    /**
     * Resizes a vector preserving center value by calling up the time domain and finding the middle value. 
     * @param newLength new length
     * @return resized chunk
     */
    public final DSPChunk resizeCentered(int newLength) {
        if(newLength==size()) return this; 
        // After this call the type is REAL_VECTOR or COMPLEX_VECTOR, the only two cases handled
        // below.
        to(DSPDomain.TIME); 
        int common = Math.min(newLength, size()); 
        switch(dataType) {
        case COMPLEX_VECTOR: {
            double[] nC = new double[2*newLength]; 
            // Same scheme as the real case, with c counted in doubles, so every element index is
            // doubled.
            int c = 2*((common+1)/2); 
            System.arraycopy(data, 0, nC, 0, c); 
            System.arraycopy(data, data.length-c+2, nC, nC.length-c+2, c-2); 
            if((size()&1)==0&&newLength>size()) {
                //Duplicating center value
                nC[c] = data[c]; 
                nC[c+1] = data[c+1];
                nC[nC.length-c] = data[c]; 
                nC[nC.length-c+1] = data[c+1];
            } else if((newLength&1)==0&&newLength<size()) {
                //Taking average value between two
                nC[c] = 0.5*(data[c] + data[data.length-c]); 
                nC[c+1] = 0.5*(data[c+1] + data[data.length-c+1]);
            }
            data = nC; 
            break; 
        }
        case REAL_VECTOR: {
            double[] nC = new double[newLength]; 
            // Example, 5 → 8: common=5, c=3. data[0..2] go to nC[0..2], data[3..4] go to nC[6..7],
            // and nC[3..5] stay 0.
            int c = ((common+1)/2); 
            System.arraycopy(data, 0, nC, 0, c); 
            System.arraycopy(data, data.length-c+1, nC, nC.length-c+1, c-1); 
            // Growing from an even size: the element at c, split between both halves, is copied to
            // both sides. Example, 4 → 7: c=2, and data[2] lands at nC[2] and nC[5].
            if((size()&1)==0&&newLength>size()) {
                //Duplicating center value
                nC[c] = data[c]; 
                nC[nC.length-c] = data[c]; 
            } else if((newLength&1)==0&&newLength<size()) {
                //Taking average value between two
                nC[c] = 0.5*(data[c] + data[data.length-c]); 
            }
            data = nC; 
            break; 
        }
        default: throw new IllegalAccessError("Add "+dataType+" here"); 
        }
        return this; 
    }

    /**
     * Resizes the vector, truncating it or padding the end with zeros. 
     * @param newLength number of elements in new vector
     * @return this
     */
    public final DSPChunk resize(int newLength) {
        return resize(newLength, 0, 0); 
    }

    /**
     * Resizes the vector, truncating it or padding the end with the given value. 
     * @param newLength number of elements in new vector
     * @param threshold value for new elements (real part for complex data)
     * @return this
     */
    public final DSPChunk resize(int newLength, double threshold) {
        return resize(newLength, threshold, 0);
    }


    /**
     * Resizes the vector, truncating it or padding the end with the given values. 
     * @param newLength number of elements in new vector
     * @param threshold value for new elements (real part for complex data)
     * @param thresholdI imaginary part of new elements for complex data
     * @return this
     */
    public final DSPChunk resize(int newLength, double threshold, double thresholdI) {
        if(newLength==size()) return this; 
        switch(dataType) {
        case COMPLEX_VECTOR: case COMPLEX_FFT: {
            double[] nC = new double[2*newLength]; 
            System.arraycopy(data, 0, nC, 0, Math.min(nC.length, data.length));
            // Starts at the old element count, so only new elements get the fill value. When
            // shrinking, the loop does not run.
            for(int i=data.length/2; i<newLength; i++) {
                nC[2*i] = threshold; 
                nC[2*i+1] = thresholdI; 
            }
            data = nC; 
            break; 
        }
        case REAL_VECTOR: {
            double[] nC = new double[newLength]; 
            System.arraycopy(data, 0, nC, 0, Math.min(nC.length, data.length));
            // Only padding needs filling. Truncation just drops the tail through the shorter copy.
            if(nC.length>data.length) {
                Arrays.fill(nC, data.length, nC.length, threshold);
            }
            data = nC; 
            break; 
        }
        default: throw new IllegalAccessError("Add "+dataType+" here"); 
        }

        return this; 
    }



    /**
     * Reverses time for signal or spectrum, keeping the element at index 0 in place. 
     * @return this
     */
    public final DSPChunk timeReverse() {
        switch(dataType) {
        case REAL_VECTOR: { 
            // Swaps i with size-i. Index 0 stays, and for even size the middle index maps to
            // itself. Example: size 6 swaps 1↔5 and 2↔4, and 3 stays.
            for(int i=1; i<(size()+1)/2; i++) {
                LinearAlgebra.swap(data, i, size()-i);
            }
            break; 
        }
        case COMPLEX_VECTOR: case COMPLEX_FFT: {
            for(int i=1; i<(size()+1)/2; i++) {
                ComplexAlgebra.swap(data, 2*i, data, 2*(size()-i));
            }
            break; 
        }
        default: throw new IllegalAccessError("Add "+dataType+" here"); 
        }
        return this; 
    }

    /**
     * Moves from current domain to the specified, performing FFT/IFFT as needed. 
     * @param domain domain to end up after preforming transforms if required
     * @return this
     */
    public final DSPChunk to(DSPDomain domain) {
        if(dataType.getDomain()==domain) return this; 

        int l = size(); 
        // The transform is removed from the shared map while in use and put back afterwards. A
        // second thread asking for the same length gets null and builds its own, so one
        // DoubleFFT_1D instance is never used by two threads at once.
        DoubleFFT_1D fft = cache.remove(l); 
        if(fft==null) {
            fft = new DoubleFFT_1D(l); 
        }
        assert fft != null; 
        if(domain==DSPDomain.FREQUENCY) {
            // Real time-domain data is first widened to complex. Already complex data is left as
            // it is.
            to(DSPDataType.COMPLEX_VECTOR); 
            if(dataType==DSPDataType.COMPLEX_VECTOR) {
                fft.complexForward(data);
                dataType = DSPDataType.COMPLEX_FFT; 
            }
        } else if(dataType==DSPDataType.COMPRESSED_FFT) {
            // The inverse is scaled, so a forward and inverse round trip gives back the input
            // values.
            fft.realInverse(data, true);
            dataType = DSPDataType.REAL_VECTOR; 
        } else if(dataType==DSPDataType.COMPLEX_FFT) {
            fft.complexInverse(data, true);
            dataType = DSPDataType.COMPLEX_VECTOR; 
        }
        cache.put(l, fft); 
        return this; 
    }

    /**
     * Converts data into the specified type, performing FFT/IFFT as needed. 
     * @param newDataType type of data to transform into
     * @return this
     */
    public final DSPChunk to(DSPDataType newDataType) {
        if(newDataType==dataType) return this;
        if(dataType.getDomain() != newDataType.getDomain()) {
            int l = size();
            // Same remove/put pattern as in to(DSPDomain), so a cached transform is held by only
            // one caller at a time.
            DoubleFFT_1D fft = cache.remove(l); 
            if(fft==null) {
                fft = new DoubleFFT_1D(l); 
            }
            assert fft != null;
            if(newDataType.getDomain()==DSPDomain.FREQUENCY && dataType==DSPDataType.REAL_VECTOR
                    && newDataType==DSPDataType.COMPRESSED_FFT) {
                // realForward keeps the array length, giving the packed COMPRESSED_FFT layout of l
                // doubles.
                fft.realForward(data);
                dataType = DSPDataType.COMPRESSED_FFT; 
            } else if(newDataType.getDomain()==DSPDomain.FREQUENCY) {
                // Real input first becomes COMPLEX_VECTOR in the time domain, where no transform
                // is done. complexForward then works on l complex elements, which matches the
                // cached length.
                to(DSPDataType.COMPLEX_VECTOR);
                fft.complexForward(data); 
                dataType = DSPDataType.COMPLEX_FFT; 
            } else if(dataType==DSPDataType.COMPRESSED_FFT) {
                fft.realInverse(data, true);
                dataType = DSPDataType.REAL_VECTOR; 
            } else if(dataType==DSPDataType.COMPLEX_FFT) {
                fft.complexInverse(data, true);
                dataType = DSPDataType.COMPLEX_VECTOR; 
            }
            cache.put(l, fft); 
        }
        // The transform step lands on COMPLEX_FFT, COMPRESSED_FFT, REAL_VECTOR or COMPLEX_VECTOR.
        // The code below converts between the two types within the target domain.
        if(newDataType==dataType) return this; 
        if(newDataType.domain==DSPDomain.FREQUENCY) {
            if(dataType==DSPDataType.COMPRESSED_FFT && newDataType==DSPDataType.COMPLEX_FFT) {
                data = ComplexCompressedFFTAlgebra.toCompleteFFT(data);
                dataType = newDataType ; 
                return this;
            }
        } else if(newDataType.domain==DSPDomain.TIME) {
            if(dataType==DSPDataType.REAL_VECTOR && newDataType==DSPDataType.COMPLEX_VECTOR) {
                data = ComplexAlgebra.toComplex(data); 
                dataType = newDataType; 
                return this;
            } else if(newDataType == DSPDataType.REAL_VECTOR && dataType==DSPDataType.COMPLEX_VECTOR) {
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
     * Gets power spectrum from vector, transforming it to frequency domain as needed. 
     * @return power spectrum
     */
    public final double[] getPowerSpectrum() {
        // Transforms this chunk in place as a side effect; later calls see frequency-domain data.
        to(DSPDomain.FREQUENCY);
        return ComplexAlgebra.powerSpectrum(data); 
    }

    /**
     * Sets data and data type from data chunk into this
     * @param dataChunk data chunk to set values in data vector to, extending or shrinking the vector 
     * @return this 
     */
    public final DSPChunk set(DSPChunk dataChunk) {
        dataType = dataChunk.dataType; 
        // Reuses the existing array when the lengths match. If that array came in through wrap,
        // the caller's array is overwritten.
        if(dataChunk.data.length==data.length) {
            System.arraycopy(dataChunk.data, 0, data, 0, data.length);
        } else {
            data = Arrays.copyOf(dataChunk.data, dataChunk.data.length);
        }
        return this; 
    }

    /**
     * Convolves signal with a kernel by multiplying their compressed FFT transforms. 
     * <p>
     * Both this chunk and the kernel are transformed to COMPRESSED_FFT; the result is transformed back 
     * to REAL_VECTOR. 
     * 
     * @param kernel kernel signal to convolve signal by
     * @return this
     */
    public final DSPChunk fastConvolve(DSPChunk kernel) {
        // Both chunks are changed in place, and the kernel stays in COMPRESSED_FFT after the call.
        to(DSPDataType.COMPRESSED_FFT); 
        kernel.to(DSPDataType.COMPRESSED_FFT);
        ComplexCompressedFFTAlgebra.mul(data, kernel.data, data);
        to(DSPDataType.REAL_VECTOR);
        return this; 
    }

    /**
     * Gets size of vector as number of elements. Takes into account complex data types. 
     * @return number of elements of chunk, counting a complex value as one element
     */
    public final int size() {
        // Complex types count a re/im pair as one element, so size() is half the array length.
        switch(dataType) {
        case COMPLEX_FFT: case COMPLEX_VECTOR: {
            return data.length/2;
        }
        case REAL_VECTOR: case COMPRESSED_FFT: {
            return data.length; 
        }
        }
        throw new IllegalAccessError("Add "+dataType+" here"); 
    }


    /**
     * Normalizes the data. Only real vectors are supported. 
     * @return this
     */
    public final DSPChunk normalize() {
        switch(dataType) {
        case REAL_VECTOR: {
            LinearAlgebra.normalize(data);
            break; 
        }
        case COMPLEX_VECTOR: {
            throw new IllegalAccessError("Add "+dataType+" here");
        }
        case  COMPLEX_FFT:  case COMPRESSED_FFT: {
            throw new IllegalAccessError("Add "+dataType+" here");
        }
        }
        return this; 
    }

    /**
     * Stretches or shrinks the signal by resizing its complex FFT, keeping the low frequencies at both 
     * ends of the spectrum. For even sizes the Nyquist value is scaled by sqrt(2)/2 and placed on both sides. 
     * 
     * @param newSize new number of elements
     * @return this, as COMPLEX_FFT
     */
    public final DSPChunk dilate(int newSize) {
        // Zero-pads or truncates the spectrum in the middle, keeping positive bins at the front
        // and negative bins at the back. c is the number of doubles in the positive half, bin 0
        // included.
        to(DSPDataType.COMPLEX_FFT);
        double[] nC = new double[2*newSize]; 
        int c = 2*((size()+1)/2); 
        System.arraycopy(data, 0, nC, 0, c); 
        System.arraycopy(data, data.length-c+2, nC, nC.length-c+2, c-2); 
        // For even size, bin size/2 has no partner and is split over both new halves. Each half
        // gets it scaled by sqrt(2)/2. Example: size 8, c=8, the bin at data[8..9] goes to
        // nC[8..9] and nC[length-8..length-7].
        if((size()&1)==0) {
            // Scaling the new values with a normalization factor 
            nC[c] = Math.sqrt(2)/2*data[c];
            nC[c+1] = Math.sqrt(2)/2*data[c+1];
            nC[nC.length-c] = Math.sqrt(2)/2*data[c]; 
            nC[nC.length-c+1] = Math.sqrt(2)/2*data[c+1];
        }
        data = nC; 
        return this; 
    }

    /** 
     * Center data around center of time domain. <br/>
     * Converts data to REAL_VECTOR first. 
     * @return this, converted to REAL_VECTOR and centered
     */
    public final DSPChunk center() {
        // Ensure real vector, centered around middle
        return to(DSPDataType.REAL_VECTOR).rotate(-size()/2);
    }


    /**
     * Rotates data with offset. Can be used for center. Doesn't convert data for non-TIME types. 
     * <p>
     * This implementation shifts values in place and doesn't use temporary vectors. 
     * @param offset by how much to offset data
     * @return this
     */
    public final DSPChunk rotate(int offset) {
        // Rotates in place by following cycles. Each element moves from index i to i+offset,
        // wrapping at l. cycleCount counts moved doubles, so the outer loop stops once all l have
        // been placed. Example: l=6, offsetMod=2 gives cycles 0→2→4→0 and 1→3→5→1.
        int absoluteOffset = ModulusTools.nonNegativeMod(offset, size());
        if(absoluteOffset==0) return this; 
        int offsetMod; // Offset in doubles (good for complex data)
        switch(dataType) {
        case COMPRESSED_FFT: {
            throw new IllegalAccessError("Add "+dataType+" here");
        }
        case COMPLEX_FFT: case COMPLEX_VECTOR: {
            // Complex data moves by two doubles per element, so real and imaginary parts stay
            // paired.
            offsetMod = 2 * absoluteOffset; 
            break; 
        }
        default: {
            offsetMod = absoluteOffset; 
        }
        }

        double t1, t2; 
        final int l = data.length; 
        int cycleCount = 0; 
        for(int cycleBegin=0; cycleCount!=l; cycleBegin++) {
            int from = cycleBegin; 
            t1 = data[from];
            do { // Linear order of value shifts (only value-by-value)
                int to = from + offsetMod;
                if(to>=l) to = to - l;
                t2 = data[to]; 
                data[to] = t1; 
                t1 = t2; 
                cycleCount++; 
                from = to; 
            } while(from!=cycleBegin); 
        }
        return this; 
    }
    
    /**
     * Low pass filter with order 6. 
     * 
     * @param freqCutoff frequency cutoff for low pass (freq)
     * @return this, filtered 
     */
    public final DSPChunk lowpass(double freqCutoff) {
        return lowpass(freqCutoff, 6); 
    } 

    /**
     * Low pass filter up to freqCutof and with specified order.  
     * @param freqCutoff frequency cutoff
     * @param order order
     * @return this, low pass filtered 
     */
    public final DSPChunk lowpass(double freqCutoff, int order) {
        DSPTransferFunction lowpass = DSPCommonFunctions.lowpassNoPhase(freqCutoff, order); 
        DSPChunk lowpassTF = new DSPChunk(size(), lowpass);
        // The transfer-function chunk is COMPLEX_FFT of the same size. This chunk is put in the
        // same layout before the bin-by-bin product.
        to(DSPDataType.COMPLEX_FFT);
        return convolve(lowpassTF); 
    } 

    /**
     * Convolves a FFT data vector with the simple circular convolution 
     * <p>
     * See {@link #fastConvolve(DSPChunk)} for doing complex multiplication on compressed FFT vectors. 
     * @param kernelChunk kernel to convolve, resized if shorter than this signal 
     *          
     * @return convolved vector
     */
    public final DSPChunk convolve(DSPChunk kernelChunk) {
        // A shorter kernel is zero-padded at its end, in whatever domain it is in, and then moved
        // to the frequency domain. Both changes stay on the caller's kernel.
        if(kernelChunk.size() < size()) {
            kernelChunk = kernelChunk.resize(size()); 
        } else if(kernelChunk.size() > size()){
            throw new IllegalAccessError("Filters can't be longer than signal");
        }
        to(DSPDomain.FREQUENCY);
        kernelChunk.to(DSPDomain.FREQUENCY);
        // Multiplying spectra gives circular convolution. The result stays in the frequency
        // domain.
        DSPTools.complexMultiply(data, kernelChunk.data, data);
        return this; 
    }

   

    /**
     * Deconvolves a FFT data vector with the specified kernel by complex division
     * @param filterChunk the frequency spectrum of a filter or kernel 
     *          
     * @return deconvolved vector
     */
    public final DSPChunk deconvolve(DSPChunk filterChunk) {
        if(filterChunk.size() < size()) {
            // The filter is resized in place, so the caller's chunk grows.
            filterChunk.resize(size()); 
        } else if(filterChunk.size() > size()){
            throw new IllegalAccessError("Filters can't be longer that signal");
        }
        to(DSPDomain.FREQUENCY);
        filterChunk.to(DSPDomain.FREQUENCY);
        DSPTools.complexDivide(this.data, filterChunk.data, this.data);
        return this; 
    }


    /**
     * Autocorrelates the signal with itself.
     * 
     * @return autocorrelated signal 
     */
    public final DSPChunk autocorrelation() {
        // The complex conjugate of the transform is the transform of the mirrored data. 
        return crosscorrelation(this); 
    }

    /**
     * Conjugates the spectrum of this signal and convolves it with the other signal. 
     * @param signal2 signal to run crosscorrelation on
     * @return crosscorrelation of two signals
     */
    public final DSPChunk crosscorrelation(DSPChunk signal2) {
        to(DSPDomain.FREQUENCY);
        switch(dataType) {
        case COMPLEX_FFT: {
            // Negates every imaginary part, which conjugates the spectrum of this signal in place.
            for(int i=0; i<size(); i++) {
                data[2*i+1] = -data[2*i+1]; 
            }
            break;
        }
        default: {
            throw new IllegalAccessError("Add "+dataType+" here");
        }
        }     
        convolve(signal2); 
        return this; 
    }



    /**
     * Gets a textual representation of the vector of contents.
     * <p>
     * Because one may very well not always want to call {@link #done()} on Chunks when performing debugging, this exposes 
     * a string representation of the contents. 
     * 
     * @return array of current data vector. 
     */
    @Override
    public final String toString() {
        if(dataType == DSPDataType.COMPRESSED_FFT) {
            throw new IllegalAccessError("Add "+dataType+" here");
        } else if(dataType==DSPDataType.COMPLEX_FFT || dataType==DSPDataType.COMPLEX_VECTOR) {
            return ComplexAlgebra.toString(data);
        } else if(dataType==DSPDataType.REAL_VECTOR) {
            return Arrays.toString(data);
        }
        throw new IllegalAccessError("Add "+dataType+" here");
    }



    /**
     * Gets a DSPChunk from a data series.
     * @param ds data series
     * @return data chunk for data series
     */
    public static final DSPChunk fromDataSeries(DataSeries ds) {
        // Goes through the copying constructor, so an empty series throws.
        return new DSPChunk(DSPDataType.REAL_VECTOR, ds.getYdata()); 
    }


    /**
     * Gets data series by name.
     * @param p plot containing series
     * @param name name of series
     * @return data series extracted if found, unresized. 
     */
    public static final DSPChunk fromPlot(Plot p, String name) {
        for(int i=0; i<p.getSeriesCount(); i++) {
            DataSeries ds = p.getSeries(i); 
            // Matching ignores case, and the first matching series wins.
            if(ds.getName().equalsIgnoreCase(name)) {
                return fromDataSeries(ds); 
            }
        }
        throw new IllegalArgumentException("No data named found in plot for series "+name); 
    }

    /**
     * Gets data from a plot by concatenating all series in order. 
     * 
     * @param p plot
     * @return data chunk for plot. 
     */
    public static final DSPChunk fromPlot(Plot p) {
        if(p.getSeriesCount()<1) {
            throw new IllegalArgumentException("No data found in plot");
        }
        int seriesCount = p.getSeriesCount(); 

        // Series are concatenated in index order.
        int total = 0; 
        for(int i=0; i<seriesCount; i++) {
            total += p.getSeries(i).getLength(); 
        }

        // Iterate through all series and create unified
        double[] d = new double[total]; 
        int pos = 0; 
        for(int i=0; i<seriesCount; i++) {
            int l = p.getSeries(i).getYdata().length; 
            System.arraycopy(p.getSeries(i).getYdata(), 0, d, pos, l);
            pos += l; 
        }

        return wrap(DSPDataType.REAL_VECTOR, d); 
    }


    /**
     * Simple mean (boxcar) smoothing. Transforms to a REAL_VECTOR first. 
     * @param size size of window to smooth mean across
     * @return this, smoothed with a mean filter
     */
    public final DSPChunk smoothMean(int size) {
        to(DSPDataType.REAL_VECTOR); 
        data = DSPSmoothing.smoothMean(data, size);
        return this; 
    }


    /**
     * Applies a median smoothing filter. Transforms to a REAL_VECTOR first. 
     * @param size size of filter to apply
     * @return this, smoothed with a median filter
     */
    public final DSPChunk smoothMedian(int size) {
        to(DSPDataType.REAL_VECTOR); 
        data = DSPSmoothing.smoothMedian(data, size); 
        return this; 
    }


    /**
     * End the chaining of operations on a vector, getting the results of the 
     * chunk as a 1D array. Automatically transforms to a REAL_VECTOR in the time domain, if that 
     * hasn't already been done. 
     * <p>
     * Use this statement when obtaining results (instead of accessing member 
     * vector <code>data</code>) to ensure that the data vector is contained 
     * in the correct space. 
     * <p>
     * The returned array is a copy of the member vector <code>data</code>. 
     * 
     * @return the data representing the vector 
     */
    public final double[] done() {
        to(DSPDataType.REAL_VECTOR); 
        // Returns a copy, so later operations on the chunk do not change the result.
        return Arrays.copyOf(data, data.length); 
    }





    /**
     * Keyed by size in elements, the length each DoubleFFT_1D was built for, and shared by all
     * chunks and threads.
     */
    static Map<Integer, DoubleFFT_1D> cache = new ConcurrentHashMap<Integer, DoubleFFT_1D>(); 
    




}
