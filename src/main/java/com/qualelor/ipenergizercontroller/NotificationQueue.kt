/*
 * Collects pending alarm and state-change notifications in a set and forwards start, stop and
 * status calls to a timer it was given. Equal notifications collapse into one entry, so adding the
 * same alarm twice keeps a single copy.
 */
package com.qualelor.ipenergizercontroller

import com.qualelor.ipenergizercontroller.timer.Timer

class NotificationQueue(private val timer: Timer) {

  enum class NotificationType {
    LOW_VOLTAGE_ALARM,
    ARMED_STATE_CHANGED,
    OVER_CURRENT_REAL_ALARM,
    OVER_CURRENT_AMPS_ALARM,
    RELAY_STUCK_ALARM,
    INPUT1_ALARM,
    INPUT2_ALARM,
    INPUT3_ALARM,
    INPUT4_ALARM,
  }

  class Notification2(
    val type: NotificationType,
    val data: Int? = null
  ) {
    /**
     * Two notifications are equal when both type and data match, so INPUT1_ALARM with data 3
     * differs from INPUT1_ALARM with no data.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Notification2) return false

      return type == other.type &&
              data == other.data
    }

    override fun hashCode(): Int {
      // Must stay consistent with equals, since HashSet relies on both to drop duplicates.
      return 31 * type.hashCode() + (data?.hashCode() ?: 0)
    }

    override fun toString(): String {
      return "Notification(type=$type, data=$data)"
    }
  }

  var notifications: HashSet<Notification2> = HashSet()
    private set

  fun addNotification(note: Notification2) {
    notifications.add(note)
  }

  fun clearNotifications() {
    // Replaces the set instead of emptying it, so a reference taken earlier from notifications
    // keeps its old contents.
    notifications = HashSet()
  }

  fun isTimerRunning(): Boolean {
    return timer.isRunning()
  }

  fun removeNotification(note: Notification2) {
    notifications.remove(note)
  }

  fun startTimer() {
    timer.start()
  }

  fun stopTimer() {
    timer.stop()
  }

}
