/*
 * Runs the phone panel inside a full-screen WebView and controls the call audio route, which the
 * page cannot do itself. On /telefon an injected script reports call start, call end and speaker
 * taps through the Bridge. Those reports are posted to the main thread and go through
 * setCallActive and applyRoute, which share the callActive and speakerOn flags. While a call is
 * live the route is applied again after fixed delays, on a one-second timer, and on audio mode or
 * device changes; the proximity wake lock follows the chosen route. Client, Chrome and the native
 * error overlay handle navigation, microphone permission and failed page loads.
 */
package net.ixlerix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Hosts the panel in a WebView.
 *
 * The speaker is toggled by reconfiguring the call audio route:
 *   API 31+  : AudioManager.setCommunicationDevice(speaker / headset / earpiece)
 *   API <31  : audioManager.setSpeakerphoneOn(...)
 *
 * Routing notes:
 *   - the route is applied when a call goes live, re-applied several times shortly after, whenever
 *     the mode/communication device changes on API 31+, and periodically while a call is live;
 *   - clearCommunicationDevice()/AudioManager.MODE_NORMAL are applied only when the call ends.
 */
public class MainActivity extends Activity {

    /**
     * isPanel needs an exact match with Uri.getHost(), so subdomains count as outside the panel
     * and go to openExternal.
     */
    static final String HOST = "pbx-panel.example";
    static final String ORIGIN = "https://" + HOST;
    /**
     * Loaded on a fresh start, after the login redirect in onPageFinished, and by Retry when the
     * current URL is not on ORIGIN.
     */
    static final String START_URL = ORIGIN + "/telefon";
    /**
     * Appended to the user agent and returned by the bridge's appVersion.
     */
    static final String VERSION = "0.3.1";
    /**
     * Used both for the startup request and for page-triggered requests, so one result answers
     * whichever WebView request is pending.
     */
    private static final int REQ_MIC = 7;

    private WebView web;
    private LinearLayout errorBox;
    /**
     * Set while on a login or setup page, so that the next landing on the root path is sent once
     * to START_URL.
     */
    private boolean cameFromLogin;
    /**
     * At most one page microphone request waits for the system dialog; a newer request denies and
     * replaces it.
     */
    private PermissionRequest pendingPermission;

    /**
     * True routes call audio to the loudspeaker; it is reset to false when every call starts and
     * when it ends.
     */
    private boolean speakerOn;
    /**
     * Written only in setCallActive; applyRoute, the enforcer, the delayed re-applies and both
     * audio listeners do nothing while it is false.
     */
    private boolean callActive;
    private Button speakerBtn;
    /**
     * Stays null when the device lacks the proximity level; acquireProximity and releaseProximity
     * then do nothing.
     */
    private PowerManager.WakeLock proximity;
    /**
     * All routing and UI work runs on this handler, because JavaScript bridge calls arrive off the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AudioManager audio;
    /**
     * Chooses the native strings from the system locale, separately from the page's own lang
     * attribute.
     */
    private boolean en;
    /**
     * Stored as Object and checked with instanceof before removal; null when not registered.
     */
    private Object modeListener;   // API 31+ mode listener
    private Object devListener;    // API 31+ communication-device listener
    /**
     * Reschedules itself every second only while callActive is true, so the chain stops by itself
     * once the call ends.
     */
    private final Runnable enforcer = new Runnable() {
        @Override public void run() {
            if (callActive) { applyRoute(); main.postDelayed(this, 1000); }
        }
    };

    /*
     * Adds a speaker toggle next to the page's mute button and reports the call state to the
     * native side (callActive bridge below), which the page detects by watching #wp-hangup.
     * Run on the panel's /telefon page only.
     */
    static final String INJECT =
    "(function(){if(!window.IxleRixNative||window.__tcAppWired)return;" +
    "var tries=0;" +
    "function wire(){var hang=document.getElementById('wp-hangup'),mute=document.getElementById('wp-mute');" +
    "if(!hang||!mute){if(++tries<40)setTimeout(wire,250);return;}window.__tcAppWired=true;" +
    "var en=(document.documentElement.lang||'tr').indexOf('en')===0;" +
    "var L=en?{sp:'Speaker',ear:'Earpiece'}:{sp:'Hoparl\u00f6r',ear:'Ahize'};" + // Hoparlör / Ahize
    "var b=document.getElementById('wp-speaker')||document.createElement('button');" +
    "b.type='button';b.id='wp-speaker';b.className='btn ghost';var on=false;" +
    "function label(){b.textContent=on?('\\uD83D\\uDCDE '+L.ear):('\\uD83D\\uDD0A '+L.sp);" +
    "b.setAttribute('aria-pressed',on?'true':'false');}" +
    "window.__tcSpk=function(v){on=!!v;label();};" +
    "b.addEventListener('click',function(){on=!on;try{IxleRixNative.setSpeaker(on);}catch(e){}label();});" +
    "if(!b.parentNode)mute.parentNode.insertBefore(b,mute.nextSibling);" +
    "var active=null;" +
    "function sync(){var a=!hang.hidden;b.hidden=!a;" +
    "if(a!==active){active=a;if(!a){on=false;}label();" +
    "try{IxleRixNative.callActive(a);}catch(e){}}}" +
    "new MutationObserver(sync).observe(hang,{attributes:true,attributeFilter:['hidden']});sync();" +
    // Also report the call as live again once the remote audio (#wp-remote) starts playing
    // while #wp-hangup is shown, so the native side re-asserts the route.
    "var ra=document.getElementById('wp-remote');" +
    "if(ra){ra.addEventListener('playing',function(){" +
    "if(!hang.hidden){try{IxleRixNative.callActive(true);}catch(e){}}});}" +
    "}wire();})();";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must be set before buildSpeakerButton and buildErrorBox, which read it for their text.
        en = Locale.getDefault().getLanguage().startsWith("en");
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is created only when the level is supported; otherwise proximity stays null.
        if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ixlerix:proximity");
        }

        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        // Later children draw on top, so the error box covers the page and the speaker button
        // covers both.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorBox = buildErrorBox();
        root.addView(errorBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        speakerBtn = buildSpeakerButton();
        // A 52dp-tall pill centred at the bottom; the 26dp corner radius in styleSpeaker is half
        // that height, which rounds both ends.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(52), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(24);
        root.addView(speakerBtn, lp);
        setContentView(root);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // First-party cookies are kept for the panel session; third-party cookies are refused for
        // this WebView.
        cm.setAcceptThirdPartyCookies(web, false);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start remote call audio without a tap when the call connects.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Keeps the stock user agent and appends the app token with VERSION.
        s.setUserAgentString(s.getUserAgentString() + " IxleRixApp/" + VERSION);

        // The name must match IxleRixNative in INJECT; the script returns at once when this
        // object is absent.
        web.addJavascriptInterface(new Bridge(), "IxleRixNative");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // Downloads are never handled in-app; the URL is handed to openExternal.
        web.setDownloadListener((url, ua, cd, mime, len) -> openExternal(url));

        // Registered once per activity and removed in onDestroy.
        registerModeListener();

        // After recreation the saved back/forward history is restored instead of reloading
        // START_URL.
        if (b != null) {
            web.restoreState(b);
        } else {
            web.loadUrl(START_URL);
        }
        // pendingPermission is null at this point, so the result of this request only shows the
        // toast when denied.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        }
    }

    /**
     * Converts dp to pixels; for example, at density 2.75, dp(52) = round(143.0) = 143.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /* ---- native speaker toggle, shown over the call screen ---- */

    private Button buildSpeakerButton() {
        Button btn = new Button(this);
        btn.setAllCaps(false);
        btn.setTextSize(17);
        btn.setTextColor(Color.WHITE);
        btn.setPadding(dp(28), 0, dp(28), 0);
        btn.setElevation(dp(8));
        btn.setContentDescription(en ? "Speaker toggle" : "Hoparlör aç/kapat");
        // Toggles, re-routes, then pushes the new state to the page button through syncPageButton.
        btn.setOnClickListener(v -> { speakerOn = !speakerOn; applyRoute(); syncPageButton(); });
        // Hidden until refreshSpeakerUi sees a live call.
        btn.setVisibility(View.GONE);
        styleSpeaker(btn);
        return btn;
    }

    private void styleSpeaker(Button btn) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(26));
        // Colour and label come from speakerOn at call time, so this must run again after every
        // change to speakerOn.
        bg.setColor(Color.parseColor(speakerOn ? "#b8860b" : "#071a2b"));
        bg.setStroke(dp(2), Color.parseColor("#d4af37"));
        btn.setBackground(bg);
        btn.setText(speakerOn
                ? (en ? "🔊 Speaker on · tap for earpiece" : "🔊 Hoparlör açık · ahize için dokunun")
                : (en ? "📞 Earpiece · tap for speaker" : "📞 Ahize · hoparlör için dokunun"));
    }

    /** Shows/hides the native button for the current call state and restyles it. */
    private void refreshSpeakerUi() {
        speakerBtn.setVisibility(callActive ? View.VISIBLE : View.GONE);
        styleSpeaker(speakerBtn);
    }

    private void syncPageButton() {
        refreshSpeakerUi();
        // The boolean concatenates to a true/false JavaScript literal; nothing happens if the page
        // has not defined __tcSpk.
        web.evaluateJavascript("window.__tcSpk&&window.__tcSpk(" + speakerOn + ")", null);
    }

    private LinearLayout buildErrorBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.parseColor("#F5EFE6"));
        box.setPadding(48, 48, 48, 48);
        TextView msg = new TextView(this);
        msg.setText(en
                ? "Cannot reach the server. Check your internet connection."
                : "Sunucuya ulaşılamadı. İnternet bağlantınızı kontrol edin.");
        msg.setTextSize(17);
        msg.setGravity(Gravity.CENTER);
        msg.setTextColor(Color.parseColor("#1B2A3A"));
        Button retry = new Button(this);
        retry.setText(en ? "Retry" : "Yeniden dene");
        retry.setOnClickListener(v -> {
            box.setVisibility(View.GONE);
            String u = web.getUrl();
            // Reloads when the current URL starts with ORIGIN; a null or foreign URL starts over
            // at START_URL.
            if (u != null && u.startsWith(ORIGIN)) web.reload(); else web.loadUrl(START_URL);
        });
        box.addView(msg);
        box.addView(retry);
        box.setVisibility(View.GONE);
        return box;
    }

    boolean isPanel(Uri uri) {
        // The scheme must be https and the host must match; port and path are ignored, so an http
        // link to HOST counts as external.
        return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost());
    }

    void openExternal(String url) {
        try {
            // Any exception, for example when no app handles the URL, is ignored without feedback.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores the WebView history that onCreate restores with restoreState.
        web.saveState(out);
    }

    @Override protected void onPause() {
        super.onPause();
        // Writes cookies to storage so the session survives the process being killed.
        CookieManager.getInstance().flush();
    }

    @Override protected void onDestroy() {
        // Ends any live call first, so routing mode, screen flags and the wake lock are reset
        // before the listeners and WebView are torn down.
        setCallActive(false);
        unregisterModeListener();
        web.destroy();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // With no history left, the task moves to the background instead of finishing the
        // activity.
        if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != REQ_MIC) return;
        // An empty result array, as when the dialog is cancelled, counts as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // The pending request is taken and cleared before it is answered, so it is granted or
        // denied only once.
        PermissionRequest p = pendingPermission;
        pendingPermission = null;
        if (p != null) {
            if (granted) p.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else p.deny();
        }
        if (!granted) {
            Toast.makeText(this, en
                    ? "Microphone permission is required for calls."
                    : "Arama için mikrofon izni gerekli. Ayarlar → Uygulamalar → IxleRix → İzinler.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /* ======================================================================================
     *  Call lifecycle + audio routing
     * ====================================================================================== */

    /** Called (via the bridge) whenever a call becomes active or ends. */
    void setCallActive(boolean active) {
        // A repeated true, such as the page's report when remote audio starts playing, only
        // re-applies the route; a repeated false does nothing.
        if (active == callActive) {
            if (active) applyRoute();  // re-assert the route
            return;
        }
        callActive = active;

        if (active) {
            // A fresh call always starts on the earpiece — never inherit a previous call's routing.
            speakerOn = false;
            // Keeps the screen on for the length of the call; cleared in the else branch.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Point the hardware volume keys at the in-call (voice) stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            applyRoute();
            // Re-apply the route a few times shortly after the call goes live.
            for (long delay : new long[]{150, 400, 900}) {
                main.postDelayed(() -> { if (callActive) applyRoute(); }, delay);
            }
            // Removing before posting keeps a single enforcer chain, with its first tick at 1000
            // ms.
            main.removeCallbacks(enforcer);
            main.postDelayed(enforcer, 1000);
        } else {
            main.removeCallbacks(enforcer);       // stop the enforcer before resetting routing
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            releaseProximity();
            // Release the communication device, then restore the normal mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
            audio.setSpeakerphoneOn(false);
            audio.setMode(AudioManager.MODE_NORMAL);
            // Reset after routing is torn down so the next call and the UI both see the earpiece
            // state.
            speakerOn = false;
        }
        // Runs for both transitions, showing the native button during a call and hiding it
        // afterwards.
        refreshSpeakerUi();
    }

    /** Routes call audio to the loudspeaker when chosen, else to a connected headset, else to the
     *  earpiece; holds the proximity lock while not on the loudspeaker. */
    void applyRoute() {
        if (!callActive) return;            // never route when idle
        // Mode is written only when it differs; a real change fires the mode listener, whose
        // posted applyRoute then finds the mode already set.
        if (audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo plugged = null, wanted = null, ear = null;
            // Keeps the first headset found and the last earpiece and loudspeaker found.
            for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
                int t = d.getType();
                if (isHeadset(t) && plugged == null) plugged = d;
                if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) ear = d;
                if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) wanted = d;
            }
            // An explicit speaker choice wins, even over a headset; else headset, else earpiece.
            if (!speakerOn) wanted = plugged != null ? plugged : ear;
            if (wanted != null) {
                AudioDeviceInfo cur = audio.getCommunicationDevice();
                // Devices are compared by id, so the one-second enforcer and the device-change
                // listener only call setCommunicationDevice when the route has actually moved.
                if (cur == null || cur.getId() != wanted.getId()) audio.setCommunicationDevice(wanted);
            }
        } else {
            // Below API 31 only loudspeaker on or off is set; headset selection is left to the
            // system.
            audio.setSpeakerphoneOn(speakerOn);
        }
        // The proximity lock is held on every non-loudspeaker route, including a headset.
        if (speakerOn) releaseProximity(); else acquireProximity();
    }

    private void registerModeListener() {
        // The null check stops a second call from registering duplicate listeners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modeListener == null) {
            AudioManager.OnModeChangedListener m = mode -> {
                // Both listeners run on the main executor and post applyRoute as a separate
                // message, only while a call is live.
                if (callActive) main.post(this::applyRoute);   // re-apply the route on mode changes
            };
            audio.addOnModeChangedListener(getMainExecutor(), m);
            modeListener = m;

            // Re-apply the route when the communication device changes mid-call.
            AudioManager.OnCommunicationDeviceChangedListener d = dev -> {
                if (callActive) main.post(this::applyRoute);
            };
            audio.addOnCommunicationDeviceChangedListener(getMainExecutor(), d);
            devListener = d;
        }
    }

    /**
     * Both fields are cleared on every API level, so registerModeListener could register again
     * afterwards.
     */
    private void unregisterModeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (modeListener instanceof AudioManager.OnModeChangedListener) {
                audio.removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeListener);
            }
        }
        modeListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (devListener instanceof AudioManager.OnCommunicationDeviceChangedListener) {
                audio.removeOnCommunicationDeviceChangedListener(
                        (AudioManager.OnCommunicationDeviceChangedListener) devListener);
            }
        }
        devListener = null;
    }

    private void acquireProximity() {
        // Wake locks are reference-counted by default; checking isHeld keeps at most one acquire,
        // so the once-a-second applyRoute cannot stack them and one release frees the lock.
        if (proximity == null || proximity.isHeld()) return;
        proximity.acquire();
    }

    private void releaseProximity() {
        if (proximity == null || !proximity.isHeld()) return;
        proximity.release();
    }

    /**
     * Called only from the API 31+ branch of applyRoute; these types take priority over the
     * earpiece when the speaker is off.
     */
    static boolean isHeadset(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /* ======================================================================================
     *  WebViewClient + WebChromeClient + JS bridge
     * ====================================================================================== */

    class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Returning false loads panel URLs in the WebView; anything else is handed out and
            // cancelled by returning true.
            if (isPanel(req.getUrl())) return false;
            openExternal(req.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Each new page hides the overlay; onReceivedError may show it again for this load.
            errorBox.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Uri u = Uri.parse(url);
            if (!isPanel(u)) return;
            // A null path is treated as the root path.
            String path = u.getPath() == null ? "/" : u.getPath();

            // Example: /giris followed by / triggers a load of START_URL and returns early,
            // skipping the injection and the cookie flush; any other page clears the flag.
            if (path.startsWith("/giris") || path.startsWith("/kurulum")) {
                cameFromLogin = true;
            } else if (cameFromLogin && (path.equals("/") || path.isEmpty())) {
                cameFromLogin = false;
                view.loadUrl(START_URL);
                return;
            } else {
                cameFromLogin = false;
            }

            // Only the exact path matches. The script returns early once __tcAppWired is set, and
            // it polls for #wp-hangup and #wp-mute up to 40 times at 250 ms intervals.
            if (path.equals("/telefon")) {
                // Wire the page's speaker button to the bridge (guarded inside the JS, so it
                // is safe to run on every page load).
                view.evaluateJavascript(INJECT, null);
            } else if (callActive) {
                setCallActive(false);           // navigated away from the call screen
            }
            // Persists cookies after every panel page, including login pages.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only main-frame failures show the overlay; failed subresources are ignored.
            if (req.isForMainFrame()) errorBox.setVisibility(View.VISIBLE);
        }
    }

    class Chrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest req) {
            // Handled on the main thread, where onRequestPermissionsResult also reads and clears
            // pendingPermission.
            main.post(() -> {
                boolean audioAsked = false;
                for (String r : req.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) audioAsked = true;
                }
                // Only panel-origin requests that include audio capture get anything, and only
                // audio capture is granted, even if other resources were requested.
                if (isPanel(req.getOrigin()) && audioAsked) {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // Denies an older waiting request so it does not stay unanswered once
                        // replaced; its dialog is still open and answers this one, since a second
                        // request while one is open is refused at once.
                        if (pendingPermission != null) pendingPermission.deny();
                        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                        pendingPermission = req;
                    } else {
                        req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    }
                } else {
                    req.deny();
                }
            });
        }
    }

    /** JS interface used by the injected script; state changes are posted to the main thread. */
    class Bridge {
        @JavascriptInterface
        public void setSpeaker(boolean on) {
            // WebView methods such as getUrl must run on the UI thread, so the origin check
            // happens inside the posted task.
            main.post(() -> {
                String u = web.getUrl();
                // Speaker changes are ignored unless the currently loaded page is on the panel
                // origin.
                if (!isPanel(Uri.parse(u == null ? "" : u))) return;   // ORIGIN-only guard
                speakerOn = on;
                // Unlike the native button, this does not call syncPageButton back, since the page
                // has already updated its own label before calling.
                applyRoute();   // the page's onclick keeps its own (speaker) state
                refreshSpeakerUi();  // reflect the new route on the native button
            });
        }

        @JavascriptInterface
        public boolean isSpeaker() { return speakerOn; }

        /** true = a call just went live, false = the call ended. Drives auto-routing. */
        @JavascriptInterface
        public void callActive(final boolean active) {
            // Posted so that setCallActive, which touches the window, audio and views, runs on the
            // main thread.
            main.post(() -> setCallActive(active));
        }

        @JavascriptInterface
        public String appVersion() { return VERSION; }

        /** Debug: "mode=<AudioManager int> speaker=<bool> active=<bool> [device=<type>]" */
        @JavascriptInterface
        public String routeInfo() {
            StringBuilder s = new StringBuilder();
            s.append("mode=").append(audio.getMode())
             .append(" speaker=").append(speakerOn)
             .append(" active=").append(callActive);
            // The device type is added only on API 31+, where a communication device exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo dev = audio.getCommunicationDevice();
                s.append(" device=").append(dev == null ? "null" : String.valueOf(dev.getType()));
            }
            return s.toString();
        }
    }
}
