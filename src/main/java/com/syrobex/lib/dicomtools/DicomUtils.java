/*
 * Static helpers that read, check and compare DICOM values held in DicomObject instances and value
 * accessors; the class keeps no mutable state. One group compares two DicomObjects deeply:
 * compareDicomObjects walks both element lists in step, compareTags checks each tag pair, and
 * compareJdtValues sends each value to a tolerance check, an array walk or a per-type check,
 * recursing into nested objects, and each returns a message for the first mismatch or null when
 * none is found. A second group chooses a pixel spacing: getPixelSpacingInternal picks ultrasound
 * region, imager or plain pixel spacing, each validated by extractPixelSpacingValues, and
 * getImageDicomCalibrationInfo turns that choice plus the ERMF value into a calibration type and
 * optional scaling factor. The rest are readers for dates, frame and pixel counts, typed arrays
 * and photometric flags.
 */
package com.syrobex.lib.dicomtools;

import DataStructures.CollectionUtilities;
import DataStructures.Pair;

import DateUtilities.DateUtilities_2;

import com.archimed.dicom.DDate;
import com.archimed.dicom.DDateRange;
import com.archimed.dicom.DDict;
import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.Person;
import com.archimed.dicom.TagValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.syrobex.datamodels.dicom.mammography.MammographyViewInspector;
import com.syrobex.lib.dicomtools.ImageDicomCalibrationInfo.ImageCalibrationType;
import com.syrobex.lib.dicomtools.ImageDicomCalibrationInfo.ImageDicomCalibrationInfoBuilder;
import com.syrobex.lib.logging.DebugManager;

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class DicomUtils {

    public static final String DUMMY_SERIES_MODALITY = "OT"; //$NON-NLS-1$
    public static final String DUMMY_SERIES_DESCRIPTION = "EMPTY PLACEHOLDER"; //$NON-NLS-1$
    /**
     * Largest allowed deviation of the row/column scaling-factor ratio from 1 before the two
     * spacings are judged to have incompatible aspect ratios.
     */
    private static final double IMAGER_TO_PATIENT_SCALING_FACTOR_TOLERANCE = 1e-4;
    /**
     * Numerator in applyErmf, so the scaling factor is the reciprocal of the ERMF value.
     */
    private static final double IDENTITY_FACTOR = 1.0;

    /**
     * Delegates to getDateTime with the date read from tag key 65 and the time from tag key 71.
     */
    public static Date getSeriesDateTime(DicomObject dicomObject) {
        return getDateTime( dicomObject, 65, 71 );
    }

    /**
     * Returns null as soon as the date element is missing, without reading the time. Otherwise the
     * date is rendered to its DICOM string, parsed by DateUtilities_2, and the result is combined
     * with the raw time string in a second DateUtilities_2 call.
     */
    public static Date getDateTime( DicomObject dicomObject, int dateTag, int timeTag ) {
        DDate ddate = (DDate)dicomObject.get( dateTag );
        if ( ddate == null ) {
            return null;
        }
        String timeAsString = (String)dicomObject.get( timeTag );
        Date date = DateUtilities_2.getDate( ddate.toDICOMString() );
        return DateUtilities_2.getDate( date, timeAsString );
    }

    /**
     * Make a group/element tag key.
     * 
     * @param group Tag's group.
     * @param element Tag's element.
     * @return A key concatenating the group and element.
     */
    public static long makeGroupElementKey( int group, int element ) {
        // The group fills the upper 32 bits and the element is added into the lower ones, so group
        // 0x0028 with element 0x0030 gives 0x0000002800000030. This layout holds only for a
        // non-negative element, since adding a negative int lowers the group bits.
        long key = (long)group << 32;
        key += element;
        return key;
    }

    private static final String PREFIX = "IMS";

    /**
     * Turns the signed 32-bit hash into its unsigned value as a long, so the number fed to the
     * format is never negative.
     */
    private static final long MASK_32 = 0xFFFFFFFFL;

    public static String generatePatientId( String studyInstanceId ) {
        long hashCode = studyInstanceId.hashCode() & MASK_32;
        // The unsigned hash is at most 4294967295, which has ten digits, so %010d yields exactly
        // ten digits: a hash of -1 becomes 4294967295 and gives "IMS4294967295", while a hash of
        // 42 gives "IMS0000000042".
        return String.format( "%s%010d", PREFIX, hashCode );
    }

    /**
     * Produces the dictionary description followed by the group and element in decimal, not hex,
     * because the ints are concatenated directly.
     */
    public static String tagToString( TagValue tag ) {
        return DDict.getDescription( DDict.lookupDDict( tag.getGroup(), tag.getElement() ) ) + '('
                + tag.getGroup() + ", " + tag.getElement() + ')';
    }

    public static boolean dicomObjectsEqual( DicomObject expected, DicomObject actual ) {
        // Equality means compareDicomObjects found no mismatch message.
        return compareDicomObjects( expected, actual ) == null;
    }

    /**
     * Both enumerations are consumed in step, so elements are paired by position, not looked up by
     * tag. An actual object that runs out early is reported at once; one with extra elements is
     * caught afterwards only by the element and group counts.
     */
    public static String compareDicomObjects( DicomObject expected, DicomObject actual ) {
        Enumeration expectedValues = expected.enumerateVRs( false );
        Enumeration actualValues = actual.enumerateVRs( false );

        while ( expectedValues.hasMoreElements() ) {
            TagValue expectedTagValue = (TagValue)expectedValues.nextElement();

            if ( actualValues.hasMoreElements() ) {
                TagValue actualTagValue = (TagValue)actualValues.nextElement();
                String result = compareTags( expectedTagValue, actualTagValue );
                if ( result != null ) {
                    return result;
                }
            }
            else {
                return "Missing actual element " + tagToString( expectedTagValue );
            }
        }

        // Needed because the loop ends when the expected elements are exhausted, leaving any
        // surplus actual elements unseen.
        if ( expected.numberOfElements() != actual.numberOfElements() ) {
            return "The number of elements do not match: expected " + expected.numberOfElements() + ", but found "
                    + actual.numberOfElements();
        }
        else if ( expected.numberOfGroups() != actual.numberOfGroups() ) {
            return "The number of groups do not match: expected " + expected.numberOfGroups()
                    + ", but found " + actual.numberOfGroups();
        }
        return null;
    }

    /**
     * Checks run in a fixed order (group, element, value count, then each value), and the first
     * failing check decides the message. Values are read through getValueFromTag, so two indices
     * that both fail to read become null and compare as equal.
     */
    public static String compareTags( TagValue expectedTagValue, TagValue actualTagValue ) {
        if ( expectedTagValue.getGroup() != actualTagValue.getGroup() ) {
            return " the group of tag " + tagToString( expectedTagValue ) + " and "
                    + tagToString( actualTagValue ) + " do not match.";
        }

        if ( expectedTagValue.getElement() != actualTagValue.getElement() ) {
            return " the elements of tag " + tagToString( expectedTagValue ) + " and "
                    + tagToString( actualTagValue ) + " do not match.";
        }

        if ( expectedTagValue.size() != actualTagValue.size() ) {
            return " tag " + tagToString( expectedTagValue ) + " and "
                    + tagToString( actualTagValue ) + " sizes do not match.";
        }

        for ( int index = 0; index < expectedTagValue.size(); index++ ) {
            Object expectedValue = getValueFromTag( expectedTagValue, index );
            Object actualValue = getValueFromTag( actualTagValue, index );
            String result = compareJdtValues( expectedValue, actualValue );
            if ( result != null ) {
                return "Values for tag " + tagToString( expectedTagValue ) + " at index " + index +
                        " do not match: " + result;
            }
        }
        return null;
    }

    /**
     * Classes compared by equals, or by relative tolerance for Float and Double. Membership is
     * tested with the exact runtime class, so these boxed types are matched only by identity of
     * class.
     */
    private static final List<Class> COMPARABLE_CLASSES = CollectionUtilities.finalList( new Class[] {
            Integer.class, Short.class, Long.class,
            Float.class, Double.class, String.class } );

    // Relative tolerance used when comparing floating point values
    private static final double RELATIVE_TOLERANCE = 1e-5;

    /**
     * Dispatch order matters: nulls first, then arrays, then the listed scalar classes, and
     * everything else goes to compareJdtTypes. Non-floating scalars use equals, which also
     * compares type, so Integer 1 and Long 1 are reported as different.
     */
    public static String compareJdtValues( Object expectedValue, Object actualValue ) {
        if ( expectedValue == null && actualValue == null ) {
            return null;
        }
        else if ( expectedValue == null || actualValue == null ) {
            return ( expectedValue == null ) ? "expected value is null, actual object is: " + actualValue
                    : "actual value is null, expected object is: " + expectedValue;
        }
        else if ( expectedValue.getClass().isArray() ) {
            return compareJdtArrays( expectedValue, actualValue );
        }
        else if ( COMPARABLE_CLASSES.contains( expectedValue.getClass() ) ) {

            // Setting RELATIVE_TOLERANCE to zero sends Float and Double to the exact equals branch
            // instead.
            if ( ( expectedValue instanceof Double || expectedValue instanceof Float )
                 && RELATIVE_TOLERANCE != 0.0 ) {

                double expected = ( (Number)expectedValue ).doubleValue();
                double actual = ( (Number)actualValue ).doubleValue();
                // Tolerance scales with the expected value only: for expected 100.0 it is 0.001,
                // so 100.0005 passes and 100.002 fails. An expected value of 0.0 gives a tolerance
                // of 0, so only an exact match passes.
                double tolerance = Math.abs( expected * RELATIVE_TOLERANCE );
                if ( Math.abs( expected - actual ) > tolerance ) {

                    return "The difference between " + expected + " and " + actual +
                            " is greater than the tolerance " + tolerance;
                }
            }
            else {
                if ( !expectedValue.equals( actualValue ) ) {
                    return "The value " + expectedValue + " is not equal to " + actualValue;
                }
            }
        }
        else {
            return compareJdtTypes( expectedValue, actualValue );
        }
        return null;
    }

    /**
     * Requires both values to have exactly the same runtime class, then compares the types it
     * knows by their DICOM string form, by recursion for nested DicomObjects, or by decoded bytes.
     * Any other class yields a message even when the two values are equal.
     */
    private static String compareJdtTypes( Object expectedValue, Object actualValue ) {
        Class expectedClass = expectedValue.getClass();
        Class actualClass = actualValue.getClass();
        String result = null;
        if ( !expectedClass.equals( actualClass ) ) {
            return "the classes " + expectedClass + " != " + actualClass + "do not match";

        }

        if ( expectedClass == Person.class ) {
            // Trimmed so that padding in the person string does not count as a difference.
            String expectedString = ( (Person)expectedValue ).toDICOMString().trim();
            String actualString = ( (Person)actualValue ).toDICOMString().trim();
            if ( !expectedString.equals( actualString ) ) {
                return "the person objects " + expectedString + " != " + actualString + " do not match";
            }
        }
        else if ( expectedClass == DDate.class ) {
            String expectedString = ( (DDate)expectedValue ).toDICOMString();
            String actualString = ( (DDate)actualValue ).toDICOMString();
            if ( !expectedString.equals( actualString ) ) {
                return "the DDates " + expectedString + " != " + actualString + " don't match";
            }
        }
        else if ( expectedClass == DDateRange.class ) {
            String expectedString = ( (DDateRange)expectedValue ).toDICOMString();
            String actualString = ( (DDateRange)actualValue ).toDICOMString();
            if ( !expectedString.equals( actualString ) ) {
                return "the DDateRange " + expectedString + " != " + actualString + "range don't match";
            }
        }
        else if ( expectedClass == DicomObject.class ) {
            // Nested objects reuse the full object comparison, so a mismatch deep in a sequence
            // surfaces with that inner message.
            result = compareDicomObjects( (DicomObject)expectedValue, (DicomObject)actualValue );
            if ( result != null ) {
                return result;
            }
        }
        else if ( expectedValue instanceof ByteBuffer ) {
            String expectedString = convertByteBufferToString( (ByteBuffer)expectedValue );
            String actualString = convertByteBufferToString( (ByteBuffer)actualValue );
            if ( !expectedString.equals( actualString ) ) {
                return "the bytebuffers do not match";
            }
        }
        else {
            return "the JdtType is unrecognized: " + actualClass;
        }
        return null;
    }

    /**
     * Spacing at or below this value is treated as zero and rejected by extractPixelSpacingValues.
     */
    private static final double MINIMUM_PIXEL_SPACING_THRESHOLD = 1e-10;
    /**
     * The Standard does not specify an upper bound. Pixel spacing values at or above this
     * threshold are treated as unusable.
     */
    private static final double MAXIMUM_PIXEL_SPACING_THRESHOLD = 1e6;

    /**
     * Both arguments must be arrays, otherwise an IllegalArgumentException is thrown. int[] and
     * byte[] are compared in one step with Arrays.equals; any other array is viewed as Object[]
     * and compared by length, then element by element through compareJdtValues, so nested arrays
     * and tolerant float checks apply per element.
     */
    private static String compareJdtArrays( Object expectedValue, Object actualValue ) {
        if ( !expectedValue.getClass().isArray() ) {
            throw new IllegalArgumentException(
                    "expectedValue was of " + expectedValue.getClass() + ", not an array type." );
        }
        else if ( !actualValue.getClass().isArray() ) {
            throw new IllegalArgumentException(
                    "actualValue was of " + actualValue.getClass() + ", not an array type." );
        }

        if ( expectedValue instanceof int[] ) {
            if ( !Arrays.equals( (int[])expectedValue, (int[])actualValue ) ) {
                return " Arrays.equals( (int[]) expectedValue, (int[]) actualValue ) failed.";
            }
        }
        else if ( expectedValue instanceof byte[] ) {
            if ( !Arrays.equals( (byte[])expectedValue, (byte[])actualValue ) ) {
                return " Arrays.equals( (byte[]) expectedValue, (byte[]) actualValue ) failed.";
            }
        }
        else {
            List expectedAsList = Arrays.asList( (Object[])expectedValue );
            List actualAsList = Arrays.asList( (Object[])actualValue );

            if ( expectedAsList.size() != actualAsList.size() ) {
                return "Arrays are of different sizes: " + expectedAsList.size() + " vs "
                        + actualAsList.size();
            }

            Iterator iterExpected = expectedAsList.iterator();
            Iterator iterActual = actualAsList.iterator();
            while ( iterExpected.hasNext() ) {
                // Both iterators advance together; the size check above ensures the actual
                // iterator cannot run out first.
                String result = compareJdtValues( iterExpected.next(), iterActual.next() );
                if ( result != null ) {
                    return result;
                }
            }
        }
        return null;
    }

    private static String convertByteBufferToString( ByteBuffer data ) {
        // Decodes the whole backing array with the platform default charset, ignoring position and
        // limit, then trims leading and trailing characters up to space.
        return new String( data.array() ).trim();
    }

    private static Object getValueFromTag( TagValue tagValue, int index ) {
        try {
            // A DicomException while reading the value at this index is turned into null, which
            // compareJdtValues treats as a missing value.
            return tagValue.getValue( index );
        }
        catch ( DicomException de ) {
            return null;
        }
    }

    /**
     * Returns the pixel spacing obtained from the ultrasound regions of the image.
     */
    private static Double[] getUltrasoundRegionPixelSpacing( ImageDicomValueAccessor imageDicomValueAccessor ) {
        // Builds a region data provider from the accessor and hands it to the extractor;
        // getPixelSpacingInternal treats a null result as no region spacing.
        UltrasoundRegionDataProvider dataProvider = DicomUltrasoundRegionDataProvider.createUltrasoundRegionProvider(
                imageDicomValueAccessor );
        UltrasoundRegionPixelSpacingExtractor extractor = new UltrasoundRegionPixelSpacingExtractor( dataProvider );
        return extractor.getPixelSpacing();
    }

    /**
     * Public entry that returns only the chosen spacing and drops the source that
     * getPixelSpacingInternal records.
     */
    public static Optional<double[]> getPixelSpacing( String modalityString, Object imagerPixelSpacing,
            Object pixelSpacing, Double[] ultrasoundRegionPixelSpacing, String sopClassUid ) {
        Pair<Optional<double[]>, PixelSpacingSourceInfo> pair = getPixelSpacingInternal(
                modalityString, imagerPixelSpacing, pixelSpacing, ultrasoundRegionPixelSpacing,
                sopClassUid );
        return pair.getFirst();
    }

    /**
     * Selection order: for US, region spacing wins when supplied; for any other modality region
     * spacing must be null, else Preconditions throws IllegalArgumentException. A US image without
     * region spacing falls through to the same checks as other modalities: projection radiography
     * chooses between imager and pixel spacing, everything else uses pixel spacing. The second
     * pair member records which branch answered.
     */
    @VisibleForTesting
    static Pair<Optional<double[]>, PixelSpacingSourceInfo> getPixelSpacingInternal( String modalityString,
            Object imagerPixelSpacing, Object pixelSpacing, Double[] ultrasoundRegionPixelSpacing,
            String sopClassUid ) {
        Modality modality = Modality.getInstance( modalityString );
        if ( Modality.US.equals( modality ) ) {
            if ( ultrasoundRegionPixelSpacing != null ) {
                return Pair.newPair( extractPixelSpacingValues( ultrasoundRegionPixelSpacing ), PixelSpacingSourceInfo.UsRegion );
            }
        }
        else {
            Preconditions.checkArgument( ultrasoundRegionPixelSpacing == null );
        }

        if ( isProjectionRadiography( modality, sopClassUid ) ) {
            return getProjectionRadiographyPixelSpacing( imagerPixelSpacing, pixelSpacing );
        }
        else {
            return Pair.newPair( extractPixelSpacingValues( pixelSpacing ), PixelSpacingSourceInfo.PixelSpacing );
        }
    }

    /**
     * Both spacings are extracted up front so the reliability check can compare them. The absent
     * case tests the raw imager object, not its extracted form, so an imager value that is present
     * but rejected by extraction skips that case; the reliability check then needs both present,
     * fails, and the result is an absent imager spacing tagged ImagerPixelSpacing.
     */
    private static Pair<Optional<double[]>, PixelSpacingSourceInfo> getProjectionRadiographyPixelSpacing(
            Object imagerPixelSpacing, Object pixelSpacing ) {
        Optional<double[]> extractedImagerSpacing = extractPixelSpacingValues( imagerPixelSpacing );
        Optional<double[]> extractedPixelSpacing = extractPixelSpacingValues( pixelSpacing );

        if ( imagerPixelSpacing == null ) {
            return Pair.newPair( extractedPixelSpacing, PixelSpacingSourceInfo.PixelSpacingIpsAbsent );
        }

        if ( isImagerPixelSpacingUnreliable( extractedImagerSpacing, extractedPixelSpacing ) ) {
                return Pair.newPair( extractedPixelSpacing, PixelSpacingSourceInfo.PixelSpacingIpsUnreliable );
        }
        else {
            return Pair.newPair( extractedImagerSpacing, PixelSpacingSourceInfo.ImagerPixelSpacing );
        }
    }

    /**
     * Accepts only a non-null Object[] of exactly two Numbers, each above 1e-10 and below 1e6;
     * anything else gives absent. A null input is absent without logging, while shape and type
     * problems log errors and out-of-range values log at debug level. For example {0.2, 0.2} gives
     * {0.2, 0.2}, and {0.0, 0.5} gives absent.
     */
    private static Optional<double[]> extractPixelSpacingValues( Object value ) {
        if ( value == null ) {
            return Optional.absent();
        }

        if ( !( value instanceof Object[] ) ) {
            DebugManager.getDefault().printError(
                    MessageFormat.format( "Invalid input values. Expected an array of Object, got: {0}. "
                            + "Cannot extract the pixel spacing", value.getClass() ) );
            return Optional.absent();
        }

        Object[] objectArray = (Object[])value;
        if ( objectArray.length != 2 ) {
            DebugManager.getDefault().printError(
                    MessageFormat.format( "Pixel spacing dimension is not 2. Got: {0}. "
                            + "Cannot extract the pixel spacing.", objectArray.length ) );
            return Optional.absent();
        }

        if ( !( objectArray[0] instanceof Number ) || !( objectArray[1] instanceof Number ) ) {
            DebugManager.getDefault().printError(
                    MessageFormat.format( "One of the pixel spacing dimension is not a number. Got row of type: {0}. "
                            + "Got column of type: {1}. Cannot extract the pixel spacing.",
                            objectArray[0] == null ? null : objectArray[0].getClass(),
                            objectArray[1] == null ? null : objectArray[1].getClass() ) );
            return Optional.absent();
        }

        double[] spacing = new double[] { ( (Number)objectArray[0] ).doubleValue(), ( (Number)objectArray[1] ).doubleValue() };
        if ( spacing[0] <= MINIMUM_PIXEL_SPACING_THRESHOLD || spacing[1] <= MINIMUM_PIXEL_SPACING_THRESHOLD ) {
            DebugManager.getDefault().printDebug(
                    MessageFormat.format( "Pixel spacing values are near zero (smaller than {0}) {1}. "
                            + "Returning null since such pixel spacing is unusable.", MINIMUM_PIXEL_SPACING_THRESHOLD,
                            ArrayUtils.toString( spacing ) ) );
            return Optional.absent();
        }
        if ( spacing[0] >= MAXIMUM_PIXEL_SPACING_THRESHOLD || spacing[1] >= MAXIMUM_PIXEL_SPACING_THRESHOLD ) {
            DebugManager.getDefault().printDebug(
                    MessageFormat.format( "Pixel spacing values are too big (larger than {0}) {1}. "
                            + "Returning null since such pixel spacing is unusable.", MAXIMUM_PIXEL_SPACING_THRESHOLD,
                            ArrayUtils.toString( spacing ) ) );
            return Optional.absent();
        }
        return Optional.of( spacing );
    }

    /**
     * Reads the value at tag key 62 as a String and applies the modality and tomosynthesis checks
     * of the overload below.
     */
    public static boolean isProjectionRadiography( Modality modality, DicomValueAccessor accessor ) {
        return isProjectionRadiography( modality, (String)accessor.getElementValue( 62 ) );
    }

    /**
     * True only when the modality reports itself as projection radiography and
     * MammographyViewInspector does not classify the UID as breast tomosynthesis.
     */
    public static boolean isProjectionRadiography( Modality modality, String sopClassUid ) {
        if ( !modality.isProjectionRadiography() ) {
            return false;
        }

        if ( MammographyViewInspector.isBreastTomosynthesis( sopClassUid ) ) {
            // Breast tomosynthesis reports a projection modality but the acquisition is not
            // projection.
            // No corrections will be applied to avoid perpetuating the incorrect metadata on output.
            return false;
        }
        else {
            return true;
        }
    }

    @VisibleForTesting
    enum PixelSpacingSourceInfo {
        UsRegion,
        PixelSpacing,
        ImagerPixelSpacing,
        PixelSpacingIpsAbsent,
        PixelSpacingIpsUnreliable
    }

    /**
     * The selected spacing is stored on the builder whether or not calibration succeeds. No
     * spacing gives UNCALIBRATED, and non-projection images end as NOT_CORRECTED. For projection
     * images: unreliable imager spacing keeps the ERMF only as unused and gives
     * UNRELIABLE_BAD_IPS; absent imager spacing applies the ERMF if any and gives
     * UNRELIABLE_IPS_ABSENT; otherwise a usable ERMF wins, else differing pixel and imager
     * spacings give a scaling factor. One builder is shared through these steps, so a branch's
     * settings land in the one build call that returns.
     */
    public static ImageDicomCalibrationInfo getImageDicomCalibrationInfo( ImageDicomValueAccessor imageDicomValueAccessor ) {
        Object imagerPixelSpacingObject = imageDicomValueAccessor.getElementValue( 308 );
        Object pixelSpacingObject = DicomValueAccessorUtilities.getPixelValueMeasuresAccessor( imageDicomValueAccessor )
                .getElementValue( 470 );
        Pair<Optional<double[]>, PixelSpacingSourceInfo> pair = getPixelSpacingInternal(
                imageDicomValueAccessor.getElementValueString( 81, null ), imagerPixelSpacingObject, pixelSpacingObject,
                getUltrasoundRegionPixelSpacing( imageDicomValueAccessor ), (String)imageDicomValueAccessor.getElementValue( 62 ) );
        Optional<double[]> resultingSpacing = pair.getFirst();
        PixelSpacingSourceInfo source = pair.getSecond();

        ImageDicomCalibrationInfoBuilder info = new ImageDicomCalibrationInfo.ImageDicomCalibrationInfoBuilder();

        info.setPixelSpacing( resultingSpacing );

        // Extracted again here because the ratio branch needs both raw spacings, not just the
        // selected one.
        Optional<double[]> extractedImagerSpacing = extractPixelSpacingValues( imagerPixelSpacingObject );
        Optional<double[]> extractedPixelSpacing = extractPixelSpacingValues( pixelSpacingObject );

        if ( !resultingSpacing.isPresent() ) {
            // If either ImagerPixelSpacing, PixelSpacing, or both tags have zero values
            // or the non-null values cause scaling issues then fail
            info.setCalibrationType( ImageCalibrationType.UNCALIBRATED );
            return info.build();
        }

        // Uses the same modality string and tag key 62 value that were passed to
        // getPixelSpacingInternal, so it agrees with the projection decision made there.
        if ( isProjectionRadiography( Modality.getInstance( imageDicomValueAccessor.getElementValueString( 81, null ) ), imageDicomValueAccessor ) ) {
            Optional<Double> possibleErmf = getErmf( imageDicomValueAccessor );
            if ( PixelSpacingSourceInfo.PixelSpacingIpsUnreliable.equals( source ) ) {
                if ( possibleErmf.isPresent() ) {
                    info.setUnusedErmf( possibleErmf );
                }
                info.setCalibrationType( ImageCalibrationType.UNRELIABLE_BAD_IPS );
                return info.build();
            }
            else if ( PixelSpacingSourceInfo.PixelSpacingIpsAbsent.equals( source ) ) {
                if ( possibleErmf.isPresent() ) {
                    applyErmf( info, possibleErmf.get() );
                }
                info.setCalibrationType( ImageCalibrationType.UNRELIABLE_IPS_ABSENT );
                return info.build();
            }

            // When an ERMF is present this sets the calibration type and scaling factor on the
            // shared builder and builds; when absent it leaves the builder unchanged so the code
            // below can still use it.
            Optional<ImageDicomCalibrationInfo> optionalInfoBasedOnErmf =
                    createImageDicomCalibrationInfoFromErmf( info, possibleErmf );
            if ( optionalInfoBasedOnErmf.isPresent() ) {
                return optionalInfoBasedOnErmf.get();
            }
            else if ( extractedPixelSpacing.isPresent()
                    && !Arrays.equals( extractedPixelSpacing.get(), extractedImagerSpacing.get() ) ) {
                double scalingFactorRow = extractedPixelSpacing.get()[0] / extractedImagerSpacing.get()[0];
                double scalingFactorColumn = extractedPixelSpacing.get()[1] / extractedImagerSpacing.get()[1];
                // The ratio tests whether both axes scale alike. Imager {0.1, 0.1} and pixel
                // {0.08, 0.08} give factors 0.8 and 0.8, ratio 1, so CORRECTED with factor 0.8.
                // Pixel {0.08, 0.09} gives 0.8 / 0.9 ≈ 0.889, off by about 0.111, which exceeds
                // 1e-4, so NOT_CORRECTED.
                double ratio = scalingFactorRow / scalingFactorColumn;
                if ( Math.abs( ratio - 1 ) > IMAGER_TO_PATIENT_SCALING_FACTOR_TOLERANCE ) {
                    DebugManager.getDefault().printError(
                            MessageFormat.format( "DicomUtils.getPixelSpacing(): The pixel aspect ratios "
                                    + "defined by PixelSpacing (0028,0030) ({0}, {1}) and ImagerPixelSpacing "
                                    + "(0018, 1164) ({2}, {3}) are incompatible. Imager Pixel Spacing "
                                    + "(0018, 1164) will be used and no calibration"
                                    + "will be applied.", extractedPixelSpacing.get()[0],
                            extractedPixelSpacing.get()[1], extractedImagerSpacing.get()[0],
                            extractedImagerSpacing.get()[1] ) );
                    info.setCalibrationType( ImageCalibrationType.NOT_CORRECTED );
                    return info.build();
                }
                // The row factor stands for both axes, since the check above keeps the column
                // factor within the tolerance of it.
                info.setScalingFactor( scalingFactorRow );
                info.setCalibrationType( ImageCalibrationType.CORRECTED );
                return info.build();
            }
        }
        info.setCalibrationType( ImageCalibrationType.NOT_CORRECTED );
        return info.build();
    }

    /**
     * Stores 1 / ERMF as the scaling factor; an ERMF of 1.25 gives 0.8. getErmf only returns
     * values above zero, so the division is never by zero.
     */
    private static void applyErmf( ImageDicomCalibrationInfoBuilder info, Double extractedErmf ) {
        info.setScalingFactor( IDENTITY_FACTOR / extractedErmf );
    }

    private static Optional<ImageDicomCalibrationInfo> createImageDicomCalibrationInfoFromErmf(
            ImageDicomCalibrationInfoBuilder info, Optional<Double> possibleErmf ) {
        if ( !possibleErmf.isPresent() ) {
            return Optional.absent();
        }

        info.setCalibrationType( ImageCalibrationType.ESTIMATED_RADIOGRAPHIC_MAGNIFICATION_FACTOR );
        applyErmf( info, possibleErmf.get() );
        return Optional.of( info.build() );
    }

    /**
     * Reads tag key 279. A missing value is absent without logging; a non-Number, zero or negative
     * value logs an error and is absent. A value of 1.1 gives Optional.of(1.1).
     */
    private static Optional<Double> getErmf( ImageDicomValueAccessor imageDicomValueAccessor ) {
        Object ermfObject = imageDicomValueAccessor.getElementValue( 279 );
        if ( ermfObject == null ) {
            return Optional.absent();
        }

        if ( !( ermfObject instanceof Number ) ) {
            DebugManager.getDefault().printError(
                    MessageFormat.format( "The estimated radiographic magnification factor has a value "
                            + "that cannot be used to compute a scaling factor: {0}.", ermfObject ) );
            return Optional.absent();
        }

        Double extractedErmf = ( (Number)ermfObject ).doubleValue();
        if ( extractedErmf <= 0 ) {
            DebugManager.getDefault().printError(
                    MessageFormat.format( "The estimated radiographic magnification factor has a value "
                            + "that cannot be used to compute a scaling factor: {0}.", ermfObject ) );
            return Optional.absent();
        }

        return Optional.of( extractedErmf );
    }

    /**
     * Pixel spacing is judged unreliable when it exceeds the imager spacing by more than this on
     * either axis.
     */
    private static final double PIXEL_SPACING_DIFFERENCE_TOLERANCE = 1e-5;

    /**
     * True only when both spacings are present and the pixel spacing is larger on some axis. With
     * imager {0.1, 0.1}, pixel {0.12, 0.1} exceeds it by 0.02, so the result is true; pixel {0.08,
     * 0.1} is smaller, so the result is false and the imager spacing is kept.
     */
    private static boolean isImagerPixelSpacingUnreliable( Optional<double[]> extractedImagerSpacing, Optional<double[]> extractedPixelSpacing ) {
        return ( extractedImagerSpacing.isPresent() && extractedPixelSpacing.isPresent() ) &&
                ( ( extractedPixelSpacing.get()[0] - extractedImagerSpacing.get()[0] ) > PIXEL_SPACING_DIFFERENCE_TOLERANCE ||
                        ( extractedPixelSpacing.get()[1] - extractedImagerSpacing.get()[1] ) > PIXEL_SPACING_DIFFERENCE_TOLERANCE );
    }

    /**
     * A missing value defaults to 0 and is returned as is. Integer.MAX_VALUE or a negative count
     * is treated as no usable count, and the result falls back to 0 frames when the image has no
     * pixels, otherwise 1.
     */
    public static int getNumberOfFrames( DicomValueAccessor valueAccessor ) {
        int fileNumberOfFrames = valueAccessor.getElementValueInt( 464, 0 );
        if ( fileNumberOfFrames == Integer.MAX_VALUE || fileNumberOfFrames < 0 ) {
            if ( getNumberOfPixels( valueAccessor ) == 0 ) {
                return 0;
            }
            return 1;
        }
        return fileNumberOfFrames;
    }

    /**
     * Missing rows or columns default to 0 and give 0, and Integer.MAX_VALUE in either also gives
     * 0; otherwise the product, for example 512 by 512 gives 262144.
     */
    public static int getNumberOfPixels( DicomValueAccessor valueAccessor ) {
        int rows = valueAccessor.getElementValueInt( 466, 0 );
        int cols = valueAccessor.getElementValueInt( 467, 0 );
        if ( rows == Integer.MAX_VALUE || cols == Integer.MAX_VALUE ) {
            return 0;
        }
        return rows * cols;
    }

    /**
     * Returns null when the value is missing. Otherwise the value must be an Object[] whose
     * entries are Strings, or the casts throw ClassCastException.
     */
    public static String[] getStringArray( DicomValueAccessor valueAccessor, int tag ) {
        Object[] objects = (Object[])valueAccessor.getElementValue( tag );
        if ( objects == null ) {
            return null;
        }

        String[] strings = new String[objects.length];
        for ( int index = 0; index < strings.length; ++index ) {
            strings[index] = (String)objects[index];
        }
        return strings;
    }

    /**
     * Returns null when the value is missing. Otherwise each entry must be a Number and is widened
     * to double; a null or non-numeric entry makes the cast or unboxing throw.
     */
    public static double[] getDoubleArray( DicomValueAccessor valueAccessor, int tag ) {
        Object[] objects = (Object[])valueAccessor.getElementValue( tag );
        if ( objects == null ) {
            return null;
        }

        double[] doubles = new double[objects.length];
        for ( int index = 0; index < doubles.length; ++index ) {
            doubles[index] = ( (Number)objects[index] ).doubleValue();
        }
        return doubles;
    }

    public static boolean hasMonochrome1( DicomValueAccessor valueAccessor ) {
        String photometricInterpretation = (String)valueAccessor.getElementValue( 462 );
        // Calling equalsIgnoreCase on the literal keeps a missing value from throwing: null simply
        // gives false.
        return "MONOCHROME1".equalsIgnoreCase( photometricInterpretation ); //$NON-NLS-1$
    }

    public static boolean hasMonochrome2( DicomValueAccessor valueAccessor ) {
        String photometricInterpretation = (String)valueAccessor.getElementValue( 462 );
        // Same null-tolerant, case-insensitive match as hasMonochrome1, against the other
        // photometric name.
        return "MONOCHROME2".equalsIgnoreCase( photometricInterpretation ); //$NON-NLS-1$
    }
}
