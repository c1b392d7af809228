/*
 * Builds the category menu. onCreate fetches the category list over HTTP on the main thread and
 * reads the leading count. It splits the remaining comma-terminated names into an array and adds
 * one full-width button per name to the main LinearLayout. Tapping a button opens CategoryActivity
 * with that name in the "category" extra, and this screen stays on the back stack.
 */
package zalbevio.siriusappinfo.englishlessons;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SentencesActivity extends AppCompatActivity{
    int r, records;
    int index;
    int i;
    String data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sentences);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.main);
        String url = "http://www.lessons.example/distinct.php";
        String resString = "";
        // The request runs on the UI thread, which the default policy would reject with
        // NetworkOnMainThreadException; permitting everything lets it run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        try{
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null){
                sb.append(line + "\n");
            }
            resString = sb.toString().trim();
            is.close();
        }catch(Exception e){
            Toast.makeText(SentencesActivity.this, "Error!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The response starts with the category count, followed by comma-separated category names
        index = resString.indexOf(";");
        // An answer without a numeric count before the first ';' is an error too.
        try {
            // A missing ';' gives index -1 and substring throws; a non-numeric count throws
            // NumberFormatException. Both are caught below.
            records = Integer.valueOf(resString.substring(0, index));
        } catch (RuntimeException e) {
            Toast.makeText(SentencesActivity.this, "Error!", Toast.LENGTH_SHORT).show();
            return;
        }
        resString = resString.substring(index+1);
        // Caps the count at the number of commas, so every name read below has a terminating
        // comma. For example, "3;A,B,C," yields 3 names, while "3;A,B,C" counts only 2, so only A
        // and B appear.
        records = Math.max(0, Math.min(records, countEntries(resString, ',')));
        String cat[] = new String[records];
        for(i=0; i<records; i++){
            // Each pass takes the text up to the next comma as one name, then drops it together
            // with the comma.
            index = resString.indexOf(",");
            cat[i] = resString.substring(0, index);
            resString = resString.substring(index+1);
        }
        for (i=0; i<records; i++){
            Button categoryBtn = new Button(this);
            categoryBtn.setText(cat[i]);
            // The id equals the array index, which the click listener uses to look the name up;
            // setTag stores the same number.
            categoryBtn.setId(i);
            categoryBtn.setTag(i);
            // Height is 120 raw pixels, because LayoutParams sizes are in pixels.
            categoryBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
            categoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent itn = new Intent(SentencesActivity.this, CategoryActivity.class);
                    // cat is captured by the listener, and v.getId() maps the tapped button back
                    // to its name.
                    itn.putExtra("category", cat[v.getId()]);
                    startActivity(itn);
                }
            });
            linearLayout.addView(categoryBtn);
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
}
