package com.syrobex.lib.dicomtools;

import StringUtilities.StringCheck;
import StringUtilities.StringSplit;

import com.google.common.base.Preconditions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds and checks DICOM UIDs under IMS_UID_ROOT. DICOM limits a UID to 64 characters of digits
 * and dots, with no leading zeros in a component.
 */
public class Uid {

    public static final int UID_MAX_LENGTH = 64;
    public static final String IMS_UID_ROOT = "1.2.840.114202";

    /*
     * Valid IMS DICOM UID values are, in general case:
     *
     * 1.2.840.114202.X.YYYYYY.ZZZZZZ....ZZZ with specific prefix contains IMS_ROOT and origin
     *
     */
    static final String STUDY_UID_ALGORITHM_CODE = "1";

    /**
     * Each code becomes the component right after the root, which keeps the outputs of different
     * generators apart. Changing a value changes every UID that generator yields. It also changes
     * what isConvertedSeriesUid, isCloudStorageUid and IMS_DUMMY_SERIES_UID_PREFIX recognise.
     */
    static final String RANDOM_UID_ALGORITHM_CODE = "2";
    static final String STUDY_AND_TIME_UID_ALGORITHM_CODE = "3";

    static final String STUDY_UID_MD5_ALGORITHM_CODE = "4";

    static final String CONSTANT_UID_ALGORITHM_CODE = "5";

    public static final String SOP_UID_MD5_ALGORITHM_CODE = "6";

    static final String STUDY_AND_SERIES_UID_ALGORITHM_CODE = "7";

    static final String DUMMY_SERIES_UID_MD5_ALGORITHM_CODE = "8";

    static final String REMAPPED_SOPINSUID_MD5_ALGORITHM_CODE = "9";

    static final String REMAPPED_SERINSUID_MD5_ALGORITHM_CODE = "10";

    static final String ANON_UID_ALGORITHM_CODE = "11";

    public static final String SECONDARY_CAPTURE_SERIES_UID_MD5_ALGORITHM_CODE = "12";

    // Cloudstorage Reserved Codes 90 through 99 and the Cloudstorage-specific list of prefixes
    static final String CLOUDSTORAGE_RESERVED_CODE_1 = "90";
    static final String CLOUDSTORAGE_RESERVED_CODE_2 = "91";
    static final String CLOUDSTORAGE_RESERVED_CODE_3 = "92";
    static final String CLOUDSTORAGE_RESERVED_CODE_4 = "93";
    static final String CLOUDSTORAGE_RESERVED_CODE_5 = "94";
    static final String CLOUDSTORAGE_RESERVED_CODE_6 = "95";
    static final String CLOUDSTORAGE_RESERVED_CODE_7 = "96";
    static final String CLOUDSTORAGE_RESERVED_CODE_8 = "97";
    static final String CLOUDSTORAGE_RESERVED_CODE_9 = "98";
    static final String CLOUDSTORAGE_RESERVED_CODE_10 = "99";

    /**
     * The overridden add stores each code as a full prefix, such as "1.2.840.114202.90.", so
     * lookups must pass root, dot, code and dot. All codes are two digits, and isCloudStorageUid
     * relies on that for its fixed prefix length.
     */
    private static final Set<String> CLOUDSTORAGE_UIDS = new HashSet<String>() {
        {
            // These are stored with the root prefix and a trailing dot
            add(CLOUDSTORAGE_RESERVED_CODE_1);
            add(CLOUDSTORAGE_RESERVED_CODE_2);
            add(CLOUDSTORAGE_RESERVED_CODE_3);
            add(CLOUDSTORAGE_RESERVED_CODE_4);
            add(CLOUDSTORAGE_RESERVED_CODE_5);
            add(CLOUDSTORAGE_RESERVED_CODE_6);
            add(CLOUDSTORAGE_RESERVED_CODE_7);
            add(CLOUDSTORAGE_RESERVED_CODE_8);
            add(CLOUDSTORAGE_RESERVED_CODE_9);
            add(CLOUDSTORAGE_RESERVED_CODE_10);
        }

        @Override
        public boolean add(final String aCode) {
            return super.add(IMS_UID_ROOT + "." + aCode + ".");
        }
    };

    /**
     * These constant UIDs sit under code 5, the same component as CONSTANT_UID_ALGORITHM_CODE.
     */
    public static final String JAVA_DICOM_DIR_BUILDER_IMPLEMENTATION_CLASS_UID = "1.2.840.114202.5.1";
    public static final String JAVA_DICOM_FILE_IMPLEMENTATION_CLASS_UID = "1.2.840.114202.5.2";

    public static final String IMS_IMPLEMENTATION_CLASS_UID_PRE_BZ19418 = "1.2.840.114202.5.3";

    public static final String IMS_IMPLEMENTATION_CLASS_UID = "1.2.840.114202.5.3.1";

    /**
     * A fake series UID is used stored in dummy series to avoid possible UID conflict with other real frames. This
     * prefix is used to identify whether a series is a dummy series.
     */
    public static final String IMS_DUMMY_SERIES_UID_PREFIX = "1.2.840.114202.8.";

    /**
     * Gets a new UID for SOP instance, to be used in tests ONLY.
     *
     * @return new UID in the form 1.2.840.114202.7.XXXXXXXXXX.XXXXXXXXXX.XXXXXXXXXX.XXXXXXXXXX
     */
    public static String getTestStuInstanceUid() {
        // Both inputs are empty, so the hashed key is always "??" and every call returns the same
        // UID.
        return getUnverifiedInstanceUid("", "");
    }

    /**
     * Builds a new study instance UID from an MD5 hash of the organization, patient id, accession number and study
     * id.
     *
     * @param aPatientId patient id
     * @param aAccessionNbr accession
     * @param aStudyId study id
     * @param aOrganizationOid organization
     * @return uid of new study
     * @throws ParseException if patient id, organization or accession number is null or empty
     */
    public static String getNewStudyInstanceUid(final String aPatientId, final String aAccessionNbr,
            final String aStudyId, final String aOrganizationOid) throws ParseException {
        return getNewStudyInstanceUid(aPatientId, aAccessionNbr, aStudyId, aOrganizationOid, false);
    }

    /**
     * Builds a new study instance UID from an MD5 hash of the organization, patient id, accession number and study
     * id, optionally preceded by the current time.
     *
     * @param aPatientId patient id
     * @param aAccessionNbr accession
     * @param aStudyId study id
     * @param aOrganizationOid organization
     * @param aAddTimeStamp whether the current time is included in the hash
     * @return uid of new study
     * @throws ParseException if patient id, organization or accession number is null or empty
     */
    public static String getNewStudyInstanceUid(final String aPatientId, final String aAccessionNbr,
            final String aStudyId, final String aOrganizationOid, final boolean aAddTimeStamp) throws ParseException {
        // Without a timestamp the UID depends only on the four inputs, so the same study always
        // maps to the same UID. The timestamp is taken to the millisecond in the default time
        // zone.
        String timeStamp = "";

        // Study id is not checked. A null one is appended as "null" and hashes like the text
        // "null".
        if (StringCheck.isStringEmpty(aPatientId)) {
            throw new ParseException("PatientId is empty or null", 0);
        }
        if (StringCheck.isStringEmpty(aOrganizationOid)) {
            throw new ParseException("OrganizationCode is empty or null", 0);
        }
        if (StringCheck.isStringEmpty(aAccessionNbr)) {
            throw new ParseException("AccessionNumber is empty or null", 0);
        }

        if (aAddTimeStamp) {
            final Calendar calendar = Calendar.getInstance();
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            timeStamp = sdf.format(calendar.getTime());
        }

        return getVerifiedUid(getUnverifiedStudyInstanceUid(timeStamp, aPatientId, aAccessionNbr, aStudyId,
                aOrganizationOid));
    }

    static String getUnverifiedStudyInstanceUid(final String aTimeStamp, final String aPatientId,
            final String aAccessionNbr, final String aStudyId, final String aOrganizationOid) {
        // The '?' separators keep field boundaries in the hash, so ("ab", "c") and ("a", "bc")
        // give different keys. The timestamp is prefixed only when present.
        final StringBuffer hashString = new StringBuffer();
        if (!StringCheck.isStringEmpty(aTimeStamp)) {
            hashString.append(aTimeStamp).append('?');
        }
        hashString.append(aOrganizationOid).append('?');
        hashString.append(aPatientId).append('?');
        hashString.append(aAccessionNbr).append('?');
        hashString.append(aStudyId);
        return getMd5Uid(STUDY_UID_MD5_ALGORITHM_CODE, hashString.toString());
    }

    /**
     * Unique series UID to identify each dummy series frame
     * @param representativeSopInstanceUid SOP instance UID of a frame in the renderable list
     * @return a generated dummy series UID
     */
    public static String getDummySeriesInstanceUid(final String representativeSopInstanceUid) {
        // Code 8 makes every result start with IMS_DUMMY_SERIES_UID_PREFIX. The same SOP instance
        // UID always yields the same series UID.
        return getMd5Uid(DUMMY_SERIES_UID_MD5_ALGORITHM_CODE, representativeSopInstanceUid);
    }

    /**
     * @return Unique series UID Builds an UID for a series that will be unique even between different servers
     */
    public static String getNewSeriesInstanceUid(final String astuInstUid, final String aOrgInsUid) {
        // Both arguments must be non-empty, or IllegalArgumentException is thrown.
        // isConvertedSeriesUid recognises the result by its code 10.
        Preconditions.checkArgument(!StringCheck.isStringEmpty(astuInstUid),
                "Original SERIES instance UID is null or empty");
        Preconditions.checkArgument(!StringCheck.isStringEmpty(aOrgInsUid), "STUDY instance UID is null or empty");
        return getVerifiedUid(getUnverifiedSeriesInstanceUid(astuInstUid, aOrgInsUid));
    }

    public static boolean isConvertedSeriesUid(final String aSeriesUid) {
        Preconditions.checkArgument(!StringCheck.isStringEmpty(aSeriesUid), "SERIES instance UID is null or empty");
        // The trailing dot keeps code 10 from matching longer codes such as 100.
        return aSeriesUid.startsWith(IMS_UID_ROOT + "." + REMAPPED_SERINSUID_MD5_ALGORITHM_CODE + ".");
    }

    public static boolean isCloudStorageUid(final String aSeriesUid) {
        Preconditions.checkArgument(!StringCheck.isStringEmpty(aSeriesUid), "SERIES instance UID is null or empty");
        // The root is 14 characters; two dots and a two-digit code bring this to 18.
        final int substrLength = IMS_UID_ROOT.length() + 1 + CLOUDSTORAGE_RESERVED_CODE_1.length() + 1; // be mindful
                                                                                                        // of the dots
        if (aSeriesUid.length() <= substrLength) {
            return false;
        }
        final String substr = aSeriesUid.substring(0, substrLength);
        return CLOUDSTORAGE_UIDS.contains(substr);
    }

    /**
     * Builds an UID from an MD5 hash of the two given strings.
     *
     * @param astuInstUid first input string
     * @param aOrgInsUid second input string
     * @return new UID in the form 1.2.840.114202.7.XXXXXXXXXX.XXXXXXXXXX.XXXXXXXXXX.XXXXXXXXXX
     */
    static String getUnverifiedInstanceUid(final String astuInstUid, final String aOrgInsUid) {
        // The key ends with '?', unlike the series key "a?b", and uses code 7, so the same pair
        // gives a different UID here.
        final StringBuffer hashString = new StringBuffer();
        hashString.append(astuInstUid).append('?');
        hashString.append(aOrgInsUid).append('?');
        return getMd5Uid(STUDY_AND_SERIES_UID_ALGORITHM_CODE, hashString.toString());
    }

    public static String getVerifiedUid(final String uid) {
        final StringBuffer verifiedUid = new StringBuffer();
        for (final Iterator<String> divItr = StringSplit.split(uid, ".").iterator(); divItr.hasNext();) {
            String portion = divItr.next();
            if (portion.startsWith("0") && (portion.length() > 1)) {
                portion = portion.replaceFirst("^0+(?!$)", "");
            }
            verifiedUid.append(portion);
            if (divItr.hasNext()) {
                verifiedUid.append('.');
            }
        }
        return verifiedUid.toString();
    }

    public static boolean verifyUid(final String uid) {
        return Uid.validateUid(uid).equals(UidError.NO_ERROR);
    }

    public enum UidError {
        NO_ERROR,
        INPUT_IS_NULL,
        INPUT_IS_EMPTY,
        INPUT_IS_ZERO,
        LEADING_DOT,
        TRAILING_DOT,
        INVALID_CHARACTER,
        LEADING_ZERO,
        CONSECUTIVE_DOTS,
        INVALID_LENGTH
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. So ".01" gives
     * LEADING_DOT, and a 70-character UID gives INVALID_LENGTH whatever it contains.
     */
    public static UidError validateUid(final String uid) {
        if (uid == null) {
            return UidError.INPUT_IS_NULL;
        }
        if (uid.length() > UID_MAX_LENGTH) {
            return UidError.INVALID_LENGTH;
        }
        if (uid.length() == 0) {
            return UidError.INPUT_IS_EMPTY;
        }
        if (uid.equals("0")) {
            return UidError.INPUT_IS_ZERO;
        }
        if (hasLeadingDot(uid)) {
            return UidError.LEADING_DOT;
        }
        if (hasTrailingDot(uid)) {
            return UidError.TRAILING_DOT;
        }
        if (hasInvalidCharacters(uid)) {
            return UidError.INVALID_CHARACTER;
        }
        if (hasLeadingZeros(uid)) {
            return UidError.LEADING_ZERO;
        }
        if (hasConsecutiveDots(uid)) {
            return UidError.CONSECUTIVE_DOTS;
        }

        return UidError.NO_ERROR;
    }

    private static boolean hasConsecutiveDots(final String uid) {
        return uid.matches(".*\\.\\.+.*");
    }

    private static boolean hasLeadingZeros(final String uid) {
        for (final String component : StringSplit.split(uid, ".", false, false)) {
            if (componentHasLeadingZero(component)) {
                return true;
            }
        }
        return false;
    }

    private static boolean componentHasLeadingZero(final String component) {
        // Matches a zero followed by more digits; a single "0" component passes.
        return component.matches("^0\\d+.*");
    }

    private static boolean hasInvalidCharacters(final String uid) {
        for (final String component : StringSplit.split(uid, ".", false, false)) {
            if (componentHasInvalidCharacter(component)) {
                return true;
            }
        }
        return false;
    }

    static boolean componentHasInvalidCharacter(final String component) {
        // Without UNICODE_CHARACTER_CLASS, \D is any character other than ASCII 0-9.
        return component.matches(".*\\D.*");
    }

    private static boolean hasTrailingDot(final String uid) {
        return uid.endsWith(".");
    }

    private static boolean hasLeadingDot(final String uid) {
        return uid.startsWith(".");
    }

    /**
     * @return a new string containing a random UID
     */
    public static String getRandomUid() {
        // The UID is root, code 2, a 17-digit timestamp and a random number below
        // Integer.MAX_VALUE. That is at most 17 + 18 + 10 = 45 characters. Uniqueness rests on the
        // time and the random part and is not checked.
        final StringBuffer uid = new StringBuffer(IMS_UID_ROOT + "." + RANDOM_UID_ALGORITHM_CODE + '.');
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        final Calendar calendar = Calendar.getInstance();
        uid.append(sdf.format(calendar.getTime()));
        uid.append(".");
        uid.append((int)(Math.random() * Integer.MAX_VALUE));
        return uid.toString();
    }

    /**
     * @return unverified uid, that will need to processed by getVerifiedUid()
     */
    private static String getUnverifiedSeriesInstanceUid(final String astuInstUid, final String aOrgInsUid) {
        return getMd5Uid(REMAPPED_SERINSUID_MD5_ALGORITHM_CODE, astuInstUid + "?" + aOrgInsUid);
    }


    /**
     * Get a UID in the format:
     * <p>
     * 1.2.840.114202.[namespace].[value1].[value2].[value3].[value4]
     * <p>
     * where each value is a 32-bit group of the MD5 digest of the key, in decimal.
     *
     * @param aNamespace namespace code of the UID.
     * @param aKey string for input to MD5 algorithm generally containing some type of UID key.
     * @return String containing new UID.
     */
    static String getMd5Uid(final String aNamespace, final String aKey) {

        MessageDigest md;
        try {
            // Every Java platform must provide MD5, so this branch is not expected. The unchecked
            // exception keeps the original stack trace.
            md = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            // this is an environmental condition that should never happen
            final IllegalStateException ise = new IllegalStateException(e.getMessage());
            ise.setStackTrace(e.getStackTrace());
            throw ise;
        }
        // getBytes uses the platform default charset, so a non-ASCII key yields the same UID only
        // under the same default charset.
        md.update(aKey.getBytes());
        // A 16-byte digest gives four components of at most 10 digits each. With a two-digit code
        // the UID is at most 17 + 44 = 61 characters. The assert runs only with assertions
        // enabled.
        final String uid = IMS_UID_ROOT + "." + aNamespace + convertDigest(md.digest());
        assert uid.length() <= UID_MAX_LENGTH;
        return uid;
    }

    /**
     * Convert the digest to dot-prefixed decimal components, one per group of four bytes.
     *
     * @return String containing form: .Decimal-string.Decimal-string...
     */
    static String convertDigest(final byte[] aMessageDigest) {
        final StringBuffer uid = new StringBuffer();
        // Handle message that is not divisible by four.
        // result should be leftPadded to be divisible by four
        // so when we iterate over it below things align as expected
        final int alignUpShift = 5 - aMessageDigest.length % 4;
        long uidComponent = 0;
        for (int i = 0; i < aMessageDigest.length; i++) {
            // Bytes are read as unsigned and accumulated in a long, since a four-byte group can
            // reach 4294967295, beyond int.
            uidComponent = uidComponent * 256 + (0xff & aMessageDigest[i]);
            if ((i + alignUpShift) % 4 == 0) {
                uid.append(".").append(Long.toString(uidComponent));
                uidComponent = 0;
            }
        }
        assert uidComponent == 0; // must be on the boundary
        return uid.toString();
    }

    /**
     * @return UID for anonymized data
     */
    public static String getMd5UidForAnonymize(final String aStudyInstUid, final String aPatientId) {
        // Inputs are joined with '.', not '?', under code 11.
        return getMd5Uid(ANON_UID_ALGORITHM_CODE, aStudyInstUid + "." + aPatientId);
    }

    /**
     * @return UID for secondary capture data
     */
    public static String getMd5UidForSecondaryCapture(final String aStudyInstUid, final String aSeriesInstUid) {
        // Inputs are joined with '.' under code 12, so the same study and series always give the
        // same UID.
        return getMd5Uid(SECONDARY_CAPTURE_SERIES_UID_MD5_ALGORITHM_CODE, aStudyInstUid + "." + aSeriesInstUid);
    }

}
