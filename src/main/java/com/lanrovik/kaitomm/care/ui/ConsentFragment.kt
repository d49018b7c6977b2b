/*
 * Shows a consent screen whose underlined terms and policy links each open a cancelable alert
 * dialog holding a WebView. onCreateView inflates the layout and wires both links. showWebView
 * picks a header layout and a page address from its flag, then loads that page in a new WebView on
 * every tap.
 */
package com.lanrovik.kaitomm.care.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.lanrovik.kaitomm.care.R

class ConsentFragment : Fragment() {

    private var mView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.fragment_consent, container, false)
        initInstance(mView!!)
        return mView!!
    }

    private fun initInstance(mView: View) {
        //term
        val term1 = mView.findViewById<TextView>(R.id.term1)
        // Underlining through the paint flags marks the text as a link without changing its
        // content.
        term1.paint.isUnderlineText = true

        //policy1
        val policy1 = mView.findViewById<TextView>(R.id.policy1)
        policy1.paint.isUnderlineText = true

        term1.setOnClickListener { showWebView(false) }
        policy1.setOnClickListener { showWebView(true) }
    }

    private fun showWebView(isPolicy: Boolean) {
        val context = requireContext()
        val alert = AlertDialog.Builder(
            context,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
            .setCancelable(true)
            .setNegativeButton("ปิด") { dialog, i -> dialog.cancel() }
        // true selects the privacy header and page, false the terms ones; the custom title is set
        // on the builder while the address is chosen.
        val url: String = if (isPolicy) {
            alert.setCustomTitle(
                layoutInflater.inflate(
                    R.layout.dialog_header_privacy_and_terms,
                    null
                )
            )
            "https://www.company.example/privacy.html"
        } else {
            alert.setCustomTitle(layoutInflater.inflate(R.layout.dialog_header_terms, null))
            "https://www.company.example/terms.html"
        }
        val webView = WebView(context)
        webView.loadUrl(url)
        alert.setView(webView)
        alert.show()
    }

}
