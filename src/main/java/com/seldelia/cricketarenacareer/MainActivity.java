/*
 * Hosts a bundled HTML game in a WebView and lets play start only after a release check against
 * the website succeeds. onCreate builds a hidden WebView under a native update screen, and
 * checkForUpdates fetches a release JSON on a shared four-thread pool. updateChecked then either
 * shows the required-update screen or reveals the WebView and loads the local index page, carrying
 * any invite fragment taken from the launch intent. LocalClient serves only allowlisted bundled
 * assets from a virtual local host, and some media falls back to the website. NativeBridge lets
 * the page send allowlisted API calls, which performRequest runs and respond hands back to a page
 * callback; the shared flags alive, playAllowed and documentEpoch let late or stale results be
 * dropped.
 */
package com.seldelia.cricketarenacareer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Native shell for Cricket Arena Career. */
public final class MainActivity extends Activity {
  /**
   * Base for every remote URL built here. The trailing slash is relied on: paths are appended
   * directly, and performRequest strips it before adding a path that starts with one.
   */
  public static final String WEBSITE = "https://cricket-arena.example/";
  /**
   * The virtual host the WebView loads from; it is never fetched, because shouldInterceptRequest
   * answers every request for it from assets or with a 404.
   */
  private static final String LOCAL_HOST = "appassets.androidplatform.net",
      HOME = "https://" + LOCAL_HOST + "/index.html";
  /**
   * Cap of 4 MiB (4194304 bytes) enforced by readBody on both the release check and API responses.
   */
  private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
  /**
   * Matches one invite pair inside a URL fragment, delimited by start, end or '&',
   * case-insensitively. Group 1 is the whole pair, such as "room=" plus 16 hex digits, so
   * "x=1&room=…&y=2" yields just the room pair.
   */
  private static final Pattern ROOM = Pattern
      .compile("(?i)(?:^|&)((?:room=[a-f0-9]{16}|tournament=ARENA-[a-f0-9]{12}))(?:&|$)");
  /**
   * Exact raw paths the page may call through NativeBridge.request; a query string is allowed
   * after them but any other path is refused.
   */
  private static final Set<String> API_PATHS = new HashSet<>(Arrays.asList("/community.php",
      "/multiplayer.php", "/records.php", "/grounds.php", "/music.php"));
  static {
    // The set is mutable, so the static block extends the initial list before any bridge call can
    // read it.
    API_PATHS.add("/tournaments.php");
    API_PATHS.add("/challenges.php");
    API_PATHS.add("/test-day.php");
    API_PATHS.add("/players.php");
  }
  /**
   * Lower-case request header names the page may pass through; performRequest lower-cases each
   * supplied key before checking it.
   */
  private static final Set<String> API_HEADERS = new HashSet<>(
      Arrays.asList("content-type", "accept", "x-ca-account", "x-ca-token"));

  /**
   * Four fixed workers with a 32-slot queue shared by the update check and API calls. When both
   * are full, execute throws RejectedExecutionException, which callers turn into a busy or
   * unavailable message.
   */
  private final ThreadPoolExecutor network = new ThreadPoolExecutor(4, 4, 0L,
      TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));
  /**
   * In-flight API jobs keyed by the page's request id; bridge threads, workers and the UI thread
   * all touch it, hence the concurrent map.
   */
  private final ConcurrentHashMap<Integer, RequestJob> requests = new ConcurrentHashMap<>();
  /**
   * Cleared first in onDestroy; every callback that posts back to the UI checks it so nothing
   * touches a destroyed WebView.
   */
  private volatile boolean alive = true;
  private WebView web;
  private FrameLayout frame;
  private ScrollView updateScreen;
  private TextView updateTitle;
  private TextView updateMessage;
  private Button updateButton;
  private Button updateRetry;
  private ProgressBar updateProgress;
  /**
   * Kept so onDestroy can disconnect a release check still blocked on the network.
   */
  private volatile HttpsURLConnection updateConnection;
  /**
   * Invite pair waiting for a passed update check; updateChecked consumes and clears it.
   */
  private String pendingInvite;
  /**
   * Ensures index.html is loaded only once; later passed checks reuse the page and only follow
   * invites.
   */
  private boolean webLoaded;
  /**
   * Guards against overlapping checks. An invite arriving during a check just sets pendingInvite,
   * and that running check consumes it.
   */
  private boolean checkingUpdate;
  /**
   * The first onResume follows onCreate, which already started a check, so only later resumes
   * re-check.
   */
  private boolean resumedOnce;
  private long installedVersionCode;
  private String installedVersionName;
  private UpdatePolicy.Release availableRelease;
  /**
   * True only between a passed check and the next check or failure. It gates API requests,
   * immersive mode and back handling, and it is read from bridge threads, hence volatile.
   */
  private volatile boolean playAllowed;
  /**
   * Page-requested fullscreen; immersive mode is applied only when this and playAllowed are both
   * true.
   */
  private volatile boolean fullscreen;
  /**
   * Incremented on each page start. Responses carry the epoch of their request, and respond drops
   * any whose epoch no longer matches, so an old document never gets callbacks.
   */
  private volatile long documentEpoch;

  /**
   * Reads the installed version, builds the views and WebView settings, captures any invite from
   * the launch intent, and starts the first update check.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    try {
      final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      // getLongVersionCode exists from API 28; older devices fall back to the int versionCode.
      installedVersionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
      // A null versionName falls back to the numeric code, so the update screen and user agent
      // always show some version.
      installedVersionName = info.versionName == null ? String.valueOf(installedVersionCode) : info.versionName;
    } catch (PackageManager.NameNotFoundException error) {
      // Every update decision compares against this code, so the app cannot start without it.
      throw new IllegalStateException("App version is unavailable", error);
    }
    frame = new FrameLayout(this);
    frame.setBackgroundColor(Color.rgb(6, 14, 29));
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(6, 14, 29));
    frame.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Kept invisible until updateChecked allows play, so the page is never shown before a passed
    // check.
    web.setVisibility(View.INVISIBLE);

    // Added after the WebView, so the update screen is drawn on top of it in the FrameLayout.
    createUpdateScreen();
    setContentView(frame);
    // From API 30 the frame handles insets itself; older versions let the system pad it.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      // Pads the frame for system bars, cutouts and the keyboard, and tells the page the bar sizes
      // when content is drawn edge to edge.
      frame.setOnApplyWindowInsetsListener((view, insets) -> {
        final Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        final Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        int left = bars.left;
        int top = bars.top;
        int right = bars.right;
        int bottom = bars.bottom;
        final Context context = view.getContext();
        if (context instanceof MainActivity) {
          final MainActivity activity = (MainActivity) context;
          // In fullscreen, bars are reported to the page as CSS safe-area values instead of
          // padding, and only the keyboard still pushes content up.
          if (activity.fullscreen) {
            activity.updateSafeArea(bars.left, bars.top, bars.right, bars.bottom);
            left = top = right = 0;
            bottom = keyboard.bottom;
          } else {
            // Outside fullscreen the padding already clears the bars, so the page's safe area is
            // zeroed; the bottom takes the larger of nav bar and keyboard, for example 48 vs 700
            // px gives 700.
            activity.updateSafeArea(0, 0, 0, 0);
            bottom = Math.max(bars.bottom, keyboard.bottom);
          }
        } else {
          bottom = Math.max(bars.bottom, keyboard.bottom);
        }
        view.setPadding(left, top, right, bottom);
        return insets;
      });
    } else frame.setFitsSystemWindows(true);
    // JavaScript and DOM storage are on for the game; file, content and mixed-content access are
    // switched off because all content arrives through shouldInterceptRequest.
    final WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);
    // Appends the app name and installed version name to the default user agent.
    settings.setUserAgentString(settings.getUserAgentString() + " CricketArenaCareer/" + installedVersionName);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    WebView.setWebContentsDebuggingEnabled(false);
    // Exposes NativeBridge to page scripts as the global CANative.
    web.addJavascriptInterface(new NativeBridge(), "CANative");
    web.setWebViewClient(new LocalClient());
    // Replaces page alert and confirm with native dialogs; returning true means the JsResult must
    // be completed, which every button and the cancel listener do.
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setTitle("Cricket Arena").setMessage(message)
            .setPositiveButton("OK", (dialog, button) -> result.confirm())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }

      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setTitle("Cricket Arena").setMessage(message)
            .setPositiveButton("Continue", (dialog, button) -> result.confirm())
            .setNegativeButton("Cancel", (dialog, button) -> result.cancel())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }
    });
    // Downloads are not handled in-app; the URL goes to an external browser via openBrowser.
    web.setDownloadListener((url, ua, disposition, mime, length) -> openBrowser(Uri.parse(url)));
    // Sets the system bars for the start state; immersive stays off because playAllowed is still
    // false.
    applyFullscreen();
    // Only a matching invite is kept; other launch URIs give null.
    pendingInvite = inviteRoom(getIntent().getData());
    // The WebView loads nothing until this check passes.
    checkForUpdates();
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(12) is round(33.0) = 33.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Centered label factory for the update screen, capped at 520 dp wide so lines stay short on
   * tablets.
   */
  private TextView updateText(int size, int color) {
    final TextView text = new TextView(this);
    text.setTextSize(size);
    text.setTextColor(color);
    text.setGravity(Gravity.CENTER);
    text.setPadding(0, dp(8), 0, dp(8));
    text.setMaxWidth(dp(520));
    return text;
  }

  /**
   * Builds a fixed 240×52 dp rounded button; primary ones get a gold fill with dark text, the
   * others a dark fill with white text.
   */
  private Button updateControl(String label, boolean primary) {
    final Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTextColor(primary ? Color.rgb(6, 14, 29) : Color.WHITE);
    final GradientDrawable shape = new GradientDrawable();
    shape.setColor(primary ? Color.rgb(234, 184, 93) : Color.rgb(16, 33, 54));
    shape.setCornerRadius(dp(12));
    button.setBackground(shape);
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        dp(240), dp(52));
    params.topMargin = dp(14);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * Builds the scrolling update screen; the title, message, progress and both buttons are kept in
   * fields so the check methods can switch them.
   */
  private void createUpdateScreen() {
    updateScreen = new ScrollView(this);
    updateScreen.setFillViewport(true);
    updateScreen.setBackgroundColor(Color.rgb(6, 14, 29));
    final LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setPadding(dp(24), dp(24), dp(24), dp(24));
    final TextView eyebrow = updateText(13, Color.rgb(234, 184, 93));
    eyebrow.setText("CRICKET ARENA CAREER");
    content.addView(eyebrow);
    updateTitle = updateText(26, Color.WHITE);
    content.addView(updateTitle);
    updateMessage = updateText(16, Color.rgb(174, 195, 219));
    content.addView(updateMessage);
    updateProgress = new ProgressBar(this);
    content.addView(updateProgress, new LinearLayout.LayoutParams(dp(36), dp(36)));
    updateButton = updateControl("Update now", true);
    // Acts only for a required release and opens the website path of its APK in a browser.
    updateButton.setOnClickListener(view -> {
      if (availableRelease != null && availableRelease.required) openBrowser(Uri.parse(
          WEBSITE + availableRelease.apkPath));
    });
    content.addView(updateButton);
    updateRetry = updateControl("Retry check", false);
    updateRetry.setOnClickListener(view -> checkForUpdates());
    content.addView(updateRetry);
    updateScreen.addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    frame.addView(updateScreen, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Hides the game, shows the checking state, and fetches the release JSON on the pool; the result
   * reaches the UI thread through updateChecked or updateUnavailable.
   */
  private void checkForUpdates() {
    // Returns when destroyed or when a check is already running, so repeated resumes or invites
    // start only one request.
    if (!alive || checkingUpdate) return;
    checkingUpdate = true;
    // Play is blocked for the whole check, so bridge requests are refused even for a page that was
    // already loaded.
    playAllowed = false;
    web.setVisibility(View.INVISIBLE);
    updateScreen.setVisibility(View.VISIBLE);
    updateScreen.bringToFront();
    updateTitle.setText("Checking for updates…");
    updateMessage.setText("Please wait before playing.\nInstalled version: " + installedVersionName);
    updateProgress.setVisibility(View.VISIBLE);
    updateButton.setVisibility(View.GONE);
    updateRetry.setVisibility(View.GONE);
    applyFullscreen();
    // Workers run off the UI thread; every view change is posted back with runOnUiThread.
    try {
      network.execute(() -> {
        HttpsURLConnection connection = null;
        try {
          // The timestamp query gives each check a unique URL so caches cannot return an old
          // release file.
          connection = (HttpsURLConnection) new URL(WEBSITE + "career-app-update.json?check="
              + System.currentTimeMillis()).openConnection();
          // Published before the alive check, so onDestroy either sees it and disconnects or the
          // worker sees alive false and stops.
          updateConnection = connection;
          if (!alive) return;
          // Redirects are not followed, so a 3xx answer fails the 200 check below and counts as
          // unavailable.
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(8000);
          connection.setReadTimeout(8000);
          connection.setRequestProperty("Cache-Control", "no-cache, no-store");
          connection.setRequestProperty("Accept", "application/json");
          connection.setRequestProperty("User-Agent", "CricketArenaCareer/" + installedVersionName);
          // Any status other than 200 is treated the same as a network failure.
          if (connection.getResponseCode() != 200) throw new IOException("Release service unavailable");
          final String body = readBody(connection.getInputStream());
          // Caps the body at 65536 chars after readBody's 4 MiB byte cap.
          if (body.length() > 65536) throw new IOException("Release response is too large");
          final JSONObject values = new JSONObject(body);
          // The version must be a JSON number with no fraction: 12 and 12.0 pass, while 12.5 or
          // the string "12" fail.
          final Object code = values.get("latestVersionCode");
          if (!(code instanceof Number) || ((Number) code).doubleValue() != ((Number) code).longValue())
            throw new IOException("Invalid release version");
          // Missing keys make getString throw, and any exception here, including from
          // UpdatePolicy.evaluate, lands in updateUnavailable.
          final UpdatePolicy.Release release = UpdatePolicy.evaluate(installedVersionCode,
              "com.seldelia.cricketarenacareer", values.getString("applicationId"),
              ((Number) code).longValue(), values.getString("versionName"),
              values.getString("apkUrl"), values.getString("sha256"));
          // Views may only be changed on the UI thread.
          runOnUiThread(() -> updateChecked(release));
        } catch (Exception error) {
          // Any failure, from connect to parsing, shows the retry screen and keeps play blocked.
          runOnUiThread(this::updateUnavailable);
        } finally {
          // Disconnect runs on success and failure, and the field is cleared so onDestroy never
          // disconnects a finished connection.
          if (connection != null) connection.disconnect();
          updateConnection = null;
        }
      });
    } catch (RejectedExecutionException error) {
      // The pool was full or shut down; the update screen already shows, so only its text and
      // buttons change.
      updateUnavailable();
    }
  }

  /**
   * Applies a release result on the UI thread: a required release keeps the update screen with
   * Update and Retry, and anything else reveals and resumes the game.
   */
  private void updateChecked(UpdatePolicy.Release release) {
    if (!alive) return;
    checkingUpdate = false;
    availableRelease = release;
    updateProgress.setVisibility(View.GONE);
    // A required update returns before playAllowed is set, so the game stays hidden until a later
    // check no longer requires it.
    if (release.required) {
      updateTitle.setText("Update required");
      updateMessage.setText("Version " + release.versionName + " is available.\n"
          + "Install the update to continue playing.\nInstalled version: "
          + installedVersionName);
      updateButton.setVisibility(View.VISIBLE);
      updateRetry.setVisibility(View.VISIBLE);
      return;
    }
    // Set before the view switches so applyFullscreen and bridge calls see play as allowed.
    playAllowed = true;
    updateScreen.setVisibility(View.GONE);
    web.setVisibility(View.VISIBLE);
    applyFullscreen();
    // The invite is consumed once, whichever path below uses it.
    final String invite = pendingInvite;
    pendingInvite = null;
    // First pass: the invite goes into the initial URL fragment, such as index.html#room=…, so no
    // later hash change is needed.
    if (!webLoaded) {
      webLoaded = true;
      web.loadUrl(HOME + (invite == null ? "" : "#" + invite));
      return;
    }
    // Later passes: the page is live, so the invite is applied by changing location.hash.
    if (invite != null) followInvite(invite);
    // Posted so it runs after the WebView is visible again; it nudges the page to re-layout and
    // treat the network as back.
    web.post(() -> {
      if (alive && playAllowed)
        web.evaluateJavascript("dispatchEvent(new Event('resize'));dispatchEvent(new Event('online'));",
            null);
    });
  }

  /**
   * Shows the retry-only failure state; the WebView stays hidden from checkForUpdates.
   */
  private void updateUnavailable() {
    if (!alive) return;
    checkingUpdate = false;
    playAllowed = false;
    updateTitle.setText("Could not check for updates");
    updateMessage.setText("An internet connection is required before playing.\n"
        + "Check your connection and try again.");
    updateProgress.setVisibility(View.GONE);
    updateButton.setVisibility(View.GONE);
    updateRetry.setVisibility(View.VISIBLE);
  }

  /**
   * A warm-start invite is stored and followed only after a fresh update check passes; intents
   * without an invite change nothing.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    final String room = inviteRoom(intent.getData());
    if (room != null) {
      pendingInvite = room;
      checkForUpdates();
    }
  }

  /**
   * Returns the invite pair from an https link to the site's own host, or null for any other
   * scheme, host or fragment.
   */
  private String inviteRoom(Uri uri) {
    if (uri == null || !"https".equals(uri.getScheme()) || !"cricket-arena.example".equals(uri.getHost()))
      return null;
    // A missing fragment is matched as an empty string, which gives no match and so null.
    final Matcher match = ROOM.matcher(uri.getFragment() == null ? "" : uri.getFragment());
    return match.find() ? match.group(1) : null;
  }

  private void followInvite(String room) {
    // JSONObject.quote makes the pair a JavaScript string literal, so quotes in it cannot break
    // out of the script.
    if (web != null) web.evaluateJavascript("location.hash=" + JSONObject.quote(room) + ";", null);
  }

  /**
   * Opens http or https links outside the app through a chooser; links on the local host are first
   * mapped to the same path on the website.
   */
  private void openBrowser(Uri uri) {
    // For example, the local hall-of-fame.html becomes WEBSITE plus "hall-of-fame.html"; the path,
    // query and fragment are kept after the host prefix.
    if ("https".equals(uri.getScheme()) && LOCAL_HOST.equals(uri.getHost()))
      uri = Uri.parse(WEBSITE + uri.toString().substring(("https://" + LOCAL_HOST + "/").length()));
    // Any other scheme, such as intent: or javascript:, is silently ignored.
    if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) return;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      Intent chooser = Intent.createChooser(intent, "Open in browser");
      // Keeps this activity out of the chooser so a site link does not reopen the app itself.
      chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
          new ComponentName[] {new ComponentName(this, MainActivity.class)});
      startActivity(chooser);
    } catch (RuntimeException error) {
      // startActivity throws when nothing can handle the chooser; that becomes a short toast
      // instead of a crash.
      Toast.makeText(this, "No browser is available to open this link.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Serves a bundled asset as a full 200 response, or for audio with a Range header as a 206 or
   * 416 response. The caller maps IOException to a fallback.
   */
  private WebResourceResponse localResource(String path, WebResourceRequest request)
      throws IOException {
    long start = 0;
    long end = -1;
    final InputStream source = getAssets().open(path);
    // available() is taken as the asset's full length; both the range maths and Content-Length
    // depend on it.
    final long available = source.available();
    final String type = mime(path);
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-cache");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self' 'unsafe-inline'; "
        + "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; media-src 'self' blob:; "
        + "connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; "
        + "form-action 'none'");
    // Only audio advertises byte ranges, so media elements can seek within bundled tracks.
    if (type.startsWith("audio/")) headers.put("Accept-Ranges", "bytes");
    final Map<String, String> requestHeaders = request.getRequestHeaders();
    final String range = requestHeaders.get("Range");
    // Header names may arrive in either case, so both spellings are tried.
    final String rangeHeader = range == null ? requestHeaders.get("range") : range;
    // Non-audio types, or audio without Range, fall through to the full 200 response.
    if (type.startsWith("audio/") && rangeHeader != null) {
      final Matcher match = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(rangeHeader);
      // A single open or closed range is supported. Capping each number at 18 digits keeps
      // Long.parseLong from overflowing; malformed headers get the full response.
      if (match.matches() && match.group(1).length() < 19 && match.group(2).length() < 19) {
        start = Long.parseLong(match.group(1));
        // An open end means to the last byte, and larger ends are clamped. With 1000 bytes,
        // "bytes=100-" and "bytes=100-5000" both give 100-999.
        end = match.group(2).isEmpty() ? available - 1
            : Math.min(available - 1, Long.parseLong(match.group(2)));
        if (start >= available || start > end) {
          source.close();
          headers.put("Content-Range", "bytes */" + available);
          return new WebResourceResponse(type, null, 416, "Range Not Satisfiable", headers,
              new ByteArrayInputStream(new byte[0]));
        }
        // skip may move fewer bytes than asked, so it loops; a non-positive step is treated as a
        // failed seek.
        long skipped = 0;
        while (skipped < start) {
          final long step = source.skip(start - skipped);
          if (step <= 0) {
            source.close();
            throw new IOException("Could not seek audio");
          }
          skipped += step;
        }
        // For 100-999 of 1000 this sends "bytes 100-999/1000" and a Content-Length of 900.
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + available);
        headers.put("Content-Length", Long.toString(end - start + 1));
        // BoundedStream stops after exactly the requested bytes, even though the asset continues.
        return new WebResourceResponse(type, null, 206, "Partial Content", headers,
            new BoundedStream(source, end - start + 1));
      }
    }
    // Text, font and other non-audio types, plus audio without a usable range, are sent whole.
    headers.put("Content-Length", Long.toString(available));
    // Audio and images get no charset; every other type, including fonts and octet-stream, is
    // labelled UTF-8.
    final String encoding = !type.startsWith("audio/") && !type.startsWith("image/") ? "UTF-8" : null;
    return new WebResourceResponse(type, encoding, 200, "OK", headers, source);
  }

  /**
   * Limits reads from the wrapped stream to a byte count, returning -1 once it is used up, while
   * close still reaches the wrapped stream.
   */
  private static final class BoundedStream extends FilterInputStream {
    /**
     * Bytes still allowed; it goes down only by what the wrapped stream actually returned.
     */
    private long remaining;

    BoundedStream(InputStream input, long length) {
      super(input);
      remaining = length;
    }

    /**
     * Decrements only on a real byte, so end of stream leaves the count unchanged.
     */
    @Override public int read() throws IOException {
      if (remaining <= 0) return -1;
      final int value = in.read();
      if (value >= 0) remaining--;
      return value;
    }

    /**
     * Each read asks for at most the remaining count, so a large buffer cannot overshoot the range
     * end.
     */
    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      if (remaining <= 0) return -1;
      // The cast is safe because the value is at most length, which is an int.
      final int count = in.read(buffer, offset, (int) Math.min(length, remaining));
      if (count > 0) remaining -= count;
      return count;
    }
  }

  /**
   * Fetches a ground image or music file from the same path and query on the website when it is
   * not bundled, and returns a 404 resource on any failure.
   */
  private WebResourceResponse remoteMedia(Uri uri) {
    HttpsURLConnection connection = null;
    try {
      // The leading slash of the encoded path is dropped because WEBSITE ends with one.
      connection = (HttpsURLConnection) new URL(WEBSITE + uri.getEncodedPath().substring(1)
          + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery())).openConnection();
      // Redirects are not followed, so a 3xx answer is a non-200 and becomes a 404.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("User-Agent", "CricketArenaCareer/2.60.0");
      // Failed paths disconnect before returning, because no stream will be handed on to close the
      // connection later.
      if (connection.getResponseCode() != 200) {
        connection.disconnect();
        return errorResource();
      }
      final String type = mime(uri.getPath());
      final String remoteType = connection.getContentType();
      // The server type must start with the type guessed from the extension. For .mp3,
      // "audio/mpeg" passes but "text/html" gets a 404.
      if (remoteType == null || !remoteType.toLowerCase(Locale.ROOT).startsWith(type)) {
        connection.disconnect();
        return errorResource();
      }
      final HttpsURLConnection active = connection;
      // The WebView closes the stream when done, and the override disconnects the connection at
      // that point.
      final InputStream source = new FilterInputStream(active.getInputStream()) {
        @Override public void close() throws IOException {
          try {
            super.close();
          } finally {
            active.disconnect();
          }
        }
      };
      // This form carries no status or headers, and no charset.
      return new WebResourceResponse(type, null, source);
    } catch (IOException error) {
      if (connection != null) connection.disconnect();
      return errorResource();
    }
  }

  /**
   * Maps a file extension, case-insensitively, to the content type used for responses and for the
   * remote type check; unknown extensions give octet-stream.
   */
  private static String mime(String path) {
    final String value = path.toLowerCase(Locale.ROOT);
    if (value.endsWith(".html")) return "text/html";
    if (value.endsWith(".js")) return "application/javascript";
    if (value.endsWith(".css")) return "text/css";
    if (value.endsWith(".json")) return "application/json";
    if (value.endsWith(".svg")) return "image/svg+xml";
    if (value.endsWith(".webp")) return "image/webp";
    if (value.endsWith(".png")) return "image/png";
    if (value.endsWith(".jpg") || value.endsWith(".jpeg")) return "image/jpeg";
    if (value.endsWith(".mp3")) return "audio/mpeg";
    if (value.endsWith(".ogg")) return "audio/ogg";
    if (value.endsWith(".wav")) return "audio/wav";
    if (value.endsWith(".woff2")) return "font/woff2";
    if (value.endsWith(".woff")) return "font/woff";
    return "application/octet-stream";
  }

  /**
   * A fresh plain-text 404 for each call, since each response owns its own stream.
   */
  private static WebResourceResponse errorResource() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", new HashMap<>(),
        new ByteArrayInputStream("Resource unavailable".getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Methods page scripts can call on the global CANative. WebView runs them on its own background
   * thread, not the UI thread, which is why shared fields are volatile or synchronized and UI work
   * is posted.
   */
  public final class NativeBridge {
    /**
     * Gives ids from 1 up to Integer.MAX_VALUE, then wraps back to 1, so ids are always positive
     * as request requires.
     */
    @JavascriptInterface public synchronized int nextRequestId() {
      if (nextId == Integer.MAX_VALUE) nextId = 0;
      return ++nextId;
    }

    private int nextId;

    @JavascriptInterface public String website() {
      return WEBSITE;
    }

    @JavascriptInterface public boolean startupChecked() {
      return playAllowed;
    }

    @JavascriptInterface public boolean isFullscreen() {
      return fullscreen;
    }

    /**
     * Stores the flag at once for isFullscreen, then applies it on the UI thread unless the
     * activity is gone.
     */
    @JavascriptInterface public void setFullscreen(boolean enabled) {
      fullscreen = enabled;
      runOnUiThread(() -> {
        if (alive) applyFullscreen();
      });
    }

    /**
     * Removing first means a late finish cannot respond. job.cancel then disconnects any open
     * connection, so the blocked worker fails and stays silent.
     */
    @JavascriptInterface public void cancel(int id) {
      final RequestJob job = requests.remove(id);
      if (job != null) job.cancel();
    }

    /**
     * Checks a page API call and queues it. Every refusal is answered through respond with status
     * 0 and an error message rather than thrown back to the page.
     */
    @JavascriptInterface public void request(int id, String path, String method, String headersJson,
        String body) {
      // Captured before any check so even refusals reach only the document that asked.
      final long epoch = documentEpoch;
      if (!playAllowed) {
        respond(id, 0, "{}", "", "A successful update check is required before playing.", epoch);
        return;
      }
      try {
        // The path must be relative with no authority or fragment, and its raw path must be in
        // API_PATHS. "/records.php?x=1" passes, while "//host/records.php" or "records.php" are
        // refused.
        final URI url = new URI(path);
        if (id < 1 || url.isAbsolute() || url.getRawAuthority() != null || url.getFragment() != null
            || !API_PATHS.contains(url.getRawPath()) || path.length() > 4096
            || !("GET".equals(method) || "POST".equals(method))
            || body.length() > 262144 || headersJson.length() > 16384)
          throw new IllegalArgumentException("Request is not allowed");
        // The job carries this document's epoch so the worker's answer can be dropped after a
        // navigation.
        final RequestJob job = new RequestJob(epoch);
        // putIfAbsent refuses an id that is still in flight. The outer catch turns that into the
        // generic send error.
        if (requests.putIfAbsent(id, job) != null) throw new IllegalArgumentException("Duplicate request");
        try {
          network.execute(() -> performRequest(id, path, method, headersJson, body, job));
        } catch (RejectedExecutionException error) {
          // Two-argument remove deletes only this job, never another that reused the id.
          requests.remove(id, job);
          respond(id, 0, "{}", "", "Network is busy. Please try again.", epoch);
        }
      } catch (Exception error) {
        respond(id, 0, "{}", "", "The app could not send this request.", epoch);
      }
    }
  }

  /**
   * One in-flight API call: its document epoch, a cancel flag and its connection, which cancel can
   * disconnect from another thread.
   */
  private static final class RequestJob {
    final long epoch;
    /**
     * Written by bridge or UI threads and read by the worker, hence volatile.
     */
    volatile boolean cancelled;
    /**
     * Set by the worker once the connection is opened; null until then, so cancel may find nothing
     * to disconnect yet.
     */
    volatile HttpsURLConnection connection;

    RequestJob(long epoch) {
      this.epoch = epoch;
    }

    /**
     * Flag first, then disconnect; if the worker has not stored its connection yet, its next
     * cancelled check stops it.
     */
    void cancel() {
      cancelled = true;
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Runs one API call on a pool worker and reports status, selected headers and body through
   * respond, unless the job was cancelled or the activity destroyed.
   */
  private void performRequest(int id, String path, String method, String headersJson, String body,
      RequestJob job) {
    try {
      // Skips work for jobs cancelled while queued.
      if (job.cancelled || !alive) return;
      // Site origin without the trailing slash; the path already starts with one.
      final HttpsURLConnection connection = (HttpsURLConnection) new URL(
          WEBSITE.substring(0, WEBSITE.length() - 1) + path).openConnection();
      // Published before the second check so a cancel arriving in between is seen either here or
      // through disconnect.
      job.connection = connection;
      if (job.cancelled || !alive) return;
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("User-Agent", "CricketArenaCareer/2.60.0");
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setRequestProperty("Accept", "application/json");
      // Invalid header JSON throws and becomes the generic network error below.
      final JSONObject headers = new JSONObject(headersJson);
      for (Iterator<String> keys = headers.keys(); keys.hasNext();) {
        final String key = keys.next();
        final String value = headers.getString(key);
        // Keeps only allowlisted names, and values with no CR or LF, so no extra header lines can
        // be injected; other entries are dropped silently.
        if (API_HEADERS.contains(key.toLowerCase(Locale.ROOT)) && !value.contains("\r")
            && !value.contains("\n")) connection.setRequestProperty(key, value);
      }
      if ("POST".equals(method)) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        // The exact byte length of the UTF-8 body is sent, so a body of multi-byte characters is
        // counted correctly.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      final int status = connection.getResponseCode();
      // Statuses of 400 and above use the error stream, which may be null; that gives an empty
      // body, not a failure.
      final InputStream source = status >= 400 ? connection.getErrorStream()
          : connection.getInputStream();
      final String response = source == null ? "" : readBody(source);
      final JSONObject headerJson = new JSONObject();
      // Only these three response headers are passed to the page, and only when present.
      for (String name : new String[] {"Content-Type", "Retry-After", "X-Cricket-Arena-Build"}) {
        final String value = connection.getHeaderField(name);
        if (value != null) headerJson.put(name, value);
      }
      // The page sees real HTTP statuses, including 4xx and 5xx; status 0 is kept for native
      // failures.
      if (!job.cancelled && alive) respond(id, status, headerJson.toString(), response, null, job.epoch);
    } catch (Exception error) {
      if (!job.cancelled && alive)
        respond(id, 0, "{}", "", "Could not reach Cricket Arena. Check your internet "
            + "connection and the server upload.", job.epoch);
    } finally {
      // Always releases the connection, whether the call finished, failed or was cancelled.
      if (job.connection != null) job.connection.disconnect();
      // Two-argument remove avoids deleting a newer job that took the same id after a cancel.
      requests.remove(id, job);
    }
  }

  /**
   * Reads a stream fully as UTF-8 and always closes it, and fails once the total would pass
   * MAX_RESPONSE_BYTES.
   */
  private static String readBody(InputStream source) throws IOException {
    try (InputStream input = source;
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Checked before writing, so the buffer never grows past the cap.
        if (output.size() + read > MAX_RESPONSE_BYTES) throw new IOException("Response is too large");
        output.write(buffer, 0, read);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Builds a call to the page's CANativeResponse with every string JSON-quoted, then runs it on
   * the UI thread only if the activity is alive and the request's epoch is still current.
   */
  private void respond(int id, int status, String headers, String body, String error, long epoch) {
    final String script = "if(typeof CANativeResponse==='function')CANativeResponse(" + id + ","
        + status + "," + JSONObject.quote(headers) + "," + JSONObject.quote(body) + ","
        + (error == null ? "null" : JSONObject.quote(error)) + ");";
    runOnUiThread(() -> {
      // The epoch check drops answers meant for a document that has since been replaced.
      if (alive && epoch == documentEpoch && web != null) web.evaluateJavascript(script, null);
    });
  }

  /**
   * Navigation and resource policy for the WebView: it tracks document changes, routes links, and
   * serves every request from the local host.
   */
  private final class LocalClient extends WebViewClient {
    /**
     * A new document invalidates all in-flight calls. The epoch bump silences any answers already
     * posted, and cancel stops the rest.
     */
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      documentEpoch++;
      for (RequestJob job : requests.values()) job.cancel();
      requests.clear();
    }

    /**
     * Lets only the local index page load inside the WebView; every other navigation is consumed.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      final Uri uri = request.getUrl();
      if ("https".equals(uri.getScheme()) && LOCAL_HOST.equals(uri.getHost())
          && "/index.html".equals(uri.getPath())) return false;
      final String room = inviteRoom(uri);
      // Site links carrying an invite update the current page's hash. Other links open in a
      // browser only when the user tapped them in the main frame, and the rest are dropped.
      if (room != null) followInvite(room);
      else if (request.hasGesture() && request.isForMainFrame()) openBrowser(uri);
      return true;
    }

    /**
     * Answers every WebView request itself, so nothing is fetched directly from the network by the
     * page.
     */
    @Override public WebResourceResponse shouldInterceptRequest(WebView view,
        WebResourceRequest request) {
      final Uri uri = request.getUrl();
      // Any request off the local host, or any method other than GET, gets the 404 resource.
      if (!"https".equals(uri.getScheme()) || !LOCAL_HOST.equals(uri.getHost())
          || !"GET".equals(request.getMethod())) return errorResource();
      final String path = uri.getPath() == null ? "" : uri.getPath();
      // The main frame may only be the index page, so other local HTML cannot be opened as the top
      // document.
      if (request.isForMainFrame() && !"/index.html".equals(path)) return errorResource();
      // Ground images and mp3 tracks with restricted file names are tried from assets first; a
      // missing file is fetched from the website by remoteMedia.
      if (path.matches("/grounds/[a-zA-Z0-9_-]+\\.(?i:webp|png|jpe?g)")
          || path.matches("/music/[a-zA-Z0-9_. -]+\\.(?i:mp3)")) {
        final String asset = path.substring(1);
        try {
          return localResource(asset, request);
        } catch (IOException ignored) {
          return remoteMedia(uri);
        }
      }
      // Everything else must be the index page, a versioned asset folder, or one of the named
      // icon, page or playlist files; all other paths get a 404.
      if (!path.equals("/index.html") && !path.startsWith("/assets/v2.36.0/")
          && !path.startsWith("/assets/v2.38.0/") && !path.startsWith("/assets/v2.39.0/")
          && !path.startsWith("/assets/v2.40.1/") && !path.startsWith("/assets/v2.41.0/")
          && !path.startsWith("/assets/v2.42.0/") && !path.startsWith("/assets/v2.43.0/")
          && !path.startsWith("/assets/v2.44.0/") && !path.startsWith("/assets/v2.45.0/")
          && !path.startsWith("/assets/v2.46.0/") && !path.startsWith("/assets/v2.47.0/")
          && !path.startsWith("/assets/v2.48.0/") && !path.startsWith("/assets/v2.49.0/")
          && !path.startsWith("/assets/v2.50.0/") && !path.equals("/cricket-arena-icon.png")
          && !path.equals("/hall-of-fame.html") && !path.equals("/reset-password.html")
          && !path.startsWith("/assets/v2.59.0/")
          && !path.startsWith("/assets/v2.61.0/")
          && !path.startsWith("/assets/v2.62.0/")
          && !path.startsWith("/assets/v2.73.0/")
          && !path.startsWith("/assets/v2.74.0/")
          && !path.startsWith("/assets/v2.75.0/")
          && !path.startsWith("/assets/v2.76.0/")
          && !path.startsWith("/assets/v2.77.0/")
          && !path.startsWith("/assets/v2.78.0/")
          && !path.startsWith("/assets/v2.72.0/")
          && !path.startsWith("/assets/v2.71.0/")
          && !path.startsWith("/assets/v2.70.0/")
          && !path.startsWith("/assets/v2.69.0/")
          && !path.startsWith("/assets/v2.68.0/")
          && !path.startsWith("/assets/v2.67.0/")
          && !path.startsWith("/assets/v2.66.0/")
          && !path.startsWith("/assets/v2.65.0/")
          && !path.startsWith("/assets/v2.64.0/")
          && !path.startsWith("/assets/v2.63.0/")
          && !path.startsWith("/assets/v2.60.0/")
          && !path.startsWith("/assets/v2.58.0/") && !path.startsWith("/assets/v2.57.0/") && !path.startsWith("/assets/v2.56.0/")
          && !path.startsWith("/assets/v2.55.0/") && !path.startsWith("/assets/v2.54.0/") && !path.startsWith("/assets/v2.53.0/") && !path.startsWith("/assets/v2.52.0/")
          && !path.startsWith("/assets/v2.51.0/")
          && !path.equals("/favicon.ico")
          && !path.equals("/favicon-16x16.png") && !path.equals("/favicon-32x32.png")
          && !path.equals("/apple-touch-icon.png") && !path.equals("/music/playlist.json"))
        return errorResource();
      // Reject path traversal before the path reaches the asset manager.
      if (path.contains("..") || path.contains("\\") || path.contains("\0"))
        return errorResource();
      // The leading slash is dropped because asset paths are relative; a missing asset becomes a
      // 404.
      try {
        return localResource(path.substring(1), request);
      } catch (IOException error) {
        return errorResource();
      }
    }
  }

  /**
   * Before play is allowed, back closes the app. Afterwards the page may consume back first, and
   * only unhandled back asks for confirmation.
   */
  @Override public void onBackPressed() {
    if (!playAllowed) {
      finish();
      return;
    }
    // Page script that closes the top open dialog (unless its cancel event is prevented), closes
    // the mobile menu, or leaves a match through the menu button; it returns true when it handled
    // back.
    final String script = "(()=>{const d=[...document.querySelectorAll('dialog[open]')].pop();"
        + "if(d){if(d.dispatchEvent(new Event('cancel',{cancelable:true})))d.close();return true;}"
        + "const m=document.getElementById('ca-mobile-menu');if(m&&m.open){m.open=false;return true;}"
        + "const r=document.getElementById('ca-fullscreen');"
        + "if(r&&r.dataset.screen==='match'){document.getElementById('ca-menu').click();return true;}"
        + "return false;})()";
    // The callback gets the script result as JSON text, so only the literal "true" counts as
    // handled.
    web.evaluateJavascript(script, value -> {
      if (!"true".equals(value) && alive)
        new AlertDialog.Builder(this).setTitle("Close Cricket Arena?")
            .setMessage("Your saved account statistics remain on the server.")
            .setPositiveButton("Close", (dialog, button) -> finish())
            .setNegativeButton("Keep playing", null).show();
    });
  }

  /**
   * Pauses WebView timers and media while the activity is in the background.
   */
  @Override protected void onPause() {
    if (web != null) web.onPause();
    super.onPause();
  }

  /**
   * Resumes the WebView; every resume after the first re-runs the update check, hiding the game
   * until it passes again.
   */
  @Override protected void onResume() {
    super.onResume();
    if (web == null) return;
    web.onResume();
    if (resumedOnce) checkForUpdates();
    else {
      resumedOnce = true;
      applyFullscreen();
    }
  }

  /**
   * Regaining focus can bring back system bars, so immersive state is re-applied.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) applyFullscreen();
  }

  /**
   * Tears down in an order that keeps late callbacks inert: alive goes false, network work is
   * stopped, then the WebView is detached and destroyed.
   */
  @Override protected void onDestroy() {
    alive = false;
    // Read once into a local because the worker may clear the field at the same time.
    final HttpsURLConnection active = updateConnection;
    if (active != null) active.disconnect();
    for (RequestJob job : requests.values()) job.cancel();
    requests.clear();
    // Interrupts workers and rejects any further execute calls, which the callers already handle.
    network.shutdownNow();
    if (web != null) {
      // The bridge is removed before destroy so no page script can call it during teardown.
      web.removeJavascriptInterface("CANative");
      frame.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  /**
   * Writes the bar insets into four CSS variables on the root element, converted from device
   * pixels to CSS pixels, and fires resize only if one changed.
   */
  private void updateSafeArea(int left, int top, int right, int bottom) {
    if (web == null) return;
    try {
      final JSONObject values = new JSONObject();
      values.put("left", left);
      values.put("top", top);
      values.put("right", right);
      values.put("bottom", bottom);
      // At a device pixel ratio of 3, a 96 px top inset becomes "32px" for the top variable.
      web.evaluateJavascript("(()=>{const s=" + values.toString() + ";"
          + "const d=window.devicePixelRatio||1;const r=document.documentElement;"
          + "let changed=false;for(const k of ['left','top','right','bottom']){"
          + "const n='--ca-native-safe-'+k;const v=(s[k]/d)+'px';"
          + "if(r.style.getPropertyValue(n)!==v){r.style.setProperty(n,v);changed=true;}}"
          + "if(changed)window.dispatchEvent(new Event('resize'));})();", null);
    } catch (org.json.JSONException error) {
      // A JSON failure is turned into an unchecked error rather than being ignored.
      throw new IllegalStateException("Could not update the native safe area", error);
    }
  }

  /**
   * Shows or hides the system bars to match the page's fullscreen request, then re-runs inset
   * handling and tells the page.
   */
  private void applyFullscreen() {
    // Immersive needs both flags, so the update screen always keeps its system bars.
    final boolean immersive = fullscreen && playAllowed;
    final int flags = immersive
        ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
    // API 30 and up use the insets controller, where bars return briefly on a swipe; older
    // versions use the deprecated visibility flags.
    if (Build.VERSION.SDK_INT >= 30) {
      final WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (immersive) controller.hide(WindowInsets.Type.systemBars());
        else controller.show(WindowInsets.Type.systemBars());
      }
    } else getWindow().getDecorView().setSystemUiVisibility(flags);
    // Re-runs the inset listener so padding and the page safe area follow the new mode.
    if (frame != null) frame.requestApplyInsets();
    // Lets the page react to the mode change through a custom document event.
    if (web != null)
      web.evaluateJavascript("document.dispatchEvent(new Event('ca-native-fullscreenchange'));", null);
  }
}
