/*
 * Runs a local engine process and shows its web interface in a WebView. onCreate sets up the
 * WebView with a splash page and a JavaScript bridge, takes a multicast lock, records any shared
 * text, then runs startEngine on a background thread. That thread writes device, app and network
 * details to device.json, launches the bundled native binary with a random token, polls until it
 * answers, and points the WebView at its loopback page. Shared text waits in pendingShare until a
 * loopback page has finished loading, and onDestroy stops the process and releases the lock.
 */
package com.elbevio.peekabode;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thin WebView shell for the local Peekabode engine. */
public class MainActivity extends Activity {

  /**
   * The engine listens on this port; the same value goes into the --port flag, the ping URL and
   * the page URL, so all three must agree.
   */
  private static final int PORT = 47913;
  private WebView web;
  /**
   * Set on the background thread in startEngine and read in onDestroy; it stays null if launching
   * fails.
   */
  private Process engine;
  /** Set in onDestroy, so an engine that starts after it is stopped at once. */
  private boolean destroyed;
  private WifiManager.MulticastLock lock;
  private String token;
  /**
   * Text from a share intent that has not yet been passed to the page; null means nothing is
   * waiting.
   */
  private String pendingShare;
  /**
   * True only while the last finished page came from the loopback engine, so the splash page never
   * receives shares.
   */
  private boolean loaded;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A random 130-bit number written in base 32, giving at most 26 characters; it is passed to
    // the engine and appended to the page URL.
    token = new BigInteger(130, new SecureRandom()).toString(32);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    web.addJavascriptInterface(new Bridge(), "PeekabodeAndroid");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        if ("127.0.0.1".equals(u.getHost())) return false;
        // Returning true even when no activity can handle the URL means the WebView never loads
        // the outside page itself.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {}
        return true;
      }
      @Override
      public void onPageFinished(WebView v, String url) {
        // Finishing a splash page loaded with loadData sets this back to false, so shares are held
        // until the engine page appears.
        loaded = url.startsWith("http://127.0.0.1");
        deliverShare();
      }
    });
    web.loadData(splash("Starting Peekabode…"), "text/html", "utf-8");
    setContentView(web);

    // Hold a multicast lock for local network discovery.
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      lock = wm.createMulticastLock("peekabode-discovery");
      // Without reference counting, the single release in onDestroy is enough to free the lock
      // however many times it was acquired.
      lock.setReferenceCounted(false);
      lock.acquire();
    } catch (Exception ignored) {}

    // A share that launched the activity is only stored here; it is delivered once the engine page
    // finishes loading.
    handleShare(getIntent());
    new Thread(this::startEngine).start();
  }

  /**
   * msg is inserted into the markup as it is, without escaping.
   */
  private String splash(String msg) {
    return "<html><body style='font-family:sans-serif;background:#fbf8f2;color:#14202b;"
        + "display:grid;place-items:center;height:95vh'><div style='text-align:center'>"
        + "<h1 style='color:#0d7f78'>Peekabode</h1><p>" + msg + "</p></div></body></html>";
  }

  private void startEngine() {
    try {
      File dev = new File(getFilesDir(), "device.json");
      List<String> cmd = new ArrayList<>();
      cmd.add(getApplicationInfo().nativeLibraryDir + "/libpeekabode.so");
      cmd.add("--serve");
      cmd.add("--port"); cmd.add(String.valueOf(PORT));
      cmd.add("--token"); cmd.add(token);
      // Collect device details and hand them to the engine through device.json.
      JSONObject info = deviceInfo();
      // The file is written before the process starts, so the engine can read it as soon as it
      // receives the --android-info path.
      try (FileOutputStream f = new FileOutputStream(dev)) { f.write(info.toString().getBytes(StandardCharsets.UTF_8)); }
      cmd.add("--android-info"); cmd.add(dev.getAbsolutePath());
      String gw = info.optString("gateway", "");
      // These keys are absent when deviceInfo found no network link, and optString then returns an
      // empty string, so the flags are left out.
      if (!gw.isEmpty()) { cmd.add("--gateway"); cmd.add(gw); }
      String dns = info.optString("dns", "");
      if (!dns.isEmpty()) { cmd.add("--dns"); cmd.add(dns); }

      ProcessBuilder pb = new ProcessBuilder(cmd);
      File data = new File(getFilesDir(), "data");
      data.mkdirs();
      pb.environment().put("PEEKABODE_HOME", data.getAbsolutePath());
      pb.environment().put("HOME", data.getAbsolutePath());
      pb.environment().put("TZ", TimeZone.getDefault().getID());
      // Merging stderr into stdout means one drain thread can empty both streams, which keeps the
      // engine from blocking on a full pipe.
      pb.redirectErrorStream(true);
      synchronized (this) { engine = pb.start(); if (destroyed) engine.destroy(); }
      new Thread(() -> { try (BufferedReader r = new BufferedReader(new InputStreamReader(engine.getInputStream()))) {
        while (r.readLine() != null) { /* drain */ } } catch (Exception ignored) {} }).start();

      // The loop makes at most 60 tries, each with a 200 ms sleep plus up to 300 ms to connect and
      // 300 ms to read. The page URL is loaded even if no ping ever succeeds.
      for (int i = 0; i < 60; i++) {
        if (ping()) break;
        Thread.sleep(200);
      }
      runOnUiThread(() -> web.loadUrl("http://127.0.0.1:" + PORT + "/?t=" + token));
    } catch (Exception e) {
      // Any failure in building the command, writing the file or starting the process replaces the
      // WebView content with the exception message.
      runOnUiThread(() -> web.loadData(splash("Couldn't start: " + e.getMessage()), "text/html", "utf-8"));
    }
  }

  private boolean ping() {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api/ping").openConnection();
      c.setConnectTimeout(300); c.setReadTimeout(300);
      // Only an HTTP 200 counts as ready; a refused connection or a timeout makes the call return
      // false.
      return c.getResponseCode() == HttpURLConnection.HTTP_OK;
    } catch (Exception e) { return false; }
  }

  private JSONObject deviceInfo() throws Exception {
    JSONObject o = new JSONObject();
    o.put("model", Build.MODEL);
    String name = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
    o.put("deviceName", name == null ? "" : name);
    TimeZone tz = TimeZone.getDefault();
    o.put("timeZone", tz.getID());
    // The offset is in milliseconds, so -18000000 becomes -300 minutes.
    o.put("tzOffsetMin", tz.getOffset(System.currentTimeMillis()) / 60000);
    o.put("tzAbbr", tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US));
    o.put("manufacturer", Build.MANUFACTURER);
    o.put("release", Build.VERSION.RELEASE);
    o.put("sdk", Build.VERSION.SDK_INT);
    o.put("patch", Build.VERSION.SECURITY_PATCH);
    o.put("uptimeMs", SystemClock.elapsedRealtime());
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    o.put("secure", km != null && km.isDeviceSecure());
    o.put("adb", Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1);
    o.put("devOptions", Settings.Global.getInt(getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1);
    String acc = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    o.put("accessibility", acc == null ? "" : acc);
    UiModeManager um = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
    o.put("tv", um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    StatFs sf = new StatFs(getFilesDir().getAbsolutePath());
    // The result is a fractional megabyte count, for example 524288000 bytes gives 500.0.
    o.put("storageFreeMb", sf.getAvailableBytes() / 1048576.0);

    PackageManager pm = getPackageManager();
    JSONArray apps = new JSONArray();
    for (ApplicationInfo a : pm.getInstalledApplications(0)) {
      JSONObject app = new JSONObject();
      app.put("pkg", a.packageName);
      app.put("label", String.valueOf(pm.getApplicationLabel(a)));
      app.put("system", (a.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
      String inst = "";
      try {
        // On API 30 and above the install source API is used; if either lookup throws, the
        // installer is recorded as an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) inst = pm.getInstallSourceInfo(a.packageName).getInstallingPackageName();
        else inst = pm.getInstallerPackageName(a.packageName);
      } catch (Exception ignored) {}
      app.put("installer", inst == null ? "" : inst);
      apps.put(app);
    }
    o.put("apps", apps);

    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    Network net = cm.getActiveNetwork();
    LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
    if (lp != null) {
      StringBuilder dns = new StringBuilder();
      for (InetAddress d : lp.getDnsServers()) {
        // Only IPv4 servers are kept, joined by commas with no spaces.
        if (d instanceof Inet4Address) { if (dns.length() > 0) dns.append(','); dns.append(d.getHostAddress()); }
      }
      o.put("dns", dns.toString());
      for (RouteInfo r : lp.getRoutes()) {
        // Only the first default route with an IPv4 gateway is recorded.
        if (r.isDefaultRoute() && r.getGateway() instanceof Inet4Address) {
          o.put("gateway", r.getGateway().getHostAddress());
          break;
        }
      }
    }
    try {
      WifiInfo w = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
      // A network id of -1 is treated as not connected to Wi-Fi, so the wifi key is left out.
      if (w != null && w.getNetworkId() != -1) {
        JSONObject wi = new JSONObject();
        wi.put("available", true);
        String ssid = w.getSSID();
        // SSIDs containing "unknown" are stored as an empty string; otherwise the surrounding
        // quotes are removed.
        wi.put("ssid", ssid != null && !ssid.contains("unknown") ? ssid.replace("\"", "") : "");
        wi.put("signalDbm", w.getRssi());
        int mhz = w.getFrequency();
        wi.put("band", mhz >= 5925 ? "6 GHz" : mhz >= 4900 ? "5 GHz" : "2.4 GHz");
        // The channel is derived from the centre frequency. For example, 2437 MHz gives
        // (2437-2407)/5 = 6, 5180 MHz gives (5180-5000)/5 = 36, and 5955 MHz gives (5955-5950)/5 =
        // 1.
        int ch = mhz >= 5925 ? (mhz - 5950) / 5 : mhz >= 4900 ? (mhz - 5000) / 5 : (mhz - 2407) / 5;
        wi.put("channel", String.valueOf(ch));
        wi.put("rateMbps", w.getLinkSpeed());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          int sec = w.getCurrentSecurityType();
          // Any value not listed, including SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT, is labelled
          // "WPA2/WPA3"; before API 31 the security key is left out.
          wi.put("security", sec == WifiInfo.SECURITY_TYPE_OPEN ? "Open" : sec == WifiInfo.SECURITY_TYPE_WEP ? "WEP"
              : sec == WifiInfo.SECURITY_TYPE_PSK ? "WPA2 Personal" : sec == WifiInfo.SECURITY_TYPE_EAP ? "WPA2 Enterprise"
              : sec == WifiInfo.SECURITY_TYPE_SAE ? "WPA3 Personal" : sec == WifiInfo.SECURITY_TYPE_OWE ? "Open (OWE)"
              : "WPA2/WPA3");
        }
        o.put("wifi", wi);
      }
    } catch (Exception ignored) {}
    return o;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleShare(intent);
    // If the engine page is already showing, the new share goes out at once; otherwise it waits
    // for onPageFinished.
    deliverShare();
  }

  private void handleShare(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    if (!"text/plain".equals(intent.getType())) return;
    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    // The subject comes first, then a newline, then the text, so subject "Hi" with text "x" gives
    // "Hi\nx". If both are missing, the result is an empty string rather than null, and it is
    // still delivered.
    pendingShare = (subject != null ? subject + "\n" : "") + (text == null ? "" : text);
  }

  private void deliverShare() {
    if (pendingShare == null || !loaded) return;
    String js = "window.PKB && PKB.share(" + JSONObject.quote(pendingShare) + ")";
    // Clearing the field before posting means each share is sent at most once. The window.PKB
    // guard makes the call a no-op on a page without PKB, and in that case the share is dropped.
    pendingShare = null;
    web.postDelayed(() -> web.evaluateJavascript(js, null), 800);
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView history first and only leaves the activity when there is no
    // earlier page.
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    synchronized (this) { destroyed = true; if (engine != null) engine.destroy(); }
    if (lock != null && lock.isHeld()) lock.release();
    super.onDestroy();
  }

  /** Android-only surface exposed to the page. */
  class Bridge {
    /**
     * Called from page script through the object registered as PeekabodeAndroid; any page name not
     * listed opens the general settings screen.
     */
    @JavascriptInterface
    public void openSettings(String page) {
      String action;
      switch (page) {
        case "apps": action = Settings.ACTION_APPLICATION_SETTINGS; break;
        case "security": action = Settings.ACTION_SECURITY_SETTINGS; break;
        case "developer": action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS; break;
        case "accessibility": action = Settings.ACTION_ACCESSIBILITY_SETTINGS; break;
        case "update": action = Settings.ACTION_DEVICE_INFO_SETTINGS; break;
        case "storage": action = Settings.ACTION_INTERNAL_STORAGE_SETTINGS; break;
        default: action = Settings.ACTION_SETTINGS;
      }
      // If the specific settings screen cannot be opened, the general settings screen is opened
      // instead; that second call is not guarded.
      try { startActivity(new Intent(action)); }
      catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
    }
  }
}
