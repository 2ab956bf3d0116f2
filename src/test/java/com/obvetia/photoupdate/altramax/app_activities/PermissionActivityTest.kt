/*
 * Drives PermissionActivity under Robolectric to check its permission flow. The grant row opens
 * the system all-files access page or asks for the runtime permissions, depending on the SDK
 * level, and it moves on to MainActivity once access is there. Each test builds the screen through
 * start(), which first sets the all-files app op to errored, so the screen begins without access.
 * Tests then change that op or grant permissions through the shadow application and click again.
 * Started intents are read back from the activity's shadow one at a time, so each check takes the
 * next queued intent in order.
 */
package com.obvetia.photoupdate.altramax.app_activities

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.style.URLSpan
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obvetia.photoupdate.altramax.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    /**
     * The application context, whose package name and uid key both the app op and the settings
     * page intent.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    // The runtime permissions that the screen asks for below Android 11, in its order.
    private val requested = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    // Starts the screen without all-files access, as Android does: from the launch intent that the
    // manifest declares.
    private fun start(): ActivityController<PermissionActivity> {
        ShadowEnvironment.addExternalDir("photos")
        // Errored mode makes the access check fail, so every test starts from the denied state and
        // must change the mode itself to reach the granted path.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED)
        // The !! fails the test at once if the manifest declares no launcher entry for the
        // package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable when it is returned.
        return Robolectric.buildActivity(PermissionActivity::class.java, launch).setup()
    }

    // All-files access on Android 11+ is the app op that the system settings page switches.
    private fun setAllFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /**
     * This takes the next queued intent off the shadow, so a later check sees the intent started
     * after it.
     */
    private fun assertStartedMain(activity: PermissionActivity) {
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * The screen must stay open here rather than finish, so that it is still there to check access
     * again when the user comes back from settings.
     */
    private fun assertOpenedSettings(activity: PermissionActivity) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:" + app.packageName, intent.data.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun opensThePermissionScreen() {
        val activity = start().get()
        val grant = activity.findViewById<LinearLayout>(R.id.ivGrant)
        assertTrue(grant.isShown && activity.findViewById<TextView>(R.id.tvSee).isShown)
        assertTrue((grant.getChildAt(0) as TextView).text.isNotEmpty())
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(activity.getColor(R.color.black), activity.window.statusBarColor)
        // Masking with and tests only the layout-fullscreen bit, whatever other UI flags are set.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // The dialog object already exists after setup but must not be showing yet.
        assertFalse(activity.dialogPermission!!.isShowing)
    }

    @Test
    fun grantOnAndroid11OpensSettingsWithoutAccessAndMainWithIt() {
        val activity = start().get()
        activity.findViewById<LinearLayout>(R.id.ivGrant).performClick()
        assertOpenedSettings(activity)

        // Only the app op changes between the two clicks, so the different result of the second
        // click comes from the access check alone.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)
        activity.findViewById<LinearLayout>(R.id.ivGrant).performClick()
        assertStartedMain(activity)
    }

    @Test
    fun grantBelowAndroid11RequestsThePermissionsThenStartsMain() {
        val activity = start().get()
        // Lowering SDK_INT after setup sends the next click down the older runtime-permission
        // path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        activity.findViewById<LinearLayout>(R.id.ivGrant).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(requested.toList(), request.requestedPermissions.toList())
        assertEquals(100, request.requestCode)
        // The permission request shows up as a started activity with the request-permissions
        // action, queued like any other intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)

        // Once all three permissions are granted, the click's check passes and it goes straight on
        // to MainActivity without asking again.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.findViewById<LinearLayout>(R.id.ivGrant).performClick()
        assertStartedMain(activity)
    }

    @Test
    fun permissionAnswerStartsMainOnlyWhenCode100IsGranted() {
        val activity = start().get()
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // A denied answer, an empty answer and a granted answer under another request code must
        // all be ignored.
        activity.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.onRequestPermissionsResult(100, arrayOf(), intArrayOf())
        activity.onRequestPermissionsResult(7, permissions, granted)
        // Storage granted but the camera denied: the three that the grant check needs are not all there.
        activity.onRequestPermissionsResult(100, requested, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        // Here every listed result is granted under code 100, unlike the split answer above, so
        // MainActivity starts.
        activity.onRequestPermissionsResult(100, permissions, granted)
        assertStartedMain(activity)
    }

    @Test
    fun comingBackWithAccessStartsMainAndDismissesTheDialog() {
        val controller = start()
        val activity = controller.get()
        // Opening the explanation dialog first lets the test check that resuming also dismisses
        // it.
        activity.findViewById<TextView>(R.id.tvSee).performClick()
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)
        // Pausing and then resuming stands in for coming back from the settings page, and the
        // resume handler must both start MainActivity and close the dialog.
        controller.pause().resume()
        assertStartedMain(activity)
        assertFalse(activity.dialogPermission!!.isShowing)
    }

    @Test
    fun explanationDialogShowsTheTextsAndItsButtonsWork() {
        val activity = start().get()
        activity.findViewById<TextView>(R.id.tvSee).performClick()
        val dialog = activity.dialogPermission!!
        assertTrue(dialog.isShowing)
        // The dialog is read only after it is shown, so these attributes are the ones its window
        // really uses.
        val attributes = dialog.window!!.attributes
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, attributes.width)
        assertEquals(Gravity.BOTTOM, attributes.gravity)
        assertEquals(R.style.DialogAnimation, attributes.windowAnimations)
        for (id in listOf(R.id.tv_2, R.id.tv_3)) {
            val text = dialog.findViewById<TextView>(id).text.toString()
            // The text may not be empty or show raw angle brackets, so any markup in its string
            // must have been turned into styling.
            assertTrue(text, text.isNotEmpty() && !text.contains('<'))
        }
        val help = dialog.findViewById<TextView>(R.id.tv_5).text as Spanned
        val address = "https://support.google.com/googleplay/android-developer/answer/10467955?hl=en"
        assertTrue(help.endsWith(address))
        // The help text carries exactly one URL span, and that span points at the same address the
        // text ends with.
        assertEquals(address, help.getSpans(0, help.length, URLSpan::class.java).single().url)

        dialog.findViewById<TextView>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)

        // The same dialog object is shown again, so the earlier reference still reaches its OK
        // button.
        activity.findViewById<TextView>(R.id.tvSee).performClick()
        dialog.findViewById<TextView>(R.id.btnOk).performClick()
        assertOpenedSettings(activity)

        // The dialog's own back handling dismisses it.
        dialog.onBackPressed()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backFinishesTheScreen() {
        val activity = start().get()
        // Back finishes the screen without starting anything else.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
