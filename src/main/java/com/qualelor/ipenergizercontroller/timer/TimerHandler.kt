package com.qualelor.ipenergizercontroller.timer

import android.os.Handler
import android.os.Looper

// Runs the timer callbacks on the given looper, or on the main looper when none is given.
class TimerHandler(looper: Looper?) : Handler(looper ?: Looper.getMainLooper())
