package com.eltenix.analytics.internal.helpfultools

//<<private
internal data class Version(
    val version: String
)
//>>private
