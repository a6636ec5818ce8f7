package pl.velrera.customdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, which Android plays on a device: starts the manifest's launcher activity, starts
 * each activity that the app asks for, and prints the screen that ends up showing.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void showStartScreen() {
        System.out.println(screen(launch()));
    }

    static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each activity that the app asked for, as the system would; returns the last one. */
    static Activity follow(Activity current) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                current = start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return current;
    }

    /** Runs the app, answers from other threads included, until done holds (20 s at most). */
    static Activity await(Activity current, Predicate<Activity> done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.test(current = follow(current)); i++) {
            Thread.sleep(50);
        }
        return current;
    }

    static String screen(Activity activity) {
        return "[" + activity.getClass().getSimpleName() + "]\n" + texts(activity.getWindow().getDecorView());
    }

    /** The visible texts (a field's hint while it is empty), one a line. */
    static String texts(View view) {
        String texts = "";
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            texts += text.getText().length() > 0 ? text.getText() + "\n" : text.getHint() != null ? text.getHint() + "\n" : "";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
