package com.callanor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.callanor.core.licensing.ActivationPhaseKind
import com.callanor.core.licensing.LicenseManager
import com.callanor.core.licensing.LicenseText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Success = Color(0xFF74E2BE)

/**
 * Holds the shared LicenseManager, observes its onChanged callback, re-evaluates the trial on resume,
 * and runs its startup work once on the IO dispatcher.
 */
@Composable
fun rememberLicense(): Pair<LicenseManager, Int> {
    val context = LocalContext.current
    val mgr = remember { LicenseService.manager(context) }
    // tick is only a change counter. Its value means nothing, but each increment invalidates every
    // remember(tick) that reads the manager.
    var tick by remember { mutableIntStateOf(0) }

    DisposableEffect(mgr) {
        // onChanged can fire off the main thread, since refreshLicense runs on the IO dispatcher,
        // so the counter bump is posted to the main looper.
        val handler = Handler(Looper.getMainLooper())
        mgr.onChanged = { handler.post { tick++ } }
        // onChanged holds a single listener: assigning it replaces any earlier one, and disposal
        // clears it so the manager stops bumping this composition's counter.
        onDispose { mgr.onChanged = null }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, mgr) {
        // addObserver replays events up to the current state, so a resumed owner also gets
        // ON_RESUME right at registration. The trial is therefore re-checked on first show as well
        // as on each return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) mgr.reevaluateTrial()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(mgr) {
        // Keyed on mgr, so the refresh runs once per manager while this stays composed. The IO
        // dispatcher keeps it off the main thread.
        withContext(Dispatchers.IO) { refreshLicenseOnLaunch(mgr) }
    }
    // Callers key their reads on the second value, because the manager's fields are not Compose
    // state and would never trigger recomposition themselves.
    return mgr to tick
}

/** Dialog offering to open activation or to dismiss. */
@Composable
fun LicenseGateDialog(onActivate: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("需要 Pro 才能生成语音") },
        text = { Text("语音合成（合成解说 / 朗读 / 导出）是 Pro 功能。剪辑、导入、字幕编辑可免费使用。") },
        confirmButton = { TextButton(onClick = onActivate) { Text("激活 / 计费") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Maps the manager's current fields into LicenseText.statusLine; it keeps no state of its own.
 */
fun accountLine(mgr: LicenseManager): String = LicenseText.statusLine(
    isPro = mgr.isPro,
    statusText = mgr.statusText,
    daysRemaining = mgr.daysRemaining,
    isTrialActive = mgr.isTrialActive,
    trialDaysRemaining = mgr.trialDaysRemaining,
    isLifetime = mgr.isLifetime,
    expiresAt = mgr.expiresAt,
    isExpired = mgr.isMembershipExpired,
)

/** 账户页：设备码 + Pro 状态 + 手动输入激活码。 */
@Composable
fun AccountScreen(nav: AppActions) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val (mgr, tick) = rememberLicense()

    var key by remember { mutableStateOf("") }
    var unbindBusy by remember { mutableStateOf(false) }
    var unbindOpen by remember { mutableStateOf(false) }
    var unbindError by remember { mutableStateOf<String?>(null) }
    var unbindMsg by remember { mutableStateOf<String?>(null) }

    // Re-read the manager whenever it reports a change.
    val isPro = remember(tick) { mgr.isPro }
    // Each read is a snapshot taken when tick changes and stays stale until the next onChanged.
    val trialActive = remember(tick) { mgr.isTrialActive }
    val trialDays = remember(tick) { mgr.trialDaysRemaining }
    val line = remember(tick) { accountLine(mgr) }
    val phase = remember(tick) { mgr.phase }
    // The connection status is only shown while a phase is loading; otherwise it is null and its
    // Text is skipped.
    val statusText = remember(tick) { if (mgr.phase.isLoading) mgr.connectionStatus else null }
    val canRequestOffline = remember(tick) { mgr.canRequestOfflineActivation }

    PageScaffold("账户", nav) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("会员与授权", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Pro shows in Success green, an active trial in the primary colour, and anything
                // else in the error colour.
                Text(
                    LicenseText.pillLabel(isPro, trialActive, trialDays),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isPro) Success else if (trialActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
            Text(line, style = MaterialTheme.typography.bodyMedium)

            // 未激活时：输入激活码
            if (!isPro) {
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !phase.isLoading,
                    label = { Text("在此粘贴或输入激活码") },
                    singleLine = true,
                )
                // Enabled only when no phase is loading and the key isn't blank, so activations
                // can't overlap.
                Button(
                    onClick = {
                        scope.launch {
                            // Clears an earlier unbind result so it doesn't show next to a new
                            // activation outcome.
                            unbindMsg = null
                            val result = LicenseService.activateLicenseKey(mgr, key)
                            // Keeps whatever the user typed unless activation returns a key to
                            // store.
                            key = result.keyToStore ?: key
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !phase.isLoading && key.isNotBlank(),
                ) { Text("立即激活") }
            }

            // 阶段 / 错误
            if (phase.kind != ActivationPhaseKind.IDLE) {
                Text(
                    phase.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (phase.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            if (statusText != null) {
                Text(statusText, style = MaterialTheme.typography.bodySmall)
            }
            if (canRequestOffline) {
                Text(
                    "连不上授权服务器？可以复制本机码发给客服，换取离线激活码后粘贴到上面的输入框。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Unbinding is offered only to Pro devices. The button stays disabled while a request
            // is in flight.
            if (isPro) {
                OutlinedButton(
                    onClick = { unbindOpen = true },
                    enabled = !unbindBusy,
                ) {
                    Text(if (unbindBusy) "正在解绑…" else "解绑此设备")
                }
            }
            unbindError?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            unbindMsg?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

            HorizontalDivider()
            // Copies the offline activation request text, not only the device code shown below.
            TextButton(onClick = {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("CallaNor", mgr.offlineActivationRequestCodeText()))
                nav.notify("已复制本机码")
            }) {
                Text("复制本机码")
            }
            Text("设备码：${mgr.hwid}", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            Text(
                "同一个激活码可以在电脑版和手机版上使用，每台手机或电脑各占一个设备名额（名额数以激活码为准）。换手机前请先在旧手机上解绑。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    if (unbindOpen) {
        AlertDialog(
            onDismissRequest = { unbindOpen = false },
            title = { Text("解绑此设备？") },
            text = { Text("解绑后此设备会失去 Pro 权限，可释放名额给其它设备（电脑或手机）。该操作需要联网完成。") },
            confirmButton = {
                TextButton(onClick = {
                    unbindOpen = false
                    unbindError = null
                    unbindMsg = null
                    unbindBusy = true
                    scope.launch {
                        val result = LicenseService.unbindThisDevice(mgr)
                        if (result.success) {
                            unbindMsg = result.message
                        } else {
                            unbindError = result.message
                        }
                        // Runs after both success and failure, so the unbind button becomes usable
                        // again either way.
                        unbindBusy = false
                    }
                }) { Text("确认解绑") }
            },
            dismissButton = { TextButton(onClick = { unbindOpen = false }) { Text("取消") } },
        )
    }
}
