/*
 * Shows an alert dialog requested by native code on the Cocos2d-x activity and reports which
 * button closed it. show assigns an id and posts the dialog build to the UI thread, returning at
 * once; when a button is pressed or the dialog is cancelled, notifyDismissed queues the native
 * dismissed callback on the GL thread with that id and a button index.
 */
package com.eldatec.libs.jni;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.eldatec.libs.jni.logger.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AlertViewWrapperJNI {

    /**
     * Counter for alert ids, taken and incremented on the caller's thread.
     */
    private static long id = 1;

    /**
     * Titles map by position: index 0 becomes the negative button, 1 positive, 2 neutral, and any
     * title past the third is ignored. cancelButtonIndex is what gets reported when the dialog is
     * cancelled by back or an outside touch.
     */
    public static String show(final String message, final String title, final String[] buttonTitles, final boolean cancelable, final int cancelButtonIndex) {
        // Ids start at "1" and grow by one per call; the id is fixed before posting so the
        // returned string matches the one reported later.
        final String alertId = String.valueOf(id++);
        FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                // An empty title or message is left unset rather than shown blank.
                if (title.length() > 0) {
                    builder.setTitle(title);
                }

                if (message.length() > 0) {
                    builder.setMessage(message);
                }

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        notifyDismissed(alertId, cancelButtonIndex);
                    }
                };

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Stays -1 only if which matches none of the three button constants.
                        int buttonIndex = -1;

                        // Maps the platform button back to its title position, e.g. the positive
                        // button was built from buttonTitles[1], so it reports 1.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                buttonIndex = 1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                buttonIndex = 0;
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                                buttonIndex = 2;
                                break;
                        }

                        notifyDismissed(alertId, buttonIndex);

                        // A button press dismisses rather than cancels, so the cancel listener
                        // does not report the same close a second time.
                        dialogInterface.dismiss();
                    }
                };

                if (buttonTitles.length >= 1) {
                    builder.setNegativeButton(buttonTitles[0], listener);
                }

                if (buttonTitles.length >= 2) {
                    builder.setPositiveButton(buttonTitles[1], listener);
                }

                if (buttonTitles.length >= 3) {
                    builder.setNeutralButton(buttonTitles[2], listener);
                }

                AlertDialog alertDialog = builder.create();

                // With cancelable false, back and outside touches do nothing and only a button
                // ends the dialog.
                alertDialog.setCancelable(cancelable);
                alertDialog.setCanceledOnTouchOutside(cancelable);
                alertDialog.setOnCancelListener(cancelListener);
                alertDialog.show();

                return alertId;
            }
        });

        // Does not wait for the dialog. Returns the id that the dialog reports, or "" if posting
        // fails.
        try {
            // runOnUiThread runs the task at once when already on the UI thread, otherwise queues
            // it; the task's own result is never read.
            Cocos2dxHelper.getActivity().runOnUiThread(futureTask);

            return alertId;
        }
        catch (Exception e) {
            Logger.error("AlertView show failed.", e);
            return "";
        }
    }

    private static void notifyDismissed(final String alertId, final int index) {
        // The callback runs on the GL thread through queueEvent, not on the UI thread that handled
        // the click.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                dismissed(alertId, index);
            }
        });
    }

    /**
     * Implemented in native code, which receives the id from show and the chosen index.
     */
    private static native void dismissed(String alertId, int index);
}
