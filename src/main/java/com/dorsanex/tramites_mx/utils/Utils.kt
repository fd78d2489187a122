/*
 * Copies a given string to the system clipboard as plain text, labeled with
 * Constants.CURP_CLIPBOARD, replacing whatever clip was there before.
 */
package com.dorsanex.tramites_mx.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.dorsanex.tramites_mx.Constants

class Utils {

    companion object {
        fun copyCurpToClipboard(ctx: Context, curp : String) {
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(Constants.CURP_CLIPBOARD, curp)
            clipboard.setPrimaryClip(clip)
        }
    }
}
