/*
 * Lets the adapter report the overall result and single-row errors on screen.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

interface UploadStatusView {
  void showUploadStatus(boolean success);
  void showError(String error);
}
