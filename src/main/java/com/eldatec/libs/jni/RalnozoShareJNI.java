/*
 * Declares three share requests: a plain url, an image file, and a link with image, title and
 * content.
 */
package com.eldatec.libs.jni;

public interface RalnozoShareJNI {
    void shareToScene(String sceneID, String url);
    void shareToSceneWithImage(String sceneID, String fileName);
    void shareToSceneWithLink(String sceneID, String img, String title, String content, String url);
}
