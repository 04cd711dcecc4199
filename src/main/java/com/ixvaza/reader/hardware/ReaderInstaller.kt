package com.ixvaza.reader.hardware

import com.ixvaza.reader.service.ReadersService

/**
 * Adds one reader family (its hardware reader factory and its scanner) to the readers service.
 */
interface ReaderInstaller {
    fun install(builder: ReadersService.Builder)
}
