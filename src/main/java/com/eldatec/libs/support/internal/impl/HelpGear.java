package com.eldatec.libs.support.internal.impl;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The connection to the help desk behind the proxy: its URL, and the user and key it is reached
 * with (basic authorization). Tickets are listed with GET <url>/tickets?repo=&user= and created with
 * a POST of JSON to <url>/tickets; answers are JSON objects with the tickets under "data".
 */
public class HelpGear {

    private String instanceUrl;
    private String username;
    private String password;

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    JSONObject listTickets(String repo, String user) throws IOException, JSONException {
        return request("GET", "/tickets?repo=" + URLEncoder.encode(repo, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8"), null);
    }

    JSONObject createTicket(JSONObject ticket) throws IOException, JSONException {
        return request("POST", "/tickets", ticket);
    }

    private JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(instanceUrl + path).openConnection();
        connection.setRequestMethod(method);
        String credentials = username + ":" + password;
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("help desk answered " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}
