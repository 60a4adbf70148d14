/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the public DICOM standard (part 5
 * value representations and transfer syntaxes; part 6 data dictionary) only. Package-private helper of the stand-in.
 */
package com.archimed.dicom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Value representation and transfer syntax rules shared by the reader and the writer.
 */
final class VRs {
    static final int IMPLICIT_LITTLE_ENDIAN = 8193;
    static final int EXPLICIT_LITTLE_ENDIAN = 8194;
    static final int EXPLICIT_BIG_ENDIAN = 8195;

    static final int ITEM = 0xFFFEE000;
    static final int ITEM_DELIMITATION = 0xFFFEE00D;
    static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    static final int PIXEL_DATA = 0x7FE00010;

    private static final Set<String> TEXT = new HashSet<String>(Arrays.asList(
            "AE", "AS", "CS", "DA", "DS", "DT", "IS", "LO", "LT", "PN", "SH", "ST", "TM", "UI", "UT", "UC", "UR"));
    private static final Set<String> LONG_LENGTH = new HashSet<String>(Arrays.asList(
            "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV"));

    /** VRs of common standard tags that have no dictionary index, so that elements read in the
     *  implicit syntax keep their VR when written explicit. */
    private static final Map<Integer, String> MORE_VRS = new HashMap<Integer, String>();

    static {
        v(0x0008, 0x0015, "DT"); // InstanceCoercionDateTime
        v(0x0008, 0x0061, "CS"); // ModalitiesInStudy
        v(0x0008, 0x0103, "SH"); // CodingSchemeVersion
        v(0x0008, 0x1048, "PN"); // PhysiciansOfRecord
        v(0x0008, 0x1080, "LO"); // AdmittingDiagnosesDescription
        v(0x0008, 0x1120, "SQ"); // ReferencedPatientSequence
        v(0x0008, 0x1199, "SQ"); // ReferencedSOPSequence
        v(0x0008, 0x1250, "SQ"); // RelatedSeriesSequence
        v(0x0008, 0x2127, "SH"); // ViewName
        v(0x0008, 0x3010, "UI"); // IrradiationEventUID
        v(0x0010, 0x0050, "SQ"); // PatientInsurancePlanCodeSequence
        v(0x0010, 0x1040, "LO"); // PatientAddress
        v(0x0010, 0x21B0, "LT"); // AdditionalPatientHistory
        v(0x0018, 0x0020, "CS"); // ScanningSequence
        v(0x0018, 0x0021, "CS"); // SequenceVariant
        v(0x0018, 0x0022, "CS"); // ScanOptions
        v(0x0018, 0x0023, "CS"); // MRAcquisitionType
        v(0x0018, 0x0080, "DS"); // RepetitionTime
        v(0x0018, 0x0081, "DS"); // EchoTime
        v(0x0018, 0x0083, "DS"); // NumberOfAverages
        v(0x0018, 0x0084, "DS"); // ImagingFrequency
        v(0x0018, 0x0087, "DS"); // MagneticFieldStrength
        v(0x0018, 0x0091, "IS"); // EchoTrainLength
        v(0x0018, 0x0095, "DS"); // PixelBandwidth
        v(0x0018, 0x1004, "LO"); // PlateID
        v(0x0018, 0x1088, "IS"); // HeartRate
        v(0x0018, 0x1100, "DS"); // ReconstructionDiameter
        v(0x0018, 0x1120, "DS"); // GantryDetectorTilt
        v(0x0018, 0x1130, "DS"); // TableHeight
        v(0x0018, 0x1140, "CS"); // RotationDirection
        v(0x0018, 0x1153, "IS"); // ExposureInuAs
        v(0x0018, 0x1160, "SH"); // FilterType
        v(0x0018, 0x1190, "DS"); // FocalSpots
        v(0x0018, 0x1191, "CS"); // AnodeTargetMaterial
        v(0x0018, 0x11A0, "DS"); // BodyPartThickness
        v(0x0018, 0x11A2, "DS"); // CompressionForce
        v(0x0018, 0x1200, "DA"); // DateOfLastCalibration
        v(0x0018, 0x1210, "SH"); // ConvolutionKernel
        v(0x0018, 0x1250, "SH"); // ReceiveCoilName
        v(0x0018, 0x1310, "US"); // AcquisitionMatrix
        v(0x0018, 0x1314, "DS"); // FlipAngle
        v(0x0018, 0x1400, "LO"); // AcquisitionDeviceProcessingDescription
        v(0x0018, 0x1401, "LO"); // AcquisitionDeviceProcessingCode
        v(0x0018, 0x1405, "IS"); // RelativeXRayExposure
        v(0x0018, 0x1508, "CS"); // PositionerType
        v(0x0018, 0x1510, "DS"); // PositionerPrimaryAngle
        v(0x0018, 0x1511, "DS"); // PositionerSecondaryAngle
        v(0x0018, 0x5010, "LO"); // TransducerData
        v(0x0018, 0x6011, "SQ"); // SequenceOfUltrasoundRegions
        v(0x0018, 0x7001, "DS"); // DetectorTemperature
        v(0x0018, 0x7004, "CS"); // DetectorType
        v(0x0018, 0x700A, "SH"); // DetectorID
        v(0x0018, 0x9004, "CS"); // ContentQualification
        v(0x0020, 0x0100, "IS"); // TemporalPositionIdentifier
        v(0x0020, 0x0105, "IS"); // NumberOfTemporalPositions
        v(0x0020, 0x1002, "IS"); // ImagesInAcquisition
        v(0x0020, 0x9056, "SH"); // StackID
        v(0x0020, 0x9057, "UL"); // InStackPositionNumber
        v(0x0020, 0x9111, "SQ"); // FrameContentSequence
        v(0x0020, 0x9113, "SQ"); // PlanePositionSequence
        v(0x0020, 0x9116, "SQ"); // PlaneOrientationSequence
        v(0x0020, 0x9157, "UL"); // DimensionIndexValues
        v(0x0028, 0x0300, "CS"); // QualityControlImage
        v(0x0028, 0x1300, "CS"); // BreastImplantPresent
        v(0x0028, 0x1350, "CS"); // PartialView
        v(0x0028, 0x2000, "OB"); // ICCProfile
        v(0x0028, 0x9110, "SQ"); // PixelMeasuresSequence
        v(0x0028, 0x9132, "SQ"); // FrameVOILUTSequence
        v(0x0028, 0x9145, "SQ"); // PixelValueTransformationSequence
        v(0x0032, 0x1032, "PN"); // RequestingPhysician
        v(0x0032, 0x1064, "SQ"); // RequestedProcedureCodeSequence
        v(0x0032, 0x4000, "LT"); // StudyComments
        v(0x0040, 0x0009, "SH"); // ScheduledProcedureStepID
        v(0x0040, 0x0250, "DA"); // PerformedProcedureStepEndDate
        v(0x0040, 0x0251, "TM"); // PerformedProcedureStepEndTime
        v(0x0040, 0x0260, "SQ"); // PerformedProtocolCodeSequence
        v(0x0040, 0x0555, "SQ"); // AcquisitionContextSequence
        v(0x0040, 0xA010, "CS"); // RelationshipType
        v(0x0040, 0xA040, "CS"); // ValueType
        v(0x0040, 0xA043, "SQ"); // ConceptNameCodeSequence
        v(0x0040, 0xA050, "CS"); // ContinuityOfContent
        v(0x0040, 0xA120, "DT"); // DateTime
        v(0x0040, 0xA121, "DA"); // Date
        v(0x0040, 0xA122, "TM"); // Time
        v(0x0040, 0xA124, "UI"); // UID
        v(0x0040, 0xA160, "UT"); // TextValue
        v(0x0040, 0xA168, "SQ"); // ConceptCodeSequence
        v(0x0040, 0xA300, "SQ"); // MeasuredValueSequence
        v(0x0040, 0xA30A, "DS"); // NumericValue
        v(0x0040, 0xA491, "CS"); // CompletionFlag
        v(0x0040, 0xA493, "CS"); // VerificationFlag
        v(0x0040, 0xA504, "SQ"); // ContentTemplateSequence
        v(0x0040, 0xA730, "SQ"); // ContentSequence
        v(0x0040, 0x08EA, "SQ"); // MeasurementUnitsCodeSequence
        v(0x0040, 0xDB00, "CS"); // TemplateIdentifier
        v(0x0054, 0x0016, "SQ"); // RadiopharmaceuticalInformationSequence
        v(0x0054, 0x0081, "US"); // NumberOfSlices
        v(0x0054, 0x0220, "SQ"); // ViewCodeSequence
        v(0x0054, 0x0222, "SQ"); // ViewModifierCodeSequence
        v(0x0054, 0x0410, "SQ"); // PatientOrientationCodeSequence
        v(0x0054, 0x1001, "CS"); // Units
        v(0x0054, 0x1102, "CS"); // DecayCorrection
        v(0x0070, 0x0001, "SQ"); // GraphicAnnotationSequence
        v(0x0070, 0x0002, "CS"); // GraphicLayer
        v(0x0070, 0x0008, "SQ"); // TextObjectSequence
        v(0x0070, 0x0009, "SQ"); // GraphicObjectSequence
        v(0x0070, 0x005A, "SQ"); // DisplayedAreaSelectionSequence
        v(0x0070, 0x0080, "CS"); // ContentLabel
        v(0x0070, 0x0081, "LO"); // ContentDescription
        v(0x0070, 0x0082, "DA"); // PresentationCreationDate
        v(0x0070, 0x0083, "TM"); // PresentationCreationTime
        v(0x0070, 0x0084, "PN"); // ContentCreatorName
        v(0x2050, 0x0010, "SQ"); // PresentationLUTSequence
        v(0x3006, 0x0002, "SH"); // StructureSetLabel
        v(0x3006, 0x0020, "SQ"); // StructureSetROISequence
        v(0x3006, 0x0039, "SQ"); // ROIContourSequence
        v(0x300A, 0x0002, "SH"); // RTPlanLabel
    }

    private static void v(int group, int element, String vr) {
        MORE_VRS.put((group << 16) | element, vr);
    }

    private VRs() {
    }

    /** Text VRs: the value is a character string. */
    static boolean isText(String vr) {
        return vr != null && TEXT.contains(vr);
    }

    /** Text VRs holding a single value (no backslash splitting). */
    static boolean isSingleText(String vr) {
        return "LT".equals(vr) || "ST".equals(vr) || "UT".equals(vr) || "UR".equals(vr);
    }

    /** VRs with a 2-byte reserved field and a 4-byte length in explicit syntaxes. */
    static boolean hasLongLength(String vr) {
        return vr != null && LONG_LENGTH.contains(vr);
    }

    /** Size of the unit whose bytes swap between little and big endian (1 = no swapping). */
    static int swapSize(String vr) {
        if ("US".equals(vr) || "SS".equals(vr) || "OW".equals(vr) || "AT".equals(vr)) {
            return 2;
        }
        if ("UL".equals(vr) || "SL".equals(vr) || "FL".equals(vr) || "OF".equals(vr) || "OL".equals(vr)) {
            return 4;
        }
        if ("FD".equals(vr) || "OD".equals(vr) || "SV".equals(vr) || "UV".equals(vr) || "OV".equals(vr)) {
            return 8;
        }
        return 1;
    }

    static boolean isKnownVR(String vr) {
        return isText(vr) || hasLongLength(vr) || swapSize(vr) > 1;
    }

    /** Swaps each unit of the array in place (little endian to big endian and back). */
    static void swap(byte[] data, int unit) {
        if (unit <= 1) {
            return;
        }
        for (int start = 0; start + unit <= data.length; start += unit) {
            for (int i = 0; i < unit / 2; i++) {
                byte b = data[start + i];
                data[start + i] = data[start + unit - 1 - i];
                data[start + unit - 1 - i] = b;
            }
        }
    }

    /** The VR of a tag read in an implicit syntax: the dictionary's, else LO for private creators,
     *  UL for group lengths, UN otherwise. */
    static String implicitVR(int group, int element) {
        int index = DDict.getIndex(group, element);
        if (index >= 0 && DDict.getVR(index) != null) {
            return DDict.getVR(index);
        }
        String vr = MORE_VRS.get((group << 16) | element);
        if (vr != null) {
            return vr;
        }
        if (element == 0) {
            return "UL";
        }
        if ((group & 1) == 1 && element >= 0x0010 && element <= 0x00FF) {
            return "LO";
        }
        return "UN";
    }

    static boolean isBigEndian(int transferSyntax) {
        return transferSyntax == EXPLICIT_BIG_ENDIAN;
    }

    static boolean isImplicit(int transferSyntax) {
        return transferSyntax == IMPLICIT_LITTLE_ENDIAN;
    }

    /** Every syntax other than the three native ones encapsulates its pixel data. */
    static boolean isEncapsulated(int transferSyntax) {
        return transferSyntax != IMPLICIT_LITTLE_ENDIAN && transferSyntax != EXPLICIT_LITTLE_ENDIAN
                && transferSyntax != EXPLICIT_BIG_ENDIAN;
    }

    /** The constant of a transfer syntax UID; an unknown one is read as explicit little endian
     *  (with encapsulated pixel data when its length is undefined) and gets -1. */
    static int transferSyntaxConstant(String uid) {
        try {
            return UID.getUIDEntry(uid).getConstant();
        } catch (UnknownUIDException e) {
            return -1;
        }
    }
}
