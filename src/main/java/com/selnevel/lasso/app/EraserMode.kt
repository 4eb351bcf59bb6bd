/*
 * Declares five named eraser mode constants with no data or behavior.
 */
package com.selnevel.lasso.app

enum class EraserMode {
    EXTRACT,
    AUTO,
    MANUAL,
    REPAIR,
    ZOOM
}
