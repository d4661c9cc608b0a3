/*
 * Boots the real MainActivity under Robolectric with native graphics, drives it through create,
 * start, resume and visible, and lets the main looper run until expected texts appear. A layout
 * listener records whether the indeterminate progress indicator was ever on screen before the
 * link-entry screen showed. The test then writes a PNG screenshot and prints the visible texts for
 * inspection. Finally it stores a usable link and expects the dashboard. Both the checks and the
 * printed list come from the same tree walk, which reads Compose semantics and then classic
 * TextViews.
 */
package su.bravavo.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.bravavo.BravaVoStore
import app.bravavo.StorePrefsLambda
import app.bravavo.StoredConfig
import common.editStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start and the start command: BravaVoApplication and MainActivity under Robolectric, the UI left to settle,
 * a screenshot in target/screenshots/main.png and the texts on screen printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppStartTest {
    @Test
    fun startShowsLoadingThenLinkEntryThenDashboardForAStoredLink() {
        // postCreate(null) and resume() finish the lifecycle so Compose content is attached before
        // the listener is added.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume()
        val activity = controller.get()
        val root = activity.window.decorView.rootView
        // The stored settings are read off the main thread; until they arrive the screen shows loading.
        var sawLoading = false
        // The listener runs on every layout pass and only ever sets the flag to true, so a short
        // loading phase is caught even if it is gone before settle returns.
        root.viewTreeObserver.addOnGlobalLayoutListener { sawLoading = sawLoading || loading(root) }
        controller.visible().topActivityResumed(true)
        // Done once the link-entry button text is present and no indeterminate progress remains.
        settle { "Добавить" in screenTexts(root) && !loading(root) }
        assertTrue(sawLoading)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The screenshot.dir system property overrides the output directory; mkdirs creates it if
        // it is missing.
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val file = File(dir, "main.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = screenTexts(root)
        println("App: ${activity.application.javaClass.simpleName}, screenshot: ${file.absolutePath}")
        println("Texts on screen:")
        texts.forEach { println("  $it") }
        // The whole text list is the failure message, so a failing run shows what was actually on
        // screen.
        assertTrue(texts.toString(), "Добавить" in texts && "Вставить" in texts && "Настройки" in texts && !loading(root))
        // A stored usable link brings the dashboard.
        runBlocking { editStore(BravaVoStore.dataStore(activity), StorePrefsLambda(StoredConfig("trojan://secret@vpn.example:443#Test"), null)) }
        settle { "Отключено" in screenTexts(root) }
        // The dashboard replaces the link entry, so the link-entry button text must be gone as
        // well.
        assertTrue(screenTexts(root).toString(), "Отключено" in screenTexts(root) && "Добавить" !in screenTexts(root))
    }

    /** Lets the main looper run until [done] holds (at most 15 s), then a little longer so the UI settles. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        var extra = 10
        while ((!done() || extra-- > 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * An indeterminate ProgressBarRangeInfo is how the loading indicator appears in semantics.
     */
    private fun loading(view: View): Boolean = semantics(view).any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }

    /**
     * Walks the view tree, and for every Compose root adds its unmerged semantics tree
     * depth-first, so nested nodes are listed separately.
     */
    private fun semantics(view: View): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        fun views(v: View) {
            if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(view)
        return out
    }

    /** Compose texts, field contents and icon descriptions, then the texts of embedded views. */
    private fun screenTexts(view: View): List<String> {
        val out = ArrayList<String>()
        for (node in semantics(view)) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts -> out += texts.map { it.text } }
            // Field contents are wrapped in brackets so they stay distinct from labels with the
            // same text.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        }
        fun views(v: View) {
            // Only shown, non-empty TextViews count, so hidden views add nothing.
            if (v is TextView && v.isShown && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(view)
        return out
    }
}
