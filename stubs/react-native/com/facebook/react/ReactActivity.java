// Stand-in for React Native's activity, which is not served for this build: creating it starts
// React Native for the application.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
    /**
     * Shows no React view, unlike React Native's.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }
}
