package com.callanor.core

/**
 * 解析后的排版参数（输出画面像素）。
 */
data class SubtitleLayout(
    val width: Int,        // 输出画面宽
    val height: Int,       // 输出画面高
    val emPx: Double,      // 字号（输出像素）
    val marginH: Int,      // 左/右边距（输出像素）
    val marginV: Int,      // 距底边距（输出像素）
    val boxWidth: Double,  // 换行最大宽度（输出像素）
    val outlinePx: Double, // 描边（输出像素）
    val shadowPx: Double,  // 偏移投影（输出像素）
    val textColor: Int,    // 文字色
    val edgeColor: Int,    // 描边/投影色
)
