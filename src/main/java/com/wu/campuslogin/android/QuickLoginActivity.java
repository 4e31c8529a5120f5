package com.wu.campuslogin.android;

import A.LoginSession;

import L.ComposableContent;

import android.content.Context;
import android.os.Bundle;

import b.BaseActivity;

import m1.LoginContent;

import y1.Preconditions;

public final class QuickLoginActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Android requires super.onCreate to run first; omitting it makes the framework throw.
        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();
        Preconditions.checkNotNullExpression(applicationContext, "getApplicationContext(...)");
        // Built from the application context, so the session keeps no reference to this activity.
        LoginSession loginSession = new LoginSession(applicationContext);

        LoginContent loginContent = new LoginContent(loginSession, this, 1);
        c.ComposeHost.install(this, new ComposableContent(-1799455590, loginContent, true));
    }
}
