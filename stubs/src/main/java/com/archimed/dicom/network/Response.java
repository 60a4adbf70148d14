/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

/**
 * The answer to an association request: an Acknowledge or a Reject.
 */
public abstract class Response extends ULServiceMessage {
}
