/*
 * Builds a store dashboard from two views: a left grid of arrived rooms coloured by status, and a
 * right list of the latest urge records. onCreateView first builds every view, then reads the
 * store id and token from the "app_prefs" SharedPreferences. It then fetches the rooms over HTTP,
 * fetches the latest urge records one second later, and opens a WebSocket for live messages.
 * Socket callbacks run off the main thread: they write the shared roomStatusMap and
 * processedUrgeDishIds, request fresh room lists, and post new urge records to the front of
 * currentUrgeDishList. Every view change is posted to the main thread, and both panels are redrawn
 * in full from that state each time. A timer pings the socket every 30 seconds while it is open,
 * and onDestroyView closes the socket.
 */
package com.example.tvapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Fragment holding all dashboard state; its helpers call getActivity() and getContext(), so they
 * expect the fragment to be attached when they run.
 */
public class CustomDashboardFragment extends Fragment {
    private static final String TAG = "CustomDashboardFragment";

    /**
     * Rebuilt in full by updateLeftPanelContent; its children are the title row, then either the
     * empty text or one horizontal row for each six room cards.
     */
    private LinearLayout leftPanel;
    /**
     * Rebuilt in full by updateRightPanelContent from currentUrgeDishList.
     */
    private LinearLayout rightPanel;
    private LinearLayout mainLayout;

    /**
     * Read once in onCreateView; -1 means no store was chosen, and the value goes into both the
     * REST query strings and the WebSocket path.
     */
    private Long storeId;

    /**
     * Assigned by connectWebSocket and read by the heartbeat timer thread; onDestroyView sets it
     * back to null so later heartbeat ticks send nothing.
     */
    private WebSocket webSocket;

    /**
     * One client serves both the REST calls and the WebSocket; it is created first in
     * onCreateView, before anything uses it.
     */
    private OkHttpClient httpClient;

    private TextView titleView;
    /**
     * Starts with its initial text and is then rewritten only by WebSocket callbacks, on the main
     * thread.
     */
    private TextView messageStatusView;

    /**
     * At most one timer is kept: startHeartbeat cancels any earlier one before scheduling a new
     * one.
     */
    private Timer heartbeatTimer;

    /**
     * Keyed by room name. It is synchronized because updateRoomStatus writes it on the socket
     * thread, while card building and sorting read it on the main thread. Entries are added but
     * never removed, so a room keeps its status across reloads.
     */
    private Map<String, Integer> roomStatusMap = Collections.synchronizedMap(new HashMap<>()); // 0: 等, 1: 走, 2: 催
    /**
     * Ids of urge records already taken from the WebSocket; both the socket handler and the
     * initial load check it to drop records already shown.
     */
    private Set<Long> processedUrgeDishIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Newest first; it is only read or changed inside main-thread runnables, so it needs no lock.
     */
    private List<UrgeDishInfo> currentUrgeDishList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must exist before loadArrivedRooms and connectWebSocket run further down this method.
        httpClient = new OkHttpClient();

        // The root stacks the header on top; the content row below it uses weight 1 to fill the
        // rest of the height.
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fastlane_background));

        // 顶部标题栏：门店名称 + 状态
        LinearLayout headerLayout = new LinearLayout(getContext());
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Padding values across this class are raw pixels, not dp.
        headerLayout.setPadding(48, 24, 48, 24);

        titleView = new TextView(getContext());
        // Shows the stored store name, or the stored default text when no store was chosen.
        titleView.setText(getCurrentTenantName());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        // Zero width with weight 1 gives the title all free width, which pushes the two status
        // texts to the right edge.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        ));
        headerLayout.addView(titleView);
        
        // TTS 状态
        TextView ttsStatusView = new TextView(getContext());
        // This label is set once here and no code in this class changes it.
        ttsStatusView.setText("TTS: 正常");
        ttsStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ttsStatusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        ttsStatusView.setPadding(16, 0, 16, 0);
        headerLayout.addView(ttsStatusView);
        
        // Message 状态
        messageStatusView = new TextView(getContext());
        // Later replaced by the socket callbacks with the connected or disconnected text.
        messageStatusView.setText("Message: 正常");
        messageStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageStatusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        messageStatusView.setPadding(16, 0, 48, 0);
        headerLayout.addView(messageStatusView);

        rootLayout.addView(headerLayout);

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 inside the vertical root makes this row take all height left under the header.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        ));

        // 左侧面板 - 8/10
        leftPanel = new LinearLayout(getContext());
        leftPanel.setOrientation(LinearLayout.VERTICAL);
        // Zero widths with weights 0.8 and 0.2 split the row 80/20; the card width sum in
        // updateLeftPanelContent assumes this same 80 percent share of the screen width.
        leftPanel.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.8f
        ));
        leftPanel.setPadding(24, 24, 12, 24);
        leftPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.default_background));
        leftPanel.setMinimumHeight(400);

        contentLayout.addView(leftPanel);

        // 右侧面板 - 2/10
        rightPanel = new LinearLayout(getContext());
        rightPanel.setOrientation(LinearLayout.VERTICAL);
        rightPanel.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.2f
        ));
        rightPanel.setPadding(12, 24, 24, 24);
        rightPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.default_background));

        contentLayout.addView(rightPanel);

        rootLayout.addView(contentLayout);
        
        Log.d(TAG, "contentLayout添加完成，子视图数量: " + contentLayout.getChildCount());
        Log.d(TAG, "leftPanel实例ID: " + leftPanel.hashCode());
        Log.d(TAG, "rightPanel实例ID: " + rightPanel.hashCode());

        // Read only after the panels exist, because the async callbacks started below write into
        // them.
        storeId = getCurrentTenantId();

        // getCurrentTenantId returns -1, not null, when nothing is stored; in that case no data is
        // loaded and the panels stay empty.
        if (storeId != null && storeId != -1) {
            loadArrivedRooms();

            // This Handler binds to the main looper because onCreateView runs on the main thread,
            // so the delayed load starts one second later.
            new Handler().postDelayed(() -> {
                loadLatestUrgeDish();
            }, 1000);

            // Urge records that arrive on the socket before the delayed load returns are stored in
            // processedUrgeDishIds, so that load skips them.
            connectWebSocket();
        } else {
            Toast.makeText(getContext(), "请先选择门店", Toast.LENGTH_LONG).show();
        }

        return rootLayout;
    }

    private String getCurrentTenantName() {
        // Same private preferences file as the id and token readers below.
        SharedPreferences prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        return prefs.getString("selected_tenant_name", "未选择门店");
    }

    /**
     * getLong throws ClassCastException when the key was stored as an int; the fallback reads it
     * as int and widens it, so a stored int 12 becomes 12L.
     */
    private Long getCurrentTenantId() {
        SharedPreferences prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        try {
            return prefs.getLong("selected_tenant_id", -1L);
        } catch (ClassCastException e) {
            // 旧数据可能以 int 保存
            int intValue = prefs.getInt("selected_tenant_id", -1);
            return (long) intValue;
        }
    }
    
    /**
     * Returns the stored token or an empty string. When empty, a toast is posted but the caller
     * still sends its request, with a bare "Bearer " header or an empty token parameter.
     */
    private String getAuthToken() {
        SharedPreferences prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "警告: 未找到认证token，API请求可能会失败");
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getContext(), "未找到认证信息，请先登录", Toast.LENGTH_LONG).show();
            });
        }
        return token;
    }

    /**
     * Called from onCreateView and from the socket handler, so it can start on either the main
     * thread or an OkHttp thread; on success it redraws the left panel.
     */
    private void loadArrivedRooms() {
        // The base URL comes from the tvapp.api system property when set, otherwise from the
        // built-in default.
        String url = System.getProperty("tvapp.api", "http://203.0.113.10:8000") + "/scanLogin/getArrivedRooms?storeId=" + storeId;

        String token = getAuthToken();

        // Each call builds a fresh request, so a token changed in preferences is picked up on the
        // next load.
        Request request = new Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer " + token)
            .build();

        // enqueue runs the callbacks on an OkHttp worker thread, so every view change below is
        // posted with runOnUiThread after checking the fragment is still attached.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "获取包厢列表失败", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "获取包厢列表失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers HTTP 2xx only; the JSON envelope carries its own code, which
                // is checked separately below.
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                    // a list of ArrivedRoomData instead of raw maps.
                    Type type = new TypeToken<ApiResponse<List<ArrivedRoomData>>>(){}.getType();
                    ApiResponse<List<ArrivedRoomData>> apiResponse = gson.fromJson(responseBody, type);

                    // An empty data list still passes this check and leads to the empty-text view.
                    if (apiResponse.code == 200 && apiResponse.data != null) {
                        Log.d(TAG, "获取包厢列表成功，返回数据数量: " + apiResponse.data.size());

                        for (int i = 0; i < apiResponse.data.size(); i++) {
                            ArrivedRoomData room = apiResponse.data.get(i);
                            Log.d(TAG, "包厢数据 - ID: " + room.id + ", 包厢名称: " + room.roomName +
                                  ", 桌号: " + room.tablesNumber + ", 用餐人数: " + room.dinersNumber);
                        }

                        // getActivity() is null once the fragment is detached; the fetched rooms
                        // are then dropped without a redraw.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                updateLeftPanelContent(apiResponse.data);
                            });
                        }
                    } else {
                        Log.e(TAG, "获取包厢列表失败，错误码: " + apiResponse.code + ", 错误信息: " + apiResponse.msg);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "获取包厢列表失败: " + apiResponse.msg, Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                } else {
                    // For a non-2xx status the body is not parsed; the status code is logged and
                    // shown in a toast.
                    Log.e(TAG, "获取包厢列表失败，响应码: " + response.code());
                    response.close();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "获取包厢列表失败，响应码: " + response.code(), Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }
        });
    }

    /**
     * Same request and callback pattern as loadArrivedRooms, asking for at most ten records; it
     * runs once, one second after the view is created.
     */
    private void loadLatestUrgeDish() {
        String url = System.getProperty("tvapp.api", "http://203.0.113.10:8000") + "/urgeDish/latest?storeId=" + storeId + "&limit=10";

        String token = getAuthToken();

        Request request = new Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer " + token)
            .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "获取催菜列表失败", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "获取催菜列表失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A parsed envelope with a code other than 200, or null data, leads to the toast
                // with the server message instead.
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    Gson gson = new Gson();
                    Type type = new TypeToken<ApiResponse<List<UrgeDishInfo>>>(){}.getType();
                    ApiResponse<List<UrgeDishInfo>> apiResponse = gson.fromJson(responseBody, type);

                    if (apiResponse.code == 200 && apiResponse.data != null) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // 加入当前列表（去掉已由 WebSocket 收到的），之后的新催菜加在它们前面
                                for (UrgeDishInfo urgeDish : apiResponse.data) {
                                    // Example: the socket delivers id 7 before this load returns,
                                    // so the list is [7]; the load then returns 9, 8, 7 and the
                                    // list becomes [7, 9, 8].
                                    if (!processedUrgeDishIds.contains(urgeDish.id)) {
                                        currentUrgeDishList.add(urgeDish);
                                    }
                                }
                                // Redraws from the whole list, which also holds any records the
                                // socket added earlier.
                                updateRightPanelContent(currentUrgeDishList);
                            });
                        }
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "获取催菜列表失败: " + apiResponse.msg, Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                } else {
                    Log.e(TAG, "获取催菜列表失败，响应码: " + response.code());
                    response.close();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "获取催菜列表失败，响应码: " + response.code(), Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }
        });
    }

    /**
     * Must run on the main thread. It clears and rebuilds the whole panel on each call, and it
     * also registers status 0 for every room not yet in roomStatusMap.
     */
    private void updateLeftPanelContent(List<ArrivedRoomData> rooms) {
        // Clearing first stops repeated reloads from stacking old rows under new ones.
        leftPanel.removeAllViews();

        // 标题 + 状态图例
        LinearLayout titleAndLegendLayout = new LinearLayout(getContext());
        titleAndLegendLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleAndLegendLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView leftTitle = new TextView(getContext());
        leftTitle.setText("包厢列表");
        leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        leftTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        leftTitle.setPadding(16, 16, 16, 16);
        titleAndLegendLayout.addView(leftTitle);

        // 占位，把图例推到右侧
        View spacer = new View(getContext());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            0,
            1.0f
        ));
        titleAndLegendLayout.addView(spacer);

        // Added after the weighted spacer, so the legend sits at the right end of the title row.
        addStatusLegend(titleAndLegendLayout);

        leftPanel.addView(titleAndLegendLayout);

        // New room names start at 0; names already present keep their 1 or 2. After this loop
        // every room in the list has a non-null status.
        for (ArrivedRoomData room : rooms) {
            if (!roomStatusMap.containsKey(room.roomName)) {
                roomStatusMap.put(room.roomName, 0);
            }
        }

        // Sorts a copy, so the list passed in keeps the server order.
        List<ArrivedRoomData> sortedRooms = sortRoomsByLatestActivity(rooms);

        if (sortedRooms.isEmpty()) {
            TextView emptyView = new TextView(getContext());
            emptyView.setText("暂无已到店包厢");
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emptyView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            emptyView.setPadding(24, 24, 24, 24);

            // 添加空提示视图到leftPanel
            leftPanel.addView(emptyView);
        }

        if (!sortedRooms.isEmpty()) {
            // 在添加卡片之前，计算一次卡片的宽度
            int singleCardWidth = 0;
            // If the fragment is detached, the width stays 0 and the cards get zero width.
            if (getActivity() != null && getContext() != null) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // 卡片间距 8dp
                int cardMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                // Example: a 1920 px wide screen at density 2 gives cardMargin 16, leftPanelWidth
                // 1536, and a card width of (1536 - 112) / 6 = 237 after integer division.
                int leftPanelWidth = screenWidth * 8 / 10;
                // 每行 6 张卡片，减去 7 个间距
                singleCardWidth = (leftPanelWidth - cardMargin * 7) / 6;
            }

            for (int i = 0; i < sortedRooms.size(); i++) {
                ArrivedRoomData room = sortedRooms.get(i);

                LinearLayout card = new LinearLayout(getContext());
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(12, 12, 12, 12);
                card.setFocusable(true);
                card.setClickable(true);
                card.setFocusableInTouchMode(true);

                // 按包厢状态着色：0 等、1 走、2 催
                int status = getLatestRoomStatus(room.roomName);
                // Unboxing is sound here because the loop above gave every room a status; 2 picks
                // the urgent colour, 1 the ready colour, and anything else the waiting colour.
                card.setBackgroundColor(ContextCompat.getColor(getContext(), status == 2 ? R.color.urgent_background
                    : status == 1 ? R.color.ready_background : R.color.selected_background));

                // The card height is a fixed 140 px; only the width follows the screen.
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    singleCardWidth,
                    140
                );
                cardParams.setMargins(4, 4, 4, 4);
                card.setLayoutParams(cardParams);

                TextView roomNameText = new TextView(getContext());
                roomNameText.setText(room.roomName);
                roomNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                roomNameText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                card.addView(roomNameText);

                TextView detailText = new TextView(getContext());
                // tablesNumber is a string and dinersNumber an int, which reads as 0 when the
                // field is missing.
                detailText.setText(room.tablesNumber + "桌, " + room.dinersNumber + "人");
                detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                detailText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                card.addView(detailText);

                // 每 6 张卡片一行
                LinearLayout rowLayout;
                // Example with 8 rooms: index 0 opens row one, indexes 1 to 5 join it, index 6
                // opens row two, and index 7 joins row two.
                if (i % 6 == 0) {
                    rowLayout = new LinearLayout(getContext());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    rowLayout.setPadding(8, 8, 8, 8);
                    rowLayout.setMinimumHeight(160);
                    leftPanel.addView(rowLayout);
                } else {
                    // The newest row is always the last child, because the title row comes first
                    // and the empty text is only added when there are no rooms.
                    rowLayout = (LinearLayout) leftPanel.getChildAt(leftPanel.getChildCount() - 1);
                }

                Log.d(TAG, "添加包厢卡片到容器，包厢名称: " + room.roomName + ", 容器子视图数量: " + rowLayout.getChildCount());
                rowLayout.addView(card);
                Log.d(TAG, "roomCardContainer当前子视图数量: " + rowLayout.getChildCount());
                Log.d(TAG, "leftPanel当前子视图数量: " + leftPanel.getChildCount());
                
                // 强制更新布局
                rowLayout.requestLayout();
                // Asks for a new layout pass on both the row and the panel after each card is
                // added.
                leftPanel.requestLayout();
            }
        }
    }

    /**
     * The three swatches use the same colours as the card backgrounds for status 0, 1 and 2, so
     * the legend matches the cards.
     */
    private void addStatusLegend(LinearLayout titleLayout) {
        LinearLayout waitingLegend = createLegendItem(ContextCompat.getColor(getContext(), R.color.selected_background), "等");
        titleLayout.addView(waitingLegend);

        LinearLayout readyLegend = createLegendItem(ContextCompat.getColor(getContext(), R.color.ready_background), "走");
        titleLayout.addView(readyLegend);

        LinearLayout urgeLegend = createLegendItem(ContextCompat.getColor(getContext(), R.color.urgent_background), "催");
        titleLayout.addView(urgeLegend);
    }

    /**
     * Builds one legend entry: a 20 by 20 px colour square followed by its label.
     */
    private LinearLayout createLegendItem(int color, String text) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setPadding(8, 0, 8, 0);

        View colorBox = new View(getContext());
        colorBox.setBackgroundColor(color);
        colorBox.setLayoutParams(new LinearLayout.LayoutParams(20, 20));

        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        textView.setPadding(8, 0, 0, 0);

        item.addView(colorBox);
        item.addView(textView);

        return item;
    }

    private Drawable createRoundedBackground(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(30);
        shape.setColor(ContextCompat.getColor(getContext(), color));
        shape.setStroke(2, ContextCompat.getColor(getContext(), android.R.color.white));
        return shape;
    }

    private LinearLayout createEmptyCard() {
        LinearLayout emptyCard = new LinearLayout(getContext());
        emptyCard.setOrientation(LinearLayout.VERTICAL);
        emptyCard.setPadding(12, 12, 12, 12);
        emptyCard.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.default_background));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int leftPanelWidth = screenWidth * 8 / 10;
        int cardWidth = (leftPanelWidth - 8 * 5) / 6;
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            cardWidth,
            140
        );
        cardParams.setMargins(8, 8, 8, 8);
        emptyCard.setLayoutParams(cardParams);

        return emptyCard;
    }

    /**
     * Must run on the main thread; it clears the panel and draws cards from the given list in its
     * order.
     */
    private void updateRightPanelContent(List<UrgeDishInfo> urgeDishList) {
        rightPanel.removeAllViews();

        TextView rightTitle = new TextView(getContext());
        rightTitle.setText("催菜列表");
        rightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        rightTitle.setPadding(16, 16, 16, 16);
        rightPanel.addView(rightTitle);

        // 只保留 urgeType = 2 的记录，最多 10 条（已由 WebSocket 收到的在加入列表时已去掉）
        List<UrgeDishInfo> filteredUrgeDishList = new ArrayList<>();
        // Entries whose urgeType is not "2" stay in currentUrgeDishList but are not drawn; the
        // loop stops after the tenth drawn entry.
        for (UrgeDishInfo urgeDish : urgeDishList) {
            if ("2".equals(urgeDish.urgeType)) {
                filteredUrgeDishList.add(urgeDish);
                if (filteredUrgeDishList.size() >= 10) {
                    break;
                }
            }
        }

        for (int i = 0; i < filteredUrgeDishList.size(); i++) {
            UrgeDishInfo urgeDish = filteredUrgeDishList.get(i);

            LinearLayout urgeCard = new LinearLayout(getContext());
            urgeCard.setOrientation(LinearLayout.VERTICAL);
            urgeCard.setPadding(16, 16, 16, 16);

            // 背景色按包厢名称区分
            int baseColor = getRoomColor(urgeDish.roomName);
            // The colour comes from getRoomColor, so every card for the same room has the same
            // colour.
            urgeCard.setBackgroundColor(baseColor);

            urgeCard.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            // Elevation draws a shadow under each card.
            urgeCard.setElevation(4f);

            // The params are read back to add 8 px of space above and below each card.
            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) urgeCard.getLayoutParams();
            cardParams.setMargins(0, 8, 0, 8);
            urgeCard.setLayoutParams(cardParams);

            // 包厢 + 菜品
            TextView roomDishInfo = new TextView(getContext());
            roomDishInfo.setText(urgeDish.roomName + " - " + urgeDish.dishName);
            roomDishInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            roomDishInfo.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            roomDishInfo.setPadding(0, 0, 0, 8);
            urgeCard.addView(roomDishInfo);

            // 工作人员 + 时间
            LinearLayout infoLayout = new LinearLayout(getContext());
            infoLayout.setOrientation(LinearLayout.HORIZONTAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            TextView staffName = new TextView(getContext());
            staffName.setText("工作人员: " + urgeDish.urgeStaffName);
            staffName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            staffName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            staffName.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            ));
            infoLayout.addView(staffName);

            TextView createTime = new TextView(getContext());
            // 只显示时间部分 (HH:mm:ss)
            String timeText = urgeDish.createTime;
            // For text laid out as yyyy-MM-dd HH:mm:ss, characters 11 to 18 are the HH:mm:ss part;
            // shorter text is shown unchanged, and null shows as blank.
            if (timeText != null && timeText.length() >= 19) {
                timeText = timeText.substring(11, 19);
            } else if (timeText == null) {
                timeText = "";
            }
            createTime.setText(timeText);
            createTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            createTime.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            infoLayout.addView(createTime);

            urgeCard.addView(infoLayout);

            rightPanel.addView(urgeCard);
        }

        // The empty text goes under the title when no type-2 record is left after filtering.
        if (filteredUrgeDishList.isEmpty()) {
            TextView emptyText = new TextView(getContext());
            emptyText.setText("暂无催菜信息");
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emptyText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            emptyText.setPadding(24, 24, 24, 24);
            rightPanel.addView(emptyText);
        }
    }

    private int getRoomColor(String roomName) {
        // 同一包厢名称总是得到同一颜色
        int hash = roomName.hashCode();
        
        // Eight colours in a fixed order, so the modulo below picks an index from 0 to 7.
        int[] colors = {
            ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark),       // 0
            ContextCompat.getColor(getContext(), android.R.color.holo_purple),          // 1
            ContextCompat.getColor(getContext(), android.R.color.holo_orange_light),    // 2
            ContextCompat.getColor(getContext(), android.R.color.darker_gray),          // 3
            ContextCompat.getColor(getContext(), android.R.color.holo_green_light),     // 4
            ContextCompat.getColor(getContext(), android.R.color.holo_blue_bright),     // 5
            ContextCompat.getColor(getContext(), R.color.card_background),              // 6
            ContextCompat.getColor(getContext(), android.R.color.holo_orange_dark)      // 7
        };
        
        // Example: "A".hashCode() is 65, and 65 % 8 is 1, which picks holo_purple.
        int index = Math.abs(hash) % colors.length;
        return colors[index];
    }

    /**
     * The socket base comes from the tvapp.ws system property when set, otherwise from the
     * default. The store id goes in the path and the token in the query string. The listener
     * callbacks below run on OkHttp threads.
     */
    private void connectWebSocket() {
        String token = getAuthToken();

        // token 通过 URL 参数传递
        String wsUrl = System.getProperty("tvapp.ws", "ws://203.0.113.10:8000") + "/websocket/urgeDish/" + storeId + "?token=" + token;

        Request request = new Request.Builder()
            .url(wsUrl)
            .build();

        // newWebSocket returns at once and connects in the background; keeping the handle lets the
        // heartbeat and onDestroyView reach it.
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d(TAG, "WebSocket连接已建立");
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getContext(), "WebSocket连接已建立", Toast.LENGTH_SHORT).show();
                    if (messageStatusView != null) {
                        messageStatusView.setText("Message: 已连接");
                        messageStatusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    }
                });

                // The heartbeat starts only once the socket is open.
                startHeartbeat();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // The next check treats any text containing "pong", or containing both "type" and
                // "ping", as a heartbeat and drops it before parsing.
                Log.d(TAG, "收到WebSocket消息: " + text);

                // 跳过心跳消息
                if (text.contains("pong") || (text.contains("type") && text.contains("ping"))) {
                    Log.d(TAG, "收到心跳响应或心跳请求");
                    return;
                }

                try {
                    Gson gson = new Gson();
                    // Gson fills fields by name and ignores unknown ones; malformed JSON throws
                    // and is caught at the end, so a bad message is only logged.
                    UrgeDishInfo urgeDish = gson.fromJson(text, UrgeDishInfo.class);

                    // Drops a record whose id was already taken from the socket; records without
                    // an id are never dropped here.
                    if (urgeDish.id != null && processedUrgeDishIds.contains(urgeDish.id)) {
                        Log.d(TAG, "催菜信息ID " + urgeDish.id + " 已处理过，跳过");
                        return;
                    }

                    // Messages with no urgeType, or with a type other than "1" or "2", are parsed
                    // and then ignored.
                    if (urgeDish.urgeType != null) {
                        if ("2".equals(urgeDish.urgeType)) {
                            if (urgeDish.id != null && processedUrgeDishIds.contains(urgeDish.id)) {
                                Log.d(TAG, "催菜信息ID " + urgeDish.id + " 已处理过，跳过");
                                return;
                            }

                            // The id is recorded before the panel update, so a repeat of it on the
                            // socket, or in the initial load, is skipped.
                            if (urgeDish.id != null) {
                                processedUrgeDishIds.add(urgeDish.id);
                            }

                            Log.d(TAG, "处理催菜消息，更新包厢状态为催菜: " + urgeDish.roomName);
                            // The status is written before the reload, so the rebuilt grid shows
                            // this room first and in the urgent colour.
                            updateRoomStatus(urgeDish.roomName, 2);

                            // Fetches the room list again; the redraw happens later on the main
                            // thread.
                            loadArrivedRooms();

                            // This call posts to the main thread itself, because this handler runs
                            // on the socket thread.
                            updateRightPanelWithNewUrgeDish(urgeDish);
                        } else if ("1".equals(urgeDish.urgeType)) {
                            Log.d(TAG, "处理走菜消息，更新包厢状态为走菜: " + urgeDish.roomName);
                            // The delayed reload uses the main looper, because this OkHttp thread
                            // has no looper of its own for a plain Handler.
                            updateRoomStatus(urgeDish.roomName, 1);

                            // 1 秒后刷新包厢列表
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                loadArrivedRooms();
                            }, 1000);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析WebSocket消息失败", e);
                }
            }

            // Binary frames are logged and otherwise ignored.
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d(TAG, "收到WebSocket二进制消息");
            }

            // Stops the pings as soon as the peer starts to close, before the close finishes.
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "WebSocket连接正在关闭: " + code + " " + reason);
                stopHeartbeat();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "WebSocket连接已关闭: " + code + " " + reason);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) {
                            return; // 移除 Fragment 时关闭连接，回调可能在分离后才执行
                        }
                        Toast.makeText(getContext(), "WebSocket连接已关闭", Toast.LENGTH_SHORT).show();
                        if (messageStatusView != null) {
                            messageStatusView.setText("Message: 已断开");
                            messageStatusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_light));
                        }
                    });
                }
                // stopHeartbeat checks for null, so calling it after onClosing has already run
                // does nothing.
                stopHeartbeat();
            }

            // No reconnect is attempted after a failure; the status text stays disconnected until
            // the view is created again.
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "WebSocket连接失败", t);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) {
                            return; // 移除 Fragment 时关闭连接，回调可能在分离后才执行
                        }
                        Toast.makeText(getContext(), "WebSocket连接失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        if (messageStatusView != null) {
                            messageStatusView.setText("Message: 已断开");
                            messageStatusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_light));
                        }
                    });
                }
                stopHeartbeat();
            }
        });
    }

    /**
     * Timer runs its task on its own background thread; the fixed-rate schedule waits 30 seconds
     * before the first ping, then repeats.
     */
    private void startHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }

        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Once onDestroyView clears the field, ticks still fire but send nothing.
                if (webSocket != null) {
                    webSocket.send("{\"type\":\"ping\"}");
                    Log.d(TAG, "发送WebSocket心跳");
                }
            }
        }, 30000, 30000); // 每 30 秒
    }

    /**
     * Safe to call many times: after the first call the field is null and nothing happens.
     */
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    private void updateRoomCardBackground(String roomName, boolean isUrgeOrRun) {
        for (int i = 0; i < leftPanel.getChildCount(); i++) {
            View child = leftPanel.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) child;
                for (int j = 0; j < rowLayout.getChildCount(); j++) {
                    View cardView = rowLayout.getChildAt(j);
                    if (cardView instanceof LinearLayout) {
                        LinearLayout card = (LinearLayout) cardView;
                        if (card.getChildCount() >= 2) {
                            TextView roomNameView = (TextView) card.getChildAt(0);
                            if (roomNameView.getText().toString().contains(roomName)) {
                                int backgroundColor;
                                if (isUrgeOrRun) {
                                    backgroundColor = R.color.urgent_background;
                                } else {
                                    backgroundColor = R.color.ready_background;
                                }
                                card.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor));

                                // 5 秒后恢复默认背景色
                                card.postDelayed(() -> {
                                    if (isRoomStillInList(roomName)) {
                                        card.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_background));
                                    }
                                }, 5000);

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isRoomStillInList(String roomName) {
        for (int i = 0; i < leftPanel.getChildCount(); i++) {
            View child = leftPanel.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) child;
                for (int j = 0; j < rowLayout.getChildCount(); j++) {
                    View cardView = rowLayout.getChildAt(j);
                    if (cardView instanceof LinearLayout) {
                        LinearLayout card = (LinearLayout) cardView;
                        if (card.getChildCount() >= 2) {
                            TextView roomNameView = (TextView) card.getChildAt(0);
                            if (roomNameView.getText().toString().contains(roomName)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses close code 1000, the normal closure code. Clearing the field stops heartbeat sends, and
     * the close callbacks that follow check isAdded before touching views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webSocket != null) {
            webSocket.close(1000, "Fragment销毁");
            webSocket = null;
        }
    }

    /**
     * Gson target for both the REST list items and the socket text frames; urgeType is compared as
     * the strings "1" and "2", and createTime is cut by position.
     */
    public static class UrgeDishInfo {
        public Long id;
        public Long storeId;
        public Long reservationsId;
        public String dishName;
        public String urgeType;
        public String urgeStaffName;
        public String createTime;
        public String roomName;
    }

    /**
     * roomName is the key into roomStatusMap and the text shown on each card.
     */
    public static class ArrivedRoomData {
        public Long id;
        public String roomName;
        public String tablesNumber;
        public int dinersNumber;
        public String customerName;
        public String phone;
        public String scheduledTime;
    }

    /**
     * Common JSON envelope; a missing code reads as 0 and so fails the 200 check.
     */
    public static class ApiResponse<T> {
        public int code;
        public String msg;
        public T data;
    }

    public static class WebSocketResponse {
        public String type;
        public String data;
    }

    // Helper methods
    private Integer getLatestRoomStatus(String roomName) {
        // Returns null for a room the map has never seen.
        return roomStatusMap.get(roomName);
    }

    private void updateRoomStatus(String roomName, int status) {
        // Called from the socket thread; the synchronized map makes this write visible to the
        // main-thread readers.
        roomStatusMap.put(roomName, status);
    }

    /**
     * Called from the socket thread; it inserts the record at the front and redraws the right
     * panel on the main thread.
     */
    private void updateRightPanelWithNewUrgeDish(UrgeDishInfo newUrgeDish) {
        Log.d(TAG, "添加新催菜信息到列表: " + newUrgeDish.roomName + " - " + newUrgeDish.dishName);

        // 列表只在主线程修改，避免与重绘同时读写
        getActivity().runOnUiThread(() -> {
            // 新消息放在最前面
            currentUrgeDishList.add(0, newUrgeDish);

            // 最多保留 10 条（复制为新列表，不再保留更长的原列表）
            if (currentUrgeDishList.size() > 10) {
                // Example: ten records plus one new record makes eleven; the new list keeps the
                // first ten, so the oldest record is dropped.
                currentUrgeDishList = new ArrayList<>(currentUrgeDishList.subList(0, 10));
            }

            Log.d(TAG, "当前催菜列表大小: " + currentUrgeDishList.size());

            Log.d(TAG, "更新右侧面板内容，催菜列表大小: " + currentUrgeDishList.size());
            // Redraws from the trimmed list; updateRightPanelContent then draws only its type-2
            // entries.
            updateRightPanelContent(currentUrgeDishList);
        });
    }

    // 按状态值从大到小排序包厢
    private List<ArrivedRoomData> sortRoomsByLatestActivity(List<ArrivedRoomData> rooms) {
        // Returns a sorted copy and leaves the caller's list unchanged.
        List<ArrivedRoomData> sortedRooms = new ArrayList<>(rooms);

        // Sorts from high status to low: urge (2), then ready (1), then waiting (0);
        // Collections.sort is stable, so rooms with equal status keep the server order.
        Collections.sort(sortedRooms, (room1, room2) -> {
            Integer status1 = roomStatusMap.get(room1.roomName);
            Integer status2 = roomStatusMap.get(room2.roomName);

            if (status1 != null && status2 != null) {
                return status2.compareTo(status1);
            }

            // 有状态的排在前面
            if (status1 != null) return -1;
            // A room with no status sorts after any room that has one.
            if (status2 != null) return 1;

            // Two rooms without status compare equal and keep their input order.
            return 0;
        });

        return sortedRooms;
    }
}
