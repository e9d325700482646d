package cn.jiguang.verifysdk.api;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for JVerification's REST service (a sign-in service), on 127.0.0.1:
 * POST /v1/web/loginTokenVerify with Basic auth appKey:masterSecret and {"loginToken": ...}
 * answers code 8000 with the token's number encrypted by the app's RSA public key (base64), or
 * 8001 for wrong credentials or a token that JVerificationInterface did not issue.
 */
public class LoginTokenVerifyServer implements AutoCloseable {

    private final HttpServer server;

    public LoginTokenVerifyServer(String appKey, String masterSecret, PublicKey publicKey) throws IOException {
        String authorization = "Basic " + Base64.getEncoder().encodeToString((appKey + ":" + masterSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/web/loginTokenVerify", exchange -> {
            JSONObject answer = new JSONObject();
            try {
                String token = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("loginToken");
                String phone = JVerificationInterface.issuedTokens.remove(token);
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")) || phone == null) {
                    answer.put("code", 8001).put("content", "get phone fail");
                } else {
                    Cipher cipher = Cipher.getInstance("RSA");
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    answer.put("code", 8000).put("content", "get phone success")
                            .put("phone", Base64.getEncoder().encodeToString(cipher.doFinal(phone.getBytes(StandardCharsets.UTF_8))));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The service's address, e.g. for the app's JVERIFICATION_API_URL meta-data. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/web/loginTokenVerify";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
