package com.wu.campuslogin.android;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class QuickLoginActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Android requires super.onCreate to run first; omitting it makes the framework throw.
        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // Built from the application context, so the session keeps no reference to this activity.
        SettingsStore loginSession = new SettingsStore(applicationContext);

        LoginContent loginContent = new LoginContent(loginSession, this, 1);
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(-1799455590, true, loginContent));
    }
}
