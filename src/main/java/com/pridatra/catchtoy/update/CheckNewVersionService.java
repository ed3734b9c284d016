/*
 * IntentService that downloads the apk named in a NewVersionInfo into the cache directory on its
 * worker thread, then logs success or failure. start passes the info as a Serializable extra, and
 * queued requests run one at a time.
 */
package com.pridatra.catchtoy.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pridatra.catchtoy.AppException;
import com.pridatra.catchtoy.network.HttpHelper;
import com.pridatra.catchtoy.util.Log;

import java.io.File;

public class CheckNewVersionService extends IntentService {

    public CheckNewVersionService() {
        super("CheckNewVersionService");
    }

    public static void start(NewVersionInfo info, Context context) {
        context.startService(new Intent(context, CheckNewVersionService.class).putExtra("info", info));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NewVersionInfo info = (NewVersionInfo) intent.getSerializableExtra("info");
        // The file name carries the version, so versionCode 12 gives update-12.apk. A repeat
        // download of the same version overwrites that file.
        File apk = new File(getCacheDir(), "update-" + info.mVersionCode + ".apk");
        try {
            HttpHelper.download(info.mDownloadUrl, apk);
            Log.i("CheckNewVersionService", "Downloaded:" + apk);
        } catch (AppException e) {
            Log.e("CheckNewVersionService", "Download failed:" + e.getMessage());
        }
    }
}
