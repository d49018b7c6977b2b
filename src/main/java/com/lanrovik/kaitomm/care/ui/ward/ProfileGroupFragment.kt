/*
 * Shows a group's profile screen with its department, name, admin and member count, a QR code for
 * the group, and an embedded settings fragment. onCreateView inflates the layout, wires the back,
 * QR and add-member buttons and places SettingFragment in a child container. onActivityCreated,
 * which runs after the view exists, takes the activity-scoped WardViewModel and observes it to
 * fill the text views. currentGroup is only set by the projectModel observer, and the QR button
 * reads it.
 */
package com.lanrovik.kaitomm.care.ui.ward

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.dialog.QrDialog
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.ui.SettingFragment
import org.json.JSONObject

class ProfileGroupFragment : Fragment() {
	private lateinit var mView: View
	private lateinit var wardViewModel: WardViewModel
	private var qrDialog: QrDialog? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	private lateinit var currentGroup: ProjectModel

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Scoped to the activity, so this fragment shares the same WardViewModel instance with
		// other fragments of that activity.
		wardViewModel = ViewModelProvider(requireActivity()).get(WardViewModel::class.java)
		wardViewModel.projectModel.observe(viewLifecycleOwner) {
			currentGroup = it
			mView.findViewById<TextView>(R.id.departmentSpinner).text = currentGroup.department
			mView.findViewById<TextView>(R.id.NameRoomText).text = currentGroup.name
			// Shows the owner's name, or the username when the name is null.
			mView.findViewById<TextView>(R.id.AdminRoomText).text = currentGroup.owner!!.name ?: currentGroup.owner!!.username
		}
		// Only the size of the contact list is shown, for example "3" for three contacts.
		wardViewModel.listContacts.observe(viewLifecycleOwner) { list ->
			mView.findViewById<TextView>(R.id.NameListText).text = list.size.toString()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		mView = inflater.inflate(R.layout.fragment_profile_group, container, false)
		initInstance(mView)
		val transaction = childFragmentManager.beginTransaction()
		// replace puts a fresh SettingFragment in the container each time the view is created, so
		// no copies pile up.
		transaction.replace(R.id.settingLayoutProfileGroup, SettingFragment())
		transaction.commit()
		return mView
	}

	private fun initInstance(mView: View) {
		val backButton: ImageView = mView.findViewById(R.id.backImg)
		backButton.setOnClickListener { requireActivity().finish() }
		val QrButton: ImageView = mView.findViewById(R.id.qrImg)
		// currentGroup is set only by the projectModel observer, so a tap before its first value
		// does nothing.
		QrButton.setOnClickListener { if (::currentGroup.isInitialized) showQRDialog(currentGroup) }
		val AddMemberButton: ImageButton = mView.findViewById(R.id.AddMemberBut)
		// Adding a member is handed to the view model.
		AddMemberButton.setOnClickListener {wardViewModel.setGroupQrDialog() }
	}

	private fun showQRDialog(projectModel: ProjectModel?) {
		// close a qr dialog that is still showing
		if (qrDialog != null) {
			if (qrDialog!!.isShowing) {
				qrDialog!!.dismiss()
				qrDialog = null
			}
		}

		// Each call builds a new dialog, so its fields and QR always come from the given model.
		qrDialog = QrDialog(requireActivity())
		qrDialog!!.isShowScanQRView = true
		qrDialog!!.nameText = projectModel?.path
		// The QR payload is a JSON object with role "GROUP", the group path as name, and the group
		// id.
		val data = JSONObject()
		data.put("role", Role.GROUP.name)
		data.put("name", projectModel?.path)
		data.put("group_id", projectModel?.id)
		Log.d("ListGroup", data.toString())
		qrDialog!!.updateQr(data)
		qrDialog!!.show()
	}
}
