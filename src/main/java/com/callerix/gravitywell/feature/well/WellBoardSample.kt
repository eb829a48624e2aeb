package com.callerix.gravitywell.feature.well

import com.callerix.gravitywell.core.domain.well.FocusTagKind
import com.callerix.gravitywell.core.domain.well.MilestoneStatus
import com.callerix.gravitywell.core.domain.well.TimelineStatus

/**
 * UI 样本数据。
 */
fun sampleWellBoard(): WellBoardUiState = wellBoardUiState(
    "毕设攻坚期",
    "2026-07-12 委员会 · 2026-07-23 雷达分析",
    BackgroundUi(
        source = "2026-Q3 委员会决议",
        decision = "AI客服毕设作为唯一核心杠杆目标，9月前搞定",
        lever = "六目标支点：①学业②Nuxt.js技术栈③AI积累④工作痛点⑤退化飞轮阻断⑥简历→找工作出口",
        quote = "乔布斯：'毕设是战略性聚焦——一个支点撬动六个目标。'",
    ),
    8.0,
    3.0,
    5.0,
    "2026-09-01",
    "精力：阶段一→正常恢复中（外部约束 7/10 · 内部调节 7/10）",
    listOf(
        TimelineUi(
            date = "2026-05-10",
            event = "系统启动 · 勘探确立三条铁律（通透认知/主动判断/效能共情）",
            status = TimelineStatus.DONE,
        ),
        TimelineUi(
            date = "2026-07-12",
            event = "Q3委员会 · 指定AI客服毕设为唯一核心战场，赛后握手确认9月前交付",
            status = TimelineStatus.DONE,
        ),
        TimelineUi(
            date = "2026-07-23",
            event = "读屏半智能工具完成 · 从退化飞轮阶段二回到阶段一，重新获得学习能力",
            status = TimelineStatus.DONE,
        ),
        TimelineUi(
            date = "2026-07-31",
            event = "当前位置 · 毕设核心功能开发进行中，距硬截止约4.5周",
            status = TimelineStatus.CURRENT,
        ),
    ),
    listOf(
        MilestoneUi(
            name = "需求与架构",
            status = MilestoneStatus.DONE,
            period = "7月中旬",
            standard = "需求定义 + 技术选型 + 架构设计",
            tasks = listOf("AI客服需求梳理", "Nuxt.js + AI方案选型", "系统架构设计"),
        ),
        MilestoneUi(
            name = "核心功能",
            status = MilestoneStatus.ACTIVE,
            period = "7月底 - 8月中",
            standard = "核心功能可演示（对阿木）",
            tasks = listOf("对话界面搭建", "AI响应引擎", "知识库接入", "半智能回复集成"),
        ),
        MilestoneUi(
            name = "集成测试",
            status = MilestoneStatus.PENDING,
            period = "8月中 - 8月底",
            standard = "端到端跑通 + 测试用例",
            tasks = listOf("前后端联调", "测试与修复"),
        ),
        MilestoneUi(
            name = "交付发布",
            status = MilestoneStatus.PENDING,
            period = "8月底 - 9/1",
            standard = "答辩可讲 + 文档可交 + 验证者能看",
            tasks = listOf("文档编写", "答辩准备", "交付给验证者"),
        ),
    ),
    listOf(
        FocusUi(
            text = "毕设核心功能开发",
            desc = "唯一战场。M2切成3个可交付块，用读屏工具省下的脑力集中攻坚",
            tag = "委员会",
            tagKind = FocusTagKind.COMMITTEE,
        ),
        FocusUi(
            text = "每5天同步验证者",
            desc = "每个可交付块完成后给阿木一句话，制造中间检查点，打破静默",
            tag = "铁律2",
            tagKind = FocusTagKind.RULE,
        ),
    ),
    listOf(
        "NovelScope（毕设后重启）",
        "AI 写小说管线（搁置）",
        "引力井功能迭代（毕设后）",
        "AI 开发者导航系统（灵感冰箱）",
        "英语备考（8月中旬才启动）",
    ),
    listOf(
        RiskUi("'能用'幻觉", "功能跑通 ≠ 交付。三个项目停在'能用'的前科", "以'答辩可讲/文档可交/验证者能看'为完成标准"),
        RiskUi("验证者静默", "上次通知阿木的时间未知，交付物验证规则可能再次被跳过", "M2切3块 + 每5天发一句话，制造中间检查点"),
        RiskUi("执行力折扣", "4.5周是理论值，月休3天+工作打断，实际可能仅40%", "设8/20功能冻结日，留10天缓冲给文档和答辩"),
        RiskUi("兴趣学习扩散", "系统学/心理学可能抢占本应流向毕设的脑力", "闸门规则：本周毕设有产出，才允许兴趣学习"),
    ),
    listOf(
        RuleUi("哨兵信号", "每5天", "待执行"),
        RuleUi("交付物验证通知", "每次里程碑完成", "待执行"),
        RuleUi("电池日", "每两周", "周期"),
        RuleUi("兴趣学习闸门", "每周检查", "待执行"),
    ),
    "你不是在'学Nuxt.js'，你是在'用Nuxt.js做毕设'——主谓要颠倒。\n" +
        "'推到能用'不是完成——毕设要交付（答辩可讲/文档可交/验证者能看）。\n" +
        "兴趣学习闸门：本周毕设有产出吗？没有，你缺的不是知识，是交付。",
    CommitteeUi(
        jobs = "聚焦：毕设核心功能是唯一战场。砍掉：英语备考（8月中旬前不存在）、堆积的义务。给毕设一句话定义。",
        munger = "最弱环节：验证者仍在静默；'能用'幻觉（三次前科）；4.5周实际执行力可能仅40%。预防：8/20功能冻结留缓冲，M2切块同步，兴趣学习设闸门。",
    ),
    "2026-07-31 · 用户触发'当前待办'",
)
