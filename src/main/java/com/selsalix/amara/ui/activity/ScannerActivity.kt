/*
 * Shows a full-screen ZXing barcode scanner and returns the first decoded text to the calling
 * activity. On API 23 and above it asks for the camera permission in onCreate. The camera runs
 * only between onResume and onPause, and onResume starts it only once the permission is granted.
 * On the first decode, handleResult puts the text and the caller's "FROM" value into the result
 * intent, sets RESULT_OK and finishes.
 */
package com.selsalix.amara.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
   var scannerView: ZXingScannerView? = null
   var REQUEST_CAMERA: Int = 1
   /**
    * Copied from the launching intent and echoed back unchanged, so the caller can tell which
    * screen asked for the scan.
    */
   var from: String = ""

   @RequiresApi(Build.VERSION_CODES.M)
   public override fun onCreate(state: Bundle?) {
      super.onCreate(state)
      // If the extra is absent, Kotlin's toString on null gives the string "null", not an empty
      // string.
      this.from = intent.getStringExtra("FROM").toString()
      scannerView = ZXingScannerView(this)   // Programmatically initialize the scanner view
      setContentView(scannerView)
      // Below API 23 the camera permission is granted at install, so no runtime request is needed.
      if (Build.VERSION.SDK_INT >= 23) {
         if (!checkPermission()) {
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA)
         }
      }
   }

   private fun requestPermission() {
   }

   fun checkPermission(): Boolean {
      return ContextCompat.checkSelfPermission(
         this,
         android.Manifest.permission.CAMERA
      ) == PackageManager.PERMISSION_GRANTED
   }

   override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
   ) {
      when (requestCode) {
         // An empty result array, for example from a cancelled request, shows no toast.
         REQUEST_CAMERA -> if (grantResults.size > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // Only a toast is shown here; the camera itself is started by onResume, which runs
               // again after the permission dialog closes.
               Toast.makeText(
                  applicationContext,
                  "Permission Granted, Now you can access camera",
                  Toast.LENGTH_LONG
               ).show()
            } else {
               Toast.makeText(
                  applicationContext,
                  "Permission Denied, You cannot access and camera",
                  Toast.LENGTH_LONG
               ).show()
            }
         }
      }
   }

   @RequiresApi(Build.VERSION_CODES.M)
   public override fun onResume() {
      super.onResume()
      if (Build.VERSION.SDK_INT >= 23) {
         if (checkPermission()) {
            // Recreates the view if it is missing so startCamera always has a view to attach to.
            if (scannerView == null) {
               scannerView = ZXingScannerView(this)
               setContentView(scannerView)
            }
            scannerView?.setResultHandler(this)
            scannerView?.startCamera()
         } else {
            requestPermission()
         }
      } else {
         scannerView?.setResultHandler(this)
         scannerView?.startCamera()
      }
   }

   public override fun onPause() {
      super.onPause()
      // Releasing the camera on pause lets other apps use it while this activity is in the
      // background.
      scannerView?.stopCamera()
   }

   public override fun onDestroy() {
      super.onDestroy()
      scannerView?.stopCamera()
   }

   private fun showMessageOKCancel(
      message: String?,
      okListener: DialogInterface.OnClickListener
   ) {
      AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton("OK", okListener)
         .setNegativeButton("Cancel", null)
         .create()
         .show()
   }

   /**
    * The text of the first successful decode becomes the result; later frames are not handled
    * because the activity finishes.
    */
   override fun handleResult(rawResult: Result) {
      val resultScan = rawResult.text

      val resultIntent = Intent()
      resultIntent.putExtra("result", resultScan)
      resultIntent.putExtra("FROM",from)
      // RESULT_OK is set before finish so the caller receives it in onActivityResult.
      setResult(RESULT_OK, resultIntent)
      finish()
      Log.d("QRCodeScanner", rawResult.getText())
      Log.d("QRCodeScanner", rawResult.getBarcodeFormat().toString())
   }

   override fun onBackPressed() {
      super.onBackPressed()
      finish()
   }
}
