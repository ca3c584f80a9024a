/*
 * Holds app-wide state: a ProjectStore rooted at filesDir/projects and a project list exposed as a
 * read-only StateFlow. onCreate creates the store before anything reads it, refreshes speech
 * models, then restores interrupted projects on a background scope and sets ready once the list is
 * in place.
 */
package com.callanor.android

import android.app.Application
import com.callanor.core.Project
import com.callanor.core.ProjectStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VoiceoverApplication : Application() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reading it before onCreate throws, because it is lateinit.
     */
    lateinit var store: ProjectStore
        private set

    private val mutableProjects = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = mutableProjects.asStateFlow()

    /** 启动时恢复项目列表完成后置为 true。 */
    val ready = MutableStateFlow(false)

    /** 当前活动项目的 id；没有时为 null。 */
    val activeProject = MutableStateFlow<String?>(null)

    /** 当前任务的进度描述。 */
    val taskProgress = MutableStateFlow("")

    override fun onCreate() {
        super.onCreate()
        store = ProjectStore(File(filesDir, "projects"))
        SpeechModelStore.refresh(this)
        scope.launch {
            // 恢复被中断的项目，按更新时间从新到旧排列
            mutableProjects.value = store.recoverInterrupted().sortedByDescending { it.updatedAt }
            ready.value = true
        }
    }

    fun refresh() {
        // Runs on the caller's thread and keeps the order returned by store.list().
        mutableProjects.value = store.list()
    }

}
