// Stand-in (stubs/) for the maker's "other apps" screen, which no registry serves: a plain
// screen that says what it stands for.
package com.zenrovia.developerapps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainShowActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Other apps from this developer");
        setContentView(text);
    }
}
