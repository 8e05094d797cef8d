/*
 * Sets up AnalyticsManager with Topaz and Flurry and ties analytics sessions to the activity
 * lifecycle. finishInit builds the manager, starts a session at once, and registers resume and
 * pause callbacks that start and end sessions. Key/value attributes set through mapAttribute live
 * in one static map. A header modifier copies that map into each analytics header it is asked to
 * edit. The remaining getters pass the CoreActivity context to AnalyticsInfoRetriever and return
 * its answer unchanged.
 */
package com.eldatec.bindings.analytics;

import com.eldatec.bindings.core.CoreActivity;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.jni.util.AdjustHelper;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
	
	/**
	 * Read at header-edit time, not copied at init, so attributes mapped or cleared after
	 * finishInit affect later headers.
	 */
	private static Map<String, String> attributes = new HashMap<String, String>();
	
	@SuppressWarnings("unused")
	private static void mapAttribute(String key, String value) {
		attributes.put(key, value);
	}
	
	@SuppressWarnings("unused")
	private static void clearAttributes() {
		attributes.clear();
	}
	
	@SuppressWarnings("unused")
	private static void finishInit(String analyticsKey, String facebookId) {
		
		AnalyticsManager.Builder builder = AnalyticsManager.init(
				CoreActivity.getContext(),
				GDPRHelper.getInstance())
			.withDebug(CoreActivity.isDebug())
    		.withTopaz(true);
		
		// The Flurry key is the only init argument used. facebookId is not passed to the builder.
		builder.withFlurry(analyticsKey);
		
		AnalyticsManager manager = builder.finishInit();

		manager.addHeaderModifier(new AnalyticsHeaderModifier() {
			@Override
			public void editHeader(Map<String, String> headers) {
				// putAll overwrites any header that has the same key as a mapped attribute.
				headers.putAll(attributes);
			}
		});
        	
    	manager.startSession(CoreActivity.getInstance());
        	
        CoreActivity.registerToOnResume(new CoreActivity.Callback() {
			@Override
			public void call() {
				// Paired with the pause callback below: each pause ends the session and the next
				// resume starts a new one.
				AnalyticsManager.getInstance().startSession(CoreActivity.getInstance());
			}
        });
        
        CoreActivity.registerToOnPause(new CoreActivity.Callback() {
			@Override
			public void call() {
				AnalyticsManager.getInstance().endSession(CoreActivity.getInstance());
			}
        });
	}
	
	private static String getAdvertisingId() {
		return AnalyticsInfoRetriever.getAdvertisingId(CoreActivity.getContext());
	}
	
	private static String getLastAccessDate() {
		return AnalyticsInfoRetriever.getLastAccessDate(CoreActivity.getContext());
	}
	
	private static String getActivationDate() {
		return AnalyticsInfoRetriever.getActivationDate(CoreActivity.getContext());
	}
	
	private static String getFirstInstallId() {
		return AnalyticsInfoRetriever.getFirstInstallId(CoreActivity.getContext());
	}
	
	private static boolean isFirstInstall() {
		return AnalyticsInfoRetriever.isFirstInstall(CoreActivity.getContext());
	}
	
	private static boolean isFirstRun() {
		return AnalyticsInfoRetriever.isFirstRun(CoreActivity.getContext());
	}
	
	public static void trackAdjustEvent(String eventId)
	{
		AdjustHelper.logAdjustEvent(eventId, null);
	}
	
}
