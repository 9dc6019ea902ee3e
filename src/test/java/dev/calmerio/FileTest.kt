/*
 * Drives the file manager against the channel files that the StandInServer keeps in memory. It
 * also checks that permission hints hide actions the server would refuse.
 */
package dev.calmerio

import android.os.Environment
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

class FileTest : AppTest() {
    /**
     * True when no node carries the description; used to check hidden actions.
     */
    private fun noNode(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isEmpty()

    @Test fun permissionHintsGateUploadAndNewFolder() {
        connect()
        click("Files")
        waitFor(hasContentDescription("Upload"))
        rule.onNodeWithContentDescription("New Folder").assertExists()
        click("Close")
        rule.onNodeWithText("Archive").performClick()
        waitFor { top("Alice") > top("Archive") }
        click("Files")
        waitFor(hasText("/"))
        // Archive's hints on the StandInServer (0x31) share no bit with upload (0x40) or mkdir
        // (0x800), so both actions are hidden there.
        assertTrue(noNode("Upload") && noNode("New Folder"))
    }

    @Test fun fileManager() {
        val bob = other("Bob")
        connect()
        click("Files")
        click("Upload")
        pick("note.txt", "hello".toByteArray())
        waitFor(hasText("note.txt (5 B)"))
        click("New Folder")
        rule.onNodeWithText("Folder name").performTextReplacement("docs")
        rule.onNodeWithText("Create").performClick()
        waitFor(hasText("docs"))
        rule.onNodeWithText("docs").performClick()
        waitFor(hasText("/docs"))
        click("Up")
        waitFor(hasText("note.txt (5 B)"))
        // Up is hidden at the root folder.
        assertTrue(noNode("Up"))
        click("Rename note.txt")
        rule.onNodeWithText("New name").performTextReplacement("n &.txt")
        rule.onNodeWithText("Rename").performClick()
        waitFor(hasText("n &.txt (5 B)"))
        click("Download n &.txt")
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved n &.txt to Downloads" }
        // host() put the public folders under external storage, so the download is read back from
        // there.
        assertEquals("hello", File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "n &.txt").readText())
        click("Share n &.txt")
        rule.onNodeWithText("To Bob").performClick()
        // Sharing to Bob sends him a link that names the renamed file.
        waitFor { bob.gotLink("n &.txt") }
        click("Delete docs")
        rule.onNodeWithText("Delete").performClick()
        waitFor { rule.onAllNodesWithText("docs").fetchSemanticsNodes().isEmpty() }
        // Removing docs left only the renamed file in channel 1's root.
        assertEquals(listOf("n &.txt"), runBlocking { bob.listFiles(1, "/") }!!.map { it.name })
        click("Close")
        waitFor { noNode("Upload") }
    }
}
