/*
 * Mutable holder for a position with latitude, longitude, altitude and yaw.
 */
package net.lannevo.hapsmaps.ui.main

class GsPos(var lat: Double, var lon: Double,var alt: Double, var yaw: Double)
