package com.cytator.filemaster.activity;

import android.os.Bundle;

/**
 * Runs the same splash flow as LoadingActivity, but turns off the shortcut step once the base
 * onCreate has run.
 */
public class LoadingSActivity extends LoadingActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.shortcutEnabled = false;
    }
}
