/*
 * Does the same forwarding as RequestPhoneVideoAccessAction. Because the class is private, only
 * code in this file can construct it.
 */
package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher

// 申请手机视频访问权限：同样转发到 MainActivity.requestPhoneVideoAccess（入口 MainActivity）。
private class RetryPhoneVideoAccessAction(
    private val phoneVideoPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        requestPhoneVideoAccess(phoneVideoPermissionLauncher)
    }
}
