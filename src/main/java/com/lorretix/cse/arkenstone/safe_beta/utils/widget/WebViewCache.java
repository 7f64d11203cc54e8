/*
 * Keeps up to 50 WebViews, each rendering a piece of HTML with KaTeX math and highlight.js code,
 * keyed by that HTML. Fifty blank template pages are created up front into an idle queue. On a
 * cache miss, create takes an idle WebView and injects the HTML by script, or builds a fresh one
 * when the queue is empty. Every removed entry goes back into the queue for reuse.
 */
package com.lorretix.cse.arkenstone.safe_beta.utils.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.LruCache;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class WebViewCache extends LruCache<String, WebView> {

    /**
     * Escapes backslashes, single quotes, CR and LF so the text can sit inside a single-quoted
     * JavaScript string; for example a'b becomes a\'b.
     */
    private static String escapeForJs(String str) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\'')
                sb.append("\\'");
            else if (str.charAt(i) == '\n')
                sb.append("\\n");
            else if (str.charAt(i) == '\r')
                sb.append("\\r");
            else if (str.charAt(i) == '\\')
                sb.append("\\\\");
            else
                sb.append(str.charAt(i));
        }

        return sb.toString();
    }

    // Limits how many pages may be loading at the same time
    public static final Semaphore loadPermits = new Semaphore(51);
    public static final Semaphore evaluatePermits = new Semaphore(1);

    private final Context context;
    private final Queue<WebView> idleWebViews = new LinkedList<>();


    public WebViewCache(Context context) {
        // LruCache counts each entry as 1 unless sizeOf is overridden, so at most 50 HTML keys are
        // held at once.
        super(50);
        this.context = context;

        for (int i = 0; i < 50; i++)
            idleWebViews.add(createBlankWebView());
    }

    private WebView createBlankWebView() {
        return createWebView("");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(String data) {
        WebView webView = new WebView(context);
        webView.setBackgroundColor(0x00000000);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setScrollContainer(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("MyApplication", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return super.onConsoleMessage(cm);
            }
        });

        // tryAcquire never blocks: when no permit is free the page still loads, and holdsPermit
        // records whether this page must give one back when it finishes.
        final boolean holdsPermit = loadPermits.tryAcquire();
        webView.loadDataWithBaseURL("http://safe_internal",
                "<!DOCTYPE html>" +
                        "<head>" +
                        "<link rel='stylesheet' href='file:///android_asset/Katex/katex.min.css'>" +
                        "<link rel='stylesheet' href='file:///android_asset/highlight-js/atelier-heath.light.css'>" +
                        "<style>" +
                        "body > div > p { margin-top: 0; }" +
                        "</style>" +
                        "</head>" +
                        "<body>" +
                        "<div id='math'></div>" +
                        "<script type='text/javascript' src='file:///android_asset/highlight-js/highlight.pack.js'></script>" +
                        "<script type='text/javascript' src='file:///android_asset/Katex/katex.min.js'></script>" +
                        "<script type='text/javascript' src='file:///android_asset/Katex/contrib/auto-render.min.js'></script>" +
                        "</body></html>",
                "text/html", "utf-8", "");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (holdsPermit)
                    loadPermits.release();
                // Blank pooled views pass an empty string and only load the template; fresh views
                // render their HTML after the template and its scripts have loaded, since
                // renderMathInElement and hljs are defined there.
                if (!data.isEmpty())
                    renderInWebView(view, data);
            }
        });

        return webView;
    }

    private static WebView renderInWebView(WebView webView, String data) {
        // The script runs 100 ms later on the view's thread. It replaces the math div's contents
        // with the escaped HTML, runs KaTeX auto-render over the body, then highlights each pre
        // code block.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String dataScript = "document.getElementById('math').innerHTML='" + escapeForJs(data) + "'; renderMathInElement(document.body);";
                String codeHighlightScript = "var codes = document.querySelectorAll('pre code');" +
                        "for (var i = 0; i < codes.length; i++) { hljs.highlightBlock(codes[i]); }";
                webView.evaluateJavascript(dataScript + codeHighlightScript, null);
            }
        }, 100);

        return webView;
    }

    @Override
    protected final WebView create(String htmlCode) {
        // Try getting an idle WebView. If we can't, try creating a new one

        WebView webView = idleWebViews.poll();
        // An idle view was given the template when it was created, so only the script injection
        // follows; a new view renders after its own page load.
        if (webView == null)
            return createWebView(htmlCode);
        else
            return renderInWebView(webView, htmlCode);
    }

    /**
     * Runs on eviction and on replacement or removal alike; the old WebView goes into the idle
     * queue and keeps its content until the next render overwrites it.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, WebView oldValue, WebView newValue) {
        // When removing an entry, place it into the idle queue instead
        idleWebViews.add(oldValue);
    }
}
