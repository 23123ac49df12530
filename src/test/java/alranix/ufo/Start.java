/*
 * Builds MainActivity under Robolectric, prints the app name, and then prints the text of every
 * TextView in its window, walking the view tree down from the decor view. main() runs this test
 * through JUnitCore, writes any failure traces to standard error, and exits with 0 on success or 1
 * otherwise.
 */
package alranix.ufo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's home screen under Robolectric (the host) and prints the labels it shows.
 * Run it with the README's start command; surefire does not pick it up by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Home screen of " + activity.getString(R.string.app_name) + ":");
        printLabels(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first in child order. Button extends TextView, so button labels print
     * too, while leaf views that are not text views print nothing.
     */
    private static void printLabels(View view) {
        if (view instanceof TextView) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printLabels(group.getChildAt(i));
            }
        }
    }
}
