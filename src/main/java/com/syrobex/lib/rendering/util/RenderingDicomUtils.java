package com.syrobex.lib.rendering.util;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.syrobex.lib.dicomtools.DicomValueAccessor;
import com.syrobex.lib.dicomtools.DicomValueAccessorUtilities;
import com.syrobex.lib.dicomtools.ImageDicomValueAccessor;
import com.syrobex.lib.dicomtools.PixelValueUtils;
import com.syrobex.lib.imaging.ImagingDicomUtils;
import com.syrobex.lib.imaging.VoiLutFunction;
import com.syrobex.lib.imaging.WindowLevel;
import com.syrobex.lib.imaging.transform.LinearTransform1D;
import com.syrobex.lib.imaging.transform.Transform1D;
import com.syrobex.lib.imaging.transform.TransformException;
import com.syrobex.lib.rendering.ColourmapParameters;
import com.syrobex.lib.rendering.ImageParameters;
import com.syrobex.lib.rendering.LookupTable;
import com.syrobex.lib.rendering.LookupTableTransform1D;
import com.syrobex.lib.rendering.PaletteColor;
import com.syrobex.lib.rendering.PaletteColorFactory;
import com.syrobex.lib.rendering.PixelDisplayValueMappingFunction;
import com.syrobex.lib.rendering.PixelDisplayValueMappingFunctionFactory;
import com.syrobex.tools.lib.math.DoubleRange;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.Range;

/**
 * Utilities to provide DICOM-related helper methods to rendering client code that require DICOM knowledge, but avoid the need of incorporating code written
 * against the DICOM value dictionary library elsewhere in the system.
 */
public class RenderingDicomUtils {

    /**
     * Pairs the stored minimum and maximum pixel values with the caller's pixel representation.
     */
    public static ImageParameters.ImagePixelRangeInfo getPixelValueRangeInfo(DicomValueAccessor da, int pixelRepresentation) {
        return new ImageParameters.ImagePixelRangeInfo(PixelValueUtils.getPixelMinimum(da), PixelValueUtils.getPixelMaximum(da), pixelRepresentation);
    }

    /**
     * Returns null when no padding range can be read, so callers must handle a missing result.
     */
    public static ImageParameters.ImagePixelRangeInfo getPixelPaddingValueRangeInfo(DicomValueAccessor da, int pixelRepresentation) {
        Range r = PixelValueUtils.getPixelPaddingValueRange(da);
        if (r == null) {
            return null;
        }
        return new ImageParameters.ImagePixelRangeInfo(r.getMinimumInteger(), r.getMaximumInteger(), pixelRepresentation);
    }

    /**
     * Maps the stored minimum and maximum through the pixel value transform with a zero
     * bits-stored offset; the bounds are used in that order, not re-sorted.
     */
    public static DoubleRange getRealPixelValueRange(ImageDicomValueAccessor da) {
        Transform1D t = createPixelValueTransform(da, 0);
        int minPV = PixelValueUtils.getPixelMinimum(da);
        int maxPV = PixelValueUtils.getPixelMaximum(da);
        double minRV = t.transform(minPV);
        double maxRV = t.transform(maxPV);
        return new DoubleRange(minRV, maxRV);
    }

    /**
     * Palette colour images always get the identity transform. Otherwise only the first item of
     * sequence 505 is used, and its LUT is read with the pixel representation's signedness.
     * bitsStored shifts the linear offset by slope times its value, and is added to the LUT's
     * descriptor value; callers in this class pass 0.
     */
    public static Transform1D createPixelValueTransform(ImageDicomValueAccessor da, int bitsStored) {
        if (isPaletteColor(da)) {
            return Transform1D.createIdentityTransform1D();
        }
        ImageDicomValueAccessor modalityLutSequence = da.getSequenceItem(505, 0);
        if (modalityLutSequence != null) {
            return createLookupTablePixelValueTransform(modalityLutSequence, PixelValueUtils.isSignedPixelRepresentation(da), bitsStored);
        } else {
            return createLinearPixelValueTransform(da, bitsStored);
        }
    }

    private static Transform1D createLinearPixelValueTransform(ImageDicomValueAccessor da, int bitsStored) {
        DicomValueAccessor transformValueAccessor = DicomValueAccessorUtilities.getPixelValueTransformAccessor(da);
        // Rescale Slope seems to be defined as not present if the value is 1, and weird things follow if this
        // value is not the one-value (like 0, for example)
        double slope = transformValueAccessor.getElementValueDouble(490, 1.0);
        double intercept = transformValueAccessor.getElementValueDouble(489, 0.0);
        // A zero slope is replaced by slope 1 and intercept 0, so the stored intercept is dropped
        // too.
        if (slope == 0) {
            slope = 1;
            intercept = 0;
        }
        try {
            // For example, slope 2, intercept 10 and bitsStored 3 give (2, 4); with bitsStored 0
            // they give (2, 10).
            return new LinearTransform1D(slope, intercept - slope * bitsStored);
            //This is very unlikely to happen
        } catch (TransformException e) {
            // Null is returned when LinearTransform1D rejects the parameters.
            return null;
        }
    }

    private static Transform1D createLookupTablePixelValueTransform(DicomValueAccessor lookupTableSequenceItem, boolean signedRange, int expectedOutputBits) {
        LookupTable lut = createLookupTable(lookupTableSequenceItem, signedRange, expectedOutputBits);
        return new LookupTableTransform1D(lut);
    }

    public static ColourmapParameters createColourmapParameters(ImageDicomValueAccessor da, WindowLevel wl) {
        ColourmapParameters cp = new ColourmapParameters(wl);
        cp.setPixelDisplayValueMappingFunction(createPixelDisplayValueMappingFunction(da));
        cp.setInvert(getDefaultCmapInvert(da));
        return cp;
    }

    /**
     * A sigmoid VOI LUT function takes precedence over any VOI LUT sequence.
     */
    public static PixelDisplayValueMappingFunction createPixelDisplayValueMappingFunction(ImageDicomValueAccessor da) {
        if (ImagingDicomUtils.getVoiLutFunction(da) == VoiLutFunction.SIGMOID) {
            return PixelDisplayValueMappingFunctionFactory.createSigmoidFunction();
        }
        ImageDicomValueAccessor vois = da.getSequenceItem(510, 0);

        // Element 476 is required up front because the signedness check throws
        // IllegalArgumentException when rescale tags exist but 476 does not.
        if (vois != null && da.hasElement(476)) {
            // Only the first VOI LUT item is used, and 0 is passed as the expected output bits.
            return createLookupTableMappingFunction(vois, 0, isSignedModalityLutTransformOutputRange(da), getRealPixelValueRange(da));
        } else {
            return PixelDisplayValueMappingFunctionFactory.createLinearFunction();
        }
    }

    /**
     * The LUT gets 0 added to its descriptor value; expectedOutputBits goes to the tabular
     * function instead. The parameter order differs from createLookupTable.
     */
    public static PixelDisplayValueMappingFunctionFactory.TabularPixelDisplayValueMappingFunction
            createLookupTableMappingFunction(DicomValueAccessor lookupTableSequenceItem, int expectedOutputBits,
                                             boolean signedRange, DoubleRange realValueRange) {
        return PixelDisplayValueMappingFunctionFactory.createTabularFunction(
                createLookupTable(lookupTableSequenceItem, signedRange, 0),
                expectedOutputBits, realValueRange);
    }

    /**
     * Returns one LUT per VOI item, or an empty immutable list when there are no items or element
     * 476 is absent.
     */
    public static List<LookupTable> getVoiLookupTableList(ImageDicomValueAccessor da) {
        DicomValueAccessor[] vois = (DicomValueAccessor[]) da.getElementValue(510);
        if (vois == null || vois.length < 1) {
            return ImmutableList.of();
        }
        if (!da.hasElement(476)) {
            return ImmutableList.of();
        }
        boolean signedRange = isSignedModalityLutTransformOutputRange(da);
        List<LookupTable> list = new ArrayList<>();
        for (int i = 0; i < vois.length; i++) {
            list.add(createLookupTable(vois[i], signedRange, 0));
        }
        return list;
    }

    /**
     * Returns true if the input DICOM image will have a signed output range after the modality LUT or rescale slope/intercept transform is applied. The algorithm takes into
     * account the pixel representation of the image as well as the pixel value transformation (modality LUT sequence or rescale slope/intercept tags). This is a complicated
     * matter and this code tries it best.
     *
     * @param da A DICOM image with a non-paletted photometric interpretation.
     */
    public static boolean isSignedModalityLutTransformOutputRange(ImageDicomValueAccessor da) {
        // With a modality LUT sequence item, the output is always treated as unsigned.
        if (da.getSequenceItem(505, 0) != null) {
            return false;
        }
        ImageDicomValueAccessor transformValueAccessor = DicomValueAccessorUtilities.getPixelValueTransformAccessor(da);
        // With neither slope nor intercept present, the signedness follows the pixel
        // representation alone.
        if (!transformValueAccessor.hasElement(490) &&
                !transformValueAccessor.hasElement(489)) {
            return PixelValueUtils.isSignedPixelRepresentation(da);
        }
        Number storedBits = (Number) da.getElementValue(476);
        //This is a required field, if we don't have it then the image was incorrect all along.
        if (storedBits == null) {
            throw new IllegalArgumentException("The given SOP instance is missing the (0028,0101) Bits Stored DICOM element.");
        }
        int bitsStored = storedBits.intValue();
        //If we are pretending to be signed but the image isn't actually signed, MIN will be in fact 0
        int MIN = PixelValueUtils.isSignedPixelRepresentation(da) ? -(1 << (bitsStored - 1)) : 0;
        // The output is signed only if the smallest stored value maps below zero; for example,
        // unsigned data with intercept -1024 maps 0 to -1024 and yields true.
        return createPixelValueTransform(da, 0).transform(MIN) < 0.0;
    }

    /**
     * Returns a LookupTable from the given DICOM sequence item accessor. The signedness of the user input data is needed to properly interpret the values of the LUT Data
     * DICOM element (0028,3006). A LUT Data element with 16-bit words can hold the mathematical output of a signed or unsigned LUT. However, a <code>LookupTable</code> can
     * only hold a signed or an unsigned LUT, not both. If you have a 16-bit signed input pixel value domain and a 16-bit unsigned LUT Output Range (not a good idea but it does
     * happen, typically for sloppy PET images like all NM fusion images), then if you cast out-of-range data (< 0) to a signed int you will corrupt the LUT. The solution is to
     * let the lut signedness follow the pixel data after previous transformations.
     */
    private static LookupTable createLookupTable(DicomValueAccessor lookupTableSequenceItem, boolean readAsSignedValues, int sierraExpectedOutputBits) {
        // getLutDescriptor needs at least three Integer entries in element 506; otherwise the
        // casts or indexing throw.
        Integer[] lutDescriptor = getLutDescriptor(lookupTableSequenceItem);
        // Signed reading reinterprets the value as 16 bits, so 65535 becomes -1 and 32768 becomes
        // -32768.
        int N = readAsSignedValues ? (int) lutDescriptor[1].shortValue() : lutDescriptor[1];
        return new LookupTable(getLutData(lookupTableSequenceItem), N + sierraExpectedOutputBits, getLutExplanation(lookupTableSequenceItem));
    }

    public static Optional<String> getLutExplanation(DicomValueAccessor lookupTableSequenceItem) {
        // Absent only if the accessor returns null despite the "" default.
        return Optional.fromNullable(lookupTableSequenceItem.getElementValueString(507, ""));
    }

    public static Integer[] getLutDescriptor(DicomValueAccessor lookupTableSequenceItem) {
        // A null element value makes the indexing below throw NullPointerException.
        Object[] descriptorValue = (Object[]) lookupTableSequenceItem.getElementValue(506);
        return new Integer[] {(Integer) descriptorValue[0], (Integer) descriptorValue[1], (Integer) descriptorValue[2]};
    }

    public static int[] getLutData(DicomValueAccessor lookupTableSequenceItem) {
        Object[] lutValueObjects = (Object[]) lookupTableSequenceItem.getElementValue(509);
        int[] lutData = new int[lutValueObjects.length];

        for (int i = 0; i < lutData.length; i++) {
            // Any Number is accepted; values are narrowed by intValue with no masking or sign
            // adjustment.
            lutData[i] = ((Number) lutValueObjects[i]).intValue();
        }
        return lutData;
    }

    /**
     * Returns whether the colourmap should be inverted by default for the given image.
     *
     * There are 3 cases to consider:
     * - images that have a modality LUT sequence:
     *     > invert = (MONOCHROME1)
     * - images that have a negative rescale slope:
     *     > invert = !(MONOCHROME1)
     * - images that have only a positive/default rescale slope:
     *     > invert = (MONOCHROME1)
     */
    public static boolean getDefaultCmapInvert(ImageDicomValueAccessor da) {
        // Comparing from the constant side keeps an absent element from throwing; a non-String
        // value still fails the cast.
        boolean dicomCmapInvert = "MONOCHROME1".equals((String) da.getElementValue(462));

        // The presence of element 505 alone decides this branch, even if it holds no items.
        if (da.hasElement(505)) {
            return dicomCmapInvert;
        } else {
            ImageDicomValueAccessor transformValueAccessor = DicomValueAccessorUtilities.getPixelValueTransformAccessor(da);
            double slope = transformValueAccessor.getElementValueDouble(490, 1.0);
            boolean dicomSlopeInvert = slope < 0;
            // Only a strictly negative slope flips the result; for example, MONOCHROME2 with slope
            // -1 inverts, while a zero slope does not.
            return dicomSlopeInvert ? !dicomCmapInvert : dicomCmapInvert;
        }
    }

    /**
     * Returns a {@link PaletteColor} for the given image, if the image has a Palette Color photometric interpretation, otherwise returns null.
     *
     * @param da The image for which the palette color is being requested.
     *
     * @return The palette color for the image, or null if the image is not palette color photometric.
     */
    public static PaletteColor getPaletteColor(ImageDicomValueAccessor da) {
        if (!isPaletteColor(da)) return null;
        return PaletteColorFactory.createPaletteColor(da);
    }

    public static boolean isPaletteColor(ImageDicomValueAccessor da) {
        return ImagingDicomUtils.isPaletteColor(da);
    }
}
