package dev.mimetix.tempo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import dev.mimetix.tempo.data.local.AndroidAppContextHolder

/**
 * The launcher activity: platform code reads the application context from the holder, so it is set
 * before App() builds the view model.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidAppContextHolder.applicationContext = applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { App() }
    }
}

/**
 * IDE preview entry that draws App with no arguments.
 */
@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
