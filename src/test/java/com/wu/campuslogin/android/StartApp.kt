package com.wu.campuslogin.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, where Robolectric is the Android host; not one of the tests. It starts
 * MainActivity, or QuickLoginActivity with -Dactivity=quick, as a device would (created, started,
 * resumed) and prints the texts that its screen shows. The README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activityClass = if (System.getProperty("activity") == "quick") QuickLoginActivity::class.java else MainActivity::class.java
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activityClass.simpleName}")
        printTexts(findCompose(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    private fun findCompose(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findCompose(group.getChildAt(it)) } }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
        if (texts.isNotEmpty()) {
            println(texts.joinToString(" ") { it.text } + if (node.config.contains(SemanticsProperties.Disabled)) " (disabled)" else "")
        }
        node.children.forEach(::printTexts)
    }
}
