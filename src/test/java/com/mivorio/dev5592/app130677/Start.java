/*
 * A runnable JUnit entry point, not an assertion test: it picks the screen named by the "screen"
 * system property or the first entry of R.array.activity_000_classes, brings up a ServiceHost and
 * builds the activity. It waits for the list to fill, lays it out and prints the title, one line
 * per row via rowText and the status text. The host is stopped in finally, so the stub server goes
 * down even when the screen fails to start.
 */
package com.mivorio.dev5592.app130677;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): runs the launcher screen, or the one named by -Dscreen=<class>,
 * with the stub server up, and prints what it shows: its title, each row's text and the status
 * text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The property must hold a fully qualified class name, since it goes straight to
        // Class.forName; an empty value counts as unset.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            screen = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)[0];
        }
        ServiceHost host = new ServiceHost();
        try {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen)).setup().get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // The result of runUntil is ignored: after 20 s with no rows it still prints whatever
            // the screen shows, and a screen without R.id.recycler leaves list null, which the
            // lambda and the later check allow for.
            host.runUntil(() -> list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
            host.step();
            System.out.println("screen: " + screen);
            System.out.println("title: " + activity.getTitle());
            if (list != null) {
                // The same fixed 1080x1920 layout as in ScreensTest creates the rows, so only the
                // rows that fit that height are printed.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                for (int i = 0; i < list.getChildCount(); i++) {
                    System.out.println("row " + i + ": " + rowText(list.getChildAt(i)));
                }
            }
            TextView status = (TextView) activity.findViewById(R.id.track_title);
            System.out.println("status: " + (status != null ? status.getText() : ""));
        } finally {
            host.stop();
        }
    }

    /**
     * Joins, in the order title, date, description, status, only the views that exist, are VISIBLE
     * and have text, e.g. a visible title "A" and date "B" with the rest hidden give "A | B"; a
     * row with none gives "".
     */
    static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] { R.id.row_title, R.id.row_date, R.id.row_description, R.id.row_status }) {
            TextView view = (TextView) row.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(view.getText());
            }
        }
        return text.toString();
    }
}
