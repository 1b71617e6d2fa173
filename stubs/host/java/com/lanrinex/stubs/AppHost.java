// The host of the app under Robolectric (the start command): it starts the backend and OSS
// stand-ins on this machine, grants what a user grants, attaches the BLE and USB device stand-ins
// and opens the launcher screen. `mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false`
// runs start(), which writes a screenshot of that screen to target/launcher.png. The job tests use
// its static methods to do the same before each job.
package com.lanrinex.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.ui.activity.MeasureMainActivity;
import com.weldelio.ble.BleController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public static BackendStandIn backend;
    public static OssStandIn oss;
    public static BleDeviceStandIn ble;
    public static UsbDeviceStandIn usb;

    /**
     * Starts the servers, grants the app's permissions and all-files access, and attaches a BLE
     * device and the two USB devices of the given series (3 or 7). Pair it with stop().
     */
    public static void prepare(int series) throws IOException {
        backend = new BackendStandIn(LanrinexManager.getConfig().appId,
                URI.create(LanrinexManager.getConfig().backendUrl).getPort());
        backend.start();
        oss = new OssStandIn();
        oss.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        BleController.getInstance().recycle();
        HttpUtil.AuthorizationValue = null;
        ble = new BleDeviceStandIn("TY-P" + series + "-0001", "5C:02:72:00:00:0" + series).setSeries(series)
                .setBattery(80).install();
        usb = UsbDeviceStandIn.install();
        usb.setSeries(series);
    }

    /**
     * Stops the servers. Requests still on their way are cancelled first, so that no answer meant
     * for this test's screens reaches the next test.
     */
    public static void stop() {
        RequestQueue queue = ReflectionHelpers.getField(HttpUtil.getInstance(), "queue");
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
        backend.stop();
        oss.stop();
    }

    /** Opens the launcher screen and waits until it holds a session token. */
    public static ActivityController<MeasureMainActivity> launch() {
        ActivityController<MeasureMainActivity> controller = Robolectric.buildActivity(MeasureMainActivity.class).setup();
        await(() -> HttpUtil.AuthorizationValue != null);
        return controller;
    }

    /** Scans from the launcher's BLE tab, chooses the one device listed and connects it. */
    public static void connectBle(MeasureMainActivity main) {
        main.findViewById(R.id.tv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Dialog devices = ShadowDialog.getLatestDialog();
        RecyclerView list = devices.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        devices.findViewById(R.id.tv_connect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_device).getVisibility());
    }

    /**
     * Runs the main looper, where Volley and the devices deliver, until done holds (10 s of real
     * time at most), and asserts it.
     */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Writes what the activity's window shows to a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        prepare(7);
        try {
            ActivityController<MeasureMainActivity> controller = launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            screenshot(controller.get(), "target/launcher.png");
            System.out.println("Launcher screen written to target/launcher.png");
        } finally {
            stop();
        }
    }
}
