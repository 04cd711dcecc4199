/*
 * Forwards each ConfigurableDevice it receives to a LiveData, so observers see device updates.
 */
package com.ixvaza.payments.transaction.core.transaction.card.step.requireDevice

import androidx.lifecycle.MutableLiveData
import com.ixvaza.payments.transaction.model.ConfigurableDevice

internal class DevicePublisher(private val _data: MutableLiveData<ConfigurableDevice>): (ConfigurableDevice)->Unit {

    override fun invoke(configurableDevice: ConfigurableDevice) {
        // postValue may be called from any thread; if several posts happen before the main thread
        // runs, observers see only the last one.
        _data.postValue(configurableDevice)
    }
}
