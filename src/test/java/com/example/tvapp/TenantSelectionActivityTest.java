/*
 * Tests TenantSelectionActivity, started with token and userId extras, against MockBackend. It
 * covers the tenant request and its bearer header, the rendering and focus of store rows, and
 * saving the chosen store and starting MainActivity. It also covers refusing empty login data
 * before any request and choosing a lone store automatically.
 */
package com.example.tvapp;

import static com.example.tvapp.MockBackend.texts;
import static com.example.tvapp.MockBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TenantSelectionActivityTest {
    private MockBackend backend;
    private ActivityController<TenantSelectionActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = new MockBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown(controller);
    }

    /**
     * Builds the activity through setup, so onCreate sees the extras and any request starts before
     * the helper returns.
     */
    private TenantSelectionActivity start(String token, int userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TenantSelectionActivity.class)
                .putExtra("token", token)
                .putExtra("userId", userId);
        controller = Robolectric.buildActivity(TenantSelectionActivity.class, intent).setup();
        return controller.get();
    }

    // 列出门店，选择一个后保存 token 和门店并进入主界面
    @Test
    public void listsStoresAndChoosingOneSavesItAndOpensBoard() throws Exception {
        backend.data("/scanLogin/getUserTenants",
                "[{\"id\":3,\"storeName\":\"东店\",\"address\":\"东路1号\"},{\"id\":5,\"storeName\":\"西店\",\"address\":\"西路2号\"}]");
        TenantSelectionActivity activity = start("tok-1", 9);

        LinearLayout list = activity.findViewById(R.id.tenant_list_linear);
        // Rows appear only after the asynchronous response, so the row count and the focus on the
        // first row are polled together.
        waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0).isFocused());
        // Each row shows the name and address as one text, separated by a newline.
        assertEquals(Arrays.asList("东店\n东路1号", "西店\n西路2号"), texts(list));
        // takeRequest returns the earliest recorded request, so the tenant request must be the
        // first one the activity sends.
        RecordedRequest request = backend.server.takeRequest();
        assertEquals("/scanLogin/getUserTenants?userId=9", request.getPath());
        assertEquals("Bearer tok-1", request.getHeader("Authorization"));

        // Clicking the second row must save store 5 and start the board synchronously, since the
        // checks below do not wait.
        list.getChildAt(1).performClick();

        SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        assertEquals("tok-1", prefs.getString("token", null));
        assertEquals(5, prefs.getInt("selected_tenant_id", 0));
        assertEquals("西店", prefs.getString("selected_tenant_name", null));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // 缺少 token 或 userId 时提示并关闭
    @Test
    public void invalidLoginFinishesWithToast() {
        // An empty token counts as invalid even though userId is present.
        TenantSelectionActivity activity = start("", 9);

        assertTrue(activity.isFinishing());
        assertEquals("登录信息无效，请重新登录", ShadowToast.getTextOfLatestToast());
        // No request was recorded, so the check happens before any network call.
        assertTrue(backend.requests.isEmpty());
    }

    // 只有一个门店时自动选择
    @Test
    public void singleStoreIsChosenByItself() {
        backend.data("/scanLogin/getUserTenants", "[{\"id\":3,\"storeName\":\"东店\",\"address\":\"东路1号\"}]");
        TenantSelectionActivity activity = start("tok-1", 9);

        Application app = RuntimeEnvironment.getApplication();
        // The automatic choice happens after the tenant response, so the next intent is awaited.
        Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("selected_tenant_id", 0));
    }
}
