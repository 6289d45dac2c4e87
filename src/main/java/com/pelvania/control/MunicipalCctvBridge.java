/*
 * Turns a camera description posted from the WebView into a playable stream address wrapped by
 * LocalHlsProxy, and posts the outcome back through MainActivity.sendMunicipalResult. issue builds
 * a FutureTask for a two-thread pool and records it in the pending map along with a 30-second
 * alarm. runIssue picks a per-centre routine from the payload's route. Those routines fetch pages
 * through request, which reads the worker's Pending from a ThreadLocal to bound its timeouts and
 * to expose the live connection. cancel, the alarm and close all go through cancelRequest, which
 * drops the map entry, interrupts the task and disconnects the connection.
 */
package com.pelvania.control;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Issues municipal CCTV stream addresses with native HTTP requests and wraps
 * them through the local HLS proxy.  Requests are only accepted from the
 * trusted app page and each one is cancelled after 30 seconds.
 */
public final class MunicipalCctvBridge {
  private final MainActivity activity;
  private final LocalHlsProxy proxy;
  /**
   * Sent on every request through commonHeaders.
   */
  private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/140 Mobile Safari/537.36";
  /**
   * Captures the second and third single-quoted arguments of each CctvOpenPop(...) call: group 1
   * is the camera name, which may be empty, and group 2 is its stream id; for CctvOpenPop('a',
   * 'North Gate', '17') they are North Gate and 17.
   */
  private static final Pattern JEJU_CAMERA = Pattern.compile("CctvOpenPop\\(\\s*'[^']+'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']+)'\\s*\\)");
  /**
   * Each worker task sets this to its own Pending while runIssue runs, so request and the Jeju
   * retry loop reach their deadline and connection without the slot being passed; calling request
   * on a thread where it is unset throws a NullPointerException.
   */
  private static final ThreadLocal<Pending> current = new ThreadLocal<>();
  /**
   * At most two issues run at once and later ones wait in the queue, which cancelRequest purges of
   * cancelled tasks.
   */
  private final ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(2);
  /**
   * Single thread that fires the 30-second timeout alarms.
   */
  private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
  /**
   * A later issue with the same id cancels and replaces the entry. The task's finally uses
   * remove(id, slot), so a finishing older task never drops a newer entry.
   */
  private final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();

  MunicipalCctvBridge(MainActivity activity, LocalHlsProxy proxy) {
    this.activity = activity; this.proxy = proxy;
  }

  /**
   * Page JavaScript calls this on a WebView background thread, so the work moves to the UI thread
   * for the page check and bookkeeping, and only the network part goes to the executor; nothing is
   * replied if the check fails or close has shut the executor down.
   */
  @JavascriptInterface
  public void issue(final String id, final String payloadJson) {
    activity.runOnUiThread(() -> {
      if (!activity.isTrustedAppPage() || executor.isShutdown()) return;
      final Pending slot = new Pending();
      slot.task = new FutureTask<>(() -> {
        current.set(slot);
        // remaining throws at once if the request was cancelled or ran out of time while queued;
        // that exception, like anything else from runIssue, is swallowed, since runIssue reports
        // its own errors.
        try { slot.remaining(); runIssue(id, payloadJson); }
        catch (Exception ignored) { }
        finally { current.remove(); pending.remove(id, slot); if (slot.alarm != null) slot.alarm.cancel(false); }
        return null;
      });
      // Silently cancels an earlier request with the same id before the new slot is stored.
      cancelRequest(id, false);
      // The entry must exist before the task starts, because runIssue replies only while its slot is
      // still the entry for its id.
      pending.put(id, slot);
      // The alarm sends the ISSUE_TIMEOUT reply, while Pending.deadline, set a moment earlier when
      // the slot was built, makes remaining fail at about the same time inside the worker.
      slot.alarm = deadlines.schedule(() -> cancelRequest(id, true), 30L, TimeUnit.SECONDS);
      executor.execute(slot.task);
    });
  }

  /**
   * Cancels without sending any reply.
   */
  @JavascriptInterface
  public void cancel(String id) { activity.runOnUiThread(() -> { if (activity.isTrustedAppPage()) cancelRequest(id, false); }); }

  /**
   * Removing the entry first means runIssue's slot check will suppress its own reply.
   */
  private void cancelRequest(String id, boolean timeout) {
    Pending slot = pending.remove(id);
    if (slot == null) return;
    slot.cancelled = true;
    if (slot.alarm != null) slot.alarm.cancel(false);
    // cancel(true) interrupts a running worker; a task still waiting is marked cancelled, and
    // purge then takes it out of the pool's queue.
    if (slot.task != null) slot.task.cancel(true);
    executor.purge();
    HttpURLConnection running = slot.connection;
    // Disconnecting breaks a worker blocked in connect or read, so it does not sit out its socket
    // timeout.
    if (running != null) running.disconnect();
    // Only the alarm path replies; explicit cancels, replacements and close stay silent.
    if (timeout) {
      JSONObject body = new JSONObject();
      try { body.put("ok", false); body.put("code", "ISSUE_TIMEOUT"); body.put("error", "교통센터 연결 시간 초과"); }
      catch (Exception ignored) { }
      activity.sendMunicipalResult(id, body);
    }
  }

  private void runIssue(String requestId, String payloadJson) {
    JSONObject out = new JSONObject(); JSONObject result;
    try {
      // A null payload acts as an empty object, which has no route and so ends in the
      // unsupported-centre error.
      JSONObject camera = new JSONObject(payloadJson == null ? "{}" : payloadJson);
      String route = camera.optString("route", "");
      // Jeju matches on two substrings and Gunsan on the exact name; Yongin and Geoje need the
      // exact name and a url accepted by their MunicipalVideoPolicy check, and since && binds
      // tighter than ||, each name is paired with its own check; an empty or malformed url throws
      // MalformedURLException, which becomes an error reply.
      if (route.contains("제주") && route.contains("교통정보센터")) result = issueJeju(camera);
      else if (route.equals("군산교통정보센터")) result = issueGunsan(camera);
      else if (route.equals("용인교통정보센터") && MunicipalVideoPolicy.isYongin(new URL(camera.optString("url", "")))
          || route.equals("거제교통정보센터") && MunicipalVideoPolicy.isGklink(new URL(camera.optString("url", "")))) {
        // This branch makes no native request and hands the given url straight to the proxy.
        String target = proxy.wrap(camera.getString("url"));
        result = result(camera, target, camera.optString("name"), camera.optDouble("lon", Double.NaN), camera.optDouble("lat", Double.NaN),
            "gklink-local-relay");
      } else throw new IllegalArgumentException("지원하지 않는 네이티브 교통센터: " + route);
      out.put("ok", true); out.put("result", result);
    } catch (Exception exception) {
      // Produces text such as "IllegalStateException: ..."; a null message shows as "null".
      try { out.put("ok", false); out.put("error", exception.getClass().getSimpleName() + ": " + exception.getMessage()); }
      catch (Exception ignored) { }
    }
    // Skips the reply when the request was cancelled, timed out or replaced meanwhile.
    if (pending.get(requestId) == current.get()) activity.sendMunicipalResult(requestId, out);
  }

  private JSONObject issueJeju(JSONObject camera) throws Exception {
    Exception last = null;
    // 최대 세 번 시도하며, 실패할 때마다 대기 시간을 늘린다.
    for (int attempt = 0; attempt < 3; attempt++) try {
      Map<String, String> h = commonHeaders(); h.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
      HttpResult page = request("https://www.jejuits.go.kr/jido/mainView.do?DEVICE_KIND=CCTV", "GET", h, null);
      requireSuccess(page, "제주 페이지");
      String cookie = page.cookie, wanted = normalize(camera.optString("name", "")), name = camera.optString("name", "");
      String id = ""; java.util.List<String[]> candidates = new java.util.ArrayList<>();
      Matcher match = JEJU_CAMERA.matcher(page.body);
      while (match.find()) {
        String candidate = match.group(1), candidateId = match.group(2);
        // An exact normalized name wins at once; otherwise loose matches are collected and used
        // only when there is exactly one, so two loose hits fall back to jejuStreamId.
        if (normalize(candidate).equals(wanted)) { name = candidate; id = candidateId; break; }
        if (normalizeLoose(candidate).equals(normalizeLoose(name))) candidates.add(new String[]{candidate, candidateId});
      }
      if (id.isEmpty() && candidates.size() == 1) { name = candidates.get(0)[0]; id = candidates.get(0)[1]; }
      if (id.isEmpty()) id = camera.optString("jejuStreamId", "");
      if (id.isEmpty()) throw new IllegalStateException("제주 카메라 번호를 찾지 못함: " + name);
      h = commonHeaders(); h.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      h.put("X-Requested-With", "XMLHttpRequest"); h.put("Origin", "https://www.jejuits.go.kr");
      h.put("Referer", "https://www.jejuits.go.kr/jido/mainView.do?DEVICE_KIND=CCTV"); h.put("Accept", "application/json, text/javascript, */*; q=0.01");
      // Forwards the session cookie from the page GET to the address request.
      if (!cookie.isEmpty()) h.put("Cookie", cookie);
      HttpResult stream = request("https://www.jejuits.go.kr/jido/streamUrl.do", "POST", h,
          "DEVICE_ID=" + URLEncoder.encode(id, StandardCharsets.UTF_8.name()));
      requireSuccess(stream, "제주 주소 발급");
      Object decoded = new JSONTokener(stream.body.trim()).nextValue();
      String sourceUrl = decoded instanceof String ? ((String)decoded).trim() : "";
      if (!sourceUrl.startsWith("http://") && !sourceUrl.startsWith("https://")) {
        throw new IllegalStateException("제주 주소 발급 거절: " + stream.body.substring(0, Math.min(120, stream.body.length())));
      }
      String target = proxy.wrap(sourceUrl);
      return result(camera, target, name, camera.optDouble("lon", Double.NaN), camera.optDouble("lat", Double.NaN),
          "jeju-native-proxy");
    } catch (Exception caught) {
      // remaining throws when the request is cancelled or past its deadline, which leaves the
      // retry loop at once with InterruptedIOException in place of the site error.
      last = caught; current.get().remaining();
      // Waits 500 ms after the first failure and 1000 ms after the second; the third failure goes
      // straight to the rethrow.
      if (attempt < 2) Thread.sleep(500L * (attempt + 1));
    }
    throw last == null ? new IllegalStateException("제주 주소 발급 실패") : last;
  }

  private JSONObject issueGunsan(JSONObject camera) throws Exception {
    Map<String, String> h = commonHeaders(); h.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    // The only use of this page fetch is to obtain the session cookie for the list request.
    HttpResult page = request("http://its.gunsan.go.kr/openMainView.do", "GET", h, null);
    requireSuccess(page, "군산 페이지");
    h = commonHeaders(); h.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    h.put("X-Requested-With", "XMLHttpRequest"); h.put("Origin", "http://its.gunsan.go.kr");
    h.put("Referer", "http://its.gunsan.go.kr/openMainView.do"); h.put("Accept", "application/json, text/javascript, */*; q=0.01");
    if (!page.cookie.isEmpty()) h.put("Cookie", page.cookie);
    HttpResult cameras = request("http://its.gunsan.go.kr/chart/selectCCTVList.do", "POST", h, "jsonData=%5B%5D");
    requireSuccess(cameras, "군산 목록");
    JSONArray rows = new JSONObject(cameras.body).optJSONArray("rows");
    if (rows == null || rows.length() == 0) throw new IllegalStateException("군산 CCTV 목록이 비어 있음");
    // bestGunsanRow returns null when no name or nearby coordinate matches, which becomes the
    // not-found error below.
    JSONObject best = bestGunsanRow(rows, camera);
    if (best == null) throw new IllegalStateException("군산 카메라를 찾지 못함: " + camera.optString("name", ""));
    String source = best.optString("hhls", "");
    if (!source.startsWith("http://") && !source.startsWith("https://")) throw new IllegalStateException("군산 영상 주소가 없음");
    // The name prefers the row's addr and the coordinates prefer the row's gpsX and gpsY, each
    // falling back to the payload.
    return result(camera, proxy.wrap(source), best.optString("addr", camera.optString("name", "")),
        best.optDouble("gpsX", camera.optDouble("lon", Double.NaN)),
        best.optDouble("gpsY", camera.optDouble("lat", Double.NaN)), "gunsan-native-proxy");
  }

  // 이름이 정확히 같은 행, 이름이 포함 관계인 첫 행, 가까운 좌표의 행 순으로 고른다.
  private static JSONObject bestGunsanRow(JSONArray rows, JSONObject camera) {
    // With an empty wanted name no name test can match, so only the coordinate rule can pick a
    // row.
    String wanted = normalizeLoose(camera.optString("name", ""));
    double wantedX = camera.optDouble("lon", Double.NaN), wantedY = camera.optDouble("lat", Double.NaN);
    JSONObject partial = null;
    JSONObject nearest = null; double distance = Double.POSITIVE_INFINITY;
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i); if (row == null) continue;
      // A row is labelled by addr, falling back to name.
      String actual = normalizeLoose(row.optString("addr", row.optString("name", "")));
      if (!wanted.isEmpty() && actual.equals(wanted)) return row;
      if (partial == null && !wanted.isEmpty() && !actual.isEmpty() && (actual.contains(wanted) || wanted.contains(actual))) partial = row;
      double rowX = row.optDouble("gpsX", Double.NaN), rowY = row.optDouble("gpsY", Double.NaN);
      if (!Double.isFinite(wantedX) || !Double.isFinite(wantedY) || !Double.isFinite(rowX) || !Double.isFinite(rowY)) continue;
      // Longitude and latitude differences are scaled by 88 and 111 before the hypotenuse; a
      // difference of 0.0005 in both gives about hypot(0.044, 0.0555) ≈ 0.071, which lies inside
      // the 0.08 cut-off below.
      double rowDistance = Math.hypot((rowX - wantedX) * 88.0, (rowY - wantedY) * 111.0);
      if (rowDistance < distance) { distance = rowDistance; nearest = row; }
    }
    if (partial != null) return partial;
    // If either side lacks finite coordinates, distance stays infinite and the result is null.
    return distance <= 0.08 ? nearest : null;
  }

  private static JSONObject result(JSONObject camera, String url, String name, double lon, double lat, String provider) throws Exception {
    JSONObject out = new JSONObject(); out.put("url", url); out.put("name", name); out.put("provider", provider);
    // Non-finite coordinates are left out of the result instead of being written as NaN.
    if (Double.isFinite(lon)) out.put("lon", lon); if (Double.isFinite(lat)) out.put("lat", lat);
    // Uses cctvId first, then id, then an empty string.
    out.put("cctvId", camera.optString("cctvId", camera.optString("id", ""))); return out;
  }

  /**
   * Returns a new map on every call because callers add their own headers; identity encoding keeps
   * the bytes that readAll decodes as plain UTF-8 text.
   */
  private static Map<String, String> commonHeaders() { Map<String, String> h = new HashMap<>(); h.put("User-Agent", USER_AGENT); h.put("Accept-Encoding", "identity"); h.put("Connection", "close"); return h; }

  private static final class Pending {
    /**
     * elapsedRealtime is monotonic, so changing the wall clock does not move the deadline.
     */
    final long deadline = SystemClock.elapsedRealtime() + 30000L;
    /**
     * connection and cancelled are volatile because cancelRequest reads and writes them from the
     * UI or alarm thread while the worker uses them.
     */
    ScheduledFuture<?> alarm; FutureTask<Void> task; volatile HttpURLConnection connection; volatile boolean cancelled;
    /**
     * Returns the milliseconds left, always at least 1 because zero or less throws; the int cast
     * cannot overflow since the value never exceeds 30000.
     */
    int remaining() throws InterruptedIOException { long left = deadline - SystemClock.elapsedRealtime();
      if (cancelled || Thread.currentThread().isInterrupted() || left <= 0) throw new InterruptedIOException("ISSUE_TIMEOUT_OR_CANCELLED");
      return (int)left;
    }
  }
  private static final class HttpResult { final int status; final String body, cookie; HttpResult(int status, String body, String cookie) { this.status = status; this.body = body; this.cookie = cookie; } }
  private static HttpResult request(String address, String method, Map<String, String> headers, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL(address).openConnection();
    // Publishing the connection before it connects lets cancelRequest disconnect it mid-request.
    Pending slot = current.get(); slot.remaining(); slot.connection = c;
    try {
      // Each call rechecks cancellation, and both timeouts are capped by the time left: with 12000
      // ms left both become 12000, and with 25000 left they are 15000 and 20000.
      slot.remaining(); c.setConnectTimeout(Math.min(15000, slot.remaining())); c.setReadTimeout(Math.min(20000, slot.remaining()));
      c.setInstanceFollowRedirects(true); c.setRequestMethod(method);
      for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
      if (body != null) { byte[] bytes = body.getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setFixedLengthStreamingMode(bytes.length); try (OutputStream out = c.getOutputStream()) { out.write(bytes); } }
      int status = c.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which may be null and then gives
      // an empty body.
      InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
      String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
      String cookie = collectCookies(c);
      c.disconnect();
      return new HttpResult(status, text, cookie);
    } finally { c.disconnect(); slot.connection = null; }
  }
  /**
   * Keeps only the name=value part of each Set-Cookie header: "A=1; Path=/" and "B=2; HttpOnly"
   * become "A=1; B=2".
   */
  private static String collectCookies(HttpURLConnection c) {
    java.util.List<String> values = new java.util.ArrayList<>(); Map<String, java.util.List<String>> headers = c.getHeaderFields();
    if (headers == null) return "";
    // The status line is stored under a null key, which is skipped.
    for (Map.Entry<String, java.util.List<String>> e : headers.entrySet()) if (e.getKey() != null && "set-cookie".equalsIgnoreCase(e.getKey()))
      for (String v : e.getValue()) { String part = v == null ? "" : v.split(";", 2)[0].trim(); if (!part.isEmpty()) values.add(part); }
    return String.join("; ", values);
  }
  private static byte[] readAll(InputStream in) throws Exception { try (InputStream source = in; java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
    // Reads until end of stream, skipping zero-length reads, and the try-with-resources closes the
    // given stream.
    byte[] buffer = new byte[16 * 1024]; int n; while ((n = source.read(buffer)) >= 0) if (n > 0) out.write(buffer, 0, n); return out.toByteArray(); } }
  /**
   * Accepts 200 to 399, so a 304 passes while a 404 throws "label HTTP 404".
   */
  private static void requireSuccess(HttpResult result, String label) { if (result.status < 200 || result.status >= 400) throw new IllegalStateException(label + " HTTP " + result.status); }
  /**
   * Applies NFKC, drops whitespace, brackets, middle dots, periods, hyphens and underscores, then
   * lowercases: "Main St. (North)" becomes "mainstnorth".
   */
  private static String normalize(String value) { if (value == null) return ""; return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKC).replaceAll("[\\s()\\[\\]{}·.\\-_]", "").toLowerCase(java.util.Locale.ROOT); }
  /**
   * Strips "cctv" after lowercasing, so "CCTV" in any case is removed as well.
   */
  private static String normalizeLoose(String value) { return normalize(value).replace("교통정보센터", "").replace("cctv", ""); }
  /**
   * Cancels every pending request without replies, then stops both executors; after that issue
   * returns early because the executor reports it is shut down.
   */
  void close() { for (String id : pending.keySet()) cancelRequest(id, false); deadlines.shutdownNow(); executor.shutdownNow(); }
}
