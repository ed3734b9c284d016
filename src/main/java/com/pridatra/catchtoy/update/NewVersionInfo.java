/*
 * Update info that Gson reads from the versionCode, needDownload and downloadUrl keys. It is
 * Serializable so it can travel as an intent extra.
 */
package com.pridatra.catchtoy.update;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NewVersionInfo implements Serializable {
    @SerializedName("versionCode")
    public int mVersionCode;
    @SerializedName("needDownload")
    public boolean mNeedDownload;
    @SerializedName("downloadUrl")
    public String mDownloadUrl;
}
