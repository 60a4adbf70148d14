/*
 * Lists mammography view and modifier codes plus the UNKNOWN and ANY markers.
 */
package com.syrobex.datamodels.dicom.mammography;

public enum MammographyViewCode {

	BLANK,
	ML,
	MLO,
	LM,
	LMO,
	CC,
	FB,
	SIO,
	XCC,
	XCCL,
	XCCM,
	CV,
	AT,
	RL,
	RM,
	RI,
	RS,
	ID,
	M,
	S,
	TAN,
	BTO,
	GEN,
	UNKNOWN,
	ANY;

	/**
	 * Requires an exact, case-sensitive constant name; any other name yields UNKNOWN.
	 */
	public static MammographyViewCode lookup(String name) {
		try {
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}
}
