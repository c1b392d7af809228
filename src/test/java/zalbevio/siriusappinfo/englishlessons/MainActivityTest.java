/*
 * Checks that each of the two start-screen buttons launches its own lesson screen, reading the
 * launched intent from the Robolectric shadow.
 */
package zalbevio.siriusappinfo.englishlessons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void eachButtonOpensItsLessons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.sentencesBtn.performClick();
        assertEquals(SentencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this check sees only the
        // phrases launch.
        activity.phrasesBtn.performClick();
        assertEquals(PhrasesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
