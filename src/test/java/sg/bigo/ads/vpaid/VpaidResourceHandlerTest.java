/*
 * Checks which URLs the handler answers itself: the VPAID iframe page, the creative script read
 * from the path it was given, and the vpaid.js bridge, recognised by file name in http and https
 * URLs. Anything else gets the base client's null. The second test runs the served bridge in an
 * embedded JavaScript engine to check that native calls are queued and sent one at a time.
 */
package sg.bigo.ads.vpaid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

/** Job 10: a WebView asks the handler for the VPAID files. */
@RunWith(RobolectricTestRunner.class)
public class VpaidResourceHandlerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void servesTheVpaidFilesAndLeavesTheRestToTheBaseClient() throws IOException {
        File creative = temp.newFile("creative.js");
        byte[] script = "var getVPAIDAd = function() {};".getBytes(StandardCharsets.UTF_8);
        Files.write(creative.toPath(), script);
        // The handler reads the creative from this path when vpaid_creative.js is requested.
        VpaidResourceHandler handler = new VpaidResourceHandler(creative.getPath()) {};

        // The view is null, since these answers need no WebView.
        WebResourceResponse page = handler.shouldInterceptRequest(null, "https://ads.example/v/VPAID_IFRAME.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(text(page).contains("<script src=\"vpaid_creative.js\""));

        WebResourceResponse served = handler.shouldInterceptRequest(null, "https://ads.example/v/vpaid_creative.js");
        assertEquals("text/javascript", served.getMimeType());
        assertArrayEquals(script, served.getData().readAllBytes());

        // Neither the query string nor plain http stops the match.
        WebResourceResponse bridge = handler.shouldInterceptRequest(null, "http://ads.example/vpaid.js?v=1");
        assertEquals("text/javascript", bridge.getMimeType());
        assertTrue(text(bridge).contains("var VPAIDWrapper = function("));

        // A creative path that does not exist gives null rather than an empty response.
        assertNull(new VpaidResourceHandler(new File(temp.getRoot(), "gone.js").getPath()) {}
                .shouldInterceptRequest(null, "https://ads.example/vpaid_creative.js"));
        assertNull(handler.shouldInterceptRequest(null, "https://ads.example/other.js"));
        assertNull(handler.shouldInterceptRequest(null, "file:///android_asset/vpaid.js"));
    }

    @Test
    public void queuedNativeCallsLeaveInTheOrderTheEventsFired() throws IOException {
        String bridge = text(new VpaidResourceHandler("creative.js") {}
                .shouldInterceptRequest(null, "https://ads.example/vpaid.js"));
        try (Context js = Context.enter()) {
            Scriptable scope = js.initStandardObjects();
            // window.location is faked with a setter that records each URL, which is how the
            // bridge's native calls become visible.
            js.evaluateString(scope, "var calls = [], window = {}, on = {};"
                    + "Object.defineProperty(window, 'location', {set: function(url) { calls.push(url); }});", "page", 1, null);
            js.evaluateString(scope, bridge, "vpaid.js", 1, null);
            // The fake creative keeps each subscribed handler by event name, so the test can fire
            // events by hand; the empty methods are there for the wrapper to call.
            Object calls = js.evaluateString(scope, "var creative = {subscribe: function(f, name, self) {"
                    + " on[name] = function() { f.call(self); }; }, unsubscribe: function() {}};"
                    + "['handshakeVersion', 'initAd', 'startAd', 'stopAd', 'resizeAd', 'pauseAd', 'expandAd',"
                    + " 'collapseAd'].forEach(function(m) { creative[m] = function() {}; });"
                    + "var wrapper = new VPAIDWrapper(creative, {}, {}, {});"
                    + "on.AdVideoStart(); on.AdVideoFirstQuartile(); on.AdVideoMidpoint();"
                    + "wrapper.nativeCallComplete(); wrapper.nativeCallComplete(); calls.join(' ')", "ad", 1, null);
            // Three events fire before any completion, yet after two completions all three have
            // left in firing order. The first goes out at once, and each completion releases the
            // next.
            assertEquals("vpaid://onAdVideoStart vpaid://onAdVideoFirstQuartile vpaid://onAdVideoMidpoint", calls);
        }
    }

    private static String text(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
