/*
 * Launches result intents through the fragment's startActivityForResult. The fragment's results
 * must be passed to onResult.
 */
package com.ixvaza.cps.utils.resulthandler

import android.content.Intent
import androidx.fragment.app.Fragment

class FragmentResultAuthority(
    val fragment: Fragment,
    startingCode: Int,
) : ContextResultAuthority(startingCode) {
    override fun launchIntent(intent: Intent, code: Int) {
        fragment.startActivityForResult(intent, code)
    }
}
