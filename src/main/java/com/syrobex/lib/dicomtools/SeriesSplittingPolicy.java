/*
 * Declares a single yes-or-no choice that implementations make per modality.
 */
package com.syrobex.lib.dicomtools;

/**
 * Decides whether images of a modality are kept as one data set per image.
 */
public interface SeriesSplittingPolicy {

    boolean isSplitDatasets(Modality modality);
}
