/*
 * Mutable record of a HAPS position, antenna azimuth and elevation, and an integer time.
 */
package net.lannevo.hapsmaps.ui.main

class InfoData (var haps_lat: Double, var haps_lon: Double,var haps_alt: Double,var ant_az: Double,var ant_el: Double, var cur_time: Int)
