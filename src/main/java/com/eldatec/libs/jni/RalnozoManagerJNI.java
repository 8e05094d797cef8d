/*
 * Declares the login, account lookup, dialog, rating and event-logging calls that
 * RalnozoManagerWrapper implements by reading shared preferences and posting UI work to a handler.
 */
package com.eldatec.libs.jni;

import java.util.Map;

public interface RalnozoManagerJNI {
  void login();
  void logout();
  String getPlayerId();
  String getCurrentId();
  String getCurrentToken();
  boolean isLogged();
  void enterUserCenterJava();
  void getSubTimeFromJava(String subTime);
  void outGameJava();
  void okJoinJava();
  void LOGFormcJava(String logName);
  void syncPlayerIDToNative(String playerId);
  String getUserId();
  String getRalnozoAccout();
  boolean hasRealNameAuthentication();
  void rateAction();
  void logEvent(String eventName, Map<String,String> info);
}
