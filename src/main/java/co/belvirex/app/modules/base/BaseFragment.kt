package co.belvirex.app.modules.base

import androidx.fragment.app.Fragment

/**
 * requireContext throws IllegalStateException when the fragment is not attached, so packageName is
 * readable only while it is attached.
 */
open class BaseFragment : Fragment() {

    // The app's package, for screens opened by class name.
    val packageName: String get() = requireContext().packageName
}
