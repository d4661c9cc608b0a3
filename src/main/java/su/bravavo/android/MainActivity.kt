package su.bravavo.android

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
