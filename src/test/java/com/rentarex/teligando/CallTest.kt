/*
 * Robolectric tests of the call announcement. A phone-state broadcast schedules job 0 with the
 * incoming number, and TestJobService runs that job to speak the caller's name. Contacts is
 * registered as the contacts provider, so the name lookup has one known entry. phoneState sends a
 * broadcast and drains the main looper, and run starts the pending job by hand and returns the
 * speech shadow. Any job still started is stopped after each test so its repeats do not reach the
 * next one.
 */
package com.rentarex.teligando

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import com.rentarex.teligando.MainScreen.app
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class CallTest {

    /** A contacts provider that answers PhoneLookup for one stored number. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)).apply {
                // Only a lookup ending in these nine digits finds a row; any other number gives an
                // empty cursor, which the tests expect to be spoken as unknown.
                if (uri.lastPathSegment == "987654321") addRow(arrayOf("Maria"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val scheduler = app.getSystemService(JobScheduler::class.java)
    private val audio = app.getSystemService(AudioManager::class.java)
    private val service = Robolectric.buildService(TestJobService::class.java).create().get()
    private var job: JobParameters? = null

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    @After
    fun stopJob() {
        job?.let { service.onStopJob(it) }
    }

    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        )
        // Idling runs the receiver, so the job is already scheduled or cancelled when the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun run(info: JobInfo): ShadowTextToSpeech {
        // The scheduler never starts jobs here, so JobParameters is built directly from the
        // pending job's id and extras and kept in job for stopJob.
        val params = JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null)
        job = params
        // By the JobService contract, true means the work keeps running after onStartJob returns.
        assertTrue(service.onStartJob(params))
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun ringingCallSpeaksTheContactFoundByItsLastNineDigits() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // The lookup matches because the last nine digits of this number are those the provider
        // knows.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511987654321")
        val info = scheduler.getPendingJob(0)!!
        assertEquals("+5511987654321", info.extras.getString("INCOMING"))

        val tts = run(info)
        assertEquals("Maria está ligando", tts.lastSpokenText)
        // The first queued task mutes the ring stream and raises music from 2 to 4; the second
        // unmutes it and restores 2.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING))
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Seven seconds later one repeat has been spoken, so there are two announcements in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(2, tts.spokenTextList.size)
    }

    @Test
    fun unknownNumberIsSpokenAsUnknown() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511912345678")
        assertEquals("Número desconhecido está ligando", run(scheduler.getPendingJob(0)!!).lastSpokenText)
    }

    @Test
    fun stoppingTheJobEndsItsRepeatsAndKeepsTheUsersVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511987654321")
        run(scheduler.getPendingJob(0)!!)
        // Stopping mid-announcement puts back the music volume of 9. The next call then gets
        // exactly its own two announcements, so the stopped job's repeats were cancelled.
        service.onStopJob(job!!)
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511912345678")
        val tts = run(scheduler.getPendingJob(0)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(List(2) { "Número desconhecido está ligando" }, tts.spokenTextList)
    }

    @Test
    fun answeringOrHangingUpCancelsAndNothingIsScheduledWithoutNumberOrSwitch() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511987654321")
        // Answering (OFFHOOK) or hanging up (IDLE) cancels job 0 that the ringing just scheduled.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertNull(scheduler.getPendingJob(0))
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511987654321")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(scheduler.getPendingJob(0))

        // A ringing state with no number schedules nothing, and so does any ringing once the call
        // switch is off.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        assertNull(scheduler.getPendingJob(0))
        Config(app).talkNewCallReceiver = false
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511987654321")
        assertNull(scheduler.getPendingJob(0))
    }
}
