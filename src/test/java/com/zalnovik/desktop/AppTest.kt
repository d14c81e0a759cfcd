/*
 * Tests the desktop shell: a Compose UI run through consent, library and settings, Legal's
 * acceptance against the version stored in Library.legalAccepted, and the seconds and clock
 * formats. The UI test builds MainContent on its own screen and state holders, so it can check the
 * screen value after navigating back.
 */
package com.zalnovik.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `consent, then the library, then settings and back`() = runComposeUiTest {
        // Cleared so the consent screen comes first; the step starts at 2 s so that picking 5 s is
        // a change.
        Library.legalAccepted = ""
        Library.syncStepMs = 2_000
        val session = Session()
        val screen = mutableStateOf(Screen.LIBRARY)
        val state = mutableStateOf(SessionState())
        setContent { MaterialTheme { MainContent(state, session, screen) } }
        onNodeWithText(L("consent_title")).assertExists()
        onNodeWithText(L("accept")).performClick()
        assertTrue(Legal.accepted)
        onNodeWithText(L("library_import")).assertExists()
        onNodeWithText(L("settings")).performClick()
        onNodeWithText(L("settings_input")).assertExists()
        // The click must reach Library.syncStepMs through the session, as the next line checks.
        onNodeWithText(seconds(5_000, signed = false)).performClick()
        assertEquals(5_000, Library.syncStepMs)
        onNodeWithText(L("back")).performClick()
        onNodeWithText(L("library_import")).assertExists()
        assertEquals(Screen.LIBRARY, screen.value)
    }

    @Test
    fun `legal acceptance follows the version`() {
        Library.legalAccepted = ""
        assertFalse(Legal.accepted)
        assertFalse(Legal.updated)
        // Any other stored string counts as an older acceptance: updated, not accepted.
        Library.legalAccepted = "an older version"
        assertFalse(Legal.accepted)
        assertTrue(Legal.updated)
        Legal.accept()
        assertTrue(Legal.accepted)
        assertFalse(Legal.updated)
        // Every listed document ships with its title.
        assertTrue(Legal.docs.isNotEmpty() && Legal.docs.all { javaClass.getResource("/legal/${it.file}") != null })
    }

    @Test
    fun `strings fall back to the key, and times are formatted`() {
        assertEquals("no_such_key", L("no_such_key"))
        assertEquals("Translation track: x", L("msg_track", "x"))
        assertEquals("+2.0 s", seconds(2_000))
        assertEquals("\u22121.5 s", seconds(-1_500))
        assertEquals("0.0 s", seconds(0))
        // Unsigned whole seconds drop the decimal, while 500 ms keeps it.
        assertEquals("2 s", seconds(2_000, signed = false))
        assertEquals("0.5 s", seconds(500, signed = false))
        // 3 725 000 ms is 1 h 2 min 5 s; under an hour there is no hour field, and a negative time
        // shows as zero.
        assertEquals("1:02:05", clock(3_725_000))
        assertEquals("0:59", clock(59_000))
        assertEquals("0:00", clock(-5))
    }
}
