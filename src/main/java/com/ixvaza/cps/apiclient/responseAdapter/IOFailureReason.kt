package com.ixvaza.cps.apiclient.responseAdapter

/**
 * Why a call got no HTTP response. Shared by NetworkResponse and RepositoryResponse.
 */
enum class IOFailureReason {
    Timeout, ConnectionError, Other
}
