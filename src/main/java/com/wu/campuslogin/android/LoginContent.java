package com.wu.campuslogin.android;

import androidx.activity.ComponentActivity;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The content that QuickLoginActivity sets: the same app as MainActivity shows, on the given
 * store, opening the portal page through the given activity.
 */
public final class LoginContent implements Function2<Composer, Integer, Unit> {
    private final SettingsStore store;
    private final ComponentActivity activity;

    public LoginContent(SettingsStore store, ComponentActivity activity) {
        this.store = store;
        this.activity = activity;
    }

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        MainActivityKt.CampusLoginTheme(store, activity, composer, 0);
        return Unit.INSTANCE;
    }
}
