package com.example.audoiplayexternal

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsTheSongLength() {
        val path = "${RuntimeEnvironment.getApplication().externalCacheDir?.absolutePath}/song.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(185000, 0))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("3 min, 5 sec", activity.findViewById<TextView>(R.id.song_time).text.toString())
    }
}
