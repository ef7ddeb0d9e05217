/*
 * Serves as the NavigationView item listener for activities that extend it. It maps drawer item
 * ids to activity starts and relies on the subclass layout to supply the drawer.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

/**
 * Screens with the navigation drawer: its items open the Network analyzer and the Useful tips
 * screens, and the drawer closes.
 */
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Any other item id starts nothing, but the drawer below still closes.
        if (item.getItemId() == R.id.nav_analyzer) {
            startActivity(new Intent(this, NetworkAnalyzerActivity.class));
        } else if (item.getItemId() == R.id.nav_tips) {
            startActivity(new Intent(this, UsefulTipsActivity.class));
        }
        // The drawer is looked up on each tap, so every subclass layout needs a DrawerLayout with
        // this id; otherwise findViewById returns null and the close throws.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true tells NavigationView the tap was handled, so it shows the item as
        // selected.
        return true;
    }
}
