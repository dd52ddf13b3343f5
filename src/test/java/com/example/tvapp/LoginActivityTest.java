/*
 * Covers LoginActivity's startup against MockBackend: the version check and its update dialog,
 * drawing the served QR code, polling the login status until success, fetching a new code when the
 * status data is null, and releasing connections after failed polls. Every answer is registered
 * before the activity is built, because requests begin during setup. Results are then awaited
 * through recorded requests or through the shadows of started activities and dialogs.
 */
package com.example.tvapp;

import static com.example.tvapp.MockBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private MockBackend backend;
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = new MockBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown(controller);
    }

    // 版本号取自 manifest，服务器版本更高且有说明时弹出不可取消的提示
    @Test
    public void showsManifestVersionAndUpdateNoteOfGreaterServerVersion() {
        // Server version 1.0.1 is greater than the manifest's 1.0.0 in its last component, and the
        // note is non-empty, so a dialog is expected.
        backend.data("/version/latest", "{\"version\":\"1.0.1\",\"note\":\"\u4fee\u590d\u95ee\u9898\"}");
        controller = Robolectric.buildActivity(LoginActivity.class).setup();

        TextView version = controller.get().findViewById(R.id.version_text);
        assertEquals("\u7248\u672c: 1.0.0", version.getText().toString());
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("\u7cfb\u7edf\u63d0\u793a", shadowOf(dialog).getTitle().toString());
        assertEquals("\u4fee\u590d\u95ee\u9898", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /**
     * scanId s1 is what every status poll must send as a query parameter, and qrCodeContent is the
     * text the drawn image must encode.
     */
    private static final String QR_CODE =
            "{\"qrCodeContent\":\"http://127.0.0.1/scan?id=s1\",\"scanId\":\"s1\",\"expireTime\":90}";

    // 显示服务器给的二维码，扫码确认后带 token 和 userId 进入门店选择并结束
    @Test
    public void drawsServedQrCodeAndOpensStoreSelectionOnSuccess() throws Exception {
        backend.data("/scanLogin/generateQRCode", QR_CODE)
                .data("/scanLogin/checkLoginStatus", "{\"status\":\"success\",\"token\":\"tok-1\",\"userId\":9}");
        controller = Robolectric.buildActivity(LoginActivity.class).setup();

        // Nothing is started until a status poll reports success, so waiting for the next intent
        // also waits for that poll.
        Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(TenantSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tok-1", next.getStringExtra("token"));
        assertEquals(9, next.getIntExtra("userId", 0));
        assertTrue(controller.get().isFinishing());
        // The last recorded request must be the status poll, carrying the scanId from the QR
        // response.
        assertEquals("/scanLogin/checkLoginStatus?scanId=s1",
                backend.requests.get(backend.requests.size() - 1).getPath());

        ImageView image = controller.get().findViewById(R.id.qr_code_image);
        // The drawn bitmap is read back as pixels and decoded with ZXing, so the image must encode
        // exactly the served content.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("http://127.0.0.1/scan?id=s1", new QRCodeReader().decode(binary).getText());
    }

    // 登录状态的 data 为 null（二维码过期）时重新获取二维码
    @Test
    public void fetchesNewQrCodeWhenStatusDataIsNull() {
        backend.data("/scanLogin/generateQRCode", QR_CODE)
                .data("/scanLogin/checkLoginStatus", "null");
        controller = Robolectric.buildActivity(LoginActivity.class).setup();

        // Two generateQRCode requests show that null status data led to a fresh code, and no
        // activity may be started meanwhile.
        waitFor(() -> backend.bodies("/scanLogin/generateQRCode").size() >= 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // 登录状态查询返回错误状态码时关闭响应：下一次查询复用同一连接
    @Test
    public void failedStatusPollReleasesItsConnection() {
        // Connection: close on the version and QR answers keeps those exchanges off the pooled
        // connection. The first status poll therefore opens a new connection, and its first
        // request has sequence number 0.
        backend.answers.put("/version/latest", new MockResponse().setResponseCode(404).addHeader("Connection", "close"));
        backend.answers.put("/scanLogin/generateQRCode", new MockResponse().addHeader("Connection", "close")
                .setBody("{\"code\":200,\"msg\":\"ok\",\"data\":" + QR_CODE + "}"));
        backend.answers.put("/scanLogin/checkLoginStatus", new MockResponse().setResponseCode(500).setBody("error"));
        controller = Robolectric.buildActivity(LoginActivity.class).setup();

        List<RecordedRequest> polls = waitFor(() -> {
            List<RecordedRequest> found = backend.requests.stream()
                    .filter(r -> r.getPath().startsWith("/scanLogin/checkLoginStatus")).collect(Collectors.toList());
            return found.size() >= 2 ? found : null;
        });
        // Sequence number 1 means the second poll reused the first poll's connection. A response
        // left open would hold that connection, and the second poll would then start at 0 on a new
        // one.
        assertEquals(1, polls.get(1).getSequenceNumber());
    }

    // 服务器版本相同或位数较少但数值相同时不弹提示
    @Test
    public void equalOrShorterServerVersionShowsNoDialog() {
        // "1.0" against manifest 1.0.0 expects missing trailing parts to count as zero, so neither
        // version raises a dialog.
        for (String version : new String[] {"1.0.0", "1.0"}) {
            backend.data("/version/latest", "{\"version\":\"" + version + "\",\"note\":\"\u4fee\u590d\"}");
            // Requests accumulate across iterations, so the count taken before starting lets the
            // wait detect this iteration's version request.
            int before = backend.bodies("/version/latest").size();
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
            waitFor(() -> backend.bodies("/version/latest").size() > before);
            MockBackend.settle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // Each activity is destroyed inside the loop, because tearDown only handles the
            // controller field, which stays null here.
            login.pause().stop().destroy();
        }
    }
}
