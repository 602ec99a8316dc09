/*
 * Robolectric tests of the update check against a MockWebServer on this machine over HTTPS. The
 * server presents a certificate for localhost, which the default HttpsURLConnection socket factory
 * is made to trust and which is put back after each test. AsyncTask work runs inline, so once
 * MainScreen.start returns and the main looper idles, CheckUpdate has fetched its answer and
 * written blockOldVersion. Each answer must be queued before the request it serves.
 */
package com.rentarex.teligando

import android.content.Intent
import android.os.Looper
import android.widget.Switch
import com.midavia.stachniak.teligando.Request
import com.rentarex.teligando.MainScreen.app
import com.rentarex.teligando.MainScreen.dialogButton
import com.rentarex.teligando.MainScreen.dialogShown
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The update service is an HTTPS server on this machine, which the Config address points at. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    private val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val address get() = "https://localhost:${server.port}/version.json"

    @Before
    fun startServer() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        // Runs each AsyncTask's background work on the calling thread, so the fetch finishes
        // without real threads.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @After
    fun stopServer() {
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
    }

    private fun answer(body: String, vararg header: String) =
        server.enqueue(MockResponse(200, Headers.headersOf(*header), body))

    private fun startAnswering(body: String): MainActivity {
        answer(body)
        Config(app).updateAddress = address
        val activity = MainScreen.start()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun outdatedAppShowsOnlyTheUpdateAlert() {
        startAnswering("""{"minVersion": 2}""")
        assertTrue(Config(app).blockOldVersion)

        // The dialog is checked on this second start, which begins with the flag already stored by
        // the first.
        val activity = startAnswering("""{"minVersion": 2}""")
        assertTrue(dialogShown(activity))
        assertEquals("Baixar nova versão", dialogButton(activity).text.toString())
        activity.findViewById<Switch>(R.id.switchTalkPhoneCall).performClick()
        // While the app is blocked, touching a switch stores no value for it.
        assertFalse(Config(app).config.contains("talkNewCallReceiver"))

        dialogButton(activity).performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://apps.example/#/appInfo/decd6b1fa7", page.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyAUsableAnswerChangesTheBlock() {
        Config(app).blockOldVersion = true
        // A body that is not JSON leaves the earlier true in place. Then minVersion 1 is not above
        // the running version code, so the block is lifted.
        startAnswering("not json")
        assertTrue(Config(app).blockOldVersion)

        startAnswering("""{"minVersion": 1}""")
        assertFalse(Config(app).blockOldVersion)
    }

    @Test
    fun requestParsesTheBodyWithItsTokenAndGivesEmptyOnFailure() {
        // The header pair token and abc is expected back as a token key in the parsed object.
        answer("""{"minVersion": 3}""", "token", "abc")
        val json = Request().getJson(address)
        assertEquals(3, json.getInt("minVersion"))
        assertEquals("abc", json.getString("token"))

        // With the server closed the request fails, and getJson gives an empty object with no
        // keys.
        server.close()
        assertEquals(0, Request().getJson(address).length())
    }
}
