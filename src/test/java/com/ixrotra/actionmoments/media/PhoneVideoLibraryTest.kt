package com.ixrotra.actionmoments.media

import android.content.Context
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.stubs.MediaStoreStandIn
import com.ixrotra.actionmoments.stubs.UsbDriveStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: the phone's video library through MediaStore and a USB drive through its document tree. */
@RunWith(RobolectricTestRunner::class)
class PhoneVideoLibraryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new temporary folder is created for each test, because JUnit makes a new instance of the
     * class per test.
     */
    private val root = Files.createTempDirectory("library").toFile()

    /** A tiny file standing for a video recorded at [modifiedAtMs]. */
    private fun video(path: String, modifiedAtMs: Long, bytes: Int = 16) =
        File(root, path).apply {
            // Nested paths such as DCIM/Camera need their parent directories created first.
            parentFile!!.mkdirs()
            writeBytes(ByteArray(bytes))
            setLastModified(modifiedAtMs)
        }

    @Test
    fun phoneLibraryListsTheFolderVideosNewestFirst() {
        video("DCIM/Camera/older.mp4", 1_600_000_000_000L, bytes = 40)
        video("DCIM/Camera/newest.mp4", 1_700_000_000_000L)
        video("Movies/middle.mov", 1_650_000_000_000L)
        video("Movies/notes.txt", 1_750_000_000_000L)
        MediaStoreStandIn.install(root)

        val library = runBlocking { loadPhoneVideoLibrary(context) }

        // The .txt file is left out even though it is the newest, and the videos are ordered by
        // last-modified time.
        assertEquals(listOf("newest.mp4", "middle.mov", "older.mp4"), library.localVideos.map { it.displayName })
        val older = library.localVideos.last()
        // The size comes from the file's 40 bytes and the capture time from its last-modified
        // time.
        assertEquals(40L, older.fileSizeBytes)
        assertEquals(1_600_000_000_000L, older.capturedAtEpochMs)
        assertTrue(library.usbVideos.isEmpty())
        assertNull(library.usbDeviceLabel)
    }

    @Test
    fun usbDriveTreeListsTheDriveVideosNewestFirst() {
        video("DCIM/100GOPRO/GX010001.MP4", 1_600_000_000_000L)
        video("DCIM/100GOPRO/GX010002.MP4", 1_700_000_000_000L)
        video("Camera/clip.insv", 1_650_000_000_000L)
        // The .THM file is newer than every video but is not listed.
        video("Camera/GX010001.THM", 1_800_000_000_000L)
        val drive = UsbDriveStandIn.install(root, uuid = "1A2B-3C4D", description = "Lexar Card")
        val progress = mutableListOf<SafScanProgress>()

        val library = runBlocking {
            // Only the first progress argument is collected.
            loadUsbVideoLibraryFromSaf(context, drive.treeUri) { scanned, _ -> progress += scanned }
        }

        assertEquals(listOf("GX010002.MP4", "clip.insv", "GX010001.MP4"), library.usbVideos.map { it.displayName })
        assertTrue(library.localVideos.isEmpty())
        assertEquals("Lexar Card", library.usbDeviceLabel)
        // Four directories were visited (the root, DCIM, DCIM/100GOPRO and Camera) and three
        // videos found.
        assertEquals(SafScanProgress(dirsVisited = 4, videosFound = 3), progress.last())
        // The dialog polls this key to see the drive, and opens the picker at the drive's root.
        assertEquals("1a2b-3c4d", resolveUsbVideoLibraryCacheKey(context))
        // The picker opens at the document ID made of the UUID followed by a colon.
        assertEquals("1A2B-3C4D:", DocumentsContract.getDocumentId(resolveUsbVolumeInitialPickerUri(context)!!))
    }

    @Test
    fun emptyFoldersGiveEmptyLibraries() {
        MediaStoreStandIn.install(File(root, "phone").apply { mkdirs() })
        val drive = UsbDriveStandIn.install(File(root, "usb").apply { mkdirs() }, description = "USB drive")

        val phone = runBlocking { loadPhoneVideoLibrary(context) }
        val usb = runBlocking { loadUsbVideoLibraryFromSaf(context, drive.treeUri) { _, _ -> } }

        // An empty phone library equals the default PhoneVideoLibrary except for the generic USB
        // label.
        assertEquals(PhoneVideoLibrary(usbDeviceLabel = context.getString(R.string.phone_video_tab_usb_generic)), phone)
        assertTrue(usb.usbVideos.isEmpty())
    }

    @Test
    fun usbVideoFileFiltersAcceptOnlyVideoFiles() {
        // Extensions match in any case, and .insv counts as a video.
        assertTrue(UsbVideoFileFilter(video("a.MP4", 1L)))
        assertTrue(UsbVideoFileFilter(video("b.insv", 1L)))
        assertFalse(UsbVideoFileFilter(video("c.jpg", 1L)))
        // A file named just "mp4" and a directory named "folder.mp4" are both rejected.
        assertFalse(UsbVideoFileFilter(video("mp4", 1L)))
        assertFalse(UsbVideoFileFilter(File(root, "folder.mp4").apply { mkdirs() }))
    }

    @Test
    fun generatedClipsStayOutOfTheLibrary() {
        val own = context.packageName
        // Every call uses the same name, bucket and path, so only the owner, the description and
        // the legacy flag vary between cases.
        fun generated(owner: String?, description: String?, legacy: Boolean = true) = isGeneratedClipEntry(
            exportAlbumName = "Export",
            currentPackageName = own,
            ownerPackageName = owner,
            displayName = "clip.mp4",
            bucketDisplayName = "Camera",
            relativePath = "DCIM/Camera/",
            description = description,
            allowLegacyHeuristics = legacy,
        )
        // A clip owned by this package counts as generated.
        assertTrue(generated(owner = own, description = null))
        // Another owner still counts as generated when the description was built for this package.
        assertTrue(generated(owner = "com.other", description = buildGeneratedClipDescription(own, "src.mp4", 0L, 5L)))
        // A description built for another package does not mark the clip as generated.
        assertFalse(generated(owner = "com.other", description = buildGeneratedClipDescription("com.other", "src.mp4", 0L, 5L)))
        // With no owner, no description and legacy heuristics turned off, the clip is kept.
        assertFalse(generated(owner = null, description = null, legacy = false))

        video("Movies/Export/clip.mp4", 1_700_000_000_000L)
        MediaStoreStandIn.install(root, ownerPackageName = own)
        assertTrue(runBlocking { loadPhoneVideoLibrary(context) }.localVideos.isEmpty())
    }

    @Test
    fun bucketsAreCappedAndAFailingVolumeSkipsOnlyItself() {
        // Three items per volume, each with an ID that starts with the volume name.
        fun items(volume: String) = (1..3).map { CameraVideoItem(id = "$volume-$it", displayName = "$it.mp4", downloadUrl = "") }
        val failed = mutableListOf<String>()

        // Every volume other than "external_primary" is routed to USB. The "bad" volume throws,
        // and each bucket keeps at most two items.
        val buckets = collectPhoneVideoBuckets(
            volumeNames = listOf("external_primary", "bad", "usb"),
            maxItemsPerBucket = 2,
            isUsbVolume = { it != "external_primary" },
            queryVideos = { volume, _, _ -> if (volume == "bad") error("unmounted") else items(volume) },
            onVolumeQueryFailed = { volume, _ -> failed += volume },
        )

        assertEquals(listOf("external_primary-1", "external_primary-2"), buckets.localVideos.map { it.id })
        assertEquals(listOf("usb-1", "usb-2"), buckets.usbVideos.map { it.id })
        // The failing volume is reported once, and the other volumes are still listed.
        assertEquals(listOf("bad"), failed)
    }
}
