/* Part of the stand-in for the C++ game: the natives of HttpClientWrapper (see Natives). */
package game;

import com.eldatec.libs.jni.HttpClientWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpClientWrapper.class)
public class ShadowHttpClientWrapper {

    @Implementation
    protected void notifyResponse(int statusCode, byte[] bodyData, byte[] headerData, String message, String cookieData, int callbackId, int wrapperId) {
        Natives.receive("HttpClientWrapper", "notifyResponse", statusCode, bodyData, headerData, message, cookieData, callbackId, wrapperId);
    }
}
