/*
 * Drives a kitchen display screen built entirely in code: a title bar with store name, totals and
 * connection labels, a left grid of arrived rooms and a right list of dish-urge cards. onCreate
 * reads the login token and store id from SharedPreferences. If the store id is valid,
 * onCreateView fetches the room list and the latest urges over HTTP and opens a WebSocket. Each
 * socket message of type "1" (serve) or "2" (urge) recolors a room card, may add an urge card, and
 * queues a spoken announcement. Speech runs as a one-at-a-time chain: POST the text to a TTS
 * endpoint, write the returned MP3 to a cache file, play it, then take the next text. Heartbeat
 * and reconnect timers watch the socket, and handled message ids are persisted so a message is
 * acted on at most once, even across restarts.
 */
package com.example.tvapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 简单看板Fragment
 * 左侧固定区域用于展示包厢列表，右侧固定区域用于展示催菜列表
 */
public class SimpleDashboardFragment extends Fragment {
    
    private static final String TAG = "SimpleDashboard";
    
    // WebSocket相关配置
    private static final int HEARTBEAT_INTERVAL = 60000; // 60秒心跳间隔
    /**
     * The heartbeat fires every 60000 ms after an initial 60000 ms delay. The reconnect timer
     * fires at once, then every 5000 ms. With MAX_RECONNECT_ATTEMPTS at 5, the ticks at 0, 5, 10
     * and 15 seconds try to reconnect and the tick at 20 seconds shows the restart dialog instead.
     */
    private static final int RECONNECT_INTERVAL = 5000; // 5秒重连间隔
    private static final int MAX_RECONNECT_ATTEMPTS = 5; // 最大重连次数
    
    /**
     * One client is shared by the room and urge REST calls, the WebSocket and the blocking TTS
     * calls, so they share its connection pool and dispatcher.
     */
    private OkHttpClient httpClient;
    /**
     * Replaced on every connectWebSocket call, and read from heartbeat timer threads as well as
     * the main thread. It holds whichever socket was opened most recently.
     */
    private WebSocket webSocket;
    /**
     * Null means no heartbeat is scheduled. startHeartbeat cancels any existing timer before
     * creating a new one, so at most one ping timer exists.
     */
    private Timer heartbeatTimer;
    /**
     * Null means no reconnect loop is running. startReconnect uses this as its guard, so close,
     * failure and heartbeat triggers share a single loop.
     */
    private Timer reconnectTimer;
    /**
     * Counts reconnect ticks within the current loop. It is incremented on the main thread and
     * reset to zero by stopReconnect, both when the loop ends successfully and when it gives up.
     */
    private int reconnectAttemptCount = 0;
    /**
     * Volatile because OkHttp listener threads write it while Timer threads and the main thread
     * read it. onOpen sets it to true; onClosed and onFailure set it to false.
     */
    private volatile boolean isWebSocketConnected = false;
    
    // TTS相关
    private static final String TTS_API_URL = System.getProperty("tvapp.tts", "http://203.0.113.1:5050") + "/v1/audio/speech";
    /**
     * Starts true and is set to false only after MAX_TTS_FAILURES consecutive failures. Nothing in
     * this class sets it back to true.
     */
    private boolean isTTSWorking = true; // TTS服务是否正常工作
    /**
     * Guarded by the ttsQueue monitor. It is true from the moment a text is polled until a poll
     * finds the queue empty, which keeps a second speech chain from starting alongside the first.
     */
    private boolean isProcessingTTS = false;
    /**
     * FIFO of texts waiting to be spoken. The same object is the lock for isProcessingTTS, so an
     * enqueue and its check of the flag are atomic.
     */
    private final Queue<String> ttsQueue = new LinkedList<>();
    private static final int MAX_TTS_FAILURES = 5; // 最大TTS失败次数
    /**
     * Reset to zero on every successful TTS HTTP reply and incremented on every failed reply or
     * exception, so reaching 5 means five failures in a row.
     */
    private int ttsFailureCount = 0; // TTS连续失败次数
    
    // 主布局
    private LinearLayout mainLayout;
    /**
     * Child 0 of this panel is always its title. Every rebuild or scan starts at index 1, so the
     * title survives refreshes.
     */
    private LinearLayout leftPanel;
    /**
     * Child 0 is the title. Live urge cards are inserted at index 1 (newest on top), and the list
     * from the server is appended after it.
     */
    private LinearLayout rightPanel;
    
    // 状态指示器
    private TextView messageStatus;
    /**
     * Null until onCreateView builds the title bar. initializeTTS and updateWebSocketStatus check
     * for null before writing.
     */
    private TextView ttsStatus;
    private TextView statisticsStatus;
    
    // 统计数据
    private int totalRooms = 0;
    /**
     * Recomputed from a whole room list by updateStatisticsFromRoomList, never adjusted by deltas,
     * so these values always match the last list passed in.
     */
    private int totalDiners = 0;
    
    // 缓存包厢数据，用于重新排序
    private List<ArrivedRoomData> cachedRoomData = new ArrayList<>();
    
    // 记录每个包厢的最新催菜状态
    private Map<String, String> latestUrgeTypeMap = new HashMap<>();
    // 记录已经处理过的催菜信息ID，避免重复处理
    private Set<Long> processedUrgeDishIds = new HashSet<>();
    // SharedPreferences文件名
    private static final String PREFS_NAME = "processed_urge_dish_prefs";
    // SharedPreferences中存储已处理催菜信息ID的键名
    private static final String PROCESSED_IDS_KEY = "processed_urge_dish_ids";
    
    // 存储每个包厢的原始颜色状态
    private Map<String, Integer> roomStatusMap = new HashMap<>();
    
    // 最新动作的包厢名称，用于优先显示
    private String latestActiveRoomName = null;
    
    // 颜色常量
    private static final String DEFAULT_COLOR = "#607D8B"; // 默认颜色（蓝色灰色）
    // 两种状态颜色
    private static final String URGENT_COLOR = "#FF5722"; // 催菜颜色（深橙色）
    /**
     * These three strings are parsed by Color.parseColor at each use. They mark room state on the
     * left grid. The urge cards on the right take their colors from the separate palette in
     * getRoomColor.
     */
    private static final String READY_COLOR = "#8BC34A"; // 可上菜颜色（绿色）
    
    /**
     * Five worker threads run the request set-up for REST calls and each blocking TTS call. The
     * pool is shut down in onDestroy, after which it rejects new tasks.
     */
    private ExecutorService executorService;
    /**
     * Read once in onCreate. It is sent as a Bearer header on REST calls and as a query parameter
     * on the WebSocket URL. When nothing is stored it is an empty string.
     */
    private String token; // 登录token
    /**
     * -1 means no store has been chosen. onCreateView then starts no fetch and no socket.
     */
    private Long storeId; // 门店ID
    
    /**
     * Runs before any view exists. It creates the pool and the HTTP client and reads token and
     * storeId, which every later request reads from these fields. The initializeTTS call here only
     * logs, because ttsStatus is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executorService = Executors.newFixedThreadPool(5);
        httpClient = new OkHttpClient();
        
        // 从SharedPreferences获取token和storeId
        token = getAuthToken();
        storeId = getCurrentTenantId(); // 使用门店ID作为storeId
        
        // 初始化TTS
        initializeTTS();
    }
    
    /**
     * 初始化TTS服务
     */
    private void initializeTTS() {
        // 更新TTS状态为已就绪
        if (ttsStatus != null && isAdded()) {
            // The label is touched only when it exists and the fragment is attached. Called from
            // onCreate this branch is skipped; the call at the end of onCreateView reaches it.
            requireActivity().runOnUiThread(() -> {
                ttsStatus.setText("TTS: 已就绪");
                ttsStatus.setTextColor(Color.WHITE);
            });
        }
        Log.d(TAG, "TTS初始化完成，使用网络TTS服务");
    }
    
    /**
     * Builds the view tree in code and then starts the data flow. Processed ids are loaded first,
     * so the initial urge list and socket messages are filtered against ids saved in earlier runs.
     * The panels and labels must exist before any fetch or socket starts, because those callbacks
     * write into them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 恢复已处理的催菜信息ID
        loadProcessedUrgeDishIds();
        
        // 创建主布局
        mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Root column: a fixed-height title bar above a content row that takes all remaining
        // height.
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 创建顶部标题栏
        LinearLayout titleLayout = new LinearLayout(getContext());
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The height of 60 is in raw pixels, as are all padding, margin and card-size numbers in
        // this class. They do not scale with screen density.
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                60 // 标题栏高度
        ));
        titleLayout.setBackgroundColor(Color.parseColor("#1E88E5")); // 蓝色背景
        titleLayout.setPadding(32, 4, 32, 4); // 调整内边距
        titleLayout.setGravity(Gravity.CENTER_VERTICAL); // 设置垂直居中

        // 左侧布局：标题和统计数据
        LinearLayout storeInfoLayout = new LinearLayout(getContext());
        storeInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width plus weight 0.6 here and 0.4 on statusLayout splits the title bar 60/40
        // between store info and status labels.
        storeInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f
        ));

        // 标题：门店信息
        TextView storeName = new TextView(getContext());
        // getCurrentTenantName already returns the same placeholder when no name is stored, so the
        // null branch only matters if null is returned.
        String tenantName = getCurrentTenantName();
        storeName.setText("包厢有约后厨看板   【" + (tenantName != null ? tenantName : "未选择门店") + "】");
        storeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        storeName.setTextColor(Color.WHITE);
        storeName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        storeInfoLayout.addView(storeName);

        // 统计数据显示
        statisticsStatus = new TextView(getContext());
        // Starts as zero rooms and zero diners. updateStatistics later writes the same text
        // format, so change both together.
        statisticsStatus.setText("【共" + totalRooms + "个包厢" + totalDiners + "人就餐】");
        statisticsStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); // 与标题保持一致
        statisticsStatus.setTextColor(Color.WHITE);
        statisticsStatus.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        statisticsStatus.setPadding(8, 0, 0, 0); // 添加左边距
        storeInfoLayout.addView(statisticsStatus);

        titleLayout.addView(storeInfoLayout);

        // 右侧布局：状态指示器
        LinearLayout statusLayout = new LinearLayout(getContext());
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        statusLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.4f
        ));
        // Keeps the Message and TTS labels against the right edge of their 40% share.
        statusLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        // Message状态
        messageStatus = new TextView(getContext());
        // Starts white with the not-ready text. updateWebSocketStatus switches it to the connected
        // text or to red when the socket drops.
        messageStatus.setText("Message: 未就绪");
        messageStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageStatus.setTextColor(Color.WHITE);
        messageStatus.setPadding(0, 0, 16, 0);
        statusLayout.addView(messageStatus);

        // TTS状态
        ttsStatus = new TextView(getContext());
        // Set to ready at creation. In this class only initializeTTS writes it again, with the
        // same text, so TTS failures show up as dialogs rather than on this label.
        ttsStatus.setText("TTS: 已就绪");
        ttsStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ttsStatus.setTextColor(Color.WHITE);
        statusLayout.addView(ttsStatus);

        titleLayout.addView(statusLayout);
        mainLayout.addView(titleLayout);

        // 创建内容区域（左右分栏）
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 makes the content row fill everything below the 60 px title bar.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1.0f
        ));
        
        // 创建左侧面板（包厢列表）
        leftPanel = new LinearLayout(getContext());
        leftPanel.setOrientation(LinearLayout.VERTICAL);
        // The 0.8 weight must match the 8/10 factor in the card-width formula of the room grid. If
        // this share changes, cards will no longer fit six per row as planned.
        leftPanel.setLayoutParams(new LinearLayout.LayoutParams(
                0, // 宽度为0，使用权重
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.8f // 权重为0.8，左右面板占比0.8:0.2
        ));
        leftPanel.setBackgroundColor(Color.parseColor("#2C2C2C"));
        leftPanel.setPadding(16, 16, 16, 16);
        
        // 添加左侧面板标题
        TextView roomTitle = new TextView(getContext());
        roomTitle.setText("包厢列表");
        roomTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        roomTitle.setTextColor(Color.WHITE);
        roomTitle.setPadding(0, 0, 0, 16);
        roomTitle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The title sits at index 0. The clearing loops remove children from the last index down
        // to 1, which keeps it.
        leftPanel.addView(roomTitle);
        
        // 创建右侧面板（催菜列表）
        rightPanel = new LinearLayout(getContext());
        rightPanel.setOrientation(LinearLayout.VERTICAL);
        // Weight 0.2 gives the urge list the remaining fifth of the content width.
        rightPanel.setLayoutParams(new LinearLayout.LayoutParams(
                0, // 宽度为0，使用权重
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.2f // 权重为0.2，与左侧面板占比0.8:0.2
        ));
        rightPanel.setBackgroundColor(Color.parseColor("#2C2C2C"));
        rightPanel.setPadding(16, 16, 16, 16);
        
        // 添加右侧面板标题
        TextView urgeTitle = new TextView(getContext());
        urgeTitle.setText("催菜列表");
        urgeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        urgeTitle.setTextColor(Color.WHITE);
        urgeTitle.setPadding(0, 0, 0, 16);
        urgeTitle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Index 0 again. Live urge cards go to index 1 just below this title, and
        // limitRightPanelItems counts it as one of the children.
        rightPanel.addView(urgeTitle);
        
        // 将左右面板添加到内容区域
        contentLayout.addView(leftPanel);
        contentLayout.addView(rightPanel);
        
        // 将内容区域添加到主布局
        mainLayout.addView(contentLayout);
        
        // 检查storeId
        if (storeId == null || storeId == -1) {
            // getCurrentTenantId returns -1 when no store id was saved. In that case neither panel
            // is filled and no socket is opened; only this toast appears.
            Toast.makeText(getContext(), "请先选择门店", Toast.LENGTH_LONG).show();
        } else {
            // 获取已到店包厢列表
            fetchArrivedRooms();
            // 获取最新催菜列表
            fetchUrgeDishList();
            // 初始化WebSocket连接
            connectWebSocket();
        }
        
        // 确保TTS初始化
        initializeTTS();
        
        return mainLayout;
    }
    
    /**
     * 连接WebSocket，监听上菜和催菜消息
     */
    private void connectWebSocket() {
        // 构建WebSocket URL
        String wsUrl = System.getProperty("tvapp.ws", "wss://box.example") + "/websocket/urgeDish/" + storeId + "?token=" + token;
        
        // 构建WebSocket请求
        Request request = new Request.Builder()
                .url(wsUrl)
                .build();
        
        // 建立WebSocket连接
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            // The URL built above carries storeId in the path and the login token as a query
            // parameter, with the base taken from the tvapp.ws system property when set. Each call
            // creates a new listener whose callbacks all write the shared connection flag.
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d(TAG, "WebSocket连接已建立");
                // Set before posting to the main thread, so a reconnect tick running at the same
                // moment already sees the connection and ends its loop.
                isWebSocketConnected = true;
                requireActivity().runOnUiThread(() -> {
                    // Runs on the main thread. The label turns white and the heartbeat timer is
                    // restarted, which replaces any timer left from before.
                    updateWebSocketStatus(true);
                    // 启动心跳
                    startHeartbeat();
                });
            }
            
            // Each text frame is parsed as one UrgeDishInfo JSON object. The duplicate check and
            // all view changes are then posted to the main thread, so processedUrgeDishIds is read
            // and written from that one thread on this path.
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d(TAG, "收到WebSocket消息: " + text);
                try {
                    // 解析WebSocket消息
                    Gson gson = new Gson();
                    UrgeDishInfo urgeDishInfo = gson.fromJson(text, UrgeDishInfo.class);
                    
                    // 在UI线程中处理消息
                    requireActivity().runOnUiThread(() -> {
                        // 检查催菜信息ID是否已经处理过
                        if (urgeDishInfo.id != null && processedUrgeDishIds.contains(urgeDishInfo.id)) {
                            // A message whose id is already known, whether from this run or
                            // restored from preferences, is dropped entirely: no recolor, no card
                            // and no speech. Messages without an id are never treated as
                            // duplicates.
                            Log.d(TAG, "催菜信息ID " + urgeDishInfo.id + " 已处理过，跳过");
                            return;
                        }
                        
                        // 记录已处理的催菜信息ID
                        if (urgeDishInfo.id != null) {
                            // The id is recorded and persisted before the message is acted on. For
                            // example, id 42 arriving twice is handled once, and even if handling
                            // the first copy throws, the second copy is still skipped.
                            processedUrgeDishIds.add(urgeDishInfo.id);
                            // 保存已处理的催菜信息ID
                            saveProcessedUrgeDishIds();
                        }
                        
                        // 1. 处理上菜 (urgeType = 1)
                        if ("1".equals(urgeDishInfo.urgeType)) {
                            // 记录最新动作的包厢名称
                            setLatestActiveRoomName(urgeDishInfo.roomName);
                            // 更新包厢状态为"可上菜"，绿色
                            updateRoomInLeftPanel(urgeDishInfo);
                            
                            // 播报文本：{包厢}走菜
                            String speakText = urgeDishInfo.roomName + "走菜";
                            // Type "1" recolors the room green through updateRoomInLeftPanel,
                            // which also refetches rooms, then queues "<room>走菜". Type "2" goes to
                            // addUrgeDishToRightPanel. Any other type is marked processed but
                            // otherwise ignored.
                            speakText(speakText);
                        }
                        // 2. 处理催菜 (urgeType = 2)
                        else if ("2".equals(urgeDishInfo.urgeType)) {
                            // 记录最新动作的包厢名称
                            setLatestActiveRoomName(urgeDishInfo.roomName);
                            // 将包厢状态更新为"催菜"（深橙色），并将信息添加到右侧面板
                            addUrgeDishToRightPanel(urgeDishInfo);
                        }
                    });
                } catch (Exception e) {
                    // Only parsing and posting errors are caught here. Exceptions thrown later
                    // inside the posted lambda run on the main thread, outside this try.
                    Log.e(TAG, "解析WebSocket消息失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Closing and failing are handled the same way. Both clear the flag and stop
                // pings, and while the fragment is attached both turn the label red and start
                // reconnecting. startReconnect returns early when a loop is already running, so
                // repeated callbacks are harmless.
                Log.d(TAG, "WebSocket连接已关闭: " + reason + " (Code: " + code + ")");
                isWebSocketConnected = false;
                // Called from the OkHttp thread. stopHeartbeat is synchronized with
                // startHeartbeat, so it cannot interleave with a restart on the main thread.
                stopHeartbeat();
                // 检查Fragment是否仍然附加到Activity，避免使用已分离的Context
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        updateWebSocketStatus(false);
                        // 启动重连机制
                        startReconnect();
                    });
                }
            }
            
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Also reached when the very first handshake fails, for example when the server is
                // unreachable. A failed first connect therefore enters the same retry loop as a
                // dropped connection.
                Log.e(TAG, "WebSocket连接失败: " + t.getMessage());
                isWebSocketConnected = false;
                stopHeartbeat();
                // 检查Fragment是否仍然附加到Activity，避免使用已分离的Context
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        updateWebSocketStatus(false);
                        // 启动重连机制
                        startReconnect();
                    });
                }
            }
        });
    }
    
    /**
     * 启动心跳机制
     */
    private synchronized void startHeartbeat() {
        // 取消现有的心跳定时器
        if (heartbeatTimer != null) {
            // Cancelling first keeps at most one ping timer alive when onOpen fires again after a
            // reconnect.
            heartbeatTimer.cancel();
        }
        
        // 创建新的心跳定时器
        heartbeatTimer = new Timer();
        // Runs on the Timer's own background thread. OkHttp's send returns false when the socket
        // is closing or its outgoing buffer is full, and that result is treated as a lost
        // connection.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // 检查WebSocket是否仍然连接
                if (webSocket != null && isWebSocketConnected) {
                    // 发送心跳消息
                    boolean success = webSocket.send("{\"type\":\"ping\"}"); // 发送ping消息
                    if (!success) {
                        // 发送失败，通常意味着连接已断开
                        Log.e(TAG, "心跳消息发送失败");
                        // 在主线程中更新UI
                        if (isAdded()) {
                            // Reconnecting is requested from the main thread. The attempt counter
                            // is only touched there and in synchronized methods.
                            requireActivity().runOnUiThread(() -> {
                                // 启动重连机制
                                startReconnect();
                            });
                        }
                    } else {
                        Log.d(TAG, "WebSocket心跳已发送");
                    }
                } else {
                    // 连接已断开，启动重连机制
                    Log.d(TAG, "WebSocket未连接，跳过心跳");
                    // 在主线程中更新UI
                    if (isAdded()) {
                        // Reached when the flag is false while a ping timer still runs. The
                        // request is idempotent because startReconnect returns at once if a loop
                        // already exists.
                        requireActivity().runOnUiThread(() -> {
                            // 启动重连机制
                            startReconnect();
                        });
                    }
                }
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
    }
    
    /**
     * 停止心跳机制
     */
    private synchronized void stopHeartbeat() {
        // Synchronized so that a cancel from a listener thread and a start from the main thread
        // see a consistent timer field.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }
    
    /**
     * 启动重连机制
     */
    private synchronized void startReconnect() {
        // 如果重连定时器已经运行，则不执行操作
        if (reconnectTimer != null) {
            // A second request while a loop is active is ignored, so every trigger shares one
            // attempt counter.
            return;
        }
        
        Log.d(TAG, "开始WebSocket重连机制");
        
        // 创建新的重连定时器
        reconnectTimer = new Timer();
        // Zero initial delay means the first attempt happens immediately, then one attempt every
        // RECONNECT_INTERVAL.
        reconnectTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // 检查WebSocket是否已经连接
                if (isWebSocketConnected) {
                    // 连接已建立，停止重连
                    stopReconnect();
                    // stopReconnect cancels this timer from inside its own task, which is allowed:
                    // the current run finishes and no further runs happen. The counter is already
                    // zero at this point.
                    reconnectAttemptCount = 0;
                    return;
                }
                
                // 检查Fragment是否仍然附加到Activity
                if (isAdded()) {
                    // 在主线程中执行重连
                    requireActivity().runOnUiThread(() -> {
                        // 尝试重新连接
                        Log.d(TAG, "尝试重新连接WebSocket... (第" + (reconnectAttemptCount + 1) + "次)");
                        // The counter goes up before the limit check. With a limit of 5, the fifth
                        // tick shows the dialog without calling connectWebSocket.
                        reconnectAttemptCount++;
                        
                        // 检查重连次数，如果超过最大次数则提示用户重启应用
                        if (reconnectAttemptCount >= MAX_RECONNECT_ATTEMPTS) {
                            // The restart dialog cannot be cancelled and its only button ends the
                            // process. After this the loop is stopped and no further attempts are
                            // made.
                            Log.e(TAG, "WebSocket重连失败超过" + MAX_RECONNECT_ATTEMPTS + "次，提示用户重启应用");
                            // 显示提示弹窗
                            showRestartAppDialog("Message连接失败", "无法连接到服务器，请重启应用重新连接。");
                            // 停止重连机制
                            stopReconnect();
                            return;
                        }
                        
                        // The previous socket is closed with normal code 1000 before the field is
                        // replaced. Its listener may still deliver onClosed or onFailure later.
                        if (webSocket != null) {
                            webSocket.close(1000, "Reconnecting");
                        }
                        // Reuses the storeId and token read in onCreate. They are not read again
                        // from preferences.
                        connectWebSocket();
                    });
                } else {
                    // Fragment已分离，停止重连
                    stopReconnect();
                }
            }
        }, 0, RECONNECT_INTERVAL);
    }
    
    /**
     * 停止重连机制
     */
    private synchronized void stopReconnect() {
        // Also zeroes the attempt counter, so the next loop counts again from one.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        reconnectAttemptCount = 0;
    }

    
    /**
     * 显示重启应用的弹窗
     */
    private void showRestartAppDialog(String title, String message) {
        // Does nothing when the activity is gone or finishing. It can be called from any thread,
        // because building and showing the dialog is posted to the main thread.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(() -> {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setMessage(message);
                // Confirming ends the whole app process. Because setCancelable(false) blocks back
                // presses and outside taps, the dialog stays until the user confirms.
                builder.setPositiveButton("确定", (dialog, which) -> {
                    // 用户点击确定后退出应用
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                });
                builder.setCancelable(false); // 禁止用户通过其他方式关闭弹窗
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            });
        }
    }

    
    /**
     * 将TTS标记为不可用
     */
    private void checkAndHandleTTSStatus() {
        isTTSWorking = false;
    }
    
    /**
     * 检查整体连接状态，如果任一连接失败则提示用户
     */
    private void checkOverallConnectionStatus() {
        // 检查是否至少有一个连接失败
        if (!isWebSocketConnected && !isTTSWorking) {
            // Message和TTS都失败了
            String errorMessage = "Message和TTS连接均失败，请重启应用重新连接。\n\n";
            
            // 添加错误描述
            errorMessage += "故障: Message连接失败, TTS服务不可用";
            
            // 显示提示弹窗
            showRestartAppDialog("连接失败", errorMessage);
        } else if (!isWebSocketConnected) {
            // 只有Message失败
            String errorMessage = "无法连接到服务器，请重启应用重新连接。\n\n";
            
            // 添加错误描述
            errorMessage += "故障: Message连接失败";
            
            // 显示提示弹窗
            showRestartAppDialog("Message连接失败", errorMessage);
        } else if (!isTTSWorking) {
            // 只有TTS失败
            String errorMessage = "TTS服务不可用，请重启应用重新连接。\n\n";
            
            // 添加错误描述
            errorMessage += "故障: TTS服务不可用";
            
            // 显示提示弹窗
            showRestartAppDialog("TTS服务失败", errorMessage);
        }
    }
    
    /**
     * 更新WebSocket状态指示器
     */
    private void updateWebSocketStatus(boolean isConnected) {
        // Socket callbacks can arrive after the fragment is detached, when requireActivity would
        // throw IllegalStateException. Returning early avoids that.
        if (!isAdded()) {
            return; // 离开看板时关闭连接，回调可能在 Fragment 分离后才到
        }
        // When already on the main thread, runOnUiThread runs the action immediately, so callers
        // that have already posted pay no extra delay.
        requireActivity().runOnUiThread(() -> {
            if (messageStatus != null) {
                if (isConnected) {
                    messageStatus.setText("Message: 已连接");
                    messageStatus.setTextColor(Color.WHITE);
                } else {
                    // 未连接时使用红色字体
                    messageStatus.setText("Message: 未就绪");
                    messageStatus.setTextColor(Color.RED);
                }
            }
        });
        Log.d(TAG, "WebSocket状态: " + (isConnected ? "已连接" : "已断开"));
    }
    
    /**
     * 更新统计数据
     */
    private void updateStatistics() {
        // Posted to the main thread. It writes the same text format as the label built in
        // onCreateView.
        requireActivity().runOnUiThread(() -> {
            if (statisticsStatus != null) {
                statisticsStatus.setText("【共" + totalRooms + "个包厢" + totalDiners + "人就餐】");
            }
        });
    }
    
    /**
     * 从包厢列表中更新统计数据
     */
    private void updateStatisticsFromRoomList(List<ArrivedRoomData> rooms) {
        // Rooms with 4, 6 and 10 diners give 3 rooms and 20 diners. Since dinersNumber is an int,
        // a room whose JSON has no such field adds 0.
        totalRooms = rooms.size();
        totalDiners = 0;
        for (ArrivedRoomData room : rooms) {
            totalDiners += room.dinersNumber;
        }
        updateStatistics();
    }
    
    /**
     * 更新缓存的包厢数据
     */
    private void updateRoomDataCache(UrgeDishInfo urgeDishInfo) {
        // 查找包厢
        boolean found = false;
        for (int i = 0; i < cachedRoomData.size(); i++) {
            ArrivedRoomData room = cachedRoomData.get(i);
            if (room.roomName.equals(urgeDishInfo.roomName)) {
                found = true;
                break;
            }
        }
        
        // 未找到包厢则重新获取包厢列表
        if (!found) {
            fetchArrivedRooms();
        }
        
        // 更新统计数据
        updateStatisticsFromRoomList(cachedRoomData);
    }
    
    /**
     * 添加催菜信息到右侧面板
     */
    private void addUrgeDishToRightPanel(UrgeDishInfo urgeDishInfo) {
        // 更新左侧包厢状态为催菜颜色
        updateRoomInLeftPanel(urgeDishInfo);
        
        // 仅处理未处理的催菜信息（urgeType = 2，processed为null或0）
        if ("2".equals(urgeDishInfo.urgeType)
                && (urgeDishInfo.processed == null || urgeDishInfo.processed == 0)) {
            // 播报文本：{包厢}催菜，{催菜菜品名}
            String speakText = urgeDishInfo.roomName + "催菜，" + urgeDishInfo.dishName;
            // The left card is recolored above regardless. Speech and a new card follow only when
            // the urge is type "2" and processed is null or 0. The spoken text is
            // "<room>催菜，<dish>".
            speakText(speakText);
            
            // 创建催菜信息项
            LinearLayout urgeCard = new LinearLayout(getContext());
            urgeCard.setOrientation(LinearLayout.VERTICAL);
            urgeCard.setPadding(8, 8, 8, 8);
            
            // 设置背景颜色（根据包厢名称）
            int cardColor = getRoomColor(urgeDishInfo.roomName);
            // The color comes from a hash of the room name, not from the urge state, so all urge
            // cards of one room share a color. getRoomColor needs a non-null name.
            urgeCard.setBackgroundColor(cardColor);
            
            // 设置布局参数 - 确保垂直方向占据空间
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // An 8 px gap below each live card separates stacked urges.
            cardParams.setMargins(0, 0, 0, 8); // 添加底部间距
            urgeCard.setLayoutParams(cardParams);
            
            // 设置最小高度确保可见
            urgeCard.setMinimumHeight(80);
            
            // 包厢名和菜品名
            TextView roomAndDish = new TextView(getContext());
            // String concatenation prints a null room or dish name as the text "null".
            roomAndDish.setText(urgeDishInfo.roomName + " - " + urgeDishInfo.dishName);
            roomAndDish.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            roomAndDish.setTextColor(Color.WHITE);
            roomAndDish.setPadding(0, 0, 0, 8);
            urgeCard.addView(roomAndDish);
            
            // 工作人员和时间
            LinearLayout infoLayout = new LinearLayout(getContext());
            infoLayout.setOrientation(LinearLayout.HORIZONTAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            
            TextView staffInfo = new TextView(getContext());
            staffInfo.setText("工作人员: " + urgeDishInfo.urgeStaffName);
            staffInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            staffInfo.setTextColor(Color.WHITE);
            staffInfo.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
            ));
            infoLayout.addView(staffInfo);
            
            TextView timeInfo = new TextView(getContext());
            String createTime = urgeDishInfo.createTime;
            String timePart = "";
            // Expects a timestamp whose characters 11 to 18 are the clock time. A 19-character
            // value ending in 12:30:05 shows "12:30:05". Shorter strings are shown whole, and null
            // shows nothing.
            if (createTime != null && createTime.length() >= 19) {
                timePart = createTime.substring(11, 19); // 提取时间部分（HH:MM:SS）
            } else if (createTime != null) {
                timePart = createTime;
            }
            timeInfo.setText(timePart);
            timeInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            timeInfo.setTextColor(Color.WHITE);
            infoLayout.addView(timeInfo);
            
            // After assembly, the card is inserted at index 1 so the newest urge is on top, and
            // the panel is trimmed to 15 cards from the bottom. An empty-state text left by an
            // earlier load stays a child, moves down and is counted by the trim like a card.
            urgeCard.addView(infoLayout);
            
            // 将催菜信息项添加到面板顶部
            // 索引0是标题"催菜列表"，所以添加到索引1的位置，这样新项目会在最上面
            rightPanel.addView(urgeCard, 1);
            
            // 限制列表项数量
            limitRightPanelItems(15);
        }
    }
    
    /**
     * 更新左侧包厢列表中的包厢状态
     */
    private void updateRoomInLeftPanel(UrgeDishInfo urgeDishInfo) {
        // 标记是否找到包厢
        boolean found = false;
        
        // 记录包厢的最新催菜状态
        latestUrgeTypeMap.put(urgeDishInfo.roomName, urgeDishInfo.urgeType);
        
        // 遍历所有行（跳过标题行）
        for (int i = 1; i < leftPanel.getChildCount(); i++) {
            // Rows are scanned from index 1, then the cards in each row, then each card's
            // TextViews, looking for one whose text equals the room name exactly. The table-info
            // label normally cannot match. If no card shows the name, no view changes, but the
            // type is already stored in latestUrgeTypeMap for the next rebuild.
            View rowView = leftPanel.getChildAt(i);
            if (rowView instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) rowView;
                
                // 遍历行中的所有包厢卡片
                for (int j = 0; j < row.getChildCount(); j++) {
                    View cardView = row.getChildAt(j);
                    if (cardView instanceof LinearLayout) {
                        LinearLayout card = (LinearLayout) cardView;
                        
                        // 查找包厢名称文本视图
                        TextView roomNameTextView = null;
                        for (int k = 0; k < card.getChildCount(); k++) {
                            View childView = card.getChildAt(k);
                            if (childView instanceof TextView) {
                                TextView textView = (TextView) childView;
                                // 检查文本是否与包厢名称一致
                                if (textView.getText() != null && 
                                    textView.getText().toString().equals(urgeDishInfo.roomName)) {
                                    roomNameTextView = textView;
                                    break;
                                }
                            }
                        }
                        
                        // 如果找到包厢名称，则更新颜色
                        if (roomNameTextView != null) {
                            // 根据urgeType设置颜色
                            if ("1".equals(urgeDishInfo.urgeType)) {
                                // 可上菜，绿色
                                card.setBackgroundColor(Color.parseColor(READY_COLOR));
                            } else if ("2".equals(urgeDishInfo.urgeType)) {
                                // 催菜，深橙色
                                card.setBackgroundColor(Color.parseColor(URGENT_COLOR));
                            } else {
                                // 其他状态，默认颜色
                                card.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                            }
                            // 标记找到
                            found = true;
                            // Type "1" paints READY_COLOR, type "2" URGENT_COLOR and anything else
                            // DEFAULT_COLOR. saveCurrentRoomStatus later reads this background
                            // back, so the color survives the refresh that follows.
                            break;
                        }
                    }
                }
                // Also leaves the row loop, so only the first card with this name changes. The
                // room then becomes the latest active one, and a refetch rebuilds the grid with it
                // in front.
                if (found) {
                    break;
                }
            }
        }
        
        // 记录最新动作的包厢名称
        setLatestActiveRoomName(urgeDishInfo.roomName);
        
        // 重新获取包厢列表以刷新显示
        fetchArrivedRooms();
        
        // 更新统计数据
        updateStatisticsFromRoomList(cachedRoomData);
    }
    
    /**
     * 重新排序包厢列表，将更新状态的包厢移到第一位
     */
    private void reorderRoomList(String updatedRoomName) {
        // 如果缓存为空，不进行排序
        if (cachedRoomData.isEmpty() || updatedRoomName == null) {
            return;
        }
        
        // 创建新的排序列表
        List<ArrivedRoomData> reorderedRooms = new ArrayList<>();
        
        // 首先找到需要移到第一位的包厢
        ArrivedRoomData updatedRoom = null;
        for (ArrivedRoomData room : cachedRoomData) {
            if (room.roomName.equals(updatedRoomName)) {
                updatedRoom = room;
                break;
            }
        }
        
        // 将更新状态的包厢添加到第一位
        if (updatedRoom != null) {
            reorderedRooms.add(updatedRoom);
        }
        
        // 添加其他包厢
        for (ArrivedRoomData room : cachedRoomData) {
            if (!room.roomName.equals(updatedRoomName)) {
                reorderedRooms.add(room);
            }
        }
        
        // 更新包厢列表显示
        updateLeftPanelContent(reorderedRooms);
    }
    
    /**
     * 添加新包厢到面板
     */
    private void addNewRoomToPanel(UrgeDishInfo urgeDishInfo) {
        // 获取屏幕宽度
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int panelPadding = 32; // 左右各16px
        int cardMargin = 4; // 每个卡片左右各4px
        int totalPadding = panelPadding + (cardMargin * 2);
        int cardWidth = (screenWidth * 8 / 10 - totalPadding) / 6; // 就餐区域占80%屏幕宽度，除以6
        
        // 创建新包厢卡片
        LinearLayout roomCard = new LinearLayout(getContext());
        roomCard.setOrientation(LinearLayout.VERTICAL);
        roomCard.setPadding(8, 8, 8, 8);
        
        // 根据urgeType设置颜色
        if ("1".equals(urgeDishInfo.urgeType)) {
            // 可上菜，绿色
            roomCard.setBackgroundColor(Color.parseColor(READY_COLOR));
        } else if ("2".equals(urgeDishInfo.urgeType)) {
            // 催菜，深橙色
            roomCard.setBackgroundColor(Color.parseColor(URGENT_COLOR));
        } else {
            // 其他状态，默认颜色
            roomCard.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
        }
        roomCard.setGravity(Gravity.CENTER);
        
        // 设置卡片参数
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                cardWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(cardMargin, 0, cardMargin, 0);
        roomCard.setLayoutParams(cardParams);
        
        // 设置最小高度
        roomCard.setMinimumHeight(80);
        
        // 包厢名称
        TextView roomNameTextView = new TextView(getContext());
        roomNameTextView.setText(urgeDishInfo.roomName);
        roomNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        roomNameTextView.setTextColor(Color.WHITE);
        roomNameTextView.setGravity(Gravity.CENTER);
        roomNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
        roomCard.addView(roomNameTextView);
        
        // 桌位信息
        TextView tableInfo = new TextView(getContext());
        tableInfo.setText("0桌, 0人");
        
        tableInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tableInfo.setTextColor(Color.WHITE);
        tableInfo.setGravity(Gravity.CENTER);
        roomCard.addView(tableInfo);
        
        // 将新包厢添加到面板的第一行（跳过标题行）
        LinearLayout leftPanelFirstRow = null;
        if (leftPanel.getChildCount() > 1) {
            View childView = leftPanel.getChildAt(1);
            if (childView instanceof LinearLayout) {
                leftPanelFirstRow = (LinearLayout) childView;
            }
        }
        
        // 如果第一行不存在，创建新行
        if (leftPanelFirstRow == null) {
            leftPanelFirstRow = new LinearLayout(getContext());
            leftPanelFirstRow.setOrientation(LinearLayout.HORIZONTAL);
            leftPanelFirstRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            leftPanelFirstRow.setPadding(0, 0, 0, 8);
            leftPanel.addView(leftPanelFirstRow, 1);
        }
        
        // 将新包厢添加到第一行的第一位
        leftPanelFirstRow.addView(roomCard, 0);
        
        // 检查第一行是否超过6个包厢
        if (leftPanelFirstRow.getChildCount() > 6) {
            // 将超出的包厢移动到第二行
            View extraRoom = leftPanelFirstRow.getChildAt(6);
            leftPanelFirstRow.removeViewAt(6);
            
            // 获取或创建第二行
            LinearLayout leftPanelSecondRow = null;
            if (leftPanel.getChildCount() > 2) {
                View secondChildView = leftPanel.getChildAt(2);
                if (secondChildView instanceof LinearLayout) {
                    leftPanelSecondRow = (LinearLayout) secondChildView;
                }
            }
            
            if (leftPanelSecondRow == null) {
                leftPanelSecondRow = new LinearLayout(getContext());
                leftPanelSecondRow.setOrientation(LinearLayout.HORIZONTAL);
                leftPanelSecondRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                leftPanel.addView(leftPanelSecondRow, 2);
            }
            
            // 将超出的包厢添加到第二行末尾
            leftPanelSecondRow.addView(extraRoom);
        }
        
        // 更新统计数据
        updateStatisticsFromRoomList(cachedRoomData);
    }
    
    /**
     * 获取已到店包厢列表
     */
    private void fetchArrivedRooms() {
        // The pool task only builds and enqueues the request. OkHttp runs the call on its own
        // threads and invokes the callback there, so the pool thread is freed at once.
        executorService.execute(() -> {
            try {
                // The base URL comes from the tvapp.api system property when set. The store id
                // goes into the query and the token into a Bearer header.
                String url = System.getProperty("tvapp.api", "http://203.0.113.2:8000") + "/scanLogin/getArrivedRooms?storeId=" + storeId;
                
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + token)
                        .build();
                
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "获取包厢列表失败", e);
                        if (isAdded()) {
                            requireActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "获取包厢列表失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                    
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // A body can be read only once. string() reads it fully and closes it,
                            // so the success path needs no separate close.
                            String responseBody = response.body().string();
                            Log.d(TAG, "包厢列表响应: " + responseBody);
                            
                            try {
                                Gson gson = new Gson();
                                // The TypeToken keeps the nested generic type at runtime, so Gson
                                // builds ArrivedRoomData objects inside the envelope instead of
                                // plain maps.
                                Type type = new TypeToken<ApiResponse<List<ArrivedRoomData>>>(){}.getType();
                                ApiResponse<List<ArrivedRoomData>> apiResponse = gson.fromJson(responseBody, type);
                                
                                // Success needs both an HTTP 2xx status and envelope code 200 with
                                // non-null data. An empty list counts as success and shows the
                                // empty-state text.
                                if (apiResponse.code == 200 && apiResponse.data != null) {
                                    requireActivity().runOnUiThread(() -> {
                                        // Goes through the status-preserving rebuild, so colors
                                        // set by socket messages stay on cards after each refresh.
                                        updateLeftPanelContentWithStatusPreservation(apiResponse.data);
                                    });
                                } else {
                                    Log.e(TAG, "获取包厢列表失败，错误码: " + apiResponse.code + ", 错误信息: " + apiResponse.msg);
                                    requireActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "获取包厢列表失败: " + apiResponse.msg, Toast.LENGTH_SHORT).show();
                                    });
                                }
                            } catch (Exception e) {
                                // Bad JSON, or an empty body that makes fromJson return null, ends
                                // here through the exception. The grid is left as it was.
                                Log.e(TAG, "解析包厢列表响应失败: " + e.getMessage());
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(TAG, "获取包厢列表失败，响应码: " + response.code());
                            // The body is closed explicitly on this path because it is never read.
                            response.close();
                            if (isAdded()) {
                                requireActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "获取包厢列表失败，响应码: " + response.code(), Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "请求包厢列表时出错: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 获取最新催菜列表
     */
    private void fetchUrgeDishList() {
        executorService.execute(() -> {
            try {
                // Asks for the 10 newest entries. updateRightPanelContent also caps the display at
                // 10 and shows only type "2".
                String url = System.getProperty("tvapp.api", "http://203.0.113.2:8000") + "/urgeDish/latest?storeId=" + storeId + "&limit=10";
                
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + token)
                        .build();
                
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "获取催菜列表失败", e);
                        if (isAdded()) {
                            requireActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "获取催菜列表失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                    
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String responseBody = response.body().string();
                            Log.d(TAG, "催菜列表响应: " + responseBody);
                            
                            try {
                                Gson gson = new Gson();
                                Type type = new TypeToken<ApiResponse<List<UrgeDishInfo>>>(){}.getType();
                                ApiResponse<List<UrgeDishInfo>> apiResponse = gson.fromJson(responseBody, type);
                                
                                if (apiResponse.code == 200 && apiResponse.data != null) {
                                    requireActivity().runOnUiThread(() -> {
                                        // The initial urge list is drawn without speech. Only
                                        // socket messages trigger announcements.
                                        updateRightPanelContent(apiResponse.data);
                                    });
                                } else {
                                    Log.e(TAG, "获取催菜列表失败，错误码: " + apiResponse.code + ", 错误信息: " + apiResponse.msg);
                                    requireActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "获取催菜列表失败: " + apiResponse.msg, Toast.LENGTH_SHORT).show();
                                    });
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "解析催菜列表响应失败: " + e.getMessage());
                                e.printStackTrace();
                            }
                        } else {
                            // The failure handling mirrors the room fetch: log, close the unread
                            // body, and show a toast only while attached.
                            Log.e(TAG, "获取催菜列表失败，响应码: " + response.code());
                            response.close();
                            if (isAdded()) {
                                requireActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "获取催菜列表失败，响应码: " + response.code(), Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "请求催菜列表时出错: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 更新左侧面板内容
     */
    private void updateLeftPanelContent(List<ArrivedRoomData> rooms) {
        // 清空现有内容（保留标题）
        for (int i = leftPanel.getChildCount() - 1; i >= 1; i--) {
            leftPanel.removeViewAt(i);
        }
        
        // 更新缓存的包厢数据
        cachedRoomData.clear();
        cachedRoomData.addAll(rooms);
        
        // 检查是否有包厢列表
        if (rooms.isEmpty()) {
            TextView emptyView = new TextView(getContext());
            emptyView.setText("暂无已到店包厢");
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emptyView.setTextColor(Color.GRAY);
            emptyView.setPadding(24, 24, 24, 24);
            leftPanel.addView(emptyView);
            
            // 更新统计数据
            updateStatisticsFromRoomList(rooms);
            return;
        }
        
        // 创建网格布局，每行6个卡片
        int cardsPerRow = 6;
        LinearLayout currentRow = null;
        
        for (int i = 0; i < rooms.size(); i++) {
            ArrivedRoomData room = rooms.get(i);
            
            // 创建新行
            if (i % cardsPerRow == 0) {
                currentRow = new LinearLayout(getContext());
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                currentRow.setPadding(0, 0, 0, 8);
                leftPanel.addView(currentRow);
            }
            
            // 创建包厢卡片
            LinearLayout roomCard = new LinearLayout(getContext());
            roomCard.setOrientation(LinearLayout.VERTICAL);
            roomCard.setPadding(8, 8, 8, 8);
            roomCard.setBackgroundColor(Color.parseColor(DEFAULT_COLOR)); // 使用默认颜色
            roomCard.setGravity(Gravity.CENTER);
            
            // 计算每个卡片的宽度
            // 计算方式：(屏幕宽度 * 0.8 - 左右padding - 卡片左右间距) / 每行卡片数
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int panelPadding = 32; // 左右各16px
            int cardMargin = 4; // 每个卡片左右各4px
            int totalPadding = panelPadding + (cardMargin * 2);
            int cardWidth = (screenWidth * 8 / 10 - totalPadding) / cardsPerRow;
            
            // 设置卡片宽度为计算的宽度
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    cardWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(cardMargin, 0, cardMargin, 0);
            roomCard.setLayoutParams(cardParams);
            
            // 包厢名称
            TextView roomNameTextView = new TextView(getContext());
            roomNameTextView.setText(room.roomName);
            roomNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            roomNameTextView.setTextColor(Color.WHITE);
            roomNameTextView.setGravity(Gravity.CENTER);
            roomNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
            roomCard.addView(roomNameTextView);
            
            // 桌位信息
            TextView tableInfo = new TextView(getContext());
            tableInfo.setText(room.tablesNumber + "桌, " + room.dinersNumber + "人");
            tableInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tableInfo.setTextColor(Color.WHITE);
            tableInfo.setGravity(Gravity.CENTER);
            roomCard.addView(tableInfo);
            
            // 将卡片添加到当前行
            currentRow.addView(roomCard);
        }
        
        // 更新统计数据
        updateStatisticsFromRoomList(rooms);
    }
    
    /**
     * 更新左侧面板内容，保留包厢原始颜色状态
     */
    private void updateLeftPanelContentWithStatusPreservation(List<ArrivedRoomData> rooms) {
        // 在更新前保存当前包厢颜色状态
        saveCurrentRoomStatus();
        
        // 清空现有内容（保留标题）
        for (int i = leftPanel.getChildCount() - 1; i >= 1; i--) {
            // saveCurrentRoomStatus must run before this removal, because it reads colors from the
            // very cards being removed.
            leftPanel.removeViewAt(i);
        }
        
        // 更新缓存的包厢数据
        cachedRoomData.clear();
        // The cache keeps the server order. The reordered list below is only used for display and
        // statistics.
        cachedRoomData.addAll(rooms);
        
        // 检查是否有包厢列表
        if (rooms.isEmpty()) {
            // An empty list shows a grey placeholder at index 1 and zero totals.
            // saveCurrentRoomStatus skips that placeholder next time because it is not a
            // LinearLayout.
            TextView emptyView = new TextView(getContext());
            emptyView.setText("暂无已到店包厢");
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emptyView.setTextColor(Color.GRAY);
            emptyView.setPadding(24, 24, 24, 24);
            leftPanel.addView(emptyView);
            
            // 更新统计数据
            updateStatisticsFromRoomList(rooms);
            return;
        }
        
        // 创建网格布局，每行6个卡片
        int cardsPerRow = 6;
        // Assigned on the first loop pass, since 0 % 6 == 0, so addView never sees null.
        LinearLayout currentRow = null;
        
        // 重新排序包厢列表，优先显示最新动作的包厢
        List<ArrivedRoomData> orderedRooms = new ArrayList<>();
        // For rooms [A, B, C] with B most recently active, the order becomes [B, A, C]. If the
        // active name is not in the list, the order is unchanged. When several rooms share that
        // name, the first moves to the front and the others are left out of the second pass.
        String latestActiveRoomName = getLatestActiveRoomName();
        if (latestActiveRoomName != null) {
            // 首先添加最新动作的包厢
            for (ArrivedRoomData room : rooms) {
                if (room.roomName.equals(latestActiveRoomName)) {
                    orderedRooms.add(room);
                    break;
                }
            }
            // 然后添加其他包厢
            for (ArrivedRoomData room : rooms) {
                if (!room.roomName.equals(latestActiveRoomName)) {
                    orderedRooms.add(room);
                }
            }
        } else {
            // 如果没有最新动作的包厢，使用原始顺序
            orderedRooms.addAll(rooms);
        }
        
        for (int i = 0; i < orderedRooms.size(); i++) {
            ArrivedRoomData room = orderedRooms.get(i);
            
            // 创建新行
            if (i % cardsPerRow == 0) {
                // Every sixth room starts a new horizontal row. For example, 14 rooms give rows of
                // 6, 6 and 2.
                currentRow = new LinearLayout(getContext());
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                currentRow.setPadding(0, 0, 0, 8);
                leftPanel.addView(currentRow);
            }
            
            // 创建包厢卡片
            LinearLayout roomCard = new LinearLayout(getContext());
            roomCard.setOrientation(LinearLayout.VERTICAL);
            roomCard.setPadding(8, 8, 8, 8);
            
            // 优先使用roomStatusMap中的颜色，确保包厢颜色保留
            Integer originalColor = roomStatusMap.get(room.roomName);
            if (originalColor != null) {
                // A saved color wins, so a room keeps whatever color its card had before the
                // refresh. Only rooms with no previous card, such as new arrivals, fall back to
                // their latest urge type and then to the default.
                roomCard.setBackgroundColor(originalColor);
            } else {
                // 如果没有保存的颜色，检查是否有最新的催菜状态
                String latestUrgeType = latestUrgeTypeMap.get(room.roomName);
                if ("1".equals(latestUrgeType)) {
                    // 可上菜，绿色
                    roomCard.setBackgroundColor(Color.parseColor(READY_COLOR));
                } else if ("2".equals(latestUrgeType)) {
                    // 催菜，深橙色
                    roomCard.setBackgroundColor(Color.parseColor(URGENT_COLOR));
                } else {
                    // 默认颜色
                    roomCard.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                }
            }
            roomCard.setGravity(Gravity.CENTER);
            
            // 计算每个卡片的宽度
            // 计算方式：(屏幕宽度 * 0.8 - 左右padding - 卡片左右间距) / 每行卡片数
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int panelPadding = 32; // 左右各16px
            int cardMargin = 4; // 每个卡片左右各4px
            int totalPadding = panelPadding + (cardMargin * 2);
            // With a 1920 px wide screen: 1920 * 8 / 10 = 1536, minus 40 leaves 1496, and integer
            // division by 6 gives 249 px per card. Each card also gets 4 px margins on both sides.
            int cardWidth = (screenWidth * 8 / 10 - totalPadding) / cardsPerRow;
            
            // 设置卡片宽度为计算的宽度
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    cardWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(cardMargin, 0, cardMargin, 0);
            roomCard.setLayoutParams(cardParams);
            
            // 设置最小高度
            roomCard.setMinimumHeight(80);
            
            // 包厢名称
            TextView roomNameTextView = new TextView(getContext());
            roomNameTextView.setText(room.roomName);
            roomNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            roomNameTextView.setTextColor(Color.WHITE);
            roomNameTextView.setGravity(Gravity.CENTER);
            roomNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
            roomCard.addView(roomNameTextView);
            
            // 桌位信息
            TextView tableInfo = new TextView(getContext());
            // tablesNumber is text and dinersNumber a number. A missing tablesNumber is shown as
            // "null".
            tableInfo.setText(room.tablesNumber + "桌, " + room.dinersNumber + "人");
            tableInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tableInfo.setTextColor(Color.WHITE);
            tableInfo.setGravity(Gravity.CENTER);
            roomCard.addView(tableInfo);
            
            // 将卡片添加到当前行
            currentRow.addView(roomCard);
        }
        
        // 更新统计数据
        updateStatisticsFromRoomList(orderedRooms);
    }
    
    /**
     * 获取最新动作的包厢名称
     */
    private String getLatestActiveRoomName() {
        return latestActiveRoomName;
    }
    
    /**
     * 设置最新动作的包厢名称
     */
    private void setLatestActiveRoomName(String roomName) {
        latestActiveRoomName = roomName;
    }
    
    /**
     * 保存当前包厢颜色状态
     */
    private void saveCurrentRoomStatus() {
        // 清空之前的状态
        roomStatusMap.clear();
        
        // 遍历左侧面板的所有包厢卡片，保存颜色状态
        // 跳过第一个子元素（标题）
        for (int i = 1; i < leftPanel.getChildCount(); i++) {
            // The map is cleared first, so it holds only rooms whose cards are on screen now.
            // Children that are not LinearLayouts, such as the empty-state text, are skipped.
            View rowView = leftPanel.getChildAt(i);
            if (rowView instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) rowView;
                
                // 遍历行中的所有包厢卡片
                for (int j = 0; j < row.getChildCount(); j++) {
                    View cardView = row.getChildAt(j);
                    if (cardView instanceof LinearLayout) {
                        LinearLayout card = (LinearLayout) cardView;
                        
                        // 查找包厢名称文本视图
                        TextView roomNameTextView = null;
                        for (int k = 0; k < card.getChildCount(); k++) {
                            View childView = card.getChildAt(k);
                            if (childView instanceof TextView) {
                                // 取第一个有文本的TextView作为包厢名称
                                TextView textView = (TextView) childView;
                                // Takes the first TextView in the card. In the cards built here
                                // that is the room name, because it is added before the table-info
                                // label; swapping that order would key colors by table text.
                                if (textView.getText() != null) {
                                    roomNameTextView = textView;
                                    break;
                                }
                            }
                        }
                        
                        // 如果找到包厢名称，则保存颜色
                        if (roomNameTextView != null) {
                            String roomName = roomNameTextView.getText().toString();
                            // 获取背景颜色
                            Drawable background = card.getBackground();
                            int color;
                            if (background instanceof ColorDrawable) {
                                // Cards colored with setBackgroundColor carry a ColorDrawable. Any
                                // other background is recorded as DEFAULT_COLOR.
                                color = ((ColorDrawable) background).getColor();
                            } else {
                                color = Color.parseColor(DEFAULT_COLOR);
                            }
                            // When two cards show the same name, the later card's color overwrites
                            // the earlier one.
                            roomStatusMap.put(roomName, color);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 更新右侧面板内容
     */
    private void updateRightPanelContent(List<UrgeDishInfo> urgeDishList) {
        // 清空现有内容（保留标题）
        for (int i = rightPanel.getChildCount() - 1; i >= 1; i--) {
            // Clears everything below the title, including live cards added earlier by socket
            // messages.
            rightPanel.removeViewAt(i);
        }
        
        // 检查是否有催菜列表
        if (urgeDishList.isEmpty()) {
            // A null list would throw here. The caller has already checked that data is non-null.
            TextView emptyView = new TextView(getContext());
            emptyView.setText("暂无催菜信息");
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emptyView.setTextColor(Color.GRAY);
            emptyView.setPadding(24, 24, 24, 24);
            rightPanel.addView(emptyView);
            return;
        }
        
        // 只显示催菜信息（urgeType=2），最多10个
        int displayedCount = 0;
        for (UrgeDishInfo urgeDish : urgeDishList) {
            if ("2".equals(urgeDish.urgeType)) {
                // 检查催菜信息ID是否已经处理过
                if (urgeDish.id != null && processedUrgeDishIds.contains(urgeDish.id)) {
                    // Entries already seen, whether through this load, the socket or a saved id,
                    // are skipped. Unlike live urges, the processed field is not consulted on this
                    // path.
                    Log.d(TAG, "初始化催菜信息ID " + urgeDish.id + " 已处理过，跳过");
                    continue;
                }
                
                // 记录已处理的催菜信息ID
                if (urgeDish.id != null) {
                    // Each new id rewrites the whole stored set, so a list of 10 new urges writes
                    // preferences 10 times.
                    processedUrgeDishIds.add(urgeDish.id);
                    // 保存已处理的催菜信息ID
                    saveProcessedUrgeDishIds();
                }
                // 创建催菜信息项
                LinearLayout urgeCard = new LinearLayout(getContext());
                urgeCard.setOrientation(LinearLayout.VERTICAL);
                urgeCard.setPadding(8, 8, 8, 8);
                
                // 设置背景颜色（根据包厢名称）
                int cardColor = getRoomColor(urgeDish.roomName);
                urgeCard.setBackgroundColor(cardColor);
                
                // 设置布局参数 - 确保垂直方向占据空间
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                cardParams.setMargins(0, 4, 0, 4);
                urgeCard.setLayoutParams(cardParams);
                
                // 设置最小高度确保可见
                urgeCard.setMinimumHeight(80);
                
                // 包厢名和菜品名
                TextView roomAndDish = new TextView(getContext());
                roomAndDish.setText(urgeDish.roomName + " - " + urgeDish.dishName);
                roomAndDish.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                roomAndDish.setTextColor(Color.WHITE);
                roomAndDish.setPadding(0, 0, 0, 8);
                urgeCard.addView(roomAndDish);
                
                // 工作人员和时间
                LinearLayout infoLayout = new LinearLayout(getContext());
                infoLayout.setOrientation(LinearLayout.HORIZONTAL);
                infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                
                TextView staffInfo = new TextView(getContext());
                staffInfo.setText("工作人员: " + urgeDish.urgeStaffName);
                staffInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                staffInfo.setTextColor(Color.WHITE);
                staffInfo.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
                ));
                infoLayout.addView(staffInfo);
                
                TextView timeInfo = new TextView(getContext());
                String createTime = urgeDish.createTime;
                String timePart = "";
                if (createTime != null && createTime.length() >= 19) {
                    // The clock-time rule is the same as for live cards: characters 11 to 18 when
                    // the string has at least 19 characters, otherwise the whole string.
                    timePart = createTime.substring(11, 19); // 提取时间部分（HH:MM:SS）
                } else if (createTime != null) {
                    timePart = createTime;
                }
                timeInfo.setText(timePart);
                timeInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                timeInfo.setTextColor(Color.WHITE);
                infoLayout.addView(timeInfo);
                
                urgeCard.addView(infoLayout);
                
                // 将催菜信息项添加到面板
                rightPanel.addView(urgeCard);
                // Cards are appended in server order below the title, unlike live urges, which go
                // on top. Counting stops after 10 cards are shown.
                displayedCount++;
                
                // 只显示10个催菜信息
                if (displayedCount >= 10) {
                    break;
                }
            }
        }
        
        // 如果没有催菜信息（urgeType=2）
        if (displayedCount == 0) {
            // Also reached when the list had entries but none were type "2", or all were already
            // processed.
            TextView emptyView = new TextView(getContext());
            emptyView.setText("暂无催菜信息");
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emptyView.setTextColor(Color.GRAY);
            emptyView.setPadding(24, 24, 24, 24);
            rightPanel.addView(emptyView);
        }
    }
    
    /**
     * 从SharedPreferences中读取认证token
     */
    private String getAuthToken() {
        // Called from onCreate, while the activity is attached. A missing token yields the empty
        // string after a toast, and requests still go out with that empty value.
        SharedPreferences prefs = requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // 从SharedPreferences中读取token
        String token = prefs.getString("token", "");
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "警告: 未找到认证token，API请求可能会失败");
            // 提示用户重新登录
            requireActivity().runOnUiThread(() -> {
                Toast.makeText(getContext(), "未找到认证信息，请先登录", Toast.LENGTH_LONG).show();
            });
        }
        return token;
    }
    
    /**
     * 获取当前选择的门店名称
     */
    private String getCurrentTenantName() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Returns the placeholder text when no name is stored.
        return prefs.getString("selected_tenant_name", "未选择门店");
    }
    
    /**
     * 从SharedPreferences中读取当前选择的门店ID
     */
    private Long getCurrentTenantId() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        try {
            // SharedPreferences throws ClassCastException when the key holds a value of another
            // type. An id saved as an int is therefore read through getInt and widened. A missing
            // key gives -1.
            return prefs.getLong("selected_tenant_id", -1);
        } catch (ClassCastException e) {
            return (long) prefs.getInt("selected_tenant_id", -1);
        }
    }
    
    /**
     * 从SharedPreferences中加载已处理的催菜信息ID
     */
    private void loadProcessedUrgeDishIds() {
        SharedPreferences prefs = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Ids are stored as one comma-separated string, such as "12,57,103". An empty string means
        // nothing was saved.
        String processedIdsString = prefs.getString(PROCESSED_IDS_KEY, "");
        if (!processedIdsString.isEmpty()) {
            String[] idStrings = processedIdsString.split(",");
            for (String idString : idStrings) {
                try {
                    // Each piece is trimmed and parsed. A non-numeric piece is logged and skipped
                    // without stopping the load, so " 57" still yields 57.
                    Long id = Long.parseLong(idString.trim());
                    if (id != null) {
                        processedUrgeDishIds.add(id);
                    }
                } catch (NumberFormatException e) {
                    Log.w(TAG, "无法解析催菜信息ID: " + idString);
                }
            }
        }
    }
    
    /**
     * 保存已处理的催菜信息ID到SharedPreferences
     */
    private void saveProcessedUrgeDishIds() {
        // The whole set is written each time, in HashSet order, which the loader does not depend
        // on. apply() writes to disk in the background.
        SharedPreferences prefs = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        for (Long id : processedUrgeDishIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        editor.putString(PROCESSED_IDS_KEY, sb.toString());
        editor.apply();
    }
    
    /**
     * 根据包厢名称获取固定颜色，同一个包厢始终使用相同的颜色
     */
    private int getRoomColor(String roomName) {
        // 预定义颜色数组
        int[] colors = {
            Color.parseColor("#3F51B5"), // 靛蓝
            Color.parseColor("#9C27B0"), // 紫色
            Color.parseColor("#FF9800"), // 橙色
            Color.parseColor("#795548"), // 棕色
            Color.parseColor("#009688"), // 青色
            Color.parseColor("#607D8B"), // 蓝色灰
            Color.parseColor("#E91E63"), // 粉色
            Color.parseColor("#FF5722"), // 深橙
            Color.parseColor("#4CAF50"), // 绿色
            Color.parseColor("#00BCD4"), // 青色
            Color.parseColor("#8BC34A"), // 浅绿色
            Color.parseColor("#FFC107")  // 琥珀色
        };
        
        // 根据包厢名称的哈希值计算颜色索引，确保同一个包厢每次都得到相同的颜色
        int hashCode = roomName.hashCode();
        // 使用绝对值和取模运算确保索引在有效范围内
        int colorIndex = Math.abs(hashCode) % colors.length;
        
        // 添加调试日志，记录颜色使用情况
        Log.d(TAG, "颜色分配: 包厢 " + roomName + " 使用固定颜色，颜色索引: " + colorIndex + ", 颜色值: " + colors[colorIndex]);
        
        // The index is |hashCode| % 12. String.hashCode depends only on the characters, so a room
        // gets the same color on every run. A hash of 30 gives index 6, and -25 gives index 1.
        return colors[colorIndex];
    }
    
    /**
     * 语音播报文本
     */
    private void speakText(String text) {
        // The enqueue and the flag check happen under one lock. A new text starts the chain only
        // when none is running; otherwise it waits in order behind the current one.
        synchronized (ttsQueue) {
            ttsQueue.offer(text);
            if (!isProcessingTTS) {
                // The lock is re-entered inside processNextTTS, so the flag turns true before any
                // other caller can check it.
                processNextTTS();
            }
        }
    }
    
    /**
     * 处理下一个TTS文本
     */
    private void processNextTTS() {
        String text;
        synchronized (ttsQueue) {
            // Polling an empty queue ends the chain by clearing the flag. The next speakText
            // starts it again.
            text = ttsQueue.poll();
            if (text == null) {
                isProcessingTTS = false;
                Log.d(TAG, "TTS队列为空，停止处理");
                return;
            }
            Log.d(TAG, "处理下一个TTS文本: " + text + "，队列剩余: " + ttsQueue.size());
            isProcessingTTS = true;
        }
        
        // execute() below blocks, so the call runs on a pool thread. At most one text is being
        // fetched or played at a time, because the next poll happens only from a completion or
        // failure path.
        executorService.execute(() -> {
            try {
                // 调用API生成语音
                Log.d(TAG, "开始TTS API请求: " + text);
                // The body asks for MP3 output with a fixed voice. The text is passed through
                // Gson.toJson, so quotes or backslashes in room or dish names are escaped inside
                // the input field.
                MediaType JSON = MediaType.get("application/json; charset=utf-8");
                // 文本经JSON转义后写入请求体
                String json = "{\"input\":" + new Gson().toJson(text) + ",\"voice\":\"zh-CN-XiaoxiaoNeural\",\"response_format\":\"mp3\"}";
                
                RequestBody body = RequestBody.create(json, JSON);
                Request request = new Request.Builder()
                        .url(TTS_API_URL)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", "Bearer YOUR_TTS_API_KEY")
                        .build();
                
                // 发送请求
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // 获取音频数据
                    byte[] audioData = response.body().bytes();
                    // bytes() reads the whole clip into memory and closes the body. The success
                    // then resets the failure counter, so only consecutive failures can reach the
                    // limit.
                    Log.d(TAG, "TTS API请求成功，音频数据长度: " + audioData.length);
                    
                    // 重置失败计数
                    ttsFailureCount = 0;
                    
                    // 在主线程播放音频
                    requireActivity().runOnUiThread(() -> {
                        Log.d(TAG, "准备播放TTS音频: " + text);
                        // The chain continues only from playAudio's completion callback. The next
                        // text is requested after the current clip has finished playing or has
                        // failed to play.
                        playAudio(audioData, () -> {
                            Log.d(TAG, "TTS播报完成: " + text);
                            requireActivity().runOnUiThread(() -> {
                                Log.d(TAG, "继续处理下一个TTS");
                                processNextTTS();
                            });
                        });
                    });
                } else {
                    Log.e(TAG, "TTS API请求失败: " + response.code() + ", 响应: " + response.message());
                    // The unread body is closed here. code() and message() come from the status
                    // line, so they stay readable afterwards.
                    response.close();
                    // 在主线程显示错误提示
                    requireActivity().runOnUiThread(() -> {
                        // 显示错误提示
                        showTTSErrorDialog("TTS API请求失败", "TTS服务请求失败，状态码: " + response.code() + ", 响应: " + response.message());
                    });
                    
                    // 增加失败计数
                    ttsFailureCount++;
                    Log.e(TAG, "TTS连续失败次数: " + ttsFailureCount);
                    
                    // 检查是否达到最大失败次数
                    if (ttsFailureCount >= MAX_TTS_FAILURES) {
                        // The fifth failure in a row shows the restart dialog on top of the
                        // per-failure error dialog. The queue keeps draining afterwards.
                        Log.e(TAG, "TTS连续失败超过" + MAX_TTS_FAILURES + "次，提示用户重启应用");
                        isTTSWorking = false;
                        // 提示用户重启应用
                        showRestartAppDialog("TTS服务失败", "TTS服务连续失败，请重启应用重新连接。\n\n故障: TTS服务不可用");
                    }
                    
                    // 在主线程继续处理下一个TTS
                    requireActivity().runOnUiThread(() -> {
                        Log.d(TAG, "TTS API请求失败，继续处理下一个");
                        // A failed text is dropped, not retried; the chain moves on to the next
                        // queued text.
                        processNextTTS();
                    });
                }
            } catch (Exception e) {
                // Covers network errors and I/O errors from the blocking call. The same counter
                // and limit apply as for a failed status.
                Log.e(TAG, "TTS API调用异常: " + e.getMessage());
                e.printStackTrace();
                // 在主线程显示错误提示（Fragment 已分离时不再提示）
                if (isAdded()) {
                    requireActivity().runOnUiThread(() -> {
                        // 显示错误提示
                        showTTSErrorDialog("TTS API调用异常", "TTS服务调用异常: " + e.getMessage());
                    });
                }
                
                // 增加失败计数
                ttsFailureCount++;
                Log.e(TAG, "TTS连续失败次数: " + ttsFailureCount);
                
                // 检查是否达到最大失败次数
                if (ttsFailureCount >= MAX_TTS_FAILURES) {
                    Log.e(TAG, "TTS连续失败超过" + MAX_TTS_FAILURES + "次，提示用户重启应用");
                    isTTSWorking = false;
                    // 提示用户重启应用
                    showRestartAppDialog("TTS服务失败", "TTS服务连续失败，请重启应用重新连接。\n\n故障: TTS服务不可用");
                }
                
                // 在主线程继续处理下一个TTS
                if (isAdded()) {
                    // The chain is only resumed while attached. After detachment the remaining
                    // texts stay queued until onDestroy clears them.
                    requireActivity().runOnUiThread(() -> {
                        Log.d(TAG, "TTS API调用异常，继续处理下一个");
                        processNextTTS();
                    });
                }
            }
        });
    }
    
    /**
     * 播放音频数据
     */
    private void playAudio(byte[] audioData, Runnable onCompletion) {
        Log.d(TAG, "开始播放音频，数据长度: " + audioData.length);
        MediaPlayer mediaPlayer = null;
        File tempFile = null;
        
        // MediaPlayer is given a file path, so the bytes are first written to a uniquely named
        // temp file in the cache directory. The four end paths (completion, playback error, start
        // failure, set-up exception) each release the player, delete the file and still run
        // onCompletion so the queue moves on.
        try {
            // 创建临时文件
            tempFile = File.createTempFile("tts_", ".mp3", requireContext().getCacheDir());
            Log.d(TAG, "创建临时文件: " + tempFile.getAbsolutePath());
            
            // 写入音频数据
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(audioData);
            }
            
            // 创建MediaPlayer
            mediaPlayer = new MediaPlayer();
            Log.d(TAG, "创建MediaPlayer实例: " + mediaPlayer.toString());
            
            // 设置音频属性
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .build();
            // Marks the stream as speech for an assistant-type use instead of the default media
            // attributes.
            mediaPlayer.setAudioAttributes(audioAttrib);
            Log.d(TAG, "设置Lollipop以上音频属性");
            
            mediaPlayer.setDataSource(tempFile.getAbsolutePath());
            // The one-element array is a mutable flag that the lambdas below can share.
            // releaseMediaPlayerSafely checks and sets it, so the player is released at most once
            // even if several paths fire.
            Log.d(TAG, "设置音频数据源");
            
            // 用于跟踪是否已经释放资源
            final boolean[] isReleased = {false};
            // 供回调中删除临时文件
            final File finalTempFile = tempFile;
            
            // 播放完成监听
            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d(TAG, "TTS音频播放完成");
                releaseMediaPlayerSafely(mp, isReleased);
                deleteTempFileSafely(finalTempFile);
                Log.d(TAG, "临时文件已删除");
                // When the fragment is no longer attached, the completion callback is skipped
                // after clean-up, and no further text is fetched.
                if (onCompletion != null && isAdded()) {
                    // 在主线程执行完成回调
                    requireActivity().runOnUiThread(() -> {
                        try {
                            onCompletion.run();
                            Log.d(TAG, "TTS完成回调执行成功");
                        } catch (Exception e) {
                            Log.e(TAG, "完成回调执行出错: " + e.getMessage());
                        }
                    });
                }
            });
            
            // 错误监听
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "MediaPlayer错误: what=" + what + ", extra=" + extra);
                
                // 显示错误提示
                    showTTSErrorDialog("TTS播放错误", "TTS音频播放失败: 错误代码 " + what + ", 附加信息: " + extra);
                
                // 即使出错也释放资源
                releaseMediaPlayerSafely(mp, isReleased);
                deleteTempFileSafely(finalTempFile);
                
                if (onCompletion != null) {
                    // 在主线程执行错误回调
                    requireActivity().runOnUiThread(() -> {
                        try {
                            onCompletion.run();
                        } catch (Exception e) {
                            Log.e(TAG, "错误回调执行出错: " + e.getMessage());
                        }
                    });
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for this error.
                return true;
            });
            
            // 添加信息监听，帮助调试
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                Log.d(TAG, "MediaPlayer信息: what=" + what + ", extra=" + extra);
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    Log.d(TAG, "MediaPlayer开始缓冲");
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    Log.d(TAG, "MediaPlayer缓冲结束");
                } else {
                    Log.d(TAG, "MediaPlayer其他信息: " + what);
                }
                // Returning false leaves the info event unconsumed. It is only logged.
                return false;
            });
            
            // 准备播放
            Log.d(TAG, "开始异步准备MediaPlayer");
            mediaPlayer.prepareAsync();
            // The listener is set after prepareAsync but still in time: this method runs on the
            // main thread, and the prepared event is delivered through that thread's looper, which
            // cannot run it before this method returns.
            mediaPlayer.setOnPreparedListener(mp -> {
                Log.d(TAG, "TTS音频准备完成，开始播放");
                try {
                    mp.start();
                    Log.d(TAG, "MediaPlayer已开始播放");
                } catch (Exception e) {
                    Log.e(TAG, "开始播放音频时出错: " + e.getMessage());
                    
                    // 显示错误提示
                    showTTSErrorDialog("TTS播放错误", "无法开始播放TTS音频: " + e.getMessage());
                    
                    // If start() throws, clean-up and continuation run here, because neither the
                    // completion nor the error listener will fire for this clip.
                    releaseMediaPlayerSafely(mp, isReleased);
                    deleteTempFileSafely(finalTempFile);
                    if (onCompletion != null) {
                        // 在主线程执行完成回调
                        requireActivity().runOnUiThread(() -> {
                            try {
                                onCompletion.run();
                            } catch (Exception ex) {
                                Log.e(TAG, "播放失败后回调执行出错: " + ex.getMessage());
                            }
                        });
                    }
                }
            });
            
        } catch (Exception e) {
            // Reached when creating or writing the temp file or setting the data source fails. The
            // player may still be null at that point, hence the null check below.
            Log.e(TAG, "播放音频失败: " + e.getMessage());
            e.printStackTrace();
            
            // 显示错误提示
            showTTSErrorDialog("TTS播放错误", "TTS音频播放失败: " + e.getMessage());
            
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ex) {
                    Log.e(TAG, "异常情况下释放MediaPlayer失败: " + ex.getMessage());
                }
            }
            deleteTempFileSafely(tempFile);
            if (onCompletion != null) {
                // 在主线程执行异常回调
                requireActivity().runOnUiThread(() -> {
                    try {
                        onCompletion.run();
                    } catch (Exception ex) {
                        Log.e(TAG, "异常处理中的回调执行出错: " + ex.getMessage());
                    }
                });
            }
        }
    }
    
    /**
     * 安全释放MediaPlayer资源
     */
    private void releaseMediaPlayerSafely(MediaPlayer mp, boolean[] isReleased) {
        Log.d(TAG, "开始释放MediaPlayer资源");
        // The first call for a player stops it if it is playing, then resets and releases it.
        // Later calls only log. If any step throws, the flag stays false.
        if (mp != null && !isReleased[0]) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                    Log.d(TAG, "已停止正在播放的MediaPlayer");
                } else {
                    Log.d(TAG, "MediaPlayer未在播放状态");
                }
                mp.reset();
                Log.d(TAG, "已重置MediaPlayer");
                mp.release();
                Log.d(TAG, "已释放MediaPlayer");
                isReleased[0] = true;
            } catch (Exception e) {
                Log.e(TAG, "安全释放MediaPlayer出错: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "MediaPlayer为null或已被释放");
        }
        Log.d(TAG, "MediaPlayer资源释放完成");
    }
    
    /**
     * 安全删除临时文件
     */
    private void deleteTempFileSafely(File tempFile) {
        try {
            // Null and already missing files are skipped. The boolean result of delete() is not
            // checked.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "安全删除临时文件出错: " + e.getMessage());
        }
    }
    
    /**
     * 显示TTS错误提示弹窗
     */
    private void showTTSErrorDialog(String title, String message) {
        // 检查Activity是否存在且未被销毁
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Cancelable, unlike the restart dialog. Each failure opens its own dialog, so several
            // failures in a row stack several dialogs.
            getActivity().runOnUiThread(() -> {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.setCancelable(true);
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            });
        }
    }
    
    // 空实现
    private void releaseCurrentPlayer() {
    }
    
    /**
     * 限制右侧面板项目数量
     */
    private void limitRightPanelItems(int maxItems) {
        // Index 0 is the title, so at most maxItems cards remain at indices 1..maxItems. Removal
        // starts from the end, where the oldest cards sit. With 17 children and a limit of 15,
        // only index 16 is removed, leaving the title plus 15 cards.
        int childCount = rightPanel.getChildCount();
        // 减去标题项一个(index 0)
        if (childCount > maxItems + 1) {
            // 移除最旧的项目(从最后一个开始)
            for (int i = childCount - 1; i > maxItems; i--) {
                rightPanel.removeViewAt(i);
            }
        }
    }
    
    // 数据模型类
    
    // API响应模型类
    public static class ApiResponse<T> {
        /**
         * The server envelope. code is the server's own status (callers treat 200 as success), msg
         * its message, and data the payload typed by the TypeToken at each call site.
         */
        public int code;
        public String msg;
        public T data;
    }
    
    // 已到店包厢数据模型
    public static class ArrivedRoomData {
        /**
         * Gson fills fields by name, and dinersNumber is 0 when absent. Of these fields, this
         * class reads only roomName, tablesNumber and dinersNumber.
         */
        public Long id;
        public String roomName;
        public String tablesNumber;
        public int dinersNumber;
        public String scheduledTime;
        public String customerName;
        public String phone;
    }
    
    // 催菜信息数据模型
    public static class UrgeDishInfo {
        /**
         * id is the duplicate key, urgeType "1" or "2" selects serve or urge handling, and
         * processed null or 0 marks a live urge as not yet handled. createTime is shown by its
         * clock part.
         */
        public Long id;
        public String roomName;
        public String dishName;
        public String urgeType; // 1=上菜, 2=催菜
        public Long reservationsId;
        public String urgeStaffName;
        public String createTime;
        public Long storeId;
        public Integer processed;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 关闭WebSocket连接
        if (webSocket != null) {
            // The socket is closed with normal code 1000. Its callbacks may still arrive
            // afterwards, where the isAdded checks skip UI work.
            webSocket.close(1000, "Fragment销毁");
        }
        // 停止心跳和重连机制
        stopHeartbeat();
        // Both timers are cancelled so no ping or reconnect task runs after destruction.
        // stopReconnect also resets the attempt counter.
        stopReconnect();
        // 关闭线程池
        if (executorService != null) {
            // shutdown() lets already submitted tasks finish but rejects new ones.
            executorService.shutdown();
        }
        
        // 清空TTS队列
        synchronized (ttsQueue) {
            // Pending texts are dropped and the flag is cleared under the queue lock, so nothing
            // queued before this point is spoken.
            ttsQueue.clear();
            isProcessingTTS = false;
        }
    }
}
