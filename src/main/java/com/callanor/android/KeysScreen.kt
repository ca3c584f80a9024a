package com.callanor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** The services whose keys are kept by AiPreferences, with their field labels. */
private val keyServices = listOf(
    "bailian" to "阿里云百炼 API Key",
    "elevenlabs" to "ElevenLabs API Key",
    "gemini" to "Gemini API Key",
    "deepseek" to "DeepSeek API Key",
)

/** 服务与 Key：各服务的 API Key，点「保存」或离开本页时保存。 */
@Composable
fun KeysScreen(actions: AppActions) {
    val context = LocalContext.current
    val preferences = remember { AiPreferences(context) }
    val saved = remember { mutableStateOf(keyServices.map { preferences.apiKey(it.first) }) }
    val keys = remember { mutableStateOf(saved.value) }
    val save = {
        keyServices.forEachIndexed { index, (service, _) -> preferences.saveApiKey(service, keys.value[index]) }
        saved.value = keys.value
    }
    DisposableEffect(Unit) { saveKeysOnDispose(keys, saved, save) }

    PageScaffold("服务与 Key", actions) {
        SectionLabel("Key 只保存在这台设备上")
        keyServices.forEachIndexed { index, (_, label) ->
            OutlinedTextField(
                value = keys.value[index],
                onValueChange = { typed -> keys.value = keys.value.toMutableList().also { it[index] = typed } },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }
        Button(
            onClick = { save(); actions.notify("已保存") },
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            content = saveLabel,
        )
    }
}
