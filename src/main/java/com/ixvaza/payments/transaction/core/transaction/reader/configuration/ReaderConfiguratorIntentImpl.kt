/*
 * Drives a card reader from device selection to a finished configuration as a chain of LiveData
 * stages: require a device, get a reader, connect, require configuration files, configure, then
 * disconnect. Each stage is built from the previous stage's successful value with map or
 * switchMap. Each step switchMap reads the shared aborted flag and returns an empty
 * MutableLiveData once abort was requested, so the chain goes quiet. Every step is also published
 * into readerConfigurationStep. readerStatus follows the connection, and configuratorState merges
 * input requests, errors carrying retry callbacks, completion and abort. A retry posts a fresh
 * step into requireDeviceStep or configurationRequiredStep, which restarts the chain from that
 * stage.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.cps.utils.function.OneTimeFunction0
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.general.versionmanager.VersionManagerOnlyLastValid
import com.ixvaza.cps.utils.operations.doWhenCompleted
import com.ixvaza.cps.utils.operations.doWhenError
import com.ixvaza.cps.utils.operations.doWhenLoading
import com.ixvaza.cps.utils.operations.doWhenSuccess
import com.ixvaza.cps.utils.operations.mapValueWhenSuccess
import com.ixvaza.cps.utils.operations.operationCompleted
import com.ixvaza.cps.utils.operations.operationError
import com.ixvaza.cps.utils.operations.operationSuccess
import com.ixvaza.cps.utils.viewModel.NonUiEventsSubscriber
import com.ixvaza.cps.utils.viewModel.TriggeredEvent
import com.ixvaza.cps.utils.viewModel.map
import com.ixvaza.cps.utils.viewModel.switchMap
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.AbortStep
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.ConfigureReaderStep
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.ConnectReaderStep
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.DisconnectStep
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.GetReaderStep
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.ReaderConfigurationStep
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.RequireConfigurationStep
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.step.RequireDeviceStep
import com.ixvaza.payments.transaction.model.exception.CannotAbortException
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfigurationFiles
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorError
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorIntent
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorState
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType
import com.ixvaza.reader.reader.Reader
import com.ixvaza.reader.reader.ReaderStatus
import com.ixvaza.reader.service.ReaderServiceError
import com.ixvaza.reader.service.ReadersService

/**
 * The whole flow is wired in property initializers when the object is constructed; the init block
 * only starts it by setting the first step.
 */
class ReaderConfiguratorIntentImpl(
    private val readersService: ReadersService,
    private val fileWrapperFactory: FileWrapperFactory,
    private val readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
) : ReaderConfiguratorIntent {
    /**
     * Set only by abort(). Every step switchMap reads it, and steps read it through
     * abortedSupplier.
     */
    private var aborted = false
    /**
     * Overwritten with the current step's canAbort() each time a step starts. It is forced to true
     * on a recoverable error and to false on terminal states. abort() throws while it is false.
     */
    private var canAbort = true
    /**
     * A lambda rather than a copied Boolean, so steps and error states always see the current
     * value of aborted.
     */
    private val abortedSupplier: () -> Boolean = { aborted }

    private val versionManager = VersionManagerOnlyLastValid()
    /**
     * Each step and each retry callback gets its own version from this manager;
     * versionManager.invalidateAll() is called once the flow reaches a terminal state.
     */
    private fun createVersion(): Version {
        return versionManager.newVersion()
    }

    private val nonUiEventsSubscriber = NonUiEventsSubscriber()

    /**
     * Starts as NotConnected and is moved through Connecting, Connected and NotConnected by the
     * connect, configure, disconnect and abort stages.
     */
    override val readerStatus = MutableLiveData<ReaderStatus>(ReaderStatus.NotConnected)

    // STEPS
    private val requireDeviceStep = MutableLiveData<RequireDeviceStep>()
    /**
     * After an abort, an empty MutableLiveData never emits, so no GetReaderStep and nothing
     * further downstream is created.
     */
    private val device = requireDeviceStep.switchMap { step ->
        if (aborted) {
            MutableLiveData()
        } else {
            step.require()
        }
    }
    private val getReaderStep: LiveData<GetReaderStep> = device.map {
        GetReaderStep(readersService, it)
    }
    private val getReaderOperation = getReaderStep.switchMap { step ->
        if (aborted) {
            MutableLiveData()
        } else {
            // canAbort is taken from the step before its operation starts, so abort() is judged
            // against the stage now running.
            canAbort = step.canAbort()
            step.getReader()
        }
    }
    /**
     * Only successful results continue the chain; getReaderOperation errors are routed to
     * handleDeviceError through the configuratorState mediator.
     */
    private val reader = getReaderOperation.operationSuccess().map { it }

    private val connectReaderStep = reader.map { ConnectReaderStep(it) }
    private val connectOperation = connectReaderStep.switchMap { step ->
        if (aborted) {
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.connect()
                .doWhenLoading {
                    // While connecting, the status carries the device being connected so observers
                    // can show it.
                    readerStatus.value = ReaderStatus.Connecting(step.reader.device)
                }
                .doWhenError {
                    readerStatus.value = ReaderStatus.NotConnected
                }
                .doWhenSuccess {
                    // On success the status comes from the reader's own lastStatus through
                    // updateReaderStatus rather than from the operation result.
                    updateReaderStatus(step.reader) { ReaderStatus.Connected.Idle(step.reader.device, it) }
                }
        }
    }
    /**
     * A mediator rather than a map, so retry callbacks can post a new RequireConfigurationStep
     * straight into it. That restarts from configuration without reconnecting the reader.
     */
    private val configurationRequiredStep = connectOperation.operationSuccess().let {
        val mediator = MediatorLiveData<RequireConfigurationStep>()
        mediator.addSource(it) { requireConfiguration(mediator, it) }
        mediator
    }

    /**
     * Keeps the reader together with the files returned by the configuration step, since
     * ConfigureReaderStep needs both.
     */
    private inner class ReaderAndFiles(val reader: Reader, val files: ReaderConfigurationFiles)

    private val readerAndFilesLive = configurationRequiredStep.switchMap { step ->
        if (aborted) {
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.require()
                .map {
                    ReaderAndFiles(step.reader, it)
                }
        }
    }

    private val configureReaderStep = readerAndFilesLive.map {
        ConfigureReaderStep(
            it.files,
            it.reader,
            fileWrapperFactory,
            readerConfigurationBundleFinder
        )
    }
    /**
     * Loading updates the status to UpdatingConfiguration. Completion, whether success or failure,
     * returns it to Idle. A success value is replaced by the reader so the disconnect stage can
     * use it.
     */
    private val configureOperation = configureReaderStep.switchMap { step ->
        if (aborted) {
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.configure()
                .doWhenLoading {
                    updateReaderStatus(step.reader) {
                        // The configurator is rebuilt from the same files and helpers the step was
                        // created with, so the status describes the configuration being applied.
                        ReaderStatus.Connected.UpdatingConfiguration(
                            step.reader.device,
                            it,
                            step.configurationFiles.getConfigurator(
                                fileWrapperFactory,
                                readerConfigurationBundleFinder
                            )
                        )
                    }
                }
                .doWhenCompleted {
                    updateReaderStatus(step.reader) {
                        ReaderStatus.Connected.Idle(step.reader.device, it)
                    }
                }.mapValueWhenSuccess { step.reader }
        }
    }

    /**
     * Disconnect runs only after a successful configure. Its completion feeds publishCompleted,
     * which produces ConfigurationCompleted.
     */
    private val disconnectStep = configureOperation.operationSuccess().map { DisconnectStep(it) }
    private val disconnectOperation = disconnectStep.switchMap { step ->
        if (aborted) {
            MutableLiveData()
        } else {
            canAbort = step.canAbort()
            step.disconnect().doWhenCompleted {
                readerStatus.value = ReaderStatus.NotConnected
            }
        }
    }

    /**
     * Holds whichever step was published last, from any stage. abortEvent uses it to know that the
     * flow has started.
     */
    private val readerConfigurationStep = MediatorLiveData<ReaderConfigurationStep>().also { mediator ->
        mediator.addSource(requireDeviceStep) { publishRequireDeviceStep(mediator, it) }
        mediator.addSource(getReaderStep) { publishGetReaderStep(mediator, it) }
        mediator.addSource(connectReaderStep) { publishConnectStep(mediator, it) }
        mediator.addSource(configurationRequiredStep) { publishRequireConfigurationStep(mediator, it) }
        mediator.addSource(configureReaderStep) { publishConfigureStep(mediator, it) }
        mediator.addSource(disconnectStep) { publishDisconnectStep(mediator, it) }
    }
    /**
     * The first lambda lets the event fire only once some step has been published. The second
     * builds an AbortStep around the latest reader value, which can still be unset if no reader
     * was obtained yet. abort() triggers it through call().
     */
    private val abortEvent = TriggeredEvent<AbortStep>().apply {
        withSources(readerConfigurationStep, reader,
            { step, reader -> (step != null) },
            { step, reader -> value = AbortStep(reader) }
        )
    }
    /**
     * Unlike the step stages, this switchMap does not check aborted, because it is the abort path
     * itself. Its completion resets readerStatus to NotConnected.
     */
    private val abortOperation = abortEvent.switchMap { step ->
        step.abort().doWhenCompleted {
            readerStatus.value = ReaderStatus.NotConnected
        }
    }

    private val configuratorState = MediatorLiveData<ReaderConfiguratorState>().also { resultValue ->
        resultValue.addSource(requireDeviceStep.switchMap { it.configuratorState }) {
            publishDeviceRequired(
                resultValue,
                it
            )
        }
        resultValue.addSource(configurationRequiredStep.switchMap { it.configuratorState }) {
            publishConfigurationRequired(
                resultValue,
                it
            )
        }
        resultValue.addSource(disconnectOperation.operationCompleted()) {
            publishCompleted(
                resultValue,
                it
            )
        }

        resultValue.addSource(getReaderOperation.operationError()) { handleDeviceError(resultValue, it) }
        resultValue.addSource(connectOperation.operationError()) { handleConnectError(resultValue, it) }
        resultValue.addSource(configureOperation.operationError()) { handleConfigureError(resultValue, it) }
        // A successful abort is published as a NonRecoverableError with Aborted, which also
        // disables abort and invalidates versions below.
        resultValue.addSource(abortOperation.operationSuccess()) { publishAborted(resultValue, it) }
        // A recoverable error re-enables abort, so the user can cancel instead of retrying.
        // Terminal states disable abort.
        nonUiEventsSubscriber.subscribe(resultValue) {
            if (it is ReaderConfiguratorState.RecoverableError) {
                canAbort = true
            } else if (it is ReaderConfiguratorState.NonRecoverableError || it is ReaderConfiguratorState.ConfigurationCompleted) {
                canAbort = false
                //Invalidate any possible version that may be executed after the end of this intent
                versionManager.invalidateAll()
            }
        }
    }

    /**
     * Placed after all property initializers, which run top to bottom, so the whole chain exists
     * before the first step is set.
     */
    init {
        // Start the flow by asking for a device
        requireDeviceStep.value = RequireDeviceStep(abortedSupplier, createVersion())
    }

    /**
     * Example: during a stage whose step reports canAbort() false, this throws and nothing
     * changes. Otherwise aborted is set first, so any stage started afterwards returns empty, and
     * canAbort turns false so a second call throws.
     */
    @Throws(CannotAbortException::class)
    override fun abort() {
        if (!canAbort)
            throw CannotAbortException()
        aborted = true
        canAbort = false
        abortEvent.call()
    }

    /**
     * Exposes the mediator read-only; it is the only place errors, completion and abort surface.
     */
    override val readerConfiguratorState: LiveData<ReaderConfiguratorState> get() = configuratorState

    //region Publish
    private fun publishConfigurationRequired(
        it: MediatorLiveData<ReaderConfiguratorState>,
        required: ReaderConfiguratorState.ConfigurationRequired
    ) {
        it.value = required
    }

    private fun publishDeviceRequired(
        it: MediatorLiveData<ReaderConfiguratorState>,
        required: ReaderConfiguratorState.DeviceRequired
    ) {
        it.value = required
    }

    private fun publishCompleted(
        it: MediatorLiveData<ReaderConfiguratorState>,
        unit: Unit
    ) {
        // The Unit from disconnect completion carries nothing; the state is always
        // ConfigurationCompleted.
        it.value = ReaderConfiguratorState.ConfigurationCompleted
    }

    private fun publishAborted(
        it: MediatorLiveData<ReaderConfiguratorState>,
        unit: Unit
    ) {
        // Abort is reported as a non-recoverable error, so no retry callback is offered.
        it.value = ReaderConfiguratorState.NonRecoverableError(
            ReaderConfiguratorError.Aborted
        )
    }
    //endregion

    private fun requireConfiguration(
        mediator: MediatorLiveData<RequireConfigurationStep>,
        reader: Reader
    ) {
        // Each time the connect stage succeeds, a new RequireConfigurationStep with a fresh
        // version is emitted for the connected reader.
        mediator.value =
            RequireConfigurationStep(reader, abortedSupplier, createVersion())
    }

    private fun handleDeviceError(
        resultValue: MediatorLiveData<ReaderConfiguratorState>,
        error: ReaderServiceError
    ) {
        // The error details are not used; any failure to get a reader becomes InvalidDevice.
        resultValue.value = ReaderConfiguratorState.RecoverableError(
            abortedSupplier,
            ReaderConfiguratorError.InvalidDevice,
            OneTimeFunction0(createVersion()) {
                // postValue hands the new step to the main thread asynchronously, so the retry can
                // be invoked from any thread and restarts the flow from device selection.
                requireDeviceStep.postValue(
                    RequireDeviceStep(
                        abortedSupplier,
                        createVersion()
                    )
                )
            }
        )
    }

    /**
     * Maps the reader error type to a state and a retry target. ConfigurationInvalid and
     * ConfigurationError keep their message and retry from configuration with the same reader.
     * ConnectionError is reported as ConfigurationError but retries from device selection. Any
     * other type becomes InternalError and retries from configuration.
     */
    private fun handleConfigureError(
        resultValue: MediatorLiveData<ReaderConfiguratorState>,
        error: ConfigureReaderStep.Error
    ) {
        // A null message becomes an empty string. Example: ConfigurationInvalid with a null
        // message yields InvalidConfiguration("").
        val message = error.error.message ?: ""
        val configuratorError = when (error.error.type) {
            ReaderErrorType.ConfigurationInvalid -> {
                ReaderConfiguratorState.RecoverableError(
                    abortedSupplier,
                    ReaderConfiguratorError.InvalidConfiguration(message),
                    OneTimeFunction0(createVersion()) {
                        // Retrying reuses error.reader, so configuration is asked for again
                        // without reconnecting.
                        configurationRequiredStep.postValue(RequireConfigurationStep(error.reader, abortedSupplier, createVersion()))
                    }
                )
            }

            ReaderErrorType.ConfigurationError -> {
                ReaderConfiguratorState.RecoverableError(
                    abortedSupplier,
                    ReaderConfiguratorError.ConfigurationError(message),
                    OneTimeFunction0(createVersion()) {
                        configurationRequiredStep.postValue(RequireConfigurationStep(error.reader, abortedSupplier, createVersion()))
                    }
                )
            }

            ReaderErrorType.ConnectionError -> {
                resultValue.value =
                    ReaderConfiguratorState.RecoverableError(
                        abortedSupplier,
                        ReaderConfiguratorError.ConfigurationError(message),
                        OneTimeFunction0(createVersion()) {
                            // After a connection error the reader cannot be reused, so the retry
                            // goes back to asking for a device.
                            requireDeviceStep.postValue(
                                RequireDeviceStep(
                                    abortedSupplier,
                                    createVersion()
                                )
                            )
                        }
                    )
                return
            }

            else -> {
                // InternalError drops the message, although the retry still targets configuration
                // with the same reader.
                resultValue.value =
                    ReaderConfiguratorState.RecoverableError(
                        abortedSupplier,
                        ReaderConfiguratorError.InternalError,
                        OneTimeFunction0(createVersion()) {
                            configurationRequiredStep.postValue(RequireConfigurationStep(error.reader, abortedSupplier, createVersion()))
                        }
                    )
                return
            }
        }
        resultValue.value = configuratorError
    }

    private fun handleConnectError(
        resultValue: MediatorLiveData<ReaderConfiguratorState>,
        error: ReaderError
    ) {
        // Every connect failure is reported as ConnectionFailed, whatever the ReaderError says.
        resultValue.value =
            ReaderConfiguratorState.RecoverableError(
                abortedSupplier,
                ReaderConfiguratorError.ConnectionFailed,
                OneTimeFunction0(createVersion()) {
                    // The retry starts again from device selection, since the failed reader is not
                    // kept.
                    requireDeviceStep.postValue(RequireDeviceStep(abortedSupplier, createVersion()))
                }
            )
    }

    private fun publishDisconnectStep(
        it: MediatorLiveData<ReaderConfigurationStep>,
        value: DisconnectStep
    ) {
        // Each publish method forwards its stage's step into readerConfigurationStep; later
        // emissions from any stage overwrite earlier ones.
        it.value = value
    }

    private fun publishConfigureStep(
        it: MediatorLiveData<ReaderConfigurationStep>,
        value: ConfigureReaderStep
    ) {
        it.value = value
    }

    private fun publishRequireConfigurationStep(
        it: MediatorLiveData<ReaderConfigurationStep>,
        value: RequireConfigurationStep
    ) {
        it.value = value
    }

    private fun publishRequireDeviceStep(
        it: MediatorLiveData<ReaderConfigurationStep>,
        value: RequireDeviceStep
    ) {
        it.value = value
    }

    private fun publishConnectStep(
        it: MediatorLiveData<ReaderConfigurationStep>,
        value: ConnectReaderStep
    ) {
        it.value = value
    }

    private fun publishGetReaderStep(
        it: MediatorLiveData<ReaderConfigurationStep>,
        value: GetReaderStep
    ) {
        it.value = value
    }

    /**
     * Chooses the status from the reader's lastStatus. Connected builds the connected status from
     * its readerInfo through connectedFn. Connecting and NotConnected are mirrored, and any other
     * status leaves readerStatus unchanged. Example: while configuring a reader whose lastStatus
     * is Connected(info), readerStatus becomes UpdatingConfiguration(device, info, configurator).
     */
    private inline fun updateReaderStatus(reader: Reader, connectedFn: (ReaderInfo) -> ReaderStatus) {
        when (val status = reader.lastStatus) {
            is ReaderStatus.Connected -> {
                readerStatus.value = connectedFn(status.readerInfo)
            }
            is ReaderStatus.Connecting -> {
                readerStatus.value = ReaderStatus.Connecting(reader.device)
            }
            is ReaderStatus.NotConnected -> {
                readerStatus.value = ReaderStatus.NotConnected
            }
            else -> {}
        }
    }
}
