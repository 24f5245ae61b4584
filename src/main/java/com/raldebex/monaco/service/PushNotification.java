package com.raldebex.monaco.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.raldebex.monaco.utils.AsyncTaskNetwork;
import com.raldebex.monaco.utils.ServerUtilities;
import com.raldebex.monaco.utils.StringUtils;
import com.raldebex.monaco.utils.Util;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device with GCM and with the app server.
 */
public class PushNotification {
    private Context mContext;
    private SharedPreferences settings;
    private AsyncTask<Void, Void, Void> mRegisterTask;

	public PushNotification(Context c) {
        mContext = c;
        settings = mContext.getSharedPreferences("Monaco RaldeBexPrefsFile", Context.MODE_PRIVATE);
	}

	public void registerPush() {
		// Get GCM registration id
		StringUtils.checkNotNull(mContext,"http://push-server.example:7777/gcm", "SERVER_URL");
        StringUtils.checkNotNull(mContext, "YOUR_GCM_SENDER_ID", "SENDER_ID");
        GCMRegistrar.checkDevice(mContext);
        GCMRegistrar.checkManifest(mContext);
        final String regId = GCMRegistrar.getRegistrationId(mContext);
        // An empty id means the device has no GCM registration yet.
        if (regId.equals("")) {
            // Not registered yet: register with GCM.
            GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, needs to check if it is registered on our server as well.
            if (GCMRegistrar.isRegisteredOnServer(mContext)) {
            	// Already known to the server, so the id is sent again with the current language,
            	// but only while the "notif" preference is on (default true).
            	new AsyncTaskNetwork<Void, Void, Void>() {
			    	@Override
			        protected Void doInBackground(Void... params) {
			        	boolean notif = settings.getBoolean("notif", true);
			    		if (notif)
			    			ServerUtilities.register(mContext, regId, Util.getLanguage(mContext));
			        	return null;
			        }
				}.execute();
            } else {
                // Try to register again, but not in the UI thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // A failed server registration undoes the GCM registration, so a later
                        // call can start over from registering.
                        if (!ServerUtilities.register(mContext, regId, Util.getLanguage(mContext))) {
                            // Registering with the app server failed,
                            // so unregister the device from GCM.
                            GCMRegistrar.unregister(mContext);
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // Drops the reference once the task has finished.
                        mRegisterTask = null;
                    }
                };
                mRegisterTask.execute(null, null, null);
            }
        }
	}

}
