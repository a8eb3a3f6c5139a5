/*
 * Runs the chat and polls scenarios end to end against a MeetingBackend that is started for each
 * test instance and stopped after each test. Each public test calls chat or polls once with
 * useHive true and once with it false, so both server paths run the same script. Clients come from
 * joined, and every wait goes through awaitMain, which pumps the main looper until the state fed
 * by the listeners matches. FilesProvider serves temporary files by content Uri, so the image send
 * can be tested from a Uri rather than a file path.
 */
package io.evbenor.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.evbenor.backend.MeetingBackend
import io.evbenor.backend.Preset
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The device's part: an app's provider that serves files by content Uri, as a picker hands them out. */
class FilesProvider : ContentProvider() {
    private fun file(uri: Uri) = File(uri.path!!)
    override fun onCreate() = true
    /**
     * Always answers with one row holding the display name and byte size, the two OpenableColumns,
     * whatever projection, selection or order is asked for.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * The mime type comes from the extension only, so a .png file reports image/png whatever bytes
     * it holds.
     */
    override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension)
    /**
     * Opens the file read-only whatever mode is requested.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/**
 * The chat and polls jobs on both paths, through client.chat / client.polls and their listeners.
 */
@RunWith(RobolectricTestRunner::class)
class ChatAndPollsTest {
    private val backend = MeetingBackend().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun chatOnTheHivePath() = chat(useHive = true)

    @Test
    fun chatOnTheRoomNodePath() = chat(useHive = false)

    @Test
    fun pollsOnTheHivePath() = polls(useHive = true)

    @Test
    fun pollsOnTheRoomNodePath() = polls(useHive = false)

    @Test
    fun onlyJpegAndPngImagesAreSent() {
        val ann = joined(backend, backend.createRoom("Standup"), "Ann")
        val gif = File.createTempFile("wave", ".gif").apply { writeBytes("GIF89a".toByteArray()) }

        // The call itself must throw, and nothing is awaited, so the refusal happens before
        // anything is sent.
        assertThrows(UnsupportedOperationException::class.java) { ann.client.chat.sendImageMessage(gif.path) }
    }

    /**
     * Ann writes before Bob joins; Bob loads that history, then sends text, a file by path and an
     * image by content Uri that Ann hears.
     */
    private fun chat(useHive: Boolean) {
        val room = backend.createRoom("Standup", useHive = useHive)
        val ann = joined(backend, room, "Ann")
        ann.client.chat.sendTextMessage("Agenda first")
        // Ann's own message must come back before Bob joins. This means Bob's count of 1 can only
        // come from stored history, not from a live delivery.
        awaitMain("Ann's message comes back") { ann.client.chat.messages.size == 1 }

        val bob = joined(backend, room, "Bob")
        awaitMain("Bob loads the history") { bob.client.chat.messages.size == 1 }
        assertEquals("Ann", bob.client.chat.messages[0].displayName)
        assertEquals("Agenda first", (bob.client.chat.messages[0] as DyteTextMessage).message)

        // This is a CopyOnWriteArrayList because the listener and the awaitMain checks may touch
        // it from different threads.
        val heard = CopyOnWriteArrayList<DyteChatMessage>()
        // The listener is added after Bob has loaded the history, so only Bob's three new messages
        // land in heard.
        ann.client.addChatEventsListener(object : DyteChatEventsListener {
            override fun onNewChatMessage(message: DyteChatMessage) { heard += message }
        })
        val notes = File.createTempFile("notes", ".txt").apply { writeText("1. budget") }
        // The first four bytes are the PNG signature, followed by three arbitrary bytes. The exact
        // array is compared after download, which shows the upload kept every byte.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val picture = File.createTempFile("board", ".png").apply { writeBytes(png) }
        bob.client.chat.sendTextMessage("Hi Ann")
        bob.client.chat.sendFileMessage(notes.path)
        // The provider must be registered before the Uri is resolved. Its authority matches the
        // prefix of the Uri on the next line.
        Robolectric.setupContentProvider(FilesProvider::class.java, "io.evbenor.core.test.files")
        bob.client.chat.sendImageMessage(Uri.parse("content://io.evbenor.core.test.files" + picture.path))

        // Arrival order of the text, file and image messages is not asserted, hence the
        // filterIsInstance lookups below.
        awaitMain("Ann hears Bob's three messages") { heard.size == 3 }
        assertEquals(listOf("Bob"), heard.map { it.displayName }.distinct())
        assertEquals("Hi Ann", heard.filterIsInstance<DyteTextMessage>().single().message)
        val file = heard.filterIsInstance<DyteFileMessage>().single()
        // The file message must carry the local file's name and its length in bytes.
        assertEquals(notes.name to notes.length(), file.name to file.size)
        // Reading from the link shows that the content was uploaded and is served back by the
        // backend.
        assertEquals("1. budget", URL(file.link).readText())
        assertArrayEquals(png, URL(heard.filterIsInstance<DyteImageMessage>().single().imageUrl).readBytes())
        // Ann's own message plus Bob's three.
        assertEquals(4, ann.client.chat.messages.size)
    }

    /** Ann (host) makes a poll before Bob joins and one after; Bob loads the first, gets the second and votes. */
    private fun polls(useHive: Boolean) {
        val room = backend.createRoom("Standup", useHive = useHive)
        val ann = joined(backend, room, "Ann", Preset(host = true))
        ann.client.polls.create("Lunch?", listOf("Pizza", "Soup"), anonymous = false, hideVotes = false)
        // As with chat, the poll must come back to Ann before Bob joins, so Bob's copy can only
        // come from the stored polls.
        awaitMain("Ann's poll comes back") { ann.client.polls.polls.size == 1 }

        val bob = joined(backend, room, "Bob")
        awaitMain("Bob loads the existing poll") { bob.client.polls.polls.size == 1 }
        assertEquals("Lunch?", bob.client.polls.polls[0].quesion)

        val newPolls = CopyOnWriteArrayList<DytePollMessage>()
        // The listener is added after Bob already holds the first poll, so only the second one
        // reaches newPolls.
        bob.client.addPollEventsListener(object : DytePollEventsListener {
            override fun onNewPoll(poll: DytePollMessage) { newPolls += poll }
        })
        ann.client.polls.create("Next sync?", listOf("Monday", "Tuesday"), anonymous = false, hideVotes = false)
        awaitMain("Bob gets the new poll") { newPolls.size == 1 }
        val poll = newPolls.single()
        // createdBy holds the creator's display name.
        assertEquals("Ann" to listOf("Monday", "Tuesday"), poll.createdBy to poll.options.map { it.text })

        // Bob votes for options[1], "Tuesday".
        bob.client.polls.vote(poll, poll.options[1])
        // Both the voter and the host must see the vote. Because the poll is not anonymous, the
        // voter list names Bob.
        for (client in listOf(ann, bob)) {
            // The ?. chain makes the check false, instead of throwing, while the updated poll or
            // its second option is not present yet.
            awaitMain("the vote is counted") { client.client.polls.polls.find { it.id == poll.id }?.options?.get(1)?.count == 1 }
            assertEquals(listOf("Bob"), client.client.polls.polls.single { it.id == poll.id }.options[1].votes.map { it.name })
        }
    }
}
