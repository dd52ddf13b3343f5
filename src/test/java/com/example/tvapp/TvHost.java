/*
 * Keeps its own stack of activity controllers, starting each intent the app launches and pausing
 * the one beneath. Each loop step advances the main looper by 50 ms with a matching real sleep. It
 * then starts newly launched activities, drops finished ones and resumes the revealed top, and
 * applies keys queued by a reader thread. Finally it prints new toasts, new dialogs and the top
 * screen only when something changed. The loop ends when the stack empties or the time limit
 * passes.
 */
package com.example.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 宿主：在 Robolectric 上像电视一样运行本应用（不是测试，mvn test 不运行它）。
 * 按桌面的方式启动 LoginActivity，启动应用要启动的每个 Activity，让主线程按真实时间运行，
 * 打印屏幕上的文字、Toast 和对话框，并从标准输入读取遥控键：up、down、ok、back。
 * 运行到被停止为止，或运行 -Dtvapp.seconds 秒。应用日志写到标准错误。
 */
@RunWith(RobolectricTestRunner.class)
public class TvHost {
    /**
     * The last element is the visible top, and lower entries are paused and stopped but not
     * destroyed.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final BlockingQueue<String> keys = new LinkedBlockingQueue<>();
    private String lastScreen = "";
    private int toastsShown = 0;
    /**
     * Dialogs are kept in the order first seen, even after dismissal, so shownDialog scans from
     * newest to oldest.
     */
    private final List<Dialog> dialogsShown = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        // 任何音频都当作 1.5 秒的声音播放完
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The reader starts before launch, so keys typed early wait in the queue.
        readKeys();

        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The default of Long.MAX_VALUE / 2000 seconds becomes about Long.MAX_VALUE / 2
        // milliseconds. That leaves room to add the current time without overflowing.
        long end = System.currentTimeMillis() + Long.getLong("tvapp.seconds", Long.MAX_VALUE / 2000) * 1000;
        while (!activities.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent next;
            // Drains every intent started during the step, so a chain of launches is followed in
            // one pass.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
            }
            // Finished activities are removed before keys are applied, so presses reach a live
            // top.
            dropFinished();
            String key;
            while (!activities.isEmpty() && (key = keys.poll()) != null) {
                press(key);
            }
            show();
        }
        System.out.println("[宿主] 结束");
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!activities.isEmpty()) {
            // The old top is only paused and stopped, so it can be resumed when the new one
            // finishes.
            top().pause().stop();
        }
        System.out.println("[宿主] 启动 " + type.getSimpleName());
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    private void dropFinished() {
        boolean topDropped = false;
        // Iterating from the end keeps unvisited indexes stable while removing. With [A, B] and
        // only B finishing, B is the top at i = 1, so A is resumed. If only A finished, B stays on
        // top and nothing restarts.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                topDropped |= i == activities.size() - 1;
                controller.pause().stop().destroy();
                activities.remove(i);
            }
        }
        if (topDropped && !activities.isEmpty()) {
            top().restart().start().resume();
        }
    }

    private void readKeys() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Keys are trimmed and lower-cased, so " OK " and ok match.
                    keys.add(line.trim().toLowerCase());
                }
            } catch (Exception e) {
                // 没有标准输入时只显示
            }
        }, "remote-keys");
        // The thread is a daemon, so a reader blocked on input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private Dialog shownDialog() {
        for (int i = dialogsShown.size() - 1; i >= 0; i--) {
            if (dialogsShown.get(i).isShowing()) {
                return dialogsShown.get(i);
            }
        }
        return null;
    }

    private void press(String key) {
        Dialog dialog = shownDialog();
        // Back on any showing dialog, or ok on a showing AlertDialog, goes to the dialog instead
        // of the activity, and ok clicks its positive button.
        if (dialog instanceof AlertDialog && "ok".equals(key)) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return;
        }
        if (dialog != null && "back".equals(key)) {
            dialog.onBackPressed();
            return;
        }
        Activity activity = top().get();
        View root = activity.getWindow().getDecorView();
        View focused = root.findFocus();
        switch (key) {
            case "up":
            case "down":
                // With a focused view, focusSearch moves one step; with none, the first focusable
                // in downward order gets focus instead.
                View next = focused == null ? null : focused.focusSearch("up".equals(key) ? View.FOCUS_UP : View.FOCUS_DOWN);
                if (focused == null) {
                    List<View> focusables = root.getFocusables(View.FOCUS_DOWN);
                    next = focusables.isEmpty() ? null : focusables.get(0);
                }
                // At a list edge focusSearch can return null, and focus then stays where it is.
                if (next != null) {
                    next.requestFocus();
                }
                break;
            case "ok":
                if (focused != null) {
                    focused.performClick();
                }
                break;
            case "back":
                activity.onBackPressed();
                break;
            default:
                System.out.println("[宿主] 未知按键: " + key + "（可用 up、down、ok、back）");
        }
    }

    private void show() {
        // Only the latest toast is printed, so several toasts within one step show as one line.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("[Toast] " + ShadowToast.getTextOfLatestToast());
        }
        // Each dialog is printed once, the first time it appears in the shown list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogsShown.contains(dialog)) {
                dialogsShown.add(dialog);
                System.out.println("[对话框] " + shadowOf(dialog).getTitle() + " | " + texts(dialog.getWindow().getDecorView()));
            }
        }
        if (activities.isEmpty()) {
            return;
        }
        Activity activity = top().get();
        View focused = activity.getWindow().getDecorView().findFocus();
        String screen = "[屏幕 " + activity.getClass().getSimpleName() + "] " + texts(activity.getWindow().getDecorView())
                + (focused instanceof TextView ? "\n[焦点] " + ((TextView) focused).getText().toString().replace('\n', ' ') : "");
        // Printing only on change keeps an idle screen from repeating every 50 ms.
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.println(screen);
        }
    }

    private static String texts(View root) {
        // Joins texts with a separator and flattens newlines, so multi-line rows print on one
        // line.
        return String.join(" | ", MockBackend.texts(root)).replace('\n', ' ');
    }
}
