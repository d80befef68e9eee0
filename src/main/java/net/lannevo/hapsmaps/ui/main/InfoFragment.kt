/*
 * Shows formatted position, altitude, antenna angles and time from the activity-scoped
 * MainViewModel in six text views. Because the view model is scoped to the host activity, other
 * fragments of that activity share the same data. showData reads it once when the view is created
 * and again each time redrawData is called. The binding exists only between onCreateView and
 * onDestroyView.
 */
package net.lannevo.hapsmaps.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import net.lannevo.hapsmaps.databinding.InfoFragmentBinding

class InfoFragment : Fragment() {

    companion object {
        fun newInstance() =
            InfoFragment()
    }

    private var _binding: InfoFragmentBinding? = null
    /**
     * This throws outside that window, for example if redrawData runs after onDestroyView.
     */
    private val binding get() = _binding!!
    val viewModel: MainViewModel by activityViewModels()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = InfoFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding stops the fragment from keeping a destroyed view hierarchy alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showData()

    }


    /**
     * The values are pulled once rather than observed, so the screen changes only when this runs
     * again.
     */
    fun showData(){
        binding.textLat.text = viewModel.haps_lat_str()
        binding.textLon.text = viewModel.haps_lon_str()
        binding.textAlt.text = viewModel.haps_alt_str()
        binding.textAz.text = viewModel.ant_az_str_u()
        binding.textEl.text = viewModel.ant_el_str_u()
        binding.textTime.text = viewModel.haps_time_str()

    }

    fun redrawData(){
        showData()
    }

}
