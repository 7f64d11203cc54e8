/*
 * Reports the end of a TokenUploader run as a message and a result kind.
 */
package com.lorretix.cse.arkenstone.safe_beta.attendancemodule;

public interface TokenUploadCallback {
     public enum UploadResult{
        NO_TOKENS_PRESENT, FAILURE, SUCCESS
    }
    void onUploadFinished(String message, UploadResult result);
}
