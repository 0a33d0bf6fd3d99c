package com.example.ui.screens

// Default content type for list items: every item shares the same (null) type.
internal object GarduListNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all rows one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
