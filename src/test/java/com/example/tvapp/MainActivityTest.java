/*
 * Tests the dashboard MainActivity hosts, with store 7 chosen and MockBackend serving rooms,
 * startup urges, the urge WebSocket and the speech endpoint. Cases cover header totals, startup
 * urges remembered across restarts, live events that reorder and colour rooms, repeated event ids,
 * the lost-connection status, the speech queue and its failure dialog, and callbacks that arrive
 * after the activity is destroyed. Helpers start the board, wait for its initial state, and read
 * text order and room colours from the view tree.
 */
package com.example.tvapp;

import static com.example.tvapp.MockBackend.find;
import static com.example.tvapp.MockBackend.texts;
import static com.example.tvapp.MockBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;

/** MainActivity 中的 SimpleDashboardFragment：包厢、启动时的催菜、实时事件和语音播报 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two rooms seating 12 and 6 give the header total of 2 rooms and 18 diners checked below.
     */
    private static final String ROOMS = "[{\"id\":1,\"roomName\":\"牡丹厅\",\"tablesNumber\":\"2\",\"dinersNumber\":12},"
            + "{\"id\":2,\"roomName\":\"兰花厅\",\"tablesNumber\":\"1\",\"dinersNumber\":6}]";
    private static final String SOCKET = "/websocket/urgeDish/7";
    private static final String TTS = "/v1/audio/speech";

    private MockBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = new MockBackend();
        MockBackend.chooseStore();
        // Every clip the shadowed MediaPlayer loads lasts 300 ms, so queued announcements finish
        // within a few looper steps.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown(controller);
    }

    private View start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get().findViewById(android.R.id.content);
    }

    /** 打开看板，等包厢和（空的）催菜列表显示、WebSocket 连上，返回服务器一侧的 WebSocket */
    private WebSocket startWithSocket() {
        backend.data("/scanLogin/getArrivedRooms", ROOMS).data("/urgeDish/latest", "[]").socket(SOCKET);
        View root = start();
        // Waiting for the connected status as well as the data ensures the app's socket is open
        // before the caller sends events.
        waitFor(() -> find(root, "牡丹厅") != null && find(root, "暂无催菜信息") != null && find(root, "Message: 已连接") != null);
        return waitFor(() -> backend.sockets.poll());
    }

    /**
     * Builds one urge event for store 7. The arguments are spliced in unescaped, so they must not
     * contain quotes. Type "2" leads to an urge announcement and "1" to a serve one, as the speech
     * inputs below show.
     */
    private static String event(long id, String room, String dish, String type) {
        return "{\"id\":" + id + ",\"storeId\":7,\"roomName\":\"" + room + "\",\"dishName\":\"" + dish + "\",\"urgeType\":\""
                + type + "\",\"urgeStaffName\":\"小李\",\"createTime\":\"2026-12-17 12:30:05\"}";
    }

    private View root() {
        return controller.get().findViewById(android.R.id.content);
    }

    /** 包厢列表中第一个包厢的名称 */
    private String firstRoom() {
        List<String> shown = texts(root());
        // Relies on the room list header preceding the room cards in view order, so the next text
        // is the first room's name.
        return shown.get(shown.indexOf("包厢列表") + 1);
    }

    private int roomColor(String room) {
        // A room's colour is the background of its name's parent view, which must be a
        // ColorDrawable or the cast fails.
        return ((ColorDrawable) ((View) find(root(), room).getParent()).getBackground()).getColor();
    }

    // 看板显示已到店包厢和标题中的统计
    @Test
    public void showsArrivedRoomsAndTotals() {
        backend.data("/scanLogin/getArrivedRooms", ROOMS);
        View root = start();

        List<String> shown = waitFor(() -> texts(root).contains("牡丹厅") ? texts(root) : null);
        assertTrue(shown.toString(), shown.contains("包厢有约后厨看板   【东店】"));
        assertTrue(shown.toString(), shown.contains("【共2个包厢18人就餐】"));
        assertTrue(shown.toString(), shown.contains("2桌, 12人"));
        assertTrue(shown.toString(), shown.contains("兰花厅"));
        assertTrue(shown.toString(), shown.contains("1桌, 6人"));
    }

    // 启动时显示未显示过的催菜（urgeType 2），重启后不再显示
    @Test
    public void showsLatestUnseenUrgesOnceAcrossRestarts() {
        // Marks id 3 as already processed in the preference store the app reads at startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("processed_urge_dish_prefs", Context.MODE_PRIVATE).edit()
                .putString("processed_urge_dish_ids", "3").commit();
        // Of the three events only 4 should show: 3 is in the seeded processed set, and 2 has type
        // "1", which the startup list leaves out.
        backend.data("/urgeDish/latest", "[" + event(4, "兰花厅", "清蒸鱼", "2") + "," + event(3, "兰花厅", "红烧肉", "2")
                + "," + event(2, "牡丹厅", "炒青菜", "1") + "]");
        View root = start();

        waitFor(() -> find(root, "兰花厅 - 清蒸鱼"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.contains("工作人员: 小李"));
        assertTrue(shown.toString(), shown.contains("12:30:05"));
        assertNull(find(root, "兰花厅 - 红烧肉"));
        assertNull(find(root, "牡丹厅 - 炒青菜"));
        // The startup query must ask for store 7 with a limit of 10.
        assertTrue(backend.requests.stream().anyMatch(r -> "/urgeDish/latest?storeId=7&limit=10".equals(r.getPath())));

        // The restart serves the same three events again, so an empty list proves id 4 was
        // remembered between runs.
        MockBackend.settle();
        controller.pause().stop().destroy();
        View restarted = start();
        waitFor(() -> find(restarted, "暂无催菜信息"));
        assertNull(find(restarted, "兰花厅 - 清蒸鱼"));
    }

    // 催菜事件加到列表顶部并标橙，走菜事件标绿并排到第一
    @Test
    public void liveEventsColourRoomsAndAddUrges() {
        WebSocket socket = startWithSocket();

        // Both the new room order and the urge entry are polled, since the event arrives from a
        // background socket.
        socket.send(event(10, "兰花厅", "清蒸鱼", "2"));
        waitFor(() -> "兰花厅".equals(firstRoom()) && find(root(), "兰花厅 - 清蒸鱼") != null);
        List<String> shown = texts(root());
        assertEquals("兰花厅 - 清蒸鱼", shown.get(shown.indexOf("催菜列表") + 1));
        assertEquals(Color.parseColor("#FF5722"), roomColor("兰花厅"));

        // A serve event with an empty dish name reorders rooms too, and the earlier urged room
        // keeps its colour.
        socket.send(event(11, "牡丹厅", "", "1"));
        waitFor(() -> "牡丹厅".equals(firstRoom()));
        assertEquals(Color.parseColor("#8BC34A"), roomColor("牡丹厅"));
        assertEquals(Color.parseColor("#FF5722"), roomColor("兰花厅"));
    }

    // 重复的事件 ID 被跳过；连接断开后显示“未就绪”
    @Test
    public void repeatedEventIsSkippedAndLostConnectionIsShown() throws Exception {
        WebSocket socket = startWithSocket();
        socket.send(event(10, "兰花厅", "清蒸鱼", "2"));
        waitFor(() -> find(root(), "兰花厅 - 清蒸鱼"));

        // The same id 10 arrives with a different dish, and the second dish must stay absent, so
        // duplicates are detected by id alone.
        socket.send(event(10, "兰花厅", "红烧肉", "2"));
        MockBackend.settle();
        assertNull(find(root(), "兰花厅 - 红烧肉"));

        // Shutting the server drops the socket, which the app must report as not ready in red.
        backend.server.shutdown();
        waitFor(() -> find(root(), "Message: 未就绪"));
        assertEquals(Color.RED, find(root(), "Message: 未就绪").getCurrentTextColor());
    }

    // 播报文本依次 POST 到 TTS，音频播放完再处理下一条
    @Test
    public void announcementsArePostedAndPlayedInTurn() throws Exception {
        backend.answers.put(TTS, new MockResponse().setBody("ID3 audio"));
        WebSocket socket = startWithSocket();

        // Two events sent back to back must reach the speech endpoint in arrival order, one
        // request each.
        socket.send(event(11, "牡丹厅", "", "1"));
        socket.send(event(10, "兰花厅", "清蒸鱼", "2"));
        List<String> posted = waitFor(() -> backend.bodies(TTS).size() == 2 ? backend.bodies(TTS) : null);
        JSONObject first = new JSONObject(posted.get(0));
        assertEquals("牡丹厅走菜", first.getString("input"));
        assertTrue(first.has("voice") && first.has("response_format"));
        assertEquals("兰花厅催菜，清蒸鱼", new JSONObject(posted.get(1)).getString("input"));
        MockBackend.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // TTS 请求失败时弹出提示，并继续下一条
    @Test
    public void failedAnnouncementShowsDialogAndQueueGoesOn() throws Exception {
        backend.answers.put(TTS, new MockResponse().setResponseCode(500));
        WebSocket socket = startWithSocket();

        socket.send(event(11, "牡丹厅", "", "1"));
        socket.send(event(12, "兰花厅", "", "1"));
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("TTS API请求失败", shadowOf(dialog).getTitle().toString());
        // A second post after the failure shows the queue moves on instead of stalling on the
        // failed item.
        List<String> posted = waitFor(() -> backend.bodies(TTS).size() == 2 ? backend.bodies(TTS) : null);
        assertEquals("兰花厅走菜", new JSONObject(posted.get(1)).getString("input"));
    }

    // 离开看板时仍未返回的包厢刷新（出错）和播报请求，返回后不让应用崩溃
    @Test
    public void requestsReturningAfterLeavingTheBoardDoNotCrash() {
        WebSocket socket = startWithSocket();
        // The room refresh and the speech request are delayed 300 ms, and the refresh fails, so
        // both return after the activity is destroyed below.
        backend.answers.put("/scanLogin/getArrivedRooms",
                new MockResponse().setResponseCode(500).setBody("error").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        backend.answers.put(TTS, new MockResponse().setBody("ID3 audio").setHeadersDelay(300, TimeUnit.MILLISECONDS));

        socket.send(event(11, "牡丹厅", "", "1"));
        // Two room requests are the startup load plus a refresh the event triggered, so waiting
        // for both puts each delayed call in flight.
        waitFor(() -> backend.bodies(TTS).size() == 1 && backend.bodies("/scanLogin/getArrivedRooms").size() == 2);
        controller.pause().stop().destroy();
        // controller is cleared so tearDown does not destroy the activity a second time.
        controller = null;
        MockBackend.settle();
        assertEquals(List.of(), backend.crashes);
    }

    // 播报音频在离开看板后才播完，不让应用崩溃
    @Test
    public void announcementEndingAfterLeavingTheBoardDoesNotCrash() {
        // A 3000 ms clip outlasts the destroy below, so the completion callback fires after the
        // board is gone.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        backend.answers.put(TTS, new MockResponse().setBody("ID3 audio"));
        WebSocket socket = startWithSocket();

        socket.send(event(11, "牡丹厅", "", "1"));
        waitFor(() -> backend.bodies(TTS).size() == 1);
        MockBackend.settle();
        controller.pause().stop().destroy();
        controller = null;
        // Idling five seconds runs past the clip's end, and an exception from its callback would
        // surface through the main looper and fail the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
