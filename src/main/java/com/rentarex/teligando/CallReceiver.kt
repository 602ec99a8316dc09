/*
 * Reacts to phone-state broadcasts. When a call rings with a known number and talkNewCallReceiver
 * is on in Config, it schedules TestJobService at once with that number. When the call is answered
 * or ends, it cancels the scheduled jobs. The JobScheduler is kept in the companion object so that
 * a later broadcast can cancel a job scheduled by an earlier one.
 */
package com.rentarex.teligando

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.telephony.TelephonyManager
import android.util.Log

import com.crashlytics.android.Crashlytics

class CallReceiver : BroadcastReceiver() {

    private val tag = "[CALL RECEIVER]"
    private var curContext: Context? = null

    companion object Factory {

        /**
         * Null until the first ringing call schedules a job; until then the cancel calls below do
         * nothing.
         */
        private var curJobScheduler: JobScheduler? = null

        fun setJobScheduler(jobScheduler: JobScheduler) {
            curJobScheduler = jobScheduler
        }

        fun getJobScheduler(): JobScheduler? = curJobScheduler
    }

    override fun onReceive(context: Context, intent: Intent) {

        this.curContext = context

        if (intent.action == "android.intent.action.PHONE_STATE") {

            when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {

                TelephonyManager.EXTRA_STATE_IDLE -> {
                    Log.d(this.tag, "CALL_STATE_IDLE")
                    // Cancels every job this app has scheduled on that scheduler, not only the one
                    // for the call.
                    getJobScheduler()?.cancelAll()
                }

                TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                    Log.d(this.tag, "CALL_STATE_OFF_HOOK")
                    getJobScheduler()?.cancelAll()
                }

                TelephonyManager.EXTRA_STATE_RINGING -> {

                    Log.d(this.tag, "CALL_STATE_RINGING")

                    try {

                        // A null or empty number schedules nothing.
                        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)

                        if (!incomingNumber.isNullOrEmpty()) {

                            val config = Config(context)

                            if (config.talkNewCallReceiver) {

                                // Drops any job from a previous ringing call before queueing the
                                // new one; job id 0 is reused each time.
                                getJobScheduler()?.cancelAll()

                                val extra = PersistableBundle()
                                // The number travels to the job in its extras under the key
                                // INCOMING.
                                extra.putString("INCOMING", incomingNumber)

                                val jobName = ComponentName(context, TestJobService::class.java)

                                val builder = JobInfo.Builder(0, jobName)
                                        .setMinimumLatency(0)
                                        .setExtras(extra)
                                        .setPersisted(false)

                                val jobSrv = context.getSystemService(JobScheduler::class.java)

                                jobSrv?.run {
                                    // Stored before scheduling so that the IDLE and OFFHOOK
                                    // branches can cancel this job.
                                    setJobScheduler(this)
                                    this.schedule(builder.build())
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // Errors are printed and reported to Crashlytics, and the broadcast ends
                        // without a job.
                        e.printStackTrace()
                        Crashlytics.logException(e)
                    }
                }
            }
        }
    }
}
