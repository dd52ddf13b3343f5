package com.example.tvapp;

import static com.example.tvapp.MockBackend.texts;
import static com.example.tvapp.MockBackend.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MockBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = new MockBackend();
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("token", "tok-1")
                .putInt("selected_tenant_id", 7)
                .putString("selected_tenant_name", "东店")
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.server.shutdown();
    }

    // 任务 4：看板显示已到店包厢和标题中的统计
    @Test
    public void showsArrivedRoomsAndTotals() {
        backend.data("/scanLogin/getArrivedRooms",
                "[{\"id\":1,\"roomName\":\"牡丹厅\",\"tablesNumber\":\"2\",\"dinersNumber\":12},"
                        + "{\"id\":2,\"roomName\":\"兰花厅\",\"tablesNumber\":\"1\",\"dinersNumber\":6}]");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().findViewById(android.R.id.content);

        List<String> shown = waitFor(() -> texts(root).contains("牡丹厅") ? texts(root) : null);
        assertTrue(shown.toString(), shown.contains("包厢有约后厨看板   【东店】"));
        assertTrue(shown.toString(), shown.contains("【共2个包厢18人就餐】"));
        assertTrue(shown.toString(), shown.contains("2桌, 12人"));
        assertTrue(shown.toString(), shown.contains("兰花厅"));
        assertTrue(shown.toString(), shown.contains("1桌, 6人"));
    }
}
