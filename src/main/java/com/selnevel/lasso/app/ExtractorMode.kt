/*
 * Declares three named extractor mode constants, carrying no data or behavior.
 */
package com.selnevel.lasso.app

enum class ExtractorMode() {
    KEEP, REMOVE, UN_SELECT
}
