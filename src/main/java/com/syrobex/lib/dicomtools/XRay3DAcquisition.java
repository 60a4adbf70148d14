/*
 * Holds the parameters of one 3D X-ray acquisition. They are set once in the constructor and read
 * back through getters, with no setters or validation.
 */
package com.syrobex.lib.dicomtools;

import java.util.Vector;

public class XRay3DAcquisition {
	Double mKVP;
	Double mCompressionForce;
	Integer mExposureTime;
	String mAnodeTargetMaterial;
	Vector<String> mFilterMaterials;
	Double mBodyPartThickness;
	Vector<Double> mFocalSpots;
	
	
	/**
	 * Every argument, including null, is stored as given. The two Vectors are kept by reference,
	 * so later changes made by the caller, or through the getters, show up in this object.
	 */
	public XRay3DAcquisition( Double kVP, Double compressionForce, Integer exposureTime,
			String anodeTargetMaterial, Vector<String> filterMaterials,
			Double bodyPartThickness, Vector<Double> focalSpots) {
		mKVP = kVP;
		mCompressionForce = compressionForce;
		mExposureTime = exposureTime;
		mAnodeTargetMaterial = anodeTargetMaterial;
		mFilterMaterials = filterMaterials;
		mBodyPartThickness = bodyPartThickness;
		mFocalSpots = focalSpots;
	}

	public Double getKVP() {
		return mKVP;
	}

	public Double getCompressionForce() {
		return mCompressionForce;
	}

	public Integer getExposureTime() {
		return mExposureTime;
	}

	public String getAnodeTargetMaterial() {
		return mAnodeTargetMaterial;
	}

	public Vector<String> getFilterMaterials() {
		return mFilterMaterials;
	}

	public Double getBodyPartThickness() {
		return mBodyPartThickness;
	}

	public Vector<Double> getFocalSpots() {
		return mFocalSpots;
	}
}
