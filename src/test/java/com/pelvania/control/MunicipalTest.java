/*
 * Drives the MCCTVMunicipal page bridge the way the page does and checks its replies and the local
 * HLS proxy it hands out. Each test starts a fresh activity, issues requests by id, and waits for
 * the matching mcctvMunicipalResult script that Harness records. Proxy URLs taken from those
 * replies are then fetched over real HTTP to check playlist rewriting, byte ranges, status codes
 * and the error report sent back to the page.
 */
package com.pelvania.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class MunicipalTest {
    private MainActivity activity;
    private MunicipalCctvBridge page;

    @Before
    public void start() {
        activity = Harness.start().get();
        // The object bound under the name the page uses, called directly instead of through
        // JavaScript.
        page = Harness.bound(activity, "MCCTVMunicipal");
    }

    /** Issues a stream as the page does and returns the reply sent to mcctvMunicipalResult. */
    private JSONObject issue(String id, String payload) throws Exception {
        page.issue(id, payload);
        String script = Harness.await("mcctvMunicipalResult(\"" + id + "\",");
        // The reply reads mcctvMunicipalResult("id",{...}), so skipping the id plus its closing
        // quote and comma leaves the JSON; for id j1 the substring starts right after j1",.
        // Harness.await returns the oldest matching script, so an id reused within a test finds
        // the first reply.
        return new JSONObject(script.substring(script.indexOf(id) + id.length() + 2, script.lastIndexOf(')')));
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A stalled proxy fails the test after 10 s instead of hanging it.
        connection.setReadTimeout(10000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void issuesJejuCamerasByNameLooseNameAndStreamId() throws Exception {
        // A name that differs from the camera's only by a space still matches, and the reply
        // carries the camera's own spelling and the cctvId passed in.
        JSONObject exact = issue("j1", "{\"route\":\"제주특별자치도교통정보센터\",\"name\":\"제주시청앞\",\"cctvId\":\"c1\"}").getJSONObject("result");
        assertEquals("제주시청 앞", exact.getString("name"));
        assertEquals("jeju-native-proxy", exact.getString("provider"));
        assertEquals("c1", exact.getString("cctvId"));
        assertTrue(exact.getString("url").startsWith("http://127.0.0.1:"));
        // Segment paths in the local playlist are URL-encoded, so the check looks for %2F rather
        // than slashes.
        assertTrue(read(open(exact.getString("url"), "GET")).contains("hls%2FJ01%2Fseg0.ts"));
        // The other Jeju route spelling is accepted as well, and a shorter name resolves to the
        // camera's full name.
        assertEquals("노형오거리 CCTV", issue("j2", "{\"route\":\"제주교통정보센터\",\"name\":\"노형오거리\"}").getJSONObject("result").getString("name"));
        // With no name match, jejuStreamId picks the stream; J99 has none, so the reply has ok
        // false and the refusal text.
        JSONObject byId = issue("j3", "{\"route\":\"제주교통정보센터\",\"name\":\"없는 카메라\",\"jejuStreamId\":\"J03\"}").getJSONObject("result");
        assertTrue(byId.getString("url").contains("hls%2FJ03%2Findex.m3u8"));
        JSONObject refused = issue("j4", "{\"route\":\"제주교통정보센터\",\"name\":\"없는 카메라\",\"jejuStreamId\":\"J99\"}");
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getString("error").contains("제주 주소 발급 거절"));
    }

    @Test
    public void issuesGunsanCamerasByExactPartialAndNearestName() throws Exception {
        // The reply for an exact Gunsan name also carries the camera's coordinates, checked to
        // within 1e-9.
        JSONObject exact = issue("g1", "{\"route\":\"군산교통정보센터\",\"name\":\"군산시청\"}").getJSONObject("result");
        assertEquals(126.7366, exact.getDouble("lon"), 1e-9);
        assertEquals("gunsan-native-proxy", exact.getString("provider"));
        assertTrue(exact.getString("url").contains("media%2FG100%2Findex.m3u8"));
        assertEquals("나운동 사거리", issue("g2", "{\"route\":\"군산교통정보센터\",\"name\":\"나운동\"}").getJSONObject("result").getString("name"));
        // A name matching no camera falls back to the nearest camera by lon/lat; moving the point
        // from lon 126.7203 to 126.7300 is enough to get the not-found error instead.
        assertEquals("수송동 교차로", issue("g3", "{\"route\":\"군산교통정보센터\",\"name\":\"월명로\",\"lon\":126.7203,\"lat\":35.9702}")
                .getJSONObject("result").getString("name"));
        JSONObject far = issue("g4", "{\"route\":\"군산교통정보센터\",\"name\":\"월명로\",\"lon\":126.7300,\"lat\":35.9700}");
        assertTrue(far.getString("error").contains("군산 카메라를 찾지 못함"));
    }

    @Test
    public void wrapsYonginAndGeojeUrlsAndRefusesOtherRoutesAndHosts() throws Exception {
        // A Yongin URL on the allowed host is wrapped in a local proxy URL, and the playlist read
        // through it lists seg2.ts.
        JSONObject yongin = issue("y1", "{\"route\":\"용인교통정보센터\",\"url\":\"https://its.yongin.go.kr/live/Y01/index.m3u8\",\"name\":\"용인시청\",\"lon\":127.1,\"lat\":37.2}");
        assertEquals("gklink-local-relay", yongin.getJSONObject("result").getString("provider"));
        assertTrue(read(open(yongin.getJSONObject("result").getString("url"), "GET")).contains("seg2.ts"));
        // Geoje accepts plain http on a gklink.co.kr subdomain.
        JSONObject geoje = issue("k1", "{\"route\":\"거제교통정보센터\",\"url\":\"http://cctv.gklink.co.kr/live/K01/index.m3u8\"}");
        assertTrue(read(open(geoje.getJSONObject("result").getString("url"), "GET")).contains("K01%2Fseg0.ts"));
        // A playlist named live.m3u8 instead of index.m3u8 still yields the same K01 segments
        // through the proxy.
        JSONObject moved = issue("k2", "{\"route\":\"거제교통정보센터\",\"url\":\"http://cctv.gklink.co.kr/live/K01/live.m3u8\"}");
        assertTrue(read(open(moved.getJSONObject("result").getString("url"), "GET")).contains("K01%2Fseg0.ts"));
        // Same route, but a host outside the Yongin policy is refused.
        assertFalse(issue("y2", "{\"route\":\"용인교통정보센터\",\"url\":\"https://www.example.com/live/Y01/index.m3u8\"}").getBoolean("ok"));
        JSONObject unsupported = issue("x1", "{\"route\":\"서울교통정보센터\"}");
        assertFalse(unsupported.getBoolean("ok"));
        assertTrue(unsupported.getString("error").contains("지원하지 않는 네이티브 교통센터"));
    }

    @Test
    public void dropsIssuesFromUntrustedPagesAndCancelsWithoutReply() throws Exception {
        page.issue("c1", "{\"route\":\"제주교통정보센터\",\"name\":\"제주시청 앞\"}");
        // Cancelling right after issuing must suppress the reply for c1.
        page.cancel("c1");
        // Once the WebView is on another origin, issues are dropped without any reply.
        Harness.webView(activity).loadUrl("https://www.example.com/");
        page.issue("u1", "{\"route\":\"서울교통정보센터\"}");
        // Gives any late reply time to arrive; await then polls for its full 15 s and must still
        // find no result script.
        Thread.sleep(1500);
        assertNull(Harness.await("mcctvMunicipalResult"));
    }

    @Test
    public void aRepeatedIdGetsTheNewerRequestsReply() throws Exception {
        page.issue("r1", "{\"route\":\"제주교통정보센터\",\"name\":\"없는 카메라\"}");
        Thread.sleep(500);
        // Because await returns the oldest script holding r1, this passes only if the first r1
        // request sent no reply to the page; the error text is the assertion message.
        JSONObject newer = issue("r1", "{\"route\":\"제주교통정보센터\",\"name\":\"없는 카메라\",\"jejuStreamId\":\"J99\"}");
        assertTrue(newer.getString("error"), newer.getString("error").contains("제주 주소 발급 거절"));
    }

    @Test
    public void proxyRewritesPlaylistsStreamsSegmentsAndRefusesOthers() throws Exception {
        String local = issue("p1", "{\"route\":\"제주교통정보센터\",\"name\":\"제주시청 앞\"}").getJSONObject("result").getString("url");
        // Base is everything before /hls/: the proxy's scheme, host and port.
        String base = local.substring(0, local.indexOf("/hls/"));
        String[] lines = read(open(local, "GET")).split("\n");
        String segment = null;
        // Every non-comment playlist line must point back to the proxy's segment endpoint; the
        // last one is kept for the range request.
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            assertTrue(line, line.startsWith(base + "/hls/segment?url="));
            segment = line;
        }
        HttpURLConnection ranged = open(segment, "GET");
        // bytes=0-9 asks for the first 10 bytes; the proxy answers 206 with exactly those bytes
        // and a Content-Range naming the 384-byte total.
        ranged.setRequestProperty("Range", "bytes=0-9");
        assertEquals(206, ranged.getResponseCode());
        assertEquals("J01/2 J01/", read(ranged));
        assertEquals("bytes 0-9/384", ranged.getHeaderField("Content-Range"));
        // A playlist URL on a host outside the allowed origins is refused with 403.
        assertEquals(403, open(base + "/hls/playlist.m3u8?url=https%3A%2F%2Fwww.example.com%2Fhls%2Fa.m3u8", "GET").getResponseCode());
        // Only GET serves content: POST gets 400 and an OPTIONS preflight gets 204.
        assertEquals(400, open(local, "POST").getResponseCode());
        assertEquals(204, open(local, "OPTIONS").getResponseCode());
        // An upstream 404 is passed on as 404 and also reported to the page.
        assertEquals(404, open(base + "/hls/playlist.m3u8?url=https%3A%2F%2Fmedia1.jejuits.go.kr%2Fhls%2FJ99%2Findex.m3u8", "GET").getResponseCode());
        // The report is a window.mcctvHlsProxyError call naming the manifest stage, an HTTP_ERROR
        // code and the upstream status.
        JSONObject error = Harness.argument("window.mcctvHlsProxyError");
        assertEquals("manifest", error.getString("stage"));
        assertEquals("HTTP_ERROR", error.getString("code"));
        assertEquals(404, error.getInt("httpStatus"));
        // A separate proxy instance: wrapping after close must still give a working URL, so close
        // does not block later use.
        LocalHlsProxy proxy = new LocalHlsProxy();
        proxy.wrap("https://media1.jejuits.go.kr/hls/J01/index.m3u8");
        proxy.close();
        assertTrue(read(open(proxy.wrap("https://media1.jejuits.go.kr/hls/J01/index.m3u8"), "GET")).contains("J01%2Fseg0.ts"));
    }

    @Test(expected = CertificateException.class)
    public void yonginTlsRefusesOtherOrigins() throws Exception {
        // Configuring Yongin TLS on a connection to another host must throw CertificateException.
        YonginTls.configure((HttpsURLConnection) new URL("https://www.jejuits.go.kr/").openConnection());
    }
}
