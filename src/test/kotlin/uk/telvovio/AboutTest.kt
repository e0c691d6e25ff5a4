/*
 * Opens AboutActivity once per document key and checks the text views it builds. The title must
 * come first and a "Last updated" line must appear. A view holding only a bullet must be present,
 * and no text may still start with a markdown heading mark or "- ". The privacy document also gets
 * two of its own lines checked.
 */
package uk.telvovio

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The About page's documents, rendered from their markdown. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachDocumentShowsItsHeadingsAndBulletsWithoutTheirMarks() {
        for ((doc, title) in listOf(AboutActivity.DOC_PRIVACY to "Privacy policy",
            AboutActivity.DOC_TERMS to "Terms of use", AboutActivity.DOC_LICENCES to "Open-source licences")) {
            val intent = Intent(app, AboutActivity::class.java).putExtra(AboutActivity.EXTRA_DOC, doc)
            // setup() takes the activity through create, start and resume, so the views built from
            // the document exist before the tree is walked.
            val texts = texts(Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
                .window.decorView)
            assertEquals(title, texts.first())
            assertTrue(doc, texts.any { it.startsWith("Last updated") })
            assertTrue(doc, "•" in texts)
            assertFalse(doc, texts.any { it.startsWith("#") || it.startsWith("- ") })
            if (doc == AboutActivity.DOC_PRIVACY) {
                assertTrue("Where your data goes" in texts)
                assertTrue(texts.any { it.startsWith("Nothing is sent to the app's developer") })
            }
        }
    }

    /**
     * Depth-first walk that gathers each TextView's text in layout order, which makes first() the
     * topmost text; leaf views of other kinds add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
