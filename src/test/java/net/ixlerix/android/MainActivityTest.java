/*
 * Robolectric tests that start MainActivity from the launcher intent and check how it keeps the
 * panel in its WebView, routes call audio, answers microphone requests, shows load errors and
 * survives lifecycle changes. launch() prepares the shadowed power and audio services before
 * setup() and caches the activity, its WebView and the audio manager for every test. Helpers reach
 * the activity's views by child index, fetch the registered JavaScript bridge and the WebView's
 * clients, and fake the system permission dialog. Tests call those clients or the bridge directly,
 * then idle the main looper so that work posted to it runs before the asserts.
 */
package net.ixlerix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs MainActivity as the launcher starts it and drives it the way the page, system and user do. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin the activity treats as the panel; tests expect the start URL to be this plus
     * "/telefon".
     */
    static final String PANEL = "https://pbx-panel.example";

    /**
     * Shared application, used to reach the package manager, grant permissions and read started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can recreate, pause, stop and destroy the same activity after setup.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private WebView web;
    private AudioManager audio;
    /**
     * Devices built with distinct ids 1, 2 and 3 so that route checks can tell them apart.
     */
    private AudioDeviceInfo earpiece, speaker, headset;

    /**
     * The proximity lock level and the available communication devices are set on the shadows
     * before setup() runs the lifecycle, so the activity finds them from its first use.
     */
    @Before public void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ctl = Robolectric.buildActivity(MainActivity.class, launch);
        // proximityHeld() reads the latest wake lock, so the route tests rely on this level being
        // reported as supported.
        shadowOf(ctl.get().getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        audio = ctl.get().getSystemService(AudioManager.class);
        earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1);
        speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
        headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3);
        // Only earpiece and speaker are offered at start; one test adds the headset later.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        // setup() runs create, start, post-create, resume and visible; the WebView is child 0 of
        // the activity's root layout.
        a = ctl.setup().get();
        web = view(0);
    }

    /** AudioDeviceInfoBuilder gives every device id 0; applyRoute tells devices apart by id. */
    static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Walks mPort then mHandle to write mId, because the builder leaves no way to set the id.
        Object handle = ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mPort"), "mHandle");
        ReflectionHelpers.setField(handle, "mId", id);
        return d;
    }

    /** 0: WebView, 1: error overlay, 2: native speaker button. */
    @SuppressWarnings("unchecked")
    <T extends View> T view(int i) {
        // Assumes the content view's first child is a ViewGroup holding WebView, overlay and
        // button in that order; the unchecked cast means a wrong index fails with a
        // ClassCastException where the result is used.
        ViewGroup content = a.findViewById(android.R.id.content);
        return (T) ((ViewGroup) content.getChildAt(0)).getChildAt(i);
    }

    WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    /**
     * The bridge is found under the name the activity registers; the cast fails if another object
     * sits there.
     */
    MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("IxleRixNative"); }
    /**
     * idle() runs only tasks already due, while idleFor() also moves the looper clock forward to
     * reach delayed re-applies.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Reads whichever wake lock was created last, which these tests take to be the proximity lock.
     */
    boolean proximityHeld() { return ShadowPowerManager.getLatestWakeLock().isHeld(); }

    /**
     * Idles after the bridge call so the UI and audio work it posts has finished before any
     * assert.
     */
    void callActive(boolean on) { bridge().callActive(on); idle(); }

    /**
     * Minimal request stub: always GET, with a gesture and no redirect; only the URL and the
     * main-frame flag vary between tests.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Answers the system permission dialog as the system does, through the activity's result dispatch. */
    void answerDialog(boolean granted) {
        // A grant stays on the shadow application for the rest of the test, so later page requests
        // see the permission as held.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Goes through the activity's own result dispatch, so its permission callback runs just as
        // it does after a real dialog.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 7, Activity.RESULT_OK, result);
    }

    /** A page's permission request that records how it was answered. */
    static class PageRequest extends PermissionRequest {
        /**
         * answer stays null until the activity grants or denies; tests use that null to see a
         * request still waiting.
         */
        final String origin, resource;
        String answer;
        PageRequest(String origin, String resource) { this.origin = origin; this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{resource}; }
        /**
         * Joins the granted resources with commas, so granting one resource gives "grant "
         * followed by that resource.
         */
        @Override public void grant(String[] r) { answer = "grant " + String.join(",", r); }
        @Override public void deny() { answer = "deny"; }
    }

    PageRequest pageAsks(String origin, String resource) {
        PageRequest r = new PageRequest(origin, resource);
        // Calls the chrome client directly as the page would, then idles so an answer posted to
        // the main thread is recorded.
        shadowOf(web).getWebChromeClient().onPermissionRequest(r);
        idle();
        return r;
    }

    // Job 1
    @Test public void launcherStartsMainActivityWithTheManifestsThemeAndIconOnThePanel() throws Exception {
        // The launcher intent that launch() resolved names MainActivity.
        assertEquals(MainActivity.class.getName(), a.getIntent().getComponent().getClassName());
        // Theme and icon come from the manifest entries the launcher resolved.
        assertEquals(R.style.AppTheme, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource());
        assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
        assertEquals(PANEL + "/telefon", shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        // The suffix carries the same version the bridge reports from appVersion().
        assertTrue(s.getUserAgentString().endsWith(" IxleRixApp/0.3.1"));
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertEquals(View.GONE, view(1).getVisibility());
        assertEquals(View.GONE, view(2).getVisibility());
        // The activity asks for the microphone during launch, before any page request.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    // Job 2, and isPanel's rules: https only, exact host, any port or path
    @Test public void panelLinksStayAndEverythingElseGoesOut() {
        shadowOf(app).clearNextStartedActivities();
        // Same host on another port stays in the WebView, so the client returns false.
        assertFalse(client().shouldOverrideUrlLoading(web, request(PANEL + ":8443/giris", true)));
        // Cases: plain http, a subdomain and a host that only starts with the panel host; each
        // must go out as a browsable VIEW intent.
        for (String out : new String[]{"http://pbx-panel.example/", "https://sub.pbx-panel.example/", "https://pbx-panel.example.com/"}) {
            assertTrue(out, client().shouldOverrideUrlLoading(web, request(out, true)));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(out, sent.getDataString());
        }
        // Downloads are handed out the same way as outside links.
        shadowOf(web).getDownloadListener().onDownloadStart(PANEL + "/rapor.pdf", "", "", "application/pdf", 1);
        assertEquals(PANEL + "/rapor.pdf", shadowOf(a).getNextStartedActivity().getDataString());
        // A link no app handles is dropped without a crash.
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, request("market://details?id=x", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Job 3: once per login, and only when the root comes right after it
    @Test public void rootAfterLoginLoadsTheStartUrlOnce() {
        // Trace: /giris then / loads /telefon once; after that, / finished twice with /kurulum and
        // /ayarlar in between leaves / as the last load.
        web.loadUrl(PANEL + "/");
        client().onPageFinished(web, PANEL + "/giris");
        client().onPageFinished(web, PANEL + "/");
        assertEquals(PANEL + "/telefon", shadowOf(web).getLastLoadedUrl());
        web.loadUrl(PANEL + "/");
        client().onPageFinished(web, PANEL + "/");
        client().onPageFinished(web, PANEL + "/kurulum");
        client().onPageFinished(web, PANEL + "/ayarlar");
        client().onPageFinished(web, PANEL + "/");
        assertEquals(PANEL + "/", shadowOf(web).getLastLoadedUrl());
    }

    // Job 4: the injected script calls only the bridge that onCreate registers, and its calls route audio
    @Test public void callScreenScriptDrivesTheRegisteredBridge() {
        client().onPageFinished(web, PANEL + "/telefon");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertEquals(MainActivity.INJECT, script);
        // Counts receiver.method( calls in the script; each receiver must name an interface
        // registered on the WebView, and exactly three calls are expected.
        Matcher calls = Pattern.compile("(\\w+)\\.(setSpeaker|callActive)\\(").matcher(script);
        int n = 0;
        for (; calls.find(); n++) assertNotNull(calls.group(1), shadowOf(web).getJavascriptInterface(calls.group(1)));
        assertEquals(3, n);

        // Starting a call selects the earpiece, the first choice when no speaker was asked for and
        // no headset is present.
        callActive(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertSame(earpiece, audio.getCommunicationDevice());
        bridge().setSpeaker(true);
        idle();
        assertSame(speaker, audio.getCommunicationDevice());

        // Finishing a page other than the call screen returns audio to normal mode.
        client().onPageFinished(web, PANEL + "/rehber");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    // Job 5
    @Test public void aLiveCallHoldsItsRouteUntilItEnds() {
        callActive(true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream());
        assertEquals(View.VISIBLE, view(2).getVisibility());
        assertTrue(((Button) view(2)).getText().toString().startsWith("📞 Earpiece"));
        // The route is re-applied at 150, 400 and 900 ms, then every second.
        long at = 0;
        for (long due : new long[]{150, 400, 900, 1000, 2000, 3000}) {
            audio.setCommunicationDevice(speaker);
            idleFor(due - 1 - at);
            assertSame(speaker, audio.getCommunicationDevice());
            idleFor(1);
            assertSame("at " + due, earpiece, audio.getCommunicationDevice());
            at = due;
        }
        callActive(false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, a.getVolumeControlStream());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertFalse(proximityHeld());
        assertEquals(View.GONE, view(2).getVisibility());
        // After the call ends nothing re-applies the route, so a speaker set by hand holds through
        // five seconds.
        audio.setCommunicationDevice(speaker);
        idleFor(5000);
        assertSame(speaker, audio.getCommunicationDevice());
    }

    // Job 6: speaker over headset over earpiece; set only when the id changed; proximity off on the loudspeaker
    @Test public void routeChoosesSpeakerThenHeadsetThenEarpiece() {
        callActive(true);
        assertSame(earpiece, audio.getCommunicationDevice());
        assertTrue(proximityHeld());
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, headset, speaker));
        callActive(true);
        // A headset present wins over the earpiece and keeps the proximity lock.
        assertSame(headset, audio.getCommunicationDevice());
        assertTrue(proximityHeld());
        bridge().setSpeaker(true);
        idle();
        assertSame(speaker, audio.getCommunicationDevice());
        assertFalse(proximityHeld());
        // A new device object with the speaker's id 2; because the current id already matches, the
        // activity does not set it again and the same object stays in place.
        AudioDeviceInfo sameId = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
        audio.setCommunicationDevice(sameId);
        callActive(true);
        assertSame(sameId, audio.getCommunicationDevice());
    }

    // Job 6: mode and device changes re-apply the route while a call is live
    @Test public void modeAndDeviceChangesReapplyTheRoute() {
        callActive(true);
        // The mode listener puts IN_COMMUNICATION back when something else changes the mode.
        audio.setMode(AudioManager.MODE_NORMAL);
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        audio.setCommunicationDevice(speaker);
        // The shadow does not fire device-changed listeners on set, so the test fires them itself.
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(speaker);
        idle();
        assertSame(earpiece, audio.getCommunicationDevice());
    }

    // Job 6 below API 31: only the speakerphone switch
    @Config(sdk = 30)
    @Test public void belowApi31OnlyTheSpeakerphoneIsSwitched() {
        callActive(true);
        assertFalse(audio.isSpeakerphoneOn());
        bridge().setSpeaker(true);
        idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(proximityHeld());
    }

    // Job 7
    @Test public void nativeButtonFlipsTheRouteAndTellsThePage() {
        callActive(true);
        Button b = view(2);
        // Each click flips the speaker choice; the background colour and label follow the new
        // state.
        b.performClick();
        assertSame(speaker, audio.getCommunicationDevice());
        assertFalse(proximityHeld());
        assertTrue(b.getText().toString().startsWith("🔊 Speaker on"));
        assertEquals(0xffb8860b, ((GradientDrawable) b.getBackground()).getColor().getDefaultColor());
        // The page is told through a guarded call, so a page without __tcSpk is left alone.
        assertEquals("window.__tcSpk&&window.__tcSpk(true)", shadowOf(web).getLastEvaluatedJavascript());
        b.performClick();
        assertSame(earpiece, audio.getCommunicationDevice());
        assertEquals(0xff071a2b, ((GradientDrawable) b.getBackground()).getColor().getDefaultColor());
    }

    // Job 8
    @Test public void bridgeAnswersThePageAndGuardsSetSpeaker() {
        MainActivity.Bridge bridge = bridge();
        callActive(true);
        // While the WebView shows a non-panel URL, setSpeaker from the page is ignored.
        web.loadUrl("https://elsewhere.example/");
        bridge.setSpeaker(true);
        idle();
        assertFalse(bridge.isSpeaker());
        web.loadUrl(PANEL + "/telefon");
        bridge.setSpeaker(true);
        idle();
        assertTrue(bridge.isSpeaker());
        assertEquals("0.3.1", bridge.appVersion());
        // mode=3 is MODE_IN_COMMUNICATION and device=2 is the speaker id given in device().
        assertEquals("mode=3 speaker=true active=true device=2", bridge.routeInfo());
    }

    // Job 9: held permission grants at once; other origins and resources are denied
    @Test public void pageMicrophoneRequestsFromThePanelOnly() {
        // Permission is held before the page asks, so the panel's audio request is granted without
        // waiting.
        answerDialog(true);
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                pageAsks(PANEL, PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("deny", pageAsks("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("deny", pageAsks(PANEL, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);
    }

    // Job 9: the system dialog answers the waiting request; a newer one denies the older
    @Test public void pageMicrophoneRequestWaitsForTheSystemDialog() {
        // Denying the launch request shows the toast; the next page request then waits for a
        // second dialog.
        answerDialog(false);
        assertEquals("Microphone permission is required for calls.", ShadowToast.getTextOfLatestToast());
        PageRequest older = pageAsks(PANEL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertNull(older.answer);
        answerDialog(false);
        assertEquals("deny", older.answer);

        // A second waiting request makes the activity deny the first at once; only the newer one
        // gets the dialog's answer.
        older = pageAsks(PANEL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        PageRequest newer = pageAsks(PANEL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals("deny", older.answer);
        answerDialog(true);
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, newer.answer);
    }

    // Job 10: main-frame failures only; Retry reloads the panel or starts over; the next page hides it
    @Test public void loadErrorsShowTheOverlayAndRetry() {
        View overlay = view(1);
        // A failed subresource leaves the overlay hidden; only main-frame failures show it.
        client().onReceivedError(web, request(PANEL + "/app.js", false), null);
        assertEquals(View.GONE, overlay.getVisibility());
        client().onReceivedError(web, request(PANEL + "/telefon", true), null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Cannot reach the server. Check your internet connection.",
                ((TextView) ((ViewGroup) overlay).getChildAt(0)).getText().toString());
        Button retry = (Button) ((ViewGroup) overlay).getChildAt(1);
        retry.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Retry on a panel URL reloads the page.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        web.loadUrl("https://elsewhere.example/");
        // Off the panel, Retry loads the start URL instead of reloading, so the reload count stays
        // at 1.
        retry.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(PANEL + "/telefon", shadowOf(web).getLastLoadedUrl());
        // Forced visible so the test can show onPageStarted hiding it again.
        overlay.setVisibility(View.VISIBLE);
        client().onPageStarted(web, PANEL + "/telefon", null);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    // Job 10 and 9 on a system that is not English
    @Config(qualifiers = "tr")
    @Test public void nativeTextIsTurkishOnANonEnglishSystem() {
        ViewGroup overlay = view(1);
        assertEquals("Sunucuya ulaşılamadı. İnternet bağlantınızı kontrol edin.",
                ((TextView) overlay.getChildAt(0)).getText().toString());
        assertEquals("Yeniden dene", ((Button) overlay.getChildAt(1)).getText().toString());
        answerDialog(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Arama için mikrofon izni gerekli."));
    }

    // Job 11
    @Test public void backWalksTheHistoryThenLeavesTheTask() {
        // With no history, back moves the task behind others instead of calling goBack.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).pushEntryToHistory(PANEL + "/telefon");
        shadowOf(web).pushEntryToHistory(PANEL + "/rehber");
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(PANEL + "/telefon", web.getUrl());
    }

    // Job 12. Robolectric's CookieManager keeps no store, so the flush on pause can't be seen here.
    @Test public void historySurvivesRecreationAndDestroyEndsTheCall() {
        shadowOf(web).pushEntryToHistory(PANEL + "/rehber");
        // recreate() passes saved state to the new activity, which restores the WebView history
        // rather than loading the start URL.
        a = ctl.recreate().get();
        web = view(0);
        // Restored, and START_URL not loaded over it.
        assertEquals(PANEL + "/rehber", web.getUrl());
        assertEquals(PANEL + "/rehber", shadowOf(web).getLastLoadedUrl());

        callActive(true);
        // Destroying during a live call must release the route and the proximity lock.
        ctl.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(proximityHeld());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // The shadow keeps registered listeners in a private map; an empty map shows the activity
        // removed its device listener on destroy.
        Map<?, ?> listeners = ReflectionHelpers.getField(shadowOf(audio), "registeredCommunicationDeviceChangedListeners");
        assertTrue(listeners.isEmpty());
    }
}
