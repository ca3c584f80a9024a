package com.callanor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.callanor.core.NarrationStyle
import com.callanor.core.NarrationStyles
import com.callanor.core.SenseVoiceModel
import com.callanor.core.VisionProviders
import kotlinx.coroutines.launch

/** 开始生成解说稿：检查 Key 和原声识别模型，选文风，然后交给 [NarrationStarter]。 */
@Composable
fun NarrationStartSheet(app: VoiceoverApplication, projectId: String, actions: AppActions, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 重新生成时沿用这个项目上一代的选择，新项目用设置里的默认值。
    val draft = remember { mutableStateOf(AiProjectFiles(app.store).state(projectId)?.options ?: AiPreferences(context).options()) }
    var skip by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val starting = remember { mutableStateOf(false) }
    // 从设置页填完 Key 回来时重新检查。
    val keyVersion = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) { lifecycle.currentStateFlow.collect(PrereqSectionCollector(keyVersion)) }
    var keys by remember { mutableStateOf(false to false) }
    val provider = draft.value.visionProvider
    LaunchedEffect(keyVersion.intValue, provider) {
        refreshSpeechModels(context)
        val bailian = ApiKeyPresence(context).check()
        keys = bailian to if (provider == VisionProviders.QWEN) bailian else AiPreferences(context).apiKey(provider).isNotBlank()
    }
    val model by SpeechModelStore.state.collectAsState()
    val prereqs = Prereqs(
        keys.first, keys.second, model is SpeechModelStore.State.Ready, skip,
        model is SpeechModelStore.State.Downloading || model is SpeechModelStore.State.Verifying,
    )
    val recent = remember { UiPreferences(context).recentStyles().mapNotNull { id -> NarrationStyles.all.firstOrNull { it.id == id } } }
    val pick: (NarrationStyle) -> Unit = { draft.value = draft.value.copy(styleId = it.id) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Text("生成解说稿", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 20.dp))
        SectionLabel("准备")
        PrereqLine("阿里云百炼 Key", if (prereqs.bailianOk) "已填写" else "未填写")
        PrereqLine("看画面：${VisionProviders.all.toMap()[provider] ?: provider}", if (prereqs.visionOk) "Key 已填写" else "Key 未填写")
        if (!prereqs.bailianOk || !prereqs.visionOk) {
            TextButton(onClick = { onDismiss(); actions.navigate(Routes.KEYS) }, modifier = Modifier.padding(horizontal = 8.dp)) { Text("去填写 Key") }
        }
        val current = model
        PrereqLine("原声识别模型", when (current) {
            SpeechModelStore.State.Ready -> "已就绪"
            SpeechModelStore.State.Verifying -> "正在校验"
            is SpeechModelStore.State.Downloading -> "下载中 ${current.downloaded / 1_000_000} / ${SenseVoiceModel.totalBytes / 1_000_000} MB"
            is SpeechModelStore.State.Failed -> current.message
            is SpeechModelStore.State.Missing -> "未下载（约 ${SenseVoiceModel.totalBytes / 1_000_000} MB）"
        })
        if (prereqs.modelBusy) {
            TextButton(onClick = { ModelDownloadService.pause(context) }, modifier = Modifier.padding(horizontal = 8.dp)) { Text("暂停下载") }
        } else if (!prereqs.speechReady) {
            TextButton(onClick = { runCatching { ModelDownloadService.start(context) }.onFailure { error.value = it.message ?: "无法开始下载" } }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(if (SpeechModelStore.downloadedBytes(context) > 0) "继续下载" else "下载模型")
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().toggleable(skip) { skip = it }.padding(horizontal = 20.dp),
        ) {
            Text("不识别原声", modifier = Modifier.weight(1f))
            Switch(checked = skip, onCheckedChange = null)
        }
        if (prereqs.needsDownload) {
            Text("先下载原声识别模型，或选择不识别原声。", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 20.dp))
        }
        LazyColumn(Modifier.weight(1f, fill = false)) {
            if (recent.isNotEmpty()) item { SectionLabel("最近用过") }
            items(recent.size, StyleSheetRecentItemKey({ "recent-${it.id}" }, recent), StyleSheetRecentContentType(StyleSheetRecentDefaultContentType, recent)) {
                StyleSheetItemContent(recent, draft.value.styleId, pick).invoke(this, it)
            }
            item { SectionLabel("文风") }
            val all = NarrationStyles.all
            items(all.size, StyleSheetAllItemKey({ it.id }, all), StyleSheetAllContentType(StyleSheetAllDefaultContentType, all)) {
                StyleSheetItemContent(all, draft.value.styleId, pick).invoke(this, it)
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 20.dp)) }
        Button(
            onClick = {
                starting.value = true
                error.value = null
                scope.launch { NarrationStarter(context, app, projectId, skip, draft, onDismiss, actions, error, starting).run() }
            },
            enabled = prereqs.canStart && !starting.value,
            modifier = Modifier.fillMaxWidth().padding(20.dp),
        ) { Text("开始生成") }
    }
}

@Composable
private fun PrereqLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 文风列表的一行：单选圆点、名称和一句简介。 */
@Composable
fun StyleItem(style: NarrationStyle, selected: Boolean, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().selectable(selected, onClick = onClick).padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.padding(start = 12.dp)) {
            Text(style.name)
            if (style.summary.isNotEmpty()) {
                Text(style.summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
