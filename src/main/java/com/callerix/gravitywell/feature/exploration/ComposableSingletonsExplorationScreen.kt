@file:Suppress(
    "ktlint:standard:backing-property-naming",
)

package com.callerix.gravitywell.feature.exploration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.callerix.gravitywell.core.ui.component.EmptyBlock

// Shared composable lambdas for the exploration screen, created once and reused.
@Suppress(
    "ktlint:standard:indent",
    "ktlint:standard:no-blank-line-before-rbrace",
    "UNCHECKED_CAST",
)
/**
 * Each lambda captures nothing, so one instance per key is built when this object loads and handed
 * out by the getters, not rebuilt on every composition.
 */
internal object ComposableSingletonsExplorationScreenKt {
    /**
     * Each key must stay unique within this object. False marks the lambda untracked, which fits
     * because it reads no changing state. The cast exposes the runtime shape: scope receiver,
     * Composer, and an Int of change flags.
     */
    private var `lambda$1537982326`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1537982326,
            false,
            @Composable { it: RowScope ->
                Text("回首页")
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$-1580461043`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1580461043,
            false,
            @Composable { it: RowScope ->
                Text("重新勘探")
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$1631951924`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1631951924,
            false,
            @Composable { it: RowScope ->
                Text("重试")
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$-1944204689`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1944204689,
            false,
            @Composable { it: RowScope ->
                Text("知道了")
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$-2004494159`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2004494159,
            false,
            @Composable { it: RowScope ->
                Text("进入提炼")
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$-817157002`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -817157002,
            false,
            @Composable { it: RowScope ->
                Text("停下")
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The ColumnScope receiver means this can only fill a Column-scoped slot. EmptyBlock gets two
     * fixed strings.
     */
    private var `lambda$-2035616652`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2035616652,
            false,
            @Composable { it: ColumnScope ->
                EmptyBlock(
                    "从一件具体的事开始",
                    "第一句马上就到。回答时尽量具体：说一次真实发生的事，比说一个结论有用得多。",
                )
            },
        ) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The LazyItemScope receiver limits this to a lazy list item slot.
     */
    private var `lambda$-401880141`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -401880141,
            false,
            @Composable { it: LazyItemScope ->
                EmptyHint()
            },
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * A getter for a negative key uses an underscore in place of the minus sign.
     */
    public fun `getLambda$1537982326$app_debug`(): Function3<RowScope, Composer, Int, Unit> =
        `lambda$1537982326`

    public fun `getLambda$_1580461043$app_debug`(): Function3<RowScope, Composer, Int, Unit> =
        `lambda$-1580461043`

    public fun `getLambda$1631951924$app_debug`(): Function3<RowScope, Composer, Int, Unit> =
        `lambda$1631951924`

    public fun `getLambda$_1944204689$app_debug`(): Function3<RowScope, Composer, Int, Unit> =
        `lambda$-1944204689`

    public fun `getLambda$_2004494159$app_debug`(): Function3<RowScope, Composer, Int, Unit> =
        `lambda$-2004494159`

    public fun `getLambda$_817157002$app_debug`(): Function3<RowScope, Composer, Int, Unit> =
        `lambda$-817157002`

    public fun `getLambda$_2035616652$app_debug`(): Function3<ColumnScope, Composer, Int, Unit> =
        `lambda$-2035616652`

    public fun `getLambda$_401880141$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> =
        `lambda$-401880141`
}
