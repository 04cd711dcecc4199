/*
 * Wraps a Device, delegating every Device member to it, and adds the ReaderInfo needed for
 * firmware restore.
 */
package com.ixvaza.reader.qpos.model

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo

class QposFirmwareRestoreDevice(
    private val device: Device,
    internal val readerInfo: ReaderInfo
) : Device by device
