package com.eltenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.eltenix.stubs.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: runs the example app once. It starts the backend stand-in on 127.0.0.1, hands its
 * address to ExampleActivity and takes the Activity through create, start, resume, pause and stop.
 * The library's log and the stand-in's lines about what it received are printed as they come.
 * Only run with -Dexample (see example/pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runExampleApp() throws Exception {
        ShadowLog.stream = System.out;
        BackendStandIn backend = new BackendStandIn(null, System.out);
        int port = backend.start(Integer.getInteger("backend.port", 0));
        System.out.println("[example] backend stand-in on http://127.0.0.1:" + port);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // As on a device, the app's own package has an install source.
            shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
            Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_BACKEND_URL, "http://127.0.0.1:" + port);
            ActivityController<ExampleActivity> controller =
                Robolectric.buildActivity(ExampleActivity.class, intent).create().start().resume();
            // The library works on its own threads and posts its callbacks to the main looper.
            runMainLooperFor(5000);
            controller.pause().stop();
            runMainLooperFor(3000);
            controller.destroy();
            System.out.println("[example] the stand-in received " + backend.getReports().size() + " report(s)");
        } finally {
            backend.stop();
        }
    }

    private static void runMainLooperFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
