/*
 * Holds every user-facing text as one TempoStrings value per language and picks which one applies.
 * Three complete sets (English, Simplified Chinese and Traditional Chinese) are built when the
 * file loads. resolveStrings maps a LanguagePreference plus the system language code to one of
 * them. Composables can read a set through LocalTempoStrings, which yields English when no
 * provider supplies another. A new text needs a field in TempoStrings and, unless that field has a
 * default, a value in all three sets.
 */
package dev.mimetix.tempo.core.i18n

import androidx.compose.runtime.staticCompositionLocalOf

import dev.mimetix.tempo.domain.model.LanguagePreference

/**
 * Immutable bundle of texts for one language; as a data class, two bundles compare equal by
 * content. Fields with a default (brandName, buildVersionTitle and the update-check texts) carry
 * English text that any set not naming them inherits. Every other field has no default, so each
 * set must supply it or the code does not compile. None of the three sets below names brandName,
 * so it reads the same in every language.
 */
data class TempoStrings(
    val brandName: String = "TEMPO",
    val summaryMenu: String,
    val settings: String,
    val readySubtitle: String,
    val pausedSubtitle: String,
    val startAction: String,
    val settingsScreenTitle: String,
    val buildVersionTitle: String = "Build",
    val buildSectionTitle: String,
    val fastForwardTitle: String,
    val fastForwardSubtitle: String,
    val autoCheckUpdatesTitle: String = "Auto Check Updates",
    val autoCheckUpdatesSubtitle: String = "Check and prompt for OTA updates on launch",
    val updateAvailableMessage: String = "New version available",
    val updateAction: String = "Update",
    val newVersionLabel: String = "Latest",
    val checkingForUpdates: String = "Checking for updates...",
    val upToDate: String = "Already up to date",
    val downloadingUpdate: String = "Downloading...",
    val installingUpdate: String = "Installing...",
    val timerSectionTitle: String,
    val focusDurationTitle: String,
    val shortBreakTitle: String,
    val longBreakTitle: String,
    val sessionsBeforeLongBreakTitle: String,
    val dailyGoalTitle: String,
    val flowSectionTitle: String,
    val autoStartBreakTitle: String,
    val autoStartBreakSubtitle: String,
    val autoStartFocusTitle: String,
    val autoStartFocusSubtitle: String,
    val soundAndVibrationTitle: String,
    val soundAndVibrationSubtitle: String,
    val appearanceSectionTitle: String,
    val languageTitle: String,
    val themeSystem: String,
    val themeLight: String,
    val themeDark: String,
    val languageSystem: String,
    val languageEn: String,
    val languageZhHans: String,
    val languageZhHant: String,
    val minutesSuffix: String,
    val sessionsSuffix: String,
    val focusSummaryTitle: String,
    val statsTodayLabel: String,
    val statsStreakLabel: String,
    val statsDaysSuffix: String,
    val statsBestLabel: String,
    val statsWeeklyActivityTitle: String,
    val statsDailyBreakdownTitle: String,
    val statsTagsCardTitle: String,
    val sessionsTitle: String,
    val emptySessionsTitle: String,
    val emptySessionsSubtitle: String,
    val interruptionTitle: String,
    val interruptionSubtitle: String,
    val interruptionBackAction: String
)

/**
 * English set. It names none of the defaulted fields, so its build version title and all
 * update-check texts come from the constructor defaults. Its readySubtitle and pausedSubtitle are
 * the same uppercase strings that both Chinese sets use.
 */
val EnTempoStrings = TempoStrings(
    summaryMenu = "Summary",
    settings = "Settings",
    readySubtitle = "READY FOR NEXT SESSION",
    pausedSubtitle = "PAUSED",
    startAction = "START",
    settingsScreenTitle = "Settings",
    buildSectionTitle = "Developer Testing",
    fastForwardTitle = "Fast-Forward Mode (60x)",
    fastForwardSubtitle = "Time runs at 60x speed (1 second = 1 minute) to quickly verify session completion, extensions, and transitions.",
    timerSectionTitle = "Timer Durations",
    focusDurationTitle = "Focus duration",
    shortBreakTitle = "Short break",
    longBreakTitle = "Long break",
    sessionsBeforeLongBreakTitle = "Sessions before long break",
    dailyGoalTitle = "Daily goal",
    flowSectionTitle = "Cycle & Notifications",
    autoStartBreakTitle = "Auto-start breaks",
    autoStartBreakSubtitle = "Start break countdown automatically when focus finishes",
    autoStartFocusTitle = "Auto-start next focus",
    autoStartFocusSubtitle = "Start next focus session automatically when break ends",
    soundAndVibrationTitle = "Completion sound & vibration",
    soundAndVibrationSubtitle = "Play alert sound and vibration when a phase ends",
    appearanceSectionTitle = "Appearance",
    languageTitle = "Language",
    themeSystem = "System",
    themeLight = "Light",
    themeDark = "Dark",
    languageSystem = "System",
    languageEn = "EN",
    languageZhHans = "SC",
    languageZhHant = "TC",
    minutesSuffix = "min",
    sessionsSuffix = "sessions",
    focusSummaryTitle = "Focus summary",
    statsTodayLabel = "Today",
    statsStreakLabel = "Streak",
    statsDaysSuffix = "days",
    statsBestLabel = "Best",
    statsWeeklyActivityTitle = "Weekly focus activity",
    statsDailyBreakdownTitle = "Daily breakdown",
    statsTagsCardTitle = "Focus distribution by tag",
    sessionsTitle = "Recent sessions",
    emptySessionsTitle = "No focus sessions recorded yet",
    emptySessionsSubtitle = "Start your first session to see insights",
    interruptionTitle = "Focus session broken",
    interruptionSubtitle = "You switched away to another app while the screen was unlocked.",
    interruptionBackAction = "Return to start screen"
)
/**
 * Simplified Chinese set. It overrides every defaulted field except brandName, so no default
 * English text appears in it apart from the brand. summaryMenu and focusSummaryTitle hold the same
 * text here.
 */
val ZhHansTempoStrings = TempoStrings(
    summaryMenu = "数据统计",
    settings = "偏好设置",
    readySubtitle = "READY FOR NEXT SESSION",
    pausedSubtitle = "PAUSED",
    startAction = "开始专注",
    settingsScreenTitle = "设置",
    buildVersionTitle = "构建版本",
    buildSectionTitle = "开发者测试",
    fastForwardTitle = "快进模式 (60倍速)",
    fastForwardSubtitle = "时间以60倍速流逝（1秒对应1分钟），便于快速验证专注结束、加钟及状态结算。",
    autoCheckUpdatesTitle = "自动检查更新",
    autoCheckUpdatesSubtitle = "启动时检查并提示 OTA 更新包（仅限内测）",
    updateAvailableMessage = "发现新版本，点击开始更新",
    updateAction = "更新",
    newVersionLabel = "新版本",
    checkingForUpdates = "正在检查更新...",
    upToDate = "已是最新版本",
    downloadingUpdate = "正在下载...",
    installingUpdate = "正在安装...",
    timerSectionTitle = "计时时长",
    focusDurationTitle = "专注时长",
    shortBreakTitle = "短休息",
    longBreakTitle = "长休息",
    sessionsBeforeLongBreakTitle = "长休息前专注轮数",
    dailyGoalTitle = "每日目标",
    flowSectionTitle = "循环与通知",
    autoStartBreakTitle = "自动开始休息",
    autoStartBreakSubtitle = "专注倒计时结束后立即自动开启休息倒计时",
    autoStartFocusTitle = "自动开始下一次专注",
    autoStartFocusSubtitle = "休息结束后自动开启下一个专注时段",
    soundAndVibrationTitle = "完成提示音效与振动",
    soundAndVibrationSubtitle = "在专注或休息阶段结束时发出提示音与触觉反馈",
    appearanceSectionTitle = "外观风格",
    languageTitle = "界面语言",
    themeSystem = "跟随系统",
    themeLight = "浅色",
    themeDark = "深色",
    languageSystem = "系统",
    languageEn = "英文",
    languageZhHans = "简中",
    languageZhHant = "繁中",
    minutesSuffix = "分钟",
    sessionsSuffix = "轮",
    focusSummaryTitle = "数据统计",
    statsTodayLabel = "今日",
    statsStreakLabel = "连续专注",
    statsDaysSuffix = "天",
    statsBestLabel = "最佳",
    statsWeeklyActivityTitle = "本周专注趋势",
    statsDailyBreakdownTitle = "每日明细",
    statsTagsCardTitle = "按标签分布",
    sessionsTitle = "最近记录",
    emptySessionsTitle = "暂无专注记录",
    emptySessionsSubtitle = "开启你的第一次专注，洞察效率节奏",
    interruptionTitle = "专注已被中断",
    interruptionSubtitle = "在屏幕未锁定状态下切换到了其他应用。",
    interruptionBackAction = "返回待机桌面"
)

/**
 * Traditional Chinese set. It gives the same fields as the Simplified set, so it too leaves only
 * brandName at its default.
 */
val ZhHantTempoStrings = TempoStrings(
    summaryMenu = "數據統計",
    settings = "偏好設定",
    readySubtitle = "READY FOR NEXT SESSION",
    pausedSubtitle = "PAUSED",
    startAction = "開始專注",
    settingsScreenTitle = "設定",
    buildVersionTitle = "構建版本",
    buildSectionTitle = "開發者測試",
    fastForwardTitle = "快進模式 (60倍速)",
    fastForwardSubtitle = "時間以60倍速流逝（1秒對應1分鐘），便於快速驗證專注結束、加鐘及狀態結算。",
    autoCheckUpdatesTitle = "自動檢查更新",
    autoCheckUpdatesSubtitle = "啟動時檢查並提示 OTA 更新包（僅限內測）",
    updateAvailableMessage = "發現新版本，點擊開始更新",
    updateAction = "更新",
    newVersionLabel = "新版本",
    checkingForUpdates = "正在檢查更新...",
    upToDate = "已是最新版本",
    downloadingUpdate = "正在下載...",
    installingUpdate = "正在安裝...",
    timerSectionTitle = "計時時長",
    focusDurationTitle = "專注時長",
    shortBreakTitle = "短休息",
    longBreakTitle = "長休息",
    sessionsBeforeLongBreakTitle = "長休息前專注輪數",
    dailyGoalTitle = "每日目標",
    flowSectionTitle = "循環與通知",
    autoStartBreakTitle = "自動開始休息",
    autoStartBreakSubtitle = "專注倒計時結束後立即自動開啟休息倒計時",
    autoStartFocusTitle = "自動開始下一次專注",
    autoStartFocusSubtitle = "休息結束後自動開啟下一個專注時段",
    soundAndVibrationTitle = "完成提示音效與震動",
    soundAndVibrationSubtitle = "在專注或休息階段結束時發出提示音與觸覺反饋",
    appearanceSectionTitle = "外觀風格",
    languageTitle = "介面語言",
    themeSystem = "跟隨系統",
    themeLight = "淺色",
    themeDark = "深色",
    languageSystem = "系統",
    languageEn = "英文",
    languageZhHans = "簡中",
    languageZhHant = "繁中",
    minutesSuffix = "分鐘",
    sessionsSuffix = "輪",
    focusSummaryTitle = "數據統計",
    statsTodayLabel = "今日",
    statsStreakLabel = "連續專注",
    statsDaysSuffix = "天",
    statsBestLabel = "最佳",
    statsWeeklyActivityTitle = "本週專注趨勢",
    statsDailyBreakdownTitle = "每日明細",
    statsTagsCardTitle = "按標籤分佈",
    sessionsTitle = "最近記錄",
    emptySessionsTitle = "暫無專注記錄",
    emptySessionsSubtitle = "開啟你的第一次專注，洞察效率節奏",
    interruptionTitle = "專注已被中斷",
    interruptionSubtitle = "在螢幕未鎖定狀態下切換到了其他應用。",
    interruptionBackAction = "返回待機桌面"
)

/**
 * A second name for the Simplified set, not a copy: both refer to the same instance, the one
 * resolveStrings returns for ZH_HANS.
 */
val ZhTempoStrings = ZhHansTempoStrings

/**
 * Composition local whose default is the English set, so reading LocalTempoStrings.current outside
 * any provider shows English. Being static, a change of the provided set recomposes everything
 * under the provider rather than only the readers.
 */
val LocalTempoStrings = staticCompositionLocalOf { EnTempoStrings }

/**
 * An explicit EN, ZH_HANS or ZH_HANT preference returns its set and ignores systemLangCode; only
 * SYSTEM looks at the code. The when has no else branch, so a new LanguagePreference value stops
 * this from compiling until it gets a branch. Under SYSTEM, "zh-Hant-TW" gives the Traditional
 * set, "zh-CN" the Simplified set and "en-US" the English set.
 */
fun resolveStrings(preference: LanguagePreference, systemLangCode: String): TempoStrings {
    return when (preference) {
        LanguagePreference.EN -> EnTempoStrings
        LanguagePreference.ZH_HANS -> ZhHansTempoStrings
        LanguagePreference.ZH_HANT -> ZhHantTempoStrings
        LanguagePreference.SYSTEM -> {
            // Lowercasing lets codes such as "zh-Hant", "ZH-TW" or "zh_HK" match the lowercase
            // tests below, whatever their case.
            val sysCode = systemLangCode.lowercase()
            // Within Chinese, these checks run before the plain "zh" test so that traditional codes
            // are not taken as simplified; another language with a "tw", "hk" or "mo" region stays
            // English.
            if (sysCode.startsWith("zh") && (sysCode.contains("hant") || sysCode.contains("tw") || sysCode.contains("hk") || sysCode.contains("mo"))) {
                // The markers are searched anywhere in the code, so "zh_TW" becomes "zh_tw" and
                // matches on "tw", and "zh-Hant-HK" matches on "hant".
                ZhHantTempoStrings
            } else if (sysCode.startsWith("zh")) {
                // Other Chinese codes, such as "zh", "zh-CN" or "zh-Hans-SG", get the Simplified
                // set.
                ZhHansTempoStrings
            } else {
                // Every code not starting with "zh", for example "en-US", "ja" or "fr-FR", gets
                // the English set.
                EnTempoStrings
            }
        }
    }
}
