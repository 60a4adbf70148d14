/*
 * Immutable holder for the destination of a DICOM association; the constructor stores the values
 * as given, without checking the port range or the title length.
 */
package com.syrobex.datamodels.dicom;

/**
 * Where a DICOM association goes: host, port and the two application entity titles.
 */
public class DicomConnectionParameters {

    private final String mHost;
    private final int mPort;
    /**
     * In DICOM terms, the called title is the remote side's and the calling title is the local
     * side's.
     */
    private final String mCalledAe;
    private final String mCallingAe;

    public DicomConnectionParameters(String host, int port, String calledAe, String callingAe) {
        mHost = host;
        mPort = port;
        mCalledAe = calledAe;
        mCallingAe = callingAe;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getCalledAe() {
        return mCalledAe;
    }

    public String getCallingAe() {
        return mCallingAe;
    }
}
