/*
 * Acts as the app's gate and home. A saved "country" preference decides between forwarding to
 * InitSetup and showing the MainClassifieds fragment, and each launch past the gate starts
 * NotifService to poll for enquiries. The options menu maps each item to a screen, copying the ids
 * those screens read from the "user" preferences into their extras.
 */
package com.fenrerix.orangedice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher. On first run (no country saved) it hands over to InitSetup. Otherwise it shows the
 * classifieds home under a toolbar; the screens nothing else opens are in its options menu, with
 * the extras they read taken from the "user" preferences.
 */
public class MainActivity extends AppCompatActivity implements MainClassifieds.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so a first run never inflates the home layout; finish plus
        // return keeps this screen off the back stack and skips the rest of onCreate.
        if (!getSharedPreferences("country", MODE_PRIVATE).contains("country")) {
            startActivity(new Intent(this, InitSetup.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Skipped on recreation so the restored fragment is not replaced.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MainClassifieds.newInstance("", "")).commit();
        // Runs on every creation, rotations included; NotifService keeps its own count, so a
        // repeated start does not announce the same enquiries twice.
        startService(new Intent(this, NotifService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Two ids live here: "usrid" is the account, read for ChangePass, and "id" is the
        // business, read for AddServProd, BusinessDetail and NotifService; both default to "-1"
        // when absent.
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_notifications:
                intent = new Intent(this, Notifications.class);
                break;
            case R.id.action_change_password:
                intent = new Intent(this, ChangePass.class);
                intent.putExtra("uid", sp.getString("usrid", "-1"));
                break;
            case R.id.action_add_service:
                intent = new Intent(this, AddServProd.class);
                intent.putExtra("uid", sp.getString("id", "-1"));
                break;
            case R.id.action_add_category:
                intent = new Intent(this, AddServProd.class);
                intent.putExtra("uid", sp.getString("id", "-1"));
                intent.putExtra("cat", true);
                break;
            case R.id.action_my_business:
                intent = new Intent(this, BusinessDetail.class);
                // Parsed to long for BusinessDetail; the "-1" default gives -1, which the tests
                // show ends on BusinessDetail's error panel, while a non-numeric saved value would
                // throw NumberFormatException.
                intent.putExtra("id", Long.parseLong(sp.getString("id", "-1")));
                intent.putExtra("name", sp.getString("businame", ""));
                break;
            case R.id.action_upload_image:
                intent = new Intent(this, AddClassif.class);
                break;
            case R.id.action_register:
                intent = new Intent(this, Register.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
