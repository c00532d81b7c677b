/*
 * Walks the app's screens in the order they start each other, as a new user would, and prints each
 * screen's visible text. Each started activity is built and shown, its loading bar is waited out,
 * and queued service starts are run on one shared service object. If the screen has btnStart, it
 * is tapped to queue the next screen. The walk ends when a screen starts no further activity.
 */
package com.welsavia.vpn.activity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wikisoftt.speedvpn.fastvpn.vpn.speed.proxy.freevpn.R;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, as a new user does, doing the host's part, and
 * prints each screen's visible text. Plain `mvn test` skips it: the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each round takes the activity the previous screen started; null ends the walk.
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            Activity activity = controller.get();
            // Android goes no further with an activity that finishes in onCreate.
            if (activity.isFinishing()) continue;
            controller.start().postCreate(null).resume().visible();
            View loading = activity.findViewById(R.id.number_progress_bar);
            // The condition i == 0 makes the looper idle at least once, even on a screen with no
            // loading bar. The wait is capped at 400 rounds of 50 ms, about 20 s.
            for (int i = 0; i < 400 && (i == 0 || loading != null && loading.isShown()); i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            // Robolectric only records started services, so each one is replayed here to run its
            // tunnel.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                service.onStartCommand(started, 0, 1);
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            View button = activity.findViewById(R.id.btnStart);
            // The click queues the next activity for the loop's next round.
            if (button != null) button.performClick();
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so the whole hidden subtree is
        // skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
