package com.callerix.gravitywell.feature.committee
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
@Composable fun CommitteeRoute(onBack: () -> Unit, onOpenExploration: () -> Unit) { Text("委员会（占位）") }
