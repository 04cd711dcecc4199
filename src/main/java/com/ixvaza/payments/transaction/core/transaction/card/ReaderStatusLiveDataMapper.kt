/*
 * Maps a reader to its status LiveData, returning the reader's own stream so observers follow its
 * updates directly.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import androidx.lifecycle.LiveData
import com.ixvaza.reader.reader.Reader
import com.ixvaza.reader.reader.ReaderStatus

internal object ReaderStatusLiveDataMapper : (Reader) -> LiveData<ReaderStatus> {
    override fun invoke(reader: Reader): LiveData<ReaderStatus> {
        return reader.status
    }
}
