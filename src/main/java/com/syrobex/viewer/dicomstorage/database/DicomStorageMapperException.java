/*
 * Wraps a storage database failure, keeping the underlying exception as its cause.
 */
package com.syrobex.viewer.dicomstorage.database;

/**
 * A failure of the storage database.
 */
public class DicomStorageMapperException extends Exception
{
    public DicomStorageMapperException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
