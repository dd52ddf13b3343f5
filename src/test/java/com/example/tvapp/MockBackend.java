/*
 * A MockWebServer on the loopback interface records every request and answers from a map keyed by
 * path. Static helpers seed login preferences, advance the main looper while polling a condition,
 * and search the view tree for text. Tests fill answers through data and socket before starting an
 * activity, then inspect requests, bodies, sockets and crashes. shutdown must run in tearDown so
 * the fixed port is free for the next test's server.
 */
package com.example.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * 测试用后端：127.0.0.1 上的 MockWebServer，按路径回答 {"code":200,"msg":"ok","data":...}。
 * 应用的地址是 static final，类加载时读取一次系统属性，所以整个 JVM 用同一个端口。
 */
final class MockBackend {
    static final int PORT;

    static {
        // Runs once per JVM, and a property set from outside is kept. That property must carry an
        // explicit port, since getPort returns -1 otherwise.
        if (System.getProperty("tvapp.api") == null) {
            // Binding port 0 lets the system choose a free port. The socket closes at once so
            // MockWebServer can bind that port later.
            try (ServerSocket socket = new ServerSocket(0)) {
                String host = "127.0.0.1:" + socket.getLocalPort();
                System.setProperty("tvapp.api", "http://" + host);
                System.setProperty("tvapp.ws", "ws://" + host);
                System.setProperty("tvapp.tts", "http://" + host);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        PORT = URI.create(System.getProperty("tvapp.api")).getPort();
    }

    final MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded path without the query, so one answer serves every query string. Concurrent
     * collections are used because the dispatcher runs on server threads while tests read and
     * write.
     */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /** 应用连上的 WebSocket（服务器一侧） */
    final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
    /** 后台线程中未捕获的异常（在电视上会让应用崩溃） */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    MockBackend() throws IOException {
        // Catches uncaught exceptions from any thread without a handler of its own, and shutdown
        // resets it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    /** 关闭 Activity（可为 null），再关闭服务器 */
    void shutdown(ActivityController<?> controller) throws IOException {
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            // This runs in finally so the port is released even if destroying the activity throws.
            server.shutdown();
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /** 已登录（token tok-1）并选择了 7 号门店“东店” */
    static void chooseStore() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("token", "tok-1")
                .putInt("selected_tenant_id", 7)
                .putString("selected_tenant_name", "东店")
                .commit();
    }

    MockBackend data(String path, String dataJson) {
        // dataJson is spliced raw into the envelope, so it must be valid JSON text such as an
        // array, an object or null.
        answers.put(path, new MockResponse().setBody("{\"code\":200,\"msg\":\"ok\",\"data\":" + dataJson + "}"));
        return this;
    }

    MockBackend socket(String path) {
        answers.put(path, new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.add(webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the client's close frame completes the close handshake on the server
                // side.
                webSocket.close(code, null);
            }
        }));
        return this;
    }

    /** 收到的某路径请求的请求体 */
    List<String> bodies(String path) {
        List<String> result = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                // The body buffer is cloned before reading, so calling bodies again still sees the
                // full text.
                result.add(request.getBody().clone().readUtf8());
            }
        }
        return result;
    }

    /** 推进主线程（含 postDelayed）并等待后台线程，直到 value 给出非 null 值 */
    static <T> T waitFor(Supplier<T> value) {
        // At most 250 rounds of 20 ms looper time plus a 20 ms real sleep. A timeout therefore
        // comes after five seconds of virtual time and at least five seconds of wall time.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            T result = value.get();
            // Boolean.FALSE counts as not ready, so suppliers may return a boolean condition or
            // any object to hand back.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                // The real sleep gives OkHttp and server threads time to deliver responses that
                // the next looper step will process.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** 让已发出的请求有时间回到主线程 */
    static void settle() {
        // Passes once 500 ms of wall time have elapsed, with the looper advancing throughout.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** 视图树中文字为 text 的 TextView */
    static TextView find(View view, String text) {
        // Searches depth-first with exact text equality and returns the first match in child
        // order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 视图树中所有 TextView 的文字，按先后顺序 */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(texts(group.getChildAt(i)));
            }
        }
        return result;
    }
}
