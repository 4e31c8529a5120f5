package com.wu.campuslogin.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built from the application context so the store never holds this activity; each
        // recreation makes a new store.
        val store = SettingsStore(applicationContext)
        setContent {
            MaterialTheme {
                CampusLoginApp(
                    store = store,
                    openUrl = { url ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    },
                )
            }
        }
    }
}
