/*
 * Checks and requests the camera, microphone and location permissions in REQUIRED_PERMISSIONS, and
 * can open the app's system settings page. initializeLaunchers registers the request launcher, and
 * requestAllPermissions depends on it. Registration with registerForActivityResult has to happen
 * before the activity is started, so the launcher cannot be created on the first request.
 */
package com.jalvalix.chat.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Oprávnění, o která aplikace žádá při startu: kamera, mikrofon a poloha (viz zdůvodnění v
 * PermissionRequestScreen). initializeLaunchers musí proběhnout v onCreate.
 */
class PermissionManager(private val activity: ComponentActivity) {

    /**
     * Stays unset until initializeLaunchers runs. If any permission is missing before then,
     * requestAllPermissions throws UninitializedPropertyAccessException.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    fun initializeLaunchers() {
        // The result is not needed: the permission screen checks the grants again on each tap.
        permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { }
    }

    fun hasAllPermissions(): Boolean = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestAllPermissions() {
        // Only permissions not yet granted are requested. With all four granted, the list is empty
        // and no request is launched.
        val missing = REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    companion object {
        val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
         * the application context.
         */
        fun openAppSettings(context: Context) {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
