package com.qualelor.ipenergizercontroller

/**
 * Enum for the various Layout Managers.
 */
enum class LayoutManagerType {
    GRID_LAYOUT_MANAGER,
    LINEAR_LAYOUT_MANAGER
}
