/*
 * Renders a one-question-at-a-time onboarding flow driven by OnboardingViewModel. OnboardingRoute
 * gets the view model through its factory, collects its uiState with lifecycle awareness, and
 * hands that state plus method references to the stateless OnboardingScreen. From the state,
 * OnboardingScreen picks exactly one body: a spinner while busy, nothing until ready, a completion
 * card once finished, or else the current question. Answer edits, next and skip go back to the
 * view model, while onDone comes from the caller and is only wired to the completion card's
 * button.
 */
package com.callerix.gravitywell.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.callerix.gravitywell.core.onboarding.OnboardingQuestion
import com.callerix.gravitywell.core.ui.component.AppCard
import com.callerix.gravitywell.core.ui.component.AppHeader
import com.callerix.gravitywell.core.ui.component.AppTextField
import com.callerix.gravitywell.core.ui.component.EmptyBlock
import com.callerix.gravitywell.core.ui.component.FieldLabel
import com.callerix.gravitywell.core.ui.component.NoticeCard
import com.callerix.gravitywell.core.ui.component.NoticeTone
import com.callerix.gravitywell.core.ui.component.PrimaryButton
import com.callerix.gravitywell.core.ui.theme.WellPalette
import com.callerix.gravitywell.core.ui.theme.WellTypography

@Composable
fun OnboardingRoute(
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so the same object
    // survives recomposition and configuration changes; the factory supplies its construction.
    val viewModel: OnboardingViewModel = viewModel(factory = OnboardingViewModel.Factory)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembering the method references keyed on viewModel keeps the callbacks identity-stable
    // across recompositions, so each state update doesn't pass new lambda instances to the
    // children.
    val onAnswer = remember(viewModel) { viewModel::editAnswer }
    val onNext = remember(viewModel) { viewModel::next }
    val onSkip = remember(viewModel) { viewModel::skip }
    OnboardingScreen(
        state = state,
        onAnswer = onAnswer,
        onNext = onNext,
        onSkip = onSkip,
        onDone = onDone,
        modifier = modifier,
    )
}

@Composable
fun OnboardingScreen(
    state: OnboardingUiState,
    onAnswer: (String) -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scroll modifier comes after fillMaxSize and background, so the page fills the screen
    // while long question text and the multi-line field can scroll inside it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WellPalette.pageBackground)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppHeader(title = "引力井", subtitle = "先花三分钟，把你自己的情况记下来", eyebrow = "初始化")
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The error notice is shown above whichever card the branch below chooses, including
            // the busy spinner.
            state.error?.let {
                NoticeCard(text = it, tone = NoticeTone.DANGER)
            }
            when {
                // Branch order matters: busy is checked first, so a finished or not-ready state
                // still shows only the spinner while busy, and ready is checked before finished,
                // so finished has no visible effect until ready is true.
                state.busy -> BusyCard()
                !state.ready -> Unit // 尚未就绪时不显示内容
                state.finished -> DoneCard(onDone = onDone)
                else -> QuestionCard(state = state, onAnswer = onAnswer, onNext = onNext, onSkip = onSkip)
            }
        }
    }
}

@Composable
private fun BusyCard() {
    AppCard {
        Row(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = WellPalette.gold,
            )
            Spacer(Modifier.width(10.dp))
            Text(text = "引力井正在初始化…", color = WellPalette.cardSubText, style = WellTypography.committeeText)
        }
    }
}

@Composable
private fun QuestionCard(
    state: OnboardingUiState,
    onAnswer: (String) -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    // With no current question the card renders nothing, so a ready, unfinished state without a
    // question leaves only the header and any error on the page.
    val question = state.question ?: return
    AppCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FieldLabel("个人信息")
            Text(text = state.progress, color = WellPalette.gold, style = WellTypography.milestoneTag)
        }
        Text(
            text = question.title,
            modifier = Modifier.padding(top = 10.dp),
            color = WellPalette.textPrimary,
            style = WellTypography.phaseName,
        )
        Text(
            text = question.prompt,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            color = WellPalette.cardSubText,
            style = WellTypography.committeeText,
        )
        // The keyboard's Done action calls onNext, the same callback as the primary button, so
        // submitting from the keyboard and tapping the button take one path.
        AppTextField(
            value = state.answer,
            onValueChange = onAnswer,
            placeholder = "你的回答",
            enabled = !state.busy,
            minLines = 3,
            maxLines = 8,
            imeAction = ImeAction.Done,
            onImeAction = onNext,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onSkip, enabled = !state.busy) { Text("跳过") }
            Spacer(Modifier.width(10.dp))
            // The label compares step with the last index of OnboardingQuestion.ALL; with five
            // questions, step 4 shows 完成 and steps 0 to 3 show 下一题, but both labels trigger the
            // same onNext.
            PrimaryButton(
                label = if (state.step == OnboardingQuestion.ALL.lastIndex) "完成" else "下一题",
                onClick = onNext,
                enabled = !state.busy,
            )
        }
    }
}

@Composable
private fun DoneCard(onDone: () -> Unit) {
    AppCard {
        // EmptyBlock's trailing content holds the action button, and onDone is the only exit from
        // this screen that the code shown here offers.
        EmptyBlock(
            title = "已录入，引力井初始化完成",
            body = "接下来从勘探开始：多轮追问之后，会立下三条铁律。",
        ) {
            PrimaryButton(label = "进入引力井", onClick = onDone)
        }
    }
}
