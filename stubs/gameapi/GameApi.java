// Stand-in for the game's server (not rebuilt here): a single-file Java program.
//   java stubs/gameapi/GameApi.java PORT CONFIG [RC4_KEY]
// POST /mi/bricksking: the RC4+Base64 request is decrypted; when its "pkg" equals the config
// file's "pkg", the answer is {"code":200, ...the config's other fields (its "data")}, else code 300.
// The answer is encrypted the same way. POST /idata: the decrypted ad state report is logged.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GameApi {
    private static final Pattern PKG = Pattern.compile("\"pkg\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String config = Files.readString(Path.of(args[1]), StandardCharsets.UTF_8).trim();
        String key = args.length > 2 ? args[2] : "YOUR_RC4_KEY";
        String pkg = pkgOf(config);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mi/bricksking", exchange -> {
            String request = crypt(Base64.getMimeDecoder().decode(body(exchange)), key);
            System.out.println("config request: " + request);
            String answer = pkg.equals(pkgOf(request))
                    ? "{\"code\":200,\"msg\":\"ok\"," + config.substring(config.indexOf('{') + 1)
                    : "{\"code\":300,\"msg\":\"unknown package\"}";
            System.out.println("config answer: " + answer);
            reply(exchange, Base64.getEncoder().encodeToString(crypt(answer, key)));
        });
        server.createContext("/idata", exchange -> {
            System.out.println("ad state report: " + crypt(Base64.getMimeDecoder().decode(body(exchange)), key));
            reply(exchange, "");
        });
        server.start();
        System.out.println("game server stand-in on http://127.0.0.1:" + port + " for " + pkg);
    }

    private static String pkgOf(String json) {
        Matcher m = PKG.matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** RC4 as JCE's ARCFOUR: the same key stream as the app's Rc4Cipher. */
    private static byte[] rc4(byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String crypt(byte[] data, String key) {
        return new String(rc4(data, key), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(String text, String key) {
        return rc4(text.getBytes(StandardCharsets.UTF_8), key);
    }
}
