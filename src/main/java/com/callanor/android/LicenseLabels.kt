package com.callanor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these can be passed
 * directly; the receiver-less ones suit dialog title or text slots.
 */
internal val activateButtonText: @Composable RowScope.() -> Unit = { Text("去激活") }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val membershipRequiredText: @Composable () -> Unit = { Text("需要会员") }

/**
 * Keep the Settings › Account path named here in step with the actual menu labels.
 */
internal val trialEndedText: @Composable () -> Unit =
    { Text("试用已结束。激活会员后可以继续生成旁白和配音。请在「设置 › 账户」输入激活码。") }

internal val activationCodeLabel: @Composable () -> Unit = { Text("激活码") }

internal val activateButtonLabel: @Composable RowScope.() -> Unit = { Text("激活") }

internal val offlineActivationText: @Composable RowScope.() -> Unit =
    { Text("离线激活：复制本机码") }

internal val unbindButtonText: @Composable RowScope.() -> Unit = { Text("解绑") }

internal val cancelUnbindButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val unbindDeviceQuestion: @Composable () -> Unit = { Text("解绑此设备？") }

internal val unbindConsequenceText: @Composable () -> Unit =
    { Text("解绑后这台设备会立即降级为免费版，激活码可以在另一台设备上使用。") }
