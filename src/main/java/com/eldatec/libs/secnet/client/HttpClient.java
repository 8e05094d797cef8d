/*
 * Runs HttpRequest objects over HttpURLConnection, either blocking on the calling worker thread or
 * on a fixed thread pool. executeWithRedirects opens a plain or TFGSecureUrlConnection connection
 * and applies the method, headers, timeouts and body. It follows 301, 302 and 303 itself by
 * rewriting the request's url and recursing, then reads the body, unzipping gzip, into an
 * HttpResponse. Failures do not throw; they become HttpResponse.forClientFailure results, filled
 * with whatever status, headers and error body the connection still offers. submitAsync hands
 * results to a listener on the pool thread or on the main looper.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpClient {

    /**
     * Redirects are followed while redirectsCount is below this, so at most 20 hops; after that
     * the 3xx response itself is returned.
     */
    static final int MAX_REDIRECTS = 20;

    /**
     * Shared by every submitAsync call on this client; newFixedThreadPool rejects a maxThreads of
     * zero or less with IllegalArgumentException.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper so listener callbacks can be posted to the main thread.
     */
    private Handler mainHandler;

    public HttpClient(int maxThreads) {
        executor = Executors.newFixedThreadPool(maxThreads);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @WorkerThread
    HttpResponse execute(Context context, HttpRequest request) {
        return executeWithRedirects(context, request, 0);
    }

    @WorkerThread
    private HttpResponse executeWithRedirects(Context context, HttpRequest request, int redirectsCount) {
        // Rebuilt on every hop, so query params are appended again to a redirect target, which is
        // resolved from request.url without them.
        String urlString = request.buildUrl();
        Logger.log(this, "Invoking: " + urlString);

        URL url;
        HttpURLConnection urlConnection;
        try {

            if (request.secureNetworking) {
                // Any failure while opening the connection or setting the method returns a
                // client-failure response instead of throwing.
                urlConnection = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, urlString);
            } else {
                url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setRequestMethod(request.method.toString());

        } catch (Exception e) {
            Logger.warn(this, "Unable to open connection", e);
            return HttpResponse.forClientFailure(e);
        }

        // Request properties are set here, before any output or connect, since they cannot be
        // changed once connected.
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        urlConnection.setDoInput(true);
        urlConnection.setConnectTimeout(request.connectTimeout);
        urlConnection.setReadTimeout(request.readTimeout);

        // Raw bytes take precedence over text; text is written with request.encoding, and
        // setDoOutput must come before getOutputStream.
        if (request.body != null) {
            urlConnection.setDoOutput(true);
            OutputStreamWriter wr = null;
            try {
                if (request.body.getBytes() != null) {
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(request.body.getBytes());
                    os.flush();
                } else {
                    wr = new OutputStreamWriter(urlConnection.getOutputStream(), request.encoding);
                    wr.write(request.body.getText());
                    wr.flush();
                }
            } catch (Exception e) {
                Logger.warn(this, "Unable to output data", e);
                try {
                    urlConnection.disconnect();
                } catch (Exception e1) {
                    //Ignore this error
                }
                // A failed write disconnects at once and returns early, so the response-reading
                // block below never runs.
                return HttpResponse.forClientFailure(e);
            } finally {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (Exception e) {
                        //Ignore this error
                    }
                }
            }
        }

        try {
            // With automatic redirects off, 3xx codes reach the check below, which applies
            // MAX_REDIRECTS and the url rewrite.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // Only 303, 301 and 302 are followed; the same request object, with its method and
            // body, is sent again to the new location.
            if (responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrl = urlConnection.getHeaderField("Location");
                // An empty Location header or a reached limit falls through, and the redirect
                // response is read as the final one.
                if (!TextUtils.isEmpty(newUrl) && redirectsCount < MAX_REDIRECTS) {
                    // The Location value, absolute or relative, is resolved against request.url.
                    // withUrl changes the request itself, so the new url remains after the call.
                    request.withUrl(new URL(new URL(request.url), newUrl).toString());
                    // The finally block below still disconnects this hop's connection after the
                    // recursive call returns.
                    return executeWithRedirects(context, request, redirectsCount + 1);
                }
            }

            HttpResponse response = new HttpResponse();
            response.statusCode = urlConnection.getResponseCode();
            response.statusMessage = urlConnection.getResponseMessage();
            InputStream inputStream;
            // Only a Content-Encoding of exactly "gzip" is unzipped; other encodings are returned
            // as raw bytes.
            if ("gzip".equals(urlConnection.getContentEncoding())) {
                inputStream = new GZIPInputStream(urlConnection.getInputStream());
            } else {
                // HttpURLConnection throws IOException here for status 400 and above, which routes
                // such responses to the catch block.
                inputStream = urlConnection.getInputStream();
            }
            response.body = readBody(inputStream);
            response.headers = urlConnection.getHeaderFields();

            Logger.log(this, "Response: %d %s", response.getStatusCode(), response.getStatusMessage());

            return response;

        } catch (Exception e) {
            // The error path keeps the exception and adds headers, status and the error-stream
            // body whenever the connection can still supply them.
            HttpResponse resp = HttpResponse.forClientFailure(e);
            resp.headers = urlConnection.getHeaderFields();
            try {
                resp.statusCode = urlConnection.getResponseCode();
            } catch (Exception responseException) {
                //Ignore this error
            }
            try {
                resp.body = urlConnection.getErrorStream() != null ? readBody(urlConnection.getErrorStream()) : null;
            } catch (Exception ioException) {
                //Ignore this error
            }
            Logger.warn(this, "Response error: " + resp.getStatusCode() + " " + resp.getStatusMessage(), e);

            return resp;
        } finally {
            // Runs on every exit of this try, including the redirect return and the error path.
            urlConnection.disconnect();
        }
    }

    void executeAsync(final Context context, final HttpRequest request) {
        // Fire-and-forget: the response is computed on the pool and then dropped.
        submitAsync(context, request, null);
    }

    void submitAsync(final Context context, final HttpRequest request, @Nullable final ResponseListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = execute(context, request);
                if (listener == null) {
                    return;
                }
                // handleInBackground decides whether the listener runs on the pool thread or is
                // posted to the main thread.
                if (request.handleInBackground) {
                    listener.onResult(response);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the whole stream in 1024-byte chunks and closes both streams, ignoring close errors.
     */
    private HttpResponseBody readBody(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {

            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            outputStream.flush();

        } finally {
            try {
                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                //Ignore this error
            }
        }
        byte[] bytes = outputStream.toByteArray();
        // The text form uses the platform default charset, not request.encoding.
        return new HttpResponseBody(bytes, new String(bytes));
    }

}
