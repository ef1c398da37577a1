/*
 * Asks the user to pick a game build and hands the choice back to the caller. Each button returns
 * RESULT_OK with a "gameType" extra holding a GameType constant name, then closes the screen.
 * UpdateActivity starts this screen with request code 2 and forwards the choice to the update
 * service.
 */
package ru.caldebex.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class CacheActivity extends AppCompatActivity {
    /**
     * Back is ignored, so the user must press one of the two buttons to leave this screen.
     */
    @Override
    public void onBackPressed() { }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cache);

        Button liteButton = findViewById(R.id.lite_button);
        liteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent result = new Intent();
                // The name, not the enum itself, travels in the extra; the receiver parses it back
                // with GameType.valueOf.
                result.putExtra("gameType", UpdateActivity.GameType.Lite.name());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        Button fullButton = findViewById(R.id.full_button);
        fullButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent result = new Intent();
                result.putExtra("gameType", UpdateActivity.GameType.Full.name());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
