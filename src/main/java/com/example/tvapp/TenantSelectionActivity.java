/*
 * Lets a signed-in user pick which tenant (store) to work in on a TV screen, and then opens the
 * main screen. onCreate checks the token and userId passed in the launching Intent, then sets up
 * the views and calls loadTenants. loadTenants fetches the tenant list on an OkHttp background
 * thread and hands the parsed list back to the UI thread, which then renders one focusable row per
 * tenant. Choosing a row, or having exactly one tenant, saves the token and tenant to
 * SharedPreferences before MainActivity starts and this activity finishes.
 */
package com.example.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.Presenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class TenantSelectionActivity extends Activity {
    private static final String TAG = "TenantSelectionActivity";
    /**
     * Uses the JVM system property "tvapp.api" when it is set, and otherwise falls back to the
     * literal default; every request path is appended directly to this base.
     */
    private static final String API_BASE_URL = System.getProperty("tvapp.api", "http://203.0.113.10:8000"); // 替换为您的API地址
    
    private FrameLayout tenantListContainer;
    private ProgressBar loadingProgressBar;
    private TextView statusTextView;
    private LinearLayout tenantListLinear;
    
    private String token;
    private int userId;
    /**
     * Starts as an empty list so displayTenantList is safe to call before any load; it is only
     * replaced on the UI thread.
     */
    private List<Tenant> tenantList = new ArrayList<>();
    private OkHttpClient httpClient;
    
    private BackgroundManager backgroundManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_selection);
        
        // 获取传递的参数
        token = getIntent().getStringExtra("token");
        // getIntExtra returns 0 when the extra is missing, so a missing userId and an explicit 0
        // are both treated as invalid below.
        userId = getIntent().getIntExtra("userId", 0);
        
        // 如果token或userId无效，返回到初始页面
        if (token == null || token.isEmpty() || userId == 0) {
            Toast.makeText(this, "登录信息无效，请重新登录", Toast.LENGTH_LONG).show();
            finish(); // 关闭当前Activity
            // Returning here skips initViews and loadTenants, so no view is touched and no request
            // is sent for an activity that is already finishing.
            return;
        }
        
        initViews();
        setupBackground();
        loadTenants();
    }
    
    // 禁用返回按钮功能
    @Override
    public void onBackPressed() {
        // 什么都不做，禁用返回按钮
    }
    
    private void initViews() {
        // 获取租户列表容器
        tenantListLinear = findViewById(R.id.tenant_list_linear);
        
        // 获取其他UI元素
        loadingProgressBar = findViewById(R.id.loading_progress);
        // These lookups must run before loadTenants, because its callbacks update statusTextView
        // and loadingProgressBar without checking them for null.
        statusTextView = findViewById(R.id.status_text);
        
        // 初始状态
        statusTextView.setText("正在加载租户列表...");
        loadingProgressBar.setVisibility(View.VISIBLE);
    }
    
    private void setupBackground() {
    }
    
    private void loadTenants() {
        // 发送HTTP请求获取租户列表
        String url = API_BASE_URL + "/scanLogin/getUserTenants?userId=" + userId;
        
        // The userId is concatenated into the query string, and the token is sent as a Bearer
        // credential on this single GET request.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .get()
                .build();
        
        httpClient = new OkHttpClient();
        // enqueue runs the call off the main thread, so every view update in both callbacks is
        // wrapped in runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure such as no connection or a timeout ends here; the spinner is
                // hidden because onResponse will not run for this call.
                runOnUiThread(() -> {
                    Toast.makeText(TenantSelectionActivity.this, "加载租户列表失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    statusTextView.setText("加载失败，请重试");
                    loadingProgressBar.setVisibility(View.GONE);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success needs both an HTTP 2xx status and a JSON body whose "code" field equals
                // 200; any other status goes to the else branch further down.
                if (response.isSuccessful()) {
                    // try-with-resources closes the body on every path, including when parsing
                    // throws.
                    try (ResponseBody responseBody = response.body()) {
                        String responseData = responseBody.string();
                        JSONObject jsonObject = new JSONObject(responseData);
                        
                        if (jsonObject.getInt("code") == 200) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            List<Tenant> tenants = new ArrayList<>();
                            
                            // The whole list is parsed on the background thread first, so a single
                            // bad entry sends control to the catch and no partial list is shown.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject tenantJson = dataArray.getJSONObject(i);
                                Tenant tenant = new Tenant(tenantJson);
                                tenants.add(tenant);
                            }
                            
                            runOnUiThread(() -> {
                                // tenantList is assigned only on the UI thread, so the UI never
                                // sees a list that is still being filled.
                                tenantList = tenants;
                                displayTenantList();
                            });
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(TenantSelectionActivity.this, "获取租户列表失败", Toast.LENGTH_LONG).show();
                                statusTextView.setText("获取租户列表失败");
                                loadingProgressBar.setVisibility(View.GONE);
                            });
                        }
                    } catch (Exception e) {
                        // Catches JSON errors, failures from the Tenant constructor, and
                        // IOException from reading the body; the spinner is left to the shared
                        // call after the if/else.
                        runOnUiThread(() -> {
                            Toast.makeText(TenantSelectionActivity.this, "解析租户数据失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            statusTextView.setText("解析数据失败");
                        });
                    }
                } else {
                    // This branch never reads the body, so the response is closed here explicitly.
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(TenantSelectionActivity.this, "网络请求失败", Toast.LENGTH_LONG).show();
                        statusTextView.setText("网络请求失败");
                    });
                }
                
                // Runs after every branch of onResponse, which hides the spinner in the
                // parse-error and HTTP-error cases that do not hide it themselves.
                runOnUiThread(() -> loadingProgressBar.setVisibility(View.GONE));
            }
        });
    }
    
    private void displayTenantList() {
        // An empty list shows a message and leaves the list container untouched.
        if (tenantList.isEmpty()) {
            statusTextView.setText("您没有可用的租户");
            return;
        }
        
        // 清空状态文本
        statusTextView.setText("");
        
        // 使用简单布局显示租户列表
        showTenantListInSimpleLayout();
    }
    
    
    /**
     * Builds one TextView per tenant inside tenant_list_linear and then either navigates straight
     * away or gives the first row focus for D-pad navigation.
     */
    private void showTenantListInSimpleLayout() {
        // 使用简单的LinearLayout显示租户列表
        if (tenantListLinear == null) {
            // 列表容器不存在时显示错误
            statusTextView.setText("错误: 租户列表组件未初始化");
            // The container is null when the layout has no view with id tenant_list_linear; in
            // that case only the message is shown.
            return;
        }
        
        // 清空现有内容
        tenantListLinear.removeAllViews();
        
        // 添加租户项
        if (tenantList.size() == 0) {
            // This cannot be reached through displayTenantList, which already returns on an empty
            // list.
            statusTextView.setText("没有可用的租户");
            return;
        }
        for (Tenant tenant : tenantList) {
            // 创建租户显示项
            TextView tenantView = new TextView(this);
            
            // 获取店铺名称和地址
            String storeName = tenant.getStoreName() != null ?
                                tenant.getStoreName() : "未命名租户";
            // The fallback texts keep the spannable and the span range below valid when a tenant
            // has no name or address.
            String address = tenant.getAddress() != null ?
                              tenant.getAddress() : "地址不详";
            
            // 使用SpannableStringBuilder精确控制文本样式
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(storeName)
                    .append("\n")
                    .append(address);
            
            // 为店铺名称设置绝对尺寸字号
            int nameLength = storeName.length();
            // AbsoluteSizeSpan(64) is in pixels and covers only the name. For example, with
            // storeName "ABC" it spans [0, 3), so the newline and the address keep the 18sp size
            // set below.
            spannable.setSpan(new AbsoluteSizeSpan(64), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            
            tenantView.setText(spannable);
            tenantView.setPadding(40, 20, 40, 20);
            tenantView.setTextSize(18); // 主要文本大小
            tenantView.setBackgroundColor(ContextCompat.getColor(this, R.color.default_background));
            tenantView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            tenantView.setFocusable(true);
            tenantView.setGravity(Gravity.CENTER); // 设置文本居中对齐
            
            // 设置布局参数
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 10px top and bottom margins separate the rows, since each row fills the full
            // width.
            params.setMargins(0, 10, 0, 10);
            tenantView.setLayoutParams(params);
            tenantView.setSelected(false); // 初始状态不选中
            
            // 设置焦点变化监听器，以便点击选中效果更明显
            tenantView.setOnFocusChangeListener((v, hasFocus) -> {
                // On a TV, focus from the D-pad is the visible selection, so the row background
                // swaps between the selected and default colours; the text colour stays the same
                // in both states.
                if (hasFocus) {
                    // 获得焦点时，改变背景颜色
                    tenantView.setBackgroundColor(ContextCompat.getColor(this, R.color.selected_background));
                    tenantView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                } else {
                    // 失去焦点时，恢复默认样式
                    tenantView.setBackgroundColor(ContextCompat.getColor(this, R.color.default_background));
                    tenantView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                }
            });
            
            // 设置点击事件
            tenantView.setOnClickListener(v -> {
                // The lambda captures this iteration's tenant, so each row selects its own entry.
                selectTenantAndNavigate(tenant);
            });
            
            // 添加到容器
            tenantListLinear.addView(tenantView);
        }
        
        // 如果只有一个租户，自动选择并切换界面
        if (tenantList.size() == 1) {
            // With exactly one tenant the rows are built and then immediately left behind, because
            // selectTenantAndNavigate finishes the activity.
            selectTenantAndNavigate(tenantList.get(0));
        } else {
            // 如果有多个租户，设置第一个租户获得焦点
            if (tenantListLinear.getChildCount() > 0) {
                // Posting the request delays it until the newly added children are attached and
                // laid out, so requestFocus can take effect.
                tenantListLinear.post(() -> {
                    tenantListLinear.getChildAt(0).requestFocus();
                });
            }
        }
    }
    
    /**
     * A Leanback Presenter that renders a Tenant as a plain TextView showing the store name and
     * address on two lines.
     */
    private class TenantPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.default_background));
            view.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_primary));
            view.setPadding(40, 20, 40, 20);
            view.setTextSize(16);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Tenant tenant = (Tenant) item;
            TextView textView = (TextView) viewHolder.view;
            textView.setText(tenant.getStoreName() + "\n" + tenant.getAddress());
        }

        /**
         * The bound view holds only text, so there is nothing to release on unbind.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
    
    
    private void saveTokenAndTenant(String token, Tenant tenant) {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.putInt("selected_tenant_id", tenant.getId());
        editor.putString("selected_tenant_name", tenant.getStoreName());
        // apply() writes to disk asynchronously, but the in-memory values are visible to later
        // reads of "app_prefs" straight away.
        editor.apply();
    }
    
    /**
     * Saving comes before startActivity because the Intent carries no extras, so the selection is
     * passed on only through the preferences.
     */
    private void selectTenantAndNavigate(Tenant tenant) {
        saveTokenAndTenant(token, tenant);
        
        // 直接进入主界面
        Intent intent = new Intent(TenantSelectionActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from MainActivity does
        // not return here.
        finish();
    }
}
