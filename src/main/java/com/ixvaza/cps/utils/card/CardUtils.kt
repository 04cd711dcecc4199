/*
 * Provides the card service-code digit values that mark chip cards, PIN requirement and online
 * authorization, with each call returning a new mutable list.
 */
package com.ixvaza.cps.utils.card

class CardUtils {

    companion object CARD {
        object ServiceCode {
            fun getEMVServiceCodes(): ArrayList<Char> = arrayListOf('2', '6')
            fun getPINServiceCodes(): ArrayList<Char> = arrayListOf('0', '3', '5', '6', '7')
            fun getOnlineAuthorizationServiceCodes(): ArrayList<Char> = arrayListOf('2', '4')
        }
    }
}
