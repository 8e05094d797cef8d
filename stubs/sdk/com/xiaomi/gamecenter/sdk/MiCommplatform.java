/*
 * Stand-in for the Xiaomi game SDK (a sign-in and billing service, not rebuilt). Login answers with
 * the account of the settings (system properties mi.uid, mi.nickname); with no mi.uid it answers
 * the SDK's login failure. Payment answers unpaid (a failure code); exit answers as a user who
 * confirms; the real-name view answers as a user who completes it. Answers are posted to the main
 * thread, as the SDK's own screens would give them.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {

    public static final int LOGIN_FAILED = -102;
    public static final int PAY_FAILED = -18003;
    public static final int EXIT_CONFIRMED = 10001;

    /** What miUniPay answers. Unpaid; only test code sets another code. */
    public static int paymentAnswer = PAY_FAILED;

    private static MiCommplatform instance;

    private final MiAppInfo appInfo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void setCheckSDKElements(boolean check) {
    }

    public static void Init(Context context, MiAppInfo appInfo, final OnInitProcessListener listener) {
        instance = new MiCommplatform(appInfo);
        if (listener != null) {
            instance.mainHandler.post(() -> listener.finishInitProcess(new ArrayList<>(), 0));
        }
    }

    public static MiCommplatform getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MiCommplatform.Init has not run");
        }
        return instance;
    }

    public void onMainActivityCreate(Activity activity) {
    }

    public void onMainActivityDestory() {
    }

    private boolean loginFailed;

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        String uid = System.getProperty("mi.uid", "");
        if (uid.isEmpty()) {
            // Without an account the login fails once; asked again, the login screen stays open
            // and answers nothing, as a user who does not sign in.
            if (!loginFailed) {
                loginFailed = true;
                mainHandler.post(() -> listener.finishLoginProcess(LOGIN_FAILED, null));
            }
            return;
        }
        final MiAccountInfo account = new MiAccountInfo(uid, UUID.randomUUID().toString(), System.getProperty("mi.nickname"));
        mainHandler.post(() -> listener.finishLoginProcess(0, account));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        final int answer = paymentAnswer;
        System.out.println("xiaomi: pay order " + buyInfo.getCpOrderId() + ", amount " + buyInfo.getAmount() + " -> " + answer);
        mainHandler.post(() -> listener.finishPayProcess(answer));
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        mainHandler.post(() -> listener.onExit(EXIT_CONFIRMED));
    }

    /** The user enters an identity of the age in the setting mi.verify.age (default 18), which Xiaomi's check then reports. */
    public void realNameVerify(Activity activity, final OnRealNameVerifyProcessListener listener) {
        mainHandler.post(() -> {
            System.setProperty("mi.age", System.getProperty("mi.verify.age", "18"));
            listener.onSuccess();
            listener.closeProgress();
        });
    }
}
