/*
 * Drives MainActivity under Robolectric through its buttons, seek bar, permission result and
 * lifecycle, and checks the time labels, button states and the player it holds. ShadowMediaPlayer
 * gives each data source a fake length or a thrown exception, and idling the main looper moves
 * both playback time and the activity's periodic label updates forward. Each test first calls
 * launch, which sets the shadow behaviour and builds the activity, then reads results through view
 * text, enabled flags and the private player field.
 */
package com.example.audoiplayexternal

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.FileNotFoundException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Shadow media info is looked up by data source, so this string must equal the path the
     * activity hands its player for the fake length to apply.
     */
    private val songPath = "${RuntimeEnvironment.getApplication().externalCacheDir?.absolutePath}/song.mp3"

    /**
     * Media info is registered before setup because setup runs onCreate, which already prepares
     * the player; the default 185000 ms is 3 min 5 sec.
     */
    private fun launch(path: String = songPath, length: Int = 185000) {
        // A player used in a state it doesn't allow fails as on a device; a released one throws.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(length, 0))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun seekBar() = activity.findViewById<SeekBar>(R.id.seek_bar)
    // One more 100 ms tick, so that the labels have caught up with the position.
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 100))
    /**
     * Reads the private field by reflection, so renaming that field in MainActivity breaks the
     * looping and release checks.
     */
    private fun player() = ReflectionHelpers.getField<MediaPlayer>(activity, "mPlayer")
    /**
     * Enabled flags in the order play, pause, stop.
     */
    private fun buttons() = listOf(R.id.btnPlay, R.id.btnPause, R.id.btnStop).map { activity.findViewById<Button>(it).isEnabled }

    @Test
    fun launchShowsTheSongLength() {
        launch()
        // 185000 ms gives 185000 / 60000 = 3 whole minutes and 5000 ms left over, 5 seconds.
        assertEquals("3 min, 5 sec", text(R.id.song_time))
    }

    @Test
    fun playShowsThePosition() {
        launch()
        click(R.id.btnPlay)
        // While playing, only pause and stop accept clicks.
        assertEquals(listOf(false, true, true), buttons())
        assertEquals(185000, seekBar().max)
        idle(65000)
        assertEquals("1 min, 5 sec", text(R.id.start_time))
        // Progress is in milliseconds, so whole seconds are compared, not the exact 65000.
        assertEquals(65, seekBar().progress / 1000)
    }

    @Test
    fun playShowsTheLengthThatTheLaunchCouldNotRead() {
        // A launch whose prepare fails, as before the storage permission is granted, reads 0.
        launch(length = 0)
        assertEquals("0 min, 0 sec", text(R.id.song_time))
        // New info for the same source lets play's own prepare read the real length, which must
        // reach both the label and the bar's max.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songPath), ShadowMediaPlayer.MediaInfo(185000, 0))
        click(R.id.btnPlay)
        assertEquals("3 min, 5 sec", text(R.id.song_time))
        assertEquals(185000, seekBar().max)
    }

    @Test
    fun playWithTheFileGoneSaysSoAndStaysStopped() {
        launch()
        // The registered exception is thrown when this source is set, and the toast carries the
        // exception's class name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(songPath), FileNotFoundException(songPath))
        click(R.id.btnPlay)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"))
        assertEquals(listOf(true, false, false), buttons())
    }

    @Test
    fun pauseHoldsThePositionAndPlayResumesFromIt() {
        launch()
        click(R.id.btnPlay)
        idle(65000)
        click(R.id.btnPause)
        assertEquals(listOf(true, false, true), buttons())
        // Ten paused seconds leave the label unchanged; five played seconds then carry it from
        // 1:05 to 1:10.
        idle(10000)
        assertEquals("1 min, 5 sec", text(R.id.start_time))
        click(R.id.btnPlay)
        idle(5000)
        assertEquals("1 min, 10 sec", text(R.id.start_time))
    }

    @Test
    fun stopReturnsToZeroAndPlayStartsOver() {
        launch()
        click(R.id.btnPlay)
        idle(65000)
        click(R.id.btnStop)
        assertEquals("0 min, 0 sec", text(R.id.start_time))
        assertEquals(0, seekBar().progress)
        assertEquals(listOf(true, false, false), buttons())
        // A user's move of the bar, here by key, finds no released player to seek.
        seekBar().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // The bar stays at zero after the key press.
        assertEquals(0, seekBar().progress)
        click(R.id.btnPlay)
        assertTrue(seekBar().isEnabled)
        idle(3000)
        assertEquals("0 min, 3 sec", text(R.id.start_time))
    }

    @Test
    fun onlyTheUsersMoveOfTheSeekBarSeeks() {
        launch()
        click(R.id.btnPlay)
        idle(1000)
        // Setting progress in code reports fromUser as false, so the player keeps going and shows
        // 2 seconds.
        seekBar().progress = 150000
        idle(1000)
        assertEquals("0 min, 2 sec", text(R.id.start_time))
        // With fromUser true the listener seeks to 100000 ms, and one more second makes 101 s,
        // shown as 1 min 41 sec.
        shadowOf(seekBar()).onSeekBarChangeListener.onProgressChanged(seekBar(), 100000, true)
        idle(1000)
        assertEquals("1 min, 41 sec", text(R.id.start_time))
    }

    @Test
    fun aSongThatEndsRestartsLooping() {
        launch()
        click(R.id.btnPlay)
        // 185 s of song plus 2 s lands 2 seconds into the restart, while the buttons read as
        // stopped.
        idle(187000)
        assertEquals("0 min, 2 sec", text(R.id.start_time))
        assertTrue(player().isLooping)
        assertEquals(listOf(true, false, false), buttons())
    }

    @Test
    fun closingTheScreenReleasesThePlayerAndStopsTheUpdates() {
        launch()
        click(R.id.btnPlay)
        idle(1000)
        // After destroy, five more seconds leave the label at 0:01, so the updates were removed,
        // and the END state shows the player was released.
        controller.pause().stop().destroy()
        idle(5000)
        assertEquals("0 min, 1 sec", text(R.id.start_time))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).state)
    }

    @Test
    fun belowApi29TheActivityAsksToReadStorageAndClosesWithoutIt() {
        // Forces the branch for versions below 29.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val path = Environment.getExternalStorageDirectory().toString() + "/Music/song.mp3"
        // A denial and an empty grant array, as when the request is cancelled, must both close the
        // screen; only a grant keeps it open.
        for ((grants, closes) in listOf(intArrayOf(PackageManager.PERMISSION_DENIED) to true, intArrayOf() to true,
                intArrayOf(PackageManager.PERMISSION_GRANTED) to false)) {
            launch(path)
            assertEquals("3 min, 5 sec", text(R.id.song_time))
            val request = shadowOf(activity).lastRequestedPermission
            // The same request code 200 is passed back into onRequestPermissionsResult below.
            assertEquals(200, request.requestCode)
            assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
            activity.onRequestPermissionsResult(200, request.requestedPermissions, grants)
            assertEquals(closes, activity.isFinishing)
        }
    }
}
