/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard (part 6 data dictionary) only. The indices are the stand-in's own numbering: they run
 * in ascending tag order, and the ones the project's code names (28-33, 62, 63, 81, 84, 97, 148, 182,
 * 461-467, 475-478, 1184, 1186-1188) are fixed by it. Other tags get indices that keep the order;
 * a tag outside this dictionary is still read and written, by its group and element.
 */
package com.archimed.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * The data dictionary: for each index its tag (group, element), value representation and name.
 * The item tags (1186-1188) have no value representation (null).
 */
public final class DDict {
    /** The highest index. */
    private static final int MAX_INDEX = 1188;

    private static final int[] TAGS = new int[MAX_INDEX + 1];
    private static final String[] VRS = new String[MAX_INDEX + 1];
    private static final String[] NAMES = new String[MAX_INDEX + 1];
    private static final Map<Integer, Integer> INDEX_BY_TAG = new HashMap<Integer, Integer>();

    static {
        e(0, 0x0000, 0x0000, "UL", "CommandGroupLength");
        e(1, 0x0000, 0x0002, "UI", "AffectedSOPClassUID");
        e(2, 0x0000, 0x0003, "UI", "RequestedSOPClassUID");
        e(3, 0x0000, 0x0100, "US", "CommandField");
        e(4, 0x0000, 0x0110, "US", "MessageID");
        e(5, 0x0000, 0x0120, "US", "MessageIDBeingRespondedTo");
        e(6, 0x0000, 0x0600, "AE", "MoveDestination");
        e(7, 0x0000, 0x0700, "US", "Priority");
        e(8, 0x0000, 0x0800, "US", "CommandDataSetType");
        e(9, 0x0000, 0x0900, "US", "Status");
        e(10, 0x0000, 0x0901, "AT", "OffendingElement");
        e(11, 0x0000, 0x0902, "LO", "ErrorComment");
        e(12, 0x0000, 0x0903, "US", "ErrorID");
        e(13, 0x0000, 0x1000, "UI", "AffectedSOPInstanceUID");
        e(14, 0x0000, 0x1001, "UI", "RequestedSOPInstanceUID");
        e(15, 0x0000, 0x1002, "US", "EventTypeID");
        e(16, 0x0000, 0x1005, "AT", "AttributeIdentifierList");
        e(17, 0x0000, 0x1008, "US", "ActionTypeID");
        e(18, 0x0000, 0x1020, "US", "NumberOfRemainingSuboperations");
        e(19, 0x0000, 0x1021, "US", "NumberOfCompletedSuboperations");
        e(20, 0x0000, 0x1022, "US", "NumberOfFailedSuboperations");
        e(21, 0x0000, 0x1023, "US", "NumberOfWarningSuboperations");
        e(22, 0x0000, 0x1030, "AE", "MoveOriginatorApplicationEntityTitle");
        e(23, 0x0000, 0x1031, "US", "MoveOriginatorMessageID");
        e(27, 0x0002, 0x0000, "UL", "FileMetaInformationGroupLength");
        e(28, 0x0002, 0x0001, "OB", "FileMetaInformationVersion");
        e(29, 0x0002, 0x0002, "UI", "MediaStorageSOPClassUID");
        e(30, 0x0002, 0x0003, "UI", "MediaStorageSOPInstanceUID");
        e(31, 0x0002, 0x0010, "UI", "TransferSyntaxUID");
        e(32, 0x0002, 0x0012, "UI", "ImplementationClassUID");
        e(33, 0x0002, 0x0013, "SH", "ImplementationVersionName");
        e(34, 0x0002, 0x0016, "AE", "SourceApplicationEntityTitle");
        e(35, 0x0002, 0x0017, "AE", "SendingApplicationEntityTitle");
        e(36, 0x0002, 0x0018, "AE", "ReceivingApplicationEntityTitle");
        e(37, 0x0002, 0x0100, "UI", "PrivateInformationCreatorUID");
        e(38, 0x0002, 0x0102, "OB", "PrivateInformation");
        e(50, 0x0008, 0x0005, "CS", "SpecificCharacterSet");
        e(52, 0x0008, 0x0008, "CS", "ImageType");
        e(55, 0x0008, 0x0012, "DA", "InstanceCreationDate");
        e(56, 0x0008, 0x0013, "TM", "InstanceCreationTime");
        e(57, 0x0008, 0x0014, "UI", "InstanceCreatorUID");
        e(62, 0x0008, 0x0016, "UI", "SOPClassUID");
        e(63, 0x0008, 0x0018, "UI", "SOPInstanceUID");
        e(64, 0x0008, 0x0020, "DA", "StudyDate");
        e(65, 0x0008, 0x0021, "DA", "SeriesDate");
        e(66, 0x0008, 0x0022, "DA", "AcquisitionDate");
        e(67, 0x0008, 0x0023, "DA", "ContentDate");
        e(68, 0x0008, 0x002A, "DT", "AcquisitionDateTime");
        e(69, 0x0008, 0x0030, "TM", "StudyTime");
        e(70, 0x0008, 0x0031, "TM", "SeriesTime");
        e(71, 0x0008, 0x0032, "TM", "AcquisitionTime");
        e(72, 0x0008, 0x0033, "TM", "ContentTime");
        e(74, 0x0008, 0x0050, "SH", "AccessionNumber");
        e(76, 0x0008, 0x0052, "CS", "QueryRetrieveLevel");
        e(77, 0x0008, 0x0054, "AE", "RetrieveAETitle");
        e(79, 0x0008, 0x0056, "CS", "InstanceAvailability");
        e(80, 0x0008, 0x0058, "UI", "FailedSOPInstanceUIDList");
        e(81, 0x0008, 0x0060, "CS", "Modality");
        e(82, 0x0008, 0x0064, "CS", "ConversionType");
        e(83, 0x0008, 0x0068, "CS", "PresentationIntentType");
        e(84, 0x0008, 0x0070, "LO", "Manufacturer");
        e(85, 0x0008, 0x0080, "LO", "InstitutionName");
        e(86, 0x0008, 0x0081, "ST", "InstitutionAddress");
        e(88, 0x0008, 0x0090, "PN", "ReferringPhysicianName");
        e(90, 0x0008, 0x0100, "SH", "CodeValue");
        e(91, 0x0008, 0x0102, "SH", "CodingSchemeDesignator");
        e(92, 0x0008, 0x0104, "LO", "CodeMeaning");
        e(93, 0x0008, 0x0201, "SH", "TimezoneOffsetFromUTC");
        e(94, 0x0008, 0x1010, "SH", "StationName");
        e(97, 0x0008, 0x1030, "LO", "StudyDescription");
        e(98, 0x0008, 0x1032, "SQ", "ProcedureCodeSequence");
        e(99, 0x0008, 0x103E, "LO", "SeriesDescription");
        e(100, 0x0008, 0x1040, "LO", "InstitutionalDepartmentName");
        e(102, 0x0008, 0x1050, "PN", "PerformingPhysicianName");
        e(104, 0x0008, 0x1060, "PN", "NameOfPhysiciansReadingStudy");
        e(106, 0x0008, 0x1070, "PN", "OperatorsName");
        e(108, 0x0008, 0x1090, "LO", "ManufacturerModelName");
        e(110, 0x0008, 0x1110, "SQ", "ReferencedStudySequence");
        e(111, 0x0008, 0x1111, "SQ", "ReferencedPerformedProcedureStepSequence");
        e(112, 0x0008, 0x1115, "SQ", "ReferencedSeriesSequence");
        e(113, 0x0008, 0x1140, "SQ", "ReferencedImageSequence");
        e(114, 0x0008, 0x1150, "UI", "ReferencedSOPClassUID");
        e(115, 0x0008, 0x1155, "UI", "ReferencedSOPInstanceUID");
        e(116, 0x0008, 0x1160, "IS", "ReferencedFrameNumber");
        e(118, 0x0008, 0x2111, "ST", "DerivationDescription");
        e(120, 0x0008, 0x2112, "SQ", "SourceImageSequence");
        e(122, 0x0008, 0x2218, "SQ", "AnatomicRegionSequence");
        e(124, 0x0008, 0x9215, "SQ", "DerivationCodeSequence");
        e(147, 0x0010, 0x0010, "PN", "PatientName");
        e(148, 0x0010, 0x0020, "LO", "PatientID");
        e(149, 0x0010, 0x0021, "LO", "IssuerOfPatientID");
        e(150, 0x0010, 0x0030, "DA", "PatientBirthDate");
        e(151, 0x0010, 0x0032, "TM", "PatientBirthTime");
        e(152, 0x0010, 0x0040, "CS", "PatientSex");
        e(153, 0x0010, 0x1000, "LO", "OtherPatientIDs");
        e(154, 0x0010, 0x1001, "PN", "OtherPatientNames");
        e(155, 0x0010, 0x1010, "AS", "PatientAge");
        e(156, 0x0010, 0x1020, "DS", "PatientSize");
        e(157, 0x0010, 0x1030, "DS", "PatientWeight");
        e(160, 0x0010, 0x2160, "SH", "EthnicGroup");
        e(162, 0x0010, 0x4000, "LT", "PatientComments");
        e(170, 0x0018, 0x0010, "LO", "ContrastBolusAgent");
        e(182, 0x0018, 0x0015, "CS", "BodyPartExamined");
        e(183, 0x0018, 0x0050, "DS", "SliceThickness");
        e(184, 0x0018, 0x0060, "DS", "KVP");
        e(185, 0x0018, 0x0088, "DS", "SpacingBetweenSlices");
        e(186, 0x0018, 0x1000, "LO", "DeviceSerialNumber");
        e(187, 0x0018, 0x1020, "LO", "SoftwareVersions");
        e(188, 0x0018, 0x1030, "LO", "ProtocolName");
        e(189, 0x0018, 0x1110, "DS", "DistanceSourceToDetector");
        e(190, 0x0018, 0x1111, "DS", "DistanceSourceToPatient");
        e(191, 0x0018, 0x1150, "IS", "ExposureTime");
        e(192, 0x0018, 0x1151, "IS", "XRayTubeCurrent");
        e(193, 0x0018, 0x1152, "IS", "Exposure");
        e(194, 0x0018, 0x1164, "DS", "ImagerPixelSpacing");
        e(195, 0x0018, 0x5100, "CS", "PatientPosition");
        e(196, 0x0018, 0x5101, "CS", "ViewPosition");
        e(400, 0x0020, 0x000D, "UI", "StudyInstanceUID");
        e(401, 0x0020, 0x000E, "UI", "SeriesInstanceUID");
        e(402, 0x0020, 0x0010, "SH", "StudyID");
        e(403, 0x0020, 0x0011, "IS", "SeriesNumber");
        e(404, 0x0020, 0x0012, "IS", "AcquisitionNumber");
        e(405, 0x0020, 0x0013, "IS", "InstanceNumber");
        e(406, 0x0020, 0x0020, "CS", "PatientOrientation");
        e(407, 0x0020, 0x0032, "DS", "ImagePositionPatient");
        e(408, 0x0020, 0x0037, "DS", "ImageOrientationPatient");
        e(409, 0x0020, 0x0052, "UI", "FrameOfReferenceUID");
        e(410, 0x0020, 0x0060, "CS", "Laterality");
        e(411, 0x0020, 0x0062, "CS", "ImageLaterality");
        e(412, 0x0020, 0x1040, "LO", "PositionReferenceIndicator");
        e(413, 0x0020, 0x1041, "DS", "SliceLocation");
        e(414, 0x0020, 0x4000, "LT", "ImageComments");
        e(461, 0x0028, 0x0002, "US", "SamplesPerPixel");
        e(462, 0x0028, 0x0004, "CS", "PhotometricInterpretation");
        e(463, 0x0028, 0x0006, "US", "PlanarConfiguration");
        e(464, 0x0028, 0x0008, "IS", "NumberOfFrames");
        e(465, 0x0028, 0x0009, "AT", "FrameIncrementPointer");
        e(466, 0x0028, 0x0010, "US", "Rows");
        e(467, 0x0028, 0x0011, "US", "Columns");
        e(468, 0x0028, 0x0030, "DS", "PixelSpacing");
        e(469, 0x0028, 0x0034, "IS", "PixelAspectRatio");
        e(475, 0x0028, 0x0100, "US", "BitsAllocated");
        e(476, 0x0028, 0x0101, "US", "BitsStored");
        e(477, 0x0028, 0x0102, "US", "HighBit");
        e(478, 0x0028, 0x0103, "US", "PixelRepresentation");
        e(479, 0x0028, 0x0106, "US", "SmallestImagePixelValue");
        e(480, 0x0028, 0x0107, "US", "LargestImagePixelValue");
        e(481, 0x0028, 0x0120, "US", "PixelPaddingValue");
        e(482, 0x0028, 0x0301, "CS", "BurnedInAnnotation");
        e(483, 0x0028, 0x1040, "CS", "PixelIntensityRelationship");
        e(484, 0x0028, 0x1041, "SS", "PixelIntensityRelationshipSign");
        e(485, 0x0028, 0x1050, "DS", "WindowCenter");
        e(486, 0x0028, 0x1051, "DS", "WindowWidth");
        e(487, 0x0028, 0x1052, "DS", "RescaleIntercept");
        e(488, 0x0028, 0x1053, "DS", "RescaleSlope");
        e(489, 0x0028, 0x1054, "LO", "RescaleType");
        e(490, 0x0028, 0x1055, "LO", "WindowCenterWidthExplanation");
        e(491, 0x0028, 0x1101, "US", "RedPaletteColorLookupTableDescriptor");
        e(492, 0x0028, 0x1102, "US", "GreenPaletteColorLookupTableDescriptor");
        e(493, 0x0028, 0x1103, "US", "BluePaletteColorLookupTableDescriptor");
        e(494, 0x0028, 0x1201, "OW", "RedPaletteColorLookupTableData");
        e(495, 0x0028, 0x1202, "OW", "GreenPaletteColorLookupTableData");
        e(496, 0x0028, 0x1203, "OW", "BluePaletteColorLookupTableData");
        e(497, 0x0028, 0x2110, "CS", "LossyImageCompression");
        e(498, 0x0028, 0x2112, "DS", "LossyImageCompressionRatio");
        e(499, 0x0028, 0x2114, "CS", "LossyImageCompressionMethod");
        e(500, 0x0028, 0x3000, "SQ", "ModalityLUTSequence");
        e(501, 0x0028, 0x3002, "US", "LUTDescriptor");
        e(502, 0x0028, 0x3003, "LO", "LUTExplanation");
        e(503, 0x0028, 0x3006, "OW", "LUTData");
        e(504, 0x0028, 0x3010, "SQ", "VOILUTSequence");
        e(600, 0x0032, 0x1060, "LO", "RequestedProcedureDescription");
        e(610, 0x0040, 0x0244, "DA", "PerformedProcedureStepStartDate");
        e(611, 0x0040, 0x0245, "TM", "PerformedProcedureStepStartTime");
        e(612, 0x0040, 0x0253, "SH", "PerformedProcedureStepID");
        e(613, 0x0040, 0x0254, "LO", "PerformedProcedureStepDescription");
        e(614, 0x0040, 0x0275, "SQ", "RequestAttributesSequence");
        e(615, 0x0040, 0x1001, "SH", "RequestedProcedureID");
        e(700, 0x0088, 0x0200, "SQ", "IconImageSequence");
        e(800, 0x2050, 0x0020, "CS", "PresentationLUTShape");
        e(900, 0x5200, 0x9229, "SQ", "SharedFunctionalGroupsSequence");
        e(901, 0x5200, 0x9230, "SQ", "PerFrameFunctionalGroupsSequence");
        e(1184, 0x7FE0, 0x0010, "OW", "PixelData");
        e(1185, 0xFFFC, 0xFFFC, "OB", "DataSetTrailingPadding");
        e(1186, 0xFFFE, 0xE000, null, "Item");
        e(1187, 0xFFFE, 0xE00D, null, "ItemDelimitationItem");
        e(1188, 0xFFFE, 0xE0DD, null, "SequenceDelimitationItem");
    }

    private DDict() {
    }

    private static void e(int index, int group, int element, String vr, String name) {
        int tag = (group << 16) | element;
        TAGS[index] = tag;
        VRS[index] = vr;
        NAMES[index] = name;
        INDEX_BY_TAG.put(tag, index);
    }

    static boolean has(int index) {
        return index >= 0 && index <= MAX_INDEX && NAMES[index] != null;
    }

    private static void check(int index) {
        if (!has(index)) {
            throw new IllegalArgumentException("No data dictionary entry " + index);
        }
    }

    /** The group number of an index, e.g. 0x7FE0 for 1184. */
    public static int getGroup(int index) {
        check(index);
        return TAGS[index] >>> 16;
    }

    /** The element number of an index, e.g. 0x0010 for 1184. */
    public static int getElement(int index) {
        check(index);
        return TAGS[index] & 0xFFFF;
    }

    /** The value representation of an index ("US", "UI", ...; null for the item tags). */
    public static String getVR(int index) {
        check(index);
        return VRS[index];
    }

    /** The keyword of an index, e.g. "PixelData". */
    public static String getName(int index) {
        check(index);
        return NAMES[index];
    }

    /** The index of a tag, or -1 when the dictionary does not hold it. */
    public static int getIndex(int group, int element) {
        Integer index = INDEX_BY_TAG.get((group << 16) | element);
        return index == null ? -1 : index;
    }
}
