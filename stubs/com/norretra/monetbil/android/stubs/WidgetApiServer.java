/*
 * Stand-in for the payment API's widget endpoint, which can't be reached here: a small HTTP server
 * on 127.0.0.1 at a free port. POST /widget/v2.1/{service_key} takes the form fields that
 * MonetbilActivity sends. A service key and an amount that is a positive whole number are
 * required; each accepted request is kept under a fresh payment id and answered
 * {"success":true,"payment_url":…} with a URL on this server that carries that id; anything else
 * is answered {"success":false,"message":…}. Point the widget at it with the system property
 * monetbil.widget.endpoint set to getEndpoint().
 */
package com.norretra.monetbil.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WidgetApiServer {
    public static final String PATH = "/widget/v2.1/";

    private final HttpServer server;
    private final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();
    private volatile int answered = 0;

    public WidgetApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    private String getBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getEndpoint() {
        return getBase() + PATH + "{service_key}";
    }

    /** The accepted requests' fields, with the service key, by payment id. */
    public Map<String, Map<String, String>> getPayments() {
        return payments;
    }

    /** How many requests have been answered, accepted or not. */
    public int getAnswered() {
        return answered;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> fields = readForm(exchange.getRequestBody());
            fields.put("service_key", exchange.getRequestURI().getPath().substring(PATH.length()));
            String amount = fields.get("amount");
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer.put("success", false).put("message", "POST only");
            } else if (fields.get("service_key").isEmpty()) {
                answer.put("success", false).put("message", "service key required");
            } else if (amount == null || !amount.matches("0*[1-9][0-9]*")) {
                answer.put("success", false).put("message", "amount must be a positive whole number");
            } else {
                String paymentId = UUID.randomUUID().toString();
                payments.put(paymentId, fields);
                answer.put("success", true).put("payment_url", getBase() + "/pay/" + paymentId);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        answered++;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }
}
