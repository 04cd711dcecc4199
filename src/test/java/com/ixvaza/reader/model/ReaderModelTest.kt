/*
 * Tests two parts of the reader model on their own: ReaderConfigurationComposite, which runs its
 * configurators one after another on a hardware reader and stops at the first error, and
 * ServiceCodePinDecider's rule on the last digit of a swipe service code. The composite test
 * records each configurator's name as it runs, collects every result the composite publishes, and
 * idles the main looper so the chained LiveData values arrive before the checks.
 */
package com.ixvaza.reader.model

import android.os.Looper
import androidx.lifecycle.LiveData
import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.model.configuration.ReaderConfigurationComposite
import com.ixvaza.reader.model.configuration.ReaderConfigurator
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.model.operation.ReaderOperationUtils
import com.ixvaza.reader.model.swipePinDecider.ServiceCodePinDecider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ReaderModelTest {
    @Test
    fun compositeRunsItsConfiguratorsInOrderUntilOneFails() {
        val ran = mutableListOf<String>()
        // Each configurator returns the fixed LiveData it was given and records its name when
        // called, so ran shows both the order and how far the composite got.
        fun configurator(name: String, result: LiveData<Operation<ReaderError, Unit>>) = object : ReaderConfigurator {
            override fun configureOn(hardwareReader: HardwareReader, readerInfo: ReaderInfo) = result.also { ran.add(name) }
        }
        // A reader that only runs its own configureWithConfigurator, through which the composite calls each one
        val reader = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HardwareReader::class.java)) { proxy, method, args ->
            if (method.isDefault) InvocationHandler.invokeDefault(proxy, method, *args) else null
        } as HardwareReader
        // Hardware version 2.0 and DspreadQposMini; the configurators here ignore both.
        val info = ReaderInfo("serial", "MPOS-1", "1.0", "2.0", ReaderModel.DspreadQposMini, null)
        // Success, error, success: the third is named never because the error in the second should
        // stop the chain before it.
        val composite = ReaderConfigurationComposite(listOf(
            configurator("firmware", ReaderOperationUtils.getSuccessOperationEvent()),
            configurator("emv", ReaderOperationUtils.getErrorOperation(ReaderErrorType.ConfigurationInvalid)),
            configurator("never", ReaderOperationUtils.getSuccessOperationEvent())
        ))

        val results = mutableListOf<Operation<ReaderError, Unit>>()
        composite.configureOn(reader, info).observeForever { results.add(it) }
        shadowOf(Looper.getMainLooper()).idle()

        // Only firmware and emv ran, in list order; the error from emv ended the chain.
        assertEquals(listOf("firmware", "emv"), ran)
        // The composite passes on the failing configurator's error type unchanged.
        assertEquals(ReaderErrorType.ConfigurationInvalid, (results.last() as Operation.Error).error.type)
    }

    @Test
    fun swipePinIsAskedForServiceCodesEndingIn03567() {
        val decider = ServiceCodePinDecider()
        // Each digit 0 to 9 goes through lastServiceCodeDigitDecider and only those returning true
        // are kept, so 1, 2, 4, 8 and 9 are checked to ask for no PIN as well.
        assertEquals("03567", "0123456789".filter { decider.lastServiceCodeDigitDecider(it) })
        // With no digit at all no PIN is asked for.
        assertEquals(false, decider.lastServiceCodeDigitDecider(null))
    }
}
