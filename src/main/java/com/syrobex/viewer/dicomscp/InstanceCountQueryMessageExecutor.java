/*
 * Answers a DICOM service control message with instance counts: it reads a list of keys from the
 * message body, asks the injected RepositoryQuery for the count of each key, and replies with one
 * "key=count" entry per key. An empty key list or a storage failure produces an ERROR response
 * with an empty body, and any other result produces an OK response.
 */
package com.syrobex.viewer.dicomscp;

import com.syrobex.lib.logging.DebugManager;
import com.syrobex.viewer.control.ControlProtocolResponseMessage;
import com.syrobex.viewer.control.MessageMapUtils;
import com.syrobex.viewer.dicomstorage.database.DicomStorageMapperException;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InstanceCountQueryMessageExecutor extends DicomServiceMessageExecutor {

	private final DicomServiceResponseKey mResponseKey;
	private final RepositoryQuery mRepositoryQuery;
	private String mEmptyKeyListWarningMessage;

	InstanceCountQueryMessageExecutor(DicomServiceMessageType messageType,
			DicomServiceResponseKey responseKey,
			RepositoryQuery repositoryQuery,
			String emptyKeyListWarningMessage) {
		super(messageType);
		mResponseKey = responseKey;
		mRepositoryQuery = repositoryQuery;
		mEmptyKeyListWarningMessage = emptyKeyListWarningMessage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ControlProtocolResponseMessage execute(
			@SuppressWarnings("rawtypes") Map messageMap, PrintWriter out) {

		// A null body is the only failure signal from queryForInstanceCounts, covering both the
		// empty-key-list case and a DicomStorageMapperException.
		Map responseBody = queryForInstanceCounts(messageMap);
		if (responseBody == null) {
			return createResponseMessage(DicomServiceStatusCode.ERROR, new HashMap());
		} else {
			return createResponseMessage(DicomServiceStatusCode.OK,
					responseBody);
		}

	}

	@SuppressWarnings("unchecked")
	private Map queryForInstanceCounts(@SuppressWarnings("rawtypes") Map messageMap) {
		List<String> keyList = MessageMapUtils.getMessageBodyList(messageMap,
				mResponseKey.toString());
		if (keyList.isEmpty()) {
			DebugManager.getGlobalDefault().printWarning(
					mEmptyKeyListWarningMessage);
			return null;
		}

		Map responseBody = new HashMap();
		try {
			LinkedHashMap numInstancesMap = mRepositoryQuery
					.execute(keyList);
			// Iterating keyList rather than the returned map keeps the entries in request order,
			// e.g. keys ["a","b"] with counts 3 and 5 add "a=3" and then "b=5" under COUNT_KEY.
			for (String key : keyList) {
				int numInstancesPerKey = (Integer) numInstancesMap.get(key);
				MessageMapUtils.addToMessage(
						responseBody, DicomServiceResponseKey.COUNT_KEY
								.toString(),
						key + "=" + numInstancesPerKey);
			}
		} catch (DicomStorageMapperException e) {
			DebugManager.getGlobalDefault().printException(
					"Error retrieving number of instances", e);
			// Discards any entries already added, so the caller reports ERROR instead of a partial
			// count list.
			responseBody = null;
		}
		return responseBody;
	}

	/**
	 * Supplies the counts for a batch of keys, and the returned map must hold an Integer for every
	 * requested key because each value is unboxed to an int.
	 */
	public interface RepositoryQuery {
		LinkedHashMap execute(List<String> keys) throws DicomStorageMapperException;
	}
}
