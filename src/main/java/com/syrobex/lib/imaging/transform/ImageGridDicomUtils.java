/*
 * Reads image geometry from a DICOM image's value accessor and turns it into Coordinate4D vectors,
 * spacings and finally an ImageGrid. The vector getters wrap optional DICOM vectors and return
 * null when no vector is produced, and getNormalVector builds on the row and column getters.
 * getImageGrid checks the image size, then gives ImageGridUtils a DicomCoordinateProvider that
 * re-reads each geometric value from the same accessor on demand. isHologicOrientationMatching
 * compares two sources of row and column direction for one vendor's tomosynthesis images, and the
 * provider exposes it as isOrientationMatching.
 */
package com.syrobex.lib.imaging.transform;

import com.syrobex.datamodels.dicom.mammography.MammographyViewInspector;
import com.syrobex.datamodels.dicom.DicomVector;
import com.syrobex.datamodels.dicom.DicomVectors;
import com.syrobex.datamodels.dicom.ImageDirection;
import com.syrobex.datamodels.dicom.PatientViewOrientation;
import com.syrobex.datamodels.dicom.PatientViewOrientations;
import com.syrobex.lib.dicomtools.DicomUltrasoundRegionDataProvider;
import com.syrobex.lib.dicomtools.DicomValueAccessor;
import com.syrobex.lib.dicomtools.DicomValueAccessorUtilities;
import com.syrobex.lib.dicomtools.ImageDicomCalibrationInfo;
import com.syrobex.lib.dicomtools.ImageDicomValueAccessor;
import com.syrobex.lib.dicomtools.UltrasoundRegionPixelSpacingExtractor;
import com.syrobex.lib.imaging.FrameOfReference;
import com.syrobex.lib.imaging.ImageId;
import com.syrobex.lib.imaging.ImagingDicomUtils;

import java.util.Optional;

/**
 * DICOM-related utilities for images
 */
public class ImageGridDicomUtils {

    public static Coordinate4D getRowVector(ImageDicomValueAccessor valueAccessor) {
        return createCoordinate4D(DicomVectors.getRowVector(valueAccessor)).orElse(null);
    }

    public static Coordinate4D getColumnVector(ImageDicomValueAccessor valueAccessor) {
        return createCoordinate4D(DicomVectors.getColumnVector(valueAccessor)).orElse(null);
    }

    /**
     * Maps a present DicomVector to a Coordinate4D and keeps an empty Optional empty, so the
     * public callers can turn absence into null with orElse.
     */
    private static Optional<Coordinate4D> createCoordinate4D(Optional<DicomVector> vector) {
        return vector.map(dicomVector -> Coordinate4D.from(dicomVector));
    }

    /**
     * The normal is row × column. Swapping the operands would flip its sign. When either direction
     * is missing, the result is null rather than a partial value.
     */
    public static Coordinate4D getNormalVector(ImageDicomValueAccessor valueAccessor) {
        Coordinate4D rowVector = getRowVector(valueAccessor);
        Coordinate4D columnVector = getColumnVector(valueAccessor);
        if (rowVector == null || columnVector == null) {
            return null;
        }
        return rowVector.cross(columnVector);
    }

    private static Optional<Coordinate4D> getSpatialVector(DicomValueAccessor valueAccessor, int tag, int additionalPatientInfo) {
        Object positionPatient = valueAccessor.getElementValue(tag);
        return createCoordinate4D(DicomVectors.getSpatialVector(positionPatient, additionalPatientInfo));
    }

    public static Coordinate4D getPatientOrientationRowVector(DicomValueAccessor valueAccessor) {
        return getPatientOrientationVector(valueAccessor, 0);
    }

    public static Coordinate4D getPatientOrientationColumnVector(DicomValueAccessor valueAccessor) {
        return getPatientOrientationVector(valueAccessor, 1);
    }

    /**
     * Index 0 selects the row entry and index 1 the column entry of the same orientation element,
     * matching the two public wrappers above.
     */
    private static Coordinate4D getPatientOrientationVector(DicomValueAccessor valueAccessor, int index) {
        Object orientation = valueAccessor.getElementValue(436);
        return ImageGridUtils.getPatientOrientationVector(orientation, index);
    }

    public static Coordinate4D getPosition(ImageDicomValueAccessor valueAccessor) {
        // The position is read from the sub-accessor returned by DicomValueAccessorUtilities, not
        // from the image accessor itself, with extra info 0. The result is null when no vector is
        // produced.
        DicomValueAccessor patientPlane = DicomValueAccessorUtilities.getImagePositionPatientAccessor(valueAccessor);
        return getSpatialVector(patientPlane, 440, 0).orElse(null);
    }

    /**
     * Row spacing takes index 1 of the pixel spacing array and column spacing takes index 0.
     * orNull hands a missing spacing to getDimensionSpacing as null.
     */
    public static double getRowSpacing(ImageDicomValueAccessor valueAccessor) {
        double[] pixelSpacing = ImagingDicomUtils.getPixelSpacing(valueAccessor).orNull();
        return ImageGridUtils.getDimensionSpacing(pixelSpacing, 1);
    }

    public static double getColumnSpacing(ImageDicomValueAccessor valueAccessor) {
        double[] pixelSpacing = ImagingDicomUtils.getPixelSpacing(valueAccessor).orNull();
        return ImageGridUtils.getDimensionSpacing(pixelSpacing, 0);
    }

    /**
     * Adapts the accessor to ImageGridUtils.CoordinateProvider. It caches nothing, so each getter
     * call repeats the DICOM lookup against the accessor.
     */
    private static class DicomCoordinateProvider implements ImageGridUtils.CoordinateProvider {

        private final ImageDicomValueAccessor mValueAccessor;

        public DicomCoordinateProvider(ImageDicomValueAccessor valueAccessor) {
            super();
            mValueAccessor = valueAccessor;
        }

        @Override
        public Coordinate4D getRowVector() {
            return ImageGridDicomUtils.getRowVector(mValueAccessor);
        }

        @Override
        public Coordinate4D getColumnVector() {
            return ImageGridDicomUtils.getColumnVector(mValueAccessor);
        }

        @Override
        public Coordinate4D getPosition() {
            return ImageGridDicomUtils.getPosition(mValueAccessor);
        }

        @Override
        public double getRowSpacing() {
            return ImageGridDicomUtils.getRowSpacing(mValueAccessor);
        }

        @Override
        public double getColumnSpacing() {
            return ImageGridDicomUtils.getColumnSpacing(mValueAccessor);
        }

        @Override
        public Coordinate4D getPatientOrientationRowVector() {
            return ImageGridDicomUtils.getPatientOrientationRowVector(mValueAccessor);
        }

        @Override
        public Coordinate4D getPatientOrientationColumnVector() {
            return ImageGridDicomUtils.getPatientOrientationColumnVector(mValueAccessor);
        }

        @Override
        public Object[] getPixelAspectRatio() {
            // The cast throws ClassCastException if the element holds anything other than an
            // Object array. A null value passes through as null.
            return (Object[]) mValueAccessor.getElementValue(473);
        }

        @Override
        public FrameOfReference getFrameOfReference() {
            return ImagingDicomUtils.getFrameOfReference(mValueAccessor);
        }

        @Override
        public ImageDicomCalibrationInfo getImageDicomCalibrationInfo() {
            return ImagingDicomUtils.getImageDicomCalibrationInfo(mValueAccessor);
        }

        /**
         * Builds a fresh region data provider and spacing extractor on each call. The region
         * counts as valid exactly when the extractor returns non-null calibration info, and that
         * info is then discarded.
         */
        @Override
        public boolean hasValidUltrasoundRegion() {
            DicomUltrasoundRegionDataProvider dicomUltrasoundRegionDataProvider = new DicomUltrasoundRegionDataProvider(mValueAccessor);
            UltrasoundRegionPixelSpacingExtractor pixelSpacingExtractor = new UltrasoundRegionPixelSpacingExtractor(dicomUltrasoundRegionDataProvider);
            ImageDicomCalibrationInfo imageDicomCalibrationInfo = pixelSpacingExtractor.getPixelSpacing();
            return imageDicomCalibrationInfo != null;
        }

        @Override
        public boolean isOrientationMatching() {
            return ImageGridDicomUtils.isHologicOrientationMatching(mValueAccessor);
        }
    }

    /**
     * Matched against the upper-cased manufacturer, so the check ignores case and also accepts any
     * manufacturer name that merely contains this text.
     */
    public static final String HOLOGIC = "HOLOGIC";

    /**
     * For Hologic images of SOP class "1.2.840.10008.5.1.4.1.1.13.1.3", checks whether the row and column
     * directions given by the patient orientation element agree with the directions derived from the
     * image orientation (patient).
     *
     * @param valueAccessor
     *            valueAccessor for the image
     * @return false only if both sets of directions are known and differ; true otherwise.
     */
    public static boolean isHologicOrientationMatching(ImageDicomValueAccessor valueAccessor) {
        // The manufacturer defaults to an empty string, so toUpperCase never meets null. The SOP
        // class comparison calls equals on the constant, so a null class simply gives false.
        String manufacturer = valueAccessor.getElementValueString(84, "");
        String sopClass = (String) valueAccessor.getElementValue(62);
        boolean isBreastTomosynthesisSopClass = MammographyViewInspector.BREAST_TOMOSYNTHESIS_SOP_CLASS.equals(sopClass);
        Object orientation = valueAccessor.getElementValue(436);

        if (manufacturer.toUpperCase().contains(HOLOGIC) && isBreastTomosynthesisSopClass && orientation != null) {
            ImageDirection columnDirectionFromTag = null;
            ImageDirection rowDirectionFromTag = null;

            // The row value is looked up whole, while the column value is cut to its first
            // character, so only that letter decides the column direction. If a lookup returns
            // null, the method falls through to true.
            String rowOrientationString = ImageGridUtils.getPatientOrientation(orientation, 0);
            rowDirectionFromTag = ImageDirection.lookupByLetterId(rowOrientationString);

            String columnOrientationString = ImageGridUtils.getPatientOrientation(orientation, 1).substring(0, 1);
            columnDirectionFromTag = ImageDirection.lookupByLetterId(columnOrientationString);

            Optional<PatientViewOrientation> imageOrientationPatientOpt = PatientViewOrientations.fromImageOrientationPatient(valueAccessor);
            // Any missing piece falls through to true, so a mismatch is reported only when both
            // tag directions and the derived orientation are known. For example, a tag row P and
            // column L checked against a derived row P and column F: the rows agree and the
            // columns differ, so the result is false.
            if (imageOrientationPatientOpt.isPresent() && rowDirectionFromTag != null && columnDirectionFromTag != null) {
                String rowDirectionFromImageOrientationPatientString = imageOrientationPatientOpt.get().getRowDirection().getLetterId();
                String columnDirectionFromImageOrientationPatientString = imageOrientationPatientOpt.get().getColumnDirection().getLetterId();
                return rowDirectionFromTag.getLetterId().equalsIgnoreCase(rowDirectionFromImageOrientationPatientString) && columnDirectionFromTag.getLetterId().equalsIgnoreCase(columnDirectionFromImageOrientationPatientString);
            }
        }

        return true;
    }

    /**
     * A negative width or height rejects the image, with the value of element 63 in the message;
     * zero passes. Height is passed before width to ImageGridUtils.
     */
    public static ImageGrid getImageGrid(ImageDicomValueAccessor valueAccessor, ImageId imageId) {
        int imageWidth = ImagingDicomUtils.getImageWidth(valueAccessor);
        int imageHeight = ImagingDicomUtils.getImageHeight(valueAccessor);
        if (imageWidth < 0 || imageHeight < 0) {
            throw new IllegalArgumentException(String.format("Image is missing rows or colums: %s", valueAccessor.getElementValue(63)));
        }

        return ImageGridUtils.getImageGrid(imageId, imageHeight, imageWidth, new DicomCoordinateProvider(valueAccessor));
    }
}
