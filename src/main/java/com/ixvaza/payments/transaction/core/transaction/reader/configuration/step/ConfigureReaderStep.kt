/*
 * Sends configuration files to a reader and reports the outcome, attaching the reader to any
 * failure.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration.step

import androidx.lifecycle.LiveData

import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.cps.utils.operations.mapValueWhenError
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfigurationFiles
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.reader.Reader

internal class ConfigureReaderStep(
    val configurationFiles: ReaderConfigurationFiles,
    val reader: Reader,
    private val fileWrapperFactory: FileWrapperFactory,
    private val readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
) :
    ReaderConfigurationStep {
    /**
     * Returns false while configuring; ConnectReaderStep, GetReaderStep and the two require steps
     * return true.
     */
    override fun canAbort(): Boolean = false

    fun configure(): LiveData<Operation<Error, Unit>> {
        // Builds a configurator from the files using the file wrapper factory and the bundle
        // finder, then passes it to the reader. On failure, the bare ReaderError value is swapped
        // for Error, so the caller still holds the reader that failed.
        return reader.configureWithConfigurator(
            configurationFiles.getConfigurator(
                fileWrapperFactory,
                readerConfigurationBundleFinder
            )
        ).mapValueWhenError { Error(reader, it) }
    }

    /**
     * Pairs the failing reader with its ReaderError. Because it is a data class, equality compares
     * both fields.
     */
    data class Error(val reader: Reader, val error: ReaderError)
}
