/*
 * Lets the user type a selection and plays the matching phrases as a spoken lesson. onCreate only
 * binds the views, forces the soft keyboard open and starts the TextToSpeech engine. onClick does
 * the work: "0" returns to MainActivity; any other value fetches phrases over HTTP on the main
 * thread, reads the leading count and starts a background thread. That thread posts three timed UI
 * steps per phrase, and these steps share resString, english1, translate1, i and records with
 * onClick and with each other. After a full lesson the screen restarts itself, so a new selection
 * can be typed.
 */
package zalbevio.siriusappinfo.englishlessons;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PhrasesActivity extends AppCompatActivity implements View.OnClickListener{
    public EditText select;
    public Button okBtn;
    /**
     * Fixed base address that is never modified; each click builds its own query string from it.
     */
    public String url;
    /**
     * Reply text. After the count is removed, the first UI step of each phrase cuts that phrase
     * off the front.
     */
    public String resString;
    public String data;
    public String english1;
    public String translate1;
    public TextView allwords;
    /**
     * Number of phrases to play, limited to the phrases present in the reply. Together with i, it
     * tells onClick whether a lesson is still playing.
     */
    public int records;
    public TextView english;
    public TextView thai;
    public TextView translate;
    public String myselect;
    /**
     * Loop counter of the lesson thread. It starts at 0 like records, so the first click passes
     * the guard in onClick, and after a full lesson it equals records.
     */
    public int i;
    public int index;
    public int index1;
    TextToSpeech myTTS;
    /**
     * Double-press guard for onBackPressed; it is true for three seconds after the first press.
     */
    private Boolean exit = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phrases);
        select = (EditText)findViewById(R.id.select);
        okBtn = (Button)findViewById(R.id.okBtn);
        allwords = (TextView)findViewById(R.id.allwords);
        english = (TextView)findViewById(R.id.word);
        translate = (TextView)findViewById(R.id.wtranslate);
        // Focuses the input and forces the keyboard up so a selection can be typed at once.
        select.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // The activity itself handles the OK button through onClick.
        okBtn.setOnClickListener(this);
        url = "http://www.lessons.example/phrases.php";
        // Engine setup is asynchronous and onInit reports later. Thai is the default voice, and
        // the English step switches languages only briefly.
        myTTS = new TextToSpeech(PhrasesActivity.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    myTTS.setLanguage(new Locale("th"));
                }
                else {
                    Toast.makeText(PhrasesActivity.this, "ท่านยังไม่ได้ติดตั้ง Google Text to Speech", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened in onCreate before the lesson text is shown.
        imm.hideSoftInputFromWindow (getCurrentFocus().getWindowToken(), 0);
        myselect = select.getText().toString().trim();
        // The value is compared after trimming, so " 0 " also counts as the main-menu choice.
        if (myselect.equals("0")){
            Intent in = new Intent(PhrasesActivity.this, MainActivity.class);
            startActivity(in);
            finish();
        }else{
        // A lesson is still playing while i is below records; a second one would share its fields.
        if (i < records) return;
        // Uri.encode keeps the typed selection, including spaces or Thai text, from breaking the
        // query string. The query goes on a copy of url, so a second OK does not add a second one.
        String query = url +"?select="+Uri.encode(myselect);
        resString = "";
        // The request runs on the UI thread, which the default policy would reject with
        // NetworkOnMainThreadException; permitting everything lets it run while the screen waits.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(query);
        try{
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            // Reads the body as UTF-8 so Thai translations decode correctly; the newline appended
            // after each line is trimmed from the end.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null){
                sb.append(line + "\n");
            }
            resString = sb.toString().trim();
            is.close();
        }catch(Exception e){
            Toast.makeText(PhrasesActivity.this, "Error!", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("records", ""+resString);
        // The response starts with the record count, followed by "english,translation;" entries
        index = resString.indexOf(";");
        // An answer without a numeric count before the first ';' is an error too.
        try {
            // With no ';' in the reply, index is -1 and substring throws; a non-numeric count
            // throws NumberFormatException. Both are caught below as RuntimeExceptions.
            records = Integer.valueOf(resString.substring(0, index));
        } catch (RuntimeException e) {
            Toast.makeText(PhrasesActivity.this, "Error!", Toast.LENGTH_SHORT).show();
            return;
        }
        resString = resString.substring(index+1);
        // Caps the claimed count at the number of ';' terminators left, so the loop never reads
        // past the last phrase. For example, "4;a,x;b,y;c,z;" gives min(4, 3) = 3, and a negative
        // count becomes 0.
        records = Math.max(0, Math.min(records, countEntries(resString, ';')));
        allwords.setText("มีวลีทั้งหมดจำนวน "+records+" วลี");
        Thread t = new Thread(){
            @Override
            public void run() {
                // The loop runs about 9 s per phrase, in three 3-second steps: show and speak,
                // speak in English, speak the translation. Leaving the screen ends the lesson.
                for(i=0; i<records && !isFinishing(); i++){
                    try {
                        sleep(3000);
                        // update TextView here!
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Takes the next phrase: the text before the first ';' is split at
                                // its first ',' into English and translation, and resString moves
                                // past it. Steps two and three reuse english1 and translate1 set
                                // here.
                                index = resString.indexOf(";");
                                data = resString.substring(0, index);
                                index1 = data.indexOf(",");
                                english1 = data.substring(0, index1);
                                translate1 = data.substring(index1+1);
                                resString = resString.substring(index+1);
                                english.setText(english1);
                                translate.setText(translate1);
                                // QUEUE_FLUSH drops any utterance still playing. This first
                                // reading uses the current Thai voice.
                                myTTS.speak(english1, TextToSpeech.QUEUE_FLUSH, null);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        sleep(3000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // English is set just for this utterance and Thai is restored
                                // right after, so the translation step and the next phrase start
                                // in Thai.
                                myTTS.setLanguage(new Locale("en"));
                                myTTS.speak(english1, TextToSpeech.QUEUE_FLUSH, null);
                                myTTS.setLanguage(new Locale("th"));
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        sleep(3000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Speaks the translation after a fixed Thai lead-in, in the Thai
                                // voice.
                                myTTS.speak("แปลว่า" + translate1, TextToSpeech.QUEUE_FLUSH, null);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the user has left, the loop ended early and no new screen is opened.
                if (isFinishing()) return;
                // Restarts this same screen and finishes the current one, giving an empty input
                // field and fresh i and records for the next selection.
                Intent it = new Intent(PhrasesActivity.this, PhrasesActivity.class);
                startActivity(it);
                finish();
            }
        };
        t.start();
        }
    }

    /**
     * Counts occurrences of separator in s; an empty string gives 0.
     */
    private static int countEntries(String s, char separator) {
        int n = 0;
        for (int k = 0; k < s.length(); k++) {
            if (s.charAt(k) == separator) n++;
        }
        return n;
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine created in onCreate.
        myTTS.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A second press within three seconds closes the screen, and the lesson thread then stops
        // at its isFinishing check.
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, "กดอีกครั้งเพื่ออออกจากเมนูนี้", Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler belongs to the main thread and clears the flag after 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit=false;
                }
            }, 3 * 1000);
        }
    }
}
