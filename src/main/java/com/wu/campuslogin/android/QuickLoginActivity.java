/*
 * On creation, builds a settings store and passes it, together with this activity, to
 * LoginContent, which becomes the activity's Compose UI.
 */
package com.wu.campuslogin.android;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class QuickLoginActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the application context, so the store keeps no reference to this activity.
        SettingsStore store = new SettingsStore(getApplicationContext());

        LoginContent loginContent = new LoginContent(store, this);
        // Wraps loginContent as a composable lambda and installs it as the activity's root
        // content; the null argument means no parent composition is supplied.
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(-1799455590, true, loginContent));
    }
}
