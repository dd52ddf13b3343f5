/*
 * Signs the user in by QR code, then opens the tenant selection screen. A server request returns
 * scan data: its content is drawn as a QR bitmap with ZXing, and its scan id is polled every two
 * seconds until the server reports success with a token and user id. If the code expires, either
 * after 45 polls or when a response has no data, polling stops and a fresh code is requested,
 * which starts the cycle again. All requests share one OkHttpClient and run asynchronously. The UI
 * is changed only through runOnUiThread, while currentScanId, pollingTimer and pollingCount are
 * touched from callback, timer and UI threads. Separately, the installed version is compared with
 * the server's latest, and when the server's is newer a notice that cannot be dismissed by Back is
 * shown.
 */
package com.example.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.app.BackgroundManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    /**
     * Taken from the JVM system property tvapp.api if it is set, otherwise from the built-in
     * default. Endpoint paths that start with a slash are appended to it, so a trailing slash here
     * would produce double slashes.
     */
    private static final String API_BASE_URL = System.getProperty("tvapp.api", "http://203.0.113.10:8000");
    private static final int POLLING_INTERVAL = 2000; // 2秒轮询一次
    private static final int MAX_POLLING_COUNT = 45; // 最多轮询45次（约90秒）
    
    private ImageView qrCodeImageView;
    private TextView statusTextView;
    private ProgressBar loadingProgressBar;
    private FrameLayout qrCodeContainer;
    private Timer pollingTimer;
    /**
     * Written on an OkHttp callback thread when a new code arrives and read on the timer thread by
     * checkLoginStatus. It is replaced each time a code is refreshed.
     */
    private String currentScanId;
    private OkHttpClient httpClient;
    /**
     * Reset to 0 by startPollingLoginStatus and increased once per timer tick. It is compared with
     * MAX_POLLING_COUNT to detect expiry.
     */
    private int pollingCount = 0;
    private BackgroundManager backgroundManager;
    
    /**
     * initViews must run before any request is made because the callbacks write to statusTextView.
     * httpClient must also exist before setVersionNumber and generateQRCode send their requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        initViews();
        httpClient = new OkHttpClient.Builder().build();

        // 设置版本号
        setVersionNumber();

        // 显示加载页面
        statusTextView.setText("\u6b63\u5728\u52a0\u8f7d\u4e8c\u7ef4\u7801...");
        generateQRCode();
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling the timer here stops any further status requests once the activity is gone.
        super.onDestroy();
        stopPolling();
    }
    
    @Override
    public void onBackPressed() {
        // 禁止返回按钮
    }
    
    /**
     * Has to run after setContentView, or findViewById would return null. The status text set here
     * is replaced straight away by the loading text in onCreate.
     */
    private void initViews() {
        qrCodeImageView = findViewById(R.id.qr_code_image);
        statusTextView = findViewById(R.id.status_text);
        loadingProgressBar = findViewById(R.id.loading_progress);
        qrCodeContainer = findViewById(R.id.qr_code_container);
        
        // 设置初始显示状态
        statusTextView.setText("\u8bf7\u4f7f\u7528\u5fae\u4fe1\u626b\u63cf\u4e8c\u7ef4\u7801\u767b\u5f55");
        loadingProgressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * If the package lookup throws, or the layout has no version_text view, the server version
     * check is skipped. The label is only filled in when that view exists.
     */
    private void setVersionNumber() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            TextView versionTextView = findViewById(R.id.version_text);
            if (versionTextView != null) {
                String currentVersionText = "\u7248\u672c: " + versionName;
                versionTextView.setText(currentVersionText);

                // 获取服务器最新版本信息
                fetchServerVersion(versionTextView, currentVersionText);
            }
        } catch (Exception e) {
            Log.e(TAG, "\u83b7\u53d6\u7248\u672c\u53f7\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Expects JSON shaped as code 200 with a data object holding version and, optionally, note.
     * Every outcome (network failure, HTTP error, another code, a parse error) sets the label back
     * to currentVersionText, so the label never shows the server version. A dialog appears only
     * when the server version is newer and the note is non-empty.
     */
    private void fetchServerVersion(TextView versionTextView, String currentVersionText) {
        String url = API_BASE_URL + "/version/latest";

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "\u83b7\u53d6\u670d\u52a1\u5668\u7248\u672c\u5931\u8d25: " + e.getMessage());
                runOnUiThread(() -> {
                    versionTextView.setText(currentVersionText);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // try-with-resources closes the body on this path. The unsuccessful branch
                    // below closes the response itself because it never reads the body.
                    try (ResponseBody responseBody = response.body()) {
                        String responseData = responseBody.string();
                        JSONObject jsonResponse = new JSONObject(responseData);

                        if (jsonResponse.getInt("code") == 200) {
                            JSONObject versionData = jsonResponse.getJSONObject("data");
                            String serverVersion = versionData.getString("version");

                            runOnUiThread(() -> {
                                // 比较版本号
                                if (isServerVersionGreaterThanLocal(serverVersion, getCurrentVersion())) {
                                    if (versionData.has("note")) {
                                        String note = versionData.optString("note", "");
                                        if (!note.isEmpty()) {
                                            showUpdateDialog(note);
                                        }
                                    }
                                }
                                versionTextView.setText(currentVersionText);
                            });
                        } else {
                            runOnUiThread(() -> {
                                versionTextView.setText(currentVersionText);
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "\u89e3\u6790\u670d\u52a1\u5668\u7248\u672c\u6570\u636e\u5931\u8d25: " + e.getMessage());
                        runOnUiThread(() -> {
                            versionTextView.setText(currentVersionText);
                        });
                    }
                } else {
                    response.close();
                    runOnUiThread(() -> {
                        versionTextView.setText(currentVersionText);
                    });
                }
            }
        });
    }

    private String getCurrentVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "\u83b7\u53d6\u672c\u5730\u7248\u672c\u53f7\u5931\u8d25: " + e.getMessage());
            return "1.0.000";
        }
    }

    /**
     * Compares each dot-separated segment as an integer, and a missing segment counts as 0. For
     * example, "1.2.10" against "1.2.9" gives true because 10 > 9, and "1.2" against "1.2.0" gives
     * false because they are equal. A non-numeric segment such as "2-beta" throws
     * NumberFormatException, which is caught and returns false, so no dialog is shown.
     */
    private boolean isServerVersionGreaterThanLocal(String serverVersion, String localVersion) {
        try {
            String[] serverParts = serverVersion.split("\\.");
            String[] localParts = localVersion.split("\\.");

            for (int i = 0; i < Math.max(serverParts.length, localParts.length); i++) {
                int serverNum = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                int localNum = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;

                if (serverNum > localNum) {
                    return true;
                } else if (serverNum < localNum) {
                    return false;
                }
            }
            return false; // 版本号相同
        } catch (Exception e) {
            Log.e(TAG, "\u7248\u672c\u53f7\u6bd4\u8f83\u5931\u8d25: " + e.getMessage());
            return false;
        }
    }

    /**
     * When this is already called on the UI thread, runOnUiThread runs the block at once. Because
     * the dialog cannot be cancelled, the positive button is the only way to close it.
     */
    private void showUpdateDialog(String note) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("\u7cfb\u7edf\u63d0\u793a");
            builder.setMessage(note);
            builder.setPositiveButton("\u786e\u5b9a", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.setCancelable(false); // 不可取消
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }
    
    private void setupBackground() {
    }
    
    /**
     * Expects code 200 with a data object holding qrCodeContent, scanId and expireTime. If any of
     * these is missing, getString or getInt throws, the catch shows only a toast, and polling
     * never starts. The scan id is stored on the callback thread before the UI work is posted, so
     * it is already set when polling begins.
     */
    private void generateQRCode() {
        String url = API_BASE_URL + "/scanLogin/generateQRCode";
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this, "\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    statusTextView.setText("\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try (ResponseBody responseBody = response.body()) {
                        String responseData = responseBody.string();
                        JSONObject jsonResponse = new JSONObject(responseData);
                        
                        if (jsonResponse.getInt("code") == 200) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            String qrCodeContent = data.getString("qrCodeContent");
                            currentScanId = data.getString("scanId");
                            int expireTime = data.getInt("expireTime");
                            
                            runOnUiThread(() -> {
                                generateQRCodeImage(qrCodeContent);
                                statusTextView.setText("\u8bf7\u4f7f\u7528\u5fae\u4fe1\u626b\u63cf\u4e8c\u7ef4\u7801\u767b\u5f55");
                                // The response can arrive after onDestroy has already stopped
                                // polling. Without this check a new timer would keep polling for a
                                // dead activity.
                                if (!isDestroyed()) {
                                    startPollingLoginStatus();
                                }
                            });
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(LoginActivity.this, "\u83b7\u53d6\u4e8c\u7ef4\u7801\u5931\u8d25", Toast.LENGTH_LONG).show();
                                statusTextView.setText("\u83b7\u53d6\u4e8c\u7ef4\u7801\u5931\u8d25");
                            });
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this, "\u89e3\u6790\u6570\u636e\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                } else {
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25", Toast.LENGTH_LONG).show();
                    });
                }
            }
        });
    }
    
    /**
     * Called on the UI thread from the generateQRCode callback. The UTF-8 hint lets non-ASCII
     * content encode correctly. Only WriterException is caught, and on failure the spinner is
     * hidden and an error is shown instead of the image.
     */
    private void generateQRCodeImage(String content) {
        try {
            // 创建二维码图片
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // The returned matrix is at least 500 by 500, so the bitmap takes its size from the
            // matrix rather than from these constants. Each module is written pixel by pixel as
            // opaque black or white, which is 250,000 setPixel calls at 500 by 500.
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, 500, 500, hints);
            
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (bitMatrix.get(x, y)) {
                        bitmap.setPixel(x, y, 0xFF000000); // 黑色
                    } else {
                        bitmap.setPixel(x, y, 0xFFFFFFFF); // 白色
                    }
                }
            }
            
            qrCodeImageView.setImageBitmap(bitmap);
            // The spinner is hidden only once an image is in place.
            loadingProgressBar.setVisibility(View.GONE);
            
        } catch (WriterException e) {
            Log.e(TAG, "\u751f\u6210\u4e8c\u7ef4\u7801\u5931\u8d25: " + e.getMessage());
            runOnUiThread(() -> {
                Toast.makeText(LoginActivity.this, "\u751f\u6210\u4e8c\u7ef4\u7801\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_LONG).show();
                statusTextView.setText("\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                loadingProgressBar.setVisibility(View.GONE);
            });
        }
    }
    
    /**
     * Any earlier timer is cancelled first, so a refreshed code never leaves two timers polling.
     * The delay of 0 makes the first check happen at once.
     */
    private void startPollingLoginStatus() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
        
        pollingTimer = new Timer();
        pollingCount = 0;
        
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks fire at 0, 2, 4 s and so on, and each one increments the count before
                // checking. The tick at 90 s is the first to see 45 and expire, so 45 checks are
                // sent in total.
                if (pollingCount >= MAX_POLLING_COUNT) {
                    // This cancels the timer from its own thread, and the current run still
                    // finishes. The new code's response restarts polling with the count set back
                    // to 0.
                    stopPolling();
                    runOnUiThread(() -> {
                        statusTextView.setText("\u4e8c\u7ef4\u7801\u5df2\u8fc7\u671f\uff0c\u8bf7\u5237\u65b0");
                        generateQRCode(); // 自动刷新二维码
                    });
                    return;
                }
                
                pollingCount++;
                // The request is only enqueued, so ticks do not wait for replies. With a slow
                // server several status requests can be in flight at the same time, which is why
                // the success path checks isFinishing.
                checkLoginStatus();
            }
        }, 0, POLLING_INTERVAL);
    }
    
    /**
     * There are four outcomes. Code 200 with data whose status is "success" opens the next screen.
     * Code 200 with data and any other status keeps polling. Code 200 with no data is treated as
     * expiry and fetches a new code. Any other code, an HTTP error, a network failure or a parse
     * error is only logged, and polling continues.
     */
    private void checkLoginStatus() {
        if (currentScanId == null) return;
        
        String url = API_BASE_URL + "/scanLogin/checkLoginStatus?scanId=" + currentScanId;
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "\u68c0\u67e5\u767b\u5f55\u72b6\u6001\u5931\u8d25: " + e.getMessage());
                // 网络错误不停止轮询，继续尝试
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try (ResponseBody responseBody = response.body()) {
                        String responseData = responseBody.string();
                        JSONObject jsonResponse = new JSONObject(responseData);
                        
                        if (jsonResponse.getInt("code") == 200) {
                            JSONObject data = jsonResponse.optJSONObject("data");
                            
                            if (data != null) {
                                // A data object without status throws here, and the catch below
                                // only logs it, so polling continues.
                                String status = data.getString("status");
                                if ("success".equals(status)) {
                                    // 登录成功，处理响应数据
                                    String token = data.getString("token");
                                    int userId = data.getInt("userId");
                                    
                                    // Polling stops before the UI work is posted, so no further
                                    // ticks send requests once success has been seen.
                                    stopPolling();
                                    runOnUiThread(() -> {
                                        if (isFinishing()) {
                                            return; // 已有一次成功的回复打开了下一页
                                        }
                                        statusTextView.setText("\u767b\u5f55\u6210\u529f\uff0c\u6b63\u5728\u8df3\u8f6c...");
                                        // 跳转到租户选择页面
                                        Intent intent = new Intent(LoginActivity.this, TenantSelectionActivity.class);
                                        intent.putExtra("token", token);
                                        intent.putExtra("userId", userId);
                                        startActivity(intent);
                                        finish();
                                    });
                                }
                            } else {
                                // 没有数据表示二维码过期或其他情况
                                stopPolling();
                                runOnUiThread(() -> {
                                    statusTextView.setText("\u4e8c\u7ef4\u7801\u5df2\u8fc7\u671f\uff0c\u8bf7\u5237\u65b0");
                                    generateQRCode(); // 自动刷新二维码
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "\u89e3\u6790\u767b\u5f55\u72b6\u6001\u6570\u636e\u5931\u8d25: " + e.getMessage());
                    }
                } else {
                    response.close();
                }
            }
        });
    }
    
    /**
     * Setting the field to null makes repeated calls do nothing. It also means
     * startPollingLoginStatus only cancels a timer that is still live.
     */
    private void stopPolling() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
        }
    }
}
