/*
 * On each call, passes the held multi-permission launcher, which returns a granted flag per
 * permission name, to requestPhoneVideoAccess.
 */
package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher

// 申请手机视频访问权限：仅转发到 MainActivity.requestPhoneVideoAccess。
internal class RequestPhoneVideoAccessAction(
    private val phoneVideoPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        requestPhoneVideoAccess(phoneVideoPermissionLauncher)
    }
}
