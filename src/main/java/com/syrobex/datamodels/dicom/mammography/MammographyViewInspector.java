/*
 * Works out the MammographyView of one image from its DICOM values. The static entry builds an
 * inspector whose constructor first computes a fallback view by parsing free-text elements. It
 * then reads laterality, view code and modifiers from the coded view data and fills each gap from
 * the fallback. Finally it tags the result with GEN for generated 2D images or BTO for
 * tomosynthesis images, and the orientation code calls isBreastTomosynthesis directly.
 */
package com.syrobex.datamodels.dicom.mammography;

import static StringUtilities.StringCheck.isStringBlank;
import static com.google.common.collect.Sets.newHashSet;

import StringUtilities.StringJoin;

import com.google.common.annotations.VisibleForTesting;
import com.syrobex.datamodels.dicom.BodyPartExamined;
import com.syrobex.datamodels.dicom.ImageLaterality;
import com.syrobex.datamodels.dicom.ImageLateralityInspector;
import com.syrobex.lib.dicomtools.DicomUtils;
import com.syrobex.lib.dicomtools.DicomValueAccessor;
import com.syrobex.lib.dicomtools.DicomValueAccessorUtilities;
import com.syrobex.lib.dicomtools.ImageDicomValueAccessor;
import com.syrobex.lib.dicomtools.Modality;
import com.syrobex.lib.imaging.CodeSequenceMacro;
import com.syrobex.lib.imaging.ViewCode;

import java.util.Set;

public class MammographyViewInspector {

    private static final String IMAGE_TYPE_GENERATED_2D = "DERIVED\\PRIMARY\\TOMOSYNTHESIS\\GENERATED_2D";

    @VisibleForTesting
    public static final String BREAST_TOMOSYNTHESIS_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.13.1.3";

    @VisibleForTesting
    static final String C_VIEW = "C-VIEW";

    @VisibleForTesting
    static final String HOLOGIC = "HOLOGIC";

    private final ImageDicomValueAccessor mDicomValueAccessor;
    private final MammographyView mFallbackView;

    public static MammographyView getMammographyView(ImageDicomValueAccessor imageDicomValueAccessor,
        boolean fallbackOnStudyDesc) {

        return new MammographyViewInspector(imageDicomValueAccessor, fallbackOnStudyDesc).getMammographyView();
    }

    private MammographyViewInspector(ImageDicomValueAccessor imageDicomValueAccessor, boolean fallbackOnStudyDesc) {
        mDicomValueAccessor = imageDicomValueAccessor;
        mFallbackView = getFallbackView(fallbackOnStudyDesc);
    }

    /**
     * Parses element 381, then 239 if that gave UNKNOWN, then 97 only when fallbackOnStudyDesc is
     * set. Parsing happens before the useFallback check. When that check fails, the fallback is an
     * Unpaired view with code UNKNOWN and no modifiers, so the coded data alone decides the view
     * code.
     */
    private MammographyView getFallbackView(boolean fallbackOnStudyDesc) {
        MammographyView fallbackView = MammographyViewParser.parse(
            mDicomValueAccessor.getElementValueString(381, ""));

        if (fallbackView.getViewCode() == MammographyViewCode.UNKNOWN) {
                fallbackView = MammographyViewParser.parse(
                mDicomValueAccessor.getElementValueString(239, ""));
        }

        if ((fallbackView.getViewCode() == MammographyViewCode.UNKNOWN) && fallbackOnStudyDesc) {
            fallbackView = MammographyViewParser.parse(
                mDicomValueAccessor.getElementValueString(97, ""));
        }

        if (useFallback()) {
            return fallbackView;
        }

        return MammographyView.create(ImageLaterality.Unpaired, MammographyViewCode.UNKNOWN);
    }

    /**
     * Calling equals on the constants means a missing element, read as null, fails the comparison
     * instead of throwing.
     */
    private boolean useFallback() {
        String modality = mDicomValueAccessor.getElementValueString(81, null);
        String bodyPartValue = mDicomValueAccessor.getElementValueString(182, null);

        return Modality.MG.getModalityString().equals(modality)
            || BodyPartExamined.BREAST.getDicomValue().equals(bodyPartValue);
    }

    private MammographyView getMammographyView() {
        ImageLaterality laterality = ImageLateralityInspector.lookup(mDicomValueAccessor);
        if (laterality == null) {
            laterality = mFallbackView.getLaterality();
        }

        if (laterality == null) {
            laterality = ImageLaterality.Unpaired;
        }

        MammographyViewCode viewCode = getViewCode();

        boolean fallbackViewCode = false;
        // A view code that is missing, invalid or unmatched arrives as UNKNOWN and is replaced by
        // the fallback's code, which may itself be UNKNOWN.
        if (viewCode == MammographyViewCode.UNKNOWN) {
            viewCode = mFallbackView.getViewCode();
            fallbackViewCode = true;
        }

        Set<MammographyViewCode> modifiers = getViewModifiers();
        // Fallback modifiers are used only when the fallback also supplied the view code and no
        // coded modifiers were found. newHashSet gives a separate set, so the tag added below
        // leaves the fallback view unchanged.
        if (modifiers.isEmpty() && fallbackViewCode) {
            modifiers = newHashSet(mFallbackView.getModifiers());
        }

        // GEN takes priority: a generated 2D image gets GEN and never BTO, even when its SOP class
        // is tomosynthesis.
        if (isGenerated2D(mDicomValueAccessor)) {
            modifiers.add(MammographyViewCode.GEN);
        } else if (isBreastTomosynthesis(mDicomValueAccessor)) {
            modifiers.add(MammographyViewCode.BTO);
        }

        return MammographyView.create(laterality, viewCode, modifiers);
    }

    /**
     * Joins element 58 with backslashes and compares the whole string with
     * IMAGE_TYPE_GENERATED_2D, so extra or reordered values do not match. A missing element or a
     * mismatch falls through to the description check.
     */
    private static boolean isGenerated2D(ImageDicomValueAccessor accessor) {
        String[] imageType = DicomUtils.getStringArray(accessor, 58);

        if (imageType == null) {
            return isHologicCView(accessor);
        }

        if (StringJoin.arrayJoin(imageType, "\\").equals(IMAGE_TYPE_GENERATED_2D)) {
            return true;
        }

        return isHologicCView(accessor);
    }

    /**
     * Requires all of these: a non-blank element 97; at most one frame in element 464, which
     * counts as 1 when absent; element 84 containing the manufacturer constant; and element 97
     * containing C_VIEW. Both text tests ignore case. For example, a single-frame image that meets
     * the other tests passes, while the same image with 2 frames fails.
     */
    private static boolean isHologicCView(ImageDicomValueAccessor accessor) {
        String description = accessor.getElementValueString(97, "");

        if (isStringBlank(description)) {
            return false;
        }

        int numberOfFrames = accessor.getElementValueInt(464, 1);

        if (numberOfFrames > 1) {
            return false;
        }

        String manufacturer = accessor.getElementValueString(84, "");

        if (!manufacturer.toLowerCase().contains(HOLOGIC.toLowerCase())) {
            return false;
        }

        return (description.toLowerCase().contains(C_VIEW.toLowerCase()));
    }

    /**
     * Element 62 is read as a string; a null value fails the comparison.
     */
    public static boolean isBreastTomosynthesis(DicomValueAccessor accessor) {
        return isBreastTomosynthesis((String) accessor.getElementValue(62));
    }

    public static boolean isBreastTomosynthesis(String sopClassUid) {
        return BREAST_TOMOSYNTHESIS_SOP_CLASS.equals(sopClassUid);
    }

    private static ViewCode getViewCode(DicomValueAccessor accessor) {
        ViewCode viewCode = DicomValueAccessorUtilities.createViewCode(accessor);
        return DicomValueAccessorUtilities.isViewCodeValid(viewCode) ? viewCode : null;
    }

    private MammographyViewCode getViewCode() {
        ViewCode viewCode = getViewCode(mDicomValueAccessor);
        return MammographyViewCodeUtils.lookup(viewCode == null ? null : viewCode.getCode());
    }

    /**
     * Modifier codes that resolve to UNKNOWN are dropped, so unrecognised modifiers disappear and
     * duplicates collapse. The set stays mutable because getMammographyView adds GEN or BTO to it.
     */
    private Set<MammographyViewCode> getViewModifiers() {
        ViewCode viewCode = getViewCode(mDicomValueAccessor);
        Set<MammographyViewCode> viewModifiers = newHashSet();

        if (viewCode == null) {
            return viewModifiers;
        }

        for (CodeSequenceMacro modCode : viewCode.getViewModifierCodes()) {
            viewModifiers.add(MammographyViewCodeUtils.lookup(modCode));
        }

        viewModifiers.remove(MammographyViewCode.UNKNOWN);

        return viewModifiers;
    }
}
