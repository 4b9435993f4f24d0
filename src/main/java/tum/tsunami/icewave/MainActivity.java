/*
 * Takes the server IP and port typed on the start screen and starts GameLogicActivity with both as
 * string extras. The port is passed as raw text, not parsed here, so an empty field arrives as an
 * empty string.
 */
package tum.tsunami.icewave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * The start screen: the game server's IP and port, and a button that opens GameLogicActivity
 * with them.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GameLogicActivity.class);
                // Both fields are read when the button is clicked, not at creation, so edits made
                // before the click count; the extra keys must match the ones GameLogicActivity
                // reads.
                intent.putExtra("tum.tsunami.icewave.SERVERIP", ((EditText) findViewById(R.id.serverIP)).getText().toString());
                intent.putExtra("tum.tsunami.icewave.CLIENTPORT", ((EditText) findViewById(R.id.clientPort)).getText().toString());
                startActivity(intent);
            }
        });
    }
}
