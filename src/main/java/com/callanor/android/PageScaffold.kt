/*
 * Supplies two shared layout pieces for sub pages. PageScaffold fills the screen with a header row
 * and a body: the header holds a back button that calls nav.back, with the title beside it, and
 * the body sits below. SectionLabel is a primary-coloured heading, inset 20.dp on each side,
 * placed above a group of list rows.
 */
package com.callanor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A sub page: ← back and the title on top, the content scrolling below. */
@Composable
fun PageScaffold(title: String, nav: AppActions, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            // backLabel fills the button's row-scoped content slot, and nav.back is passed as the
            // click handler without being wrapped.
            TextButton(onClick = nav.back, content = backLabel)
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        // Only the body scrolls, so the back button and title stay in place. rememberScrollState
        // keeps the scroll offset across recompositions.
        Column(Modifier.verticalScroll(rememberScrollState())) { content() }
    }
}

/** The small heading above a group of rows in a list. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 6.dp),
    )
}
