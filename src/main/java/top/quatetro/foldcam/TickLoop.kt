package top.quatetro.foldcam

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Calls tick() every 66 ms while the scope is active.
suspend fun CoroutineScope.runTickLoop(activity: MainActivity) {
    // 66 ms gives about 15 ticks a second; the first tick waits one delay.
    while (isActive) { delay(66); activity.tick() }
}
