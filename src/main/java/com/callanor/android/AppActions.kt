package com.callanor.android

import com.callanor.core.Stage

/**
 * Navigation and task callbacks handed from AppRoot to every screen. start runs a stage through
 * the licence gate and ProjectTaskService; notify shows a snackbar.
 */
class AppActions(
    val navigate: (String) -> Unit,
    val back: () -> Unit,
    val start: (String, Stage) -> Unit,
    val pause: () -> Unit,
    val notify: (String) -> Unit,
)
