/*
 * Lets the user past this screen only once storage access is held. On Android 11 (R) and later
 * that means all-files access. On earlier versions it means the read storage, write storage and
 * camera runtime permissions. The grant button and the dialog's OK button run the same check: with
 * access held they start MainActivity and finish this activity, and otherwise they open the
 * all-files-access settings page or request the runtime permissions with code 100. onResume and
 * onRequestPermissionsResult repeat the check when the user returns, and a bottom-anchored
 * explanation dialog built in onCreate is shown from the tvSee text.
 */
package com.obvetia.photoupdate.altramax.app_activities

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.Html
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obvetia.photoupdate.altramax.R

class PermissionActivity : AppCompatActivity() {

    var isResume = false
    private lateinit var ivGrant: LinearLayout
    private lateinit var tvSee:TextView

    /**
     * Built once in onCreate and reused by showPermissionReqDialog and onResume, which dereference
     * it with !!, so they rely on onCreate having assigned it.
     */
    var dialogPermission: Dialog? = null
     override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)

        // This line is outside any try, so the activity theme must supply an action bar, or the !!
        // throws here.
        supportActionBar!!.hide()
        try {
            // Lets the layout extend behind the status bar; any failure while styling the window
            // is ignored and the screen still loads.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = ContextCompat.getColor(this@PermissionActivity, R.color.black)
        } catch (e: Exception) {
        }


        ivGrant = findViewById(R.id.ivGrant)
        tvSee = findViewById(R.id.tvSee)
        try {
            dialogPermission = Dialog(this@PermissionActivity)
            dialogPermission!!.setContentView(R.layout.permission_dialog)
            if (dialogPermission != null) {
                val window = dialogPermission!!.window
                if (window != null)
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            if(dialogPermission!=null)
                dialogPermission!!.setCancelable(true)
            if(dialogPermission!=null)
                dialogPermission!!.setCanceledOnTouchOutside(true)
            // Copying the dialog's current window attributes first keeps its other settings, and
            // only width, height, gravity and animation are overridden. The result is a full-width
            // sheet at the bottom of the screen.
            val wmlp = WindowManager.LayoutParams()
            wmlp.copyFrom(dialogPermission?.window?.attributes)
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT
            wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            wmlp.gravity = Gravity.BOTTOM
            wmlp.windowAnimations = R.style.DialogAnimation
            // The attributes only take effect once they are assigned back to the window.
            dialogPermission?.window?.attributes = wmlp
        } catch (e: Exception) {
        }

        // Branches on API level because Android R and later use the all-files-access grant, while
        // older versions use per-permission runtime requests.
        ivGrant.setOnClickListener {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        val mainIntent = Intent(
                            this@PermissionActivity,
                            MainActivity::class.java
                        )
                        startActivity(mainIntent)
                        finish()
                    } else {
                        // Opens the system toggle for this package only. Nothing reports back
                        // directly, so onResume checks the outcome when the user returns.
                        val intent =
                            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        val uri = Uri.fromParts("package", this@PermissionActivity.packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                } else {
                    if (isReadWritePermissionGranted()) {
                        val mainIntent = Intent(
                            this@PermissionActivity,
                            MainActivity::class.java
                        )
                        startActivity(mainIntent)
                        finish()
                    } else {
                        checkAppPermission()
                    }
                }

            } catch (e: Exception) {
            }
        }
        tvSee.setOnClickListener {
            showPermissionReqDialog()
        }
    }
    /**
     * Below M it returns true, because runtime permissions do not apply there. From M on it is
     * true only if all three permissions are granted. If an exception is thrown before the check
     * completes, result keeps its initial true.
     */
    private fun isReadWritePermissionGranted(): Boolean {
        var result = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                ) {
                    result = true
                } else result = false

            }
        } catch (e: Exception) {
        }
        return result
    }

    // Current Android OS Checking for Needed Permission
    private fun checkAppPermission() {
        // Callers reach this only after isReadWritePermissionGranted returned false, which never
        // happens below M, so this early return is just a guard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return
        else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) {

            // The request code 100 must match the value tested in onRequestPermissionsResult, or
            // the result is ignored.
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), 100
            )
        }
    }

    // AppPermission Result Including
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 100) {
            // All three requested permissions must be granted, as isReadWritePermissionGranted checks.
            // An empty array means the request was interrupted and is treated as a denial.
            if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                // On denial it only logs, and the user stays on this screen and can tap grant
                // again.
                Log.e("data", "onRequestPermissionsResult: ")
            } else {
                val mainIntent = Intent(
                    this@PermissionActivity,
                    MainActivity::class.java
                )
                startActivity(mainIntent)
                finish()
            }
            return
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Runs on every return to the foreground, including coming back from the settings
            // page. If access was granted there, the user moves on without another tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    val mainIntent = Intent(
                        this@PermissionActivity,
                        MainActivity::class.java
                    )
                    startActivity(mainIntent)
                    finish()
                }
            }

        } catch (e: Exception) {
        }
        // Closes the explanation dialog if it was left open when the user went to settings through
        // its OK button. The !! requires that onCreate created the dialog.
        if (dialogPermission!!.isShowing) {
            dialogPermission!!.dismiss()
        }
    }

    /**
     * Looks up the dialog's views and sets their texts and click handlers each time it is shown.
     * setOnClickListener keeps a single listener, so repeated calls replace the earlier handlers
     * instead of adding to them.
     */
    private fun showPermissionReqDialog() {
        val tv_requirementHeading2: TextView =
            dialogPermission!!.findViewById<TextView>(R.id.tv_2)
        val tv_requirementHeading3: TextView =
            dialogPermission!!.findViewById<TextView>(R.id.tv_3)
        val tv_requirementHeading5: TextView =
            dialogPermission!!.findViewById<TextView>(R.id.tv_5)
        val txtNo: TextView = dialogPermission!!.findViewById(R.id.btnCancel)
        val txtYes: TextView = dialogPermission!!.findViewById(R.id.btnOk)

        // The string resources contain HTML markup, which fromHtml renders as styled text.
        tv_requirementHeading2.text =
            Html.fromHtml(resources.getString(R.string.tv_you_need_allow))
        tv_requirementHeading3.text =
            Html.fromHtml(resources.getString(R.string.tv_permission_will_only))
        // A web address is appended to the resource string, and Linkify then turns it into a
        // tappable link.
        tv_requirementHeading5.text =
            resources.getString(R.string.tv_you_want_to_get) + "https://support.google.com/googleplay/android-developer/answer/10467955?hl=en"
        Linkify.addLinks(tv_requirementHeading5, Linkify.WEB_URLS)


        // Repeats the grant button's logic. If the user is sent to settings, the dialog stays open
        // until onResume dismisses it.
        txtYes.setOnClickListener {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        val mainIntent = Intent(
                            this@PermissionActivity,
                            MainActivity::class.java
                        )
                        startActivity(mainIntent)
                        finish()
                    } else {
                        val intent =
                            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        val uri = Uri.fromParts("package", this@PermissionActivity.packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                }


                else {
                    if (isReadWritePermissionGranted()) {
                        val mainIntent = Intent(
                            this@PermissionActivity,
                            MainActivity::class.java
                        )
                        startActivity(mainIntent)
                        finish()
                    } else {
                        checkAppPermission()
                    }
                }
            } catch (e: Exception) {
            }


        }
        // Cancelling only closes the dialog, leaving the user on this screen to grant access
        // later.
        txtNo.setOnClickListener {
            try {

                dialogPermission!!.dismiss()
            } catch (e: Exception) {
            }
        }
        dialogPermission!!.show()
    }


    }
