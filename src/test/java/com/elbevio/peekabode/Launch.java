package com.elbevio.peekabode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric stands in for the Android host. Run it with `mvn -q test -Dtest=Launch`,
 * and add -Dshare="some text" to start it as a share from another app. It puts the engine where
 * the installer would (nativeLibraryDir = stubs/), opens MainActivity, waits for the engine page,
 * tells the WebViewClient the page finished as the WebView would, and prints what the page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  static final String STUBS = new File("stubs").getAbsolutePath();

  /** Builds MainActivity from the intent with the engine binary looked up in libDir. */
  static ActivityController<MainActivity> open(Intent intent, String libDir) {
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir;
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView web(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** True once the WebView shows the engine page or the failed start. */
  static boolean started(WebView web) {
    return shadowOf(web).getLastLoadedUrl() != null || shadowOf(web).getLastLoadData().data.contains("Couldn't start");
  }

  /** Runs the main looper, where the engine thread posts its results, until the condition holds. */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Destroys the activity and waits until the engine process it started has exited. */
  static void close(ActivityController<MainActivity> c) throws Exception {
    List<ProcessHandle> engines = ProcessHandle.current().children().toList();
    c.destroy();
    for (ProcessHandle p : engines) p.onExit().get(10, TimeUnit.SECONDS);
  }

  static String get(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  @Test
  public void start() throws Exception {
    String share = System.getProperty("share");
    Intent intent = share == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
    ActivityController<MainActivity> c = open(intent, STUBS);
    WebView web = web(c.get());
    try {
      idleUntil(() -> started(web));
      String url = shadowOf(web).getLastLoadedUrl();
      if (url == null) {
        System.out.println(shadowOf(web).getLastLoadData().data);
        return;
      }
      shadowOf(web).getWebViewClient().onPageFinished(web, url);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      System.out.println(url + "\n" + get(url));
      String script = shadowOf(web).getLastEvaluatedJavascript();
      if (script != null) System.out.println("Ran in the page: " + script);
    } finally {
      close(c);
    }
  }
}
