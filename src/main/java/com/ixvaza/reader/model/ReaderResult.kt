/*
 * Models the steps a card reader reports back, each tagged with a Version: two steps that wait for
 * input from the caller, and a final approve or decline decision. Each waiting step holds a
 * callback supplied by whoever created it. Calling selectEmvApp or continueWithOnlineResult runs
 * that callback through runWithStateCheck. Only the first call on an instance reaches the
 * callback, and later calls get an InvalidOperationForCurrentState error.
 */
package com.ixvaza.reader.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvaza.cps.model.model.transaction.card.EmvApp
import com.ixvaza.cps.model.model.transaction.online.ReaderResponse
import com.ixvaza.cps.utils.general.versionmanager.ActionWithVersionTrait
import com.ixvaza.cps.utils.general.versionmanager.Version
import com.ixvaza.cps.utils.operations.Operation
import com.ixvaza.reader.model.card.TransactionCard
import com.ixvaza.reader.model.operation.ReaderError
import com.ixvaza.reader.model.operation.ReaderErrorType

sealed class ReaderResult(override val version: Version) :
    ActionWithVersionTrait<LiveData<Operation<ReaderError, ReaderResult>>> {

    // Once a result has been acted on, further actions yield InvalidOperationForCurrentState
    protected fun runWithStateCheck(func: () -> LiveData<Operation<ReaderError, ReaderResult>>): LiveData<Operation<ReaderError, ReaderResult>> {
        // A new error LiveData is built on each call. It is the answer when the step is already
        // spent, and it is also the first argument passed to doWithVersionCheck together with
        // func.
        val invalidState: LiveData<Operation<ReaderError, ReaderResult>> =
            MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.InvalidOperationForCurrentState)))
        return if (canProceed) doWithVersionCheck(invalidState, func) else invalidState
    }


    /**
     * Each instance has its own flag, which starts as true. The subclasses here only ever set it
     * to false, so each waiting step can be used once.
     */
    private var canProceed: Boolean = true

    protected fun setCanProceed(value: Boolean) {
        canProceed = value
    }

    class MustSelectEmvApp(
        version: Version,
        val availableEmvApp: List<EmvApp>,
        private val mSelectEmvApp: (EmvApp) -> LiveData<Operation<ReaderError, ReaderResult>>
    ) : ReaderResult(version) {
        fun selectEmvApp(emvApp: EmvApp): LiveData<Operation<ReaderError, ReaderResult>> =
            runWithStateCheck {
                // The flag is cleared before the callback runs, so a second call gets the error
                // instead of repeating the step, even if that call is made from inside the
                // callback.
                setCanProceed(false)
                mSelectEmvApp(emvApp)
            }
    }

    class MustGoOnline(
        version: Version,
        val card: TransactionCard,
        private val mContinueWithOnlineResult: (readerResponse: ReaderResponse) -> LiveData<Operation<ReaderError, ReaderResult>>
    ) : ReaderResult(version) {
        fun continueWithOnlineResult(readerResponse: ReaderResponse): LiveData<Operation<ReaderError, ReaderResult>> =
            runWithStateCheck {
                setCanProceed(false)
                mContinueWithOnlineResult(readerResponse)
            }

        override fun toString(): String {
            return this::class.simpleName.toString()
        }
    }

    sealed class CardDecision(version: Version) : ReaderResult(version) {
        override fun toString(): String {
            return this::class.simpleName.toString()
        }

        class Approved(version: Version, val card: TransactionCard) : CardDecision(version)

        class Declined(version: Version) : CardDecision(version)
    }
}
