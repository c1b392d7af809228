/*
 * Plays a spoken vocabulary lesson for the category named in the "category" intent extra. onCreate
 * fetches that category's entries over HTTP on the main thread and reads the leading count. It
 * then starts a background thread that posts three timed UI steps per entry, and these steps show
 * the entry and speak it through the TextToSpeech engine. The thread and the posted runnables
 * share resString, english1, translate1 and i, and each step relies on the first step of its entry
 * having parsed english1 and translate1. When every entry has played, a fresh category list opens
 * and this screen closes.
 */
package zalbevio.siriusappinfo.englishlessons;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.util.Log;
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

public class CategoryActivity extends AppCompatActivity {
    public String url;
    /**
     * Holds the whole server reply. After the count is removed, the first UI step of each entry
     * cuts that entry off the front, so the string always starts at the next unplayed entry.
     */
    public String resString;
    public String data;
    public String english1;
    public String translate1;
    public TextView allwords;
    /**
     * Number of entries to play, limited to the entries actually present in the reply.
     */
    public int records;
    public TextView english;
    public TextView translate;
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
        setContentView(R.layout.activity_category);
        String cat = getIntent().getStringExtra("category");
        allwords = (TextView)findViewById(R.id.allwords);
        english = (TextView)findViewById(R.id.word);
        translate = (TextView)findViewById(R.id.wtranslate);
        url = "http://www.lessons.example/category.php";
        // Engine setup is asynchronous and onInit runs later. Thai is set as the default voice
        // here, and the English step switches languages only briefly.
        myTTS = new TextToSpeech(CategoryActivity.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    myTTS.setLanguage(new Locale("th"));
                }
                else {
                    Toast.makeText(CategoryActivity.this, "ท่านยังไม่ได้ติดตั้ง Google Text to Speech", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Uri.encode keeps a category name containing spaces or Thai characters from breaking the
        // query string.
        url = url +"?category="+Uri.encode(cat);
        resString = "";
        // The request below runs on the main thread, where the default policy would throw
        // NetworkOnMainThreadException; permitting everything lets it run while the screen waits
        // for the reply.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        try{
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            // Reads the body as UTF-8 so Thai translations decode correctly; the newline appended
            // after each line is trimmed from the end afterwards.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null){
                sb.append(line + "\n");
            }
            resString = sb.toString().trim();
            is.close();
        }catch(Exception e){
            Toast.makeText(CategoryActivity.this, "Error!", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("records", ""+resString);
        // The response starts with the record count, followed by "english,translation;" entries
        index = resString.indexOf(";");
        // An answer without a numeric count before the first ';' is an error too.
        try {
            // With no ';' in the reply, index is -1 and substring throws; a non-numeric count
            // throws NumberFormatException. Both are RuntimeExceptions and are caught below.
            records = Integer.valueOf(resString.substring(0, index));
        } catch (RuntimeException e) {
            Toast.makeText(CategoryActivity.this, "Error!", Toast.LENGTH_SHORT).show();
            return;
        }
        resString = resString.substring(index+1);
        // Caps the claimed count at the number of ';' terminators left, so the loop never asks for
        // an entry that is absent. For example, "5;a,x;b,y;" gives min(5, 2) = 2, and a negative
        // count becomes 0.
        records = Math.max(0, Math.min(records, countEntries(resString, ';')));
        allwords.setText("มีประโยคทั้งหมดจำนวน "+records+" ประโยค");
        Thread t = new Thread(){
            @Override
            public void run() {
                // Each record takes three 3-second steps, about 9 s per record, so 10 records run
                // about 90 s before moving on. Leaving the screen ends the lesson.
                for(i=0; i<records && !isFinishing(); i++){
                    try {
                        sleep(3000);
                        // update TextView here!
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Consumes one entry: the text up to the first ';' is split at its
                                // first ',' into the English text and its translation, then
                                // resString moves past it. The next two steps reuse english1 and
                                // translate1 set here.
                                index = resString.indexOf(";");
                                data = resString.substring(0, index);
                                index1 = data.indexOf(",");
                                english1 = data.substring(0, index1);
                                translate1 = data.substring(index1+1);
                                resString = resString.substring(index+1);
                                english.setText(english1);
                                translate.setText(translate1);
                                // QUEUE_FLUSH cuts off anything still being spoken, so each step
                                // starts fresh. This first reading uses the current Thai voice.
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
                                // Switches to English only for this utterance and back to Thai
                                // right after, so step three and the next entry's first reading
                                // use the Thai voice.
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
                // When the user has left, the loop stopped early and nothing further opens.
                if (isFinishing()) return;
                // Returns to the category list by opening a new SentencesActivity and finishing
                // this one.
                Intent it = new Intent(CategoryActivity.this, SentencesActivity.class);
                startActivity(it);
                finish();
            }
        };
        t.start();
    }

    /**
     * Counts occurrences of separator in s. An empty string gives 0.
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
        // A second press within three seconds closes the screen. The lesson thread then sees
        // isFinishing and stops without opening the category list.
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, "กดอีกครั้งเพื่ออออกจากเมนูนี้", Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler is created on the main thread and clears the flag after 3000 ms, so a
            // later single press shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit=false;
                }
            }, 3 * 1000);
        }
    }
}
