/*
 * Offers two ways on from one screen: register opens Register, skip opens MainActivity. Either way
 * this screen finishes, so Back never returns to it.
 */
package com.fenrerix.orangedice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown after the first-run setup when no user is saved: register an account, or go on to the
 * classifieds without one.
 */
public class Intro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        Button register = (Button) findViewById(R.id.introRegister);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intro.this, Register.class));
                finish();
            }
        });
        Button skip = (Button) findViewById(R.id.introSkip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intro.this, MainActivity.class));
                // MainActivity forwards to InitSetup only when no country is saved, so after setup
                // this lands on the classifieds home.
                finish();
            }
        });
    }
}
