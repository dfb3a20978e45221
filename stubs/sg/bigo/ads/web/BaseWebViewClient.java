/*
 * Stand-in for the ad SDK's base WebView client, which no package registry serves. It is the plain
 * base that VpaidResourceHandler's super.shouldInterceptRequest(view, url) reaches, and adds nothing
 * to android.webkit.WebViewClient.
 */
package sg.bigo.ads.web;

import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {
}
