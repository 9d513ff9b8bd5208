/*
 * Sets up a WebView with JavaScript on, sends its file-chooser requests to the upload handler's
 * chrome client, asks for that handler's permissions at once, and then loads the start page.
 */
package com.daltavex.tuning

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * 시작 화면: WebView에 시작 페이지(R.string.start_url)를 띄우고 파일 업로드를 WebUploadHandler에 맡긴다.
 */
class MainActivity : AppCompatActivity() {

    // Created with the activity: its result launchers must be registered before the activity starts.
    private val uploadHandler = WebUploadHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = uploadHandler.createWebChromeClient()
        uploadHandler.requestPermissionsUpfront()
        // The page is loaded last, after the chrome client is set, so a page that opens a file
        // input right away already reaches the upload handler.
        webView.loadUrl(getString(R.string.start_url))
    }
}
