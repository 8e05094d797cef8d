package com.eldatec.libs.support.internal.impl;

import android.content.Context;

import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The connection to the help desk behind the proxy: its URL, and the user and key it is reached
 * with (basic authorization). Tickets are listed with GET <url>/tickets?repo=&user= and created with
 * a POST of JSON to <url>/tickets; answers are JSON objects with the tickets under "data".
 */
public class HelpGear {

    private final Context context;
    private String instanceUrl;
    private String username;
    private String password;

    public HelpGear(Context context) {
        this.context = context;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    JSONObject listTickets(String repo, String user) throws IOException {
        return answer(request().withQueryParam("repo", repo).withQueryParam("user", user).get());
    }

    JSONObject createTicket(JSONObject ticket) throws IOException {
        return answer(request().withContentType("application/json; charset=utf-8").withBody(ticket).post());
    }

    private HttpRequest request() {
        return HttpRequest.create(context).withUrl(instanceUrl + "/tickets").withBasicAuth(username, password);
    }

    private static JSONObject answer(HttpResponse response) throws IOException {
        JSONObject body = response.getBodyAsJson();
        if (response.getStatusCode() / 100 != 2 || body == null) {
            throw new IOException("help desk answered " + response);
        }
        return body;
    }
}
