/*
 * Builds Reader objects from scan data by picking a hardware reader factory that accepts the
 * scanned device and wrapping what it creates in an MposReader. The Builder collects factories
 * into a private composite in the order they are added, and that composite is the single factory a
 * ReaderFactory consults. The composite reports it can create a reader if any member can, and
 * creates with the first member that accepts the device, so earlier registrations win when several
 * match.
 */
package com.ixvaza.reader.service

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.hardware.HardwareReaderFactory
import com.ixvaza.reader.model.device.ScanData
import com.ixvaza.reader.reader.MposReader
import com.ixvaza.reader.reader.Reader
import com.ixvaza.reader.reader.SwipePinDecider

internal class ReaderFactory private constructor(
    private val hardwareReaderFactory: HardwareReaderFactory,
    private val swipePinDecider: SwipePinDecider,
    private val logContextFactory: LogContextFactory
) {
    
    fun createReader(scanData: ScanData): Reader {
        // Checked first so an unsupported device surfaces as UnsupportedReaderException, which
        // ReadersService turns into DeviceNotSupported, rather than the composite's
        // IllegalArgumentException.
        if (!hardwareReaderFactory.canCreateHardwareReader(scanData.device)) {
            throw UnsupportedReaderException(scanData.type)
        }
        
        val hardwareReader = hardwareReaderFactory.createHardwareReader(scanData.device)
        return MposReader(scanData, hardwareReader, swipePinDecider, logContextFactory)
    }
    
    class Builder {
        
        /**
         * The same composite instance goes into every ReaderFactory this builder builds, so
         * factories added after build still reach them.
         */
        private val factoryCollection = CompositeHardwareReaderFactory()
        
        fun addHardwareReaderFactory(hardwareReaderFactory: HardwareReaderFactory): Builder {
            factoryCollection.addFactory(hardwareReaderFactory)
            return this
        }
        
        fun build(
            swipePinDecider: SwipePinDecider,
            logContextFactory: LogContextFactory
        ) = ReaderFactory(factoryCollection, swipePinDecider, logContextFactory)
        
    }
    
    private class CompositeHardwareReaderFactory : HardwareReaderFactory {
        
        private val factories = mutableListOf<HardwareReaderFactory>()
        
        fun addFactory(hardwareReaderFactory: HardwareReaderFactory) {
            factories.add(hardwareReaderFactory)
        }
        
        override fun canCreateHardwareReader(device: Device): Boolean {
            return factories.any { it.canCreateHardwareReader(device) }
        }
        
        @Throws(IllegalArgumentException::class)
        override fun createHardwareReader(device: Device): HardwareReader {
            factories.forEach {
                if (it.canCreateHardwareReader(device)) {
                    return it.createHardwareReader(device)
                }
            }
            
            throw IllegalArgumentException("Device $device not supported")
        }
    }
    
}
