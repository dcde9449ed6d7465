/*
 * Results of getInputState: no alert, digital switch-on, above upper, below lower.
 */
package com.qualelor.ipenergizercontroller

enum class InputState {
    None,
    Digital,
    Upper,
    Lower
}
