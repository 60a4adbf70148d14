/*
 * Chooses how the patient view orientation of a mammography image is derived. Tomosynthesis
 * images, detected by SOP class, use the image orientation patient data, and other images use the
 * patient orientation. A tomosynthesis image whose view code resolves to MLO gets
 * getMajorSpatialAxis and a function that always yields the Z axis as its two axis arguments.
 */
package com.syrobex.datamodels.dicom.mammography;

import com.syrobex.datamodels.dicom.DicomVector;
import com.syrobex.datamodels.dicom.DicomVectors;
import com.syrobex.datamodels.dicom.PatientViewOrientation;
import com.syrobex.datamodels.dicom.PatientViewOrientations;
import com.syrobex.lib.dicomtools.ImageDicomValueAccessor;

import java.util.Optional;

public class MammographyPatientViewOrientations {

	public static Optional<PatientViewOrientation> getOrientation(ImageDicomValueAccessor dicomValueAccessor) {
		if (MammographyViewInspector.isBreastTomosynthesis(dicomValueAccessor)) {
			return getTomosynthesisOrientation(dicomValueAccessor);
		}

		return PatientViewOrientations.fromPatientOrientation(dicomValueAccessor);
	}

	private static Optional<PatientViewOrientation> getTomosynthesisOrientation(ImageDicomValueAccessor dicomValueAccessor) {
		if (isMedioLateralOblique(dicomValueAccessor)) {
			return PatientViewOrientations.fromImageOrientationPatient(
					dicomValueAccessor,
					DicomVectors::getMajorSpatialAxis,
					v -> DicomVector.Axis.Z
				);
		}

		return PatientViewOrientations.fromImageOrientationPatient(dicomValueAccessor);
	}

	private static boolean isMedioLateralOblique(ImageDicomValueAccessor dicomValueAccessor) {
		return getMammographyViewCode(dicomValueAccessor) == MammographyViewCode.MLO;
	}

	/**
	 * Resolves the view without the study description fallback, so only the coded view data and
	 * the first two parsed elements can yield MLO.
	 */
	private static MammographyViewCode getMammographyViewCode(ImageDicomValueAccessor dicomValueAccessor) {
		return MammographyViewInspector.getMammographyView(dicomValueAccessor, false).getViewCode();
	}

}
