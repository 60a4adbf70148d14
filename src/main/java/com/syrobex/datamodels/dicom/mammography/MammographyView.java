/*
 * Holds a mammography view as a laterality, a main view code and a set of modifier codes. Both
 * factory methods lead to the package-private constructor, which rejects a null laterality and
 * stores the modifiers through finalSet. toString renders the view through
 * MammographyViewUtils.getUiString. equals and hashCode compare all three fields, so views built
 * from the same modifiers in a different order are equal.
 */
package com.syrobex.datamodels.dicom.mammography;

import static DataStructures.CollectionUtilities.finalSet;
import static com.syrobex.datamodels.dicom.mammography.MammographyViewUtils.getUiString;

import com.syrobex.datamodels.dicom.ImageLaterality;

import java.util.Set;

public class MammographyView {
    private final ImageLaterality mLaterality;
    private final MammographyViewCode mViewCode;
    private final Set<MammographyViewCode> mModifiers;

    /**
     * Varargs form; the array is turned into a set, so a modifier repeated in the arguments counts
     * once.
     */
    public static MammographyView create(ImageLaterality laterality, MammographyViewCode viewCode,
        MammographyViewCode... modifiers) {

        return create(laterality, viewCode, finalSet(modifiers));
    }

    public static MammographyView create(ImageLaterality laterality, MammographyViewCode viewCode,
        Set<MammographyViewCode> modifiers) {

        return new MammographyView(laterality, viewCode, modifiers);
    }

    /**
     * Only the laterality is checked for null; a null view code is stored as given, and equals and
     * hashCode treat null as a value of its own.
     */
    MammographyView(ImageLaterality imageLaterality, MammographyViewCode viewCode,
            Set<MammographyViewCode> mammographyModifierCodes) {
        if (imageLaterality == null) {
            throw new NullPointerException("Image laterality cannot be null");
        }

        mViewCode = viewCode;
        mModifiers = finalSet(mammographyModifierCodes);
        mLaterality = imageLaterality;
    }

    public MammographyViewCode getViewCode() {
        return mViewCode;
    }

    public Set<MammographyViewCode> getModifiers() {
        return mModifiers;
    }

    public ImageLaterality getLaterality() {
        return mLaterality;
    }

    @Override
	public String toString() {
        return getUiString(this);
    }

    /**
     * True only for the wildcard view: laterality Any, view code ANY and no modifiers; getUiString
     * renders such a view as an empty string.
     */
    public boolean isAny() {
        return ImageLaterality.Any.equals(getLaterality())
            && MammographyViewCode.ANY.equals(getViewCode())
            && getModifiers().isEmpty();
    }

    /**
     * Combines the three fields with the usual multiply-by-31 scheme; a null field counts as 0,
     * which matches the null handling in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mLaterality == null) ? 0 : mLaterality.hashCode());
        result = prime * result + ((mModifiers == null) ? 0 : mModifiers.hashCode());
        result = prime * result + ((mViewCode == null) ? 0 : mViewCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MammographyView other = (MammographyView) obj;
        if (mLaterality == null) {
            if (other.mLaterality != null) {
                return false;
            }
        } else if (!mLaterality.equals(other.mLaterality)) {
            return false;
        }
        if (mModifiers == null) {
            if (other.mModifiers != null) {
                return false;
            }
        } else if (!mModifiers.equals(other.mModifiers)) {
            return false;
        }
        if (mViewCode == null) {
            if (other.mViewCode != null) {
                return false;
            }
        } else if (!mViewCode.equals(other.mViewCode)) {
            return false;
        }
        return true;
    }
}
