/*
 * The kinds of card-reading device told apart, plus Unknown.
 */
package com.ixvaza.cps.model.model.reader

enum class DeviceType { Qpos, AlbeLor, SmartPos, TapOnPhone, Unknown }
