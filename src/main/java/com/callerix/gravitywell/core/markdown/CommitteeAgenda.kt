/*
 * Holds a fixed agenda of four committee topics, each with three questions tagged by slot 0, 1 or
 * 2, and looks topics and questions up by their tags rather than by list position.
 */
package com.callerix.gravitywell.core.markdown

object CommitteeAgenda {
    /**
     * Topic indexes run 1 to 4; topic 2 lists its questions in slot order 1, 0, 2, so list
     * position is not the slot.
     */
    val topics: List<CommitteeTopic> = listOf(
        CommitteeTopic(
            index = 1,
            title = "上季度核心成就与航向评估",
            subHeader = "回顾上季度的关键行动和成果。我们在建造什么？在正确航向上吗？",
            questions = listOf(
                TopicQuestion(0, "这是否足够伟大？我们在做正确的事吗？"),
                TopicQuestion(1, "哪些成功其实是运气？哪些失败是必然？这里面有多少是幸存者偏差？"),
                TopicQuestion(2, "这段时间你过得怎么样？这些选择和行动让你更接近自己想要的吗？"),
            )
        ),
        CommitteeTopic(
            index = 2,
            title = "错误模式与认知盲区复盘",
            subHeader = "审视上季度反复出现的错误模式、回避的问题、认知盲区。",
            questions = listOf(
                TopicQuestion(1, "这季度反复出现的错误模式是什么？哪些认知偏误在驱动这些错误？"),
                TopicQuestion(0, "我们在回避哪个最难回答的问题？有什么东西我们假装没看见？"),
                TopicQuestion(2, "你对自己诚实吗？有没有在用忙碌逃避什么？"),
            )
        ),
        CommitteeTopic(
            index = 3,
            title = "系统规则修订",
            subHeader = "基于前两个议题的发现，修订系统的运行规则。各自提案，然后投票。废除哪条旧规则？增加哪条新规则？",
            questions = listOf(
                TopicQuestion(0, "该废除哪条旧规则？该增加哪条新规则？它必须能改变一个具体的动作。"),
                TopicQuestion(1, "这条新规则有没有可证伪的失败条件？什么情况下我们就该把它废掉？"),
                TopicQuestion(2, "这条规则如果执行，会不会让你更不像自己？"),
            )
        ),
        CommitteeTopic(
            index = 4,
            title = "下季度核心杠杆目标",
            subHeader = "确定下季度最重要的一个行动杠杆。只要一个。",
            questions = listOf(
                TopicQuestion(0, "如果只能做一件事，应该是哪件？"),
                TopicQuestion(1, "最弱的环节修复后，产生最大杠杆效应的那个点在哪？"),
                TopicQuestion(2, "你愿意为这个目标放弃什么？如果这个目标伤害了你，我们还该选它吗？"),
            )
        ),
    )

    /**
     * Matches the topic's index field, so of(1) is the first topic; any index outside 1..4 throws
     * NoSuchElementException.
     */
    fun of(index: Int): CommitteeTopic = topics.first { it.index == index }

    /**
     * Matches the slot field, not position: for topic 2, slot 0 returns the second listed
     * question; a missing slot throws NoSuchElementException.
     */
    fun questionFor(topic: CommitteeTopic, slot: Int): String =
        topic.questions.first { it.slot == slot }.question
}
