// The start, as README.md gives it: Robolectric is this app's Android host here, so this launches
// MainActivity in it (StubApplication installs the stand-ins) and prints the texts of the first screen
// once the welcome/update gate lets it through. Run it with the stub server answering:
//   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package sch.smkwaskita.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sch.smkwaskita.cbt.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(60_000) {
                listOf("Masuk", "Ujian saya").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } &&
                    compose.onAllNodesWithText("SMKS OTOMOTIF WASKITA").fetchSemanticsNodes().isEmpty()
            }
            val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            println("== First screen of MainActivity ==\n" + texts.joinToString("\n"))
        }
    }
}
