/*
 * Shows the start screen with two buttons and opens the sentence or the phrase lessons, depending
 * on which is clicked. The activity is the click listener for both buttons.
 */
package zalbevio.siriusappinfo.englishlessons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    public Button sentencesBtn;
    public Button phrasesBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sentencesBtn = (Button)findViewById(R.id.sentencesBtn);
        phrasesBtn = (Button)findViewById(R.id.phrasesBtn);
        // Both buttons share one listener, so onClick tells them apart by comparing the clicked
        // view with the stored button.
        sentencesBtn.setOnClickListener(this);
        phrasesBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The sentence lessons go by category; the phrase lessons by what the user types.
        if (v == sentencesBtn){
            startActivity(new Intent(MainActivity.this, SentencesActivity.class));
        }else{
            startActivity(new Intent(MainActivity.this, PhrasesActivity.class));
        }
    }
}
