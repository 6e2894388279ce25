/*
 * Holds one snapshot of the notification, battery, exact-alarm, background-service and WorkManager
 * checks, and turns it into a yes/no problem flag and a bulleted summary. Both methods test the
 * same fields with the same conditions, so a check changed in one must be changed in the other.
 */
package com.jalvalix.chat.utils

/**
 * With every default, the five boolean checks all count as problems, but the default status text
 * contains neither marker, so a fresh instance reports five problems.
 */
data class DiagnosticsResult(
    var hasNotificationPermission: Boolean = false,
    var areNotificationsEnabled: Boolean = false,
    var isBatteryOptimized: Boolean = true,
    var canScheduleExactAlarms: Boolean = false,
    var workManagerStatus: String = "Nezkontrolováno",
    var backgroundServiceRunning: Boolean = false
) {
    
    fun hasProblems(): Boolean {
        // The status is matched by substring, so any text that contains "Selhalo" or "Zrušeno"
        // anywhere counts. isBatteryOptimized is the only flag where true means a problem.
        return !hasNotificationPermission || 
               !areNotificationsEnabled || 
               isBatteryOptimized ||
               !canScheduleExactAlarms ||
               !backgroundServiceRunning ||
               workManagerStatus.contains("Selhalo") ||
               workManagerStatus.contains("Zrušeno")
    }
    
    fun getProblemsText(): String {
        val problems = mutableListOf<String>()
        
        if (!hasNotificationPermission) {
            problems.add("Chybí oprávnění pro notifikace")
        }
        if (!areNotificationsEnabled) {
            problems.add("Notifikace jsou vypnuté")
        }
        if (isBatteryOptimized) {
            problems.add("Aplikace je optimalizována baterií")
        }
        if (!canScheduleExactAlarms) {
            problems.add("Nelze naplánovat přesné alarmy")
        }
        if (!backgroundServiceRunning) {
            problems.add("Background služba neběží")
        }
        if (workManagerStatus.contains("Selhalo")) {
            problems.add("WorkManager selhal")
        }
        if (workManagerStatus.contains("Zrušeno")) {
            problems.add("WorkManager zrušen")
        }
        
        // Example: battery optimization plus a status containing "Selhalo" gives a header line and
        // two bullet lines. An empty list gives the single success text instead.
        return if (problems.isEmpty()) {
            "Vše funguje správně!"
        } else {
            "Problémy:\n• ${problems.joinToString("\n• ")}"
        }
    }
}
