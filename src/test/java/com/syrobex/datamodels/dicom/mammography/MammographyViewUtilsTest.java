/*
 * Checks how a mammography view turns into its label and how views compare. The label is the
 * laterality letter and a space, then prefix modifiers, the view code and suffix modifiers.
 * Modifiers are compared as a set.
 */
package com.syrobex.datamodels.dicom.mammography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrobex.datamodels.dicom.ImageLaterality;

import org.junit.Test;

public class MammographyViewUtilsTest {

    @Test
    public void labelsPutPrefixesViewAndSuffixesInOrder() {
        // M goes before MLO and ID after it, though ID was given first, so a modifier's place
        // depends on the modifier, not on the order of the arguments.
        assertEquals("R MMLOID", MammographyView.create(ImageLaterality.Right, MammographyViewCode.MLO,
            MammographyViewCode.ID, MammographyViewCode.M).toString());
        // A modifier word takes the view's place; the next one becomes a suffix.
        assertEquals("L ATTANRL", MammographyViewUtils.getUiString(ImageLaterality.Left, MammographyViewCode.CC,
            java.util.Arrays.asList(MammographyViewCode.RL, MammographyViewCode.TAN, MammographyViewCode.AT)));
        // Both laterality adds no letter and no space.
        assertEquals("CV", MammographyView.create(ImageLaterality.Both, MammographyViewCode.CV).toString());
        // BLANK gives a label of one space, and UNKNOWN gives "?"; ANY with Any laterality gives
        // an empty label.
        assertEquals(" ", MammographyView.create(ImageLaterality.Left, MammographyViewCode.BLANK).toString());
        assertEquals("?", MammographyView.create(ImageLaterality.Left, MammographyViewCode.UNKNOWN).toString());
        assertEquals("", MammographyView.create(ImageLaterality.Any, MammographyViewCode.ANY).toString());
    }

    @Test
    public void viewsCompareModifiersAsASet() {
        // M is given twice and in another order than in b; the views are still equal, with equal
        // hash codes.
        MammographyView a = MammographyView.create(ImageLaterality.Left, MammographyViewCode.CC,
            MammographyViewCode.M, MammographyViewCode.ID, MammographyViewCode.M);
        MammographyView b = MammographyView.create(ImageLaterality.Left, MammographyViewCode.CC,
            MammographyViewCode.ID, MammographyViewCode.M);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertTrue(MammographyViewUtils.equalsIgnoreLaterality(a,
            MammographyView.create(ImageLaterality.Right, MammographyViewCode.CC, b.getModifiers())));
        // lookup does not match the lower-case "cc" to CC and gives UNKNOWN.
        assertEquals(MammographyViewCode.UNKNOWN, MammographyViewCode.lookup("cc"));
    }
}
