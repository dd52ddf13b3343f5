package com.example.tvapp;

import static com.example.tvapp.MockBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.server.shutdown();
    }

    // 任务 1：版本号取自 manifest，服务器版本更高且有说明时弹出不可取消的提示
    @Test
    public void showsManifestVersionAndUpdateNoteOfGreaterServerVersion() {
        backend.data("/version/latest", "{\"version\":\"1.0.1\",\"note\":\"\u4fee\u590d\u95ee\u9898\"}");
        controller = Robolectric.buildActivity(LoginActivity.class).setup();

        TextView version = controller.get().findViewById(R.id.version_text);
        assertEquals("\u7248\u672c: 1.0.0", version.getText().toString());
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("\u7cfb\u7edf\u63d0\u793a", shadowOf(dialog).getTitle().toString());
        assertEquals("\u4fee\u590d\u95ee\u9898", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
