/*
 * Checks the launcher and Up navigation through Robolectric activities: each launcher row opens
 * the section whose title it shows, Up from a section goes back to the launcher, and Up from an
 * episode only finishes it. The episode test first gives Robolectric real binders for the two
 * services the episode screen binds.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFourSectionsAndOpensTheOneTapped() {
        // Maps each section's class name to its title resource; entries are removed as rows open
        // them.
        Map<String, Integer> titles = new HashMap<>();
        titles.put(Podcast36081.class.getName(), R.string.Podcast36081_activity_title);
        titles.put(Website700643.class.getName(), R.string.Website700643_activity_title);
        titles.put(Website700645.class.getName(), R.string.Website700645_activity_title);
        titles.put(Website700646.class.getName(), R.string.Website700646_activity_title);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        // All four rows are laid out, not merely present in the adapter.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView row = (TextView) list.getChildAt(i);
            row.performClick();
            String opened = shadowOf(main).getNextStartedActivity().getComponent().getClassName();
            // remove means a second row opening the same section finds no title and fails.
            assertEquals(main.getString(titles.remove(opened)), row.getText().toString());
        }
        // An empty map shows every section was reached exactly once.
        assertTrue(titles.isEmpty());
    }

    @Test
    public void upFromASectionReturnsToTheLauncher() {
        Activity section = Robolectric.buildActivity(Website700646.class).setup().get();
        // android.R.id.home is the Up button in the action bar.
        shadowOf(section).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(section).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the existing launcher instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(section.isFinishing());
    }

    @Test
    public void upFromAnEpisodeFinishesIt() {
        bind(AudioService.class, "com.mivorio.dev453956.app932755.audio.action.START");
        bind(AudioCacheService.class, "com.mivorio.dev453956.app932755.AudioCache.action.START");
        Intent intent = new Intent().putExtra("TRACK_INDEX", 0);
        Activity episode = Robolectric.buildActivity(Podcast36081_Episode.class, intent).setup().get();
        shadowOf(episode).clickMenuItem(android.R.id.home);
        // Up from an episode starts no activity; it only finishes the screen.
        assertNull(shadowOf(episode).getNextStartedActivity());
        assertTrue(episode.isFinishing());
    }

    /** Robolectric binds with a null binder unless given the service's own for the bind intent. */
    private static void bind(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), serviceClass);
        // setupService creates the service so its onBind can supply the binder the bind call will
        // receive.
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }
}
