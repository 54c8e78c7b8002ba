/*
 * Shows one FacebookFragment as the whole content of the screen.
 */
package com.sellelia.storysaverforfacebook.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sellelia.storysaverforfacebook.fragment.FacebookFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the earlier fragment itself, so adding
        // another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FacebookFragment()).commit();
        }
    }
}
