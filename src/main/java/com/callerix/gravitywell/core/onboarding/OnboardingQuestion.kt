package com.callerix.gravitywell.core.onboarding

/**
 * One question of the onboarding conversation. Answers are appended to the profile under
 * [section].
 */
data class OnboardingQuestion(
    val section: String,
    val title: String,
    val prompt: String,
) {
    companion object {
        /**
         * Each section is the profile heading an answer is appended under; no two questions share
         * one, so answers never mix.
         */
        val ALL: List<OnboardingQuestion> = listOf(
            OnboardingQuestion("基础信息", "称呼与身份", "怎么称呼你？简单说说你现在在做什么（工作 / 学习 / 阶段）。"),
            OnboardingQuestion("学习历程", "学习与成长", "最近在学什么？过去一年最有收获的学习经历是什么？"),
            OnboardingQuestion("当前项目", "当前重心", "现在手头最重要的项目或事情是什么？（工作或个人都行）"),
            OnboardingQuestion("关键认知", "启动原因", "是什么让你今天想启动引力井？你希望从这里获得什么？"),
        )
    }
}
