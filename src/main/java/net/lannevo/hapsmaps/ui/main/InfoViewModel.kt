/*
 * View model with no state; InfoFragment reads its data from MainViewModel instead.
 */
package net.lannevo.hapsmaps.ui.main

import androidx.lifecycle.ViewModel

class InfoViewModel : ViewModel()
