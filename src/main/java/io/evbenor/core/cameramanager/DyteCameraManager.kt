/*
 * Builds a fresh list of the device's cameras on each call. It asks the system camera service for
 * every camera id and reads each camera's lens-facing value. Front, back and external lenses
 * become FRONT, REAR and EXTERNAL entries, in the order of cameraIdList.
 */
package io.evbenor.core.cameramanager

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType

internal class DyteCameraManager(private val context: Context) {
    val cameraManager: CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    fun getCameraDevices(): List<DyteVideoDevice> {
        val devices = arrayListOf<DyteVideoDevice>()
        cameraManager.cameraIdList.forEach {
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(it)
            // A camera that reports no facing value gets -1, which matches no branch below. Such a
            // camera, like one with any other facing value, is left out of the result.
            val lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ?: -1
            when (lensFacing) {
                CameraCharacteristics.LENS_FACING_FRONT -> devices.add(
                    DyteVideoDevice(
                        it,
                        VideoDeviceType.FRONT
                    )
                )

                CameraCharacteristics.LENS_FACING_BACK -> devices.add(
                    DyteVideoDevice(
                        it,
                        VideoDeviceType.REAR
                    )
                )

                CameraCharacteristics.LENS_FACING_EXTERNAL -> devices.add(
                    DyteVideoDevice(
                        it,
                        VideoDeviceType.EXTERNAL
                    )
                )
            }
        }
        return devices
    }
}
