/*
 * Wraps one lazily built OSSClient of the OSS SDK for uploads. The endpoint is read from
 * LanrinexManager's config once when the class loads, the bucket on every upload, and the access
 * keys when the client is first built. upload sends a PutObjectRequest asynchronously and leaves
 * every outcome to the caller's callbacks.
 */
package com.lanrinex.tyusbsdk;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;

/**
 * Puts files into the OSS bucket of the app's settings (ossEndpoint, ossBucket, ossAccessKeyId,
 * ossAccessKeySecret). An object is then at endPoint/bucket/objectKey.
 */
public class OssFileUtil {
    /**
     * Read when the class is first used, so the config must be in place by then; a later change of
     * the endpoint is not seen.
     */
    public static final String endPoint = LanrinexManager.getConfig().ossEndpoint;

    private static final OssFileUtil INSTANCE = new OssFileUtil();

    /**
     * Built on the first upload and reused afterwards, so keys changed in the config later are not
     * taken up.
     */
    private OSSClient client;

    public static OssFileUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Uploads localFile as objectKey on the SDK's own threads. The SDK reports every outcome,
     * a missing file or a refused upload too, through completedCallback off the main thread.
     *
     * @param progressCallback may be null
     * @throws ClientException  declared for callers that handle the SDK's failures here
     * @throws ServiceException declared for callers that handle the SDK's failures here
     */
    public void upload(Context context, String objectKey, String localFile,
                       OSSProgressCallback<PutObjectRequest> progressCallback,
                       OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback)
            throws ClientException, ServiceException {
        // The bucket is taken from the config on each call.
        PutObjectRequest request = new PutObjectRequest(LanrinexManager.getConfig().ossBucket, objectKey, localFile);
        request.setProgressCallback(progressCallback);
        // The task the SDK returns is not kept.
        getClient(context).asyncPutObject(request, completedCallback);
    }

    /**
     * synchronized so that parallel first uploads build only one client. The application context
     * keeps the client from holding an activity.
     */
    private synchronized OSSClient getClient(Context context) {
        if (client == null) {
            LanrinexManager.Config config = LanrinexManager.getConfig();
            client = new OSSClient(context.getApplicationContext(), endPoint,
                    new OSSPlainTextAKSKCredentialProvider(config.ossAccessKeyId, config.ossAccessKeySecret));
        }
        return client;
    }
}
