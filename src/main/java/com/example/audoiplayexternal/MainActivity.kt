package com.example.audoiplayexternal

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import java.io.IOException
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var mPlayer: MediaPlayer
    private var btnPlay: Button? = null
    private var btnPause: Button? = null
    private var btnStop: Button? = null
    var seek_bar: SeekBar? = null
    var start_time: TextView? = null
    private lateinit var TimeSong: String
    private var seekBarMaxSet: Int = 0
    private var sTime: Int = 0
    private var eTime: Int = 0
    private val handler = Handler()
    private lateinit var songPath: String
    private var pause: Boolean= false
    private val REQUEST_READ_AUDIO_PERMISSION = 200
    private var permissionToReadFile: Boolean = false
    private var permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Reposts itself every 100 ms until the stop button or onDestroy removes it. The position
     * shows as whole minutes plus leftover seconds, so 125000 ms reads "2 min, 5 sec".
     */
    private val updateSongTime: Runnable = object : Runnable {
        override fun run() {
            sTime = mPlayer.currentPosition
            start_time?.setText(String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(sTime.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(sTime.toLong())
                        - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        sTime
                            .toLong()
                    )
                )
            )
            )
            seek_bar?.progress = sTime
            handler.postDelayed(this, 100)
        }
    }
    // On completion, playback restarts and looping is turned on, so later plays repeat. The
    // buttons return to the stopped state.
    private val onCompletion = MediaPlayer.OnCompletionListener {
        try {
                mPlayer.start()
                seek_bar?.progress = sTime
                mPlayer.isLooping = true

            btnPlay?.isEnabled = true
            btnPause?.isEnabled = false
            btnStop?.isEnabled = false
        }
        catch(ex: Exception)
        {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnPlay = this.findViewById(R.id.btnPlay)
        btnStop = this.findViewById(R.id.btnStop)
        btnPause = this.findViewById(R.id.btnPause)
        seek_bar = this.findViewById(R.id.seek_bar)
        val song_time: TextView = this.findViewById(R.id.song_time)
        start_time = this.findViewById(R.id.start_time)
        // Android 10+ reads from the app's external cache; older versions ask for storage permission
        songPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${this.externalCacheDir?.absolutePath}/song.mp3"
        } else {
            // This call returns at once. The answer arrives later in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_READ_AUDIO_PERMISSION)
            Environment.getExternalStorageDirectory().toString() + "/Music/song.mp3"
        }
        try {
            mPlayer = MediaPlayer()
            mPlayer.setDataSource(songPath)
            mPlayer.prepare()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // Duration in ms. It is the seek bar maximum and the total-time label.
        eTime = mPlayer.duration

        TimeSong = String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(eTime.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(eTime.toLong())
            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(eTime.toLong()))
        )
        song_time.setText(TimeSong)


        btnPlay?.setOnClickListener{
            // After a pause, the same player resumes from its position. Otherwise the old player is
            // released and a new one is built from the same path.
            if (pause){
                mPlayer.seekTo(mPlayer.currentPosition)
                mPlayer.start()
                pause = false
            } else{
                mPlayer.release()
                mPlayer = MediaPlayer()
                try {
                    mPlayer.setDataSource(songPath)
                    mPlayer.prepare()
                } catch (ex: IOException) {
                    Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The prepare in onCreate fails while the storage permission is not yet granted or
                // the file is missing, so the duration is read from each player that prepares.
                eTime = mPlayer.duration
                TimeSong = String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(eTime.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(eTime.toLong())
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(eTime.toLong()))
                )
                song_time.setText(TimeSong)
                mPlayer.setOnCompletionListener(onCompletion)
                mPlayer.start()
            }
            sTime = mPlayer.currentPosition
            start_time?.setText(String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(sTime.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(sTime.toLong())
                        - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        sTime
                            .toLong()
                    )
                )
            )
            )
            
            // seekBarMaxSet keeps the seek bar max, the duration in ms, from being set more than once.
            if (seekBarMaxSet == 0) {
                seek_bar?.max = eTime
                seekBarMaxSet = 1 }
            
            seek_bar?.progress = sTime
            handler.postDelayed (updateSongTime,100) //100 time in milliseconds

            btnPlay?.isEnabled = false
            btnPause?.isEnabled = true
            btnStop?.isEnabled = true
            seek_bar?.isEnabled = true
        }

        mPlayer.setOnCompletionListener(onCompletion)

        btnPause?.setOnClickListener {
            // Pause does nothing unless playing, so pause is set only when a paused player can be
            // resumed.
            if (mPlayer.isPlaying) {
                mPlayer.pause()
                pause = true
                btnPlay?.isEnabled = true
                btnPause?.isEnabled = false
                btnStop?.isEnabled = true
            }
        }

        // The player is stopped, reset and released before the polling runnable is removed. pause
        // is cleared, so the next play builds a new player. The seek bar is off until then, as a
        // released player can't seek.
        btnStop?.setOnClickListener {
            pause = false
            seek_bar?.progress = 0
            mPlayer.stop()
            mPlayer.reset()
            mPlayer.release()
            handler.removeCallbacks(updateSongTime)
            song_time.text = TimeSong
            start_time?.text = "0 min, 0 sec"
            btnPlay?.isEnabled = true
            btnPause?.isEnabled = false
            btnStop?.isEnabled = false
            seek_bar?.isEnabled = false
        }

        seek_bar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek. The runnable sets progress every 100 ms, and seeking on
                // those updates would jump back to where playback already is.
                if(fromUser)
                    mPlayer.seekTo(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array counts as denied. Denial closes the activity.
        permissionToReadFile =
            requestCode == REQUEST_READ_AUDIO_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

        if (!permissionToReadFile) finish()
    }

    // The polling runnable would keep the activity, and the player its resources, past the screen.
    override fun onDestroy() {
        handler.removeCallbacks(updateSongTime)
        mPlayer.release()
        super.onDestroy()
    }
}
