/*
 * Application subclass that starts ACRA crash reporting as the process creates its application
 * object.
 */
package com.evletro.beaverlite;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * When a crash is reported, the user sees a toast with the crash_toast_text string.
 */
@ReportsCrashes(formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY", mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text, formKey = "")
public class AppMain extends Application {
	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		super.onCreate();
	}
}
