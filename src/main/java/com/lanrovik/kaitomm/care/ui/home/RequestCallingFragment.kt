/*
 * File-private keys for this fragment's argument bundle.
 */
package com.lanrovik.kaitomm.care.ui.home

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
