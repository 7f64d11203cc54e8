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

import d.f.c.f_2;

import h.b0;
import h.c0;
import h.d0;
import h.x;
import h.y;
import h.z;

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
    public static final x jsonMediaType = x.f("application/json; charset=utf-8");
    public static final x webSocketMediaType = x.f("application/vnd.okhttp.websocket+text; charset=utf-8");
    private static z sharedClient;

    // With doTrust set, the returned builder accepts every certificate and host name.
    public static z.a createClientBuilder(boolean doTrust) {
        if (!doTrust) return new z.a();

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
        try {
            sslContext = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(Logger.getCallerLocation(), e);
            e.printStackTrace();
            return new z.a();
        }
        try {
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (KeyManagementException e) {
            Logger.logException(Logger.getCallerLocation(), e);
            e.printStackTrace();
            return new z.a();
        }
        z.a client = new z.a();
        client.L(sslContext.getSocketFactory());
        client.I(new HostnameVerifier() {
            @SuppressLint("BadHostnameVerifier")
            public boolean verify(String hostname, SSLSession session) {
                Logger.logDebug(Logger.getCallerLocation(), "Trust Host :" + hostname);
                return true;
            }
        });
        return client;
    }

    public static d0 postAuthenticated(String url, String json, TimeTracker timeTracker) {
        return executePost(null, url, PrefsManager.getStoredToken(), json, timeTracker);
    }

    public static d0 postWithStatus(String status, String url, String json, TimeTracker timeTracker) {
        return executePost(status, url, PrefsManager.getStoredToken(), json, timeTracker);
    }

    public static d0 uploadImage(String status, String url, String json, TimeTracker timeTracker, String filepath) {

        Logger.logDebug(Logger.getCallerLocation(), url);
        try {
            Type type = new d.f.c.z.a<Map<String, String>>() {
            }.e();
            Map<String, String> map = new f_2().l(json, type);
            x MEDIA_TYPE_PNG = x.f("image/jpeg");
            File sourceFile = new File(filepath);
            Uri builtUri = Uri.parse(url)
                    .buildUpon()
                    .build();
            String myUrl = builtUri.toString();
            Log.d("ImageUpload", "url:" + myUrl);
            z client;
            if(status != null && status.length() > 0 && status.equals("QUIZ_START")) {
                client = HttpClient.getClient(20);
            }
            else {
                client = HttpClient.getClient(600);
            }
            y.a multipart = new y.a()
                    .e(y.f_4)
                    .b("answer_image", filepath, c0.d(MEDIA_TYPE_PNG, sourceFile));
            for (Map.Entry<String, String> entry : map.entrySet()) {
                multipart.a(entry.getKey(), entry.getValue());
            }
            y requestBody = multipart.d();
            b0 request = new b0.a()
                    .h(myUrl)
                    .f(requestBody)
                    .a();
            timeTracker.start();
            d0 response = client.z(request).h();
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


    public static d0 executePost(String status, String url, String token, String jsonBody, TimeTracker timeTracker) {
        Logger.logDebug(Logger.getCallerLocation(), url);
        try {
            b0.a requestBuilder = new b0.a();
            requestBuilder.h(url);
            if (jsonBody == null) requestBuilder.b();
            else requestBuilder.f(c0.e(jsonMediaType, jsonBody));

            if (token != null) requestBuilder.c("Authorization", "Token " + token);
            try {
                requestBuilder.c("safeversion", "a2.9.39");
                requestBuilder.c("devicemodel", Build.MODEL);
                requestBuilder.c("osversion", Integer.toString(Build.VERSION.SDK_INT));
                requestBuilder.c("appsignature", AppUtils.getAppSignatureHash());
            } catch (Exception f) {
                f.printStackTrace();
                Log.e("HTTPLogging>>>>>>>>>", "Error while adding version to header");
            }
            b0 request = requestBuilder.a();

            if (timeTracker != null) timeTracker.start();
            sharedClient = null;
            if (status != null && status.length() > 0 && status.equals("QUIZ_START")) {
                sharedClient = HttpClient.getClient(20);
            } else {
                sharedClient = HttpClient.getClient(600);
            }
            d0 response = sharedClient.z(request).h();
            if (timeTracker != null) timeTracker.stop();
            x mpr = response.a().d();
            Logger.logDebug(Logger.getCallerLocation(), mpr.toString());
            return response;
        } catch (Exception e) {
            Logger.logError(Logger.getCallerLocation(), "HTTP Connection error!");
            e.printStackTrace();
            Logger.logException(Logger.getCallerLocation(), e);
            return null;
        }
    }

    public static synchronized z getDefaultClient() {
        if (sharedClient == null)
            sharedClient = createClientBuilder(AppConstants.getInstructorFlag())
                    .c(600, TimeUnit.SECONDS)
                    .K(600, TimeUnit.SECONDS)
                    .b(600, TimeUnit.SECONDS)
                    .M(600, TimeUnit.SECONDS).a();
        return sharedClient;
    }

    public static synchronized z getClient(long timeeout) {
        if (sharedClient == null)
            sharedClient = createClientBuilder(AppConstants.getInstructorFlag())
                    .c(timeeout, TimeUnit.SECONDS)
                    .K(timeeout, TimeUnit.SECONDS)
                    .b(timeeout, TimeUnit.SECONDS)
                    .M(timeeout, TimeUnit.SECONDS).a();
        return sharedClient;
    }

    public static void initServerUrl(Context context) {
        AppConstants.setRootUrl(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", AppConstants.baseUrl));
        AppConstants.setApiUrl(AppConstants.getRootUrl() + AppConstants.apiPath);

    }


    public static class ImageUploadTask extends AsyncTask<Object, Integer, String> {
        private ImageUploadCallback listener;
        private String status;
        private Integer statuscode;
        private String filePath;
        d0 response;
        String extraValue;

        @Override
        protected final String doInBackground(Object... objs) {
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
            TimeTracker timeTracker = null;
            try {
                timeTracker = listener.getTracker();

            } catch (Exception e) {
                timeTracker = new TimeTracker();
            }
            if (filePath != null) {
                response = uploadImage(status, url, json, timeTracker, filePath);
            } else {
                response = postWithStatus(status, url, json, timeTracker);
            }
            if (response == null) {
                statuscode = null;
                return null;
            }

            return null;
        }

        @Override
        protected final void onPostExecute(String result) {
            if (listener != null) listener.onUploadResult(status,response, statuscode);
        }
    }

    public static class ServerRequestTask extends AsyncTask<Object, Integer, String> {
        private StatusCallback listener;
        private String status;
        private String token;
        private Integer statuscode;
        private String filePath;

        @Override
        protected final String doInBackground(Object... objs) {
            String url = (String) objs[0];
            listener = (StatusCallback) objs[1];
            String json = (String) objs[2];
            status = (String) objs[3];
            d0 response;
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
                statuscode = response.e();
                String result = response.a().f().trim();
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
