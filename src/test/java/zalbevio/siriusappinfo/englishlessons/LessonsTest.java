/*
 * Robolectric tests that drive each lesson screen twice. They run it first with connections
 * refused, checking the "Error!" toast and that nothing is built or played. They then run it
 * against the lesson data, checking the buttons, the counts, the text-to-speech output and the
 * screen opened when the lesson ends. The helpers category, select and ok build the screens.
 * offline blocks the network, play pumps the main looper until the activity's lesson thread ends,
 * and pressBack checks the double-press exit.
 */
package zalbevio.siriusappinfo.englishlessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The lessons against the lesson server of stubs/ and its data, stubs/lessons.txt. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    @Test
    public void categoriesAreButtonsThatOpenTheirLesson() {
        SentencesActivity failed = offline(() -> Robolectric.buildActivity(SentencesActivity.class).setup().get());
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        // With the download refused, no category button is added.
        assertEquals(0, ((LinearLayout) failed.findViewById(R.id.main)).getChildCount());

        SentencesActivity activity = Robolectric.buildActivity(SentencesActivity.class).setup().get();
        LinearLayout main = activity.findViewById(R.id.main);
        // The data holds two sentence categories, so there is one button for each, in the data
        // file's order.
        assertEquals(2, main.getChildCount());
        assertEquals("คำทักทาย ง่ายๆ", ((Button) main.getChildAt(0)).getText().toString());
        Button market = (Button) main.getChildAt(1);
        assertEquals("At the market", market.getText().toString());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, market.getLayoutParams().width);
        market.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        // The clicked button's own text becomes the "category" extra.
        assertEquals("At the market", next.getStringExtra("category"));
    }

    @Test
    public void aSentenceLessonPlaysEachSentenceThenGoesBackToTheCategories() throws Exception {
        CategoryActivity failed = offline(() -> category("At the market"));
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        // A failed download starts no lesson thread, so play's loop ends at once and no next
        // screen was started.
        assertNull(play(failed, new ArrayList<>()));

        CategoryActivity activity = category("คำทักทาย ง่ายๆ");
        assertEquals("มีประโยคทั้งหมดจำนวน 2 ประโยค", activity.allwords.getText().toString());
        List<String> shown = new ArrayList<>();
        Intent next = play(activity, shown);
        // Each record is spoken as the English twice, then the translation behind a fixed prefix.
        assertEquals(Arrays.asList("Good morning,สวัสดีตอนเช้า", "How are you?,สบายดีไหม, เป็นอย่างไรบ้าง"), shown);
        assertEquals(Arrays.asList("Good morning", "Good morning", "แปลว่าสวัสดีตอนเช้า",
                "How are you?", "How are you?", "แปลว่าสบายดีไหม, เป็นอย่างไรบ้าง"),
                shadowOf(activity.myTTS).getSpokenTextList());
        assertEquals(SentencesActivity.class.getName(), next.getComponent().getClassName());
        // After the last record the lesson returns to the category list and closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhraseLessonPlaysTheMatchingPhrasesThenAsksAgain() throws Exception {
        // The search runs while offline and fails; the same activity then retries with the network
        // back.
        PhrasesActivity activity = offline(() -> select("excuse"));
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        ok(activity, "excuse");
        assertEquals("มีวลีทั้งหมดจำนวน 1 วลี", activity.allwords.getText().toString());
        // A second OK while the lesson plays starts no second one.
        ok(activity, "thank");
        assertEquals("มีวลีทั้งหมดจำนวน 1 วลี", activity.allwords.getText().toString());
        List<String> shown = new ArrayList<>();
        Intent next = play(activity, shown);
        assertEquals(Arrays.asList("excuse me,ขอโทษ"), shown);
        assertEquals(Arrays.asList("excuse me", "excuse me", "แปลว่าขอโทษ"), shadowOf(activity.myTTS).getSpokenTextList());
        assertEquals(PhrasesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A search with no match gives a count of 0, and the lesson goes straight back to a fresh
        // search.
        activity = select("zzz");
        assertEquals("มีวลีทั้งหมดจำนวน 0 วลี", activity.allwords.getText().toString());
        assertEquals(PhrasesActivity.class.getName(), play(activity, shown).getComponent().getClassName());

        // Typing "0" leaves for the start screen instead of searching.
        activity = select("0");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondBackPressWithinThreeSecondsLeavesALesson() throws Exception {
        PhrasesActivity phrases = select("excuse");
        pressBack(phrases);
        CategoryActivity category = category("At the market");
        pressBack(category);
        // Leaving stops the lesson: it opens no next screen.
        assertNull(play(phrases, new ArrayList<>()));
        assertNull(play(category, new ArrayList<>()));
    }

    private static void pressBack(Activity activity) {
        // The first press only warns and arms a three-second window.
        activity.onBackPressed();
        assertEquals("กดอีกครั้งเพื่ออออกจากเมนูนี้", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Once the window has run out, the next press counts as a first press again, and only an
        // immediate repeat finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static CategoryActivity category(String name) {
        // Uses the same "category" extra that the category buttons send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("category", name);
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    private static PhrasesActivity select(String text) {
        PhrasesActivity activity = Robolectric.buildActivity(PhrasesActivity.class).setup().get();
        ok(activity, text);
        return activity;
    }

    // Types the text and presses OK; on a device the window gives the focused field.
    private static void ok(PhrasesActivity activity, String text) {
        shadowOf(activity).setCurrentFocus(activity.select);
        activity.select.setText(text);
        activity.okBtn.performClick();
    }

    // Refuses the app's connections, as on a device with no network, while the step runs.
    private static <T> T offline(Supplier<T> step) {
        // Only checkConnect throws; the empty checkPermission lets every other check pass,
        // including the later removal of this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkConnect(String host, int port) { throw new SecurityException("offline"); }
            @Override public void checkPermission(Permission perm) { }
        });
        try {
            return step.get();
        } finally {
            // Runs even if the step throws, so later steps get their connections back.
            System.setSecurityManager(null);
        }
    }

    // Runs the main looper while the activity's lesson thread plays, about 9 s a record, noting
    // each English and translation shown; then gives the screen that the lesson opened, if any.
    private static Intent play(Activity activity, List<String> shown) throws InterruptedException {
        TextView english = activity.findViewById(R.id.word);
        TextView translate = activity.findViewById(R.id.wtranslate);
        // Polls every 100 ms, capped at 400 rounds (40 s), while a live thread's class is nested
        // in the activity's class. Two records at about 9 s each take roughly 180 rounds.
        for (int k = 0; k < 400 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getEnclosingClass() == activity.getClass()); k++) {
            Thread.sleep(100);
            // Runs the UI updates the lesson thread posted, so the text views show its current
            // record.
            shadowOf(Looper.getMainLooper()).idle();
            String pair = english.getText() + "," + translate.getText();
            // A record stays on screen across many polls but is noted once. Empty text and repeats
            // of the last pair are skipped.
            if (english.length() > 0 && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(pair))) {
                shown.add(pair);
            }
        }
        // Runs the start of the next screen if the lesson posted it just before its thread ended.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
