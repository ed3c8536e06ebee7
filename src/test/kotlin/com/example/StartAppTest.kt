/*
 * Starts MainActivity the way a launcher would and prints every text on the first screen. It
 * checks for the title and six tab labels, confirms the valuation tab is selected, then writes a
 * PNG of the whole window. Because the intent is resolved through the package manager, the test
 * also fails unless exactly one activity answers the launcher intent. NATIVE graphics mode lets
 * the view draw real pixels, and the qualifiers fix a 411×891 dp xxhdpi screen, so every run gets
 * a screenshot of the same size.
 */
package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: launches the app as the launcher does, prints the first screen, saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAppTest {
    /**
     * An empty rule suffices: ActivityScenario starts the activity below, and the rule only reads
     * its Compose tree.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launcherOpensTheValuationTab() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val component = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        launch.setClassName(component.packageName, component.name)
        // use closes the scenario, and so ends the activity, even when an assertion throws.
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            rule.waitForIdle()
            // Every node that has text is collected, and the list is flattened so a node holding
            // several strings adds each one.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("First screen shows:\n" + texts.joinToString("\n") { "  $it" })
            for (label in listOf("Realtor Helper", "Valuation", "MLS", "CRM", "Mortgage", "Docs", "Performance")) {
                assertTrue("missing $label", label in texts)
            }
            // Checked by tag, because the presence of a label alone does not show which tab is
            // active.
            rule.onNodeWithTag("nav_tab_valuation").assertIsSelected()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, so the shot covers the whole
                // window.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory; mkdirs creates target/screenshots
                // on the first run.
                val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                // PNG is lossless, so the quality argument of 100 has no effect.
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }
}
