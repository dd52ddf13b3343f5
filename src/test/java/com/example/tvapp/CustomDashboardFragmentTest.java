/*
 * Runs CustomDashboardFragment against MockBackend inside a bare FragmentActivity. Rooms and the
 * latest urges are served as JSON before the fragment is committed, and the test polls the view
 * tree until both appear. It then pushes a new urge over the server side of the WebSocket and
 * expects it to join the list beside the startup urge, with the room taking the urgent background.
 * Finally it removes the fragment and checks that no thread was left with an uncaught exception.
 */
package com.example.tvapp;

import static com.example.tvapp.MockBackend.find;
import static com.example.tvapp.MockBackend.texts;
import static com.example.tvapp.MockBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import okhttp3.WebSocket;

@RunWith(RobolectricTestRunner.class)
public class CustomDashboardFragmentTest {
    private MockBackend backend;
    private ActivityController<FragmentActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = new MockBackend();
        // The saved login and store 7 must exist before the fragment starts, and the socket path
        // served below carries that same store id.
        MockBackend.chooseStore();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown(controller);
    }

    // 第二看板显示门店、包厢与图例、最新催菜，并跟随 WebSocket 的催菜事件；移除后连接关闭不致崩溃
    @Test
    @Config(qualifiers = "w960dp-h540dp")
    public void showsRoomsLegendAndUrgesAndFollowsSocket() {
        backend.data("/scanLogin/getArrivedRooms", "[{\"id\":1,\"roomName\":\"牡丹厅\",\"tablesNumber\":\"2\",\"dinersNumber\":12}]")
                .data("/urgeDish/latest", "[{\"id\":4,\"roomName\":\"牡丹厅\",\"dishName\":\"清蒸鱼\",\"urgeType\":\"2\","
                        + "\"urgeStaffName\":\"小李\",\"createTime\":\"2026-12-17 12:30:05\"}]")
                .socket("/websocket/urgeDish/7");
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        CustomDashboardFragment fragment = new CustomDashboardFragment();
        // commitNow attaches the fragment synchronously, so its view exists when the root is
        // looked up next.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        View root = controller.get().findViewById(android.R.id.content);

        waitFor(() -> find(root, "牡丹厅 - 清蒸鱼") != null && find(root, "牡丹厅") != null);
        List<String> shown = texts(root);
        for (String text : new String[] {"东店", "等", "走", "催", "2桌, 12人", "工作人员: 小李", "12:30:05"}) {
            assertTrue(shown.toString(), shown.contains(text));
        }
        // 包厢卡片在左侧面板的可见范围内（不被图例一行挤到下面）
        waitFor(() -> find(root, "2桌, 12人").getGlobalVisibleRect(new Rect()));

        // poll yields null until the app's socket has opened, so waitFor keeps advancing the
        // looper until a connection exists.
        WebSocket socket = waitFor(() -> backend.sockets.poll());
        socket.send("{\"id\":5,\"roomName\":\"牡丹厅\",\"dishName\":\"红烧肉\",\"urgeType\":\"2\",\"urgeStaffName\":\"小王\","
                + "\"createTime\":\"2026-12-17 12:31:00\"}");
        waitFor(() -> find(root, "牡丹厅 - 红烧肉"));
        // 启动时取到的催菜仍在列表中
        assertTrue(texts(root).toString(), find(root, "牡丹厅 - 清蒸鱼") != null);
        // 重新加载包厢后，催菜的包厢显示“催”的颜色
        int urgent = controller.get().getColor(R.color.urgent_background);
        waitFor(() -> ((ColorDrawable) ((View) find(root, "牡丹厅").getParent()).getBackground()).getColor() == urgent);

        controller.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // settle lets the socket close and any pending responses reach their callbacks, so a late
        // failure lands in crashes before the check.
        MockBackend.settle();
        assertEquals(List.of(), backend.crashes);
    }
}
