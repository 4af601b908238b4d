/*
 * Launches the system camera so it saves a photo to the URI from getOutputMediaFileUri, after
 * making sure the camera permission is held. Static flags in CoreData carry state across this
 * screen's lifecycle and to other code: isCaptured stops a second camera launch, isImageCapture
 * records whether the shot succeeded, and isFinishCam marks that the camera has returned. The
 * order is onCreate (reset flags, check or request permission), then startCamera, then
 * onActivityResult (record the outcome), then onResume (close the screen).
 */
package com.brilalix.mortgage.android.hk;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.util.CommonDialog;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.share.CoreData;

import java.util.List;

public class CameraActivity extends _AbstractActivity
{
    private void startCamera()
    {
        // The camera launches only while isCaptured is false, and the flag is set before
        // launching, so a second call after a permission grant is a no-op. Because onCreate
        // defaults the flag to true, the camera opens only when the caller passes
        // isCaptured=false.
        if (!CoreData.isCaptured)
        {
            CoreData.isCaptured = true;
            CoreData.isFinishCam = false;
            final Intent intentCamera = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                    getOutputMediaFileUri());
            startActivityForResult(intentCamera, 0);
        }
    }

    @Override
    public void finish()
    {
        // Every exit reports result code 1, whatever the capture outcome. The outcome travels in
        // CoreData.isImageCapture instead.
        this.setResult(1);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4099 is treated as a return from a permission flow, not from the camera.
        // The permission is checked again and the capture flags are left as they are.
        if (requestCode == 4099)
        {
            boolean isCameraGranted = PermissionHelper.isGranted(this, AppPermission.CAMERA.getPermissionName());
            if (isCameraGranted){
                //已获取权限
                startCamera();
            }
            return;
        }

        if (resultCode == RESULT_OK)
        {
            CoreData.isImageCapture = true;
        }
        else
        {
            CoreData.isImageCapture = false;
        }
        // Android delivers onActivityResult before onResume, so onResume sees this flag and closes
        // the screen.
        CoreData.isFinishCam = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Cleared here so that a value left over from an earlier capture cannot make onResume
        // finish this screen at once.
        CoreData.isFinishCam = false;
        CoreData.isCaptured = this.getIntent().getBooleanExtra("isCaptured",
                true);

        //权限检查
        boolean isCameraGranted = PermissionHelper.isGranted(this, AppPermission.CAMERA.getPermissionName());
        if (isCameraGranted){
            //已获取权限
            startCamera();
        } else {
            //调用框架的 Camera 权限请求
            PermissionHelper.requestPermissionByName(this, AppPermission.CAMERA, this, new CommonDialog.OnDialogAction() {
                @Override
                public void onAction() {
                    finish();
                }
            });

        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        //拒绝授权, 关闭当前页
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);

        //获取新增的权限, 继续操作
        if (requestCode == 4099) {
            startCamera();
        }
    }


    @Override
    public void onResume()
    {
        // Stays false on the first resume, while the camera is being launched. It becomes true
        // only after onActivityResult has recorded a camera result.
        if (CoreData.isFinishCam)
        {
            finish();
        }
        super.onResume();
    }
}
