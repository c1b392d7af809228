package zalbevio.siriusappinfo.englishlessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The lessons against the lesson server of stubs/ and its data, stubs/lessons.txt. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    // CategoryActivity ends a lesson with System.exit(0): refused here, so the test JVM lives on.
    @BeforeClass
    public static void refuseExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(Permission perm) { }
        });
    }

    @AfterClass
    public static void allowExit() {
        System.setSecurityManager(null);
    }

    @Test
    public void categoriesAreButtonsThatOpenTheirLesson() {
        SentencesActivity activity = Robolectric.buildActivity(SentencesActivity.class).setup().get();
        LinearLayout main = activity.findViewById(R.id.main);
        assertEquals(2, main.getChildCount());
        assertEquals("คำทักทาย ง่ายๆ", ((Button) main.getChildAt(0)).getText().toString());
        Button market = (Button) main.getChildAt(1);
        assertEquals("At the market", market.getText().toString());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, market.getLayoutParams().width);
        market.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("At the market", next.getStringExtra("category"));
    }

    @Test
    public void aSentenceLessonPlaysEachSentenceThenGoesBackToTheCategories() throws Exception {
        CategoryActivity activity = category("คำทักทาย ง่ายๆ");
        assertEquals("มีประโยคทั้งหมดจำนวน 2 ประโยค", activity.allwords.getText().toString());
        List<String> shown = new ArrayList<>();
        Intent next = play(activity, shown);
        assertEquals(Arrays.asList("Good morning,สวัสดีตอนเช้า", "How are you?,สบายดีไหม, เป็นอย่างไรบ้าง"), shown);
        assertEquals(Arrays.asList("Good morning", "Good morning", "แปลว่าสวัสดีตอนเช้า",
                "How are you?", "How are you?", "แปลว่าสบายดีไหม, เป็นอย่างไรบ้าง"),
                shadowOf(activity.myTTS).getSpokenTextList());
        assertEquals(SentencesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhraseLessonPlaysTheMatchingPhrasesThenAsksAgain() throws Exception {
        PhrasesActivity activity = select("excuse");
        assertEquals("มีวลีทั้งหมดจำนวน 1 วลี", activity.allwords.getText().toString());
        List<String> shown = new ArrayList<>();
        Intent next = play(activity, shown);
        assertEquals(Arrays.asList("excuse me,ขอโทษ"), shown);
        assertEquals(Arrays.asList("excuse me", "excuse me", "แปลว่าขอโทษ"), shadowOf(activity.myTTS).getSpokenTextList());
        assertEquals(PhrasesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = select("zzz");
        assertEquals("มีวลีทั้งหมดจำนวน 0 วลี", activity.allwords.getText().toString());
        assertEquals(PhrasesActivity.class.getName(), play(activity, shown).getComponent().getClassName());

        activity = select("0");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondBackPressWithinThreeSecondsLeavesALesson() throws Exception {
        PhrasesActivity phrases = Robolectric.buildActivity(PhrasesActivity.class).setup().get();
        pressBack(phrases);
        CategoryActivity category = category("At the market");
        pressBack(category);
        play(category, new ArrayList<>());
    }

    private static void pressBack(Activity activity) {
        activity.onBackPressed();
        assertEquals("กดอีกครั้งเพื่ออออกจากเมนูนี้", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static CategoryActivity category(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("category", name);
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    // Types the text and presses OK; on a device the window gives the focused field.
    private static PhrasesActivity select(String text) {
        PhrasesActivity activity = Robolectric.buildActivity(PhrasesActivity.class).setup().get();
        shadowOf(activity).setCurrentFocus(activity.select);
        activity.select.setText(text);
        activity.okBtn.performClick();
        return activity;
    }

    // Runs the main looper while the lesson's thread plays, about 9 s a record, noting each
    // English and translation shown, until the activity starts the next one.
    private static Intent play(Activity activity, List<String> shown) throws InterruptedException {
        TextView english = activity.findViewById(R.id.word);
        TextView translate = activity.findViewById(R.id.wtranslate);
        Intent next = null;
        for (int k = 0; k < 400 && next == null; k++) {
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            String pair = english.getText() + "," + translate.getText();
            if (english.length() > 0 && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(pair))) {
                shown.add(pair);
            }
        }
        return next;
    }
}
