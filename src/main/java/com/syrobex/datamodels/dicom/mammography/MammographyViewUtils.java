/*
 * Groups MammographyViewCode values and renders views as short display strings. The full code list
 * is split into main views, modifier words, prefixes and suffixes. getUiString uses these groups
 * to place each modifier around the view label after a laterality value. Also holds a parse-order
 * list and two comparisons that each ignore either laterality or modifiers.
 */
package com.syrobex.datamodels.dicom.mammography;

import static DataStructures.CollectionUtilities.finalList;
import static DataStructures.CollectionUtilities.intersection;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.syrobex.datamodels.dicom.ImageLaterality;

import java.util.Collection;
import java.util.List;

public class MammographyViewUtils {

    /**
     * All codes except UNKNOWN and ANY, 23 in all.
     */
    public static final List<MammographyViewCode> MAMMOGRAPHY_VIEW_CODES = finalList(
        MammographyViewCode.BLANK,
        MammographyViewCode.ML, MammographyViewCode.MLO,
        MammographyViewCode.LM, MammographyViewCode.LMO,
        MammographyViewCode.CC, MammographyViewCode.FB,
        MammographyViewCode.SIO,
        MammographyViewCode.XCC, MammographyViewCode.XCCL,
            MammographyViewCode.XCCM,
        MammographyViewCode.CV, MammographyViewCode.AT,
        MammographyViewCode.RL, MammographyViewCode.RM,
            MammographyViewCode.RI, MammographyViewCode.RS,
        MammographyViewCode.ID,
        MammographyViewCode.M, MammographyViewCode.S,
        MammographyViewCode.TAN,
        MammographyViewCode.BTO,
        MammographyViewCode.GEN
    );

    /**
     * Each code comes after every longer code that starts with it, such as XCCM and XCCL before
     * XCC, MLO before ML and SIO before S, so a first-match scan in this order prefers the longer
     * code. BLANK, BTO and GEN are absent.
     */
    static final List<MammographyViewCode> MAMMOGRAPHY_VIEW_CODES_FOR_PARSING = finalList(
        MammographyViewCode.XCCM, MammographyViewCode.XCCL,
        MammographyViewCode.XCC,
        MammographyViewCode.TAN,
        MammographyViewCode.SIO,
        MammographyViewCode.MLO,
        MammographyViewCode.LMO,
        MammographyViewCode.RS, MammographyViewCode.RM,
        MammographyViewCode.RL, MammographyViewCode.RI,
        MammographyViewCode.ML,
        MammographyViewCode.LM,
        MammographyViewCode.ID,
        MammographyViewCode.FB,
        MammographyViewCode.CV,
        MammographyViewCode.CC,
        MammographyViewCode.AT,
        MammographyViewCode.M, MammographyViewCode.S
    );

    //VIEWS
    public static final List<MammographyViewCode> MAMMOGRAPHY_VIEWS = finalList(
        MammographyViewCode.BLANK,
        MammographyViewCode.CC, MammographyViewCode.FB,
        MammographyViewCode.LMO, MammographyViewCode.LM,
        MammographyViewCode.MLO, MammographyViewCode.ML,
        MammographyViewCode.SIO,
        MammographyViewCode.XCCL, MammographyViewCode.XCCM,
            MammographyViewCode.XCC
    );

    // MODIFIERS
    public static final List<MammographyViewCode> MAMMOGRAPHY_MODIFIERS = finalList(
        MammographyViewCode.M, MammographyViewCode.S,
        MammographyViewCode.AT, MammographyViewCode.CV,
        MammographyViewCode.TAN,
        MammographyViewCode.ID,
        MammographyViewCode.RL, MammographyViewCode.RM,
            MammographyViewCode.RI, MammographyViewCode.RS,
        MammographyViewCode.BTO,
        MammographyViewCode.GEN
    );

    /**
     * A modifier word replaces the main view code in the display string instead of being attached
     * to it.
     */
    private static final List<MammographyViewCode> MODIFIER_WORDS = finalList(
        MammographyViewCode.AT, MammographyViewCode.CV,
        MammographyViewCode.TAN
    );

    private static final List<MammographyViewCode> PREFIXES = finalList(
        MammographyViewCode.M, MammographyViewCode.S
    );

    private static final List<MammographyViewCode> SUFFIXES = finalList(
        MammographyViewCode.ID,
        MammographyViewCode.RL, MammographyViewCode.RM, MammographyViewCode.RI,
            MammographyViewCode.RS,
        MammographyViewCode.BTO,
        MammographyViewCode.GEN
    );

    static {
        // Run only with assertions enabled: each group must lie within MAMMOGRAPHY_VIEW_CODES, and
        // the group sizes, 11 + 3 + 2 + 7, must add up to its 23 entries.
        assert MAMMOGRAPHY_VIEW_CODES.containsAll(MAMMOGRAPHY_VIEWS);
        assert MAMMOGRAPHY_VIEW_CODES.containsAll(MODIFIER_WORDS);
        assert MAMMOGRAPHY_VIEW_CODES.containsAll(PREFIXES);
        assert MAMMOGRAPHY_VIEW_CODES.containsAll(SUFFIXES);
        assert MAMMOGRAPHY_VIEW_CODES.size() ==
            (MAMMOGRAPHY_VIEWS.size() + MODIFIER_WORDS.size() + PREFIXES.size() + SUFFIXES.size());
    }

    /**
     * UNKNOWN shows as "?"; every other code shows its constant name, so ANY would show as "ANY".
     */
    public static String getLabel(MammographyViewCode viewCode) {
        if (viewCode == MammographyViewCode.UNKNOWN) {
            return "?";
        }

        return viewCode.name();
    }

    public static String getUiString(MammographyView mammographyView) {
        return mammographyView.isAny() ? "" :
            getUiString(mammographyView.getLaterality(), mammographyView.getViewCode(), mammographyView.getModifiers());
    }

    /**
     * Compares view code and modifier set only; modifier order does not matter because the sets
     * are compared by content.
     */
    public static boolean equalsIgnoreLaterality (MammographyView comparatorView, MammographyView comparedView) {
        return comparatorView.getViewCode() == comparedView.getViewCode() &&
            comparatorView.getModifiers().equals(comparedView.getModifiers());
    }

    public static boolean equalsIgnoreModifiers (MammographyView comparatorView, MammographyView comparedView) {
        return comparatorView.getViewCode() == comparedView.getViewCode() &&
            comparatorView.getLaterality() == comparedView.getLaterality();
    }

    /**
     * Example: view CC with modifiers M, CV and ID gives prefix M, view CV and suffix ID, so the
     * result is the laterality value, a space, then "MCVID". With several modifier words, the
     * first one in the intersection becomes the view and the others go ahead of the other
     * suffixes.
     */
    public static String getUiString(ImageLaterality laterality, MammographyViewCode viewCode,
                Collection<MammographyViewCode> modifiers) {
        MammographyViewCode view = viewCode;
        List<MammographyViewCode> prefixes = intersection(PREFIXES, modifiers);
        List<MammographyViewCode> suffixes = intersection(SUFFIXES, modifiers);
        List<MammographyViewCode> modifierWords = intersection(MODIFIER_WORDS, modifiers);
        if (!modifierWords.isEmpty()) {
            view = modifierWords.get(0);
            if (modifierWords.size() > 1) {
                suffixes.addAll(0, modifierWords.subList(1, modifierWords.size()));
            }
        }

        // BLANK and UNKNOWN are tested after any modifier word has replaced the view, so a
        // modifier word still renders on a blank or unknown view.
        if (view == MammographyViewCode.BLANK) {
            return " ";
        }

        if (view == MammographyViewCode.UNKNOWN) {
            return "?";
        }

        StringBuilder sb = new StringBuilder();
        // Laterality is left out when null, and when laterality Both comes with a CV view.
        if (laterality != null && !(laterality == ImageLaterality.Both && view == MammographyViewCode.CV)) {
            sb.append(laterality.getDicomValue()).append(" ");
        }

        for (MammographyViewCode prefix : prefixes) {
            sb.append(getLabel(prefix));
        }

        sb.append(getLabel(view));

        for (MammographyViewCode suffix : suffixes) {
            sb.append(getLabel(suffix));
        }

        String result = sb.toString();
        // A blank result is returned as a single space, the same output BLANK gives.
        return isBlank(result) ? " " : result;
    }
}
