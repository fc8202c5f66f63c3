/*
 * Gives Robolectric tests a minimal way to read and drive Compose screens without the Compose test
 * rule. It finds every Compose root in the activity window and in any other window the platform
 * window manager holds. It then flattens their semantics trees into one list and matches nodes by
 * text, editable text or content description. Clicking and typing invoke the nodes' semantics
 * actions directly. idleUntil advances the main looper frame by frame so those actions take effect
 * before a condition is checked.
 */
package com.example.nutritrack

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The smallest stand-in for ui-test-junit4: reads the Compose semantics tree of an activity's views. */
class ComposeTree(private val activity: Activity) {
    /**
     * Walks the view hierarchy recursively and keeps every view that is a Compose root, including
     * roots nested inside other views.
     */
    private fun roots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf<RootForTest>(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())

    /** Merged semantics nodes of every window (dialogs too), depth first. */
    fun nodes(): List<SemanticsNode> = windowViews().flatMap(::roots).flatMap { root ->
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        out
    }

    /** The activity's window and any dialog or popup window over it. */
    private fun windowViews(): List<View> {
        // Reads the private list of root views from WindowManagerGlobal by reflection, and each
        // entry's getView gives a window's top view. The activity's own decor view is filtered out
        // so it is not walked twice.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = global.getDeclaredField("mRoots").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        // The activity window comes first, so nodes of a dialog or popup come later in nodes() and
        // win wherever callers take the last match.
        return listOf(activity.window.decorView) +
            roots.mapNotNull { it?.javaClass?.getMethod("getView")?.invoke(it) as? View }
                .filter { it !== activity.window.decorView }
    }

    /**
     * A text field contributes both its label, via Text, and its current content, via
     * EditableText, which is why type can find a field by either.
     */
    private fun texts(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun allTexts(): List<String> = nodes().flatMap(::texts)

    fun hasText(text: String) = text in allTexts()

    fun hasTextContaining(part: String) = allTexts().any { part in it }

    fun click(label: String) {
        // lastOrNull picks the last clickable match, so a dialog button is preferred over one with
        // the same label on the screen beneath.
        val node = nodes().lastOrNull { label in texts(it) && SemanticsActions.OnClick in it.config }
            ?: error("no clickable node '$label' among ${allTexts()}")
        check(node.config[SemanticsActions.OnClick].action!!.invoke()) { "OnClick returned false" }
    }

    fun isEnabled(label: String) =
        nodes().last { label in texts(it) && SemanticsActions.OnClick in it.config }
            .config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the text field whose label (or current text) is [label]. */
    fun type(label: String, text: String) {
        val node = nodes().lastOrNull { label in texts(it) && SemanticsActions.SetText in it.config }
            ?: error("no text field '$label' among ${allTexts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }
}

/** Runs main-looper work (and Compose frames) until [condition] holds; real time passes for Room's threads. */
fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each pass runs one 16 ms frame of main-looper work, then sleeps 5 ms of real time so
        // background threads can progress; the deadline is measured in wall-clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(5)
    }
}
