/*
 * Sends the app's HTTP calls through OkHttp, either synchronously through the static post and
 * upload methods or on a background thread through the two AsyncTask subclasses. Each task chooses
 * between a multipart image upload and a JSON request, then reports back through a callback on the
 * main thread. Requests share one cached OkHttpClient in sharedClient. getClient and
 * getDefaultClient build that client only when the field is null, and executePost clears the field
 * first so each JSON call gets a client with the timeout its status asks for. Network and parse
 * errors are logged and become a null Response instead of an exception.
 */
package com.lorretix.cse.arkenstone.safe_beta.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpClient {
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    public static final MediaType webSocketMediaType = MediaType.get("application/vnd.okhttp.websocket+text; charset=utf-8");
    /**
     * The cached client shared by every request method; whatever timeouts it was built with stay
     * in force until executePost clears it.
     */
    private static OkHttpClient sharedClient;

    // With doTrust set, the returned builder accepts every certificate and host name.
    public static OkHttpClient.Builder createClientBuilder(boolean doTrust) {
        if (!doTrust) return new OkHttpClient.Builder();

        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @SuppressLint("TrustAllX509TrustManager")
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @SuppressLint("TrustAllX509TrustManager")
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        SSLContext sslContext = null;
        // If no TLS context can be obtained or initialised, a plain builder is returned, so the
        // caller falls back to ordinary certificate and host checks instead of failing.
        try {
            sslContext = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(Logger.getCallerLocation(), e);
            e.printStackTrace();
            return new OkHttpClient.Builder();
        }
        try {
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (KeyManagementException e) {
            Logger.logException(Logger.getCallerLocation(), e);
            e.printStackTrace();
            return new OkHttpClient.Builder();
        }
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.sslSocketFactory(sslContext.getSocketFactory());
        // Every host name passes after being logged; this verifier is installed only together with
        // the all-accepting trust manager above.
        client.hostnameVerifier(new HostnameVerifier() {
            @SuppressLint("BadHostnameVerifier")
            public boolean verify(String hostname, SSLSession session) {
                Logger.logDebug(Logger.getCallerLocation(), "Trust Host :" + hostname);
                return true;
            }
        });
        return client;
    }

    /**
     * Uses the token saved in preferences and passes no status, so the request gets a freshly
     * built 600-second client; a null json turns it into a GET.
     */
    public static Response postAuthenticated(String url, String json, TimeTracker timeTracker) {
        return executePost(null, url, PrefsManager.getStoredToken(), json, timeTracker);
    }

    /**
     * Forwards status, so "QUIZ_START" selects 20-second timeouts and anything else 600 seconds.
     */
    public static Response postWithStatus(String status, String url, String json, TimeTracker timeTracker) {
        return executePost(status, url, PrefsManager.getStoredToken(), json, timeTracker);
    }

    /**
     * Builds a multipart form POST. The file at filepath goes in the "answer_image" part with type
     * image/jpeg and the full path as its file name, and json must be a flat object of string
     * values that become the other form fields. Any failure, including json that isn't such an
     * object, is logged and returns null. The returned Response is open and must be closed by the
     * caller.
     */
    public static Response uploadImage(String status, String url, String json, TimeTracker timeTracker, String filepath) {

        Logger.logDebug(Logger.getCallerLocation(), url);
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = new Gson().fromJson(json, type);
            MediaType MEDIA_TYPE_PNG = MediaType.get("image/jpeg");
            File sourceFile = new File(filepath);
            // Round-trips the URL through Uri without adding anything to it.
            Uri builtUri = Uri.parse(url)
                    .buildUpon()
                    .build();
            String myUrl = builtUri.toString();
            Log.d("ImageUpload", "url:" + myUrl);
            OkHttpClient client;
            // sharedClient isn't cleared here as it is in executePost, so these timeouts apply
            // only when no client has been cached yet.
            if(status != null && status.length() > 0 && status.equals("QUIZ_START")) {
                client = HttpClient.getClient(20);
            }
            else {
                client = HttpClient.getClient(600);
            }
            MultipartBody.Builder multipart = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("answer_image", filepath, RequestBody.create(MEDIA_TYPE_PNG, sourceFile));
            for (Map.Entry<String, String> entry : map.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            MultipartBody requestBody = multipart.build();
            Request request = new Request.Builder()
                    .url(myUrl)
                    .post(requestBody)
                    .build();
            // timeTracker must be non-null; a null one throws, and the upload then returns null.
            // The start and stop calls bracket only the network call.
            timeTracker.start();
            Response response = client.newCall(request).execute();
            Log.d("ImageResponse", response.toString());
            timeTracker.stop();
            return response;


        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "HTTP Connection error!");
            e.printStackTrace();
            Logger.logException(Logger.getCallerLocation(), e);
            Log.d("Imageerror", e.toString());
            return null;
        }


    }


    /**
     * Sends one blocking request, so it must not run on the main thread. A null jsonBody makes it
     * a GET and anything else a JSON POST, and a non-null token adds an "Authorization: Token
     * <token>" header. It returns the open Response, or null on any exception.
     */
    public static Response executePost(String status, String url, String token, String jsonBody, TimeTracker timeTracker) {
        Logger.logDebug(Logger.getCallerLocation(), url);
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            if (jsonBody == null) requestBuilder.get();
            else requestBuilder.post(RequestBody.create(jsonMediaType, jsonBody));

            if (token != null) requestBuilder.addHeader("Authorization", "Token " + token);
            // The client-info headers sit in their own try, so a failure while computing one of
            // them, such as the signature hash, drops the remaining headers but still sends the
            // request.
            try {
                requestBuilder.addHeader("safeversion", "a2.9.39");
                requestBuilder.addHeader("devicemodel", Build.MODEL);
                requestBuilder.addHeader("osversion", Integer.toString(Build.VERSION.SDK_INT));
                requestBuilder.addHeader("appsignature", AppUtils.getAppSignatureHash());
            } catch (Exception f) {
                f.printStackTrace();
                Log.e("HTTPLogging>>>>>>>>>", "Error while adding version to header");
            }
            Request request = requestBuilder.build();

            if (timeTracker != null) timeTracker.start();
            // Clearing the cache forces getClient to build a new client, so the timeout matches
            // this call's status: 20 seconds for "QUIZ_START", 600 otherwise.
            sharedClient = null;
            if (status != null && status.length() > 0 && status.equals("QUIZ_START")) {
                sharedClient = HttpClient.getClient(20);
            } else {
                sharedClient = HttpClient.getClient(600);
            }
            Response response = sharedClient.newCall(request).execute();
            if (timeTracker != null) timeTracker.stop();
            // Only the content type is read, for logging; the body stays unread for the caller.
            MediaType mpr = response.body().contentType();
            Logger.logDebug(Logger.getCallerLocation(), String.valueOf(mpr));
            return response;
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "HTTP Connection error!");
            e.printStackTrace();
            Logger.logException(Logger.getCallerLocation(), e);
            return null;
        }
    }

    /**
     * Returns the cached client, building one with 600-second timeouts only if none exists; an
     * existing client is returned unchanged whatever its timeouts.
     */
    public static synchronized OkHttpClient getDefaultClient() {
        if (sharedClient == null)
            sharedClient = createClientBuilder(AppConstants.getInstructorFlag())
                    .connectTimeout(600, TimeUnit.SECONDS)
                    .readTimeout(600, TimeUnit.SECONDS)
                    .callTimeout(600, TimeUnit.SECONDS)
                    .writeTimeout(600, TimeUnit.SECONDS).build();
        return sharedClient;
    }

    /**
     * Uses the same caching as getDefaultClient. timeeout, in seconds, sets all four timeouts only
     * when a new client is built; for example, getClient(20) after a 600-second client was cached
     * still returns the 600-second one.
     */
    public static synchronized OkHttpClient getClient(long timeeout) {
        if (sharedClient == null)
            sharedClient = createClientBuilder(AppConstants.getInstructorFlag())
                    .connectTimeout(timeeout, TimeUnit.SECONDS)
                    .readTimeout(timeeout, TimeUnit.SECONDS)
                    .callTimeout(timeeout, TimeUnit.SECONDS)
                    .writeTimeout(timeeout, TimeUnit.SECONDS).build();
        return sharedClient;
    }

    /**
     * Reads the "server_url" preference, falling back to AppConstants.baseUrl, then derives the
     * API URL by appending apiPath, so the root has to be set first.
     */
    public static void initServerUrl(Context context) {
        AppConstants.setRootUrl(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", AppConstants.baseUrl));
        AppConstants.setApiUrl(AppConstants.getRootUrl() + AppConstants.apiPath);

    }


    /**
     * Runs an upload or status POST off the main thread and hands the raw Response, null on
     * failure, to the ImageUploadCallback on the main thread; the callback then owns closing it.
     */
    public static class ImageUploadTask extends AsyncTask<Object, Integer, String> {
        private ImageUploadCallback listener;
        private String status;
        private Integer statuscode;
        private String filePath;
        Response response;
        String extraValue;

        @Override
        protected final String doInBackground(Object... objs) {
            // Arguments by position are 0 URL, 1 callback, 2 JSON, 3 status, optional 4 file path
            // and optional 5 an extra value. A shorter array throws inside the try, so four
            // arguments leave filePath null and send a JSON post instead of an upload.
            String url = (String) objs[0];
            listener = (ImageUploadCallback) objs[1];
            String json = (String) objs[2];
            status = (String) objs[3];
            try {
                if ((String) objs[4] != null) {
                    filePath = (String) objs[4];
                }
                extraValue = (String) objs[5];
            } catch (Exception e) {
                Log.e("ServerInterface", "Error while fetching image" + e.getMessage());
            }
            // A callback whose getTracker throws, including a null callback, gets a fresh
            // TimeTracker instead.
            TimeTracker timeTracker = null;
            try {
                timeTracker = listener.getTracker();

            } catch (Exception e) {
                timeTracker = new TimeTracker();
            }
            // With a file path the JSON fields become form fields of a multipart upload; without
            // one the JSON is posted with the stored token.
            if (filePath != null) {
                response = uploadImage(status, url, json, timeTracker, filePath);
            } else {
                response = postWithStatus(status, url, json, timeTracker);
            }
            // The returned string is unused; the outcome reaches onPostExecute through the
            // response and statuscode fields.
            if (response == null) {
                statuscode = null;
                return null;
            }

            return null;
        }

        @Override
        protected final void onPostExecute(String result) {
            // Runs on the main thread after doInBackground; a null listener means the result is
            // dropped.
            if (listener != null) listener.onUploadResult(status,response, statuscode);
        }
    }

    /**
     * Runs a request off the main thread, reads the whole body as trimmed text and closes the
     * Response, then reports status, text and HTTP code to the StatusCallback on the main thread.
     * With no response both text and code are null; if reading the body fails, the text is the
     * exception message and the code is null.
     */
    public static class ServerRequestTask extends AsyncTask<Object, Integer, String> {
        private StatusCallback listener;
        private String status;
        private String token;
        private Integer statuscode;
        private String filePath;

        @Override
        protected final String doInBackground(Object... objs) {
            // Uses the same argument order as ImageUploadTask, except that index 5 is a token
            // which, when present, replaces the stored one.
            String url = (String) objs[0];
            listener = (StatusCallback) objs[1];
            String json = (String) objs[2];
            status = (String) objs[3];
            Response response;
            try {
                if ((String) objs[4] != null) {
                    filePath = (String) objs[4];
                }
                token = (String) objs[5];
            } catch (Exception e) {
                e.printStackTrace();
            }

            TimeTracker timeTracker = null;
            try {
                timeTracker = listener.getTracker();
            } catch (Exception e) {
                timeTracker = new TimeTracker();
            }

            if (filePath != null) {
                response = HttpClient.uploadImage(status, url, json, timeTracker, filePath);
            } else {
                // An explicit token goes straight to executePost; otherwise postWithStatus
                // supplies the stored token.
                if (token != null) {
                    response = HttpClient.executePost(status, url, token, json, timeTracker);
                } else {
                    response = postWithStatus(status, url, json, timeTracker);

                }
            }

            if (response == null) {
                statuscode = null;
                return null;
            }
            try {
                statuscode = response.code();
                String result = response.body().string().trim();
                response.close();
                Logger.logDebug(Logger.getCallerLocation(), result);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                response.close();
                statuscode = null;
                return e.getMessage();
            }
        }

        @Override
        protected final void onPostExecute(String result) {
            if (listener != null) listener.onStatusResult(status, result, statuscode);
        }
    }
}
