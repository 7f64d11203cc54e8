/*
 * Upload lifecycle: IDLE rows start UPLOADING, then end UPLOADED or ERROR.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

public enum UploadState {
        UPLOADING, UPLOADED, IDLE, ERROR;
}
