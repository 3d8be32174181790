package com.eltenix.analytics.external.analytics

/**
 * Social networks
 */
class DTDSocialNetwork(val name: String) {

    override fun toString() = "Name:$name"

    /**
     * Each preset is one shared instance, and equals is not overridden, so DTDSocialNetwork("fb")
     * is not equal to facebook.
     */
    companion object {
        /**
         * Facebook network
         */
        val facebook = DTDSocialNetwork("fb")

        /**
         * VK network
         */
        val vkontakte = DTDSocialNetwork("vk")

        /**
         * Twitter network
         */
        val twitter = DTDSocialNetwork("tw")

        /**
         * Google Plus network
         */
        val googleplus = DTDSocialNetwork("gp")

        /**
         * WhatsApp network
         */
        val whatsapp = DTDSocialNetwork("wp")

        /**
         * Viber network
         */
        val viber = DTDSocialNetwork("vb")

        /**
         * Evernote network
         */
        val evernote = DTDSocialNetwork("en")

        /**
         * Googlemail network
         */
        val googlemail = DTDSocialNetwork("gm")

        /**
         * Linkedin network
         */
        val linkedin = DTDSocialNetwork("in")

        /**
         * Pinterest network
         */
        val pinterest = DTDSocialNetwork("pi")

        /**
         * Reddit network
         */
        val reddit = DTDSocialNetwork("rt")

        /**
         * Renren network
         */
        val renren = DTDSocialNetwork("rr")

        /**
         * Tumblr network
         */
        val tumblr = DTDSocialNetwork("tb")

        /**
         * Qzone network
         */
        val qzone = DTDSocialNetwork("qq")
    }
}
