/*
 * Wraps a network code string, and the companion supplies predefined instances. DTDAnalytics
 * passes only name for connect and post events, so any code can be sent by constructing a new
 * instance.
 */
package com.eltenix.analytics.external.analytics

class DTDSocialNetwork(val name: String) {

    companion object {
        val facebook = DTDSocialNetwork("fb")
        val vkontakte = DTDSocialNetwork("vk")
        val twitter = DTDSocialNetwork("tw")
        val googleplus = DTDSocialNetwork("gp")
        val whatsapp = DTDSocialNetwork("wp")
        val viber = DTDSocialNetwork("vb")
        val evernote = DTDSocialNetwork("en")
        val googlemail = DTDSocialNetwork("gm")
        val linkedin = DTDSocialNetwork("in")
        val pinterest = DTDSocialNetwork("pi")
        val reddit = DTDSocialNetwork("rt")
        val renren = DTDSocialNetwork("rr")
        val tumblr = DTDSocialNetwork("tb")
        val qzone = DTDSocialNetwork("qq")
    }

    /**
     * For example, facebook prints as Name:fb.
     */
    override fun toString() = "Name:$name"
}
