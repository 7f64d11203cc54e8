/*
 * Turns OkHttp's Callback into two simpler results, onSuccess with the response body and onError
 * with an exception, both delivered on the main thread. A successful response with a body is read
 * on the calling thread and then passed to onSuccess. Any other response becomes an IOException
 * passed to onFailure, which drops cancelled or socket-closed errors and forwards the rest to
 * onError.
 */
package com.lorretix.cse.arkenstone.safe_beta.failedquizupload;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public abstract class UploadCallback implements Callback {

  private void postToMain(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  public abstract void onError(Exception e);

  public abstract void onSuccess(String response);

  @Override public void onResponse(Call call, final Response response) throws IOException {
    String responseBody = "Invalid app version";
    if (response.isSuccessful() && response.body() != null) {
      // The body is read here, off the main thread, and can be read only once, so the text is
      // captured before posting.
      final String body = response.body().string();
      postToMain(new Runnable() {
        @Override public void run() {
          try {
            UploadCallback.this.onSuccess(body);
          } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown by onSuccess is turned into an onError call carrying the message
            // Failed.
            onFailure(call, new IOException("Failed"));
          }
        }
      });
      return;
    }
    // A body mentioning an invalid app version is reduced to that fixed message
    try {
      // A null body throws here and leaves the text as failed.
      String errorBody = response.body().string();
      if (!errorBody.contains("Invalid app version")) {
        responseBody = errorBody;
      }
    } catch (Exception e) {
      responseBody = "failed";
    }
    onFailure(call, new IOException(responseBody));
  }

  @Override public void onFailure(Call call, final IOException e) {
    postToMain(new Runnable() {
      @Override public void run() {
        String msg = e.getMessage();
        // Cancelled requests and closed sockets are not reported as errors
        if (msg == null || !msg.contains("Canceled") && !msg.contains("Socket closed")) {
          UploadCallback.this.onError(e);
        }
      }
    });
  }
}
