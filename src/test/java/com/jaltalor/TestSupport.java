/*
 * Helpers shared by the Robolectric tests. freshProcess puts back the statics the app keeps,
 * config installs a server answer directly, pass and await move main-looper time, gameMessages and
 * logs read what was logged, and GameServer plays the config and report endpoints over local HTTP.
 * Tests call freshProcess first, since static fields otherwise keep their values from earlier
 * tests in the same run.
 */
package com.jaltalor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltalor.ad.AdManager;
import com.jaltalor.ad.AdManager2;
import com.jaltalor.ad.AdResp;
import com.jaltalor.common.Logger;
import com.jaltalor.common.Rc4Cipher;
import com.jaltalor.game.App;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.ad.mediation.MMAdStub;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What the tests share: a fresh process's statics, time passing, the game's messages, a game server on 127.0.0.1. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Static state starts as in a new process; the media player is the host's part. */
    public static void freshProcess() throws Exception {
        App.PACK_TYPE = 2;
        Logger.isDebug = false;
        MMAdStub.failLoads = false;
        AdManager.adResponse = new AdResp();
        AdManager.adShowing = false;
        // floatVisible, instance and the two cleared maps are private, so they are reached through
        // reflection.
        setStatic(AdManager.class, "floatVisible", true);
        setStatic(AdManager2.class, "instance", null);
        ((Map<?, ?>) getStatic(com.petterp.floatingx.a_2.class, "INSTALLED")).clear();
        ((Map<?, ?>) getStatic(com.jaltalor.ad.BaseAd.class, "lastShowTimes")).clear();
        // Cleared so that no test sees a GameServer address left behind by another one.
        System.clearProperty("gameapi.url");
        // Every MediaPlayer source reports 3000 ms, as in Launcher.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** A valid server config with the given switches, e.g. config("c12", 1). */
    public static void config(Object... switches) throws Exception {
        // For example, config("c12", 1, "c03", 1) sets data.c12 and data.c03 to 1 on a response
        // with code 200 and valid true. Switches come in name, value pairs; each name must be a
        // public field of AdResp.Data or getField throws, and an odd count fails on the missing
        // value.
        AdResp resp = new AdResp();
        resp.code = 200;
        resp.valid = true;
        for (int i = 0; i < switches.length; i += 2)
            AdResp.Data.class.getField((String) switches[i]).set(resp.data, switches[i + 1]);
        AdManager.adResponse = resp;
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones;
        // setAccessible opens private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the field is static.
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void pass(long millis) {
        // Only looper time moves, in one jump; background threads get no real time, unlike in
        // await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real and looper time pass until the condition holds (network answers), at most 5 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give about 5 s of real time; each round runs the looper tasks
        // already due without moving its clock.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a condition met in the last round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** What the game received through UnitySendMessage, e.g. "VV_CFG_STATE_1". */
    public static List<String> gameMessages() {
        // Takes "Unity" log lines that end in ")" and keeps the text inside the parentheses, so a
        // line ending "(VV_CFG_STATE_1)" gives VV_CFG_STATE_1; lines such as "resume" are left
        // out.
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(item -> item.msg.endsWith(")"))
                .map(item -> item.msg.substring(item.msg.indexOf('(') + 1, item.msg.length() - 1))
                .collect(Collectors.toList());
    }

    public static List<String> logs() {
        return ShadowLog.getLogsForTag("jaltalor").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * A game server on 127.0.0.1 that answers the config request with the given plain text (null:
     * HTTP 500), encrypted as the server does, and keeps each decrypted request; gameapi.url
     * points at it.
     */
    public static final class GameServer implements AutoCloseable {
        /**
         * The server's threads write these lists while the test thread reads them, hence
         * copy-on-write.
         */
        public final List<String> configRequests = new CopyOnWriteArrayList<>();
        public final List<String> reports = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public GameServer(String answer) throws Exception {
            // Port 0 lets the system pick a free port, which is read back below for gameapi.url; a
            // backlog of 0 takes the default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/mi/bricksking", exchange -> {
                // The request is recorded before answering, so a test can check it even when the
                // answer is a 500.
                configRequests.add(decrypt(exchange.getRequestBody().readAllBytes()));
                byte[] body = answer == null ? new byte[0]
                        : encrypt(answer).getBytes(StandardCharsets.UTF_8);
                // A length of -1 means no body: a null answer gives 500 with no body, otherwise
                // 200 with the bytes of the encrypted Base64 text.
                exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.createContext("/idata", exchange -> {
                reports.add(decrypt(exchange.getRequestBody().readAllBytes()));
                exchange.sendResponseHeaders(200, -1);
                // No response body stream is opened, so close ends the exchange.
                exchange.close();
            });
            server.start();
            // Set only once the server is listening, so the app's first request finds it.
            System.setProperty("gameapi.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }

        private static String decrypt(byte[] body) {
            try {
                // Request bodies are text that Rc4Cipher decrypts with its own key; any failure is
                // rethrown as IllegalStateException.
                return Rc4Cipher.decryptToString(new String(body, StandardCharsets.UTF_8), Rc4Cipher.key, "utf-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static String encrypt(String text) {
            try {
                return Rc4Cipher.encryptToBase64(text, Rc4Cipher.key, "utf-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() {
            server.stop(0);
            // Cleared so that later code no longer points at the stopped server.
            System.clearProperty("gameapi.url");
        }
    }
}
