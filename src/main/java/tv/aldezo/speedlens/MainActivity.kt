package tv.aldezo.speedlens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import tv.aldezo.speedlens.data.SqliteMeasurementRepository
import tv.aldezo.speedlens.ui.SpeedLensApp
import tv.aldezo.speedlens.ui.theme.SpeedLensTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One repository serves every screen, so what one tab saves the History tab lists.
        val repository = SqliteMeasurementRepository(this)
        setContent {
            SpeedLensTheme {
                SpeedLensApp(repository)
            }
        }
    }
}
