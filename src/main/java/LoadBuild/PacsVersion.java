package LoadBuild;

import com.syrobex.lib.logging.Debug;

/** This class defines a constant for every PACS component, but includes
 *  only the version of the particular PACS component.
 */
public class PacsVersion
{
	/** This field defines version of PACS build this component it of */
	public static final String IMS_IMPLEMENTATION_VERSION_NAME = "IMS5-4-1-P279";
	//===============================================================
	//				PACS Installer library PACS version
	//===============================================================

	/** This field defines version of complete PACS build this library is of */
	public static final String PACS_VERSION = "PACS-5-4-1-P279";

	/** Version of the tools */
	public static final String INSTALL_VERSION = "PACS-5-4-1-P279";

	/** Version of the tools */
	public static final String SITE_CONFIG_BACKUP_VERSION = "PACS-5-4-1-P279";

	/** This field describe the version of components  */
	public static final String PACS_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describe the version of components  */
	public static final String CONTROL_FILE_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describe the version of components  */
	public static final String PACS_CONFIGURATOR_VERSION = "PACS-5-4-1-P279";

	/** This field describe the version of components  */
	public static final String MANAGE_CRONJOBS_VERSION = "PACS-5-4-1-P279";

	/** This field describe the version of components  */
	public static final String PACSRUNTIME_3RD_PARTY_VERSION = "PACS-5-4-1-P279";

	/**
	 * This field describes the version of LoadBuild.jar, which contains the
	 * artifacts loader.
	 */
	public static final String LOAD_BUILD_VERSION = "PACS-5-4-1-P279";

	/** This field describe the version of components  */
	public static final String UPGRADE_MANAGER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of StudyReportsRDS.jar */
	public static final String STUDY_REPORTS_RDS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IPMon.jar */
	public static final String IPMON_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SupportScripts.jar */
	public static final String SUPPORT_SCRIPTS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of EmailRelay.jar */
	public static final String EMAIL_RELAY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SupportTools.jar */
	public static final String SUPPORT_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PGLogicalMigration.jar */
	public static final String POSTGRES_PGLOGICAL_MIGRATION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Identifiers.jar */
	public static final String COMMON_IDENTIFIERS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of the databases interface */
	public static final String DATABASES_INTERFACE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IpTestingGeneral.jar, IpTestingPersonas.jar...*/
	public static final String TESTING_TESTDATA_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IVAppFramework.jar */
	public static final String APPFRAMEWORK_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of utilities.jar */
	public static final String APPLICATION_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the cpp_tools version */
	public static final String CPP_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of openssl */
	public static final String TOOLS_COMMUNICATIONS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of debugtools.jar */
	public static final String DEBUG_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HttpConduitTools.jar */
	public static final String HTTP_CONDUIT_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IVComponents.jar */
	public static final String INTELERADLESS_VERSION = "PACS-5-4-1-P279";
	
	/** This field describes the version of javatools.jar */
	public static final String JAVA_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of mathutils.jar */
	public static final String MATH_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of NetLibraryTools.jar */
	public static final String NET_LIBRARY_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SystemToolsLib.jar */
	public static final String PERL_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ProcessLockTools.jar */
	public static final String PROCESS_LOCK_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the C++ version of TimestampTools */
	public static final String TIMESTAMP_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of the thread monitor */
	public static final String THREAD_MONITOR_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DicomCommon.jar */
	public static final String DICOM_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of UserProfile.jar */
	public static final String USER_PROFILE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of RenderingDataModels.jar */
	public static final String IMAGE_RENDERING_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of CommuniationModels.jar */
	public static final String COMMUNICATION_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DatabaseMessaging.jar */
	public static final String DATABASE_USER_MESSAGING_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of TigaseIntegrations.jar */
	public static final String TIGASE_INTEGRATION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ieDicomLibrary.jar */
	public static final String INTELE_DICOM_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PatientSearchLibrary.jar */
	public static final String PATIENT_SEARCH_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ImageRenderingService.jar */
	public static final String IMAGE_RENDERING_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of VolumeRendering.jar */
	public static final String VOLUME_RENDERING_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportViewerClient.jar */
	public static final String REPORT_VIEWER_CLIENT_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportViewerLibrary.jar */
	public static final String REPORT_VIEWER_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of JavaGUIUtils.jar */
	public static final String JAVA_GUI_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of RenderingLibrary.jar */
	public static final String RENDERING_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ImagingClientLibrary.jar */
	public static final String IMAGING_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ViewerClient.jar */
	public static final String VIEWER_CLIENT_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DICOMSCPService.jar */
	public static final String DICOM_SCP_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DICOMStorage.jar */
	public static final String DICOM_STORAGE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IVLicenseGenerator.jar */
	public static final String IV_LICENSE_GENERATOR_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of J2CProtocol.jar */
	public static final String J2C_PROTOCOL_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of the wavelet client library */
	public static final String WAVELET_CLIENT_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WaveletServer.jar */
	public static final String WAVELET_SERVER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WaveletConversionEventHandler.jar */
	public static final String WAVELET_CONVERSION_EVENT_HANDLER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ComponentUpgrader.jar */
	public static final String COMPONENT_UPGRADER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of intelebrowser-services.jar */
	public static final String INTELEVIEWER_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of multi-method-reporting.jar */
	public static final String MULTI_METHOD_REPORTING_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of eTeaching.jar */
	public static final String TEACHING_FILE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Preferences.jar */
	public static final String PREFERENCES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of web-browser.jar */
	public static final String WEB_BROWSER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of COMServer.jar */
	public static final String COM_SERVER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of cs-generic-users-services.jar */
	public static final String GENERIC_USER_OBJECT_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of intelepacs-dicom-document-source.jar */
	public static final String INTELEPACS_DICOM_DOCUMENT_SOURCE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of dicom-resource-provider.jar */
	public static final String DICOM_RESOURCE_PROVIDER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DicomWebLibrary.jar */
	public static final String DICOM_WEB_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of universal-viewer-service.jar */
	public static final String UNIVERSAL_VIEWER_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of link-manager-service.jar */
	public static final String LINK_MANAGER_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ConfigurationAPI.jar */
	public static final String CONFIGURATION_3RD_PARTY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Auditing.jar */
	public static final String AUDITING_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HeroReportWorkflowService.jar */
	public static final String REPORT_WORKFLOW_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of UserServices.jar */
	public static final String USER_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WorkflowQualityServices.jar */
	public static final String WORKFLOW_QUALITY_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of MultiMethodWorkflow.jar */
	public static final String MULTI_METHOD_WORKFLOW_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of AuditTrail.jar */
	public static final String AUDIT_TRAIL_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of LocalAuditService.jar */
	public static final String LOCAL_AUDIT_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DataReplication.jar */
	public static final String JAVA_REPLICATION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of AuditModels.jar */
	public static final String AUDIT_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DataModels.jar */
	public static final String DATA_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of EmergencyImpressionModels.jar */
	public static final String EMERGENCY_IMPRESSION_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IPMonModels.jar */
	public static final String IPMON_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PatientModels.jar */
	public static final String PATIENT_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportStatusModels.jar */
	public static final String REPORT_STATUS_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportWorkflowModels.jar */
	public static final String REPORT_WORKFLOW_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SearchFramework.jar */
	public static final String SEARCH_FRAMEWORK_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of StudyClassifierModels.jar */
	public static final String STUDYCLASSIFIER_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of TeachingFileModels.jar */
	public static final String TEACHING_FILE_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of UserModels.jar */
	public static final String USER_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WorkflowQualityModels.jar */
	public static final String WORKFLOWQUALITY_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of OrderSelectionRule.jar */
	public static final String ORDER_SELECTION_RULE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Notes.jar */
	public static final String NOTES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Worksheets.jar */
	public static final String WORKSHEETS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of StudyClassifier.jar */
	public static final String STUDYCLASSIFIER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportsForClients.jar */
	public static final String REPORTS_FOR_CLIENTS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of XMLDataServlet.jar */
	public static final String XML_DATA_SERVLET_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of XMLSchemas.jar */
	public static final String XML_SCHEMAS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ATCService.jar */
	public static final String ATC_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WorkflowCacheService.jar */
	public static final String WORKFLOW_CACHE_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of RISOrderManager.jar */
	public static final String RIS_ORDER_ENTRY_MODULE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of StudyReportStatus.jar */
	public static final String STUDY_REPORT_STATUS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ValidationServlet.jar */
	public static final String VALIDATION_SERVLET_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportWorkflow.jar */
	public static final String REPORT_WORKFLOW_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SerializationTools.jar */
	public static final String SERIALIZATION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of CommonHtml.jar */
	public static final String COMMON_HTML_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DICOMUpload.jar */
	public static final String DICOM_UPLOAD_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ExternalDataService.jar */
	public static final String EXTERNAL_DATA_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HessianTools.jar */
	public static final String HESSIAN_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of iEBrowser.jar */
	public static final String INTELEBROWSER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IntelePACSApplicationService.jar */
	public static final String INTELECONNECT_APP_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Library.jar */
	public static final String WEB_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ImageViewer.jar */
	public static final String IMAGEVIEWER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PACSBrowser.jar */
	public static final String PACSBROWSER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Portal.jar */
	public static final String PORTAL_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PeerReview.jar */
	public static final String PEER_REVIEW_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportDistribution.jar */
	public static final String REPORT_DISTRIBUTION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SingleSignOn.jar */
	public static final String SINGLESIGNON_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SeriesEditor.jar */
	public static final String SERIES_EDITOR_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WebSpellcheck.jar */
	public static final String WEB_SPELLCHECK_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of UserAccountManagement.jar */
	public static final String USER_AUTHENTICATION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WebUtilities.jar */
	public static final String WEB_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of WebMonitor.jar */
	public static final String WEB_MONITOR_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SeriesMover.jar */
	public static final String SERIES_MOVER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PushNotificationService.jar */
	public static final String PUSH_NOTIFICATION_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IntelebrowserSearchServlet.jar */
	public static final String INTELEVIEWER_SEARCH_SERVLET_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ReportUtilities.jar */
	public static final String REPORT_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IeBrowserLauncher.jar */
	public static final String INTELEVIEWER_LAUNCHER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of KeyImagesAPI.jar */
	public static final String KEY_IMAGES_API_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of pglogical-tools.jar */
	public static final String PGLOGICAL_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DeferredActivities.jar */
	public static final String DEFERRED_ACTIVITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DatabaseIntermediariesLibrary.jar */
	public static final String DATABASE_INTERMEDIARIES_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of pacs-globals.jar */
	public static final String PACS_GLOBALS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DicomMasterService.jar */
	public static final String DICOM_MASTER_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of RegionalArchiveIntegrationLibrary.jar */
	public static final String REGIONAL_ARCHIVE_INTEGRATION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of AccessControlModels.jar */
	public static final String ACCESS_CONTROL_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of AETitleModels.jar */
	public static final String AETITLE_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DICOMSearch.jar */
	public static final String DATAMODELS_DICOMSEARCH_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HL7Models.jar */
	public static final String HL7_MODELS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PACSAuditing.jar */
	public static final String PACS_AUDITING_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of AnalyticsIntegrationServices.jar */
	public static final String ANALYTICS_INTEGRATION_SERVICES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of AnalyticsJasperIntegration.jar */
	public static final String ANALYTICS_JASPER_INTEGRATION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Notifier.jar */
	public static final String NOTIFIER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of CTN.jar */
	public static final String CTN_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of CTN-facilities.jar */
	public static final String CTN_FACILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of LocalStuff/PostImageProcessor.jar */
	public static final String DICOM_TO_JPEG_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of CACHE/PACSDicomControl.jar */
	public static final String PACS_DICOM_CONTROL_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DICOMScripts.jar */
	public static final String DICOM_SCRIPTS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DICOMTools.jar */
	public static final String DICOM_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of dicomutils.jar */
	public static final String DICOM_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ArchiveService.dll */
	public static final String DICOM_ARCHIVE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DicomWorkflow.dll */
	public static final String DICOM_WORKFLOW_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DatabaseScripts.jar */
	public static final String SCRIPTS_DATABASES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DatabaseUtils.jar */
	public static final String DATABASES_TOOLS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of UpdateMasterDB.jar */
	public static final String UPDATE_MASTER_DB_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ljs.dll */
	public static final String PACS_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IntelePACSProc.ddl */
	public static final String MANAGEMENT_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PatientCorrectionLibrary.dll */
	public static final String PATIENT_CORRECTION_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of SeriesMoverLibrary.dll */
	public static final String SERIES_MOVER_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of TransferFilesUsingFTP.jar */
	public static final String TRANSFER_FILES_USING_FTP_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HL7DataInterface.dll */
	public static final String HL7_DATA_INTERFACE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HL7FileSender.jar */
	public static final String HL7_FILE_SENDER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of LibHl7Gateway.dll */
	public static final String HL7_GATEWAY_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HL7GatewayService.dll */
	public static final String HL7_GATEWAY_SERVER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of HL7InfoSubmission.jar */
	public static final String HL7_INFO_SUBMISSION_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of RIS prefetching */
	public static final String RIS_PREFETCHING_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of ValidationController.jar */
	public static final String VALIDATION_CONTROLLER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IntelePACS Local DICOM service */
	public static final String LOCAL_DICOM_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of AutoOCT Perl scripts */
	public static final String AUTO_OCT_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Modality Worklist */
	public static final String MODALITY_WORKLIST_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of RIGProxy service */
	public static final String RIG_PROXY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Upload Audio File */
	public static final String UPLOAD_AUDIO_FILE_VERSION = "PACS-5-4-1-P279";

	/**
	 * This field describes the version of image-service CrossLibrary 
	 */
	public static final String IMAGE_SERVICE_VERSION = "PACS-5-4-1-P279";

	/**
	 * This field describes the version of DB HoldingArea.dll
	 */
	public static final String HOLDING_AREA_VERSION = "PACS-5-4-1-P279";

	/**
	 * This field describes the version of BringOnlineQueueBuilder.exe
	 */
	public static final String BRING_ONLINE_QUEUE_BUILDER_VERSION = "PACS-5-4-1-P279";

	/**
	 * This field describes the version of AutoPull.exe
	 */
	public static final String AUTO_PULL_VERSION = "PACS-5-4-1-P279";

	/**
	 * This field describes the version of SeriesRouterCtrl.exe
	 */
	public static final String SERIES_ROUTER_VERSION = "PACS-5-4-1-P279";

	/**
	 * This field describes the version of Dicom Mover Service
	 */
	public static final String DICOM_MOVER_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DICOM Retrieval Service */
	public static final String DICOM_RETRIEVAL_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of IOCMAgentService&Plugin */
	public static final String IOCM_AGENT_VERSION = "PACS-5-4-1-P279";
	/** This field describes the version of iocm-agent-api */
	public static final String IOCM_AGENT_API_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PHIOrchestrator */
	public static final String PHI_ORCHESTRATOR_VERSION = "PACS-5-4-1-P279";
	/** This field describes the version of phi-orchestrator-api */
	public static final String PHI_ORCHESTRATOR_API_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PACSMerger */
	public static final String PACS_MERGER_VERSION = "PACS-5-4-1-P279";
	
	/** This field constitutes the version of DMS Client */
	public static final String DMS_CLIENT_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of DatabaseRISPrefetching.ddl */
	public static final String DATABASE_RISPREFETCHING_VERSION = "PACS-5-4-1-P279";

	/** This field constitutes the version of DicomReportGenerator.exe */
	public static final String DICOM_REPORT_GENERATOR_VERSION = "PACS-5-4-1-P279";

	/** This field constitutes the version of DicomAnonymizer Library */
	public static final String DICOM_ANONYMIZER_VERSION = "PACS-5-4-1-P279";
	
	/** This field constitutes the version of DicomAnonymizer API */
	public static final String DICOM_ANONYMIZER_API_VERSION = "PACS-5-4-1-P279";

	/** This field constitutes the version of LifeCycleManager */
	public static final String IMAGE_LIFE_CYCLE_MANAGER_VERSION = "PACS-5-4-1-P279";

	/** This field constitutes the version of ImageDeletionService */
	public static final String IMAGE_DELETION_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field constitutes the version of PACS-MP3-tagger */
	public static final String MP3_TAGGER_VERSION = "PACS-5-4-1-P279";

	/** This field constitutes the version of PACS-mp3_dump */
	public static final String MP3_DUMP_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DiagnosticCodingModels.jar */		
	public static final String DIAGNOSTIC_CODING_MODELS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of ScannedDocumentModels.jar */		
	public static final String SCANNED_DOCUMENT_MODELS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of WorkflowNoteModels.jar */		
	public static final String WORKFLOW_NOTE_MODELS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of Worklist.jar */		
	public static final String WORKLIST_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of RadiologistWorklist.jar */		
	public static final String RADIOLOGIST_WORKLIST_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of TranscriptionistWorklist.jar */		
	public static final String TRANSCRIPTIONIST_WORKLIST_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of WorklistIntegration.jar */		
	public static final String WORKLIST_INTEGRATION_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of EmergencyImpressionsTool.jar */		
	public static final String EMERGENCY_IMPRESSIONS_TOOL_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of ReportingWorklistAccessories.jar */		
	public static final String REPORTING_WORKLIST_ACCESSORIES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of RadiologistWorkstationLibraries.jar */		
	public static final String RADIOLOGIST_WORKSTATION_LIBRARIES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of syrobex-efilm-interface.jar */		
	public static final String SYROBEX_EFILM_INTERFACE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of ReportingTool.jar */		
	public static final String REPORTING_TOOL_VERSION = "PACS-5-4-1-P279";
	
	/**  This field describes the version of MmodalTools.jar */		
	public static final String MMODAL_TOOLS_VERSION = "PACS-5-4-1-P279";
	
	/**  This field describes the version of OlympusMic.jar */		
	public static final String OLYMPUSMIC_VERSION = "PACS-5-4-1-P279";
	
	/**  This field describes the version of Powerscribe.jar */		
	public static final String POWERSCRIBE_VERSION = "PACS-5-4-1-P279";
	
	/**  This field describes the version of SpeechMike.jar */		
	public static final String SPEECH_MIKE_VERSION = "PACS-5-4-1-P279";
	
	/**  This field describes the version of WindowsTools.jar */		
	public static final String WINDOWS_TOOLS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of TranscriptionTool.jar */		
	public static final String TRANSCRIPTION_TOOL_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of TranscriptionistWorklistService.jar */		
	public static final String TRANSCRIPTIONIST_WORKLIST_SERVICE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of WorklistLibrary.jar */		
	public static final String WORKLIST_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of WorklistService.jar */		
	public static final String WORKLIST_SERVICE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of IntelePass.exe */		
	public static final String INTELEPASS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of WindowsLibraries.jar */		
	public static final String WINDOWS_LIBRARIES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of JavaToolsDatabaseUtilities.jar */		
	public static final String JAVA_TOOLS_DATABASE_UTILITIES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the AccessControl database */
	public static final String DATABASE_ACCESSCONTROL_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the ArchiveRequestDB database */
	public static final String DATABASE_ARCHIVEREQUESTDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the analytics data services databases */
	public static final String DATABASES_ANALYTICS_DATA_SERVICES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the analytics integration services databases */
	public static final String DATABASES_ANALYTICS_INTEGRATION_SERVICES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the AuditDB database */
	public static final String DATABASE_AUDITDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the AutoPull database */
	public static final String DATABASE_AUTOPULL_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the BringOnlineQueue database */
	public static final String DATABASE_BRINGONLINEQUEUE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DCM request database */
	public static final String DATABASE_DCM_REQUEST_DB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DicomPrefetchDB database */
	public static final String DATABASE_DICOMPREFETCHDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DltInfoDB database */
	public static final String DATABASE_DLTINFODB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DicomImage database */
	public static final String DATABASE_DICOMIMAGE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DicomExtern database */
	public static final String DATABASE_DICOMEXTERN_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DicomEvidence database */
	public static final String DATABASE_DICOMEVIDENCE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DicomMaster database */
	public static final String DATABASE_DICOMMASTER_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the DicomWorkQueue database */
	public static final String DATABASE_DICOMWORKQUEUE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the EmonDB database */
	public static final String DATABASE_EMONDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the ErrDB database */
	public static final String DATABASE_ERRDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the GlobalCtnCtrl database */
	public static final String DATABASE_GLOBALCTNCTRL_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the GlobalDcmRoute database */
	public static final String DATABASE_GLOBALDCMROUTE_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the GlobalDicomPrefetchDB database */
	public static final String DATABASE_GLOBALDICOMPREFETCHDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the GlobalDicom database */
	public static final String DATABASE_GLOBALDICOM_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the Locations database */
	public static final String DATABASE_LOCATIONS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the GlobalDicomTags database */
	public static final String DATABASE_GLOBALDICOMTAGS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the GlobalImagePS database */
	public static final String DATABASE_GLOBALIMAGEPS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the HL7Segments database */
	public static final String DATABASE_HL7SEGMENTS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the HoldingArea database */
	public static final String DATABASE_HOLDING_AREA_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the LocalDicom database */
	public static final String DATABASE_LOCALDICOM_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the LocalDicomExtern database */
	public static final String DATABASE_LOCALDICOMEXTERN_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the LocalStats database */
	public static final String DATABASE_LOCALSTATS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the MasterStats database */
	public static final String DATABASE_MASTERSTATS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the MoveReqDB database */
	public static final String DATABASE_MOVEREQDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the NotifyDB database */
	public static final String DATABASE_NOTIFYDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the NotifyDBCentral database */
	public static final String DATABASE_NOTIFYDBCENTRAL_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the PACS globals database */
	public static final String DATABASE_PACS_GLOBALS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the ReportDistributionDB database */
	public static final String DATABASE_REPORTDISTRIBUTIONDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the ReportWorkflowDB database */
	public static final String DATABASE_REPORTWORKFLOWDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the RISPrefetch database */
	public static final String DATABASE_RISPREFETCH_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the SeriesArchiveDB database */
	public static final String DATABASE_SERIESARCHIVEDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the SeriesEditor database */
	public static final String DATABASE_SERIESEDITOR_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the SeriesEditorDB database */
	public static final String DATABASE_SERIESEDITORDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the SeriesSentDB database */
	public static final String DATABASE_SERIESSENTDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the StudyClassifier database */
	public static final String DATABASE_STUDYCLASSIFIER_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the StorageCommitment database */
	public static final String DATABASE_STORAGECOMMITMENT_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the SupportDB database */
	public static final String DATABASE_SUPPORTDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the TeachingFileDB database */
	public static final String DATABASE_TEACHINGFILEDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the TracerDB databases */
	public static final String DATABASES_TRACERDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of the UsersDB database */
	public static final String DATABASE_USERSDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabaseIHEAuditing.ddl */		
	public static final String DATABASE_IHEAUDITING_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of ValidationDB.ddl */		
	public static final String DATABASE_VALIDATIONDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabaseWorkflowQuality.ddl */		
	public static final String DATABASES_WORKFLOWQUALITY_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabaseMultiMethodWorkflow.ddl */		
	public static final String DATABASES_MULTIMETHODWORKFLOW_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabaseDCMRouteDB.ddl */		
	public static final String DATABASE_DCMROUTEDB_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabaseRegionalArchiveIntegration.ddl */		
	public static final String DATABASE_REGIONALARCHIVEINTEGRATION_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of ReplicateConfigurationDatabases.jar */		
	public static final String REPLICATE_CONFIGURATION_DATABASES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of SQLiSchemaTools.jar */		
	public static final String SCHEMA_TOOLS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of TestDatabases.jar */		
	public static final String TEST_DATABASES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabaseMonitor.ddl */		
	public static final String DATABASE_MONITOR_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabaseLocalBackups.ddl */		
	public static final String DATABASE_LOCALBACKUPS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DatabasesToolsMirror.exe */		
	public static final String DATABASES_TOOLS_MIRROR_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of sybase-databases.jar */		
	public static final String SYBASE_DATABASES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of postgres-databases.jar */		
	public static final String POSTGRES_DATABASES_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of PACSScripts.jar */		
	public static final String PACS_SCRIPTS_VERSION = "PACS-5-4-1-P279";

	/**  This field describes the version of DICOMAgentService.exe */		
	public static final String DICOM_AGENT_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Dicom-Extern-Service */
	public static final String DICOM_EXTERN_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version for SRC generator */
	public static final String SRC_GENERATOR_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Hello World Service */
	public static final String HELLO_WORLD_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of scheduleRetrievalService */
	public static final String SCHEDULE_RETRIEVAL_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of Centricity */
	public static final String CENTRICITY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of CDS exports */
	public static final String CDS_EXPORTS_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of PatientPortalService */
	public static final String PATIENT_PORTAL_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of qa */
	public static final String QA_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of integration testing library */
	public static final String INTEGRATION_TESTING_LIBRARY_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of integration testing service */
	public static final String INTEGRATION_TESTING_SERVICE_VERSION = "PACS-5-4-1-P279";

	/** This field describes the version of integration testing */
	public static final String INTEGRATION_TESTING_VERSION = "PACS-5-4-1-P279";

	//=======================
	// Helping methods
	//=======================

	/** This method prints the message with version
	 *  description of the JAR, using particular debug object
	 *  @param debug - debug object used to write the version
	 *  @param componentName - name of the PACS component (JAR or another build object)
	 */
	public static void printVersion(Debug debug, String componentName)
	{
		// Prints exactly the same text that the standard-output overload prints, since both take
		// it from getVersion, so the two routes stay consistent and a change to the banner format
		// only has to be made in one place. The debug argument is dereferenced at once, so passing
		// null throws a NullPointerException before anything is printed.
		debug.printAlways(getVersion(componentName));
	}

	/** This method prints to the standard output message with version
	 *  description of the JAR, using standard output
	 *  @param componentName - name of the PACS component (JAR or another build object)
	 */
	public static void printVersion(String componentName)
	{
		// println ends the line with the platform line separator after the banner, so the trailing
		// space that getVersion leaves after the closing marker sits just before the line break.
		// The text goes to standard output only, never to a Debug object, which makes this
		// overload usable where no Debug instance exists yet.
		System.out.println(getVersion(componentName));
	}

	/** Composes the string presentation of a component version
	 *  @param componentName - string of the component (i.e. name of JAR or other build object)
	 *  @return - string presentation of the component version
	 */
	private static String getVersion(String componentName)
	{
		// Compose the string with the version of particular PACS element
		//  * Construct the string as StringBuilder object
		StringBuilder versionStringBuilder = new StringBuilder();
		//  * Add the section, so it is easily observable what would be printed
	    versionStringBuilder.append("-*-*-*-*-*- ");
	    //  * Add the component name
		versionStringBuilder.append(componentName);
		//  * Add information about the PACS version
		versionStringBuilder.append(" from IntelePACS build ");
		// Only the overall PACS_VERSION goes into the text; none of the per-component constants
		// above is read here, so every component reports the same build string even if one of
		// those constants is later given a different value. For componentName "LoadBuild.jar" the
		// finished string is "-*-*-*-*-*- LoadBuild.jar from IntelePACS build PACS-5-4-1-P279
		// -*-*-*-*-*- ", which ends with a single trailing space after the closing marker. A null
		// componentName is not rejected: StringBuilder appends the four characters "null" in its
		// place, so the banner still prints.
		versionStringBuilder.append(PACS_VERSION);
		//  * Close the section
		versionStringBuilder.append(" -*-*-*-*-*- ");

		// Convert the string builder to the string
		return versionStringBuilder.toString();
	}

	/** Name of the application */
	private static String mApplicationName;

	/**
	 * Stores the name in a single static slot for the whole class, so each call replaces the
	 * earlier value and the last call wins. The argument is stored as given, with no check,
	 * trimming or copying, which means null or an empty string is accepted and later returned
	 * unchanged by getApplicationName. Nothing in this class reads the stored name back except
	 * getApplicationName; in particular the version banner does not include it.
	 */
	public static void setApplicationName(String applicationName)
	{
		// Plain assignment to a static field with no synchronization around it; the previous name
		// is simply overwritten.
		mApplicationName = applicationName;
	}

	/**
	 * Returns whatever the last call to setApplicationName stored, and null if it has never been
	 * called in this process, so callers must handle a null result. The value is held in a static
	 * field, so it is shared by all code that loads this class through the same class loader
	 * rather than kept per caller or per thread.
	 */
	public static String getApplicationName()
	{
		// The field is only ever written by setApplicationName, so this is null until that method
		// runs.
		return mApplicationName;
	}
}
