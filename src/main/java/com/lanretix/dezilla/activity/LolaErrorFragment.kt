/*
 * Shows a full-screen error with a title, a message and one or two buttons, all read from the
 * arguments Bundle that newInstance fills from an LOLaErrorUtil. A tap passes that button's type
 * and the stored api type to MainActivity or AuthActivity, whichever hosts it, and then pops this
 * screen off the back stack. Back presses are answered with true without going to the base class.
 */
package com.lanretix.dezilla.activity

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanretix.dezilla.DezillaApplication
import com.lanretix.dezilla.common.LOLaErrorUtil
import com.lanretix.dezilla.common.LogUtil
import com.lanretix.dezilla.databinding.FragmentLolaErrorBinding
import com.lanretix.povodata.R

@Suppress("KDocUnresolvedReference", "KDocUnknownTag")
class LolaErrorFragment : BaseFragment() {

    private var _binding: FragmentLolaErrorBinding? = null
    private val binding get() = _binding!!

    override fun handleBackPressed(): Boolean {
        return true
    }

    /**
     * Needs the arguments from newInstance; without them args!! throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Clears the host's pending deep link so that only this error is visible.
        clearHostPendingUri()

        val args = arguments
        val message = args!!.getString("extra_message")
        val mainSize = DezillaApplication.scaleSp(18)
        val descriptionSize = DezillaApplication.scaleSp(12)
        val title = getString(R.string.error_title_lola)

        binding.textTitle.text = title
        // COMPLEX_UNIT_SP makes setTextSize treat the scaleSp results as sp values.
        binding.textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSize.toFloat())
        binding.textMessage.text = message

        val mainMarginTop = DezillaApplication.scale(15)
        val descriptionLineSpacing = DezillaApplication.scale(3).toFloat()
        binding.textMessage.setPadding(0, mainMarginTop, 0, 0)
        binding.textMessage.setLineSpacing(descriptionLineSpacing, 1f)
        binding.textMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, descriptionSize.toFloat())

        val button1Type = args.getInt("extra_button_type_1")
        val button1StringId = getButtonLabel(button1Type)
        val buttonPaddingTop = DezillaApplication.scale(10)
        val buttonPaddingBottom = DezillaApplication.scale(10)
        val buttonPaddingSide = DezillaApplication.scale(30)
        val buttonTextSize = DezillaApplication.scaleSp(9)

        binding.button1.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize.toFloat())
        binding.button1.setText(button1StringId)
        binding.button1.setPadding(buttonPaddingSide, buttonPaddingTop, buttonPaddingSide, buttonPaddingBottom)

        val button2Type = args.getInt("extra_button_type_2")
        // A second type of 0 means only one button, so button2 is made visible only when the error
        // carries a nonzero action.
        if (button2Type != 0) {
            val button2StringId = getButtonLabel(button2Type)
            binding.button2.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize.toFloat())
            binding.button2.setText(button2StringId)
            binding.button2.setPadding(buttonPaddingSide, buttonPaddingTop, buttonPaddingSide, buttonPaddingBottom)
            binding.button2.visibility = View.VISIBLE
        }

        // Both listeners are set, but button2 can only be tapped once it is visible.
        binding.button1.setOnClickListener { v: View? -> onButton1() }
        binding.button2.setOnClickListener { v: View? -> onButton2() }
    }

    /**
     * Maps a button type to its label: 1 gives retry, 2 and 4 give finish, and any other type
     * gives 0.
     */
    private fun getButtonLabel(buttonType: Int): Int {
        return when (buttonType) {
            1 -> R.string.error_button_retry
            2, 4 -> R.string.error_button_app_finish
            else -> 0
        }
    }

    /**
     * The host handles the action first, and popBackStackImmediate then removes this screen at
     * once; with any other host activity only the pop happens.
     */
    fun onButton1() {
        if (activity is MainActivity) {
            val apiType = arguments!!.getInt("extra_api_type")
            val buttonType = arguments!!.getInt("extra_button_type_1")
            (activity as MainActivity).onLolaErrorAction(buttonType, apiType)
        } else if (activity is AuthActivity) {
            val apiType = arguments!!.getInt("extra_api_type")
            val buttonType = arguments!!.getInt("extra_button_type_1")
            (activity as AuthActivity).handleErrorResult(buttonType, apiType)
        }
        fragmentManager?.popBackStackImmediate()
    }

    /**
     * Same as onButton1, but with the second button's type.
     */
    fun onButton2() {
        if (activity is MainActivity) {
            val apiType = arguments!!.getInt("extra_api_type")
            val buttonType = arguments!!.getInt("extra_button_type_2")
            (activity as MainActivity).onLolaErrorAction(buttonType, apiType)
        } else if (activity is AuthActivity) {
            val apiType = arguments!!.getInt("extra_api_type")
            val buttonType = arguments!!.getInt("extra_button_type_2")
            (activity as AuthActivity).handleErrorResult(buttonType, apiType)
        }
        fragmentManager?.popBackStackImmediate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        LogUtil.logDebug("LolaErrorFragment", "onCreateView: savedInstanceState=$savedInstanceState")
        _binding = FragmentLolaErrorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {

        @JvmStatic
        fun newInstance(error: LOLaErrorUtil, apiType: Int): LolaErrorFragment {
            val f = LolaErrorFragment()
            val args = Bundle()
            args.putInt("extra_api_type", apiType)
            args.putInt("extra_button_type_1", error.severity)
            args.putInt("extra_button_type_2", error.action)
            args.putString("extra_message", error.message)
            f.arguments = args
            return f
        }
    }
}
