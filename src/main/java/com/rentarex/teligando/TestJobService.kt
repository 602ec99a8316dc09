/*
 * Runs a scheduled job that announces an incoming number by voice. The number arrives as the
 * "INCOMING" extra and is matched against contacts. The announcement is repeated every 7 seconds
 * until the job is stopped. While each utterance plays, the ring stream is muted and music is
 * raised to at least 4; both are restored when speech ends or fails. The companion's jobState is
 * shared by every instance in the process, so only one announcement loop runs at a time. onStopJob
 * cancels the loop, shuts down speech, restores volumes and marks the job DONE.
 */
package com.rentarex.teligando

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.ContactsContract
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.annotation.RequiresApi
import android.util.Log

import com.vdurmont.emoji.EmojiParser

@RequiresApi(21)
class TestJobService : JobService(), TextToSpeech.OnInitListener {

    private val tag: String = TestJobService::class.java.simpleName
    private var tts: TextToSpeech? = null
    /**
     * Holds the volumes read before muting or raising. They stay at 5 until startSystem or the
     * Ring/Speak helpers read the real values.
     */
    private var previewRingVolume: Int = 5
    private var previewMusicVolume: Int = 5
    private val handler = Handler()
    /**
     * An error is handled like completion, so volumes are still restored when speech fails.
     */
    private val ttsProgressListener: UtteranceProgressListener =
        object : UtteranceProgressListener() {

            override fun onStart(utteranceId: String) {

                Log.i(tag, utteranceId)

                startSpeakCallback(utteranceId)
            }

            override fun onDone(utteranceId: String) {
                endSpeakCallback(utteranceId)
                Log.d(tag, "endSpeakCallback()")
            }

            override fun onError(utteranceId: String) {
                endSpeakCallback(utteranceId)
                Log.d(tag, "endSpeakCallback()")
            }

        }

    companion object Factory {
        private var curState: JobState = JobState.DONE
        private var curThread: Thread? = null

        var jobState: JobState
            get() = curState
            set(jobState) {
                curState = jobState
            }

        fun setThread(thread: Thread) {
            curThread = thread
        }

        fun getThread(): Thread? = curThread
    }

    enum class JobState {
        RUNNING, DONE
    }

    override fun onInit(status: Int) {
        Log.d(tag, "text speak init")
    }

    /**
     * Returns true only when a loop was started, which tells the scheduler work is still going. A
     * missing extra or an already running job returns false without speaking.
     */
    override fun onStartJob(params: JobParameters): Boolean {

        Log.d(tag, "ON JOB START")

        val incomingNumber = params.extras.getString("INCOMING")

        if (incomingNumber != null) {

            val isRunning = Factory.jobState == JobState.RUNNING

            if (isRunning) {
                Log.d(tag, "AWAIT JOB DONE")
            } else {
                startSystem(incomingNumber)
                return true
            }

        }

        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Log.d(tag, "ON JOB STOP")

        // Drops the pending repeat, which is the only thing that ends the loopHandler cycle.
        handler.removeCallbacksAndMessages(null)
        tts?.stop()
        tts?.shutdown()

        // New Ring/Speak instances are enough here, because the saved volumes live in this
        // service's fields.
        Ring().unMute()
        Speak().resetVolume()

        // DONE lets the next job start and makes speakWrapper ignore any speech already in flight.
        Factory.jobState = JobState.DONE

        return true
    }

    override fun onDestroy() {

    }

    private fun startSystem(incomingNumber: String) {
        try {
            // RUNNING must be set before newCallHandler, otherwise speakWrapper would drop every
            // announcement.
            Factory.jobState = JobState.RUNNING
            val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            previewRingVolume = am.getStreamVolume(AudioManager.STREAM_RING)
            previewMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The engine starts asynchronously, so the first speak may happen before it is ready;
            // the 7-second repeat makes later attempts.
            tts = TextToSpeech(applicationContext, this, "com.google.android.tts")
            tts?.setOnUtteranceProgressListener(ttsProgressListener)
            newCallHandler(incomingNumber)
        } catch (e: Exception) {
            Log.d(tag, e.message)
            Factory.jobState = JobState.DONE
        }
    }

    private fun speakWrapper(toSpeak: String) {

        if (Factory.jobState != JobState.RUNNING) {
            return
        }

        val am =
            applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Speaks only in normal ringer mode, but the loop keeps repeating in silent or vibrate
        // mode.
        if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // QUEUE_FLUSH cuts off the previous repeat. The "NEW_CALL" id is what the start and
            // end callbacks match on to adjust volume.
            tts?.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, "NEW_CALL")
        }

    }

    // Announces the caller and repeats the announcement every 7 seconds
    private fun loopHandler(contactName: String) {
        if (contactName.isEmpty()) {
            val toSpeak = applicationContext.getString(R.string.talk_unknow_number)
            speakWrapper(toSpeak)
        } else {
            val toSpeak =
                contactName + applicationContext.getString(R.string.talk_know_number)
            speakWrapper(toSpeak)
        }

        // Reposts itself on every pass regardless of state; only removeCallbacksAndMessages in
        // onStopJob stops it.
        handler.postDelayed({
            loopHandler(contactName)
        }, 7000)

    }

    private fun newCallHandler(incomingNumber: String) {

        val contactName = tryGetContactName(incomingNumber)

        if (contactName.isEmpty()) {
            loopHandler("")
        } else {
            // If stripping emojis leaves an empty string, loopHandler speaks the unknown-number
            // message.
            val cleaned = EmojiParser.removeAllEmojis(contactName)
            loopHandler(cleaned)
        }
    }

    /**
     * On M and later the stream mute flag is toggled. Older versions set the ring volume directly
     * and restore previewRingVolume.
     */
    inner class Ring {

        private val am =
            applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        fun mute() {
            previewRingVolume = am.getStreamVolume(AudioManager.STREAM_RING)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(
                    AudioManager.STREAM_RING,
                    AudioManager.ADJUST_MUTE, 0
                )
            } else {
                am.setStreamVolume(AudioManager.STREAM_RING, -100, 0)
            }
        }

        fun unMute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(
                    AudioManager.STREAM_RING,
                    AudioManager.ADJUST_UNMUTE, 0
                )
            } else {
                am.setStreamVolume(AudioManager.STREAM_RING, previewRingVolume, 0)
            }
        }

    }

    inner class Speak {
        private val am =
            applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        /**
         * Makes sure speech is audible. For example, a saved volume of 2 is raised to 4 and later
         * reset to 2, while 7 is left unchanged.
         */
        fun adjustMinVolume() {
            previewMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)

            if (previewMusicVolume < 4) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
            }
        }

        /**
         * Restores previewMusicVolume even if adjustMinVolume never ran. In that case it is the
         * value read in startSystem, or 5.
         */
        fun resetVolume() {
            am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                previewMusicVolume, 0
            )
        }
    }

    private fun adjustNewCallStartVolume() {
        Ring().mute()
        Speak().adjustMinVolume()
    }

    private fun adjustCallEndTalkVolume() {
        Ring().unMute()
        Speak().resetVolume()
    }

    private fun startSpeakCallback(utteranceId: String) {
        if (utteranceId == "NEW_CALL") {
            adjustNewCallStartVolume()
        }
    }

    private fun endSpeakCallback(utteranceId: String) {
        if (utteranceId == "NEW_CALL") {
            adjustCallEndTalkVolume()
        }
    }

    // Looks up the full number first, then falls back to its last 9 and last 8 digits
    private fun tryGetContactName(incomingNumber: String?): String {

        if (incomingNumber == null || incomingNumber.isEmpty()) {
            return ""
        }

        var phone = getContactName(applicationContext, incomingNumber)

        // For "+5511987654321" (14 chars), the lookup tries the whole string, then "987654321",
        // then "87654321". A 9-character number skips straight to its last 8.
        if (phone.isEmpty() && incomingNumber.length > 9) {
            val checkAgain = incomingNumber.substring(incomingNumber.length - 9)
            phone = getContactName(applicationContext, checkAgain)
        }

        if (phone.isEmpty() && incomingNumber.length > 8) {
            val checkAgain8 =
                incomingNumber.substring(incomingNumber.length - 8)
            phone = getContactName(applicationContext, checkAgain8)
        }

        if (phone.isEmpty()) {
            return ""
        }

        return phone
    }

    private fun getContactName(context: Context, phoneNumber: String): String {
        try {
            val cr = context.contentResolver
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )
            val projection = arrayOf(
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.HAS_PHONE_NUMBER
            )
            // A null cursor or no rows gives "". Only the first matching row's display name is
            // used.
            val cursor = cr.query(uri, projection, null, null, null) ?: return ""
            var contactName = ""
            if (cursor.moveToFirst()) {
                contactName =
                    cursor.getString(
                        cursor
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    )
            }
            cursor.close()
            return contactName
        } catch (e: Exception) {
            // Any lookup failure, such as a SecurityException without contacts permission, makes
            // the caller announce an unknown number.
            e.printStackTrace()
            return ""
        }
    }

}
