/*
 * Static helper that casts an untyped download result to String and forwards it, with the URL, to
 * the listener's String-typed onDownloadCompleted.
 */
package com.brivalor.tritonapp.net;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "7a5b85d3ee2e0991ca3502602e9389a98f55c0576b887125894a7ec03823f8d3")
public final class StringDownloader$OnDownloadListener$_CC {
    public static void $default$onDownloadCompleted(StringDownloader.OnDownloadListener _this, String url, Object result) {
        _this.onDownloadCompleted(url, (String) result);
    }
}
