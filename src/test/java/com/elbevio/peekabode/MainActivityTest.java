/*
 * Robolectric tests that drive MainActivity through the Launch helpers, either with the stub
 * engine in stubs/ or with a directory lacking it, where the activity still writes device.json and
 * then shows its failure page. Tests shape the device report by setting shadowed system services
 * before opening, since the report is gathered when the activity starts. They then act as the
 * WebView would, finishing pages and asking about links, and call the JavaScript bridge directly.
 * Each test stores its controller in a field so the @After method can close it and wait for any
 * engine process to exit.
 */
package com.elbevio.peekabode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Fits the engine URL pattern checked in startRunsEngineAndLoadsItsPage, so finishing this URL
   * counts as the engine page having loaded even when no engine runs.
   */
  private static final String PAGE = "http://127.0.0.1:47913/?t=abc";
  private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

  private final Application app = RuntimeEnvironment.getApplication();
  private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
  /**
   * Null when nothing is left for close() to destroy; report() sets it back to null after closing
   * its own activity.
   */
  private ActivityController<MainActivity> controller;
  private WebView web;

  @After
  public void close() throws Exception {
    // Launch.close waits up to 10 seconds for each child engine process to exit, so one test's
    // engine cannot outlive it into the next.
    if (controller != null) Launch.close(controller);
    // Undoes the Asia/Kolkata default set in reportDescribesDeviceAppsNetworkAndWifi, so later
    // tests in the same JVM see the normal zone.
    TimeZone.setDefault(null);
  }

  /** Opens the app with the engine in libDir and waits until it shows the engine page or the failed start. */
  private MainActivity open(Intent intent, String libDir) throws Exception {
    controller = Launch.open(intent, libDir);
    web = Launch.web(controller.get());
    Launch.idleUntil(() -> Launch.started(web));
    return controller.get();
  }

  /** Opens the app with no engine installed: it writes the device report, then fails to start. */
  private MainActivity openWithoutEngine(Intent intent) throws Exception {
    // target/ holds no libpeekabode.so, so starting the engine throws and the failure page
    // appears.
    return open(intent, new File("target").getAbsolutePath());
  }

  private String shown() {
    // Whatever was last passed to loadData: the splash or the failure message.
    return shadowOf(web).getLastLoadData().data;
  }

  /**
   * Reports the page as finished, then runs the main looper for a second so work the client posts,
   * such as a pending share, can evaluate its script.
   */
  private void finishPage(String url) {
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /**
   * Returns the client's decision for a main-frame GET made by a user gesture: true means the
   * WebView does not load the URL itself.
   */
  private boolean follow(String url) {
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  private MainActivity.Bridge bridge() {
    // The object the activity registered for page scripts under the name PeekabodeAndroid.
    return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("PeekabodeAndroid");
  }

  private JSONObject report() throws Exception {
    MainActivity a = openWithoutEngine(LAUNCHER);
    JSONObject o = new JSONObject(Files.readString(new File(a.getFilesDir(), "device.json").toPath()));
    Launch.close(controller);
    controller = null;
    return o;
  }

  /** Sets the DNS servers and the routes, each "prefix gateway", of the active network. */
  private void network(String dns, String... routes) throws Exception {
    LinkProperties lp = new LinkProperties();
    for (String d : dns.split(",")) lp.addDnsServer(InetAddress.getByName(d));
    for (String r : routes) {
      lp.addRoute(new RouteInfo(new IpPrefix(r.split(" ")[0]), InetAddress.getByName(r.split(" ")[1]), null, RouteInfo.RTN_UNICAST));
    }
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
  }

  /**
   * Network id 1 marks the wifi as connected. The returned info is the one the manager hands out,
   * so callers can still change it before opening.
   */
  private WifiInfo wifi(int mhz, String ssid, int security) {
    WifiInfo w = ShadowWifiInfo.newInstance();
    shadowOf(w).setNetworkId(1);
    shadowOf(w).setFrequency(mhz);
    shadowOf(w).setSSID(ssid);
    w.setCurrentSecurityType(security);
    shadowOf(wifiManager).setConnectionInfo(w);
    return w;
  }

  @Test
  public void openShowsSplashInConfiguredWebViewAndHoldsMulticastLock() throws Exception {
    // Opened without waiting, so the splash, WebView settings, bridge and single multicast lock
    // are checked before the engine page arrives.
    controller = Launch.open(LAUNCHER, Launch.STUBS);
    web = Launch.web(controller.get());
    assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
    assertFalse(web.getSettings().getAllowFileAccess());
    assertTrue(shown().contains("Starting Peekabode…"));
    assertTrue(bridge() != null);
    assertEquals(1, shadowOf(wifiManager).getActiveLockCount());
    // Waits out the start so the engine has settled before @After closes it.
    Launch.idleUntil(() -> Launch.started(web));
  }

  @Test
  public void startRunsEngineAndLoadsItsPage() throws Exception {
    // Set before opening because the report is read at start; the stub engine's page echoes the
    // model, gateway and DNS.
    network("192.0.2.53", "0.0.0.0/0 192.0.2.1");
    MainActivity a = open(LAUNCHER, Launch.STUBS);
    String url = shadowOf(web).getLastLoadedUrl();
    // The token is 1 to 26 characters drawn from 0-9 and a-v.
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:47913/\\?t=[0-9a-v]{1,26}"));
    String page = Launch.get(url);
    assertTrue(page, page.contains("\"model\":\"robolectric\"") && page.contains("Gateway: 192.0.2.1") && page.contains("DNS: 192.0.2.53"));
    assertTrue(new File(a.getFilesDir(), "data").isDirectory());
  }

  @Test
  public void failedStartShowsReason() throws Exception {
    openWithoutEngine(LAUNCHER);
    // The reason carries the exception text from trying to run libpeekabode.so in the given
    // directory.
    assertTrue(shown(), shown().contains("Couldn't start: Cannot run program \"" + new File("target", "libpeekabode.so").getAbsolutePath()));
  }

  @Test
  public void reportDescribesDeviceAppsNetworkAndWifi() throws Exception {
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    // 2000 blocks with 1280 free and available; at the shadow's 4096-byte blocks, 1280 × 4096 =
    // 5242880 bytes, the 5.0 MB expected below.
    ShadowStatFs.registerStats(app.getFilesDir(), 2000, 1280, 1280);
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/.B");
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    PackageInfo notes = new PackageInfo();
    notes.packageName = "org.example.notes";
    shadowOf(app.getPackageManager()).installPackage(notes);
    shadowOf(app.getPackageManager()).setInstallSourceInfo("org.example.notes", "org.example.store", "org.example.store");
    // One IPv6 and two IPv4 DNS servers; routes are a non-default IPv4 subnet, an IPv6 default,
    // then two IPv4 defaults.
    network("2001:db8::53,192.0.2.53,192.0.2.54",
        "192.0.2.0/24 192.0.2.9", "::/0 2001:db8::1", "0.0.0.0/0 192.0.2.1", "0.0.0.0/0 192.0.2.2");
    WifiInfo w = wifi(5180, "\"Home\"", WifiInfo.SECURITY_TYPE_PSK);
    shadowOf(w).setRssi(-61);
    shadowOf(w).setLinkSpeed(433);

    JSONObject o = report();
    // Asia/Kolkata is UTC+5:30, so the offset is 5 × 60 + 30 = 330 minutes.
    assertEquals("Asia/Kolkata 330", o.getString("timeZone") + " " + o.getInt("tzOffsetMin"));
    assertEquals(35, o.getInt("sdk"));
    assertTrue(o.getBoolean("secure") && o.getBoolean("adb") && o.getBoolean("devOptions") && o.getBoolean("tv"));
    assertEquals("a/.B", o.getString("accessibility"));
    assertEquals(5.0, o.getDouble("storageFreeMb"), 0);
    // With no label set, the package name stands in for the label; the installer comes from the
    // install source info.
    assertEquals("{\"pkg\":\"org.example.notes\",\"label\":\"org.example.notes\",\"system\":false,\"installer\":\"org.example.store\"}",
        o.getJSONArray("apps").getJSONObject(1).toString());
    assertEquals("192.0.2.53,192.0.2.54", o.getString("dns"));
    assertEquals("192.0.2.1", o.getString("gateway"));
    // Quotes around the SSID are stripped, 5180 MHz gives channel (5180 − 5000) / 5 = 36, and PSK
    // reads as WPA2 Personal.
    assertEquals("{\"available\":true,\"ssid\":\"Home\",\"signalDbm\":-61,\"band\":\"5 GHz\",\"channel\":\"36\",\"rateMbps\":433,"
        + "\"security\":\"WPA2 Personal\"}", o.getJSONObject("wifi").toString());
  }

  @Test
  public void wifiReportRules() throws Exception {
    wifi(2437, "<unknown ssid>", WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT);
    JSONObject w = report().getJSONObject("wifi");
    // 2437 MHz gives channel (2437 − 2407) / 5 = 6, and an unknown SSID is written as empty, hence
    // the two spaces.
    assertEquals("2.4 GHz 6  WPA2/WPA3", w.getString("band") + " " + w.getString("channel") + " " + w.getString("ssid") + " " + w.getString("security"));
    wifi(5955, "\"Cabin\"", WifiInfo.SECURITY_TYPE_OWE);
    w = report().getJSONObject("wifi");
    // 5955 MHz falls in the 6 GHz band as channel (5955 − 5950) / 5 = 1.
    assertEquals("6 GHz 1 Open (OWE)", w.getString("band") + " " + w.getString("channel") + " " + w.getString("security"));
    // Network id -1 means not connected, so the report has no wifi key.
    shadowOf(wifi(5180, "\"Home\"", 0)).setNetworkId(-1);
    assertFalse(report().has("wifi"));
  }

  @Test
  public void shareAtLaunchWaitsForEnginePageAndGoesOnce() throws Exception {
    openWithoutEngine(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Hi").putExtra(Intent.EXTRA_TEXT, "x"));
    // A finished page other than the engine's must not deliver the share.
    finishPage("about:blank");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    finishPage(PAGE);
    // Subject and text are joined by a newline and passed as a JSON string; the window.PKB check
    // skips the call when the page lacks that object.
    assertEquals("window.PKB && PKB.share(\"Hi\\nx\")", shadowOf(web).getLastEvaluatedJavascript());
    web.evaluateJavascript("later", null);
    // After an unrelated script, finishing the engine page again leaves "later" last, so the share
    // is sent only once.
    finishPage(PAGE);
    assertEquals("later", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void shareWhileRunningTakesPlainTextOnly() throws Exception {
    openWithoutEngine(LAUNCHER);
    finishPage(PAGE);
    // A share to the running activity arrives through onNewIntent; non-text types are ignored.
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "img"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("window.PKB && PKB.share(\"x\")", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void loopbackLinksStayAndOthersOpenElsewhereIfAnAppCan() throws Exception {
    MainActivity a = openWithoutEngine(LAUNCHER);
    // Loopback links stay in the WebView and start no activity.
    assertFalse(follow("http://127.0.0.1:47913/apps"));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(follow("https://example.org/a"));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " https://example.org/a", view.getAction() + " " + view.getDataString());
    // From here an intent starts only if some activity resolves it; with none, the link is still
    // kept out of the WebView but nothing opens.
    shadowOf(app).checkActivities(true);
    assertTrue(follow("https://example.org/a"));
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test
  public void settingsNamesOpenTheirScreens() throws Exception {
    MainActivity a = openWithoutEngine(LAUNCHER);
    String[][] screens = {{"apps", Settings.ACTION_APPLICATION_SETTINGS}, {"security", Settings.ACTION_SECURITY_SETTINGS},
        {"developer", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS}, {"accessibility", Settings.ACTION_ACCESSIBILITY_SETTINGS},
        {"update", Settings.ACTION_DEVICE_INFO_SETTINGS}, {"storage", Settings.ACTION_INTERNAL_STORAGE_SETTINGS}};
    for (String[] screen : screens) {
      // Each name maps to its own Settings action; with activity checks off, any intent starts.
      bridge().openSettings(screen[0]);
      assertEquals(screen[1], shadowOf(a).getNextStartedActivity().getAction());
    }
  }

  @Test
  public void settingsFallBackToGeneralScreen() throws Exception {
    MainActivity a = openWithoutEngine(LAUNCHER);
    // An unknown name opens the general settings screen.
    bridge().openSettings("wifi");
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "Settings";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
    // Now only ACTION_SETTINGS resolves, so "storage" falls back to the general screen instead of
    // failing.
    shadowOf(app).checkActivities(true);
    bridge().openSettings("storage");
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test
  public void backStepsThroughHistoryThenLeaves() throws Exception {
    MainActivity a = openWithoutEngine(LAUNCHER);
    shadowOf(web).pushEntryToHistory(PAGE);
    shadowOf(web).pushEntryToHistory("http://127.0.0.1:47913/apps");
    // With two history entries the first back press goes back one page and keeps the activity.
    a.onBackPressed();
    assertFalse(a.isFinishing());
    // With no earlier page left, back finishes the activity and goBack is not called again.
    a.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(a.isFinishing());
  }

  @Test
  public void closeStopsEngineAndReleasesLock() throws Exception {
    open(LAUNCHER, Launch.STUBS);
    // The engine is taken to be this JVM's only child process.
    ProcessHandle engine = ProcessHandle.current().children().findFirst().get();
    controller.destroy();
    controller = null;
    engine.onExit().get(10, TimeUnit.SECONDS);
    assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    // Closed while the report is still being gathered: the engine that starts afterwards is stopped too.
    CountDownLatch gathering = new CountDownLatch(1);
    shadowOf(wifiManager).setConnectionInfo(new WifiInfo() {
      // Holds the gathering thread inside the report until the latch is released, then reports
      // wifi as disconnected.
      @Override public int getNetworkId() { try { gathering.await(); } catch (InterruptedException ignored) {} return -1; }
    });
    File report = new File(app.getFilesDir(), "device.json");
    report.delete();
    // Destroyed while gathering is still blocked above.
    Launch.open(LAUNCHER, Launch.STUBS).destroy();
    gathering.countDown();
    // Once the report exists the engine start follows; the sleep leaves time for it, then every
    // child must exit, showing the late engine was stopped.
    Launch.idleUntil(report::exists);
    Thread.sleep(500);
    for (ProcessHandle p : ProcessHandle.current().children().toList()) p.onExit().get(10, TimeUnit.SECONDS);
  }
}
