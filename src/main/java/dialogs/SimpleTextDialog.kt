package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/** A title, a message and an OK button. The texts go in the arguments so they survive recreation. */
class SimpleTextDialog() : DialogFragment() {

    constructor(title: String, text: String) : this() {
        arguments = bundleOf(ARG_TITLE to title, ARG_TEXT to text)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString(ARG_TITLE))
            .setMessage(arguments?.getString(ARG_TEXT))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    private companion object {
        const val ARG_TITLE = "title"
        const val ARG_TEXT = "text"
    }
}
