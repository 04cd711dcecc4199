/*
 * Registers the SDKQposFirmwareRestoreDeviceMapper object as an SDKDeviceMapper under its own type
 * qualifier, so lookups must name that qualifier.
 */
package com.ixvaza.reader.qpos

import com.ixvaza.reader.qpos.model.SDKQposFirmwareRestoreDeviceMapper
import com.galvevik.payments.transaction.mapper.SDKDeviceMapper
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

object SDKQposKoinModule {

    fun getModule() = module {
        factory<SDKDeviceMapper>(qualifier<SDKQposFirmwareRestoreDeviceMapper>()) {
            SDKQposFirmwareRestoreDeviceMapper
        }
    }
}
