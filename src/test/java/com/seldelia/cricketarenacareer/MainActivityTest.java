/*
 * Drives MainActivity's jobs as a user would and checks what it shows, starts and evaluates. One
 * HTTPS server on port 443 is started by the first test and shared by the whole class; a test that
 * needs a different release document writes it into a fresh temporary folder and points site.dir
 * there, and the @After step clears that setting so the next test gets the default folder again.
 * Every launch goes through Launch.start, so each test begins after the first update check has
 * ended. The tests both drive and observe the app through Robolectric's WebView shadow (the last
 * loaded URL, the last evaluated script, the registered clients and the CANative interface), and
 * reply turns the script that the bridge evaluates back into its arguments.
 */
package com.seldelia.cricketarenacareer;

import static com.seldelia.cricketarenacareer.Launch.await;
import static com.seldelia.cricketarenacareer.Launch.button;
import static com.seldelia.cricketarenacareer.Launch.launcher;
import static com.seldelia.cricketarenacareer.Launch.screen;
import static com.seldelia.cricketarenacareer.Launch.web;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.CricketArenaSite;

/** The app's jobs (shared/JOBS.md), each as a user starts it, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The application id that release documents must name; a document naming another id is rejected,
   * as launchFailsWithoutAnAcceptableRelease shows.
   */
  private static final String APP = "com.seldelia.cricketarenacareer";
  /**
   * Bundled files are served from this host by intercepting requests, and HOME is the page loaded
   * after a passed check.
   */
  private static final String LOCAL = "https://appassets.androidplatform.net/";
  private static final String HOME = LOCAL + "index.html";
  /**
   * Every bridge answer evaluated into the page starts with this text followed by the request id
   * and a comma.
   */
  private static final String RESPONSE = "if(typeof CANativeResponse==='function')CANativeResponse(";
  /**
   * Static so that one server, holding port 443, serves every test of the class; the port cannot
   * be bound a second time while it runs.
   */
  private static HttpsServer site;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Started inside a test, once Robolectric has set up the security providers that TLS uses. */
  @Before public void startSite() throws Exception {
    // The null check means only the first test starts the server and later tests reuse it.
    if (site == null) site = CricketArenaSite.start();
  }

  @AfterClass public static void stopSite() {
    site.stop(0);
  }

  @After public void defaultSite() {
    // Clearing site.dir after each test returns the site to its default folder, so a release
    // written by one test never reaches the next.
    System.clearProperty("site.dir");
  }

  /** Points the stand-in at a new folder that holds this release document, or none. */
  private File serve(String release) throws IOException {
    // Each call makes a new, empty folder, so serve(null) gives a site with no release document at
    // all, which the app reports as a failed check.
    final File root = folder.newFolder();
    // The app's update check reads this file: with code 261 written here,
    // launchAsksForANewerRelease gets the update screen.
    if (release != null) Files.write(new File(root, "career-app-update.json").toPath(), release.getBytes(UTF_8));
    // The site reads site.dir on every request, so the change applies at once, without restarting
    // the server.
    System.setProperty("site.dir", root.getPath());
    return root;
  }

  private static String release(String code, String applicationId) {
    // The code is inserted unquoted, so callers can produce a fractional number such as 260.5; the
    // hash is always 64 hex characters ("ab" 32 times).
    return "{\"applicationId\":\"" + applicationId + "\",\"latestVersionCode\":" + code
        + ",\"versionName\":\"2.61.0\",\"apkUrl\":\"downloads/Cricket_Arena_v2_61.apk\",\"sha256\":\""
        + "ab".repeat(32) + "\"}";
  }

  private static MainActivity launch() {
    return Launch.start(launcher()).get();
  }

  /** After a failed check, the site's own release again and Retry, until the page shows. */
  private static void retryWithTheSitesRelease(MainActivity activity) {
    // The default folder's release is not newer than the installed one, so the next check passes
    // and the page loads.
    System.clearProperty("site.dir");
    button(activity, "Retry check").performClick();
    // Waits for the page itself, so a retry that fails again ends in await's timeout rather than
    // passing.
    await(() -> web(activity).isShown());
  }

  private static String lastScript(MainActivity activity) {
    // The last script of any kind evaluated into the page, not only bridge answers; callers
    // compare its exact text or its prefix.
    return shadowOf(web(activity)).getLastEvaluatedJavascript();
  }

  private static MainActivity.NativeBridge bridge(MainActivity activity) {
    // The object the app registered under the name CANative; once it is removed this is null, as
    // J14 checks.
    return (MainActivity.NativeBridge) shadowOf(web(activity)).getJavascriptInterface("CANative");
  }

  /** Waits for the page's CANativeResponse for this id: [id, status, headers, body, error]. */
  private static JSONArray reply(MainActivity activity, int id) throws JSONException {
    // The trailing comma keeps id 1 from matching the answer for request 12.
    await(() -> lastScript(activity).startsWith(RESPONSE + id + ","));
    final String script = lastScript(activity);
    // Brackets around the text between the prefix and the script's last two characters make the
    // comma-separated arguments parse as one JSON array: id, status, headers as a JSON string,
    // body, then the error or null.
    return new JSONArray("[" + script.substring(RESPONSE.length(), script.length() - 2) + "]");
  }

  private static WebResourceRequest request(String url, String method, boolean mainFrame,
      boolean gesture, Map<String, String> headers) {
    // A hand-built request, so each test can choose the method, main-frame flag, gesture and
    // headers; isRedirect is always false.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  private static WebViewClient client(MainActivity activity) {
    return shadowOf(web(activity)).getWebViewClient();
  }

  private static WebResourceResponse intercept(MainActivity activity, String url, String method,
      boolean mainFrame, Map<String, String> headers) {
    // Calls the app's WebViewClient directly, as the WebView would for each resource, always
    // without a user gesture.
    return client(activity).shouldInterceptRequest(web(activity), request(url, method, mainFrame, false, headers));
  }

  private static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), UTF_8);
  }

  /** The address that the last browser chooser was started for. */
  private static Uri browsed(MainActivity activity) {
    // getNextStartedActivity removes the intent it returns, so each call consumes one started
    // activity and a later call sees the next one or null.
    final Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser must list MainActivity as excluded, so the app is never offered to open the site
    // link itself.
    assertArrayEquals(new ComponentName[] {new ComponentName(activity, MainActivity.class)},
        chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
    // The address is read from the intent wrapped inside the chooser, not from the chooser.
    return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
  }

  private static AlertDialog dialog() {
    // The most recent alert dialog shown in this test, or null if none has been shown yet, which
    // J13 relies on.
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void click(int which) {
    dialog().getButton(which).performClick();
    // Running the main looper's queued tasks lets the click's listener finish before the next
    // assertion looks at the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  // J1
  @Test public void launchOpensThePageWhenTheReleaseIsNotNewer() {
    final MainActivity activity = launch();
    assertTrue(web(activity).isShown());
    assertEquals(List.of(), screen(activity));
    assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
  }

  /**
   * Code 261 is above the installed release (shown as 2.60.0), so the update screen replaces the
   * page.
   */
  @Test public void launchAsksForANewerRelease() throws IOException {
    serve(release("261", APP));
    final MainActivity activity = launch();
    assertEquals(List.of("CRICKET ARENA CAREER", "Update required", "Version 2.61.0 is available.\n"
        + "Install the update to continue playing.\nInstalled version: 2.60.0", "Update now", "Retry check"),
        screen(activity));
    assertFalse(web(activity).isShown());
    // The page was never told to load anything, so none of it runs while an update is required.
    assertNull(shadowOf(web(activity)).getLastLoadedUrl());
  }

  @Test public void launchFailsWithoutAnAcceptableRelease() throws IOException {
    // Each case fails for a different reason: no document, cut-off JSON, a fractional code,
    // another application id, and code 0.
    for (String release : new String[] {null, "{\"latestVersionCode\":", release("260.5", APP),
        release("260", "com.other.app"), release("0", APP)}) {
      serve(release);
      // Every pass launches a new activity against a newly served folder, so the cases do not
      // affect one another.
      final MainActivity activity = launch();
      assertEquals(List.of("CRICKET ARENA CAREER", "Could not check for updates", "An internet connection "
          + "is required before playing.\nCheck your connection and try again.", "Retry check"), screen(activity));
      assertFalse(web(activity).isShown());
    }
  }

  // J2
  @Test public void updateNowOpensTheReleaseInTheBrowser() throws IOException {
    serve(release("261", APP));
    final MainActivity activity = launch();
    button(activity, "Update now").performClick();
    assertEquals(Uri.parse("https://cricket-arena.example/downloads/Cricket_Arena_v2_61.apk"), browsed(activity));
  }

  // J3
  @Test public void retryChecksAgainAndOpensThePage() throws IOException {
    serve(null);
    final MainActivity activity = launch();
    // The failed launch saw an empty folder; with site.dir cleared, the retry finds the default
    // release.
    System.clearProperty("site.dir");
    button(activity, "Retry check").performClick();
    // Read right after the click, before the looper runs again, the screen is back in the checking
    // state, which also shows the installed version.
    assertEquals(List.of("CRICKET ARENA CAREER", "Checking for updates…",
        "Please wait before playing.\nInstalled version: 2.60.0"), screen(activity));
    await(() -> web(activity).isShown());
    assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
  }

  // J4
  @Test public void everyResumeChecksAgainWithoutReloadingThePage() throws IOException {
    // The launch passes against the default site first; only then does the release go missing.
    final ActivityController<MainActivity> controller = Launch.start(launcher());
    final MainActivity activity = controller.get();
    serve(null);
    // Pausing and resuming starts a new check, which fails against the empty folder and hides the
    // page that was already loaded.
    controller.pause().resume();
    await(() -> screen(activity).contains("Could not check for updates"));
    assertFalse(web(activity).isShown());
    // startupChecked turns false after a failed recheck, so one earlier pass is not enough to keep
    // playing.
    assertFalse(bridge(activity).startupChecked());
    retryWithTheSitesRelease(activity);
    // After the retry passes, the last script must be exactly this resize and online dispatch into
    // the page already loaded, and the loaded URL stays HOME.
    await(() -> "dispatchEvent(new Event('resize'));dispatchEvent(new Event('online'));".equals(lastScript(activity)));
    assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
  }

  // J5
  @Test public void inviteLinksOpenThePageAtTheirRoom() {
    // On a cold start the invite's fragment is carried onto the bundled page's URL.
    final ActivityController<MainActivity> controller = Launch.start(
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://cricket-arena.example/#room=0123456789abcdef")));
    final MainActivity activity = controller.get();
    assertEquals(HOME + "#room=0123456789abcdef", shadowOf(web(activity)).getLastLoadedUrl());
    // A link that arrives while the app runs sets location.hash on the loaded page; the /play path
    // is accepted, and only the tournament key is kept, without the x=1 before it.
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://cricket-arena.example/play#x=1&tournament=ARENA-0123456789ab")));
    await(() -> "location.hash=\"tournament=ARENA-0123456789ab\";".equals(lastScript(activity)));
    // A link for another host changes nothing: the page stays as it was.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/#room=0123456789abcdef")));
    assertTrue(web(activity).isShown());
  }

  @Test public void onlyInviteLinksOfTheSiteAreFollowed() {
    final MainActivity activity = launch();
    // Each row holds a link and the hash it must produce, or null where it must be ignored:
    // upper-case hex is accepted, extra parameters after a tournament key are dropped, and another
    // host, plain http, a 15-character room or a key other than "room" are ignored.
    final String[][] links = {
      {"https://cricket-arena.example/#room=0123456789ABCDEF", "room=0123456789ABCDEF"},
      {"https://cricket-arena.example/#tournament=ARENA-0123456789ab&x=1", "tournament=ARENA-0123456789ab"},
      {"https://other.example/#room=0123456789abcdef", null},
      {"http://cricket-arena.example/#room=0123456789abcdef", null},
      {"https://cricket-arena.example/#room=0123456789abcde", null},
      {"https://cricket-arena.example/#myroom=0123456789abcdef", null},
    };
    for (String[] link : links) {
      final String before = lastScript(activity);
      // Every one of these links returns true, so the WebView never navigates to them itself, and
      // an ignored link leaves the last script as it was.
      assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request(link[0], "GET", true, false, Map.of())));
      assertEquals(link[1] == null ? before : "location.hash=\"" + link[1] + "\";", lastScript(activity));
    }
  }

  // J6
  @Test public void theBundledPageIsServedWithItsSecurityHeaders() throws IOException {
    final WebResourceResponse page = intercept(launch(), HOME, "GET", true, Map.of());
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
    assertTrue(body(page).contains("<title>Cricket Arena Career</title>"));
  }

  @Test public void onlyAllowListedGetsOfTheLocalHostAreServed() {
    final MainActivity activity = launch();
    // The audio file is allow-listed as a subresource GET.
    assertEquals(200, intercept(activity, LOCAL + "music/range-test.mp3", "GET", false, Map.of()).getStatusCode());
    // Rows: an unlisted file, a path with .. that would resolve to the page, a POST for the page,
    // the site's host instead of the local host, and the audio loaded as a main frame.
    final Object[][] refused = {
      {LOCAL + "unlisted.txt", "GET", false},
      {LOCAL + "assets/v2.60.0/../index.html", "GET", false},
      {HOME, "POST", true},
      {"https://cricket-arena.example/index.html", "GET", true},
      {LOCAL + "music/range-test.mp3", "GET", true},
    };
    // Each refusal is a 404 response, not null; a null result would let the WebView load the
    // address itself.
    for (Object[] request : refused)
      assertEquals(404, intercept(activity, (String) request[0], (String) request[1], (Boolean) request[2],
          Map.of()).getStatusCode());
  }

  @Test public void bundledAudioHonoursRange() throws IOException {
    final MainActivity activity = launch();
    // The test file's body holds the ten digits 0 to 9. Rows: Range header, status, Content-Range,
    // body. An open end runs to the last byte (7- gives 7-9), an end past the file is cut to byte
    // 9, and a start at or past 10, or an end before the start, gives 416 with an empty body.
    final Object[][] ranges = {
      {"bytes=2-5", 206, "bytes 2-5/10", "2345"},
      {"bytes=7-", 206, "bytes 7-9/10", "789"},
      {"bytes=8-99", 206, "bytes 8-9/10", "89"},
      {"bytes=10-", 416, "bytes */10", ""},
      {"bytes=5-4", 416, "bytes */10", ""},
    };
    for (Object[] range : ranges) {
      final WebResourceResponse audio = intercept(activity, LOCAL + "music/range-test.mp3", "GET", false,
          Map.of("Range", (String) range[0]));
      assertEquals(range[1], audio.getStatusCode());
      assertEquals(range[2], audio.getResponseHeaders().get("Content-Range"));
      assertEquals(range[3], body(audio));
    }
  }

  // J7
  @Test public void groundsMissingFromTheBundleComeFromTheSite() throws IOException {
    final MainActivity activity = launch();
    // The page was already loaded before this folder was served, so the ground file is fetched
    // from the site at the time of the request, not at launch.
    final File grounds = new File(serve(null), "grounds");
    assertTrue(grounds.mkdir());
    Files.write(new File(grounds, "pitch.webp").toPath(), "RIFF".getBytes(UTF_8));
    final WebResourceResponse image = intercept(activity, LOCAL + "grounds/pitch.webp", "GET", false, Map.of());
    // The type comes from the site's response, and a file the site lacks gives 404.
    assertEquals("image/webp", image.getMimeType());
    assertEquals("RIFF", body(image));
    assertEquals(404, intercept(activity, LOCAL + "grounds/none.png", "GET", false, Map.of()).getStatusCode());
  }

  // J8
  @Test public void pageLinksAndDownloadsGoWhereTheyBelong() {
    final MainActivity activity = launch();
    final WebView web = web(activity);
    // A main-frame navigation to HOME returns false, so it stays in the WebView.
    assertFalse(client(activity).shouldOverrideUrlLoading(web, request(HOME, "GET", true, true, Map.of())));
    // Any other local page goes to the browser at the same path on the site.
    assertTrue(client(activity).shouldOverrideUrlLoading(web,
        request(LOCAL + "hall-of-fame.html", "GET", true, true, Map.of())));
    assertEquals(Uri.parse("https://cricket-arena.example/hall-of-fame.html"), browsed(activity));
    // A subresource request to another host is consumed (true) but opens nothing, which the null
    // start below confirms.
    assertTrue(client(activity).shouldOverrideUrlLoading(web,
        request("https://example.org/", "GET", false, true, Map.of())));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A download goes to the browser chooser whatever its type and length.
    shadowOf(web).getDownloadListener().onDownloadStart("https://cricket-arena.example/save.zip", "", "",
        "application/zip", 3);
    assertEquals(Uri.parse("https://cricket-arena.example/save.zip"), browsed(activity));
  }

  // J9
  @Test public void bridgeRequestsReachTheSite() throws JSONException {
    final MainActivity activity = launch();
    final MainActivity.NativeBridge bridge = bridge(activity);
    final int id = bridge.nextRequestId();
    // Headers come as a JSON object string; only X-CA-Token reaches the site, and the header the
    // app does not list is dropped.
    bridge.request(id, "/records.php?season=3", "POST", "{\"X-CA-Token\":\"t1\",\"X-Forged\":\"f\"}", "{\"runs\":42}");
    final JSONArray reply = reply(activity, id);
    assertEquals(200, reply.getInt(1));
    // The headers reach the page as a JSON string, so they are parsed here a second time.
    assertEquals("application/json", new JSONObject(reply.getString(2)).getString("Content-Type"));
    final JSONObject echo = new JSONObject(reply.getString(3));
    assertEquals("POST", echo.getString("method"));
    assertEquals("/records.php", echo.getString("path"));
    assertEquals("season=3", echo.getString("query"));
    assertEquals("{\"runs\":42}", echo.getString("body"));
    // Java's HTTP server reports header names with only the first letter in upper case, hence
    // "X-ca-token".
    assertEquals("t1", echo.getJSONObject("headers").getString("X-ca-token"));
    assertFalse(echo.getJSONObject("headers").has("X-forged"));
    // A null error slot means the request succeeded.
    assertTrue(reply.isNull(4));
  }

  @Test public void bridgeRefusesWhatIsNotAllowed() throws IOException, JSONException {
    serve(null);
    final MainActivity activity = launch();
    final MainActivity.NativeBridge bridge = bridge(activity);
    bridge.request(1, "/records.php", "GET", "{}", "");
    // Before any passed check, the bridge answers every request with this error.
    assertEquals("A successful update check is required before playing.", reply(activity, 1).getString(4));
    retryWithTheSitesRelease(activity);
    // Refused rows: an absolute URL, a path that is not allowed, a path with a fragment, and the
    // PUT method.
    final String[][] refused = {
      {"https://cricket-arena.example/records.php", "GET"}, {"/admin.php", "GET"},
      {"/records.php#top", "GET"}, {"/records.php", "PUT"},
    };
    for (int i = 0; i < refused.length; i++) {
      bridge.request(2 + i, refused[i][0], refused[i][1], "{}", "");
      assertEquals("The app could not send this request.", reply(activity, 2 + i).getString(4));
    }
    bridge.request(9, "/records.php", "GET", "{}", "");
    // Sending id 9 again before the first answer arrived is refused with the same error.
    bridge.request(9, "/records.php", "GET", "{}", "");
    assertEquals("The app could not send this request.", reply(activity, 9).getString(4));
  }

  /**
   * Request 1 is cancelled, and request 2 belongs to the page as it was before onPageStarted; the
   * lambda fails the test as soon as either answer appears, and waits for request 3's answer.
   */
  @Test public void cancelledAndOldPageRepliesAreDropped() {
    final MainActivity activity = launch();
    final MainActivity.NativeBridge bridge = bridge(activity);
    bridge.request(1, "/records.php", "GET", "{}", "");
    bridge.cancel(1);
    bridge.request(2, "/players.php", "GET", "{}", "");
    client(activity).onPageStarted(web(activity), HOME, null);
    bridge.request(3, "/music.php", "GET", "{}", "");
    await(() -> {
      assertFalse(lastScript(activity).startsWith(RESPONSE + "1,") || lastScript(activity).startsWith(RESPONSE + "2,"));
      return lastScript(activity).startsWith(RESPONSE + "3,");
    });
  }

  @Test public void requestIdsWrapToOne() throws ReflectiveOperationException {
    final MainActivity.NativeBridge bridge = bridge(launch());
    // Setting nextId by reflection reaches the limit without 2^31 calls; after Integer.MAX_VALUE
    // the ids start again at 1, never 0 or negative.
    final Field next = MainActivity.NativeBridge.class.getDeclaredField("nextId");
    next.setAccessible(true);
    next.setInt(bridge, Integer.MAX_VALUE - 1);
    assertEquals(Integer.MAX_VALUE, bridge.nextRequestId());
    assertEquals(1, bridge.nextRequestId());
  }

  // J10
  @Test public void bridgeTellsTheSitePlayAndFullscreen() {
    final MainActivity.NativeBridge bridge = bridge(launch());
    assertEquals("https://cricket-arena.example/", bridge.website());
    assertTrue(bridge.startupChecked());
    assertFalse(bridge.isFullscreen());
    bridge.setFullscreen(true);
    assertTrue(bridge.isFullscreen());
  }

  // J11
  @Test public void fullscreenHidesTheBarsOnlyAfterAPassedCheck() throws IOException {
    // With a failed check, setFullscreen still records the state and tells the page through an
    // event, but the status bars stay visible.
    serve(null);
    final MainActivity activity = launch();
    final View decor = activity.getWindow().getDecorView();
    bridge(activity).setFullscreen(true);
    assertEquals("document.dispatchEvent(new Event('ca-native-fullscreenchange'));", lastScript(activity));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    // Once a retry passes, the recorded fullscreen state is applied and the bars are hidden.
    retryWithTheSitesRelease(activity);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
  }

  @Test public void insetsPadThePageOrBecomeSafeAreaVariables() {
    final MainActivity activity = launch();
    // The first child of the content view is the frame that the app pads.
    final View frame = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 30, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 60)).build();
    // Outside fullscreen the bar sizes become padding: 30 at the top and 60 at the bottom.
    frame.dispatchApplyWindowInsets(insets);
    assertArrayEquals(new int[] {0, 30, 0, 60},
        new int[] {frame.getPaddingLeft(), frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()});
    bridge(activity).setFullscreen(true);
    // In fullscreen the padding drops to zero, and the same numbers go to the page as a script
    // that sets one CSS variable for each side.
    frame.dispatchApplyWindowInsets(insets);
    assertArrayEquals(new int[] {0, 0, 0, 0},
        new int[] {frame.getPaddingLeft(), frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()});
    assertTrue(lastScript(activity).startsWith("(()=>{const s={\"left\":0,\"top\":30,\"right\":0,\"bottom\":60};"));
    assertTrue(lastScript(activity).contains("'--ca-native-safe-'+k"));
  }

  // J12
  @Test public void pageAlertsAndConfirmsUseNativeDialogs() {
    final MainActivity activity = launch();
    final WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
    final List<Boolean> confirmed = new ArrayList<>();
    final JsResult.ResultReceiver receiver = result -> confirmed.add(result.getResult());
    // onJsAlert returns true, so the app shows its own dialog, and OK confirms the result.
    assertTrue(chrome.onJsAlert(web(activity), HOME, "Saved", new JsResult(receiver)));
    assertEquals("Saved", shadowOf(dialog()).getMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(chrome.onJsConfirm(web(activity), HOME, "Forfeit?", new JsResult(receiver)));
    assertEquals("Continue", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    click(DialogInterface.BUTTON_POSITIVE);
    // The alert and the first confirm were each confirmed once.
    assertEquals(List.of(true, true), confirmed);
    final JsResult declined = new JsResult(receiver);
    chrome.onJsConfirm(web(activity), HOME, "Forfeit?", declined);
    assertEquals("Cancel", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    // The Cancel button cancels the result instead of confirming it.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(shadowOf(declined).wasCancelled());
    final JsResult backed = new JsResult(receiver);
    chrome.onJsConfirm(web(activity), HOME, "Forfeit?", backed);
    // Closing the dialog without a button, as the back key does, also cancels the result.
    dialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(backed).wasCancelled());
  }

  // J13
  @Test public void backClosesBeforeTheCheckAndAsksAfterIt() throws IOException {
    serve(null);
    final MainActivity blocked = launch();
    // Before a passed check, back closes the activity at once.
    blocked.onBackPressed();
    assertTrue(blocked.isFinishing());
    System.clearProperty("site.dir");
    final MainActivity activity = launch();
    activity.onBackPressed();
    // With the page shown, back first evaluates a script and uses its answer: "true" means the
    // page handled back itself, so no dialog opens.
    shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(dialog());
    activity.onBackPressed();
    // "false" opens the close prompt, where Cancel keeps the activity and OK finishes it.
    shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("Close Cricket Arena?", shadowOf(dialog()).getTitle());
    click(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  // J14
  @Test public void closingRemovesTheBridgeAndDropsReplies() throws InterruptedException {
    final ActivityController<MainActivity> controller = Launch.start(launcher());
    final WebView web = web(controller.get());
    // A request is still in flight when the activity is destroyed.
    bridge(controller.get()).request(1, "/records.php", "GET", "{}", "");
    final String before = shadowOf(web).getLastEvaluatedJavascript();
    controller.pause().stop().destroy();
    assertNull(shadowOf(web).getJavascriptInterface("CANative"));
    // The wait gives the site's answer time to arrive, and running the looper would evaluate any
    // posted reply.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    // assertSame requires the very same script object, so no reply was evaluated into the
    // destroyed page.
    assertSame(before, shadowOf(web).getLastEvaluatedJavascript());
  }
}
