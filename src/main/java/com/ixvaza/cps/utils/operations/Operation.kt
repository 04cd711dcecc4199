/*
 * Models the state of an asynchronous operation as loading, success carrying a value, or error
 * carrying an error value.
 */
package com.ixvaza.cps.utils.operations

sealed class Operation<out E, out T> {

    class Loading<E, T>: Operation<E, T>() {
        override fun toString(): String {
            return "Operation Loading"
        }
    }

    open class Success<E, T>(val value: T): Operation<E, T>() {
        override fun toString(): String {
            return "Operation Success: $value"
        }

        /**
         * A success that carries Unit, for operations that signal completion without a result.
         */
        class Event<E>: Success<E, Unit>(Unit)
    }

    open class Error<E, T>(val error: E): Operation<E, T>() {
        override fun toString(): String {
            return "Operation Error: $error"
        }

    }
}
