/*
 * Runs MainActivity under Robolectric on the test JVM and reads back what it shows. start builds
 * the activity and then hands control to await, which steps the main looper's queued tasks one by
 * one while polling a condition, so work that the app's background threads post back to the main
 * thread runs in order. screen, button and web all search the same list, collected depth-first
 * from the content root, so matches come parents first and children in index order. No state is
 * kept between calls: each helper reads the live view tree again.
 */
package com.seldelia.cricketarenacareer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import site.CricketArenaSite;

/**
 * The start command, not a test: starts the stand-in site, launches MainActivity the way a phone
 * does (the launcher intent, or a VIEW intent for -Dlink=URL), lets the update check finish and
 * prints what the screen then shows. The tests share its helpers.
 * Run: mvn -B -q test -Dtest=Launch [-Dlink=URL] [-Dsite.dir=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void launch() throws Exception {
    // The site is started before the activity so that the first update check has something to
    // reach, and the finally block stops it with no delay even when the launch fails.
    final HttpsServer site = CricketArenaSite.start();
    try {
      final String link = System.getProperty("link");
      // Without -Dlink the launcher intent is used; any given link is parsed as it stands, so even
      // an address the app ignores still arrives as a VIEW intent.
      final MainActivity activity = start(link == null ? launcher()
          : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
      // When the page view is shown, only the last URL it was told to load is printed; otherwise
      // the visible texts of the native screen are printed, one per line.
      System.out.println(web(activity).isShown() ? "Loaded: " + shadowOf(web(activity)).getLastLoadedUrl()
          : String.join("\n", screen(activity)));
    } finally {
      site.stop(0);
    }
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  /** Creates, starts and resumes the activity, and returns once its first update check ended. */
  static ActivityController<MainActivity> start(Intent intent) {
    // Robolectric's setup() runs create, start, postCreate, resume and visible in that order
    // before returning the controller.
    final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Returns once the "Checking for updates…" text is gone from the shown texts, that is once the
    // page or a result screen has replaced it; an activity that never shows that text returns at
    // once.
    await(() -> !screen(controller.get()).contains("Checking for updates…"));
    return controller;
  }

  /** Runs the main looper's tasks one at a time, as the app's threads post them, until done. */
  static void await(BooleanSupplier done) {
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // The 10-second limit uses the wall clock rather than the looper's clock, because the network
    // work runs on real threads that the looper does not control.
    final long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
      // Only one task runs per pass, so the condition is checked again between tasks; an empty
      // queue sleeps 5 ms to give background threads time to post their next task.
      if (!looper.isIdle()) looper.runOneTask();
      else try {
        Thread.sleep(5);
      } catch (InterruptedException error) {
        // An interruption becomes a test failure instead of being swallowed, so the wait cannot
        // silently end early.
        throw new AssertionError(error);
      }
    }
  }

  /**
   * Collects the views in pre-order into the given list and returns that same list; for example, a
   * layout holding a TextView and then a Button yields [layout, TextView, Button].
   */
  private static List<View> views(View view, List<View> found) {
    found.add(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  private static List<View> views(Activity activity) {
    return views(activity.findViewById(android.R.id.content), new ArrayList<>());
  }

  /** The texts that are shown, labels and buttons alike, from top to bottom. */
  static List<String> screen(Activity activity) {
    final List<String> texts = new ArrayList<>();
    for (View view : views(activity))
      if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
    return texts;
  }

  static TextView button(Activity activity, String label) {
    for (View view : views(activity))
      if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (TextView) view;
    throw new AssertionError("No " + label);
  }

  static WebView web(Activity activity) {
    // Returns the first WebView in tree order even when it is hidden, which lets tests assert that
    // the page is not shown.
    for (View view : views(activity)) if (view instanceof WebView) return (WebView) view;
    throw new AssertionError("No WebView");
  }
}
