package dev.mimetix.tempo

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * IDE preview entry that draws App with no arguments.
 */
@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
