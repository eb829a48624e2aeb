package com.callerix.gravitywell.feature.settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
@Composable fun SettingsRoute(onBack: () -> Unit = {}) { Text("设置（占位）") }
