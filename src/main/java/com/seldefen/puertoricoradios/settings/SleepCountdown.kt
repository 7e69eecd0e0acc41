/*
 * Updates the settings screen's sleep-timer text once per second with the formatted remaining
 * time, and when time runs out it hides the countdown and restores the set-timer label.
 */
package com.seldefen.puertoricoradios.settings

import android.os.CountDownTimer
import android.view.View
import binding.SettingsFragmentBinding
import com.seldefen.puertoricoradios.R
import core.TextSanitizer

class SleepCountdown(
    private val binding: SettingsFragmentBinding,
    private val fragment: SettingsFragment,
    timer: Long
) : CountDownTimer(timer, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        binding.tvSleepTimerCountdown.text = TextSanitizer.getInstance().formatTime(millisUntilFinished)
    }

    override fun onFinish() {
        binding.tvSleepTimerAction.text = fragment.getString(R.string.setTimer)
        binding.tvSleepTimerCountdown.visibility = View.GONE
    }

}
