package com.lanrinex.tyusbsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lanrinex.stubs.OssStandIn;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OssFileUtilTest {
    private final OssStandIn oss = new OssStandIn();
    private final CompletableFuture<String> outcome = new CompletableFuture<>();

    @Before
    public void setUp() throws Exception {
        oss.start();
    }

    @After
    public void tearDown() {
        oss.stop();
    }

    @Test
    public void uploadPutsTheFileIntoTheSettingsBucketAndCallsOnSuccess() throws Exception {
        File csv = File.createTempFile("heat", ".csv");
        byte[] content = "1,2,3\n4,5,6\n".getBytes(StandardCharsets.UTF_8);
        Files.write(csv.toPath(), content);

        upload("mai3/Csv/user-001/heat.csv", csv.getPath());

        String bucket = LanrinexManager.getConfig().ossBucket;
        assertEquals("success 38D9DD6259F3B20F5A157BE6CBACA4E4 " + OssFileUtil.endPoint + "/" + bucket + "/mai3/Csv/user-001/heat.csv",
                outcome.get(20, TimeUnit.SECONDS));
        assertArrayEquals(content, oss.get(bucket, "mai3/Csv/user-001/heat.csv"));
    }

    @Test
    public void uploadWithTheStorageDownCallsOnFailure() throws Exception {
        oss.stop();
        File csv = File.createTempFile("lost", ".csv");
        Files.write(csv.toPath(), "1,2,3\n".getBytes(StandardCharsets.UTF_8));

        upload("mai3/Csv/user-001/lost.csv", csv.getPath());

        assertTrue(outcome.get(60, TimeUnit.SECONDS).startsWith("failure"));
        assertEquals(null, oss.get(LanrinexManager.getConfig().ossBucket, "mai3/Csv/user-001/lost.csv"));
    }

    private void upload(String key, String path) throws ClientException, ServiceException {
        OssFileUtil.getInstance().upload(RuntimeEnvironment.getApplication(), key, path, null,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        outcome.complete("success " + result.getETag() + " " + OssFileUtil.endPoint + "/" + request.getBucketName() + "/" + request.getObjectKey());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        outcome.complete("failure " + clientException + " " + serviceException);
                    }
                });
    }
}
