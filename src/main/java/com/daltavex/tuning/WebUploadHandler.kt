/*
 * Connects a WebView's file inputs to the camera or a system content picker and returns the chosen
 * URIs to the page. onShowFileChooser stores the page's callback and either opens a picker
 * directly or first requests permissions. In the second case the permission result resumes the
 * request with the saved params. dispatchChooser picks the camera or the gallery, and each result
 * handler clears the stored callback before answering it with URIs or null. All three launchers
 * are registered in property initializers, so the handler must be constructed before the activity
 * reaches STARTED.
 */
package com.daltavex.tuning

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * 웹 <input type="file"> 요청을 가로채 갤러리/카메라 선택창을 띄우는 핸들러.
 *
 * 사용법:
 *   val handler = WebUploadHandler(this)
 *   handler.createWebChromeClient()  // WebView.webChromeClient 으로 사용
 *   handler.requestPermissionsUpfront()  // 권한 미리 요청
 */
class WebUploadHandler(private val activity: AppCompatActivity) {

    /**
     * The page's pending callback; it is nulled whenever it is answered so a later result cannot
     * invoke it a second time.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The camera's target content URI, kept until the TakePicture result because that contract
     * reports only a boolean.
     */
    private var cameraOutputUri: Uri? = null
    /**
     * Chooser params saved while a permission request is in flight; it stays null for requests
     * made by requestPermissionsUpfront.
     */
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null
    // multiple 허용 여부 (웹 <input multiple> 속성)
    private var allowMultiple: Boolean = false

    // 권한 요청 런처
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val pendingParams = pendingChooserParams
            // Cleared before the grant check so a later upfront request cannot replay an old
            // chooser.
            pendingChooserParams = null
            // An empty result (the request was cancelled) is answered like a denial; all() alone
            // would be true on it.
            val allGranted = result.isNotEmpty() && result.values.all { granted -> granted }
            // One denied permission cancels the whole upload, gallery included, because CAMERA is
            // always among the required permissions.
            if (!allGranted) {
                uploadCallback?.onReceiveValue(null)
                uploadCallback = null
                return@registerForActivityResult
            }
            // A null value means the request came from requestPermissionsUpfront, so a grant opens
            // nothing.
            pendingParams?.let { dispatchChooser(it) }
        }

    // 카메라 촬영 런처
    private val takePictureLauncher: ActivityResultLauncher<Uri> =
        activity.registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success ->
            val callback = uploadCallback
            // The callback is taken and cleared before it is answered.
            uploadCallback = null
            val outputUri = cameraOutputUri
            cameraOutputUri = null
            // A cancelled capture answers null; the empty temp file stays in the cache directory.
            if (success && outputUri != null) {
                callback?.onReceiveValue(arrayOf(outputUri))
            } else {
                callback?.onReceiveValue(null)
            }
        }

    /**
     * A multi-select result arrives as ClipData and a single pick as data. For example, three
     * picked images give three items, and items without a URI are dropped.
     */
    private fun extractUris(resultCode: Int, data: Intent?): List<Uri> {
        if (resultCode != Activity.RESULT_OK || data == null) return emptyList()
        val clipData: ClipData? = data.clipData
        if (clipData != null) {
            return (0 until clipData.itemCount).mapNotNull { i ->
                clipData.getItemAt(i)?.uri
            }
        }
        val single = data.data
        return if (single != null) listOf(single) else emptyList()
    }

    // 갤러리 선택 런처 (단일/다중 지원)
    private val galleryLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            val cb = uploadCallback; uploadCallback = null
            val uris = extractUris(result.resultCode, result.data)
            // The picker always allows multiple selection (see openGallery), so a non-multiple
            // input keeps only the first URI; three picks become one.
            val out: Array<Uri>? = when {
                uris.isEmpty() -> null
                !allowMultiple -> arrayOf(uris[0])
                else -> uris.toTypedArray()
            }
            // A null cb means this request was already answered or replaced.
            cb?.onReceiveValue(if (out.isNullOrEmpty()) null else out)
        }

    /**
     * WebView에 연결할 WebChromeClient 반환
     */
    fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            /**
             * Returning true tells WebView that the app will answer filePathCallback itself.
             */
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // 이전 콜백이 남아 있으면 취소
                uploadCallback?.onReceiveValue(null)
                uploadCallback = filePathCallback
                // Only MODE_OPEN_MULTIPLE enables multiple results; every other mode keeps a
                // single URI.
                allowMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE

                // The params are parked, and the permission result handler later calls
                // dispatchChooser with them.
                if (!hasAllPermissions()) {
                    pendingChooserParams = fileChooserParams
                    permissionLauncher.launch(requiredPermissions())
                    return true
                }
                dispatchChooser(fileChooserParams)
                return true
            }
        }
    }

    /**
     * 카메라/저장소 권한 선제 요청
     */
    fun requestPermissionsUpfront() {
        if (hasAllPermissions()) return
        // Clears the params so a grant from this request does not open a chooser.
        pendingChooserParams = null
        permissionLauncher.launch(requiredPermissions())
    }

    /**
     * 모든 권한이 허용되었는지 확인
     */
    fun hasAllPermissions(): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 필요한 권한 목록
     * - Android 13+ (API 33+): READ_MEDIA_IMAGES
     * - Android 12 이하: READ_EXTERNAL_STORAGE
     * - CAMERA는 항상 필요
     */
    private fun requiredPermissions(): Array<String> {
        // On API 33 this gives [CAMERA, READ_MEDIA_IMAGES]; on API 32 it gives [CAMERA,
        // READ_EXTERNAL_STORAGE].
        val list = mutableListOf(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            @Suppress("DEPRECATION")
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return list.toTypedArray()
    }

    /**
     * 카메라 또는 갤러리 실행
     * - capture 속성 또는 createIntent()의 액션으로 카메라 의도 감지
     * - 나머지는 모두 갤러리(GET_CONTENT)로 처리
     */
    private fun dispatchChooser(params: WebChromeClient.FileChooserParams) {
        if (shouldOpenCamera(params)) {
            openCamera()
        } else {
            openGallery(params)
        }
    }

    private fun shouldOpenCamera(params: WebChromeClient.FileChooserParams): Boolean {
        // The capture attribute forces the camera whatever the accept types are.
        if (params.isCaptureEnabled) return true
        val intent: Intent? = try {
            params.createIntent()
        } catch (e: Throwable) {
            // 예외 발생 시 기본 갤러리 동작으로 처리
            null
        }
        // A failed createIntent leaves intent null, which selects the gallery.
        return intent?.action == MediaStore.ACTION_IMAGE_CAPTURE
    }

    private fun openCamera() {
        // A failed file creation cancels the request instead of launching the camera.
        val photoFile = createImageFile()
        if (photoFile == null) {
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
            return
        }
        // The authority must match a FileProvider declared in the manifest; getUriForFile throws
        // if the file's directory is not in its configured paths.
        val outUri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", photoFile
        )
        // Stored before launch because the result handler reads it back.
        cameraOutputUri = outUri
        try {
            takePictureLauncher.launch(outUri)
        } catch (_: Throwable) {
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
        }
    }

    private fun openGallery(params: WebChromeClient.FileChooserParams) {
        // 웹이 요청한 acceptTypes 기반 MIME 결정
        val acceptedTypes = params.acceptTypes
            ?.filter { it.isNotBlank() }
            // An extension (".pdf") is turned into its MIME type; an unknown one accepts any file.
            ?.map { type ->
                if (!type.startsWith(".")) type
                else MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1).lowercase()) ?: "*/*"
            }
            .orEmpty()
        val mime = when {
            acceptedTypes.any { it.startsWith("image/") } -> "image/*"
            acceptedTypes.isNotEmpty() -> acceptedTypes[0]
            else -> "image/*"
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            // Restricts results to content that can be opened as a stream.
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            // Always set; single-selection inputs are trimmed in the gallery result handler.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val chooser = Intent.createChooser(intent, "사진 선택")
        try {
            galleryLauncher.launch(chooser)
        } catch (_: Throwable) {
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
        }
    }

    /**
     * 카메라 촬영용 임시 이미지 파일 생성
     * - externalCacheDir → cacheDir fallback
     */
    private fun createImageFile(): File? {
        // The random prefix keeps names unique, and createTempFile adds its own random digits and
        // the ".jpg" suffix.
        val fileName = "IMG_${UUID.randomUUID()}"
        // externalCacheDir is null when shared storage is unavailable, so internal cache is used.
        val storageDir: File = activity.externalCacheDir ?: activity.cacheDir
        return try {
            File.createTempFile(fileName, ".jpg", storageDir)
        } catch (e: IOException) {
            e.printStackTrace()
            // A null return makes openCamera answer the callback with null.
            null
        }
    }
}
