/*
 * Drives MainActivity under Robolectric and plays both the page and the system: choose hands a
 * file-chooser request to the WebView's chrome client, reply answers whichever activity the upload
 * handler started for a result, and answers records what the page got back. Since setup runs
 * onCreate, every test begins with the start-up permission request still open, and it must answer
 * that request before later replies reach the launch it intends.
 */
package com.daltavex.tuning

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val shadow = shadowOf(activity)
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    private val first = Uri.parse("content://media/1")
    private val second = Uri.parse("content://media/2")
    private val twoImages = Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } }
    // What the page got back from each chooser request, as lists.
    private val answers = mutableListOf<List<Uri>?>()

    /**
     * The stub params return exactly the given mode, accept type, capture flag and createIntent
     * action, so each test can vary one of them, and a null answer is kept as null rather than an
     * empty list.
     */
    private fun choose(mode: Int = WebChromeClient.FileChooserParams.MODE_OPEN, accept: String = "image/*", capture: Boolean = false, action: String = Intent.ACTION_GET_CONTENT) {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(action)
        }
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // The handler must claim every request by returning true, even one it answers at once, as
        // when no camera app exists.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
    }

    /** Answers the open permission request as the system's permission screen does. */
    private fun answerPermissions(vararg results: Int) {
        // Names and results travel as two parallel extras, so the results must follow the order of
        // permissions.
        reply(RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    private fun grant() {
        // Granting in the shadow application as well keeps later permission checks in step with
        // this reply.
        shadowOf(activity.application).grantPermissions(*permissions)
        answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED)
    }

    /** Replies to the activity that the handler started and returns its intent. */
    private fun reply(resultCode: Int, data: Intent? = null): Intent {
        // nextStartedActivityForResult removes the intent from Robolectric's queue, so each call
        // pairs with the next unanswered launch.
        val intent = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(intent, resultCode, data)
        return intent
    }

    /**
     * Gallery requests wrap the real picker intent in EXTRA_INTENT, and this unwraps it for the
     * assertions.
     */
    private fun Intent.picker() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun startsOnTheStartPageWithTheUploadHandler() {
        assertEquals("http://localhost/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebUploadHandler::class.java, shadowOf(webView).webChromeClient.javaClass.enclosingClass)
        assertArrayEquals(permissions, shadow.lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun galleryAnswersASingleInputWithTheFirstPick() {
        grant()
        choose()
        // Two items come back, but a MODE_OPEN input receives only the first.
        val picker = reply(RESULT_OK, twoImages).picker()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        assertEquals(listOf(listOf(first)), answers)
    }

    @Test
    fun galleryMultipleInputTypeAndCancel() {
        grant()
        choose(mode = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        reply(RESULT_OK, twoImages)
        choose(accept = "application/pdf")
        assertEquals("application/pdf", reply(RESULT_CANCELED).picker().type)
        choose(accept = ".pdf") // an extension is picked by its MIME type
        assertEquals("application/pdf", reply(RESULT_CANCELED).picker().type)
        assertEquals(listOf(listOf(first, second), null, null), answers)
    }

    @Test
    fun cameraAnswersWithTheFileProviderUriOfANewJpegOrNull() {
        grant()
        choose(capture = true)
        // A capture request opens the camera directly, and a success with no data answers with the
        // FileProvider Uri passed as EXTRA_OUTPUT.
        val camera = reply(RESULT_OK)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.daltavex.tuning.fileprovider", photo.authority)
        val dir = activity.externalCacheDir ?: activity.cacheDir
        // The jpg is created before launch in the external cache, or in the internal cache when
        // there is none, and the Uri path ends with its name.
        assertTrue(dir.list()!!.any { it.endsWith(".jpg") && photo.path!!.endsWith(it) })
        // Without the capture flag, an IMAGE_CAPTURE action from createIntent still goes straight
        // to the camera, not through a wrapped picker.
        choose(action = MediaStore.ACTION_IMAGE_CAPTURE)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, reply(RESULT_CANCELED).action)
        shadowOf(activity.application).checkActivities(true) // no camera app is installed
        // When no activity matches, the handler answers null at once and starts nothing, so no
        // reply follows.
        choose(capture = true)
        assertEquals(listOf(listOf(photo), null, null), answers)
    }

    @Test
    fun missingPermissionsAreAskedAndAGrantOpensThePendingChooser() {
        answerPermissions(PERMISSION_DENIED, PERMISSION_DENIED) // the request made at start
        // With permissions missing, the chooser is held and a new permission request is started
        // instead.
        choose()
        grant()
        assertEquals(Intent.ACTION_GET_CONTENT, reply(RESULT_CANCELED).picker().action)
        assertEquals(listOf(null), answers)
    }

    @Test
    fun deniedReplacedOrInterruptedRequestsAnswerNull() {
        answerPermissions(PERMISSION_DENIED, PERMISSION_DENIED) // the request made at start
        choose()
        answerPermissions(PERMISSION_GRANTED, PERMISSION_DENIED)
        choose()
        // The second request replaces the first, and Android ends it at once with an empty result
        // since the first is still open.
        choose()
        // One null comes from the partial grant, and one each from the replaced request and from
        // the one Android ended at once.
        assertEquals(listOf(null, null, null), answers)
    }
}
