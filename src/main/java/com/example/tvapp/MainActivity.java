/*
 * Hosts the kitchen dashboard by putting a SimpleDashboardFragment into the activity's content
 * view.
 */
package com.example.tvapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * 主界面：显示后厨看板
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because after recreation the fragment manager already restores
        // the earlier fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SimpleDashboardFragment())
                    .commit();
        }
    }
}
